/*
 * Lets the user pick a photo from the camera or the gallery, then scales it, rotates it by its
 * EXIF data and saves it as a JPEG. selectOption sets a companion flag and starts this screen.
 * onCreate asks for permissions based on that flag, onRequestPermissionsResult launches the camera
 * or the picker, and onActivityResult resolves a file path and runs it through compressImage and
 * then savePhoto. The flags, picturePath and mImageUri carry state between these callbacks.
 * savePhoto publishes the saved path in getAttachmentPath and closes the screen.
 */
package com.melvonix.dhome.v2.utils

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import com.melvonix.android.framework.util.DateUtils
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import java.util.UUID

class CroppingImage : DHomeBaseActivity() {
    /**
     * Companion fields are shared by every instance. They pass the chosen source from selectOption
     * to onCreate, because the intent carries no extras.
     */
    companion object {
        var useCamera: Boolean = false
        var useGallery: Boolean = false
        var getAttachmentPath: String = ""
        fun selectOption(getContext: Context) {
            // Index 2, "Cancel", has no branch in the when, so tapping it only dismisses the
            // dialog.
            val items: Array<CharSequence> = arrayOf("Camera", "Gallery", "Cancel")
            val builder: AlertDialog.Builder = AlertDialog.Builder(getContext)
            builder.setItems(items, DialogInterface.OnClickListener { dialog, item ->
                when (item) {
                    0 -> {
                        val intent: Intent = Intent(getContext, CroppingImage::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        useCamera = true
                        useGallery = false
                        getContext.startActivity(intent)
                    }
                    1 -> {
                        val intent: Intent = Intent(getContext, CroppingImage::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        useCamera = false
                        useGallery = true
                        getContext.startActivity(intent)
                    }
                }
            })
            builder.show()
        }
    }

    /**
     * Each code serves both as a permission request code and as an activity request code, and both
     * result callbacks branch on it.
     */
    private val CAMERA_REQUEST: Int = 10
    private val GALLERY_REQUEST: Int = 20
    /**
     * This is a random UUID per screen instance. savePhoto uses it as the file name, so each run
     * writes a new file.
     */
    private var fileImageName: String? = null
    /**
     * Holds the camera's temp file path from createImageFile, or the gallery item's DATA column.
     * It is the source for both decoding and EXIF reading.
     */
    private var picturePath: String? = null
    /**
     * Only the camera flow sets this. A non-null value tells deleteImage that the source file is
     * the app's own temp file.
     */
    private var mImageUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cropping_image)
        onHeader()
        fileImageName = UUID.randomUUID().toString()
        // The camera takes priority if both flags are set. If neither is set, no permission is
        // requested and the screen just shows its header.
        if (useCamera) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA), CAMERA_REQUEST)
        } else if (useGallery) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), GALLERY_REQUEST)
        }
    }


    /**
     * Clears both flags so a later start of this screen does not reuse the previous choice. Every
     * exit path in this class, including savePhoto, goes through here.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        useCamera = false
        useGallery = false
    }

    /*=====================================Header Setup===========================================*/
    private fun onHeader() {
        val mainHeader: View = findViewById<View>(R.id.header)
        val headerTitle: TextView = mainHeader.findViewById<TextView>(io.dhome.android.R.id.headerTitle)
        val leftIcon: ImageView = mainHeader.findViewById<ImageView>(io.dhome.android.R.id.leftIcon)
        val rightIcon1: ImageView = mainHeader.findViewById<ImageView>(io.dhome.android.R.id.rightIcon1)
        val rightIcon2: ImageView = mainHeader.findViewById<ImageView>(io.dhome.android.R.id.rightIcon2)
        val rightIcon3: ImageView = mainHeader.findViewById<ImageView>(io.dhome.android.R.id.rightIcon3)
        val rightIcon4: ImageView = mainHeader.findViewById<ImageView>(io.dhome.android.R.id.rightIcon4)
        val rightLabel: TextView = mainHeader.findViewById<TextView>(io.dhome.android.R.id.rightLabel)


        headerTitle.text = ""
        leftIcon.visibility = View.VISIBLE
        rightIcon1.visibility = View.GONE
        rightIcon2.visibility = View.GONE
        rightIcon3.visibility = View.GONE
        rightIcon4.visibility = View.GONE
        rightLabel.visibility = View.GONE
        rightLabel.text = "Save"


        /* Icon Color */
        changeIconColor(this, leftIcon, R.color.colorPrimary)

        /* Button Event */

        leftIcon.setOnClickListener {
            onBackPressed()
        }
        rightIcon4.setOnClickListener {

        }
        rightLabel.setOnClickListener {

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The gallery branch needs the result intent, because the picked item's URI comes in
        // data.data.
        if (requestCode == GALLERY_REQUEST && resultCode == RESULT_OK && data != null) {
            /* When use gallery, the uri of the picked picture comes with the result data */
            val selectedImage: Uri? = data.data
            val filePathColumn: Array<String> = arrayOf(MediaStore.Images.Media.DATA)

            /* When use gallery, then create a cursor, cursor is a object which is allows us to traverse
               the database
            */
            val cursor: Cursor? = contentResolver.query(selectedImage!!, filePathColumn, null, null, null)
            if (cursor != null) {
                cursor.moveToFirst()
                val columnIndex: Int = cursor.getColumnIndex(filePathColumn[0])
                picturePath = cursor.getString(columnIndex)
                cursor.close()
                // A null or empty path is treated as a failure and closes the screen with a toast.
                if (picturePath != null && !picturePath.equals("", ignoreCase = true)) {
                    if (picturePath != null) {
                        try {
                            // savePhoto closes the screen itself. deleteImage does nothing in this
                            // flow because mImageUri is null.
                            savePhoto(compressImage(this, selectedImage!!, picturePath!!))
                            deleteImage(picturePath!!)
                        } catch (exception: Exception) {
                            showToastMessage("Failed to get the picture")
                            onBackPressed()
                        }
                    }
                } else {
                    showToastMessage("Failed to get the picture")
                    onBackPressed()
                }
            } else {
                showToastMessage("Failed to get the picture")
                onBackPressed()
            }
        } else if (requestCode == CAMERA_REQUEST) {
            if (resultCode == RESULT_OK) {
                // When mImageUri is set, the camera wrote the full image to the temp file at
                // picturePath through EXTRA_OUTPUT.
                if (mImageUri != null) {
                    try {
                        savePhoto(compressImage(this, mImageUri!!, picturePath!!))
                        deleteImage(picturePath!!)
                    } catch (exception: Exception) {
                        showToastMessage("Failed to get the picture")
                        onBackPressed()
                    }
                } else {
                    // Otherwise the URI in the result intent is used, while decoding still goes
                    // through picturePath.
                    try {
                        savePhoto(compressImage(this, data!!.data!!, picturePath!!))
                        deleteImage(picturePath!!)
                    } catch (e: Exception) {
                        showToastMessage("Failed to get the picture")
                        onBackPressed()
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                showToastMessage("Failed to get the picture")
                onBackPressed()
            } else {
                showToastMessage("Failed to get the picture")
                onBackPressed()
            }
        } else {
            // Any other request code, or a gallery result that is not OK, just closes the screen.
            onBackPressed()
        }
    }

    /**
     * createTempFile inserts random characters between the "JPEG_<yyyyMMdd_HHmmss>_" prefix and
     * ".jpg", so files are unique inside the app's external pictures folder. As a side effect it
     * sets picturePath.
     */
    private fun createImageFile(): File {
        val timeStamp: String = "JPEG_" + DateUtils.stringFromDate(Date(), "yyyyMMdd_HHmmss") + "_"
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val imageFile: File = File.createTempFile(
            timeStamp,
            ".jpg",
            storageDir
        )
        picturePath = imageFile.absolutePath
        return imageFile
    }

    /**
     * Removes the source file only when the camera wrote it through mImageUri. In the gallery
     * flow mImageUri is null, so the picked file is kept.
     */
    private fun deleteImage(filePath: String) {
        if (filePath != null && mImageUri != null) {
            val file: File = File(filePath)
            if (file.exists()) {
                file.delete()
            }
        }
    }

    /**
     * The code first decodes from the path and falls back to loading through the content URI. An
     * IOException from the fallback is swallowed, leaving the bitmap null.
     */
    private fun compressImage(context: Context, selectedImage: Uri, filePath: String): Bitmap {
        var originBitmap: Bitmap? = BitmapFactory.decodeFile(filePath)
        if (originBitmap == null) {
            try {
                originBitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, selectedImage)
            } catch (e: IOException) {
            }
        }
        val maxWidth: Int
        val maxHeight: Int
        // The shorter side is scaled to 1080
        if (originBitmap!!.width.toFloat() / originBitmap.height.toFloat() > 1) {
            maxHeight = 1080
            maxWidth = (maxHeight * (originBitmap.width.toFloat() / originBitmap.height.toFloat())).toInt()
        } else {
            maxWidth = 1080
            maxHeight = (maxWidth / (originBitmap.width.toFloat() / originBitmap.height.toFloat())).toInt()
        }
        var newBitmap: Bitmap = Bitmap.createScaledBitmap(originBitmap, maxWidth, maxHeight, true)

        try {
            // EXIF is read from the path, not the URI. Any failure here keeps the scaled,
            // unrotated bitmap.
            val exif: ExifInterface = ExifInterface(filePath)
            val exifOrientation: Int = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            val rotationInDegrees: Int = exifToDegrees(exifOrientation)
            val matrix: Matrix = Matrix()
            // exifToDegrees maps unmatched orientations to 0, so preRotate then leaves the matrix
            // unchanged.
            if (exifOrientation.toFloat() != 0f) {
                matrix.preRotate(rotationInDegrees.toFloat())
            }
            // The rotation is applied to the whole scaled bitmap. For 90 and 270 degrees, the
            // result's width and height are swapped.
            newBitmap = Bitmap.createBitmap(newBitmap, 0, 0, maxWidth, maxHeight, matrix, true)
        } catch (ex: Exception) {
        }
        return newBitmap
    }

    /**
     * Writes <external storage>/<app_name>/Upload/<uuid>.jpg at JPEG quality 100. The finally
     * block publishes the path, or an empty one if the write failed, and closes the screen.
     */
    private fun savePhoto(originBitmap: Bitmap) {
        var out: FileOutputStream? = null
        var fileToUse: File? = null
        try {
            val sdk: String = Environment.getExternalStorageDirectory().toString()
            val myDir: File = File(sdk, resources.getString(R.string.app_name))
            // mkdir results are ignored. If the folders already exist, the calls just return
            // false.
            myDir.mkdir()
            val myUploadDir: File = File(myDir, "Upload")
            myUploadDir.mkdir()
            fileToUse = File(myUploadDir, "$fileImageName.jpg")
            out =
                FileOutputStream(fileToUse)
            val stream: ByteArrayOutputStream = ByteArrayOutputStream()
            // The image is compressed into memory first, then written to the file in one call.
            originBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            out.write(stream.toByteArray())
            out.close()
        } catch (e: Exception) {
            e.printStackTrace()
            // Clearing the file lets the finally block publish an empty path when the write fails.
            fileToUse = null
        } finally {
            try {
                out?.close()
                getAttachmentPath = fileToUse?.toString() ?: ""
                onBackPressed()
            } catch (ee: IOException) {
                ee.printStackTrace()
            }
        }
    }

    /* Override Method */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only grantResults[0] is checked, which is WRITE_EXTERNAL_STORAGE because results follow
        // the order of the request. If no app can handle the capture intent, nothing is launched
        // and the screen stays open.
        if (requestCode == CAMERA_REQUEST) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val cameraIntent: Intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                if (cameraIntent.resolveActivity(packageManager) != null) {
                    try {
                        // The authority is built from the package name. getUriForFile throws if no
                        // FileProvider is declared for it, and the catch below turns that into a
                        // toast.
                        mImageUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", createImageFile())
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri)
                        // Clearing the flag means a new instance's onCreate will not request the
                        // camera again unless selectOption sets it.
                        useCamera = false
                        startActivityForResult(cameraIntent, CAMERA_REQUEST)
                    } catch (e: Exception) {
                        showToastMessage("Failed to open camera")
                        onBackPressed()
                    }
                }
            } else {
                showToastMessage("Permission is Denied")
                onBackPressed()
            }
        } else if (requestCode == GALLERY_REQUEST) {
            // As with the camera, only the first permission result, write storage, decides whether
            // the picker opens.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val intent: Intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                useGallery = false
                startActivityForResult(intent, GALLERY_REQUEST)
            } else {
                showToastMessage("Permission is Denied")
                onBackPressed()
            }
        }
    }

    /* Custom Method */
    private fun exifToDegrees(exifOrientation: Int): Int {
        return if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            90
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            180
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            270
        } else {
            0
        }
    }
}
