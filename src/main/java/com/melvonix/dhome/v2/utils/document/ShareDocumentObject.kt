/*
 * Holds the path and display name of one listed document.
 */
package com.melvonix.dhome.v2.utils.document

class ShareDocumentObject (uri:String, name:String) {

    var uri: String = uri
    var name: String = name

    init {
        this.uri = uri
        this.name = name
    }

}
