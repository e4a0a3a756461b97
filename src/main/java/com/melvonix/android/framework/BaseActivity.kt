/*
 * Gives activities that extend BaseActivity a shared set of UI helpers: long toasts with one shown
 * at a time, Up-button handling that finishes the screen, soft keyboard show and hide through
 * InputMethodManager, non-cancelable alert dialogs built from strings or string resources, error
 * dialogs fed by an Error's message, and loading dialogs using the loader layout. Resource-id
 * overloads resolve their ids with getString and pass the text to the String versions. The only
 * shared state is the toast field, which holds the last toast so the next call can cancel it.
 */
package com.melvonix.android.framework

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.melvonix.android.framework.ui.LoadingProgressDialog
import com.melvonix.android.framework.util.IntentUtils

open class BaseActivity : AppCompatActivity() {

    /**
     * Holds the most recent toast from showToastMessage so the following call can cancel it first;
     * the field stays set after that toast has faded.
     */
    var toast: Toast? = null

    //Methods to manage toast
    fun showToastMessage(message: String) {
        // Cancelling first means rapid calls replace the current message instead of queueing
        // several long toasts one after another.
        if (toast != null) {
            toast?.cancel()
            toast = null
        }

        // Messages containing "following", "missing" or "uuid" in any letter case show no toast,
        // e.g. "Missing field" shows nothing, though any previous toast was still cancelled above.
        if (!message.toLowerCase().contains("following") && !message.toLowerCase()
                .contains("missing") && !message.toLowerCase().contains("uuid")
        ) {
            // Creating and showing the toast happen on the UI thread, so this method can be called
            // from a background thread; the field is assigned there as well, once the toast
            // exists.
            runOnUiThread {
                val newToast = Toast.makeText(this@BaseActivity, message, Toast.LENGTH_LONG)
                toast = newToast
                newToast.show()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar Up arrow arrives as android.R.id.home; finishing returns to the previous
        // screen and true marks the event consumed, while other items get the default handling.
        if (item?.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Show soft input keyboard on Android
     */
    protected fun showSoftInputKeyboard() {
        // SHOW_FORCED asks the keyboard to stay up until it is explicitly hidden, for example by
        // hideSoftInputKeyboard.
        var imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // With a focused view the keyboard is only shown. Without one it is toggled, so calling it
        // while the keyboard is already visible hides it.
        val focusedView = currentFocus
        if (focusedView != null)
            imm.showSoftInput(focusedView, InputMethodManager.SHOW_FORCED)
        else
            imm!!.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    /**
     * Hide soft input keyboard on Android
     */
    protected fun hideSoftInputKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The decor view's token covers the whole window, so the keyboard is hidden whichever view
        // holds focus; the 0 flags set no hide conditions.
        imm.hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    /**
     * This dialog has no buttons and cannot be cancelled with back or an outside touch, so the
     * caller must keep the returned dialog and dismiss it.
     */
    protected fun getAlertDialog(@StringRes titleResource: Int, @StringRes messageResource: Int): AlertDialog {
        return AlertDialog
            .Builder(this)
            .setCancelable(false)
            .setTitle(titleResource)
            .setMessage(messageResource)
            .show()
    }

    fun showSimpleDialog(
        title: String,
        message: String,
        dismissMessage: String,
        listener: DialogInterface.OnClickListener? = null
    ) {
        // The single dismiss action is the negative button; with a null listener a tap still
        // closes the dialog.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setNegativeButton(dismissMessage, listener)
            .show()
    }

    protected fun showSimpleDialogString(
        title: String,
        message: String,
        dismissMessage: String,
        listener: DialogInterface.OnClickListener? = null
    ) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setNegativeButton(dismissMessage, listener)
            .show()
    }

    /**
     * Resolves all three resources with getString and delegates to the public String overload.
     */
    protected fun showSimpleDialog(
        @StringRes titleResource: Int,
        @StringRes messageResource: Int,
        @StringRes dismissButtonTitleResource: Int,
        listener: DialogInterface.OnClickListener? = null
    ) {
        showSimpleDialog(
            getString(titleResource),
            getString(messageResource),
            getString(dismissButtonTitleResource),
            listener
        )
    }

    protected fun showDialogWithActions(
        title: String,
        message: String,
        @StringRes positiveButtonTitleResource: Int,
        @StringRes negativeButtonTitleResource: Int,
        positiveButtonListener: DialogInterface.OnClickListener,
        negativeButtonListener: DialogInterface.OnClickListener?
    ) {
        // Each button closes the dialog after its listener runs; a null negative listener only
        // closes it.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setNegativeButton(negativeButtonTitleResource, negativeButtonListener)
            .setPositiveButton(positiveButtonTitleResource, positiveButtonListener)
            .show()
    }

    protected fun showDialogWithActions(
        @StringRes titleResource: Int,
        @StringRes messageResource: Int,
        @StringRes positiveButtonTitleResource: Int,
        @StringRes negativeButtonTitleResource: Int,
        positiveButtonListener: DialogInterface.OnClickListener,
        negativeButtonListener: DialogInterface.OnClickListener?
    ) {
        showDialogWithActions(
            getString(titleResource),
            getString(messageResource),
            positiveButtonTitleResource,
            negativeButtonTitleResource,
            positiveButtonListener,
            negativeButtonListener
        )
    }

    /**
     * Okay opens the intent from IntentUtils.getApplicationSettingsIntent and then dismisses;
     * Later only closes the dialog.
     */
    protected fun showDialogForNeverAskAgain(@StringRes titleResource: Int, @StringRes messageResource: Int) {
        AlertDialog.Builder(this)
            .setTitle(titleResource)
            .setMessage(messageResource)
            .setCancelable(false)
            .setPositiveButton(
                R.string.okay,
                DialogInterface.OnClickListener { dialog, _ ->
                    startActivity(IntentUtils.getApplicationSettingsIntent(this))
                    dialog.dismiss()
                })
            .setNegativeButton(R.string.later, null)
            .show()
    }

    /**
     * Returns the builder without showing it, so callers can add buttons or listeners before show;
     * showErrorDialog builds the same dialog and shows it at once.
     */
    protected fun createErrorDialog(error: Error): AlertDialog.Builder {
        val builder = AlertDialog
            .Builder(this)
            .setTitle(R.string.title_error)
            .setCancelable(false)
            .setNegativeButton(getString(R.string.ok), null)

        // A null, empty or whitespace-only message, e.g. "  ", falls back to the generic message
        // string.
        if (!error.message.isNullOrBlank()) {
            builder.setMessage(error.message)
        } else {
            builder.setMessage(R.string.message_generic_message)
        }

        return builder
    }

    fun showErrorDialog(error: Error): AlertDialog {
        val builder = AlertDialog
            .Builder(this)
            .setTitle(R.string.title_error)
            .setCancelable(false)
            .setNegativeButton(getString(R.string.ok), null)

        if (!error.message.isNullOrBlank()) {
            builder.setMessage(error.message)
        } else {
            builder.setMessage(R.string.message_generic_message)
        }

        // show() creates and displays the dialog and returns it so the caller can dismiss it
        // later.
        return builder.show()
    }

    protected fun createProgressDialog(title: String, message: String): ProgressDialog {
        // The dialog's content is the loader layout set below, with title and message text
        // cleared.
        val progressDialog = LoadingProgressDialog(this)
        progressDialog.setTitle(null)
        progressDialog.setMessage(null)
        // Not cancelable, so back cannot close it; the dialog is returned unshown and callers both
        // show it and dismiss it when loading ends.
        progressDialog.setCancelable(false)
        progressDialog.setContentView(R.layout.loader)
        return progressDialog
    }

    protected fun createProgressDialog(): ProgressDialog {
        val progressDialog = LoadingProgressDialog(this)
        progressDialog.setCancelable(false)
        progressDialog.setContentView(R.layout.loader)
        return progressDialog
    }

    /**
     * Resolves both resources with getString before delegating to the String overload.
     */
    fun createProgressDialog(@StringRes titleResource: Int, @StringRes messageResource: Int): ProgressDialog {
        return createProgressDialog(getString(titleResource), getString(messageResource))
    }

    @Synchronized
    fun trackScreenView(screenName: String) {
    }

    fun trackEvent(
        eventCategory: String,
        eventAction: String,
        eventLabel: String?,
        additionalAttributes: Map<String, String>?
    ) {
    }

    protected fun getDisplayMetrics(): DisplayMetrics {
        val displayMetrics = DisplayMetrics()
        // Fills a fresh DisplayMetrics on every call, using the default display of this activity's
        // window manager.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics
    }
}
