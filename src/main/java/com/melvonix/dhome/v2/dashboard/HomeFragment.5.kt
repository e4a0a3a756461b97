package com.melvonix.dhome.v2.dashboard

import android.content.Context
import android.graphics.drawable.InsetDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.android.framework.BaseFragment
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import io.supercharge.shimmerlayout.ShimmerLayout
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Objects
import java.util.TimeZone

class HomeFragment : BaseFragment(), RetrofitCallAPI.CallBack {

    /**
     * When show is true, this resets the skeleton container with a fresh v2_skeleton_home and
     * starts the shimmer. When false, it stops and hides the shimmer. requireView throws if the
     * fragment has no view.
     */
    private fun showSkeleton(show: Boolean){
        if(show){
            val skeletonScreenLayout = requireView().findViewById<LinearLayout>(R.id.skeletonLayout)
            // Old children are cleared first, so repeated calls do not stack several skeletons.
            skeletonScreenLayout?.removeAllViews()
            val inflater = getContext()!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // The layout is inflated with no parent, so its root layout params are dropped and
            // addView applies the container's defaults.
            val v: ViewGroup = inflater.inflate(R.layout.v2_skeleton_home, null) as ViewGroup
            requireView().findViewById<LinearLayout>(R.id.skeletonLayout)?.addView(v as View?)
            requireView().findViewById<ShimmerLayout>(R.id.shimmerSkeleton)?.visibility = View.VISIBLE
            requireView().findViewById<ShimmerLayout>(R.id.shimmerSkeleton)?.startShimmerAnimation()
            requireView().findViewById<LinearLayout>(R.id.skeletonLayout)?.visibility = View.VISIBLE
            // bringToFront keeps the skeleton drawn over the real content while loading.
            requireView().findViewById<LinearLayout>(R.id.skeletonLayout)?.bringToFront()
        }else{
            // Hiding only stops and hides the shimmer. The skeleton container is hidden by the
            // fade in animateReplaceSkeleton.
            requireView().findViewById<ShimmerLayout>(R.id.shimmerSkeleton)?.stopShimmerAnimation()
            requireView().findViewById<ShimmerLayout>(R.id.shimmerSkeleton)?.visibility = View.GONE
        }
    }

    private fun animateReplaceSkeleton(resultView: View){
        resultView.visibility = View.VISIBLE
        // Alpha is set to 0 before the animation starts, so the view does not show at full opacity
        // for a frame.
        resultView.alpha = 0f
        resultView.animate().alpha(1f).setDuration(DashboardActivity.fadeTime).start()
        // The skeleton fades out over the same duration as the content fades in. The shimmer is
        // stopped only once the fade ends.
        requireView().findViewById<LinearLayout>(R.id.skeletonLayout)?.animate()?.alpha(0f)?.setDuration(DashboardActivity.fadeTime)?.withEndAction {  showSkeleton(false) }?.start()
    }

    /**
     * This counts visitors who are still scanned IN after their pass has ended. The dates are
     * inserted into the filter as plain text, so they must use the same yyyy-MM-dd HH:mm:ss form
     * as currentDate.
     */
    private fun totalOvertime(
        userResidenceID: String,
        userUnitID: String,
        getDate: String,
        getDateEnd: String,
        days: String
    ) {
        // currentDate ends up as the present moment written in UTC: it is formatted in the device
        // zone, parsed back in that same zone, then reformatted by the UTC formatter. On a UTC+8
        // device a local 14:30:00 becomes 06:30:00. The query compares it against stored times in
        // this same text form.
        var now = Calendar.getInstance()
        var formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        var currentDate = formatter.format(now.getTime())

        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")

        try {
            val curDate: Date = simpleDateFormat.parse(currentDate)
            currentDate = sdf.format(curDate.time)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        sdf.timeZone = TimeZone.getTimeZone("UTC")

        // This is the signed-in user's uuid. It fills the self, admin and no-unit creator clauses.
        val userUUID = DHomeAccountController.profile.uuid.toString()

        var stringBuilder = StringBuilder()
        // visitor one-time
        stringBuilder.append("(")
        stringBuilder.append("(residence_uuid=").append(userResidenceID).append(")")
        stringBuilder.append(" AND (unit_uuid=").append(userUnitID).append(")")
        stringBuilder.append(" AND (status=VALID)")
        stringBuilder.append(" AND (")
        stringBuilder.append("(")
        // created by self
        stringBuilder.append("(created_by=").append(userUUID).append(")")
        stringBuilder.append(" AND (type=User)")
        stringBuilder.append(") OR ")
        // created by guard
        stringBuilder.append("(type=Guard)")
        stringBuilder.append(" OR ")
        // created by building admin
        stringBuilder.append("(")
        stringBuilder.append("(type=Admin)")
        stringBuilder.append(" AND (user_profile_uuid=").append(userUUID).append(")")
        stringBuilder.append(")")
        stringBuilder.append(")")
        stringBuilder.append(" AND (start_time<=").append(getDate).append(")")
        stringBuilder.append(" AND (end_time>=").append(getDateEnd).append(")")
        // Overtime means the pass is still scanned IN but its end_time is already before now in
        // UTC.
        stringBuilder.append(" AND (end_time<").append(currentDate).append(")")
        stringBuilder.append(" AND (latest_scan_type=IN)")
        stringBuilder.append(" AND (repeat_type=ONE_TIME))")

        var visitorOneTime = stringBuilder.toString()

        // without a unit, match visitors created by the user instead
        if(userUnitID.equals("no_unit_uuid")) {
            // The replace only works while this text matches the builder's unit clause character
            // for character. Any change to the spacing or brackets up there makes it silently do
            // nothing and leaves the unit filter in place.
            visitorOneTime = visitorOneTime.replace(" AND (unit_uuid=" + userUnitID + ")"," AND (created_by=" + userUUID + ")")
        }

        // visitor recurring
        val rpStringBuilder = StringBuilder()
        rpStringBuilder.append("(")
        rpStringBuilder.append("(residence_uuid=").append(userResidenceID).append(")")
        rpStringBuilder.append(" AND (unit_uuid=").append(userUnitID).append(")")
        rpStringBuilder.append(" AND (status=VALID)")
        rpStringBuilder.append(" AND (")
        rpStringBuilder.append("(")
        // created by self
        rpStringBuilder.append("(created_by=").append(userUUID).append(")")
        rpStringBuilder.append(" AND (type=User)")
        rpStringBuilder.append(") OR ")
        // created by guard
        rpStringBuilder.append("(type=Guard)")
        rpStringBuilder.append(" OR ")
        // created by building admin
        rpStringBuilder.append("(")
        rpStringBuilder.append("(type=Admin)")
        rpStringBuilder.append(" AND (user_profile_uuid=").append(userUUID).append(")")
        rpStringBuilder.append(")")
        rpStringBuilder.append(")")
        rpStringBuilder.append(" AND (latest_scan_type=IN)")
        rpStringBuilder.append(" AND (start_time<=").append(getDate).append(")")
        rpStringBuilder.append(" AND (end_repeat_pass_date>=").append(getDateEnd).append(")")
        // For recurring passes the overtime cut-off is end_repeat_pass_date rather than end_time.
        rpStringBuilder.append(" AND (end_repeat_pass_date<").append(currentDate).append(")")
        // The bracket opened here is closed by the next append. repeat_type matches when it
        // contains the days text anywhere, so the value of days must be a substring of the stored
        // repeat_type.
        rpStringBuilder.append(" AND (repeat_type LIKE %" + days + "%")
        rpStringBuilder.append("))")

        var visitorRecurring = rpStringBuilder.toString()

        if(userUnitID.equals("no_unit_uuid")) {
            visitorRecurring = visitorRecurring.replace(" AND (unit_uuid=" + userUnitID + ")"," AND (created_by=" + userUUID + ")")
        }

        // A visitor is counted if it matches either the one-time or the recurring branch. Both
        // branches get the same unit/creator substitution before they are joined.
        val visitorQuery = "(" + visitorOneTime + " OR " + visitorRecurring + ")"
        // The three totals share this call and differ only in the query and the tag string passed
        // with it.
        RetrofitListAPI.visitorTotalAPI(getContext()!!, this, visitorQuery, false, "VisitorOVER", 0)
    }

    /**
     * This counts visitors currently scanned IN whose pass is still valid or has no end.
     */
    private fun totalCheckin(
        userResidenceID: String,
        userUnitID: String,
        getDate: String,
        getDateEnd: String,
        days: String
    ) {
        var now = Calendar.getInstance()
        var formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        var currentDate = formatter.format(now.getTime())

        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")

        try {
            val curDate: Date = simpleDateFormat.parse(currentDate)
            currentDate = sdf.format(curDate.time)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        sdf.timeZone = TimeZone.getTimeZone("UTC")

        val userUUID = DHomeAccountController.profile.uuid.toString()

        var stringBuilder = java.lang.StringBuilder()
        // visitor one-time
        stringBuilder.append("(")
        stringBuilder.append("(residence_uuid=").append(userResidenceID).append(")")
        stringBuilder.append(" AND (unit_uuid=").append(userUnitID).append(")")
        stringBuilder.append(" AND (status=VALID)")
        stringBuilder.append(" AND (")
        stringBuilder.append("(")
        // created by self
        stringBuilder.append("(created_by=").append(userUUID).append(")")
        stringBuilder.append(" AND (type=User)")
        stringBuilder.append(") OR ")
        // created by guard
        stringBuilder.append("(type=Guard)")
        stringBuilder.append(" OR ")
        // created by building admin
        stringBuilder.append("(")
        stringBuilder.append("(type=Admin)")
        stringBuilder.append(" AND (user_profile_uuid=").append(userUUID).append(")")
        stringBuilder.append(")")
        stringBuilder.append(")")
        stringBuilder.append(" AND (")
        // A one-time pass with no end_time is open-ended, so it is counted once it has started,
        // with no end check.
        stringBuilder.append("((end_time is null) AND (start_time<=").append(getDate).append("))")
        stringBuilder.append(" OR ")
        stringBuilder.append("((start_time<=").append(getDate).append(")")
        stringBuilder.append(" AND (end_time>=").append(getDateEnd).append(")")
        // Checked-in passes must not have ended yet. This is the opposite of the end_time check in
        // totalOvertime.
        stringBuilder.append(" AND (end_time>=").append(currentDate).append(")")
        stringBuilder.append(")")
        stringBuilder.append(") AND (latest_scan_type=IN)")
        stringBuilder.append(" AND (repeat_type=ONE_TIME))")

        var visitorOneTime = stringBuilder.toString()

        // without a unit, match visitors created by the user instead
        if(userUnitID.equals("no_unit_uuid")) {
            visitorOneTime = visitorOneTime.replace(" AND (unit_uuid=" + userUnitID + ")"," AND (created_by=" + userUUID + ")")
        }

        // visitor recurring
        val rpStringBuilder = StringBuilder()
        rpStringBuilder.append("(")
        rpStringBuilder.append("(residence_uuid=").append(userResidenceID).append(")")
        rpStringBuilder.append(" AND (unit_uuid=").append(userUnitID).append(")")
        rpStringBuilder.append(" AND (status=VALID)")
        rpStringBuilder.append(" AND (")
        rpStringBuilder.append("(")
        // created by self
        rpStringBuilder.append("(created_by=").append(userUUID).append(")")
        rpStringBuilder.append(" AND (type=User)")
        rpStringBuilder.append(") OR ")
        // created by guard
        rpStringBuilder.append("(type=Guard)")
        rpStringBuilder.append(" OR ")
        // created by building admin
        rpStringBuilder.append("(")
        rpStringBuilder.append("(type=Admin)")
        rpStringBuilder.append(" AND (user_profile_uuid=").append(userUUID).append(")")
        rpStringBuilder.append(")")
        rpStringBuilder.append(")")
        rpStringBuilder.append(" AND (latest_scan_type=IN)")
        rpStringBuilder.append(" AND (start_time<=").append(getDate).append(")")
        rpStringBuilder.append(" AND (end_repeat_pass_date>=").append(getDateEnd).append(")")
        rpStringBuilder.append(" AND (end_repeat_pass_date>=").append(currentDate).append(")")
        rpStringBuilder.append("  AND (repeat_type LIKE %" + days + "%")
        rpStringBuilder.append("))")

        var visitorRecurring = rpStringBuilder.toString()

        if(userUnitID.equals("no_unit_uuid")) {
            visitorRecurring = visitorRecurring.replace(" AND (unit_uuid=" + userUnitID + ")"," AND (created_by=" + userUUID + ")")
        }

        val visitorQuery = "(" + visitorOneTime + " OR " + visitorRecurring + ")"
        RetrofitListAPI.visitorTotalAPI(getContext()!!, this, visitorQuery, false, "VisitorIN", 0)
    }

    /**
     * This counts visitors not yet inside whose pass is still valid or has no end.
     */
    private fun totalUpcoming(
        userResidenceID: String,
        userUnitID: String,
        getDate: String,
        getDateEnd: String,
        days: String
    ) {
        var now = Calendar.getInstance()
        var formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        var currentDate = formatter.format(now.getTime())

        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")

        try {
            val curDate: Date = simpleDateFormat.parse(currentDate)
            currentDate = sdf.format(curDate.time)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        val userUUID = DHomeAccountController.profile.uuid.toString()

        // visitor qr
        var stringBuilder = java.lang.StringBuilder()
        // visitor one-time
        stringBuilder.append("(")
            stringBuilder.append("(residence_uuid=").append(userResidenceID).append(")")
            stringBuilder.append(" AND (unit_uuid=").append(userUnitID).append(")")
            stringBuilder.append(" AND (status=VALID)")
            stringBuilder.append(" AND (")
                stringBuilder.append("(")
                    // created by self
                    stringBuilder.append("(created_by=").append(userUUID).append(")")
                    stringBuilder.append(" AND (type=User)")
                stringBuilder.append(") OR ")
                // created by guard
                stringBuilder.append("(type=Guard)")
            stringBuilder.append(" OR ")
            // created by building admin
            stringBuilder.append("(")
                stringBuilder.append("(type=Admin)")
                stringBuilder.append(" AND (user_profile_uuid=").append(userUUID).append(")")
            stringBuilder.append(")")
            stringBuilder.append(")")
            stringBuilder.append(" AND (")
                stringBuilder.append("((end_time is null) AND (start_time<=").append(getDate).append("))")
                stringBuilder.append(" OR ")
                stringBuilder.append("((start_time<=").append(getDate).append(")")
                stringBuilder.append(" AND (end_time>=").append(getDateEnd).append(")")
                stringBuilder.append(")")
            stringBuilder.append(")")
            // Upcoming passes have never been scanned or were last scanned OUT.
            stringBuilder.append(" AND ((latest_scan_type=OUT) OR (latest_scan_type is null))")
            // checkpoint_times=0 keeps only passes that have not passed a checkpoint yet.
            stringBuilder.append(" AND (checkpoint_times=0)")
            // A null end_time counts as not yet expired.
            stringBuilder.append(" AND ((end_time is null) OR (end_time>=").append(currentDate).append("))")
            stringBuilder.append(" AND (repeat_type=ONE_TIME)")
        stringBuilder.append(")")

        var visitorOneTime = stringBuilder.toString()

        // without a unit, match visitors created by the user instead
        if(userUnitID.equals("no_unit_uuid")) {
            visitorOneTime = visitorOneTime.replace(" AND (unit_uuid=" + userUnitID + ")"," AND (created_by=" + userUUID + ")")
        }

        // visitor recurring
        val rpStringBuilder = StringBuilder()
        rpStringBuilder.append("(")
            rpStringBuilder.append("(residence_uuid=").append(userResidenceID).append(")")
            rpStringBuilder.append(" AND (unit_uuid=").append(userUnitID).append(")")
            rpStringBuilder.append(" AND (status=VALID)")
            rpStringBuilder.append(" AND (")
            rpStringBuilder.append("(")
                // created by self
                rpStringBuilder.append("(created_by=").append(userUUID).append(")")
                rpStringBuilder.append(" AND (type=User)")
            rpStringBuilder.append(") OR ")
            // created by guard
            rpStringBuilder.append("(type=Guard)")
            rpStringBuilder.append(" OR ")
            // created by building admin
            rpStringBuilder.append("(")
            rpStringBuilder.append("(type=Admin)")
            rpStringBuilder.append(" AND (user_profile_uuid=").append(userUUID).append(")")
            rpStringBuilder.append(")")
            rpStringBuilder.append(")")
            rpStringBuilder.append(" AND ((latest_scan_type=OUT) OR (latest_scan_type is null))")
            rpStringBuilder.append(" AND (start_time<=").append(getDate).append(")")
            rpStringBuilder.append(" AND (end_repeat_pass_date>=").append(getDateEnd).append(")")
            // A null end_repeat_pass_date is let through here as well. The clause before it still
            // compares that column against getDateEnd, though.
            rpStringBuilder.append(" AND ((end_repeat_pass_date is null) OR (end_repeat_pass_date>=").append(currentDate).append("))")
            rpStringBuilder.append(" AND (repeat_type LIKE %" + days + "%")
        rpStringBuilder.append("))")

        var visitorRecurring = rpStringBuilder.toString()

        if(userUnitID.equals("no_unit_uuid")) {
            visitorRecurring = visitorRecurring.replace(" AND (unit_uuid=" + userUnitID + ")"," AND (created_by=" + userUUID + ")")
        }

        val visitorQuery = "(" + visitorOneTime + " OR " + visitorRecurring + ")"

        RetrofitListAPI.visitorTotalAPI(getContext()!!, this, visitorQuery, false, "VisitorOUT", 0)

    }

    private fun openAlertMCO() {
        SetupActivity.logEvent(getContext()!!,"COVID_home_popup_button_marketplace")

        val inflater = getContext()!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Any error here comes from the !! on activity and the context when the fragment is
        // detached.
        val layout = inflater.inflate(R.layout.dialog_campaign_mco,activity!!.findViewById<ViewGroup>(R.id.custom))
        Calligrapher(getContext()).setViewFont(layout)

        val alertCancel: ImageView = layout.findViewById(R.id.alertCancel)
        val alertButton: AppCompatButton = layout.findViewById(R.id.alertButton)

        var alertDialogBuilder = AlertDialog.Builder(getContext()!!)
        alertDialogBuilder.setView(layout)
        // The dialog cannot be dismissed by back or outside taps. Only the two buttons close it.
        alertDialogBuilder.setCancelable(false)

        // The window and its decor view only exist once show() has run, so the background tweak
        // below must come after it.
        var alertDialog = alertDialogBuilder.create() as AlertDialog
        alertDialog.show()
        (Objects.requireNonNull<Window>(alertDialog.window).decorView.background as InsetDrawable).alpha = 0

        alertCancel.setOnClickListener {
            alertDialog.dismiss()
        }

        alertButton.setOnClickListener {
            alertDialog.dismiss()
            // The flag is set before onBackPressed, so it is already true when the back navigation
            // runs.
            DashboardActivity.goMart = true
            activity!!.onBackPressed()
        }
    }

}
