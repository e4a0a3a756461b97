package com.melvonix.android.dhome.data.controller

import com.melvonix.android.dhome.data.model.Block
import com.melvonix.android.dhome.data.model.Residence
import org.json.JSONArray
import java.util.UUID

object BlockDataController {

    private var blocks = ArrayList<Block>()

    /**
     * Filters only the in-memory cache, and a null residence keeps every block.
     */
    fun getBlocks(residence: Residence? = null): List<Block> {
        var items: List<Block> = blocks
        if (residence != null) {
            items = items.filter { it.residenceUuid == residence.uuid }
        }
        return items
    }

    /**
     * Blocks missing from the response stay first; incoming blocks follow, replacing any with the
     * same uuid.
     */
    @Synchronized
    private fun insert(incomingItems: List<Block>) {

        // Set
        val set: HashSet<UUID> = HashSet()
        for (incomingItem in incomingItems) {
            set.add(incomingItem.uuid)
        }

        // Remove those from the existing blocks
        val existedItems = ArrayList<Block>()
        for (block in blocks) {
            if (!set.contains(block.uuid)) {
                existedItems.add(block)
            }
        }

        // Items
        val newItems = ArrayList<Block>()
        for (uuid in set) {
            val item = incomingItems.firstOrNull { it.uuid == uuid }
            if (item != null)
                newItems.add(item)
        }
        blocks = ArrayList(existedItems + newItems)
    }

    private fun process(jsonArray: JSONArray): List<Block> {
        val items: MutableList<Block> = ArrayList()
        for (i in 0 until jsonArray.length()) {
            val item = Block(jsonArray.optJSONObject(i))
            items.add(item)
        }
        return items
    }

    fun processResponse(responseObject: JSONArray): List<Block> {
        val items = process(responseObject)
        insert(items)
        return items
    }
}
