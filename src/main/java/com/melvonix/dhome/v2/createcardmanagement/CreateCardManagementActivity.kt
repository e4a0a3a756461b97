/*
 * Shows a screen titled "Card management" with a transparent status bar, the app font and a black
 * back icon. The back icon and the back text both close it through onBackPressed, which adds a
 * fade. The activity also acts as a RetrofitCallAPI callback.
 */
package com.melvonix.dhome.v2.createcardmanagement

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil
import okhttp3.ResponseBody
import retrofit2.Response

class CreateCardManagementActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack{
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_createcardmanagement)
        StatusBarUtil.setTransparent(this)
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which gives dark status-bar icons, exists only from
        // Android M (API 23), so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val window: Window = this@CreateCardManagementActivity.getWindow()
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        }
        Calligrapher(this).setFont(this@CreateCardManagementActivity)
        val leftIcon = findViewById<ImageView>(R.id.leftIcon)
        changeIconColor(this@CreateCardManagementActivity, leftIcon, R.color.blackColor)

        val backImageView = findViewById<ImageView>(R.id.leftIcon)
        backImageView.setOnClickListener {
            onBackPressed()
        }

        val backButton = findViewById<TextView>(R.id.backTextView)
        backButton.setOnClickListener {
            onBackPressed()
        }

        val titleTextView = findViewById<TextView>(R.id.titleTextView)
        titleTextView.setText("Card management")

    }

    /**
     * The icon, the back text and the system back key all end here, so each one closes the screen
     * with the same fade.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * On failure the raw response goes to RetrofitListAPI.onErrorResponseAPI, with this activity
     * passed as both of its first two arguments.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            GsonBuilder().create()
            response!!.body()!!.string()
        } else {
            RetrofitListAPI.onErrorResponseAPI(this@CreateCardManagementActivity, this@CreateCardManagementActivity, response)
        }
    }
}
