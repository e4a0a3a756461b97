package com.melvonix.android.framework

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.preference.PreferenceManager
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.melvonix.android.framework.ui.LoadingProgressDialog
import com.melvonix.android.framework.util.IntentUtils

/**
 * Used to provide some common functionality and error handling for Fragments within an app.
 */
open class BaseFragment : Fragment() {

    /**
     * Reference to the toast that may be displayed to the user.
     */
    var toast: Toast? = null

    /**
     * The app's default shared preferences; null while the fragment is not attached.
     */
    val sharedPreferences: SharedPreferences?
        get() = context?.let { PreferenceManager.getDefaultSharedPreferences(it) }


    /**
     * Shows the soft input keyboard.
     */
    protected fun showSoftInputKeyboard() {

        // Throws if the fragment is not attached to a context, so call this only between onAttach
        // and onDetach.
        val inputMethodManager = context!!
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // With a focused view the keyboard is only shown. Without one it is toggled, so calling it
        // while the keyboard is already up hides it.
        val focusedView = view?.findFocus()
        if (focusedView != null)
            inputMethodManager.showSoftInput(focusedView, InputMethodManager.SHOW_FORCED)
        else
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }


    /**
     * Hides the soft input keyboard.
     */
    protected fun hideSoftInputKeyboard() {

        view?.let {

            val inputMethodManager = context!!
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }


    /**
     * Shows a [Toast] with given [message] at the bottom of the [Fragment] adhering to the default
     * gravity of a [Toast]. Messages containing "following", "missing" or "uuid" are not shown.
     *
     * @param message The [String] to be displayed.
     */
    protected fun showToastMessage(message: String) {

        // If already a toast is being displayed, then cancel it and display new one.
        toast?.cancel()
        // Clearing the reference first means that if the message is dropped, toast stays null
        // instead of pointing at a cancelled toast.
        toast = null

        // Messages are lowercased before matching, so "Missing field" and "missing field" are both
        // dropped. The earlier toast has already been cancelled, so a dropped message still clears
        // whatever toast was on screen.
        if (!message.toLowerCase().contains("following")) {
            if (!message.toLowerCase().contains("missing")) {
                if (!message.toLowerCase().contains("uuid")) {
                    // This String overload shows the toast for LENGTH_LONG, while the resource
                    // overload uses LENGTH_SHORT.
                    toast =
                        Toast.makeText(context, message, Toast.LENGTH_LONG)
                    toast?.show()
                }
            }
        }
    }


    /**
     * Shows a [Toast] with given [messageResId] at the bottom of the [Fragment] adhering to the default
     * gravity of a [Toast].
     *
     * @param messageResId Identifier in the resources for the string for the message to be displayed.
     */
    protected fun showToastMessage(@StringRes messageResId: Int) {

        // If already a toast is being displayed, then cancel it and display new one.
        toast?.cancel()
        toast = null
        // This overload applies no word filter, so any resource string is shown.
        toast = Toast.makeText(context!!, messageResId, Toast.LENGTH_SHORT)
        toast?.show()
    }


    /**
     * Creates an [AlertDialog] object with given [titleResource] and [messageResource], displays it
     * and then returns a reference to the displayed object.
     *
     * @param titleResource Resource Identifier for the title of the AlertDialog.
     * @param messageResource Resource Identifier for the message of the AlertDialog.
     *
     * @return [AlertDialog] object.
     */
    protected fun getAlertDialog(
        @StringRes titleResource: Int,
        @StringRes messageResource: Int
    ): AlertDialog {

        // The dialog is already showing, cannot be cancelled and has no buttons. The caller must
        // keep the returned reference and dismiss it, or it stays on screen.
        return AlertDialog.Builder(context!!).setCancelable(false).setTitle(titleResource)
            .setMessage(messageResource).show()
    }

    /**
     * Shows a non-cancelable [AlertDialog] with given [title], [message] and a dismiss button
     * titled [dismissMessage].
     */
    protected fun showSimpleDialogString(
        title: String,
        message: String,
        dismissMessage: String,
        listener: DialogInterface.OnClickListener? = null
    ) {

        // A dialog button dismisses the dialog even when listener is null. Back and outside taps
        // are ignored because the dialog is not cancelable.
        AlertDialog.Builder(context!!)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false).setNegativeButton(dismissMessage, listener).show()
    }

    /**
     * Creates a simple [AlertDialog] object with given [titleResource], [messageResource], and
     * [dismissButtonTitleResource] and displays it.
     * This also allows a listener to be provided to identify where a click has occurred, or simply
     * to dismiss the displayed object.
     *
     * @param titleResource Resource Identifier for the title of the AlertDialog.
     * @param messageResource Resource Identifier for the message of the AlertDialog.
     * @param dismissButtonTitleResource Resource Identifier for the dismiss button of the AlertDialog.
     * @param listener OnClick [DialogInterface.OnClickListener] for the button. Defaults to null.
     */
    protected fun showSimpleDialog(
        @StringRes titleResource: Int,
        @StringRes messageResource: Int,
        @StringRes dismissButtonTitleResource: Int,
        listener: DialogInterface.OnClickListener? = null
    ) {

        // getString needs the fragment to be attached. The title and message are resolved here,
        // while the button title is passed on as a resource id.
        showSimpleDialog(
            getString(titleResource),
            getString(messageResource),
            dismissButtonTitleResource,
            listener
        )
    }

    /**
     * Creates a simple [AlertDialog] object with given [title], [message], and
     * [dismissButtonTitleResource] and displays it.
     * This also allows a listener to be provided to identify where a click has occurred, or simply
     * to dismiss the displayed object.
     *
     * @param title Title of the AlertDialog.
     * @param message Message of the AlertDialog.
     * @param dismissButtonTitleResource Resource Identifier for the dismiss button of the AlertDialog.
     * @param listener OnClick [DialogInterface.OnClickListener] for the button. Defaults to null.
     */
    protected fun showSimpleDialog(
        title: String,
        message: String,
        @StringRes dismissButtonTitleResource: Int,
        listener: DialogInterface.OnClickListener? = null
    ) {

        // The only way out is the negative button, which dismisses the dialog whether or not a
        // listener is given.
        AlertDialog.Builder(context!!)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false).setNegativeButton(dismissButtonTitleResource, listener).show()
    }


    /**
     * Creates an [AlertDialog] object with given input as explained below and displays it.
     * This also allows listeners to be provided to identify where a click has occurred.
     *
     * @param title Title of the AlertDialog.
     * @param message Message of the AlertDialog.
     * @param positiveButtonMessage Positive [String] for the AlertDialog.
     * @param negativeButtonMessage Negative [String] for the AlertDialog.
     * @param positiveButtonListener OnClick [DialogInterface.OnClickListener] for
     * positiveButtonMessage.
     * @param negativeButtonListener OnClick [DialogInterface.OnClickListener] for
     * negativeButtonMessage. Defaults to null.
     */
    protected fun showDialogWithActions(
        title: String,
        message: String,
        @StringRes positiveButtonMessage: String,
        @StringRes negativeButtonMessage: String,
        positiveButtonListener: DialogInterface.OnClickListener,
        negativeButtonListener: DialogInterface.OnClickListener? = null
    ) {

        // The builder places buttons by role, not by call order, so setting the negative button
        // first does not change their layout.
        AlertDialog.Builder(context!!)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setNegativeButton(negativeButtonMessage, negativeButtonListener)
            .setPositiveButton(positiveButtonMessage, positiveButtonListener).show()
    }


    /**
     * Creates an [AlertDialog] object with given input as explained below and displays it.
     * This also allows listeners to be provided to identify where a click has occurred.
     *
     * @param titleResource Resource Identifier for the title of the AlertDialog.
     * @param messageResource Resource Identifier for the message of the AlertDialog.
     * @param positiveButtonTitleResource Resource Identifier for the positive button of the AlertDialog.
     * @param negativeButtonTitleResource Resource Identifier for the negative button of the AlertDialog.
     * @param positiveButtonListener OnClick [DialogInterface.OnClickListener] for
     * positiveButtonMessage.
     * @param negativeButtonListener OnClick [DialogInterface.OnClickListener] for
     * negativeButtonMessage. Defaults to null.
     */
    protected fun showDialogWithActions(
        @StringRes titleResource: Int,
        @StringRes messageResource: Int,
        @StringRes positiveButtonTitleResource: Int,
        @StringRes negativeButtonTitleResource: Int,
        positiveButtonListener: DialogInterface.OnClickListener,
        negativeButtonListener: DialogInterface.OnClickListener? = null
    ) {

        // Each string is resolved through getString before delegating, so this also requires an
        // attached fragment.
        showDialogWithActions(
            getString(titleResource),
            getString(messageResource),
            getString(positiveButtonTitleResource),
            getString(negativeButtonTitleResource),
            positiveButtonListener,
            negativeButtonListener
        )
    }


    /**
     * Creates a specialized [AlertDialog] object with given [titleResource] and
     * [messageResource] for when permissions it needs to run have been 'never ask again',
     * and displays it.
     *
     * @param titleResource Resource Identifier for the title of the AlertDialog.
     * @param messageResource Resource Identifier for the message of the AlertDialog.
     */
    protected fun showDialogForNeverAskAgain(
        @StringRes titleResource: Int,
        @StringRes messageResource: Int
    ) {

        // Now make custom never ask again dialog which goes to settings if word OK is pressed
        AlertDialog.Builder(context!!)
            .setTitle(titleResource)
            .setMessage(messageResource)
            .setCancelable(false)
            .setPositiveButton(R.string.okay) { dialog, _ ->

                startActivity(IntentUtils.getApplicationSettingsIntent(context!!))
                // The settings screen is started before dismissing, so the dialog is not gone
                // before the new screen is opened.
                dialog.dismiss()
            }
            .setNegativeButton(R.string.later, null)
            .show()
    }


    /**
     * Shows an [AlertDialog] with [Error] information where 'Error' extends on a [Throwable]
     * object. The only button is a simple default 'Ok' button which on being clicked will only
     * dismiss the alert. Depending on the message that was passed into the Error, the correct
     * message will be displayed. Should the Error message be null or blank, then a generic error
     * message will be shown to the user.
     *
     * @param error Error object (inherits on Throwable) which contains information about the error
     * that occurred and should be shown to the user.
     */
    protected fun showErrorDialog(error: Error) {

        // Build the Alert Dialog.
        val alertDialog = AlertDialog.Builder(context!!)
            .setTitle(R.string.title_error)
            .setCancelable(false)
            .setNegativeButton(getString(R.string.ok), null)

        // Based on the message provided, we will set the message.
        if (!error.message.isNullOrBlank()) {

            // isNullOrBlank treats a whitespace-only message such as "   " like a missing one, so
            // it gets the generic text.
            alertDialog.setMessage(error.message)
        } else {

            // Message was not provided, set a generic message.
            alertDialog.setMessage(R.string.message_generic_message)
        }

        // Show the alert dialog.
        alertDialog.show()
    }


    /**
     * Creates an [AlertDialog.Builder] object with given [error], returns a reference to that object.
     *
     * @param error Error object (inherits on Throwable) which contains information about the error
     * that occurred and should be shown to the user.
     *
     * @return [AlertDialog.Builder] instance.
     */
    protected fun createErrorDialog(error: Error): AlertDialog.Builder {

        // Build the Alert Dialog.
        val alertDialog = AlertDialog.Builder(context!!).setTitle(R.string.title_error)
            .setCancelable(false).setNegativeButton(getString(R.string.ok), null)

        // Based on the message provided, we will set the message.
        if (!error.message.isNullOrBlank()) {
            // This uses the same rule as showErrorDialog: a null or blank message falls back to
            // the generic text.
            alertDialog.setMessage(error.message)
        } else {

            // Message was not provided, set a generic message.
            alertDialog.setMessage(R.string.message_generic_message)
        }

        // The builder is returned without being shown, so the caller decides when to call show()
        // or create().
        return alertDialog
    }


    /**
     * Method that creates but doesn't show a ProgressDialog using the loader layout, and then
     * returns a reference to that object. The given [title] and [message] are not displayed.
     * The dialog is always set to not cancelable. This must be used in
     * conjunction with a .show() style method within the implementing class, do not use the
     * deprecated 'ProgressDialog.show()' method.
     *
     * @param title Title of the ProgressDialog (unused).
     * @param message Message of the ProgressDialog (unused).
     *
     * @return ProgressDialog object.
     */
    protected fun createProgressDialog(title: String, message: String): ProgressDialog = LoadingProgressDialog(context).apply {
        // Title and message are cleared because the loader layout replaces the dialog content, so
        // the given title and message are never displayed.
        setTitle(null)
        setMessage(null)
        setCancelable(false)
        setContentView(R.layout.loader)
    }

    /**
     * Overloaded method that creates but doesn't show a ProgressDialog with given param:
     * This method takes no arguments so that it may be called once and will simply show a ProgressBar
     * Always set to not cancelable. This must be used in
     * conjunction with a .show() style method within the implementing class, do not use the
     * deprecated 'ProgressDialog.show()' method.
     *
     * @return ProgressDialog object.
     */
    protected fun createProgressDialog(): ProgressDialog = LoadingProgressDialog(context).apply {
        // This uses the same setup as the two-argument overload, so both produce the same
        // loader-only dialog.
        setTitle(null)
        setMessage(null)
        setCancelable(false)
        setContentView(R.layout.loader)
    }

    /**
     * Method that creates but doesn't show a ProgressDialog with given [titleResource] and
     * [messageResource], and then returns a reference to that object.
     * The dialog is always set to not cancelable. This must be used in
     * conjunction with a .show() style method within the implementing class, do not use the
     * deprecated 'ProgressDialog.show()' method.
     *
     * @param titleResource Resource Identifier for the title of the ProgressDialog.
     * @param messageResource Resource Identifier for the message of the ProgressDialog.
     *
     * @return ProgressDialog object.
     */
    protected fun createProgressDialog(
        @StringRes titleResource: Int,
        @StringRes messageResource: Int
    ): ProgressDialog {

        // The strings are resolved only to satisfy the overload, which ignores them. This still
        // throws if the fragment is not attached.
        return createProgressDialog(getString(titleResource), getString(messageResource))
    }


    /**
     * Based on the given input, this method sends the current screen view to the hosting
     * [BaseActivity] for tracking.
     *
     * @param screenTitle [String] for the screen to be tracked in Analytics.
     */
    fun trackScreenView(screenTitle: String) { (activity as BaseActivity).trackScreenView(screenTitle) }


    /**
     * Based on the given input, this method sends the current event to the hosting
     * [BaseActivity] for tracking.
     *
     * @param eventCategory Category of the event to be tracked.
     * @param eventAction Action of the event to be tracked.
     * @param eventLabel Label of the event to be tracked.
     * @param additionalAttributes [Map] with additional attributes for the event to be tracked, can
     * be null if no additional attributes are necessary.
     */
    fun trackEvent(
        eventCategory: String,
        eventAction: String,
        eventLabel: String?,
        additionalAttributes: Map<String, String>?
    ) { (activity as BaseActivity).trackEvent(eventCategory, eventAction, eventLabel, additionalAttributes) }


    /**
     * Shows a generic placeholder to the user and hides [viewToHide] within the screen, this
     * creates a placeholder view to inform user that no data exists for the given action.
     *
     * @param viewToHide ViewGroup to hide from view (eg. RecyclerView)
     * @param placeholderViewContainer Container to show generic search placeholder.
     */
    protected fun showGenericPlaceholder(viewToHide: ViewGroup, placeholderViewContainer: ViewGroup) {

        // Make sure the container is visible within the screen.
        placeholderViewContainer.visibility = View.VISIBLE

        // Add the placeholder only if the container does not already hold one.
        if (placeholderViewContainer.childCount == 0) {

            // Inflate the custom view and make sure it is added as a child to the container.
            activity!!.layoutInflater.inflate(
                R.layout.aaf__cell_search_placeholder,
                placeholderViewContainer,
                false
            ).apply { placeholderViewContainer.addView(this) }
        }

        // GONE is used so the hidden list takes no layout space.
        viewToHide.visibility = View.GONE
    }


    /**
     * Based on the collection passed in, it will check and make sure that if it is empty then it
     * will display the placeholder.
     * If it is not empty, then it removes the placeholder from view and shows the list.
     *
     * @param dataObjectViewContainer Container that houses the views containing the data object.
     * @param placeholderViewContainer Container to show generic search placeholder.
     * @param dataObjects List of data objects, can come from M, C, or V objects.
     */
    protected fun shouldShowPlaceholder(
        dataObjectViewContainer: ViewGroup,
        placeholderViewContainer: ViewGroup,
        dataObjects: List<*>
    ) {

        // Only the element count matters, so a list holding null entries still counts as data and
        // hides the placeholder.
        if (dataObjects.isEmpty())
            showGenericPlaceholder(dataObjectViewContainer, placeholderViewContainer)
        else
            hideGenericPlaceholder(dataObjectViewContainer, placeholderViewContainer)
    }


    /**
     * Hides the generic placeholder to the user, most likely after a search has been
     * conducted, and displays the [viewToDisplay] view within the screen.
     * Most likely this will be the view that highlights the populated list of items that were
     * searched for. This will most likely be a RecyclerView.
     *
     * @param viewToDisplay ViewGroup to display within the Activity (eg. RecyclerView)
     * @param placeholderViewContainer Container to show generic search placeholder.
     */
    protected fun hideGenericPlaceholder(viewToDisplay: ViewGroup, placeholderViewContainer: ViewGroup) {

        // The placeholder children are removed only when viewToDisplay was not already shown.
        // Otherwise the inflated cell stays inside the container while it is hidden.
        if (!viewToDisplay.isShown) {

            // Make sure the view is visible within the screen.
            viewToDisplay.visibility = View.VISIBLE
            // Clean the search placeholder of any pre-existing view(s).
            placeholderViewContainer.removeAllViews()
        }

        // The container's visibility is changed only while it is shown. This uses the same isShown
        // rule as showGenericPlaceholder.
        if (placeholderViewContainer.isShown)
            placeholderViewContainer.visibility = View.GONE
    }


    /**
     * Utility method to help determine the the width and pixel density attributes of the device's
     * screen so that the drawings within the screen are correctly displayed on screen.
     *
     * @return [DisplayMetrics] which contains the information required for the drawings to be
     * correctly drawn on screen.
     */
    protected fun getDisplayMetrics(): DisplayMetrics {
        // The DisplayMetrics object starts empty and is filled by getMetrics below.
        val displayMetrics = DisplayMetrics()
        // A fragment's context is its host, so this cast assumes the host is an Activity and the
        // fragment is attached.
        val windowManager = (context as Activity).windowManager
        // The metrics describe the default display, not this fragment's view or window size.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics
    }


    /**
     * Function to change the color of the icon in the toolbar dynamically
     * @param getContext The required context.
     * @param view Toolbar's imageview.
     * @param color Color that has to be applied.
     */
    fun changeIconColor(getContext: Context, view: ImageView, color: Int) {
        // color is a color resource id, not an ARGB value; it is resolved through the given
        // context. SRC_ATOP keeps the icon's alpha and tints only its opaque pixels.
        view.setColorFilter(getContext.resources.getColor(color), PorterDuff.Mode.SRC_ATOP)
    }

}
