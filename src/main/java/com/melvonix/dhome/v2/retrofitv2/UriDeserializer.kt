/*
 * Lets Gson build an android Uri from any JSON value by parsing that value's text.
 */
package com.melvonix.dhome.v2.retrofitv2

import android.net.Uri
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class UriDeserializer: JsonDeserializer<Uri> {
    @Throws(JsonParseException::class)
    override fun deserialize(
        src: JsonElement,
        srcType: Type?,
        context: JsonDeserializationContext?
    ): Uri {
        // A JSON string primitive is read without its surrounding quotes
        val text = if (src.isJsonPrimitive) src.asString else src.toString()
        // Objects and arrays are parsed from their raw JSON text, so {"a":1} becomes a Uri of that
        // literal; Uri.parse does no validation.
        return Uri.parse(text)
    }
}
