package com.melvonix.dhome.billsmarket

import android.widget.EditText
import com.melvonix.dhome.AppDriver
import com.melvonix.dhome.AppTestRunner
import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.chat.ChatroomActivity
import com.melvonix.dhome.server
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.server.Filter

/** Issue 19, chat: from a product, a message to its seller on the document-store stand-in, with the push sent through fcm/send. */
@RunWith(AppTestRunner::class)
class ChatTest {
    @Test
    fun messageTheSeller() {
        val details = openCake()
        AppDriver.click(details.findViewById(R.id.chatButton))
        val room = AppDriver.waitFor<ChatroomActivity>()
        AppDriver.settleUntil { AppDriver.texts().any { it.startsWith("Banana Cake") } }
        // The seller's push tokens come in a reply of their own after the product's; a message sent before it notifies no one.
        val tokens = room.javaClass.getDeclaredField("firebaseTokenArray").apply { isAccessible = true }
        AppDriver.settleUntil { tokens.get(room) != null }
        room.findViewById<EditText>(R.id.chatBubble).setText("Is the cake still available?")
        AppDriver.click(room.findViewById(R.id.sendButton))
        AppDriver.settleUntil { "Is the cake still available?" in AppDriver.texts() }
        AppDriver.settleUntil { server.store().find("push_messages", Filter.ALL).isNotEmpty() }
        assertTrue(server.store().find("push_messages", Filter.ALL).single().toString().contains("Is the cake still available?"))
    }
}
