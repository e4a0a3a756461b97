/*
 * Holds one parcel's nullable uuid, taken from each parsed resource entry.
 */
package com.melvonix.dhome.v2.listparcel

class ListParcelObject(val uuid: String?)
