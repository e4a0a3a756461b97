/*
 * A serializable pairing of a uuid and a name, with a mutable selection flag.
 */
package com.melvonix.android.dhome.data.model

import java.io.Serializable
import java.util.UUID

class VisitorPassCategory (var uuid: UUID, var name: String) : Serializable {
    var isSelected: Boolean = false
}
