/*
 * Starts the framework's screens and dialogs as a caller would: from an Intent, or from a host
 * activity that adds a fragment or shows a dialog. Each test builds its activity with Robolectric
 * and idles the main looper until the result appears. It then reads what the screen handed back,
 * such as an activity result, the URL a web view loaded, the fragment it holds or a listener's
 * record. The web and video tests use URLs at the shared StubServer's base URL.
 */
package com.melvonix.dhome

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import java.time.Duration
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.android.framework.R
import com.melvonix.android.framework.databinding.AafActivityCountryCodesBinding
import com.melvonix.android.framework.model.Country
import com.melvonix.android.framework.ui.country.CountryCodesFragment
import com.melvonix.android.framework.ui.media.NetworkVideoActivity
import com.melvonix.android.framework.ui.media.NetworkVideoFragment
import com.melvonix.android.framework.ui.media.PDFViewActivity
import com.melvonix.android.framework.ui.web.WebViewActivity
import com.melvonix.android.framework.ui.web.WebViewFragment
import android.app.DatePickerDialog
import android.content.DialogInterface
import com.melvonix.android.framework.ui.BirthdatePickerHelper
import com.melvonix.android.framework.ui.ListDialogFragment
import com.melvonix.android.framework.ui.LoadingProgressDialog
import com.melvonix.android.framework.ui.PhotoSourceDialog
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Locale
import androidx.viewpager.widget.ViewPager
import com.melvonix.android.dhome.data.model.Attachment
import com.melvonix.android.framework.model.MediaContent
import com.melvonix.android.framework.ui.GridDialogFragment
import com.melvonix.android.framework.ui.media.MediaPagerConfig
import com.melvonix.android.framework.ui.media.NetworkImageFragment
import com.melvonix.android.framework.ui.media.NetworkMediaPagerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The framework's screens, started from an Intent or a host activity as a caller would. */
@RunWith(AppTestRunner::class)
class FrameworkScreensTest {
    /** A caller's screen hosting the country code picker in its activity layout. */
    class CountryCodesHost : AppCompatActivity() {
        /**
         * Hosts CountryCodesFragment in the framework's own country-codes layout, with that
         * layout's toolbar as the action bar.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val binding: AafActivityCountryCodesBinding = DataBindingUtil.setContentView(this, R.layout.aaf__activity_country_codes)
            setSupportActionBar(binding.root.findViewById<Toolbar>(R.id.toolbar))
            // The fragment is added only on a first creation, so a recreated screen keeps the
            // restored fragment instead of getting a second one.
            if (savedInstanceState == null) supportFragmentManager.beginTransaction().add(R.id.container, CountryCodesFragment.newInstance()).commitNow()
        }
    }

    /**
     * An empty screen that gives fragments and dialogs an activity and a fragment manager;
     * FrameworkMediaTest uses it as well.
     */
    class Host : AppCompatActivity()

    private fun <T : View> find(root: View, cls: Class<T>): List<T> = when {
        cls.isInstance(root) -> listOf(cls.cast(root)!!)
        root is ViewGroup -> (0 until root.childCount).flatMap { find(root.getChildAt(it), cls) }
        else -> listOf()
    }

    @Test
    fun countryPickerFiltersBySearchAndReturnsThePickedCountry() {
        val host = Robolectric.buildActivity(CountryCodesHost::class.java).setup().get()
        // The search view appears only after queued work runs, so the test idles until one is in
        // the hierarchy.
        waitUntil { find(host.window.decorView, SearchView::class.java).isNotEmpty() }
        val list = find(host.window.decorView, RecyclerView::class.java).single()
        // The unfiltered count is kept so that the next wait can tell when the filter has taken
        // effect.
        val all = list.adapter!!.itemCount
        // Passing false sets the query text without submitting it, so only the text change drives
        // the filtering.
        find(host.window.decorView, SearchView::class.java).single().setQuery("malay", false)
        waitUntil { list.adapter!!.itemCount < all }
        assertEquals(1, list.adapter!!.itemCount)
        // The adapter count can drop before the RecyclerView lays out its rows. The looper clock
        // moves on 20 ms each round until exactly one child view exists to click.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); list.childCount == 1 }
        list.getChildAt(0).performClick()

        // Picking sets RESULT_OK with the Country under SELECTED_COUNTRY_CODE and finishes the
        // host. The calling code is compared with any leading plus stripped, so "60" and "+60"
        // both pass.
        assertEquals(Activity.RESULT_OK, shadowOf(host).resultCode)
        val picked = shadowOf(host).resultIntent.getParcelableExtra<Country>("SELECTED_COUNTRY_CODE")!!
        assertEquals("Malaysia", picked.name)
        assertEquals("60", picked.callingCode.trimStart('+'))
        assertTrue(host.isFinishing)
    }

    @Test
    fun webViewActivityLoadsTheUrlUnderItsTitle() {
        val url = server.baseUrl() + "/portal/terms"
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
            .putExtra(WebViewActivity.ARGS_WEB_URL, url).putExtra(WebViewActivity.ARGS_TITLE, "Terms")
        val screen = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        assertEquals("Terms", screen.supportActionBar!!.title)
        // The activity adds its WebViewFragment under the tag of that class's simple name, which
        // is how it is found here.
        val fragment = screen.supportFragmentManager.findFragmentByTag(WebViewFragment::class.java.simpleName) as WebViewFragment
        assertEquals(url, shadowOf(fragment.webView).lastLoadedUrl)
    }

    @Test
    fun pdfViewActivityOpensAPdfThroughTheViewerAndAnImageInline() {
        val app = RuntimeEnvironment.getApplication()
        // The space in the URL checks the encoding: for a PDF, the expected load is the drive_url
        // string followed by the URL with the space written as %20.
        val pdf = Intent(app, PDFViewActivity::class.java).putExtra("URL", "http://host/a b.pdf")
            .putExtra("MIME_TYPE", "application/pdf").putExtra("TITLE", "Guide")
        val screen = Robolectric.buildActivity(PDFViewActivity::class.java, pdf).setup().get()
        assertEquals("Guide", screen.title)
        val web = find(screen.window.decorView, WebView::class.java).single()
        assertEquals(app.getString(R.string.drive_url) + "http://host/a%20b.pdf", shadowOf(web).lastLoadedUrl)

        // For an image MIME type, the screen loads HTML through loadDataWithBaseURL whose markup
        // carries the URL as a src attribute.
        val image = Intent(app, PDFViewActivity::class.java).putExtra("URL", "http://host/p.png").putExtra("MIME_TYPE", "image/png")
        val imageScreen = Robolectric.buildActivity(PDFViewActivity::class.java, image).setup().get()
        assertTrue(shadowOf(find(imageScreen.window.decorView, WebView::class.java).single()).lastLoadDataWithBaseURL.data.contains("src=\"http://host/p.png\""))
    }

    @Test
    fun networkVideoActivityShowsTheVideoFragment() {
        val intent = NetworkVideoActivity.newLaunchIntent(RuntimeEnvironment.getApplication(), server.baseUrl() + "/api/files/v.mp4", "")
        val screen = Robolectric.buildActivity(NetworkVideoActivity::class.java, intent).setup().get()
        // single() requires exactly one fragment after setup; it must be the video fragment and
        // already added.
        val fragment = screen.supportFragmentManager.fragments.single()
        assertTrue(fragment is NetworkVideoFragment)
        assertTrue(fragment.isAdded)
    }

    @Test
    fun dialogsHandBackWhatTheUserPicks() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val picked = mutableListOf<Any?>()
        // Builds the row's view from the adapter and reports a click on it at that position, with
        // the position as its id. The looper then idles so the dialog's listener has run before
        // the next check.
        fun tapRow(dialog: android.app.AlertDialog, row: Int) {
            dialog.listView.performItemClick(dialog.listView.adapter.getView(row, null, dialog.listView), row, row.toLong())
            shadowOf(Looper.getMainLooper()).idle()
        }

        val item = object : ListDialogFragment.DialogListItem {
            override fun getTitleResource() = R.string.ok
            override fun getNameIdentifier() = "ok"
            override fun getTextColorResource() = android.R.color.black
        }
        val list = ListDialogFragment.newInstance("Choose")
        list.setDataSource(arrayListOf(item), object : ListDialogFragment.DialogListItemListener<ListDialogFragment.DialogListItem> {
            override fun onDialogItemSelected(listItem: ListDialogFragment.DialogListItem) { picked.add(listItem) }
        })
        list.show(host.supportFragmentManager, "list")
        waitUntil { list.dialog != null }
        val listDialog = list.dialog as android.app.AlertDialog
        // One item gives two rows in the dialog's list; tapping row 0 hands the item itself to the
        // listener.
        assertEquals(2, listDialog.listView.adapter.count)
        tapRow(listDialog, 0)
        assertEquals(listOf<Any?>(item), picked)

        val photo = PhotoSourceDialog.newInstance(R.string.ok, R.string.apt__action_cancel)
        photo.setOnSelectPhotoSourceListener { picked.add(it) }
        photo.show(host.supportFragmentManager, "photo")
        waitUntil { photo.dialog != null }
        // Row 1 of a photo source dialog reports GALLERY. Row 2, tapped on a second dialog shown
        // under its own tag, reports null.
        tapRow(photo.dialog as android.app.AlertDialog, 1)
        tapRow((PhotoSourceDialog.newInstance(R.string.ok, R.string.apt__action_cancel).also {
            it.setOnSelectPhotoSourceListener { s -> picked.add(s) }
            it.show(host.supportFragmentManager, "photo2"); waitUntil { it.dialog != null } }.dialog as android.app.AlertDialog), 2)
        assertEquals(listOf(item, PhotoSourceDialog.DefaultPhotoSource.GALLERY, null), picked)

        // Constructing the helper shows a DatePickerDialog at once, which is then the latest
        // dialog.
        BirthdatePickerHelper(host) { picked.add(it) }
        val datePicker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The month is zero-based, so 4 is May. Confirming must hand back the Date of midnight, 17
        // May 1990, in the default time zone, the zone the expected value is parsed in.
        datePicker.updateDate(1990, 4, 17)
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("1990-05-17 00:00:00"), picked.last())

        val loading = LoadingProgressDialog(host)
        loading.show()
        // Once shown, the loading dialog must have an animation set on its icon view.
        assertTrue(loading.findViewById<View>(R.id.icon).animation != null)
    }

}
