package com.melvonix.dhome.v2.utils.camera

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R

/**
 * Opened by CameraTextureActivity when one of its permissions is missing. It asks for the camera
 * and storage permissions; once all are granted it opens the camera again, otherwise it closes.
 */
class CameraTexturePermissionActivity : DHomeBaseActivity() {
    private val PERMISSION_REQUEST = 11
    private val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST) {
            if (this.permissions.all { ActivityCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
                startActivity(Intent(this, CameraTextureActivity::class.java))
            } else {
                showToastMessage("Permission denied")
            }
            finish()
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }
}
