package com.melvonix.dhome.v2.utils.video

import android.net.Uri
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener

/**
 * The listener TrimVideo gives the video trimmer: trim started, the trimmed file's Uri, cancel,
 * and an error message.
 */
interface VideoTrimmerListenerOnTrim : OnTrimVideoListener {
    override fun onTrimStarted()

    override fun getResult(uri: Uri?)

    override fun cancelAction()

    override fun onError(message: String?)
}
