/*
 * Runs a Retrofit call asynchronously as soon as an instance is constructed, and reports the
 * outcome through CallBack.onResponseAPI tagged with the api string, so one listener can tell
 * calls apart. A progress dialog is shown first unless api is "PushNotification", and it is
 * dismissed on either outcome before the callback fires. Results are delivered only while the
 * activity has not begun finishing, and a failure reports a null response with success false.
 */
package com.melvonix.dhome.v2.retrofitv2

import android.app.Activity
import android.content.Context
import com.melvonix.android.framework.ui.media.PageProgressDialog
import okhttp3.ResponseBody
import retrofit2.Response

class MarketPlaceCallAPI(getContext: Context, getActivity: Activity?, callBack: CallBack, call: retrofit2.Call<ResponseBody>, api: String){
    init {
        // The activity comes from casting getContext, and it is checked for null and isFinishing
        // before any UI work.
        val activity: Activity? = getContext as Activity
        var progressDialog: PageProgressDialog? = null

        // PushNotification calls run silently, so progressDialog stays null for them.
        if (api != "PushNotification") {
            progressDialog = PageProgressDialog.show(getContext)
        }

        call.enqueue(object : retrofit2.Callback<ResponseBody> {


            override fun onResponse(
                call: retrofit2.Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {

                if (api != "PushNotification") {

                    if (progressDialog != null) {
                        if (activity != null) {
                            if (!activity.isFinishing) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss()
                                }
                            }
                        }
                    }
                }

                if (activity != null) {
                    if (!activity.isFinishing) {
                        // success mirrors response.isSuccessful, so a non-2xx reply still delivers
                        // its Response, only with success false.
                        callBack.onResponseAPI(response, api, response.isSuccessful);
                    }
                }

            }

            override fun onFailure(call: retrofit2.Call<ResponseBody>, t: Throwable) {

                try {

                    if (api != "PushNotification") {

                        if (progressDialog != null) {
                            if (activity != null) {

                                if (!activity.isFinishing) {

                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss()
                                    }
                                }

                            }
                        }

                    }

                    if (activity != null) {
                        if (!activity.isFinishing) {
                            // There is no response on failure, so listeners must handle null
                            // before reading it.
                            callBack.onResponseAPI(null, api, false)
                        }
                    }

                    call.cancel()

                } catch (Ex: Exception) {
                    Ex.printStackTrace()
                }
            }
        })

    }
    interface CallBack {
        fun onResponseAPI(
            response: Response<ResponseBody>?,
            api: String,
            success: Boolean
        )
    }
}
