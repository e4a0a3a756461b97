/*
 * Shows a phone directory in a RecyclerView, with section header rows and contact rows, and
 * filters it by name. The adapter binds rows from data, which is either the full list or the
 * result of a filter. Tapping a contact row reads the static contactCall flag on
 * EditPhoneContactActivity. If it is set, the row dials the contact or offers email and call; if
 * not, the row stores the chosen name and number in static fields there and goes back. A filter
 * searches the current data rather than originalData, so callers call resetData before a new
 * search to search the full list again.
 */
package com.melvonix.dhome.v2.edit

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Filter
import android.widget.Filterable
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.Calligrapher

class EditPhoneDirectoryAdapter(private val context: Context, private val activity: Activity, private var data: ArrayList<EditPhoneDirectoryObject>, private var recyclerView: RecyclerView?) : RecyclerView.Adapter<EditPhoneDirectoryAdapter.ViewHolder>(), Filterable {

    /**
     * Created on the first getFilter call and reused for every later call.
     */
    private var dataFilter: Filter? = null
    /**
     * Starts as the same list object as data; filtering gives data a new list, so this keeps the
     * unfiltered list for resetData.
     */
    private var originalData: ArrayList<EditPhoneDirectoryObject> = data

    /**
     * Replaces both lists, which drops any active filter; it does not notify, so the caller must
     * refresh the view.
     */
    fun updateModel(data: ArrayList<EditPhoneDirectoryObject>) {
        this.data = data
        this.originalData = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val mView = LayoutInflater.from(parent.context).inflate(R.layout.v2_adapter_editphonedirectory, parent, false)
        return ViewHolder(context, activity, mView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position indexes the current list, which may be filtered.
        val data = this.data[position]
        holder.bindItems(data)
    }

    override fun getItemCount(): Int {
        return this.data.size
    }

    override fun getFilter(): Filter {
        if (dataFilter == null)
            dataFilter = DataFilter()
        return dataFilter!!
    }

    /**
     * Points data back at the full list without notifying, so a filter run after this searches
     * every item again.
     */
    fun resetData() {
        this.data = this.originalData
    }

    class ViewHolder(var context: Context, var activity: Activity, itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(data: EditPhoneDirectoryObject) {

            val font = Calligrapher(context)
            font.setFont(itemView)

            // A uuid of "header" marks a section header, which shows only its category and hides
            // the contact layout.
            if (data.uuid == "header") {
                // Header
                itemView.findViewById<TextView>(R.id.headerTextView).visibility = View.VISIBLE
                itemView.findViewById<RelativeLayout>(R.id.viewRelativeLayout).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.headerTextView).text = data.category
            } else {
                itemView.findViewById<TextView>(R.id.headerTextView).visibility = View.GONE
                itemView.findViewById<RelativeLayout>(R.id.viewRelativeLayout).visibility = View.VISIBLE

                itemView.findViewById<TextView>(R.id.name).text = data.name

                // With an email, sub shows the category and separate email and phone lines are
                // shown; with a null or empty email, sub shows the phone number and those two
                // lines are hidden.
                if (data.email != null && data.email!!.isNotEmpty()) {
                    itemView.findViewById<TextView>(R.id.email).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.phone).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.sub).text = data.category
                    itemView.findViewById<TextView>(R.id.email).text = data.email
                    itemView.findViewById<TextView>(R.id.phone).text = data.phone
                } else {
                    itemView.findViewById<TextView>(R.id.email).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.phone).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.sub).text = data.phone
                }

                itemView.findViewById<RelativeLayout>(R.id.viewRelativeLayout).setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View) {
                        // Set: act on the contact. Clear: the list is being used to pick a
                        // contact.
                        if (EditPhoneContactActivity.contactCall) {
                            if (data.email != null && data.email!!.isNotEmpty()) {
                                optionList(context, activity, data)
                            } else {
                                if (data.phone != null && data.phone!!.isNotEmpty()) {
                                    // Spaces are removed, so "555 123" becomes tel:555123;
                                    // ACTION_DIAL opens the dialer without placing the call.
                                    val tempNumber = data.phone!!.replace(" ", "")
                                    val intent = Intent(Intent.ACTION_DIAL)
                                    intent.data = Uri.parse("tel:$tempNumber")
                                    context.startActivity(intent)
                                }
                            }
                        } else {
                            // The picked contact is handed back through static fields on
                            // EditPhoneContactActivity before the screen is left.
                            EditPhoneContactActivity.contactName = data.name
                            EditPhoneContactActivity.contactNumber = data.phone
                            activity.onBackPressed()
                        }
                    }
                })
            }
        }

        /**
         * Opens a full-width dialog at the bottom of the screen with email, call and cancel
         * choices, and each choice closes the dialog first.
         */
        private fun optionList(context: Context, activity: Activity, data: EditPhoneDirectoryObject) {

            val iv = LayoutInflater.from(context).inflate(R.layout.v2_dialog_directory, null)
            val builder = Dialog(context, R.style.DialogTheme2)
            builder.requestWindowFeature(Window.FEATURE_NO_TITLE)
            builder.setContentView(iv)
            builder.window?.setGravity(Gravity.BOTTOM)
            builder.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            builder.show()

            Calligrapher(context).setViewFont(iv)

            val email = builder.findViewById<View>(io.dhome.android.R.id.emailTextView) as TextView
            val phone = builder.findViewById<View>(R.id.callTextView) as TextView
            val cancel = builder.findViewById<View>(io.dhome.android.R.id.cancelTextView) as TextView
            cancel.setOnClickListener {
                builder.cancel()
            }

            email.setOnClickListener {
                builder.cancel()
                val content = Intent(Intent.ACTION_SENDTO)
                content.data = Uri.parse("mailto:" + data.email)
                // If no app can handle the email intent, the catch dials the phone number instead,
                // or does nothing when the phone is null.
                try {
                    context.startActivity(Intent.createChooser(content, "Send email using.."))
                } catch (ex: ActivityNotFoundException) {
                    // No email app available, fall back to dialing
                    val tempNumber = data.phone?.replace(" ", "") ?: return@setOnClickListener
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:$tempNumber")
                    context.startActivity(intent)
                }
            }

            phone.setOnClickListener {
                builder.cancel()
                // A null phone just closes the dialog, while an empty phone still opens the dialer
                // with "tel:".
                val tempNumber = data.phone?.replace(" ", "") ?: return@setOnClickListener
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:$tempNumber")
                context.startActivity(intent)
            }
        }
    }

    private inner class DataFilter : Filter() {
        /**
         * Matches names case-insensitively by uppercasing both sides, so "ann" matches "Joanne".
         * Items with a null name never match, and an empty constraint keeps every named item.
         * Because the search runs over data, successive filters narrow the list further unless
         * resetData is called in between.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = FilterResults()
            val newData = ArrayList<EditPhoneDirectoryObject>()

            for (item in this@EditPhoneDirectoryAdapter.data) {
                if (item.name != null) {
                    if (item.name!!.toUpperCase().contains(constraint.toString().toUpperCase())) newData.add(item)
                }
            }

            results.values = newData
            results.count = newData.size

            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // Both branches replace data with the matches and notify; an empty result also
            // invalidates the RecyclerView.
            if (results.count == 0) {
                recyclerView?.invalidate()
                this@EditPhoneDirectoryAdapter.data = results.values as ArrayList<EditPhoneDirectoryObject>
                this@EditPhoneDirectoryAdapter.notifyDataSetChanged()
            } else {
                this@EditPhoneDirectoryAdapter.data = results.values as ArrayList<EditPhoneDirectoryObject>
                this@EditPhoneDirectoryAdapter.notifyDataSetChanged()
            }
        }
    }

}
