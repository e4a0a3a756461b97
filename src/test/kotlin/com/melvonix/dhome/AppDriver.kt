package com.melvonix.dhome

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.melvonix.android.framework.authenticate.AuthFramework
import com.melvonix.android.framework.authenticate.AuthSession
import com.melvonix.android.framework.authenticate.AuthUser
import com.melvonix.android.framework.authenticate.ProfileProvider
import com.melvonix.android.framework.authenticate.SessionProvider
import com.google.android.material.tabs.TabLayout
import com.melvonix.dhome.userprofile.LoginActivity
import com.melvonix.dhome.v2.dashboard.DashboardActivity
import com.melvonix.dhome.v2.onboarding.OnboardingActivity
import com.melvonix.dhome.v2.utils.calendar.CalendarDayAdapter
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.time.Duration
import java.util.Calendar

/**
 * Drives the app the way a user does: it plays the host's part of the activity stack (what an
 * activity starts is created on top; what finishes is destroyed and hands its result to the one
 * below, which resumes), and it types and taps on the screen that is on top.
 */
object AppDriver {
    private class Entry(val controller: ActivityController<out Activity>, val requestCode: Int) {
        val activity: Activity get() = controller.get()
        var resumed = true
        var finishingSince = 0L
    }

    class TimedOut(message: String) : IllegalStateException(message)

    private val stack = ArrayList<Entry>()
    private val trace = System.getenv("DRIVER_TRACE") != null

    /** Intents that no activity of the app answers (dialer, browser, store ...), oldest first. */
    val externalIntents = ArrayList<Intent>()

    /** The screens open now, bottom first. */
    val activities: List<Activity> get() = stack.map { it.activity }

    /** The screen on top. */
    val top: Activity get() = stack.last().activity

    /** Starts the program: the launcher activity, and what it opens. Returns the screen on top. */
    fun launch(): Activity {
        // A program start is a new process: the app's flags that an earlier test in this JVM left set go back to
        // their defaults (the one that lets a sign-out restart the app re-arms only 2 s after a sign-out).
        // The signed-in user is what the stored session and profile say (none after a test's reset), as at a
        // process start, not what an earlier test left in memory.
        val configuration = field(AuthFramework.shared(), "mConfiguration")!!
        val session = (field(configuration, "sessionProvider") as SessionProvider).cachedSession
        AuthUser::class.java.getDeclaredMethod("withSession", AuthSession::class.java).apply { isAccessible = true }.invoke(null, session)
        (field(configuration, "profileProvider") as ProfileProvider).cachedProfile?.let { AuthUser.current().associateWith(it) }
        DHomeBaseActivity.newLaunch = false
        DHomeBaseActivity.connectedToNetwork = true
        DHomeBaseActivity.requiresUpdate = false
        LoginActivity.autoLogin = false
        // The storage as on a phone: the public folders (Download ...) lie in the external storage (Robolectric keeps
        // them apart), and FileProvider maps this test's folders, not the ones it cached for an earlier test.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // The screens an earlier test left open are closed, so that they stop hearing the app's broadcasts.
        stack.forEach { runCatching { close(it) } }
        stack.clear()
        externalIntents.clear()
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).clearNextStartedActivities()
        open(Intent(ApplicationProvider.getApplicationContext(), LaunchActivity::class.java), -1)
        settle()
        return top
    }

    /** Launches the program and follows it to the sign-in screen (walking through the onboarding pages). */
    fun toLogin(): LoginActivity {
        launch()
        waitFor { it is LoginActivity || it is OnboardingActivity }
        if (top is OnboardingActivity) finishOnboarding()
        return waitFor()
    }

    /** Taps Next through the onboarding pages until Done closes them. */
    fun finishOnboarding() {
        val onboarding = top as OnboardingActivity
        while (!onboarding.isFinishing) click(onboarding.findViewById(R.id.nextButton))
        settle()
    }

    /** Picks [region] ("Malaysia", "Indonesia", "Vietnam") through the region list of the top screen's regionFrameLayout. */
    fun pickRegion(region: String) {
        val screen = top
        click(screen.findViewById(R.id.regionFrameLayout))
        waitFor { it !== screen }
        clickText(region)
        waitFor { it === screen }
    }

    /** Fills the sign-in form (region picked through the region list when [region] is given) and taps Sign in. */
    fun submitLogin(identity: String, password: String, region: String? = "Malaysia") {
        val login = top as LoginActivity
        if (region != null) pickRegion(region)
        type(R.id.emailOrPhoneTextInput, identity)
        type(R.id.passwordTextInput, password)
        click(login.findViewById(R.id.loginButton))
    }

    /**
     * From the program's start: signs [identity] in through the sign-in screen, follows the screens
     * that come next (unit pick) and returns the dashboard once its home page shows the residence.
     * The default is the seed resident's phone number, typed after the default country code +60.
     */
    fun signIn(identity: String = Resident.PHONE.removePrefix("60"), password: String = Resident.PASSWORD, region: String? = "Malaysia"): DashboardActivity {
        toLogin()
        submitLogin(identity, password, region)
        return dashboard()
    }

    /** Waits until the dashboard is on top and its home page has loaded the residence (tiles shown). */
    fun dashboard(): DashboardActivity {
        val dashboard = waitFor<DashboardActivity>(20_000)
        settleUntil(20_000) {
            top === dashboard && find(dashboard.window.decorView) {
                (it.id == R.id.menuTextView1 && shown(it) && !(it as TextView).text.isNullOrEmpty()) || (it.id == R.id.menu_empty_page_view && shown(it))
            } != null
        }
        return dashboard
    }

    /** Taps the dashboard tab "Home", "Mart" or "Account". */
    fun openTab(name: String) {
        val d = top as DashboardActivity
        click(d.findViewById(when (name) { "Home" -> R.id.homeTab; "Mart" -> R.id.martTab; else -> R.id.accountTab }))
    }

    /** Taps the shown view whose text is [text] (a tile, a row, a button, an item of a list) and returns the screen on top afterwards. */
    fun open(text: String): Activity {
        clickText(text)
        return top
    }

    /**
     * Taps the shown view whose text is [text], on the dialog in front if one shows it, else on the top screen;
     * waits up to [timeoutMs] for it to appear (a list filled by a reply).
     */
    fun clickText(text: String, timeoutMs: Long = 30_000) = click(viewWithText(text, timeoutMs))

    /** The shown view whose text is [text], on the dialog in front if one shows it, else on the top screen, once it appears. */
    fun viewWithText(text: String, timeoutMs: Long = 30_000): View {
        var view: View? = null
        try {
            settleUntil(timeoutMs) {
                view = listOfNotNull(dialog()?.window?.decorView, top.window.decorView)
                    .firstNotNullOfOrNull { root -> find(root) { it is TextView && it.text?.toString() == text && shown(it) } }
                view != null
            }
        } catch (e: TimedOut) {
            throw TimedOut("no view shows \"$text\" on ${top.javaClass.simpleName}: ${texts()} ${dialogText()}")
        }
        return view!!
    }

    /** Taps the view [id] of the dialog in front. */
    fun clickInDialog(id: Int) = click(dialog()!!.findViewById(id))

    /** Taps [view] (or its nearest ancestor that listens to taps) and lets the app react. */
    fun click(view: View) {
        var v: View? = view
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        (v ?: view).performClick()
        settle()
    }

    /**
     * In the calendar dialog in front, as a user picks: the day of each of [times] (a start, then an end where the
     * calendar takes a range), each one's time on the clock of its row (AM/PM tab, hour, minute, Done), then Done.
     */
    fun pickInCalendar(vararg times: Calendar) {
        val dialog = dialog()!!
        val days = dialog.findViewById<RecyclerView>(R.id.dayRecyclerView)
        for (t in times) {
            while (CalendarDayAdapter.viewYear * 12 + CalendarDayAdapter.viewMonth - 1 < t[Calendar.YEAR] * 12 + t[Calendar.MONTH])
                click(dialog.findViewById(io.dhome.android.R.id.nextImageView))
            val day = (0 until days.childCount).map { days.getChildAt(it) }
                .single { it.findViewById<TextView>(R.id.dayLabel).text == t[Calendar.DAY_OF_MONTH].toString() }
            click(day.findViewById(R.id.viewFrameLayout))
        }
        times.forEachIndexed { i, t ->
            click(dialog.findViewById(if (i == 0) R.id.calendarStartLinearLayout else R.id.calendarEndLinearLayout))
            dialog.findViewById<TabLayout>(io.dhome.android.R.id.tabLayout).getTabAt(t[Calendar.AM_PM])!!.select()
            // the value a finger's scroll leaves on each picker, told to its listener
            val scroll = NumberPicker::class.java.getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java).apply { isAccessible = true }
            scroll.invoke(dialog.findViewById(R.id.hourPicker), t[Calendar.HOUR], true)
            scroll.invoke(dialog.findViewById(R.id.minPicker), t[Calendar.MINUTE], true)
            click(dialog.findViewById(R.id.doneTimeTextView))
            val row = dialog.findViewById<TextView>(if (i == 0) R.id.calendarStartTime else R.id.calendarEndTime).text
            check(row == java.text.SimpleDateFormat("hh:mm aa", java.util.Locale.US).format(t.time).lowercase()) { "the calendar's row shows $row" }
        }
        click(dialog.findViewById(R.id.doneTextView))
    }

    /** Types [text] into the field [id] of the top screen. */
    fun type(id: Int, text: String) {
        top.findViewById<EditText>(id).setText(text)
        settle()
    }

    /** The user waits [ms] milliseconds: the app's clock moves on and what became due runs. */
    fun pass(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        settle()
    }

    /** Presses back on the top screen. */
    fun back() {
        top.onBackPressed()
        settle()
    }

    /** The dialog in front now, if any. */
    fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    /** The texts the dialog in front shows (title, message, buttons), or "" when none shows. */
    fun dialogText(): String = dialog()?.window?.decorView?.let { texts(it).joinToString(" | ") } ?: ""

    /** The texts shown on the top screen. */
    fun texts(root: View = top.window.decorView): List<String> = when {
        !shown(root) -> listOf()
        root is TextView -> listOfNotNull(root.text?.toString()?.ifBlank { null })
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> listOf()
    }

    /** Settles until the top screen is a [T], and returns it. */
    inline fun <reified T : Activity> waitFor(timeoutMs: Long = 30_000): T =
        waitFor(timeoutMs) { it is T } as T

    /** Settles until the top screen matches [cond], and returns it. */
    fun waitFor(timeoutMs: Long = 30_000, cond: (Activity) -> Boolean): Activity {
        settleUntil(timeoutMs) { stack.isNotEmpty() && cond(top) }
        return top
    }

    /** Settles (replies arrive, screens open and close) until [done] holds. */
    fun settleUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            settle()
            if (done()) return
            if (System.currentTimeMillis() >= end) throw TimedOut("timed out; top is ${stack.lastOrNull()?.activity?.javaClass?.simpleName}: ${if (stack.isEmpty()) "" else texts()}")
            Thread.sleep(10)
            // The app's clock goes on as well (its delayed tasks become due).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    /** Runs what is due on the main looper and plays the host's part for what it started and finished. */
    fun settle() {
        val instrumentation = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        var changed = true
        while (changed) {
            changed = false
            shadowOf(Looper.getMainLooper()).idle()
            val started = generateSequence { instrumentation.nextStartedActivity }.toList().reversed()
            val requestCodes = java.util.IdentityHashMap<Intent, Int>()
            if (stack.isNotEmpty()) generateSequence { shadowOf(top).nextStartedActivityForResult }.forEach { requestCodes[it.intent] = it.requestCode }
            for (intent in started) {
                changed = true
                open(intent, requestCodes[intent] ?: -1)
            }
            for (i in stack.indices.reversed()) {
                val entry = stack[i]
                if (!entry.activity.isFinishing && !entry.activity.isDestroyed) continue
                if (stack.size == 1 && !entry.activity.isDestroyed) {
                    // The last screen of the app closing: as on a device it is paused at once but stopped and
                    // destroyed only when the home screen shows, a moment later; until then it still hears
                    // broadcasts (a sign-out's session removal) and may open a screen.
                    if (entry.resumed) {
                        entry.controller.pause()
                        entry.resumed = false
                        entry.finishingSince = System.currentTimeMillis()
                    }
                    if (System.currentTimeMillis() - entry.finishingSince < 1_000) continue
                }
                changed = true
                if (trace) println("[driver] finished ${entry.activity.javaClass.simpleName}")
                val wasTop = i == stack.size - 1
                stack.removeAt(i)
                close(entry)
                if (wasTop && stack.isNotEmpty()) {
                    val below = stack.last()
                    if (entry.requestCode >= 0) {
                        val shadow = shadowOf(entry.activity)
                        shadowOf(below.activity).callOnActivityResult(entry.requestCode, shadow.resultCode, shadow.resultIntent)
                    }
                    if (!below.resumed && !below.activity.isFinishing) {
                        below.controller.restart().start().resume()
                        below.resumed = true
                    }
                }
            }
        }
    }

    private fun open(intent: Intent, requestCode: Int) {
        val cls = try {
            intent.component?.className?.let { Class.forName(it) }
        } catch (e: ClassNotFoundException) {
            null
        }
        if (cls == null || !Activity::class.java.isAssignableFrom(cls)) {
            externalIntents.add(intent)
            return
        }
        val singleTop = intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            while (stack.isNotEmpty()) close(stack.removeAt(stack.size - 1))
        } else if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            val at = stack.indexOfLast { it.activity.javaClass == cls && !it.activity.isFinishing }
            if (at >= 0) while (stack.size > (if (singleTop) at + 1 else at)) close(stack.removeAt(stack.size - 1))
        }
        // SINGLE_TOP: the screen already on top gets the intent (onNewIntent) instead of a second copy.
        val current = stack.lastOrNull()
        if (singleTop && current != null && current.activity.javaClass == cls && !current.activity.isFinishing) {
            if (trace) println("[driver] new intent to ${cls.simpleName}")
            current.controller.newIntent(intent)
            if (!current.resumed) {
                current.controller.restart().start().resume()
                current.resumed = true
            }
            return
        }
        stack.lastOrNull()?.let { prev ->
            if (prev.resumed && !prev.activity.isFinishing) {
                prev.controller.pause()
                prev.resumed = false
            }
        }
        if (trace) println("[driver] open ${cls.simpleName} over ${stack.map { it.activity.javaClass.simpleName }}")
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(cls as Class<Activity>, intent)
        stack.add(Entry(controller, requestCode))
        controller.setup()
        if (stack.size > 1) {
            val prev = stack[stack.size - 2]
            if (!prev.activity.isFinishing && !prev.activity.isDestroyed) prev.controller.stop()
        }
    }

    private fun close(entry: Entry) {
        if (entry.activity.isDestroyed) return
        if (entry.resumed) entry.controller.pause()
        entry.controller.stop().destroy()
    }

    private fun field(owner: Any, name: String): Any? =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    private fun shown(v: View): Boolean {
        var x: View? = v
        while (x != null) {
            if (x.visibility != View.VISIBLE) return false
            x = x.parent as? View
        }
        return true
    }

    private fun find(root: View, match: (View) -> Boolean): View? {
        if (match(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), match)?.let { return it }
        return null
    }
}
