/*
 * Shows the staff information screen with a transparent status bar, dark status-bar icons on
 * Android M and later, and the app's custom font applied to the whole activity. The back icon and
 * the back text both go through onBackPressed, so every exit from the screen gets the same fade
 * transition. As a RetrofitCallAPI callback it consumes successful response bodies and hands
 * failed responses to RetrofitListAPI's shared error handler.
 */
package com.melvonix.dhome.v2.addoffice

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View

import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import kotlinx.android.synthetic.main.v2_activity_staffinformation_status.*

import okhttp3.ResponseBody

import retrofit2.Response

class StaffInformationStatusActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_staffinformation_status)
        val activity: Activity = this
        StatusBarUtil.setTransparent(activity)
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, which is why the version check
        // guards it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        val context: Context = this
        Calligrapher(context).setFont(activity)

        //Change Icon Color
        changeIconColor(context,leftIcon, R.color.blackColor)

        leftIcon.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        backTextView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        titleTextView.text = getString(R.string.staff_information)

    }

    override fun onResume() {
        super.onResume()


    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super.onBackPressed has started finishing the activity, so the fade replaces
        // the default exit animation.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Both null assertions throw if a successful call arrives without a response or body; a failed
     * call passes this activity as both the context and the activity argument.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val gson = GsonBuilder().create()

            response!!.body()!!.string()
        }else{
            RetrofitListAPI.onErrorResponseAPI(this@StaffInformationStatusActivity, this, response)
        }
    }


}
