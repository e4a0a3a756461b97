/*
 * Drives the framework's media pager and grid dialog inside a bare AppCompatActivity, as a
 * caller's screen would host them. The pager gets one image and one video attachment at the shared
 * StubServer's base URL. It is added with commitNow and checked page by page after the main looper
 * idles. The grid dialog is then shown with one item, its first cell is tapped, and the listener's
 * record is compared with that item.
 */
package com.melvonix.dhome

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.melvonix.android.dhome.data.model.Attachment
import com.melvonix.android.framework.R
import com.melvonix.android.framework.model.MediaContent
import com.melvonix.android.framework.ui.GridDialogFragment
import com.melvonix.android.framework.ui.media.MediaPagerConfig
import com.melvonix.android.framework.ui.media.NetworkImageFragment
import com.melvonix.android.framework.ui.media.NetworkMediaPagerFragment
import com.melvonix.android.framework.ui.media.NetworkVideoFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The framework's media pager and grid dialog in a caller's screen. */
@RunWith(AppTestRunner::class)
class FrameworkMediaTest {
    /**
     * Depth-first search that collects every view of type cls under root, root included; the
     * children of a matching view are not searched.
     */
    private fun <T : View> find(root: View, cls: Class<T>): List<T> = when {
        cls.isInstance(root) -> listOf(cls.cast(root)!!)
        root is ViewGroup -> (0 until root.childCount).flatMap { find(root.getChildAt(it), cls) }
        else -> listOf()
    }

    @Test
    fun mediaPagerShowsNetworkImagesAndVideosAndTheGridDialogReportsTheTappedItem() {
        val host = Robolectric.buildActivity(FrameworkScreensTest.Host::class.java).setup().get()
        val image = Attachment().apply { url = server.baseUrl() + "/api/files/p.png"; type = MediaContent.ContentType.IMAGE }
        val video = Attachment().apply { url = server.baseUrl() + "/api/files/v.mp4"; type = MediaContent.ContentType.VIDEO }
        val pager = NetworkMediaPagerFragment.newInstance(arrayListOf(image, video))
        pager.setMediaPagerConfig(MediaPagerConfig())
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, pager).commitNow()
        // Idling runs the work the pager queued, so its page fragments exist before
        // childFragmentManager is read.
        shadowOf(Looper.getMainLooper()).idle()
        val viewPager = find(host.window.decorView, ViewPager::class.java).single()
        assertEquals(2, viewPager.adapter!!.count)
        assertTrue(pager.childFragmentManager.fragments.any { it is NetworkImageFragment })
        // Only after moving to page 1 and idling is a video fragment expected among the child
        // fragments.
        viewPager.currentItem = 1
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(pager.childFragmentManager.fragments.any { it is NetworkVideoFragment })

        val tapped = mutableListOf<GridDialogFragment.GridDialogItem>()
        val share = object : GridDialogFragment.GridDialogItem {
            override val titleRes: Int? = R.string.ok
            override val drawableRes: Int? = null
        }
        val grid = GridDialogFragment.newInstance("Share")
        grid.listener = object : GridDialogFragment.GridDialogRecyclerViewAdapter.GridDialogItemViewHolder.GridDialogItemListener {
            override fun onDialogItemClicked(gridDialogItem: GridDialogFragment.GridDialogItem) { tapped.add(gridDialogItem) }
        }
        grid.setDialogItemDataset(arrayListOf(share))
        grid.show(host.supportFragmentManager, "grid")
        shadowOf(Looper.getMainLooper()).idle()
        // The grid sits in the first row of the AlertDialog's list; that row is built straight
        // from the list adapter, not taken from the shown list.
        val listView = (grid.dialog as android.app.AlertDialog).listView
        val row = listView.adapter.getView(0, null, listView)
        val cells = find(row, RecyclerView::class.java).single()
        // A RecyclerView creates its cell views only while it is laid out. A width of exactly 900
        // px and a height of at most 900 give it room, so getChildAt(0) is then the share cell.
        cells.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.AT_MOST))
        cells.layout(0, 0, 900, 900)
        // The tap goes to the parent of the cell's gridItemTextView; tapped must then hold the
        // share item alone.
        find(cells.getChildAt(0), TextView::class.java).single { it.id == R.id.gridItemTextView }.let { (it.parent as View).performClick() }
        assertEquals(listOf(share), tapped)
    }
}
