/*
 * Hosts NetworkVideoFragment under a toolbar with an up button. newLaunchIntent packs the link,
 * thumbnail, control and autoplay flags and an optional listener into extras. onCreate reads them
 * back and hands them to the fragment, on first creation only. The up button sets RESULT_OK and
 * finishes.
 */
package com.melvonix.android.framework.ui.media

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout

import androidx.appcompat.widget.Toolbar

import com.melvonix.android.framework.BaseActivity
import com.melvonix.android.framework.R

open class NetworkVideoActivity : BaseActivity() {

    companion object {
        const val ARG_LINK = "link"
        const val ARG_THUMBNAIL = "thumbnail"
        const val ARG_LISTENER = "listener"
        const val ARG_MEDIA_CONTROLS = "controls"
        const val ARG_AUTO_PLAY = "autoplay"

        /**
         * By default this uses the default media controls and no autoplay; the listener travels as
         * a Serializable extra, which OnVideoListener extends.
         */
        fun newLaunchIntent(context: Context, videoLink: String, thumbnail: String, shouldUseDefaultMediaControls: Boolean = true, shouldAutoPlay: Boolean = false, listener: NetworkVideoFragment.OnVideoListener? = null): Intent {
            val intent = Intent(context, NetworkVideoActivity::class.java).apply {
                putExtra(ARG_LINK, videoLink)
                putExtra(ARG_THUMBNAIL, thumbnail)
                putExtra(ARG_MEDIA_CONTROLS, shouldUseDefaultMediaControls)
                putExtra(ARG_AUTO_PLAY, shouldAutoPlay)
                putExtra(ARG_LISTENER, listener)
            }
            return intent
        }
    }

    var listener: NetworkVideoFragment.OnVideoListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.aaf__activity_network_video)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        val videoLink = intent.getStringExtra(ARG_LINK)
        val thumbnail = intent.getStringExtra(ARG_THUMBNAIL)
        // The listener stays null when the extra is missing or is not an OnVideoListener, because
        // of the safe cast.
        if (intent.hasExtra(ARG_LISTENER)) {
            listener = intent.getSerializableExtra(ARG_LISTENER) as? NetworkVideoFragment.OnVideoListener
        }
        // These defaults match newLaunchIntent's, so an intent built without these extras behaves
        // the same.
        val shouldUseDefaultMediaControls: Boolean = intent.getBooleanExtra(ARG_MEDIA_CONTROLS, true)
        val shouldAutoPlay: Boolean = intent.getBooleanExtra(ARG_AUTO_PLAY, false)

        // On recreation the fragment manager restores the existing fragment, so adding here again
        // would stack a second one.
        if (savedInstanceState == null) {
            val videoFragment: NetworkVideoFragment = NetworkVideoFragment.newInstance(videoLink, thumbnail, shouldUseDefaultMediaControls, shouldAutoPlay)
            videoFragment.listener = listener
            supportFragmentManager.beginTransaction().add(findViewById<FrameLayout>(R.id.container).id, videoFragment).commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                // The item is still passed to super afterwards, and its result is returned.
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
