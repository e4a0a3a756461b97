/*
 * Shows the device's phone contacts as a searchable list grouped under header rows, with a shimmer
 * skeleton as placeholder while loading. onCreate wires the views and adapter and calls
 * refreshContact, which shows the skeleton and asks for READ_CONTACTS. onRequestPermissionsResult
 * then either leaves the screen or starts PhoneContact, which fills editPhoneDirectoryObject and
 * listHeader off the main thread and hands them to the adapter. onResponseAPI is a second path
 * that rebuilds the same two lists from a "PhoneList" API response grouped by category. Both paths
 * end in animateReplaceSkeleton, which cross-fades from the skeleton to the list or the empty
 * page.
 */
package com.melvonix.dhome.v2.edit

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.dashboard.DashboardActivity
import com.melvonix.android.framework.ui.media.PageProgressDialog
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import java.util.UUID

import kotlinx.android.synthetic.main.v2_activity_editphonedirectory.*

import okhttp3.ResponseBody

import retrofit2.Response

class EditPhoneContactActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private val MY_PERMISSIONS_REQUEST = 40
    /**
     * Flat row list mixing header rows (uuid "header", label in the last field) with contact rows;
     * it is cleared and refilled on each load and then passed to the adapter.
     */
    private var editPhoneDirectoryObject = ArrayList<EditPhoneDirectoryObject>()
    /**
     * Header labels already emitted, so each header row is inserted only once per load.
     */
    private var listHeader = ArrayList<String>()
    private lateinit var editPhoneDirectoryAdapter: EditPhoneDirectoryAdapter

    /**
     * Companion fields are shared by every instance of this activity; contactCall is reset to
     * false on each onCreate.
     */
    companion object {
        var contactCall = false
        var contactName: String? = null
        var contactNumber: String? = null
    }

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_editphonedirectory)

        StatusBarUtil.setTransparent(this)
        // Dark status bar icons on the light background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        val mContext: Context = this
        val mActivity: Activity = this

        Calligrapher(mContext).setFont(mActivity)

        contactCall = false

        changeIconColor(mContext, leftIcon, R.color.blackColor)

        leftIcon.setOnClickListener { onBackPressed() }
        backTextView.setOnClickListener { onBackPressed() }
        titleTextView.visibility = View.GONE

        editPhoneDirectoryAdapter = EditPhoneDirectoryAdapter(mContext, mActivity, editPhoneDirectoryObject, recyclerView)

        recyclerView.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = editPhoneDirectoryAdapter

        // The spinner is switched off after 6000 ms on a timer, independent of when the reload
        // finishes; the reload itself goes back through the permission request.
        swipeRefresh.setOnRefreshListener {
            Handler().postDelayed({ swipeRefresh.isRefreshing = false }, 6000)

            refreshContact()
        }


        // The query is lowercased before filtering, so the adapter's filter receives lowercase
        // text.
        searchEdit.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(searchString: CharSequence, start: Int, before: Int, count: Int) {
                val strTemp: String = searchString.toString()
                val text = strTemp.toLowerCase()
                // Characters were deleted, so the adapter is reset to the full data before
                // filtering; otherwise the new query would only search the previous, narrower
                // result.
                if (before > 0)
                    editPhoneDirectoryAdapter.resetData()
                editPhoneDirectoryAdapter.filter.filter(text)
            }

            override fun afterTextChanged(searchString: Editable) {
            }

            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {

            }
        })


        refreshContact()

    }

    @Override
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Loading only starts from the permission callback, so this is the entry point for every
     * contact load; the request is sent even when the permission is already held, and the system
     * then answers through onRequestPermissionsResult.
     */
    internal fun refreshContact() {
        showSkeleton(true)
        val mPermissions = arrayOf(Manifest.permission.READ_CONTACTS)
        ActivityCompat.requestPermissions(this, mPermissions, MY_PERMISSIONS_REQUEST)

    }

    /**
     * For "PhoneList", the lists are rebuilt with a header row inserted the first time each
     * category appears; a category that reappears later gets no new header. Example: categories A,
     * B, A give header A, item, header B, item, item. Any failed call goes to
     * RetrofitListAPI.onErrorResponseAPI instead.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, apiType: String, success: Boolean) {
        if (success) {
            var apiResponse: RetrofitPOJO?
            val gson = GsonBuilder().create()

            // The body can be read only once, so it is taken as a string here; the !! operators
            // throw if the response or its body is null.
            val responseString: String = response!!.body()!!.string()

            if (apiType.equals("PhoneList")) {
                apiResponse = gson.fromJson(responseString, RetrofitPOJO::class.java)

                editPhoneDirectoryObject.clear()
                listHeader.clear()

                for (i in 0 until apiResponse!!.resource!!.size) {
                    val uuid = apiResponse.resource!![i].uuid
                    val name = apiResponse.resource!![i].name
                    val phone = apiResponse.resource!![i].phone
                    val category = apiResponse.resource!![i].category


                    if (listHeader.contains(category!!).not()) {
                        listHeader.add(category)
                        editPhoneDirectoryObject.add(EditPhoneDirectoryObject("header", null, null, null, category))
                    }
                    editPhoneDirectoryObject.add(EditPhoneDirectoryObject(uuid, name, phone, null, category))

                }
                editPhoneDirectoryAdapter.updateModel(editPhoneDirectoryObject)
                editPhoneDirectoryAdapter.notifyDataSetChanged()

                // An empty result fades in the empty page view instead of the list.
                if (editPhoneDirectoryObject.size == 0) {
                    animateReplaceSkeleton(empty_page_view)
                } else {

                    animateReplaceSkeleton(recyclerView)
                    empty_page_view.visibility = View.GONE

                }

            }

        } else {
            (RetrofitListAPI.onErrorResponseAPI(this, this, response))
        }
    }

    /**
     * With true, skeletonLayout is emptied before a fresh placeholder is inflated, so repeated
     * refreshes do not stack copies. With false, only the shimmer is stopped and hidden;
     * skeletonLayout keeps the alpha that animateReplaceSkeleton left on it.
     */
    private fun showSkeleton(bool: Boolean) {
        if (bool) {
            skeletonLayout.removeAllViews()

            val skeletonView: View = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.v2_skeleton_listguide, null)


            (skeletonView as ViewGroup).let { skeletonLayout.addView(skeletonView) }

            shimmerSkeleton.visibility = View.VISIBLE
            shimmerSkeleton.startShimmerAnimation()

            skeletonLayout.visibility = View.VISIBLE
            skeletonLayout.bringToFront()
        } else {

            shimmerSkeleton.stopShimmerAnimation()
            shimmerSkeleton.visibility = View.GONE
        }
    }


    /**
     * Cross-fades over DashboardActivity.fadeTime ms: the result view goes from alpha 0 to 1 while
     * the skeleton goes to 0, and the shimmer is stopped only once the skeleton fade ends.
     */
    private fun animateReplaceSkeleton(resultView: View) {
        resultView.visibility = View.VISIBLE

        resultView.alpha = 0.0F
        resultView?.animate()?.alpha(1.0F)
                ?.setDuration(DashboardActivity.fadeTime.toLong())
                ?.start()

        skeletonLayout?.animate()?.alpha(0.0F)
                ?.setDuration(DashboardActivity.fadeTime.toLong())?.withEndAction {
                    showSkeleton(false)
                }
                ?.start()
    }

    /**
     * The current permission state is read with checkSelfPermission instead of grantResults;
     * without it the user gets a toast and the screen closes.
     */
    @Override
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String?>,
                                            grantResults: IntArray) {


        when (requestCode) {

            MY_PERMISSIONS_REQUEST -> {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    showToastMessage("Permission Denied")
                    onBackPressed()
                } else {

                    // Load the device contacts in the background
                    PhoneContact().execute()

                }
                return
            }

        }
    }

    /**
     * onPreExecute clears both shared lists and shows a progress dialog on the main thread,
     * doInBackground fills them from the contacts provider, and onPostExecute hands the result to
     * the adapter.
     */
    private inner class PhoneContact : AsyncTask<String, String, String>() {
        private var progressDialog: Dialog? = null
        @Override
        override fun onPreExecute() {
            super.onPreExecute()
            editPhoneDirectoryObject.clear()
            listHeader.clear()

            //PROGRESSBAR
            progressDialog = PageProgressDialog.show(this@EditPhoneContactActivity)
        }


        @Override
        override fun doInBackground(vararg params: String?): String? {

            var people: Cursor? = null
            // Any exception while querying or reading is caught, and the rows added before it stay
            // in the list that onPostExecute shows.
            try {
                // With no projection, selection or sort order, every phone row is returned in
                // provider order; a contact with two numbers yields two rows.
                people = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null)

                people!!.moveToFirst()

                if (people.moveToFirst()) {
                    do {
                        // Despite its name, this holds the phone TYPE code, which the when below
                        // maps to a category label.
                        val number = people.getInt(people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))
                        val name = people.getString(people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                        // A null number becomes "", so the stripping steps and the length check
                        // still run and then skip the row.
                        var phoneNumber = people.getString(people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) ?: ""
                        phoneNumber = phoneNumber.replace(" ", "")
                        phoneNumber = phoneNumber.replace("-", "")
                        phoneNumber = phoneNumber.replace(")", "")
                        phoneNumber = phoneNumber.replace("(", "")
                        phoneNumber = phoneNumber.replace("?", "")
                        phoneNumber = phoneNumber.replace("[|?*<\":>+\\[\\]/']", "")
                        // Rows with no name, or with two or fewer characters left after stripping,
                        // are skipped. Example: "(12)" becomes "12", length 2, and is dropped.
                        if (phoneNumber.length > 2 && !name.isNullOrEmpty()) {
                            // The uppercased first character of the name is the header label, e.g.
                            // "anna" gives "A".
                            val contactNameSign = name.substring(0, 1)
                            val contactNameSignUpper = contactNameSign.toUpperCase()
                            val category: String
                            // Type codes not listed, such as TYPE_CUSTOM, fall to the else label.
                            when (number) {
                                ContactsContract.CommonDataKinds.Phone.TYPE_HOME -> category = "Home"
                                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE -> category = "Mobile"
                                ContactsContract.CommonDataKinds.Phone.TYPE_WORK -> category = "Work"
                                ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK -> category = "Fax Work"
                                ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME -> category = "Fax Home"
                                ContactsContract.CommonDataKinds.Phone.TYPE_PAGER -> category = "Pager"
                                ContactsContract.CommonDataKinds.Phone.TYPE_OTHER -> category = "Other"
                                ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK -> category = "Callback"
                                ContactsContract.CommonDataKinds.Phone.TYPE_CAR -> category = "Car"
                                ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN -> category = "Company"
                                ContactsContract.CommonDataKinds.Phone.TYPE_ISDN -> category = "ISDN"
                                ContactsContract.CommonDataKinds.Phone.TYPE_MAIN -> category = "Main"
                                ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX -> category = "Other Fax"
                                ContactsContract.CommonDataKinds.Phone.TYPE_RADIO -> category = "Radio"
                                ContactsContract.CommonDataKinds.Phone.TYPE_TELEX -> category = "Telex"
                                ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD -> category = "TDD"
                                ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE -> category = "Work Mobile"
                                ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER -> category = "Work Pager"
                                ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT -> category = "Assistant"
                                ContactsContract.CommonDataKinds.Phone.TYPE_MMS -> category = "MMS"
                                else -> category = " Other"
                            }



                            if (listHeader.toString().contains(contactNameSignUpper).not()) {
                                // Headers are added in the order letters first appear in the
                                // cursor, and each contact row is appended right after the rows
                                // already collected.
                                listHeader.add(contactNameSignUpper)
                                editPhoneDirectoryObject.add(EditPhoneDirectoryObject("header", null, null, null, contactNameSignUpper))
                            }
                            // Each device contact gets a new random UUID, so row ids differ on
                            // every reload.
                            editPhoneDirectoryObject.add(EditPhoneDirectoryObject(UUID.randomUUID().toString(), name, phoneNumber, null, category))

                        }

                    } while (people.moveToNext())

                }
                people.close()
            } catch (e: Exception) {

            } finally {
                // The cursor is closed here as well, so it is also released when an exception
                // skips the earlier close.
                people?.close()
            }

            return null
        }


        /**
         * Runs on the main thread once the background read ends, successfully or not; an empty
         * list shows the empty page view.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            //PROGRESSBAR
            progressDialog?.dismiss()


            editPhoneDirectoryAdapter.updateModel(editPhoneDirectoryObject)
            editPhoneDirectoryAdapter.notifyDataSetChanged()

            if (editPhoneDirectoryObject.size == 0) {
                animateReplaceSkeleton(empty_page_view)
            } else {
                animateReplaceSkeleton(recyclerView)
                empty_page_view.visibility = View.GONE
            }
        }
    }
}
