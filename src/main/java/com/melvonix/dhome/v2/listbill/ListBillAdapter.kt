/*
 * Shows bills in a RecyclerView, with some rows acting as section headers, and narrows them by a
 * text search on descriptions. The adapter renders data, while originalData keeps the unfiltered
 * list so resetData can restore it. ViewHolder formats each bill's amount, status, date and unseen
 * marker and opens the detail screen on tap. DataFilter swaps a matching subset into data and
 * notifies the adapter.
 */
package com.melvonix.dhome.v2.listbill

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.createbillspayment.CreateBillsDetailsActivity
import com.melvonix.dhome.v2.utils.Calligrapher
import kotlinx.android.synthetic.main.v2_adapter_listbill.view.*
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.StringTokenizer
import java.util.TimeZone
import java.util.regex.Pattern

class ListBillAdapter(private var context: Context, private var activity: Activity,
	private var data:ArrayList<ListBillObject>, private var recyclerView:RecyclerView?)
	: RecyclerView.Adapter<ListBillAdapter.ViewHolder>(), Filterable
{
	
	private var dataFilter: Filter? = null
	// Filtering only reassigns data, so this keeps pointing at the full list.
	private var originalData: ArrayList<ListBillObject> = data

	// Replaces both references, dropping any active filter; it does not notify the adapter itself.
	fun updateModel(data:ArrayList<ListBillObject>) {
		this.data = data
		this.originalData = data
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
	{
		val v = LayoutInflater.from(parent.context)
			.inflate(R.layout.v2_adapter_listbill,parent,false)

		return ViewHolder(context, activity, v)
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int)
	{
		val item = data[position]

		holder.bindItems(item)
	}

	override fun getItemCount(): Int {
		return data.size
	}
	
	override fun getFilter(): Filter
	{
		if (dataFilter == null) dataFilter = DataFilter()
		
		return dataFilter!!
	}
	
	// Like updateModel, this does not notify, so the caller must refresh the view.
	fun resetData() {
		data = originalData
	}
	
	class ViewHolder(var context: Context, var activity:Activity, itemView: View) : RecyclerView.ViewHolder(itemView)
	{
		fun bindItems(data: ListBillObject)
		{
			Calligrapher(context).setFont(itemView)
			
			// Section header rows carry their title in uuid
			if (data.uuid == "Management" || data.uuid == "Utility" || data.uuid == "Statement of Account" || data.uuid == "Late payment interest") {
				itemView.headerView.visibility = View.VISIBLE
				itemView.contentView.visibility = View.GONE
				itemView.headerView.text = data.uuid
			} else {
				itemView.headerView.visibility = View.GONE
				itemView.contentView.visibility = View.VISIBLE
				
				var strAmount: String
				if (data.amount_cents == null) {
					strAmount = "0.00"
				} else {
					// amount_cents is a Double, so 1230.0 gives "12.3", which the next block pads
					// to "12.30"; "12.34" passes unchanged.
					strAmount = (data.amount_cents!! / 100).toString()
					
					try {
						val st = StringTokenizer(strAmount, ".")
						val head = st.nextToken()
						val tail = st.nextToken()
						
						if (tail.length == 1){
							val builder = StringBuilder()
							val tailBuilder = builder.append(tail).append("0").toString()
							strAmount = "$head.$tailBuilder"
						}
					} catch (e: Exception) {
						// Reached when the string has no dot, since the second nextToken throws.
						strAmount = "$strAmount.00"
					}
				}
				
				val description = if (data.description == null) "No description" else data.description!!
				// Turns literal backslash-n sequences in the description into real line breaks,
				// matching case-insensitively.
				itemView.title.text = description.replace("\\n", System.getProperty("line.separator"), true)
				itemView.state.text = capitalize(data.status)
				itemView.details.text = "RM" + strAmount
				itemView.time.text = changeTime(data.billing_date!!, "dd MMM yyyy")
				
				itemView.newDot.visibility = View.GONE
				if (!data.is_seen_landlord!!) itemView.newDot.visibility = View.VISIBLE
				
				// A zero amount, including a null amount_cents, leaves the amount text empty.
				if (strAmount == "0.00")
					itemView.details.text = ""
				
				// Paid bills hide the unseen dot even when is_seen_landlord is false; status is
				// compared case-insensitively.
				if (data.status?.toLowerCase() == "paid") {
					itemView.state.setBackgroundResource(R.drawable.v2_state_resolved)
					itemView.newDot.visibility = View.GONE
				} else if (data.status?.toLowerCase() == "pending") {
					itemView.state.setBackgroundResource(R.drawable.v2_state_pending)
				} else {
					itemView.state.setBackgroundResource(R.drawable.v2_state_unresolved)
				}
				
				// A null or empty status keeps its space in the layout but shows nothing.
				if (data.status == null || data.status?.length == 0) {
					itemView.state.visibility = View.INVISIBLE
				} else {
					itemView.state.visibility = View.VISIBLE
				}
				
				itemView.viewRelativeLayout.setOnClickListener {
					// The uuid reaches the detail screen through this static field rather than the
					// intent extras.
					CreateBillsDetailsActivity.billUUID = data.uuid
					val intent = Intent(context, CreateBillsDetailsActivity::class.java)
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
					context.startActivity(intent)
					activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
				}
			}
		}
		
		/**
		 * Capitalises each run of letters, so "PARTIALLY paid" becomes "Partially Paid"; other
		 * characters are kept as they are.
		 */
		private fun capitalize(capString: String?): String
		{
			if (capString == null || capString.length == 0) return ""

			val capBuffer = StringBuffer()
			val capMatcher = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE).matcher(capString)
			
			while (capMatcher.find()) {
				capMatcher.appendReplacement(capBuffer, capMatcher.group(1).toUpperCase() + capMatcher.group(2).toLowerCase())
			}

			return capMatcher.appendTail(capBuffer).toString()
		}

		/**
		 * Both formats use UTC, so the parsed calendar day is not shifted by the device time zone.
		 */
		fun changeTime(date: String, pattern: String): String
		{
			val pstFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
			pstFormat.timeZone = TimeZone.getTimeZone("UTC")
			
			var dates: Date? = null
			try
			{
				dates = pstFormat.parse(date)
			} catch (e: ParseException) {
				e.printStackTrace()
			}

			val nowFormat = SimpleDateFormat(pattern, Locale.US)
			nowFormat.timeZone = TimeZone.getTimeZone("UTC")

			return nowFormat.format(dates)
		}
	}
	
	private inner class DataFilter : Filter()
	{
		/**
		 * Case-insensitive substring match on description over data, the list currently shown, so
		 * a second search narrows the last result unless resetData runs first; null descriptions
		 * are always dropped.
		 */
		override fun performFiltering(constraint: CharSequence): FilterResults
		{
			val filterResults = FilterResults()
			val tempList = ArrayList<ListBillObject>()
			
			for(item in data)
			{
				val descr = item.description
				if (descr == null) continue
				
				if (descr.toUpperCase().contains(constraint.toString().toUpperCase()))
					tempList.add(item)
			}

			filterResults.values = tempList
			filterResults.count = tempList.size
			
			return filterResults
		}

		override fun publishResults(constraint: CharSequence, results: FilterResults)
		{
			// Both branches install the new list and redraw; an empty result also invalidates the
			// RecyclerView.
			if (results.count == 0) {
				recyclerView?.invalidate()
				data = results.values as ArrayList<ListBillObject>
				notifyDataSetChanged()
			} else {
				data = results.values as ArrayList<ListBillObject>
				notifyDataSetChanged()
			}
		}
	}
}
