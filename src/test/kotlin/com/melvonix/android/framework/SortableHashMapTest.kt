/*
 * Checks SortableHashMap's key order and its flat positions, where each key takes one slot
 * followed by its items; every test starts from the two-key map that map() builds.
 */
package com.melvonix.android.framework

import com.melvonix.dhome.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class SortableHashMapTest {

    /**
     * Repeated sets on one key append items: A ends with 10, 11, 12 and B with 20 to 23, so there
     * are 2 keys and 7 items.
     */
    private fun map() = SortableHashMap<String, Int>().apply {
        this["A"] = 10; this["A"] = 11; this["A"] = 12
        this["B"] = 20; this["B"] = 21; this["B"] = 22; this["B"] = 23
    }

    @Test
    fun keysComeInDescendingOrderUnlessACustomSortIsGiven() {
        val map = map()
        assertEquals(listOf("B", "A"), map.keys())

        map.overrideKeySort(Comparator.naturalOrder())
        assertEquals(listOf("A", "B"), map.keys())

        // With sorting off, the keys keep insertion order and a later comparator override has no
        // effect.
        map.isSortable = false
        map.overrideKeySort(Comparator.reverseOrder())
        map.put("0", 0)
        assertEquals("insertion order when not sortable", listOf("A", "B", "0"), map.keys())
    }

    @Test
    fun positionsCountEachKeyAndItsItems() {
        val map = map().apply { overrideKeySort(Comparator.naturalOrder()) }
        // A sits at 0 with its items at 1 to 3, and B at 4 with its items at 5 to 8: 9 positions,
        // or 7 without keys.
        assertEquals(9, map.size())
        assertEquals(7, map.sizeWithoutKey())
        assertEquals("A", map.getKey(0))
        assertEquals(12, map.getItem(3))
        assertEquals("B", map.getKey(4))
        assertEquals(23, map.getItem(8))
        assertNull("an item position is not a key", map.getKey(5))
    }

    @Test
    fun takeCutsItemPositionsAcrossKeys() {
        val map = map().apply { overrideKeySort(Comparator.naturalOrder()) }
        // take counts item positions only, end exclusive: items 2 to 4 of 10, 11, 12, 20, 21, 22,
        // 23 are 12, 20 and 21; take(5, 10) runs past the 7 items and yields the last two.
        val page = map.take(2, 5)
        assertEquals(listOf(12), page.getItems("A"))
        assertEquals(listOf(20, 21), page.getItems("B"))
        assertEquals(listOf(22, 23), map.take(5, 10).getItems("B"))
    }
}
