/*
 * Holds one region's display name, code and selection flag, all nullable and settable.
 */
package com.melvonix.dhome.v2.listregion

class ListRegionObject {

    var name: String? = null
    var code: String? = null
    var selected: Boolean? = null

    constructor(name: String?, code: String?, selected: Boolean?) {
        this.name = name
        this.code = code
        this.selected = selected
    }
}
