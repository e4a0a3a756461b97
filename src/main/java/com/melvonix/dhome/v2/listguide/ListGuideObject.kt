/*
 * Holds one guide entry's id, display title and file name.
 */
package com.melvonix.dhome.v2.listguide

class ListGuideObject(var uuid: String?, var title: String?, var file: String?)
