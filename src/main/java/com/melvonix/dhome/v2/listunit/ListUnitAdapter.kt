/*
 * Shows ListUnitObject items in a RecyclerView, with a residence-name filter and tap handling that
 * stores the chosen item. The adapter keeps two list references: data, which the filter replaces
 * and binding reads, and originalData, the unfiltered list that resetData restores. Each bind
 * styles the row, loads its cover photo and marks it selected when HomeFragment's stored UUIDs
 * match it. Tapping an approved row rewrites the selection keys in DBOthers and goes back, while
 * any other row opens the staff status screen.
 */
package com.melvonix.dhome.v2.listunit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.addoffice.StaffInformationStatusActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.sqlite.DBOthers
import com.melvonix.dhome.v2.utils.Calligrapher
import com.bumptech.glide.Glide

/**
 * Every ViewHolder receives the context and activity. recyclerView is optional and is used only to
 * invalidate the list when a filter matches nothing.
 */
class ListUnitAdapter(private var context: Context, private var activity: Activity, private var data: ArrayList<ListUnitObject>, private var recyclerView: RecyclerView?) : androidx.recyclerview.widget.RecyclerView.Adapter<ListUnitAdapter.ViewHolder>(), Filterable {
    private var dataFilter: DataFilter? = null
    /**
     * Starts as the same list instance as data. Filtering assigns new lists to data, so this
     * reference keeps the full set.
     */
    private var originalData: ArrayList<ListUnitObject> = data
     /**
      * Points both references at the new list but does not notify, so the caller must call
      * notifyDataSetChanged itself.
      */
     fun updateModel(data:ArrayList<ListUnitObject>){
        this.data = data
        this.originalData = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.v2_adapter_listunit, parent, false)
        return ListUnitAdapter.ViewHolder(context,activity,v)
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
        return dataFilter as DataFilter
    }

    private inner class DataFilter : Filter() {
        // Filters the currently shown items by residence name, ignoring case
        override fun performFiltering(charSequence: CharSequence): FilterResults {
            val results = FilterResults()

            // Matches against data, the list currently shown, not against originalData. A query
            // typed after another one therefore searches only the earlier result unless resetData
            // runs first. For example, "park" followed by "pa" still yields only the "park"
            // matches. Every item needs a non-null residence_name, or the !! throws.
            data.let {
                val list = data.filter { listUnitObject ->
                    listUnitObject.residence_name!!.toUpperCase().contains(charSequence.toString().toUpperCase())
                } as ArrayList<ListUnitObject>
                results.count= list.size
                results.values= list
            }
            return results
        }

        /**
         * Both branches swap in the filtered list and refresh. An empty result also invalidates
         * the RecyclerView when one was given.
         */
        override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
            if(filterResults.count ==0){
                recyclerView?.invalidate()

                data = filterResults.values as ArrayList<ListUnitObject>
                notifyDataSetChanged()
            }else{
                data = filterResults.values as ArrayList<ListUnitObject>
                notifyDataSetChanged()
            }
        }
    }
    /**
     * Restores the unfiltered list without notifying, so a later filter or notifyDataSetChanged
     * call is needed to show it.
     */
    fun resetData(){
        data = originalData
    }

    class ViewHolder(var context: Context, var activity: Activity, v: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(v) {

        fun bindItems(data: ListUnitObject) {
            val calligrapher: Calligrapher
                calligrapher = Calligrapher(context)
                calligrapher.setFont(itemView)
            // The image URL is BASE_URL, then "/files/", then cover_photo. For example, a
            // cover_photo of "x.jpg" loads BASE_URL/files/x.jpg.
            val cover_photo = itemView.findViewById<ImageView>(R.id.coverPhoto)
            Glide.with(context).load(DHomeRestClient.BASE_URL + "/files/" + data.cover_photo).into(cover_photo)
            itemView.findViewById<TextView>(R.id.unitName).text = data.unit_name

            itemView.findViewById<TextView>(R.id.residenceName).text = data.residence_name

            // Hidden first because holders are recycled, then shown only for items whose unit_uuid
            // is the literal "no_unit_uuid".
            itemView.findViewById<TextView>(R.id.parentLabel).visibility = View.GONE
            if(data.unit_uuid.equals("no_unit_uuid")){
                itemView.findViewById<TextView>(R.id.parentLabel).visibility = View.VISIBLE
            }


            // Types are compared in lower case, so "Office" also matches. For these five types the
            // unit name set above is blanked, and a null type falls to the empty else branch.
            when (data.type?.toLowerCase()) {
                "office", "building", "mall", "public spaces", "school" -> {
                    itemView.findViewById<TextView>(R.id.unitName).text = ""
                }
                else -> {

                }
            }

            // HomeFragment's selection values are read right after refreshUUID. The row is
            // highlighted only when selectedUUID is non-null and both the residence and unit UUIDs
            // equal this item's. Under Kotlin's nullable equals, two nulls also count as equal.
            SetupActivity.refreshUUID(context)
            val selectedUUID = HomeFragment.selectedUUID
            val selectedResidenceUUID = HomeFragment.selectedResidenceUUID
            val selectedUnitUUID = HomeFragment.selectedUnitUUID
            if (selectedUUID != null &&
                    selectedResidenceUUID.equals(data.residence_uuid) &&
                    selectedUnitUUID.equals(data.unit_uuid)){
                itemView.findViewById<FrameLayout>(R.id.selectedView).visibility = View.VISIBLE
            }else{
                itemView.findViewById<FrameLayout>(R.id.selectedView).visibility = View.GONE
            }


            // Any staff_status containing "approve" in lower case hides the state label, and a
            // null status leaves it visible.
            if(data.staff_status?.toLowerCase()?.contains("approve") == true){
                itemView.findViewById<TextView>(R.id.state).visibility = View.GONE

            }else{
                itemView.findViewById<TextView>(R.id.state).visibility = View.VISIBLE

            }

            // The same approval test decides the tap: approved items become the stored selection,
            // and others open the staff status screen.
            itemView.findViewById<RelativeLayout>(R.id.selectView).setOnClickListener({
                if(data.staff_status?.toLowerCase()?.contains("approve") == true) {
                    SetupActivity.logEvent(context, "change_unit")
                    HomeFragment.getrefreshApp = false
                    val db = DBOthers(context)
                    // Each selection and permission key is deleted and then inserted again from
                    // this item. The database is closed once all writes finish.
                    db.deleteRecord("selectedUUID")
                    db.deleteRecord("selectedResidenceUUID")
                    db.deleteRecord("selectedResidenceName")
                    db.deleteRecord("selectedUnitUUID")
                    db.deleteRecord("selectedUnitName")
                    db.deleteRecord("selectedBlockUUID")
                    db.deleteRecord("selectedBlockName")
                    db.deleteRecord("selectedFloorUUID")
                    db.deleteRecord("selectedFloorName")
                    db.deleteRecord("permissionManageVisitor")
                    db.deleteRecord("permissionManageBill")
                    db.deleteRecord("permissionManageUtility")
                    db.deleteRecord("permissionManageBooking")
                    db.deleteRecord("permissionManageHousehold")
                    db.insertRecord("selectedUUID", data.uuid)
                    db.insertRecord("selectedResidenceUUID", data.residence_uuid)
                    db.insertRecord("selectedResidenceName", data.residence_name)
                    db.insertRecord("selectedUnitUUID", data.unit_uuid)
                    db.insertRecord("selectedUnitName", data.unit_name)
                    db.insertRecord("selectedBlockUUID", data.block_uuid)
                    db.insertRecord("selectedBlockName", data.block_name)
                    db.insertRecord("selectedFloorUUID", data.floor_uuid)
                    db.insertRecord("selectedFloorName", data.floor_name)
                    db.insertRecord("permissionManageVisitor", data.manage_visitors)
                    db.insertRecord("permissionManageBill", data.manage_management_bills)
                    db.insertRecord("permissionManageUtility", data.manage_utility_bills)
                    db.insertRecord("permissionManageBooking", data.book_facilities)
                    db.insertRecord("permissionManageHousehold", data.manage_household_members)
                    db.close()
                    // The HomeFragment flags are set before onBackPressed, so they already hold
                    // their new values when this screen is left.
                    HomeFragment.push_subscription = false

                    HomeFragment.selectedProgressRefresh = true

                    activity.onBackPressed()
                }else{
                    val intent = Intent(context, StaffInformationStatusActivity::class.java)
                    // CLEAR_TOP removes any activities above an existing
                    // StaffInformationStatusActivity in the task instead of stacking another one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    activity.startActivity(intent)
                    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
            })
        }
    }
}
