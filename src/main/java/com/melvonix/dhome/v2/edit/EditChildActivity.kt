/*
 * Shows the signed-in parent's profile and a list of their children, and lets the user add, edit
 * or delete a child. Each time the screen resumes it shows a shimmer skeleton and asks the student
 * API for the list, and the answer comes back through onResponseAPI, keyed by the API name. For
 * "GetStudent" it builds one row per student that is not deleted, and for "DeleteStudent" it
 * reloads the list. Add and edit pass their data to EditChildProfileActivity by writing its
 * companion fields before starting it. Delete runs through a confirm dialog whose yes button calls
 * the delete API.
 */
package com.melvonix.dhome.v2.edit

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.dashboard.DashboardActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.dashboard.HomeFragment.Companion.selectedResidenceUUID
import com.melvonix.dhome.v2.dashboard.HomeFragment.Companion.user_fr_enabled
import com.melvonix.dhome.v2.edit.EditChildProfileActivity.Companion.childClassName
import com.melvonix.dhome.v2.edit.EditChildProfileActivity.Companion.childClassUUID
import com.melvonix.dhome.v2.edit.EditChildProfileActivity.Companion.childEdit
import com.melvonix.dhome.v2.edit.EditChildProfileActivity.Companion.childFRID
import com.melvonix.dhome.v2.edit.EditChildProfileActivity.Companion.childName
import com.melvonix.dhome.v2.edit.EditChildProfileActivity.Companion.childPhotoUUID
import com.melvonix.dhome.v2.edit.EditChildProfileActivity.Companion.childPhotoUrl
import com.melvonix.dhome.v2.edit.EditChildProfileActivity.Companion.childSchoolName
import com.melvonix.dhome.v2.edit.EditChildProfileActivity.Companion.childSchoolUUID
import com.melvonix.dhome.v2.edit.EditChildProfileActivity.Companion.childSchoolYearName
import com.melvonix.dhome.v2.edit.EditChildProfileActivity.Companion.childSchoolYearUUID
import com.melvonix.dhome.v2.edit.EditChildProfileActivity.Companion.childStudentNumber
import com.melvonix.dhome.v2.edit.EditChildProfileActivity.Companion.childUUID
import com.melvonix.dhome.v2.faceid.SettingUpActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitClient
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJODataArray
import com.melvonix.dhome.v2.utils.Calligrapher
import com.bumptech.glide.Glide
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.v2_activity_editchild.*
import okhttp3.ResponseBody
import retrofit2.Response
import java.util.Objects
import java.util.StringTokenizer

/**
 * Receives every API result through RetrofitCallAPI.CallBack, so one callback serves both loading
 * and deleting.
 */
class EditChildActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    var child_student_id: String? = null
    /**
     * Set when a row's delete label is tapped and read after the "DeleteStudent" response to
     * revoke that child's face ID.
     */
    var child_student_fr_id: String? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_editchild)

        StatusBarUtil.setTransparent(this)

        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, so older devices keep the
        // default status bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        Calligrapher(this).setFont(this)
        changeIconColor(this, leftIcon, R.color.blackColor)
        leftIcon.setOnClickListener {
            onBackPressed()
        }
        backTextView.setOnClickListener {
            onBackPressed()
        }
        titleTextView.text = getString(R.string.manage_child)

        val name = DHomeAccountController.profile.name
        val email = DHomeAccountController.profile.email
        val phone = DHomeAccountController.profile.phone
        val photo = DHomeAccountController.profile.photo
        var parentPhoto: String? = null

        if (photo != null) {
            parentPhoto = photo.url
        }

        // With face recognition on, the image from SettingUpActivity replaces the profile photo
        // URL.
        if (user_fr_enabled) {
            parentPhoto = SettingUpActivity.settingProfileimage
        }

        if (parentImageView != null) {
            if (parentPhoto != null) {
                Glide.with(this).load(parentPhoto).into(parentImageView)
            } else {
                // Resource id 0 clears any image, so the initials text below is what shows.
                parentImageView.setImageResource(0)
            }
        }
        parentTextView.text = getInitialName(name!!)

        parentName.text = name
        parentEmail.text = email
        parentPhone.text = phone

        // Starts a new child: every companion field is cleared, the school is preset to the
        // residence selected on the home screen, and childEdit false marks the profile screen as a
        // create, not an update. The photo URL ends as an empty string, as on the edit path.
        addButton.setOnClickListener {
            childUUID = null
            childName = null
            childSchoolUUID = HomeFragment.selectedResidenceUUID
            childSchoolName = HomeFragment.selectedResidenceName
            childSchoolYearUUID = null
            childSchoolYearName = null
            childClassUUID = null
            childClassName = null
            childStudentNumber = null
            childPhotoUUID = null
            childPhotoUrl = null
            childFRID = null
            childPhotoUrl = ""
            childEdit = false
            val intent = Intent(this, EditChildProfileActivity::class.java)
            // CLEAR_TOP reuses an EditChildProfileActivity already in the task and drops the
            // activities above it, rather than stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * Reloading here, not in onCreate, makes the list show changes saved in
     * EditChildProfileActivity when the user comes back.
     */
    override fun onResume() {
        super.onResume()
        refreshHouseHold()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Shows the skeleton before the request so the list area has a placeholder until onResponseAPI
     * fades the result in.
     */
    private fun refreshHouseHold() {
        showSkeleton(true)
        RetrofitListAPI.getStudentAPI(this, this, "", false)
    }

    /**
     * Builds two-letter initials. "Anna" gives "AN". "A" makes substring(0, 2) throw, so it
     * returns "A". "Mary Jane Smith" gives "MS", from the first and last words. An empty name
     * gives "".
     */
    private fun getInitialName(name: String): String {
        var initials = ""
        if (name.isNotEmpty()) {
            val firstName = name.substring(0, 1).toUpperCase()
            try {
                initials = name.substring(0, 2).toUpperCase()
            } catch (e: Exception) {
                return firstName
            }

            try {
                if (name.contains(" ")) {
                    val strTokens = StringTokenizer(name, " ")
                    val firstWord = strTokens.nextToken()
                    // countTokens counts only the words left after the first one. The loop
                    // overwrites initials each time, so only the last word's letter remains.
                    val wordCount = strTokens.countTokens()
                    for (i in 0 until wordCount) {
                        val lastWord = strTokens.nextToken()
                        initials = firstWord.substring(0, 1).toUpperCase() + lastWord.substring(0, 1).toUpperCase()
                    }
                }
            } catch (e: Exception) {
            }
        }
        return initials
    }

    @SuppressLint("InflateParams", "ParserError")
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {

            var resultAPI: RetrofitPOJODataArray? = null

            val gson = GsonBuilder().create()
            var imageJSON = response!!.body()!!.string()
            // After a delete, face recognition users also have the child's face ID revoked, using
            // the id saved when the delete label was tapped. The list is then reloaded, which
            // shows the skeleton again.
            if (api == "DeleteStudent") {
                if (user_fr_enabled) {
                    RetrofitClient.fr_upload = true
                    RetrofitListAPI.microServiceRevokeFaceIDAPI(this, this, child_student_fr_id, true)
                }
                // Returns early when the list container view is not available, so no reload or row
                // building happens.
                if (householdLinearLayout == null) {
                    return
                }
                refreshHouseHold()
            }
            if (api == "GetStudent") {
                if (householdLinearLayout == null) {
                    return
                }

                // The JSON holds an array of student records in data, and each one becomes a
                // candidate row.
                resultAPI = gson.fromJson<RetrofitPOJODataArray>(imageJSON, RetrofitPOJODataArray::class.java)
                // Old rows are removed first, so a reload replaces the list instead of adding to
                // it.
                householdLinearLayout.removeAllViews()
                parentView.visibility = View.VISIBLE

                // The parent photo is worked out again here, the same way as in onCreate, to
                // compare it with each child's photo below.
                var parentPhoto: String? = null
                val photo = DHomeAccountController.profile.photo
                if (photo != null) {
                    parentPhoto = photo.url
                }
                if (user_fr_enabled) {
                    parentPhoto = SettingUpActivity.settingProfileimage
                }

                for (j in resultAPI!!.data!!.indices) {

                    if (householdLinearLayout == null) {
                        return
                    }

                    val childUUID = resultAPI.data!![j].student_uuid
                    val schoolUUID = resultAPI.data!![j].school_uuid
                    val schoolName = resultAPI.data!![j].school_name
                    val photoUUID = resultAPI.data!![j].student_file_uuid
                    val photoUrl = resultAPI.data!![j].student_photo_url
                    var childName = resultAPI.data!![j].student_name
                    val schoolYearName = resultAPI.data!![j].year_name
                    val schoolYearUUID = resultAPI.data!![j].year_id
                    val classUUID = resultAPI.data!![j].class_uuid
                    val className = resultAPI.data!![j].class_name
                    val studentNumberID = resultAPI.data!![j].student_id
                    val childFRID = resultAPI.data!![j].student_fr_id
                    val date = resultAPI.data!![j].deleted_at

                    // Empty names show as "No name", and their initials then read "NO".
                    if (childName.isNullOrEmpty()) {
                        childName = "No name"
                    }

                    // Records with deleted_at set are skipped, so deleted children never show.
                    if (date == null) {
                        if (householdLinearLayout == null) {
                            continue
                        }

                        var v: View
                        try {
                            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                            // Inflating with the list as parent but without attaching gives the
                            // row the right layout params. It is added only at the end, once all
                            // of its views are set up.
                            v = inflater.inflate(R.layout.v2_view_child, householdLinearLayout, false)
                            Calligrapher(this).setFont(v)
                        } catch (exception: Exception) {
                            continue
                        }

                        var profileTextView: TextView
                        // Each lookup is guarded on its own, and any failure skips just this
                        // child's row while the loop goes on.
                        try {
                            profileTextView = v.findViewById(R.id.profileTextView)
                        } catch (e: Exception) {
                            continue
                        }

                        var profileImageView: ImageView
                        try {
                            profileImageView = v.findViewById(io.dhome.android.R.id.profileImageView)
                        } catch (e: Exception) {
                            continue
                        }


                        try {
                            val nameTextView = v.findViewById<View>(io.dhome.android.R.id.nameTextView) as TextView
                            val typeTextView = v.findViewById<View>(R.id.typeTextView) as TextView
                            val editLabel = v.findViewById<View>(R.id.editLabel) as TextView
                            val deleteLabel = v.findViewById<View>(R.id.deleteLabel) as TextView

                            // INVISIBLE keeps the label's space. Delete is offered only for
                            // children whose school is the residence currently selected on the
                            // home screen.
                            deleteLabel.visibility = View.INVISIBLE
                            if (schoolUUID == selectedResidenceUUID) {

                                deleteLabel.visibility = View.VISIBLE
                            }

                            // The child's photo loads only when it differs from the parent's photo
                            // URL. Otherwise the row keeps its inflated image and the initials
                            // stay visible.
                            if (photoUrl != null && photoUrl != parentPhoto) {
                                Glide.with(this).load(photoUrl).into(profileImageView)
                            }
                            profileTextView.text = getInitialName(childName!!)

                            nameTextView.text = childName
                            typeTextView.text = schoolName.toString()

                            // The listener captures this row's local values. childUUID, childName
                            // and childFRID are written with the class name because the local vals
                            // of the same names shadow the imported companion fields.
                            editLabel.setOnClickListener {
                                EditChildProfileActivity.childUUID = childUUID
                                EditChildProfileActivity.childName = childName
                                childSchoolUUID = schoolUUID
                                childSchoolName = schoolName
                                childSchoolYearUUID = schoolYearUUID
                                childSchoolYearName = schoolYearName
                                childClassUUID = classUUID
                                childClassName = className
                                childStudentNumber = studentNumberID
                                childPhotoUUID = photoUUID
                                childPhotoUrl = photoUrl
                                EditChildProfileActivity.childFRID = childFRID
                                // A missing photo URL is passed on as an empty string, never null.
                                if (childPhotoUrl == null) {
                                    childPhotoUrl = ""
                                }
                                childEdit = true
                                val intent = Intent(this, EditChildProfileActivity::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                startActivity(intent)
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                            }

                            // Saves the ids that the "DeleteStudent" response will need, then asks
                            // for confirmation before deleting anything.
                            deleteLabel.setOnClickListener {
                                child_student_id = studentNumberID
                                child_student_fr_id = childFRID
                                alertSure(this, this, childUUID!!)
                            }

                            householdLinearLayout.addView(v)
                        } catch (exception: Exception) {
                        }
                    }
                }
                // Fades the finished list in and the skeleton out once all rows are added.
                animateReplaceSkeleton(relativeLayout)
            }

        } else {
            // On failure the parent section and the list still show, without child rows, the
            // skeleton is dismissed, and error handling goes to onErrorResponseAPI.
            if (householdLinearLayout == null) {
                return
            }
            parentView.visibility = View.VISIBLE
            animateReplaceSkeleton(relativeLayout)
            RetrofitListAPI.onErrorResponseAPI(this, this,  response)
        }
    }

    /**
     * A fresh skeleton view is inflated on each show, and clearing first keeps copies from
     * stacking. Alpha is reset to 1 because the previous crossfade left it at 0. Hiding only stops
     * the shimmer, since the fade has already made the skeleton transparent.
     */
    private fun showSkeleton(show: Boolean) {
        if (show) {
            skeletonLayout.removeAllViews()
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val skeletonView = inflater.inflate(R.layout.v2_skeleton_edithousehold, null) as ViewGroup
            skeletonLayout.addView(skeletonView)
            shimmerSkeleton.visibility = View.VISIBLE
            shimmerSkeleton.startShimmerAnimation()
            skeletonLayout.alpha = 1.0f
            skeletonLayout.visibility = View.VISIBLE
            skeletonLayout.bringToFront()
        } else {
            // stop animating Shimmer and hide the layout
            shimmerSkeleton.stopShimmerAnimation()
            shimmerSkeleton.visibility = View.GONE
        }
    }

    /**
     * Crossfades over DashboardActivity.fadeTime: the result view goes from 0 to 1 alpha while the
     * skeleton goes from 1 to 0. The shimmer stops only once the fade has ended.
     */
    private fun animateReplaceSkeleton(resultView: View) {
        resultView.visibility = View.VISIBLE
        resultView.alpha = 0.0f
        // fade in result view
        resultView.animate()
                .alpha(1.0f)
                .setDuration(DashboardActivity.fadeTime)
                .start()
        // fade out skeleton state layout
        skeletonLayout.animate()
                .alpha(0.0f)
                .setDuration(DashboardActivity.fadeTime)
                .withEndAction {
                    showSkeleton(false)
                }
                .start()
    }

    /**
     * Asks for confirmation before deleting the student with the given uuid. The API call uses
     * this activity as context and callback, so the result arrives in onResponseAPI as
     * "DeleteStudent".
     */
    fun alertSure(context: Context, activity: Activity, uuid: String) {

        val factory = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val alertLayout = factory.inflate(R.layout.v2_alert_sure, activity.findViewById<ViewGroup>(R.id.custom))
        alertLayout.setBackgroundColor(context.resources.getColor(R.color.transparentBlackColor))

        val yesButton: Button = alertLayout.findViewById(R.id.yesButton)
        val noButton: Button = alertLayout.findViewById(R.id.noButton)

        val alert = AlertDialog.Builder(context)
        alert.setView(alertLayout)
        val dialog = alert.create()
        dialog.show()
        // The window exists once show() has run. Making its inset background transparent leaves
        // only the custom layout, with its semi-transparent black backdrop, visible. The cast
        // expects the default dialog background to be an InsetDrawable.
        val drawable = Objects.requireNonNull<Window>(dialog.window).decorView.background
        (drawable as InsetDrawable).alpha = 0
        val window = dialog.window
        window!!.setGravity(Gravity.CENTER)

        // The dialog closes before the request goes out, and the list refreshes only when the
        // delete response arrives.
        yesButton.setOnClickListener {
            dialog.cancel()
            RetrofitListAPI.deleteStudentAPI(this, this, uuid, true)
        }

        noButton.setOnClickListener { dialog.cancel() }
    }
}
