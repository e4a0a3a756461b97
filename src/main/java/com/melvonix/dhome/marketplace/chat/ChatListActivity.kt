package com.melvonix.dhome.marketplace.chat

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.android.framework.orchestra.installation.OrchestraMessagingService
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.android.framework.ui.media.PageProgressDialog
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.android.material.tabs.TabLayout
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.activity_chatlist.*
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Comparator
import java.util.Locale

class ChatListActivity : DHomeBaseActivity() {

    private lateinit var chatListAdapter: ChatListAdapter
    private var tabText1: TextView? = null
    private var tabText2: TextView? = null
    private var tabTextViewbadge1: TextView? = null
    private var tabTextViewbadge2: TextView? = null
    private var chatListObject: ArrayList<ChatListObject> = arrayListOf()

    var chatBoolean = true
    /**
     * lazy delays reading the profile UUID until the first refresh. It is uppercased, and every
     * comparison with chatInitiatedBy or productOwnerUUID uses the same uppercase form.
     */
    private val firestoreDatabaseChannels by lazy { FirebaseFirestore.getInstance().collection("Channels").document(DHomeAccountController.profile.uuid.toString().toUpperCase()).collection("ChatList") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chatlist)

        StatusBarUtil.setTransparent(this)
        //status bar with icons to go light background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // LIGHT_STATUS_BAR needs API 23. Assigning it also clears any other system UI flags.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        Calligrapher(this).setFont(this)

        // true selects the Buy tab (position 0), and false selects the Sell tab.
        chatBoolean = true

        initialHeader()

        chatListAdapter = ChatListAdapter(this, this, chatListObject, recyclerView)

        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = chatListAdapter

        swipeRefresh.setOnRefreshListener {
            // The swipe spinner is cleared after 6 seconds whether or not the query has finished.
            // The progress dialog is dismissed separately.
            Handler().postDelayed({
                swipeRefresh!!.isRefreshing = false
            }, 6000)
            refreshChatList(chatBoolean)
        }

        tabLayoutSetup()

    }

    override fun onResume() {
        super.onResume()
        // This also gives the first load after onCreate, so onCreate does not refresh on its own.
        refreshChatList(chatBoolean)
        SetupActivity.logEvent(this, "chat_list_view")
    }

    override fun onBackPressed() {
        // This clears the marketplace new-message flag before leaving the screen.
        OrchestraMessagingService.newMarketPlaceMessage = false
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private fun tabLayoutSetup() {
        tabLayout.addTab(tabLayout.newTab())
        tabLayout.addTab(tabLayout.newTab())
        tabLayout!!.tabGravity = TabLayout.GRAVITY_FILL
        setupTabIcons()

        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 -> {
                        tabText1!!.setTextColor(resources.getColor(R.color.colorPrimary))
                        tabText2!!.setTextColor(resources.getColor(R.color.darkgreyColor))
                        chatBoolean = true
                        refreshChatList(chatBoolean)
                    }
                    1 -> {
                        tabText1!!.setTextColor(resources.getColor(R.color.darkgreyColor))
                        tabText2!!.setTextColor(resources.getColor(R.color.colorPrimary))
                        chatBoolean = false
                        refreshChatList(chatBoolean)
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
    }

    private fun setupTabIcons() {
        this.let {
            var view = LayoutInflater.from(it).inflate(R.layout.v2_tab_layout_view3, null)
            var calligrapher = Calligrapher(it)
            calligrapher.setViewFont(view)
            tabText1 = view.findViewById(R.id.tabTextView)
            tabTextViewbadge1 = view.findViewById(R.id.tabTextViewbadge)
            tabText1!!.setText(R.string.buy)
            tabTextViewbadge1!!.setVisibility(View.GONE)
            tabLayout.getTabAt(0)!!.customView = view

            view = LayoutInflater.from(it).inflate(R.layout.v2_tab_layout_view3, null)
            calligrapher = Calligrapher(it)
            calligrapher.setViewFont(view)
            tabText2 = view.findViewById(R.id.tabTextView) as TextView
            tabTextViewbadge2 = view.findViewById(R.id.tabTextViewbadge) as TextView
            tabText2!!.setText(R.string.sell)
            // Tab 0 is selected at start, so only the Sell label starts grey.
            tabText2!!.setTextColor(resources.getColor(R.color.darkgreyColor))
            tabTextViewbadge2!!.setVisibility(View.GONE)
            tabLayout.getTabAt(1)!!.customView = view
        }
    }

    private fun initialHeader() {
        headerTitle.text = "Chat"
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

        changeIconColor(this, leftIcon, R.color.blackColor)

        leftIcon.setOnClickListener {
            this.onBackPressed()
        }
    }

    internal fun refreshChatList(buyBoolean: Boolean) {
        chatListObject.clear()
        // Both badges are reset here and set again in refreshDocument from every fetched document,
        // whichever tab is active. The badges reflect unread chats on both tabs, while the list
        // holds only the current tab.
        tabTextViewbadge1!!.setVisibility(View.GONE)
        tabTextViewbadge2!!.setVisibility(View.GONE)

        val progressDialog = PageProgressDialog.show(this)
        firestoreDatabaseChannels
                .get()
                .addOnSuccessListener {
                    val size = it!!.size()
                    for (i in 0 until size) {
                        refreshDocument(it.documents[i].id, it.documents[i], buyBoolean)
                    }
                    sortActivityList(chatListObject, true)
                    chatListAdapter.updateModel(chatListObject)
                    chatListAdapter.notifyDataSetChanged()
                    progressDialog.dismiss()
                    emptyView.visibility = View.GONE
                    if (chatListObject.isEmpty()) emptyView.visibility = View.VISIBLE
                }
                .addOnFailureListener {
                    progressDialog.dismiss()
                }

        emptyView.visibility = View.GONE
        // This runs before the Firestore query returns, and the list was just cleared, so the
        // empty view shows while loading. The success listener then sets it from the real result.
        if (chatListObject.isEmpty()) emptyView.visibility = View.VISIBLE
    }

    private fun refreshDocument(getID: String, getDocument: DocumentSnapshot, buy: Boolean) {
        // get() returns null for a missing field, and toString() on null gives the string "null".
        // The check on productOwnerUUID below relies on this.
        val chatInitiatedBy = getDocument.get(CHATINITIANTED_BY_FIELD).toString()
        val readStatus = getDocument.get(STATUS_FIELD).toString()
        val time = getDocument.get(TIME_FIELD).toString()
        val productName = getDocument.get(PRODUCT_NAME_FIELD).toString()
        val productUUID = getDocument.get(PRODUCT_UUID_FIELD).toString()
        val productTypeUUID = getDocument.get(PRODUCT_TYPE_FIELD).toString()
        val productOwnerUUID = getDocument.get(PRODUCT_OWNER_FIELD).toString()

        // time must look like "05/03/2021 02:15:00 PM": 12-hour hh with an AM/PM marker, fixed to
        // Locale.US. A value in any other form makes parse throw ParseException.
        val sdf = SimpleDateFormat("dd/MM/yyyy hh:mm:ss aa", Locale.US)
        val mDate = sdf.parse(time)
        val timestampMillis = mDate.time
        val millis = timestampMillis.toString()

        // intentChatID is set outside this class. When a fetched chat matches it, that chatroom
        // opens once, and clearing the ID stops later refreshes from opening it again.
        if (intentChatID == getID) {
            val intenChatroom = Intent(this, ChatroomActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("productUUID", productUUID)
                putExtra("typeUUID", productTypeUUID)
                putExtra("senderUUID", DHomeAccountController.profile.uuid.toString().toUpperCase())
                // The receiver is always the other party. If the profile owns the product, it is
                // whoever started the chat; otherwise it is the product owner.
                if (productOwnerUUID == DHomeAccountController.profile.uuid.toString().toUpperCase()) {
                    putExtra("receiverUUID", chatInitiatedBy)
                } else {
                    putExtra("receiverUUID", productOwnerUUID)
                }
                // "owner" is "no" when this profile started the chat as buyer, matching the flag
                // stored in the list entries below.
                if (chatInitiatedBy == DHomeAccountController.profile.uuid.toString().toUpperCase()) {
                    putExtra("owner", "no")
                } else {
                    putExtra("owner", "yes")
                }
                putExtra("generateID", getID)
                putExtra("amount", "0")
                putExtra("orderTime", "")
            }
            startActivity(intenChatroom)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            intentChatID = ""
        }

        if (readStatus == "false") {
            if (chatInitiatedBy == DHomeAccountController.profile.uuid.toString().toUpperCase()) {
                tabTextViewbadge1!!.setVisibility(View.VISIBLE)
            } else {
                tabTextViewbadge2!!.setVisibility(View.VISIBLE)
            }
        }

        // Documents without a productOwnerId field are left out of the list, but they can still
        // raise a badge above.
        if (productOwnerUUID != "null") {
            // The Buy tab (buy == true) lists chats this profile started. The Sell tab lists chats
            // started by someone else.
            if (chatInitiatedBy == DHomeAccountController.profile.uuid.toString().toUpperCase() && buy == true) {
                chatListObject.add(ChatListObject(getID, productUUID, productTypeUUID, productName, productOwnerUUID, time, "no", chatInitiatedBy, readStatus, millis))
            }
            if (chatInitiatedBy != DHomeAccountController.profile.uuid.toString().toUpperCase() && buy == false) {
                chatListObject.add(ChatListObject(getID, productUUID, productTypeUUID, productName, productOwnerUUID, time, "yes", chatInitiatedBy, readStatus, millis))
            }
        }
    }

    private fun sortActivityList(list: List<ChatListObject>, desc: Boolean) {
        Collections.sort(list, ActivityCompTime(desc))
    }

    private inner class ActivityCompTime(desc: Boolean) : Comparator<ChatListObject> {
        private var mod = 1

        init {
            if (desc) {
                mod = -1
            }
        }

        override fun compare(arg0: ChatListObject, arg1: ChatListObject): Int {
            // mod is -1 when desc is set, so the larger millis string sorts first and the newest
            // chat appears at the top.
            return mod * (arg0.millis!!.compareTo(arg1.millis!!))
        }
    }

    companion object {
        const val CHATINITIANTED_BY_FIELD = "chatInitiatedBy"
        const val STATUS_FIELD = "readStatus"
        const val TIME_FIELD = "time"
        const val PRODUCT_NAME_FIELD = "productName"
        const val PRODUCT_UUID_FIELD = "productId"
        const val PRODUCT_TYPE_FIELD = "productTypeId"
        const val PRODUCT_OWNER_FIELD = "productOwnerId"
        var intentChatID = ""
    }
}
