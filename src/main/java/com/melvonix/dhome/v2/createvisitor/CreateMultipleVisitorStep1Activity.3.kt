package com.melvonix.dhome.v2.createvisitor

import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.listbuilding.ListBuildingActivity
import com.melvonix.dhome.v2.listvisitor.ListVisitorActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.utils.calendar.CalendarDialog
import com.melvonix.dhome.v2.utils.qr.QRScanActivity

class CreateMultipleVisitorStep1Activity : DHomeBaseActivity(), View.OnClickListener, RetrofitCallAPI.CallBack, CalendarDialog.ResultInterface {

    private val MY_PERMISSIONS_REQUEST: Int

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Results for other request codes are ignored here.
        if (requestCode == MY_PERMISSIONS_REQUEST) {
            // Checks the permission's current state rather than grantResults, so an empty result
            // from a cancelled request also ends in the denial toast.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                showToastMessage("Permission Denied")
            } else {
                val intent = Intent(this, QRScanActivity::class.java)
                // If QRScanActivity is already in the task, the activities above it are closed and
                // that instance is reused instead of stacking another.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The details screen sets this flag after a submit. It is cleared first so the return
        // happens only once, and the visitor list is told to reload.
        if (CreateVisitorDetailsActivity.visitorSubmited) { //going back to previous activity
            CreateVisitorDetailsActivity.visitorSubmited = false
            ListVisitorActivity.visitorUpdate = true
            onBackPressed()
        } else {
            refreshVisitor()
            cameraResult()

            /*Handling Building list*/
            if (ListBuildingActivity.selectedBuildingUUID != null && ListBuildingActivity.selectedBuildingUUID!!.length > 0) {
                // The building picked in ListBuildingActivity is handed over through shared fields
                // and cleared straight after, so it is applied on one resume only.
                CreateVisitorDetailsActivity.selectedResidenceUUID = ListBuildingActivity.selectedBuildingUUID
                CreateVisitorDetailsActivity.selectedResidenceName = ListBuildingActivity.selectedBuildingName
                CreateVisitorDetailsActivity.selectedResidenceType= ListBuildingActivity.selectedBuildingType
                ListBuildingActivity.selectedBuildingUUID = null
                ListBuildingActivity.selectedBuildingName = null
                ListBuildingActivity.selectedBuildingType = null
                findViewById<TextView>(R.id.buildingValue).text = CreateVisitorDetailsActivity.selectedResidenceName

                // These steps run only after a new building pick, not on every resume.
                clearRegister()
                getRecentList()
                addRecentList()
                initRegister()
                refreshRepeat()
                refreshEditVisitPass()
                refreshAttachment()
                if (HomeFragment.kipleBuildingEnabled || HomeFragment.kipleMallEnabled) {
                    findViewById<TextView>(R.id.visitorLabel).text = getString(R.string.host)
                    findViewById<TextView>(R.id.addVisitorLabel).text = getString(R.string.add_host)
                    findViewById<TextView>(R.id.recentdescLabel).text = getString(R.string.recent_host)
                }
                // The host labels are set here too, so they change when either flag is on.
                if (HomeFragment.defaultGuestRegister){
                    findViewById<RelativeLayout>(R.id.visitBuildingView).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.visitNormalView).visibility = View.VISIBLE
                    findViewById<Button>(R.id.nextButton).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.visitorLabel).text = getString(R.string.host)
                    findViewById<TextView>(R.id.addVisitorLabel).text = getString(R.string.add_host)
                    findViewById<TextView>(R.id.recentdescLabel).text = getString(R.string.recent_host)
                }

                //reset category
                findViewById<TextView>(R.id.categoryValue).text = ""
                // Category and date are reset because they were chosen under the previous
                // building.
                CreateVisitorDetailsActivity.typeUuid = ""
                CreateVisitorDetailsActivity.category = ""
                findViewById<TextView>(R.id.categoryLabel).setTextColor(resources.getColor(R.color.blackColor))

                //reset date
                findViewById<RelativeLayout>(R.id.dateRelativeLayout).visibility = View.GONE
            }
        }
    }
}
