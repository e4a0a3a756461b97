/*
 * Holds the fields of one chat list entry, all as strings, for the chat list adapter.
 */
package com.melvonix.dhome.marketplace.chat

class ChatListObject(
    var id : String,
    var productUUID: String,
    var productTypeUUID: String,
    var productName: String,
    var productOwnerUUID: String,
    var chatTime: String,
    var owner: String,
    var intiatedby: String,
    var status: String,
    var millis: String){
}
