/*
 * Shows the edit screen for one car plate, which arrives through the companion's static carPlate
 * field rather than the intent; if that field was never set, the screen closes at once. The lock
 * switch starts from the plate's locked_flag, and the save button is enabled only while the switch
 * differs from that flag. Save and remove each record the chosen action in called, then send an
 * update or delete request with this activity as callback, so replies come to onResponseAPI.
 * Success on update or delete returns to ParkingActivity, a ReconnectPark success replays the
 * action named in called, and anything else goes to the parking error handler.
 */
package com.melvonix.dhome.v2.parking.kpark.lpr

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.parking.kpark.pojo.CarPlate
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.v2_activity_edit_licenseplate.*
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response
import java.util.Objects

class EditCarPlate : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    companion object {
        /**
         * Static so LicensePlateAdapter can assign it just before starting this activity; it holds
         * the last plate assigned.
         */
        lateinit var carPlate : CarPlate

        /**
         * Reading carPlate before assignment would throw UninitializedPropertyAccessException, so
         * onCreate checks this first.
         */
        private fun hasCarPlate() = ::carPlate.isInitialized
    }

    /**
     * Holds "update" or "Delete"; on a ReconnectPark reply, any value other than "Delete" replays
     * the update.
     */
    private lateinit var called : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and hides this screen's content in the recent-apps
        // preview.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.v2_activity_edit_licenseplate)
        StatusBarUtil.setTransparent(this)
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, which needs dark status icons
        // on the transparent bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(this)
        changeIconColor(this, leftIcon, R.color.blackColor)
        leftIcon.setOnClickListener { onBackPressed() }
        backTextView.setOnClickListener { onBackPressed() }
        titleTextView.text = getString(R.string.edit_license_plate)
        // The header is set up before this check, so the screen closes only after its layout
        // exists.
        if (!hasCarPlate()) {
            finish()
            return
        }
        // A null locked_flag shows as unlocked.
        switch_lpr.isChecked = carPlate.locked_flag != null && carPlate.locked_flag!!
        // If the stored flag is true, switching off enables save and switching back on disables
        // it; a null flag never equals b, so any toggle enables save.
        switch_lpr.setOnCheckedChangeListener { compoundButton, b ->
            save_changes_btn.isEnabled = b != carPlate.locked_flag
        }
        save_changes_btn.setOnClickListener {
            called = "update"
            // Sends the switch's current state for this plate number.
            RetrofitListAPI.updateCarPlateAPI(this, this,  true, switch_lpr.isChecked, carPlate.plate_number!!)
        }
        remove_text.setOnClickListener { showDeleteConfirmDialog(this, this) }
    }

    private fun showDeleteConfirmDialog(context: Context, activity : Activity){
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Builds a custom layout for the confirmation dialog instead of the default dialog
        // content.
        val view = inflater.inflate(R.layout.v2_alert_confirm_dialog, activity.findViewById(R.id.custom))
        view.setBackgroundColor(context.resources.getColor(R.color.transparentBlackColor))
        Calligrapher(context).setFont(view)

        val confirmButton = view.findViewById(R.id.confirm_btn) as Button
        val cancelButton = view.findViewById(R.id.cancel_btn) as Button
        val title = view.findViewById(R.id.title_alert) as TextView
        val description = view.findViewById(R.id.desc_alert) as TextView

        confirmButton.text = context.getString(R.string.yes_remove_it)
        cancelButton.text = context.getString(R.string.cancel)
        title.text = context.getString(R.string.remove_license_plate)
        description.text = context.getString(R.string.remove_license_plate_desc)

        val builder = AlertDialog.Builder(context)
        builder.setView(view)
        val dialog = builder.create()

        dialog.show()

        (Objects.requireNonNull<Window>(dialog.window).decorView.background as InsetDrawable).alpha = 0
        dialog.window!!.setGravity(Gravity.CENTER)

        confirmButton.setOnClickListener {
            // The capital D matches the check in onResponseAPI that decides which request to
            // replay.
            called = "Delete"
            RetrofitListAPI.deleteCarPlateAPI(context, this,  true, carPlate.plate_number!!)
            // The dialog closes right away, and the delete result arrives later in onResponseAPI.
            dialog.cancel()
        }

        cancelButton.setOnClickListener { dialog.cancel() }
    }

    override fun onBackPressed() {
        // Applies the same fade used when this screen opened.
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            // The body is read into a string once and then parsed.
            val responseString = response?.body()!!.string()
            try {
                val jsonRESULTS = JSONObject(responseString)
                // Both reply shapes count as success: {"success":true} and {"status":"success"}
                // pass, while {"success":false} goes to the error handler.
                if ((jsonRESULTS.has("success") && jsonRESULTS.getBoolean("success")) || (jsonRESULTS.has("status") && jsonRESULTS.getString("status") == "success")) {
                    if (api.equals("UpdateCarPlate") || api.equals("DeleteCarPlate")) {
                        val intent = Intent(this, ParkingActivity::class.java)
                        // CLEAR_TOP brings back an existing ParkingActivity and finishes the
                        // activities above it, this one included.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    }else if (api.equals("ReconnectPark")){
                        // Repeat the pending action once the parking session is reconnected
                        if (called.equals("Delete"))
                            RetrofitListAPI.deleteCarPlateAPI(this, this,  true, carPlate.plate_number!!)
                        else
                            RetrofitListAPI.updateCarPlateAPI(this, this,  true, switch_lpr.isChecked, carPlate.plate_number!!)
                    }
                } else {
                    RetrofitListAPI.onParkingErrorResponseAPI(this, this, response)
                }
            } catch (e: JSONException) { showToastMessage(getString(R.string.error_jsonexception)) }
        } else {
            // Failed calls take the same error path as replies that report no success.
            RetrofitListAPI.onParkingErrorResponseAPI(this, this, response)
        }
    }

}
