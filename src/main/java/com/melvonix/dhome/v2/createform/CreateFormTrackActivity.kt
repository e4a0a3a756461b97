/*
 * Shows one submitted form's status badge, reason and tracking history, all taken from string
 * extras on the launching intent, and opens the detail screen with those same extras. The tracking
 * extra is a JSON array whose entries each need a "name" and a "time". These are turned into list
 * items, sorted oldest first by CompTime and handed to CreateFormTrackAdapter. The badge text and
 * colour are set in stages: first from the status extra, then overridden by the shared companion
 * flags, and the last matching stage wins.
 */
package com.melvonix.dhome.v2.createform

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.utils.Calligrapher
import com.jaeger.library.StatusBarUtil
import org.json.JSONArray
import org.json.JSONObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.regex.Pattern

class CreateFormTrackActivity: DHomeBaseActivity() {
    private lateinit var createFormTrackAdapter: CreateFormTrackAdapter
    private val createFromTrackObject = ArrayList<CreateFromTrackObject>()
    /**
     * Orders items by millis, ascending. When desc is true, mod is -1 and every result flips. For
     * example, 100 against 200 gives -1, or 1 when descending. Equal millis always give 0.
     */
    private inner class CompTime(desc:Boolean): Comparator<CreateFromTrackObject> {
        private var mod = 1
        init {
            if(desc) mod = -1
        }

        override fun compare(arg0: CreateFromTrackObject, arg1: CreateFromTrackObject): Int {
            val millis1 = arg0.millis
            val millis2 = arg1.millis
            return mod * if(millis1 < millis2) -1 else if (millis1 == millis2) 0 else 1
        }
    }

    /**
     * These flags are shared across all instances and are read only in onCreate, so they must be
     * set before this activity starts.
     */
    companion object {
        var formHighTemp = false
        var formDoneHighTemp = false
        var formTemp = false
        var formExpired = false
    }

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_createformtrack)

        StatusBarUtil.setTransparent(this@CreateFormTrackActivity)
        // From API 23 the status bar icons are drawn dark so they show against the transparent bar
        // set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.apply {
                systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }

        Calligrapher(this@CreateFormTrackActivity).setFont(this@CreateFormTrackActivity)

        val leftIcon = findViewById<ImageView>(R.id.leftIcon)
        changeIconColor(this@CreateFormTrackActivity, leftIcon, R.color.blackColor)
        findViewById<ImageView>(R.id.leftIcon).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.backTextView).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.titleTextView).text = getString(R.string.view_form)

        val application_id = intent.getStringExtra("application_id")
        val id = intent.getStringExtra("id")
        val name = intent.getStringExtra("name")
        val date = intent.getStringExtra("date")
        val status = intent.getStringExtra("status")
        val reason = intent.getStringExtra("reason")
        val formData = intent.getStringExtra("formData")
        val tracking = intent.getStringExtra("tracking")
        val depositAmount = intent.getStringExtra("depositAmount")
        val declarationLabel = intent.getStringExtra("declarationLabel")

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        createFormTrackAdapter = CreateFormTrackAdapter(
                this@CreateFormTrackActivity,
                this@CreateFormTrackActivity, createFromTrackObject, recyclerView
        )

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = createFormTrackAdapter

        findViewById<TextView>(R.id.formTitle).text = name
        // A null status shows as an empty string here, but the when below calls toLowerCase on it
        // directly, so status must not be null.
        findViewById<TextView>(R.id.state).text = status.capitalize()
        findViewById<TextView>(R.id.details).text = "ID${application_id}"
        findViewById<TextView>(R.id.time).text = date.changeTime("dd MMM yyyy, hh:mm aa")

        // Statuses are matched case-insensitively. Any status other than these three gets the
        // unresolved style.
        when(status.toLowerCase()) {
            "approved" -> findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_resolved)
            "pending" -> findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_pending)
            "reset" -> findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_grey)
            else -> findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_unresolved)
        }

        // The !! throws if HomeFragment.klivehdfEnabled is null. When both temperature flags are
        // set, formDoneHighTemp runs second, so the pending badge wins.
        if(HomeFragment.klivehdfEnabled!!) {
            if(formHighTemp) {
                findViewById<TextView>(R.id.state).text = getString(R.string.high_temp).capitalize()
                findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_unresolved)
            }
            if(formDoneHighTemp) {
                findViewById<TextView>(R.id.state).text = getString(R.string.pending).capitalize()
                findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_pending)
            }
        }
        // Checked last, so an expired form shows the grey badge regardless of any earlier status
        // or flag.
        if(formExpired) {
            findViewById<TextView>(R.id.state).text = getString(R.string.expired).capitalize()
            findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_grey)
        }

        if(reason != null && reason.isNotEmpty()) {
            findViewById<LinearLayout>(R.id.reasonView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.reasonValue).text = reason
        }

        // Each element is read with getString and parsed again, so an entry can be either an
        // object or a JSON-encoded string. A missing "name" or "time", or a time not in yyyy-MM-dd
        // HH:mm:ss form, throws and stops the screen.
        val dataSet = JSONArray(tracking)
        for(i in 0 until dataSet.length()){
            val entry: String = dataSet.getString(i)
            val jsonObject = JSONObject(entry)
            val name = jsonObject.getString("name")
            val time = jsonObject.getString("time")
            // This parser uses the device's default time zone, and millis is used only for
            // ordering. Every item gets a fresh random id and the form's overall status.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val date = simpleDateFormat.parse(time)
            val millis = date.time
            val id = UUID.randomUUID().toString()

            createFromTrackObject.add(
                    CreateFromTrackObject(
                            id = id,
                            name = name,
                            date = time,
                            status = status,
                            millis = millis
                    )
            )
        }

        //sorting
        sortList(createFromTrackObject,false)
        // The adapter receives the list only after sorting, so rows appear oldest first because
        // desc is false.
        createFormTrackAdapter.updateModel(createFromTrackObject)
        createFormTrackAdapter.notifyDataSetChanged()

        findViewById<Button>(R.id.viewButton).setOnClickListener {
            val intent = Intent(this@CreateFormTrackActivity, CreateFormDetailsActivity::class.java)
            // If the detail activity is already in the back stack, the activities above it are
            // cleared instead of another copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("application_id", application_id)
            intent.putExtra("id", id)
            // name and date here are the intent extras from the top of onCreate. The same-named
            // values inside the loop do not reach this scope.
            intent.putExtra("name", name)
            intent.putExtra("date", date)
            intent.putExtra("status", status)
            intent.putExtra("reason", reason)
            intent.putExtra("formData", formData)
            intent.putExtra("tracking", tracking)
            intent.putExtra("depositAmount", depositAmount)
            intent.putExtra("declarationLabel", declarationLabel)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * The back icon and back text call this too, so every exit uses the fade animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Upper-cases the first letter of each run of letters and lower-cases the rest, keeping other
     * characters as they are. For example, "high temp" becomes "High Temp" and "e-mail" becomes
     * "E-Mail". Null or empty input returns "".
     */
    private fun String?.capitalize() : String{
        if (this == null || this.isEmpty())
            return ""
        val sb = StringBuffer()
        val p = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE)
        val m = p.matcher(this)
        while (m.find())
        {
            m.appendReplacement(sb, m.group(1).toUpperCase() + m.group(2).toLowerCase())
        }
        return m.appendTail(sb).toString()
    }

    /**
     * Reads the receiver as a UTC timestamp in yyyy-MM-dd HH:mm:ss form and formats it with the
     * given pattern. The output uses the device's default time zone and US month and AM/PM names.
     */
    private fun String.changeTime(pattern:String): String{
        // input timestamps are in UTC
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        var dateV: Date? = null
        try {
            dateV = sdf.parse(this)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        val sdfFinal = SimpleDateFormat(pattern ,Locale.US)
        return sdfFinal.format(dateV)
    }

    /**
     * Sorts the list in place. Collections.sort is stable, so entries with equal times keep their
     * JSON order.
     */
    private fun sortList(list: MutableList<CreateFromTrackObject>, desc: Boolean) {
        Collections.sort(list, CompTime(desc))
    }
}
