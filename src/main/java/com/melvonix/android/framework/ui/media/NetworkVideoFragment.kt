/*
 * Shows a network video placeholder with a play button and a tint overlay, and signals through
 * OnVideoListener when the video should play. newInstance stores the URLs and two flags in
 * arguments. onCreate copies them to fields, and onViewCreated picks one of three setups from the
 * flags. The listener receives the video URL on autoplay or on a tap.
 */
package com.melvonix.android.framework.ui.media

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import com.melvonix.android.framework.BaseFragment
import com.melvonix.android.framework.R

import java.io.Serializable

class NetworkVideoFragment : BaseFragment() {

    companion object {
        private const val ARG_VIDEO_URL = "videoUrl"
        private const val ARG_THUMBNAIL_URL = "thumbnail"
        private const val ARG_MEDIA_CONTROLS = "controls"
        private const val ARG_AUTO_PLAY = "autoplay"

        /**
         * These defaults differ from NetworkVideoActivity.newLaunchIntent: here the default
         * controls are off.
         */
        fun newInstance(videoUrl: String, thumbnail: String?, shouldUseDefaultMediaPlayerControls: Boolean = false, shouldAutoPlay: Boolean = false): NetworkVideoFragment {
            val fragment: NetworkVideoFragment = NetworkVideoFragment()
            val args = Bundle()
            args.putString(ARG_VIDEO_URL, videoUrl)
            args.putString(ARG_THUMBNAIL_URL, thumbnail)
            args.putBoolean(ARG_MEDIA_CONTROLS, shouldUseDefaultMediaPlayerControls)
            args.putBoolean(ARG_AUTO_PLAY, shouldAutoPlay)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * It is Serializable so it can be carried in an Intent extra; both methods have empty default
     * bodies, so implementers override only what they need.
     */
    interface OnVideoListener : Serializable {
        fun onVideoSelectedToPlay(videoUrl: String?) {}
        fun onVideoFinishedPlaying() {}
    }

    /**
     * The host sets this after newInstance; it is not stored in arguments, so it lives only on
     * this instance.
     */
    var listener: OnVideoListener? = null
    private var thumbnailUrl: String? = null
    private var videoUrl: String? = null
    private var shouldUseDefaultMediaPlayerControls: Boolean = false
    private var shouldAutoPlay: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, with its listener, across configuration changes, since the listener
        // is not restored from arguments.
        retainInstance = true
        if (arguments != null) {
            thumbnailUrl = arguments!!.getString(ARG_THUMBNAIL_URL)
            videoUrl = arguments!!.getString(ARG_VIDEO_URL)
            shouldUseDefaultMediaPlayerControls = arguments!!.getBoolean(ARG_MEDIA_CONTROLS)
            shouldAutoPlay = arguments!!.getBoolean(ARG_AUTO_PLAY)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.aaf__fragment_network_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With default controls, the custom play button and tint are hidden and no click handler
        // is wired. Otherwise, with autoplay they are hidden and the listener is notified at once;
        // without autoplay they stay shown and the listener is notified on a tap.
        if (shouldUseDefaultMediaPlayerControls) {
            getView()!!.findViewById<ImageButton>(R.id.play_button).visibility = View.GONE
            getView()!!.findViewById<View>(R.id.video_tint).visibility = View.GONE
        } else {
            if (shouldAutoPlay) {
                getView()!!.findViewById<ImageButton>(R.id.play_button).visibility = View.GONE
                getView()!!.findViewById<View>(R.id.video_tint).visibility = View.GONE
                listener?.onVideoSelectedToPlay(videoUrl)
            }
            getView()!!.findViewById<ImageButton>(R.id.play_button).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    listener?.onVideoSelectedToPlay(videoUrl)
                }
            })
        }
    }

}
