/*
 * Lists local PDF entries in a RecyclerView, lets the user narrow them by name, and uploads a
 * tapped file as a shared document attachment. The adapter keeps two list references: data is what
 * is shown, and originalData is the unfiltered list. DataFilter replaces data, and resetData
 * points it back. Each ViewHolder binds one ShareDocumentObject. A tap checks the file size,
 * builds a multipart PDF part and calls RetrofitListAPI.uploadFormAttachmentAPI with the holder as
 * callback. A successful "UploadAttachment" response stores the returned uuid and name in
 * ShareDocument and then goes back.
 */
package com.melvonix.dhome.v2.utils.document

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder

import java.io.File
import java.util.UUID

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response

class ShareDocumentAdapter (
        context: Context,
        activity: Activity,
        private var data: ArrayList<ShareDocumentObject>,
        private var recyclerView: RecyclerView?
        ) : RecyclerView.Adapter<ShareDocumentAdapter.ViewHolder>(), Filterable {


    private var mContext: Context = context
    private var mActivity: Activity = activity

    private var dataFilter: Filter? = null
    /**
     * Starts as the same list object as data, so it stays unfiltered only because filtering
     * assigns new lists instead of changing this one.
     */
    private var originalData: ArrayList<ShareDocumentObject> = data

    init {
        this.originalData = data
    }

    /**
     * Points both the shown and the unfiltered list at the same new list; the caller must notify
     * the adapter to redraw.
     */
    fun updateModel(data: ArrayList<ShareDocumentObject>) {
        this.data = data
        originalData = data
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.adapter_sharedocument, parent, false)
        // The holder needs the adapter's context and activity for toasts, the upload call and
        // leaving the screen afterwards.
        return ViewHolder(mContext, mActivity, v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(data[position])
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun getFilter(): Filter {
        if (dataFilter == null)
            dataFilter = DataFilter()
        return dataFilter !!
    }

    /**
     * Restores the unfiltered list without notifying the adapter, so a refresh must follow.
     */
    fun resetData() {
        data = originalData
    }

    private inner class DataFilter : Filter() {

        /**
         * Matches case-insensitively against the list currently shown, so "inv" keeps
         * "Invoice.pdf"; a second query searches the already filtered items unless resetData ran
         * first.
         */
        override fun performFiltering(constraint: CharSequence): Filter.FilterResults {
            val filterResults = Filter.FilterResults()

            val filterList = ArrayList<ShareDocumentObject>()
            for (item in data) {

                if (item.name.toUpperCase().contains(constraint.toString().toUpperCase()))
                    filterList.add(item)
            }
            filterResults.values = filterList
            filterResults.count = filterList.size
            return filterResults
        }

        override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
            // An empty result also invalidates the RecyclerView; both branches then swap in the
            // filtered list and redraw.
            if (results.count == 0) {
                recyclerView?.invalidate()
                data = results.values as ArrayList<ShareDocumentObject>
                notifyDataSetChanged()
            } else {
                data = results.values as ArrayList<ShareDocumentObject>
                notifyDataSetChanged()
            }
        }
    }

    class ViewHolder(context: Context, activity: Activity, itemView: View)
        : RecyclerView.ViewHolder(itemView), RetrofitCallAPI.CallBack {

        var context = context
        var activity = activity

        fun bindItems(data: ShareDocumentObject) {
            Calligrapher(context).setFont(itemView)

            val textView = itemView.findViewById<TextView>(R.id.namePdf)
            textView.text = data.name

            val textView1 = itemView.findViewById<TextView>(R.id.nameUri)
            textView1.text = data.uri

            val frameLayout = itemView.findViewById<FrameLayout>(R.id.viewFrameLayout)
            frameLayout.setOnClickListener {
                shareUriDocument(data.uri,data.name)
            }

        }

        private fun shareUriDocument(uri: String, name: String) {

            val file = File(uri)
            val fileSize = file.length()
            // Integer division by 100000, so a 12,000,000-byte file gives 120 and is rejected;
            // only lengths below 10,100,000 bytes pass.
            val fileSizeInKB = (fileSize / 100000).toInt()

            if(fileSizeInKB > 100){
                BaseMarketplace.showToastMessage(context,"File is to big")
            }else if(fileSize <= 0){
                BaseMarketplace.showToastMessage(context,"Cant use this file")
            }else {

                try {
                    val timestamp = System.currentTimeMillis()

                    // Removes every ".pdf", turns spaces into underscores and appends the
                    // timestamp, so "My Report.pdf" at timestamp 123 uploads as
                    // "My_Report_123.pdf".
                    val fileName = name.replace(".pdf", "").replace(" ", "_") + "_${timestamp}"
                    val sharedDocUUID = UUID.randomUUID().toString()
                    val files = MultipartBody.Part.createFormData("file", "$fileName" + ".pdf", RequestBody.create(MediaType.parse("application/pdf"), file))

                    RetrofitListAPI.uploadFormAttachmentAPI(context, this, sharedDocUUID, files, true);

                } catch (error: Exception) {
                }

            }
        }

        /**
         * On success only the "UploadAttachment" call is handled: the body is read once as a
         * string, parsed into RetrofitPOJO, and its uuid and name are published through
         * ShareDocument before going back.
         */
        override fun onResponseAPI(serverResponse: Response<ResponseBody>?, callAPI: String, isSuccess: Boolean) {
            if (isSuccess) {

                val gson = GsonBuilder().create()
                val responseBody = serverResponse !!.body() !!.string()
                if (callAPI.equals("UploadAttachment")) {
                    val jsonObject = gson.fromJson(responseBody, RetrofitPOJO::class.java)
                    ShareDocument.shareDocumentUUID = jsonObject.uuid
                    ShareDocument.shareDocumentName = jsonObject.name

                    activity.onBackPressed()
                }
            } else {

                // Failures go with the raw response to the shared error handler.
                RetrofitListAPI.onErrorResponseAPI(context, activity, serverResponse)
            }
        }

    }
}
