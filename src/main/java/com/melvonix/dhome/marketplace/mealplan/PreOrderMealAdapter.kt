/*
 * Shows pre-order meals in a RecyclerView, where each row gets a Glide-loaded image, the meal name
 * and one chip per meal plan. The adapter keeps the shown list in data and the full list in
 * originalData. getFilter narrows data by a case-insensitive name match and redraws through
 * notifyDataSetChanged. updateModel and resetData swap lists without notifying, so callers must
 * trigger the redraw themselves.
 */
package com.melvonix.dhome.marketplace.mealplan

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.Calligrapher
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import kotlinx.android.synthetic.main.adapter_meal_plan.view.*

class PreOrderMealAdapter(private var context: Context,
    private var activity: Activity,
    private var data: ArrayList<PreOrderMealObject>,
    private var recyclerView: RecyclerView?
) : RecyclerView.Adapter<PreOrderMealAdapter.ViewHolder>(), Filterable {

    // Created lazily on the first getFilter call and reused afterwards.
    private var dataFilter: DataFilter? = null
    // Holds the unfiltered list so resetData can restore it after filtering has replaced data.
    private var originalData: ArrayList<PreOrderMealObject>


    init {
        this.originalData = data
    }


    // Both fields point at the same list instance, so filtering afterwards starts from the full
    // set.
    fun updateModel(data: ArrayList<PreOrderMealObject>) {
        this.data = data
        originalData = data
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val cellForRow =
            LayoutInflater.from(parent.context).inflate(R.layout.adapter_meal_plan, parent, false)
        return ViewHolder(context, activity, cellForRow)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(data[position])

    }

    override fun getItemCount(): Int {
        return data.size
    }


    // Returns the same DataFilter on every call, so repeated queries share one filter.
    override fun getFilter(): Filter {

        if (dataFilter == null) {
            dataFilter = DataFilter()
        }
        return dataFilter as Filter
    }



    fun resetData() {
        this.data = this.originalData
    }


    private inner class DataFilter : Filter() {
        /**
         * Searches the currently shown data, not originalData, so a second query narrows the first
         * result. For example, "soup" matches "Tomato Soup" because both sides are upper-cased,
         * and an empty constraint keeps every meal.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = FilterResults()

            val filterData = ArrayList<PreOrderMealObject>()
            for (meal in data) {
                // The name!! assertion throws if any meal has a null name.
                if ((meal.data.name!!.toString().toUpperCase()).contains((constraint.toString().toUpperCase()))
                ) {
                    filterData.add(meal)
                }
            }
            results.values = filterData
            results.count = filterData.size

            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            if (results.count == 0) {
                recyclerView?.invalidate()
            }
            // Replaces the shown list even when nothing matched, which leaves an empty list.
            data = results.values as ArrayList<PreOrderMealObject>
            notifyDataSetChanged()
        }
    }



    class ViewHolder(var context: Context, var activity: Activity,
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(data: PreOrderMealObject) {

            Calligrapher(context).setFont(itemView)
            // The image URL is passed through toString, so a null URL becomes the text "null".
            val requestBuilder: RequestBuilder<Drawable> = Glide.with(context).load(data.data.imageUrl.toString())
            requestBuilder.into(itemView.productImageValue)
            itemView.productNameValue.text = data.data.name.toString()

            // One chip per meal plan
            itemView.chipGroupState.removeAllViews()
            // Holders are recycled, so the chips from a previous meal are removed before this
            // loop. The mealPlans!! assertion throws if mealPlans is null, and an empty list
            // leaves no chips.
            for(i in data.data.mealPlans!!.indices){
                val item = data.data.mealPlans!![i]
                val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view = inflater.inflate(R.layout.v2_add_chip_state, itemView.chipGroupState, false)
                Calligrapher(context).setViewFont(view)
                view.findViewById<TextView>(io.dhome.android.R.id.state).text = item.name.toString()
                itemView.chipGroupState.addView(view)
            }

            // Selection markers are hidden on every bind, so a recycled row never shows an earlier
            // selection.
            itemView.selectedView.visibility = View.GONE
            itemView.productSelected.visibility = View.GONE
            itemView.viewLayout.setOnClickListener {

            }
        }

    }

}
