/*
 * Holds one building row: uuid, display name, type and block array.
 */
package com.melvonix.dhome.v2.listbuilding

import org.json.JSONArray

class ListBuildingObject(var uuid: String?, var name: String?, var type: String?, var block_array: JSONArray?)
