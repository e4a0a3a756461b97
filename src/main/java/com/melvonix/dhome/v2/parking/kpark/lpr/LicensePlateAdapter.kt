/*
 * Turns a list of CarPlate records into rows that show the plate number and its auto-lock state.
 * Tapping a row opens EditCarPlate. Because that screen reads its plate from a static field, the
 * row's plate is stored there before the activity starts.
 */
package com.melvonix.dhome.v2.parking.kpark.lpr

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.parking.kpark.pojo.CarPlate
import com.melvonix.dhome.v2.utils.Calligrapher

class LicensePlateAdapter (private var context: Context, private var activity : Activity, private var data: ArrayList<CarPlate>) : RecyclerView.Adapter<LicensePlateAdapter.ViewHolder>() {

    /**
     * Replaces only the list reference; nothing is redrawn until the caller notifies the adapter.
     */
    fun updateModel(data: ArrayList<CarPlate>) {
        this.data = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LicensePlateAdapter.ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.v2_adapter_listlicenseplatenew, parent, false)
        return ViewHolder(context, activity, v)
    }

    override fun onBindViewHolder(holder: LicensePlateAdapter.ViewHolder, position: Int) {
        holder.bindItems(data[position])
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Looks up the row's views once, so each later bind reuses them.
     */
    class ViewHolder (var context: Context, var activity: Activity, itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val license_plate = itemView.findViewById<TextView>(R.id.license_plate)
        private val state = itemView.findViewById<TextView>(R.id.state)
        private val viewRelativeLayout = itemView.findViewById<ConstraintLayout>(R.id.viewRelativeLayout)

        fun bindItems(carPlate: CarPlate) {
            Calligrapher(context).setFont(itemView)
            license_plate.text = carPlate.plate_number
            // A null locked_flag shows as auto-lock off.
            if (carPlate.locked_flag != null && carPlate.locked_flag!!){
                state.text = context.getText(R.string.auto_lock_on)
                state.setBackgroundResource(R.drawable.v2_state_resolved)
            }else {
                state.text = context.getText(R.string.auto_lock_off)
                state.setBackgroundResource(R.drawable.v2_state_unresolved)
            }
            // Set again on each bind, so a recycled row opens the plate it now shows.
            viewRelativeLayout.setOnClickListener {
                // This must be assigned before startActivity, or EditCarPlate finishes as soon as
                // it opens.
                EditCarPlate.carPlate = carPlate
                val intent = Intent(context, EditCarPlate::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                activity.startActivity(intent)
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }
    }
}
