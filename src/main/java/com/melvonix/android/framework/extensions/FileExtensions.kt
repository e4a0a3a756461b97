/*
 * Saves bitmaps as JPEG into the app's files directory, reads them back by name, and scales a
 * bitmap so its longer side equals maxSize.
 */
package com.melvonix.android.framework.extensions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File
import java.io.FileOutputStream

fun Bitmap.save(context: Context, name: String): String {
  val path = context.filesDir.path
  // getBitmap joins the directory path and the name in the same way, so the name returned here
  // reads this file back.
  val fullFile = File(path + name)
  FileOutputStream(fullFile).use { fos ->
    compress(Bitmap.CompressFormat.JPEG, 100, fos)
    fos.flush()
  }
  return name
}

fun Context.getBitmap(name: String): Bitmap? {
  val path = this.filesDir.path
  val options = BitmapFactory.Options()

  return BitmapFactory.decodeFile("$path$name", options)
}

fun Bitmap.getResizedBitmap(maxSize: Int): Bitmap {
  var width = this.width
  var height = this.height

  var bitmapRatio = width.toFloat()/ height.toFloat()
  // Example: 400x200 with maxSize 100 gives ratio 2, hence 100x50; square images take the else
  // branch.
  if (bitmapRatio > 1) {
    width = maxSize
    height = (width / bitmapRatio).toInt()
  } else {
    height = maxSize
    width = (height * bitmapRatio).toInt()
  }

  return Bitmap.createScaledBitmap(this, width, height, true)
}
