/*
 * Holds one country row: its display name and code.
 */
package com.melvonix.dhome.v2.listcountry

class ListCountryObject(var name: String?, var code: String?)
