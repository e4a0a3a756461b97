/*
 * Tracks a push-notification badge count stored under one key on the current Installation and
 * mirrored to the launcher icon through ShortcutBadger. Each write puts the value on
 * Installation.current, then asks InstallationsController to update that installation.
 * getCurrentBatchCount reads the value back from there. Only increaseBatchCount notifies
 * registered listeners, and updateBatchCount does not change the icon badge. resetController does
 * nothing, so the count survives a reset.
 */
package com.melvonix.android.dhome.data.controller

import android.content.Context

import com.melvonix.android.framework.orchestra.installation.Installation
import com.melvonix.android.framework.orchestra.installation.InstallationsController

import me.leolin.shortcutbadger.ShortcutBadger

object PushNotificationController : DHomeController {

    private const val KEY_PUSH_NOTIFICATION_BATCH_COUNT: String = "pushNotificationBatchCount"

    private val listeners: ArrayList<OnNotificationListener> = ArrayList()

    override fun resetController() {}

    fun addListener(listener: OnNotificationListener) {
        // Duplicates are skipped, so a listener registered twice is still called once per change.
        if (listeners.contains(listener)) return
        listeners.add(listener)
    }

    fun removeListener(listener: OnNotificationListener) {
        listeners.remove(listener)
    }

    fun increaseBatchCount(context: Context) {
        // A missing value reads as 0, so the first increase stores 1.
        val newTotal = getCurrentBatchCount(context) + 1

        val installation = Installation.current(context)
        installation.put(context, KEY_PUSH_NOTIFICATION_BATCH_COUNT, newTotal)
        InstallationsController.shared(context).updateInstallation(installation, null)

        ShortcutBadger.applyCount(context, newTotal)

        // Listeners receive the count read back from the installation, not newTotal directly.
        for (l in listeners) l.onTotalChanged(getCurrentBatchCount(context))
    }

    fun getCurrentBatchCount(context: Context): Int {
        // A missing key casts to null and yields 0; a stored value of another type would throw
        // ClassCastException.
        val total = Installation.current(context).get(KEY_PUSH_NOTIFICATION_BATCH_COUNT) as Int?
        return total ?: 0
    }

    fun resetBatchCount(context: Context, listener: InstallationsController.SimpleListener? = null) {
        val installation = Installation.current(context)
        installation.put(context, KEY_PUSH_NOTIFICATION_BATCH_COUNT, 0)
        // The caller's optional listener goes to updateInstallation, while the other writers here
        // pass null.
        InstallationsController.shared(context).updateInstallation(installation, listener)

        ShortcutBadger.applyCount(context, 0)
    }

    fun updateBatchCount(context: Context, count: Int) {
        val installation = Installation.current(context)
        installation.put(context, KEY_PUSH_NOTIFICATION_BATCH_COUNT, count)
        InstallationsController.shared(context).updateInstallation(installation, null)
    }

    interface OnNotificationListener {
        fun onTotalChanged(total: Int)
    }

}
