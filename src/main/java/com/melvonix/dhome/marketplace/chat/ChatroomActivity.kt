/*
 * Runs a one-to-one chat about a marketplace product, backed by Firestore, with push notifications
 * sent through Retrofit. onCreate reads the product and party ids from the intent and requests
 * product details. The details reply fills the product panel, fetches the receiver's push tokens
 * and loads history, and loading history starts a snapshot listener on the current user's channel
 * document. A sent message is shown locally at once, then written to both parties' channel
 * documents and to the chat's messages collection, then pushed to each valid receiver token. All
 * of these steps share generateID, the chat id, and the lazy Firestore references keep whatever
 * value it has when they are first used.
 */
package com.melvonix.dhome.marketplace.chat

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.v2.retrofitv2.MarketPlaceCallAPI
import com.melvonix.dhome.v2.retrofitv2.MarketPlacePOJO
import com.melvonix.dhome.v2.retrofitv2.MpProductOptionsByProductUuid
import com.melvonix.android.framework.ui.media.PageProgressDialog
import com.melvonix.dhome.v2.retrofitv2.Resource
import com.melvonix.dhome.v2.retrofitv2.RetrofitClient
import com.melvonix.dhome.v2.retrofitv2.RetrofitInterface
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPushClient
import com.melvonix.dhome.v2.utils.Calligrapher
import com.bumptech.glide.Glide
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.jaeger.library.StatusBarUtil

import java.util.Calendar
import java.util.Collections
import java.util.Comparator
import java.util.Locale
import java.util.TimeZone

import kotlinx.android.synthetic.main.activity_chatroom.*

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Response

/**
 * Every API reply arrives at onResponseAPI, told apart by the tag string given to
 * MarketPlaceCallAPI.
 */
class ChatroomActivity : DHomeBaseActivity(), MarketPlaceCallAPI.CallBack {

    /**
     * These are the Firestore field names shared by channel and message documents;
     * realtimeUpdateListener reads some of the same fields through literal strings with equal
     * values.
     */
    companion object {
        const val STATUS_FIELD = "readStatus"
        const val RECEIVER_FIELD = "receiverId"
        const val SENDER_FIELD = "senderId"
        const val CHATINITIANTED_BY_FIELD = "chatInitiatedBy"
        const val TIME_FIELD = "time"
        const val CONTENT_FIELD = "content"
        const val TYPE_FIELD = "type"
        const val PRODUCT_UUID_FIELD = "productId"
        const val PRODUCT_TYPE_FIELD = "productTypeId"
        const val PRODUCT_OWNER_FIELD = "productOwnerId"
        const val PRODUCT_NAME_FIELD = "productName"
    }
    internal lateinit var chatroomAdapter: ChatroomAdapter
    /**
     * This list is shared with chatroomAdapter, and each change to it is followed by updateModel
     * and notifyDataSetChanged.
     */
    internal var chatroomObject : ArrayList<ChatroomObject> = ArrayList()
    /**
     * Stays false until the snapshot listener delivers its first event. It makes the listener skip
     * that event and stops retrieveHistoryMessage and sendMessage from registering a second
     * listener afterwards.
     */
    private var startChat = false
    /**
     * Is true only between onResume and onPause, and decides whether incoming messages get marked
     * read.
     */
    private var openChatroom = false
    private var firebaseTokenArray: List<Resource> ?= null
    /**
     * Holds the Firestore id shared by the Chats document and both parties' ChatList documents;
     * when it is empty, sendMessage creates a new chat.
     */
    internal var generateID = ""
    private var senderFCMToken = ""
    private var productName : String = ""
    private lateinit var productUUID : String
    private lateinit var typeUUID : String
    internal lateinit var senderUUID : String
    private lateinit var receiverUUID : String
    private lateinit var productOwnerBoolean : String
    private var amountString = ""
    private var orderTime = ""
    /**
     * Holds the tokens already notified during the current send pass; it is cleared before each
     * pass.
     */
    private var sendTokenList = ArrayList<String?>()
    private var chatListenerRegistration: ListenerRegistration? = null
    /**
     * Each lazy path is built from generateID or the party ids at first access and then kept, so a
     * later change to generateID does not move an already used reference.
     */
    internal val firestoreDatabaseChats: CollectionReference by lazy { FirebaseFirestore.getInstance().collection("Chats").document(generateID).collection("messages") }
    private val firestoreDatabaseSenderChannels: CollectionReference by lazy { FirebaseFirestore.getInstance().collection("Channels").document(senderUUID).collection("ChatList") }
    /**
     * This is the other party's copy of the channel document under the same id, which their own
     * listener watches.
     */
    private val firestoreDatabaseReceiverChannels: DocumentReference by lazy { FirebaseFirestore.getInstance().collection("Channels").document(receiverUUID).collection("ChatList").document(generateID) }
    /**
     * Points at the same document as firestoreDatabaseSenderChannels.document(generateID) and is
     * used only to set readStatus.
     */
    private val firestoreDatabaseUpdateStatus: DocumentReference by lazy { FirebaseFirestore.getInstance().collection("Channels").document(senderUUID).collection("ChatList").document(generateID) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chatroom)
        StatusBarUtil.setTransparent(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(this)

        // Each of these extras must be present, since calling toUpperCase on a missing one throws.
        // The ids are upper-cased so they compare equal to the upper-cased owner and option uuids
        // used later.
        productUUID = intent.getStringExtra("productUUID").toUpperCase()
        typeUUID = intent.getStringExtra("typeUUID").toUpperCase()
        senderUUID = intent.getStringExtra("senderUUID").toUpperCase()
        receiverUUID = intent.getStringExtra("receiverUUID").toUpperCase()
        // The value "yes" marks the current user as the product owner, which swaps roles in
        // sendMessage and retrieveHistoryMessage.
        productOwnerBoolean = intent.getStringExtra("owner")
        generateID = intent.getStringExtra("generateID")
        amountString = intent.getStringExtra("amount")
        orderTime = intent.getStringExtra("orderTime")

        // An empty receiverUUID passes this check; onResponseAPI fills it from the product owner
        // and then repeats the check.
        if (receiverUUID == senderUUID){
            showToastMessage("You are the product owner")
            onBackPressed()
            return
        }

        initialHeader()
        // The product details reply drives the rest of setup, including the history load.
        refreshDetails()

        chatroomAdapter = ChatroomAdapter(this,this,chatroomObject,recyclerView)

        val mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false)
        // stackFromEnd keeps the newest message at the bottom of the list.
        mLayoutManager.stackFromEnd = true
        recyclerView.layoutManager = mLayoutManager
        recyclerView.adapter = chatroomAdapter

        sendButton.setOnClickListener {
            val typedMessage = chatBubble.text.toString()

            // The typed message is shown right away with the own-message flag true, before
            // Firestore confirms anything. The listener never re-adds messages whose senderId is
            // the current user, so the message is not duplicated.
            if (typedMessage.isNotEmpty()) {

                //get the current time
                val calendar = Calendar.getInstance()
                // This pattern and the UTC zone must match parseTime in ActivityCompDate, or
                // sorting falls back to comparing text; hh with aa gives a 12-hour clock.
                val sdf = java.text.SimpleDateFormat("dd/MM/yyyy hh:mm:ss aa", Locale.US)
                sdf.timeZone = TimeZone.getTimeZone("UTC")

                val currentDateandTime: String = sdf.format(calendar.time)

                // The time string fills both the first and the third argument, and the time field
                // is what sorting reads.
                chatroomObject.add(ChatroomObject("$currentDateandTime", "$typedMessage", currentDateandTime,"",true))
                chatroomAdapter.updateModel(chatroomObject)
                chatroomAdapter.notifyDataSetChanged()

                chatBubble.setText("")
                //send the message
                sendMessage(typedMessage,"$currentDateandTime")
            }
        }

    }

    override fun onResume() {
        super.onResume()
        openChatroom = true
    }

    override fun onPause() {
        super.onPause()
        openChatroom = false
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the snapshot listener stops callbacks from touching the adapter after the
        // activity is gone.
        chatListenerRegistration?.remove()
        openChatroom = false
    }

    private fun initialHeader() {
        headerTitle.text = "Chatroom"
        leftIcon.visibility = View.VISIBLE
        rightIcon1.visibility = View.GONE
        rightIcon2.visibility = View.GONE
        rightIcon3.visibility = View.GONE
        rightIcon4.visibility = View.GONE

        leftIcon.setImageResource(R.drawable.ic_back)
        rightIcon1.setImageResource(R.drawable.ic_chat_balloon_blue)
        rightIcon2.setImageResource(R.drawable.ic_favorite_selected_blue)
        rightIcon3.setImageResource(R.drawable.ic_history_blue)
        rightIcon4.setImageResource(R.drawable.ic_shopping_trolley_blue)

        changeIconColor(this,leftIcon,R.color.blackColor)

        //============================================================================================//
        //                                                                                            //
        //                                     ICON ONCLICK                                           //
        //                                                                                            //
        //============================================================================================//

        leftIcon.setOnClickListener {
            // Tap the back button to exit activity
            onBackPressed()
        }
    }

    private fun refreshDetails() {
        // get product details API
        RetrofitListAPI.mpProductDetailsAPI(this,this,productUUID)
    }

    private fun retrieveHistoryMessage() {
        val progressDialog = PageProgressDialog.show(this)
        // chatInitial is always the non-owner party, which matches the CHATINITIANTED_BY_FIELD
        // value that sendMessage writes.
        var chatInitial = senderUUID

        if (productOwnerBoolean == "yes") chatInitial = receiverUUID

        // The list is cleared so a repeated load does not duplicate entries; the inner queries
        // refill it later and asynchronously.
        chatroomObject.clear()
        // Retrieve history message
        firestoreDatabaseSenderChannels
                .whereEqualTo(CHATINITIANTED_BY_FIELD,chatInitial)
                .whereEqualTo(PRODUCT_UUID_FIELD,productUUID)
                .get()
                .addOnSuccessListener {querySnapshot ->
                    for (currentDocument in 0 until querySnapshot.size()) {
                        val document = querySnapshot.documents[currentDocument]
                        // Each matching channel overwrites generateID, so with several matches the
                        // last document wins.
                        generateID = document.id

                        // These inner queries finish after the outer listener has already
                        // dismissed the dialog and started the listener; each one appends its
                        // messages and re-sorts the whole list.
                        FirebaseFirestore.getInstance().collection("Chats").document(document.id).collection("messages")
                                .whereEqualTo(CHATINITIANTED_BY_FIELD,chatInitial)
                                .get()
                                .addOnSuccessListener {inQuerySnapshot ->
                                    for (inCurrentDocument in 0 until inQuerySnapshot.size()) {
                                        val inDocument = inQuerySnapshot.documents[inCurrentDocument]

                                        val messageContent = "${inDocument.get(CONTENT_FIELD)}"

                                        val messageSenderUuid = "${inDocument.get(SENDER_FIELD)}"
                                        val messageTIme = "${inDocument.get(TIME_FIELD)}"

                                        // Ownership is decided by comparing senderId with the
                                        // current user, not by who started the chat.
                                        if (messageSenderUuid == senderUUID) {
                                            chatroomObject.add(ChatroomObject("$messageTIme", "$messageContent", messageTIme,"",true))
                                        } else { chatroomObject.add(ChatroomObject("$messageTIme", "$messageContent", messageTIme,"",false)) }
                                    }

                                    // Passing false sorts the list oldest first.
                                    sortActivityList(chatroomObject,false)

                                    chatroomAdapter.updateModel(chatroomObject)
                                    chatroomAdapter.notifyDataSetChanged()
                                }
                    }

                    progressDialog.dismiss()

                    // Runs after the query completes, so it sees the id the query assigned.
                    if (!startChat) realtimeUpdateListener()
                }
                .addOnFailureListener {
                    //a failure occurred retrieving the chat list
                    progressDialog.dismiss()

                    // The query failed, so the generateID passed in the intent is used.
                    if (!startChat) realtimeUpdateListener()
                }
    }

    /**
     * With desc false the order is ascending; with true it is reversed.
     */
    fun sortActivityList(list: MutableList<ChatroomObject>, desc: Boolean) {
        // Orders by the parsed send time, and desc flips the sign.
        Collections.sort(list, ActivityCompDate(desc))
    }

    private inner class ActivityCompDate(desc: Boolean) : Comparator<ChatroomObject> {

        /**
         * mod is 1 or -1 and multiplies every comparison result, which reverses the order for
         * descending sorts.
         */
        private var mod = 1

        init {
            if (desc) {
                mod = -1
            }
        }

        override fun compare(arg0: ChatroomObject, arg1: ChatroomObject): Int {
            val name0 = arg0.time
            val name1 = arg1.time
            val date0 = parseTime(name0)
            val date1 = parseTime(name1)
            // Comparing parsed dates keeps the 12-hour times in order. On the same day, "11:00:00
            // AM" sorts before "02:00:00 PM" as dates, though as text "02" comes first.
            if (date0 != null && date1 != null) return mod * date0.compareTo(date1)
            // This line is reached when either time fails to parse, and the raw strings are then
            // compared as text.
            return mod * name0.compareTo(name1)
        }

        private fun parseTime(time: String): java.util.Date? {
            // A new formatter is built for each call, with the same pattern and zone as the send
            // button.
            val sdf = java.text.SimpleDateFormat("dd/MM/yyyy hh:mm:ss aa", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            return try { sdf.parse(time) } catch (e: java.text.ParseException) { null }
        }

    }

    private fun sendMessage(newMessage:String,time:String) {

        var senderVariable = senderUUID
        var receiverVariable = receiverUUID

        // With the roles swapped, chatInitiatedBy always names the non-owner and productOwnerId
        // the owner. If the owner is the one sending, senderUUID is the owner and receiverUUID is
        // the buyer, so the initiator becomes receiverUUID.
        if (productOwnerBoolean == "yes") {senderVariable = receiverUUID ; receiverVariable = senderUUID}

        //set the data for the firestore
        val data = mapOf (
                CHATINITIANTED_BY_FIELD to senderVariable,
                RECEIVER_FIELD to receiverUUID,
                SENDER_FIELD to senderUUID,
                CONTENT_FIELD to newMessage,
                TIME_FIELD to time,
                TYPE_FIELD to "text",
                PRODUCT_OWNER_FIELD to receiverVariable,
                PRODUCT_TYPE_FIELD to typeUUID,
                PRODUCT_UUID_FIELD to productUUID,
                PRODUCT_NAME_FIELD to productName,
                STATUS_FIELD to false
        )

        // An empty id means no chat exists yet, so the sender's channel document is created with
        // an automatic id.
        if (generateID.isEmpty()) {
            //add the data into firestore
            firestoreDatabaseSenderChannels.add(data).addOnSuccessListener { documentReference ->
                //Keep the new chat id and start the realtime listener with it.
                generateID = documentReference.id

                if (!startChat) realtimeUpdateListener()

                // The receiver's copy uses the same id. This is its first access, so the lazy path
                // picks up the new generateID.
                firestoreDatabaseReceiverChannels.set(data)

                // This is also the first access of firestoreDatabaseChats, so the message lands
                // under the new chat id.
                firestoreDatabaseChats.add(data)

                sendTokenList.clear()

                // firebaseTokenArray is null until the "FirebaseToken" reply arrives, and then no
                // push is sent. A token already present in the text of sendTokenList is skipped,
                // so duplicate tokens get one notification.
                firebaseTokenArray?.let {
                    for (i in it) {
                        if (i.is_valid) {
                            if (!sendTokenList.toString().contains(i.firebase_token)) {
                                sendNotification(newMessage,i.firebase_token)
                            }
                        }
                    }
                }
            }
        } else {
            // set replaces the whole channel document, so it always holds only the latest message;
            // the listener sees each new message as a change to this one document.
            firestoreDatabaseSenderChannels.document(generateID)
                    .set(data)
                    .addOnSuccessListener {

                        firestoreDatabaseReceiverChannels.set(data)

                        firestoreDatabaseChats.add(data)

                        sendTokenList.clear()

                        firebaseTokenArray?.let {
                            for (i in it) {
                                if (i.is_valid) {
                                    if (!sendTokenList.toString().contains(i.firebase_token)) {
                                        sendNotification(newMessage,i.firebase_token)
                                    }
                                }
                            }
                        }
                    }
        }
    }

    private fun sendNotification(message:String,firebaseToken:String?) {
        val pushAPI = RetrofitPushClient.client.create(RetrofitInterface::class.java)
        // The payload has the shape {notification: {body, title}, data: {chatId}, to,
        // content_available}.
        val mainObj = JSONObject()
        val notificationObj = JSONObject()
        val dataObj = JSONObject()

        notificationObj.put("body",message)
        notificationObj.put("title", "Acme Shop")
        dataObj.put("chatId",generateID)
        mainObj.put("notification",notificationObj)
        mainObj.put("data",dataObj)
        mainObj.put("to",firebaseToken)
        mainObj.put("content_available", true)

        val jsonparser = JsonParser()
        // The org.json object is turned into a Gson JsonObject by reparsing its text, since that
        // is the type push_chatnotification takes.
        val jsonObject = jsonparser.parse(mainObj.toString()).asJsonObject
        val call = pushAPI.push_chatnotification(jsonObject)
        // onResponseAPI returns at once for a successful "PushNotification" reply.
        MarketPlaceCallAPI(this,this,this,call,"PushNotification")

        // Recording the token lets the loop in sendMessage skip it if it appears again in the same
        // pass.
        sendTokenList.add(firebaseToken)
    }

    private fun realtimeUpdateListener() {
        // Without an id there is nothing to watch; for a new chat, sendMessage calls this again
        // once the id exists.
        if (generateID.isNotEmpty()) {
            // Opening the chat marks the current user's channel copy as read.
            firestoreDatabaseUpdateStatus.update(mapOf(STATUS_FIELD to true))

            // Both parties write this document: this user through firestoreDatabaseSenderChannels,
            // and the other party through their firestoreDatabaseReceiverChannels.
            chatListenerRegistration = firestoreDatabaseSenderChannels.document(generateID)
                    .addSnapshotListener(EventListener<DocumentSnapshot> { snapshot, e ->
                        if (startChat) {
                            if (e != null) BaseMarketplace.showLog(this,"Error",e.message)
                            else if (snapshot != null && snapshot.exists()) {
                                // Only the other party's messages are appended, because the send
                                // button has already shown this user's own messages.
                                if ("${snapshot.data!!["senderId"]}" == receiverUUID) {
                                    if ("${snapshot.data!!["readStatus"]}" == "false") {
                                        chatroomObject.add(ChatroomObject("${snapshot.data!!["time"]}", "${snapshot.data!!["content"]}", "${snapshot.data!!["time"]}","",false))
                                    }
                                }

                                // A message counts as read only while openChatroom is true. That
                                // flag is cleared in onPause.
                                if ("${snapshot.data!!["readStatus"]}" == "false" && openChatroom) {
                                    firestoreDatabaseUpdateStatus.update(mapOf(STATUS_FIELD to true))
                                }

                                // The adapter is refreshed on every existing snapshot, even when
                                // nothing was appended.
                                chatroomAdapter.updateModel(chatroomObject)
                                chatroomAdapter.notifyDataSetChanged()
                            }
                        }

                        startChat = true
                    })
        }
    }

    /**
     * Handles replies tagged "ProductDetails", "FirebaseToken" and "PushNotification".
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            if (api == "PushNotification") return

            val gson = GsonBuilder().create()
            // The body is parsed once for both tags; a null response or body throws here.
            val pojoObject = gson.fromJson(response!!.body()!!.string(), MarketPlacePOJO::class.java)

            if (api == "ProductDetails") {

                val productName = pojoObject.name
                val productPriceDouble = pojoObject.unit_price.toString().toDouble()
                val productPrice = "$productPriceDouble"
                val productUnit = "${pojoObject.product_unit}"
                val productMinOrder = pojoObject.min_orders?:"0"
                var discountedUnitPrice = 0.0
                val productOwnerName = pojoObject.mp_stores_by_store_uuid.name
                val ownerUUID = pojoObject.mp_stores_by_store_uuid.user_uuid

                if (pojoObject.discounted_unit_price != null) discountedUnitPrice = pojoObject.discounted_unit_price.toString().toDouble()

                val productDiscountedPriceDouble = discountedUnitPrice
                val productDiscountedPrice = "$discountedUnitPrice"

                var productUnitSelected = productUnit
                if (pojoObject.product_unit == null || "${pojoObject.product_unit}".isEmpty()) productUnitSelected = "pcs"

                // amountString must hold an integer. For example, a unit price of 12.5 and an
                // amount of "3" give a priceTotal of 37.5.
                val priceTotal = productPriceDouble * amountString.toInt()
                val discountedPriceTotal = productDiscountedPriceDouble * amountString.toInt()

                // The owner uuid may arrive as the text "null", so that text is rejected too,
                // along with empty and null values.
                if (ownerUUID == "null" || ownerUUID == "" || ownerUUID == null) {
                    onBackPressed()
                    showToastMessage("Failed to open chatroom")
                    return
                }

                if (receiverUUID == "") {
                    receiverUUID = ownerUUID.toUpperCase()
                }

                if (receiverUUID == senderUUID){
                    showToastMessage("You are the product owner")
                    onBackPressed()
                    return
                }

                // The stored name goes into PRODUCT_NAME_FIELD, so messages sent before this reply
                // carry an empty name.
                this.productName = productName

                nameValue.text = productName
                ownerValue.text = productOwnerName
                priceValue.text = "Total : ${BaseMarketplace.changePriceValue(priceTotal.toString())}"
                amountValue.text = "x$amountString"
                minValue.text = "Min. order $productMinOrder $productUnitSelected"
                headerTitle.text = this.productName
                // Html.fromHtml renders any markup in the orderTime extra.
                orderTimeValue.text = Html.fromHtml(orderTime)

                if (pojoObject.minimum_order_enabled) priceValue.text = "Total : ${BaseMarketplace.changePriceValue(discountedPriceTotal.toString())}"

                if (productMinOrder == "0") minValue.text = "No min. order"

                amountValue.visibility = View.GONE
                orderTimeValue.visibility = View.GONE
                // This later assignment replaces both Total texts. The label shown ends as the
                // unit price, or as the discounted unit price when minimum_order_enabled is set.
                priceValue.text = "Price : ${BaseMarketplace.changePriceValue(productPrice)}"

                if (pojoObject.minimum_order_enabled) priceValue.text = "Price : ${BaseMarketplace.changePriceValue(productDiscountedPrice)}"

                // The minimum-order line and the group label show only for products that allow
                // group buying.
                minValue.visibility = View.GONE

                groupproductLabel.visibility = View.GONE

                if (pojoObject.allow_group_buy) {
                    groupproductLabel.visibility = View.VISIBLE
                    minValue.visibility = View.VISIBLE
                }

                for (a in 0 until pojoObject.mp_product_options_by_product_uuid.size) {

                    val productOptions: MpProductOptionsByProductUuid = pojoObject.mp_product_options_by_product_uuid[a]

                    // A missing option uuid throws here; the upper-cased value is compared with
                    // the upper-cased typeUUID.
                    val productOptionUuid = productOptions.uuid!!.toUpperCase()

                    if (typeUUID == productOptionUuid) {

                        val productOptionName = "${productOptions.name}"
                        val productOptionImageUuid = "${productOptions.option_image_file_uuid}"

                        // The option name is added in parentheses, and the option image is loaded
                        // from the files endpoint by its uuid.
                        nameValue.text = "$productName${"($productOptionName)"}"
                        Glide.with(this)
                                .load(DHomeRestClient.BASE_URL + "/files/" + productOptionImageUuid)
                                .into(productImageValue)
                    }
                }

                // The device's own token is stored, and the receiver's tokens are then requested
                // under the "FirebaseToken" tag.
                FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(this) {
                    val firebaseToken = it.token

                    senderFCMToken = firebaseToken

                    // Request the receiver's firebase tokens
                    val filter = "(user_profile_uuid=$receiverUUID)"
                    val call = RetrofitClient.getClient(this).create(RetrofitInterface::class.java).get_firebasetoken(filter)
                    MarketPlaceCallAPI(this,this,this,call,"FirebaseToken")
                }.addOnFailureListener { error ->
                    BaseMarketplace.showLog(this,"Error",error.message)
                }

                // Retrieve chat history message
                retrieveHistoryMessage()
            }
            else if (api == "FirebaseToken") {
                // The receiver's token list is kept for sendMessage, which sends only to entries
                // marked is_valid.
                firebaseTokenArray = pojoObject.resource
            }

        } else {
            // A failed details request still loads history and hides the product panel; an empty
            // receiverUUID stays empty along this path.
            if (api == "ProductDetails") {
                // Retrieve chat history message
                retrieveHistoryMessage()
                productView.visibility = View.GONE
            }

            if (response != null) {
                try {
                    // The error body is expected to look like {"error": {"message": ...}}.
                    // getString returns the inner object as JSON text, which is then parsed again.
                    val jsonObject = JSONObject(response.errorBody()!!.string())
                    val errorObject = JSONObject(jsonObject.getString("error"))
                    if (errorObject.has("message")) {
                        val message = errorObject.getString("message")
                        showToastMessage(message)
                        return
                    }
                } catch (e: JSONException) {
                    BaseMarketplace.showLog(this,"JSONException",e.message)
                }
            }
            // This generic toast shows when no message can be read from the error body, including
            // when a push notification request fails.
            showToastMessage("Failed to get response")
        }
    }

}
