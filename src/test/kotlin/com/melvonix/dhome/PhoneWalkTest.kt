package com.melvonix.dhome

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melvonix.dhome.userprofile.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Issue 30: on a phone of 360 by 740 dp, the ways in from the start are walked by touch (a finger's press and
 * release at the middle of each control), from the first screen through the sign-in to the tabs and the screens
 * their rows and tiles open. A control that is 0 px, off the screen or under another view fails the walk.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class PhoneWalkTest {
    @Test
    fun everyWayInFromTheStartIsReachedByTouch() {
        AppDriver.launch()
        while (AppDriver.top !is LoginActivity) touch(AppDriver.top.findViewById(R.id.nextButton))
        val login = AppDriver.top
        touch(AppDriver.viewWithText("Privacy policy"))
        touch(AppDriver.top.findViewById(R.id.leftIcon))
        touch(login.findViewById(R.id.regionFrameLayout))
        touch(AppDriver.viewWithText("Malaysia"))
        AppDriver.type(R.id.emailOrPhoneTextInput, Resident.PHONE.removePrefix("60"))
        AppDriver.type(R.id.passwordTextInput, Resident.PASSWORD)
        touch(login.findViewById(R.id.loginButton))
        AppDriver.dashboard()
        openAndReturn("A-01-01, Maple Court")
        openAndReturn("Visits", "New visit")
        openAndReturn("Messages", "New message")
        for (tile in listOf("Forms", "Bills", "Bookings", "Partners", "Access")) openAndReturn(tile)
        touch(AppDriver.top.findViewById(R.id.accountTab))
        for (row in listOf("Edit profile", "Notifications", "Household", "Phone directory", "Guides")) openAndReturn(row)
        touch(AppDriver.top.findViewById(R.id.martTab))
        touch(AppDriver.top.findViewById(R.id.homeTab))
    }

    /** Touches the view that reads [text], there touches each of [inner] the same way, then the back icon. */
    private fun openAndReturn(text: String, vararg inner: String) {
        val from = AppDriver.top
        touch(AppDriver.viewWithText(text))
        check(AppDriver.top !== from) { "$text opened nothing" }
        inner.forEach { openAndReturn(it) }
        touch(AppDriver.top.findViewById(R.id.leftIcon))
        check(AppDriver.top === from) { "Back from $text stayed on ${AppDriver.top.javaClass.simpleName}" }
    }

    /** Presses and releases a finger at the middle of [view], on the window it lies in, after scrolling it into view. */
    private fun touch(view: View) {
        AppDriver.pass(20)
        val name = view.resources.getResourceEntryName(view.id.takeIf { it > 0 } ?: android.R.id.empty) + " " + ((view as? TextView)?.text ?: "")
        check(view.width > 0 && view.height > 0) { "$name is ${view.width}x${view.height} px" }
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        AppDriver.pass(20)
        val root = view.rootView
        val shown = Rect()
        val at = IntArray(2)
        view.getLocationInWindow(at)
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        check(view.getGlobalVisibleRect(shown) && x < root.width && y < root.height) { "$name lies off the screen at ($x, $y)" }
        val hit = target(root, x, y)
        check(hit != null && generateSequence(hit) { it.parent as? View }.any { it === view } ||
            generateSequence(view) { it.parent as? View }.any { it === hit }) { "$name is under ${hit?.javaClass?.simpleName}" }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            root.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        AppDriver.settle()
        frames()
    }

    /** The screen is drawn frame by frame for [ms], as a phone does: what slides (a pager's page) moves on. */
    private fun frames(ms: Int = 600) {
        val screen = Canvas(Bitmap.createBitmap(360, 740, Bitmap.Config.ARGB_8888))
        repeat(ms / 16) {
            (AppDriver.dialog()?.window ?: AppDriver.top.window).decorView.draw(screen)
            AppDriver.pass(16)
        }
    }

    /** The view that a touch at (x, y) of [v]'s window goes to: the topmost one there that takes touches. */
    private fun target(v: View, x: Float, y: Float): View? {
        val at = IntArray(2)
        v.getLocationInWindow(at)
        if (v.visibility != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + v.width || y >= at[1] + v.height) return null
        if (v is ViewGroup) for (i in v.childCount - 1 downTo 0) target(v.getChildAt(i), x, y)?.let { return it }
        return v.takeIf { it.isClickable || it.isLongClickable }
    }
}
