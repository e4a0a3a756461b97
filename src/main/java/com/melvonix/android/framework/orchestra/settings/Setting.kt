/*
 * Holds one named setting with its value and latest_build, and turns it into a JSONObject with
 * matching keys.
 */
package com.melvonix.android.framework.orchestra.settings

import org.json.JSONObject

data class Setting(val name: String,
                   val value: String,
                   val latest_build: String) {
    fun toJson() : JSONObject = JSONObject().put("name", name).put("value", value).put("latest_build", latest_build)
}
