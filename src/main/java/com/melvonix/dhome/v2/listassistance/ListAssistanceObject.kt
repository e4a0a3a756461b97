/*
 * Immutable row data for one list entry; every field is a nullable string.
 */
package com.melvonix.dhome.v2.listassistance

class ListAssistanceObject(
    val uuid: String?,
    val icon: String?,
    val title: String?,
    val subtitle: String?,
    val launch_url: String?,
    val type: String?,
    val play_store_url: String?) {
}
