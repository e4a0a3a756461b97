/*
 * Form for an authorised person's name, IC/passport and mobile, used both to add a new person and
 * to edit an existing one. It exchanges data with the calling screen only through the companion's
 * static fields. If authObject is set on entry, the form is filled from it, the field is cleared
 * and save and delete replace add. Add or save puts a new JSONObject into authObject, and delete
 * sets authDelete; each then closes the screen. A watcher on the name field switches the add and
 * save buttons between active and inactive, and their click handlers check that state first.
 */
package com.melvonix.dhome.v2.createbooking

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.Calligrapher
import com.jaeger.library.StatusBarUtil
import org.json.JSONObject
import java.util.UUID

class CreateAddAuthPersonActivity : DHomeBaseActivity() {

    companion object {
        // Shared with the calling screen: the person being edited or added, and whether it was deleted
        var authObject: JSONObject? = null
        /**
         * This screen only ever sets it to true; reading and clearing it are left to the caller.
         */
        var authDelete = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_createaddauthperson)

        StatusBarUtil.setTransparent(this)
        // The light status bar flag exists from API 23 on and gives dark status icons over the
        // transparent bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor = window.decorView
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(this)

        findViewById<ImageView>(R.id.closeButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                onBackPressed()
            }
        })

        findViewById<EditText>(R.id.nameValue).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(searchString: CharSequence, start: Int, before: Int, count: Int) {
                // Only the length of this lower-cased copy is used, so any non-empty text
                // activates the buttons, even a single space.
                val searchString = searchString.toString().toLowerCase()
                if (searchString.length > 0) {
                    findViewById<Button>(R.id.addButton).isActivated = true
                    findViewById<Button>(R.id.addButton).setBackgroundResource(R.drawable.v2_button_background)
                    findViewById<Button>(R.id.saveButton).isActivated = true
                    findViewById<Button>(R.id.saveButton).setBackgroundResource(R.drawable.v2_button_background)
                } else {
                    findViewById<Button>(R.id.addButton).isActivated = false
                    findViewById<Button>(R.id.addButton).setBackgroundResource(R.drawable.v2_button_background_skip)
                    findViewById<Button>(R.id.saveButton).isActivated = false
                    findViewById<Button>(R.id.saveButton).setBackgroundResource(R.drawable.v2_button_background_skip)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {

            }
        })
        findViewById<Button>(R.id.addButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // isActivated is the gate kept by the name watcher, so a tap with an empty name
                // does nothing.
                if (!findViewById<Button>(R.id.addButton).isActivated) {
                    return
                }
                val name = findViewById<EditText>(R.id.nameValue).text.toString()
                val ic_passport = findViewById<EditText>(R.id.icpassportValue).text.toString()
                val mobile = findViewById<EditText>(R.id.mobileValue).text.toString()
                if (name.length > 0) {
                    val authObj = JSONObject()
                    // Each added person gets a fresh random UUID.
                    authObj.put("uuid", UUID.randomUUID().toString())
                    authObj.put("name", name)
                    // The key "ic_passort" must match the one read back in edit mode; changing it
                    // in one place breaks the other.
                    authObj.put("ic_passort", ic_passport)
                    authObj.put("phone_number", mobile)
                    // The result is stored in the static field before closing so the caller can
                    // read it once it resumes.
                    authObject = authObj
                    onBackPressed()
                }
            }
        })
        findViewById<Button>(R.id.saveButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (!findViewById<Button>(R.id.saveButton).isActivated) {
                    return
                }
                val name = findViewById<EditText>(R.id.nameValue).text.toString()
                val ic_passport = findViewById<EditText>(R.id.icpassportValue).text.toString()
                val mobile = findViewById<EditText>(R.id.mobileValue).text.toString()
                if (name.length > 0) {
                    val authObj = JSONObject()
                    // Save also makes a new UUID, so the returned object's uuid differs from the
                    // one the form was filled from.
                    authObj.put("uuid", UUID.randomUUID().toString())
                    authObj.put("name", name)
                    authObj.put("ic_passort", ic_passport)
                    authObj.put("phone_number", mobile)
                    authObject = authObj
                    onBackPressed()
                }
            }
        })
        findViewById<Button>(R.id.deleteButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // authObject stays null here, since it was cleared when the form was filled; the
                // caller sees only the delete flag.
                authDelete = true
                onBackPressed()
            }
        })
        // A non-null authObject on entry puts the screen in edit mode.
        if (authObject != null) {
            findViewById<TextView>(R.id.titleTextView).text = getString(R.string.edit_authorised_person)

            // getString throws JSONException if any of the three keys is missing.
            val name = authObject!!.getString("name")
            val ic_passort = authObject!!.getString("ic_passort")
            val phone_number = authObject!!.getString("phone_number")
            // Setting the name fires the watcher, so a non-empty stored name activates save
            // straight away.
            findViewById<EditText>(R.id.nameValue).setText(name)
            findViewById<EditText>(R.id.icpassportValue).setText(ic_passort)
            findViewById<EditText>(R.id.mobileValue).setText(phone_number)
            // Clearing it means that leaving without saving hands the caller no object; only add
            // or save put one back.
            authObject = null

            findViewById<Button>(R.id.addButton).visibility = View.GONE
            findViewById<Button>(R.id.saveButton).visibility = View.VISIBLE
            findViewById<Button>(R.id.deleteButton).visibility = View.VISIBLE
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Every button closes through this method, so each exit gets the fade transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

}
