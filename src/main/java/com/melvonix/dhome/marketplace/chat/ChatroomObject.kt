/*
 * Holds one chat message; a true position places it on the right.
 */
package com.melvonix.dhome.marketplace.chat

class ChatroomObject(var id:String, var message:String, var time:String, var status:String, var position:Boolean){}
