/*
 * Builds the region list: it reads the stored region from DBOthers, makes three entries with the
 * matching one flagged, and gives them to ListRegionAdapter, which backs the RecyclerView and is
 * filtered by the search box. The companion fields are static, so they outlive this activity and
 * are shared with whatever reads them. getSelected is reset on each onCreate.
 */
package com.melvonix.dhome.v2.listregion

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.sqlite.DBOthers
import com.melvonix.dhome.v2.utils.Calligrapher
import com.jaeger.library.StatusBarUtil

import java.util.Locale

/**
 * Region picker (Malaysia, Indonesia, Vietnam). A tap stores the region's code in
 * [getRegionCodeName] and closes the screen; the caller reads and clears it when it resumes.
 */
class ListRegionActivity : DHomeBaseActivity() {

    private lateinit var listRegionAdapter: ListRegionAdapter

    companion object {
        var getRegionCodeName: String? = null
        var getSelected: Boolean = false
    }

    private val listRegionObject = arrayListOf<ListRegionObject>()

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_listregion)
        StatusBarUtil.setTransparent(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asks for dark status bar icons. The flag exists only from API 23 (M), hence the
            // version check.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(this)

        //Back Button
        changeIconColor(this, findViewById(R.id.leftIcon), R.color.blackColor)
        // Both back controls go through onBackPressed, so they also get its fade transition.
        findViewById<ImageView>(R.id.leftIcon).setOnClickListener{ onBackPressed() }
        findViewById<TextView>(R.id.backTextView).setOnClickListener{ onBackPressed() }

        //Set Title
        findViewById<TextView>(R.id.titleTextView).text = getString(R.string.select_region)

        // The stored region is ticked.
        val dbOthers = DBOthers(this)
        // getRecord answers "" for a missing key, so with no stored region none of the three
        // entries is flagged.
        val selectedRegion = dbOthers.getRecord("selectedRegion")
        // Closed right after the single read; the helper is not kept for later use.
        dbOthers.close()
        listRegionObject.add(ListRegionObject(getString(R.string.region_malaysia), "MY", selectedRegion == "MY"))
        listRegionObject.add(ListRegionObject(getString(R.string.region_indonesia), "ID", selectedRegion == "ID"))
        listRegionObject.add(ListRegionObject(getString(R.string.region_vietnam), "VN", selectedRegion == "VN"))

        // Being static, the flag would otherwise keep the value left by an earlier visit to this
        // screen.
        getSelected = false

        //Setup RecyclerView
        listRegionAdapter = ListRegionAdapter(this, this, listRegionObject, findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@ListRegionActivity, RecyclerView.VERTICAL, false)
            adapter = listRegionAdapter
        }

        //Search Region
        findViewById<EditText>(R.id.searchEdit).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The filter always receives lowercase text in the default locale.
                val newString = s.toString().lowercase(Locale.getDefault())
                // before is the count of replaced characters, so this branch runs on deletions and
                // replacements, not on plain typing.
                if (before > 0) {
                    listRegionAdapter.resetData()
                }
                listRegionAdapter.filter.filter(newString)
            }
        })
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Called after super so the fade replaces the default transition of the finish that
        // onBackPressed starts.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
}
