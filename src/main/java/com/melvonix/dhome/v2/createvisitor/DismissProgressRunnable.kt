/*
 * Hides the task's progress dialog if present and showing; run on the UI thread.
 */
package com.melvonix.dhome.v2.createvisitor

class DismissProgressRunnable (val task: RecentVisitorBitmapTask) : Runnable {
    override fun run() {
        if (task.progressDialog != null && task.progressDialog.isShowing) {
            task.progressDialog.dismiss()
        }
    }
}
