/*
 * Reads a JSON file from the app's assets into a JSONObject, returning null when the asset cannot
 * be opened or read.
 */
package com.melvonix.android.framework.model

import android.content.Context
import android.util.Log
import java.io.IOException
import kotlin.text.Charsets
import org.json.JSONObject

object MockData {
    private var TAG = "MockData"

    fun loadMockData(context: Context, resourceName: String): JSONObject? {
        val jsonString: String
        try {
            val inputStream = context.assets.open(resourceName)
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            jsonString = String(buffer, Charsets.UTF_8)
        } catch (ex: IOException) {
            ex.printStackTrace()
            Log.e(TAG, "Error parsing $resourceName")
            return null
        }

        // Parsing sits outside the try, so asset text that is not valid JSON throws JSONException
        // to the caller instead of yielding null.
        return JSONObject(jsonString)
    }
}
