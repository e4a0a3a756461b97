package com.melvonix.dhome.v2.listnotification

/**
 * is_seen is a var so a tap can mark the item read.
 */
class ListNotificationObject constructor(val uuid: String?,val category: String?,val category_uuid: String?,val message: String?,var is_seen: Boolean?,val time_at: String?,val created_at: String?,val sort: String?)// Constructor that sets the information of the particular object
