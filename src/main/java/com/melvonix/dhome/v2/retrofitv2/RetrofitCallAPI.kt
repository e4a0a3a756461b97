/*
 * Starts an asynchronous request as soon as it is constructed, optionally shows a progress dialog,
 * and reports the outcome to CallBack tagged with the api string. Both the success and failure
 * paths dismiss the dialog and notify the callback only while the activity is not finishing. A
 * failure passes a null response and false.
 */
package com.melvonix.dhome.v2.retrofitv2

import android.app.Activity
import android.content.Context
import android.util.Log
import com.melvonix.android.framework.ui.media.PageProgressDialog
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RetrofitCallAPI(
    getContext: Context,
    callBack: CallBack,
    call: Call<ResponseBody>,
    api: String,
    progress: Boolean
) {
    interface CallBack {
        fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean)
    }
    init {
        // The flag is stored on RetrofitListAPI rather than per call, so concurrent calls all see
        // whichever value the latest constructor set.
        RetrofitListAPI.showErrorMessage = progress
        // The context must be an Activity; a non-null context of any other type makes this cast
        // throw.
        val activity = getContext as Activity?
        var progressDialog: PageProgressDialog? = null
        if (progress) {
            progressDialog = PageProgressDialog.show(getContext)
        }
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (progress && progressDialog != null) {
                    if (activity != null && !activity.isFinishing && progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
                }
                if (activity != null && !activity.isFinishing) {
                    // success is true only for HTTP codes 200–299, so error responses still arrive
                    // here with their response object.
                    callBack.onResponseAPI(response, api, response.isSuccessful)
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                try {
                    if (progress && progressDialog != null) {
                        if (activity != null && !activity.isFinishing && progressDialog.isShowing) {
                            progressDialog.dismiss()
                        }
                    }
                    if (activity != null && !activity.isFinishing) {
                        callBack.onResponseAPI(null, api, false)
                    }
                    call.cancel()
                } catch (error: Exception) {
                    Log.e("RetrofitCallAPI", "Handling of failed request $api threw", error)
                }
            }
        })
    }
}
