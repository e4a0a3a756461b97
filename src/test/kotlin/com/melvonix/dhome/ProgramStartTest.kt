package com.melvonix.dhome

import com.melvonix.dhome.userprofile.LoginActivity
import com.melvonix.dhome.v2.dashboard.DashboardActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The program's start: the sign-in without a session, the dashboard of the seeded residence with one. */
@RunWith(AppTestRunner::class)
class ProgramStartTest {
    @Test
    fun withoutASessionTheProgramStartsAtTheSignIn() {
        // on a first run the onboarding pages stand over the sign-in
        AppDriver.launch()
        assertTrue(AppDriver.activities.any { it is LoginActivity })
    }

    @Test
    fun withASessionItStartsAtTheDashboardOfTheSeededResidence() {
        AppDriver.signIn()
        AppDriver.launch()
        assertTrue(AppDriver.dashboard() is DashboardActivity)
        assertTrue(AppDriver.texts().toString(), AppDriver.texts().any { it.contains("Maple Court") })
    }
}
