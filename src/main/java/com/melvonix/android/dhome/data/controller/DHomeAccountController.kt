/*
 * Holds the signed-in user's profile and wraps email login, the user-exists check and the push
 * subscription. init reads the current profile once, and loginWithEmail reads it again after each
 * login callback. In both places the profile is wrapped only when it is an OrchestraProfile. Since
 * profile is lateinit, updateNotificationSubscriptions throws if no profile was ever set.
 * resetController does nothing.
 */
package com.melvonix.android.dhome.data.controller

import android.content.Context

import com.melvonix.android.dhome.data.model.UserProfile
import com.melvonix.android.framework.authenticate.AuthError
import com.melvonix.android.framework.authenticate.AuthSession
import com.melvonix.android.framework.authenticate.AuthUser
import com.melvonix.android.framework.authenticate.identity.IdentityDelegate
import com.melvonix.android.framework.authenticate.identity.IdentityType
import com.melvonix.android.framework.orchestra.identity.OrchestraIdentity
import com.melvonix.android.framework.orchestra.identity.OrchestraProfile
import com.melvonix.android.framework.orchestra.installation.Installation
import com.melvonix.android.framework.orchestra.installation.Subscription

object DHomeAccountController : DHomeController {

    // Variables
    const val SELECTED_MEMBERSHIP_KEY = "SELECTED_MEMBERSHIP"

    /**
     * Assigned only from an OrchestraProfile, in init or after login; stays uninitialised
     * otherwise.
     */
    lateinit var profile: UserProfile

    // Init
    init {
        val profile = AuthUser.current().profile
        if(profile != null && profile is OrchestraProfile) {
            this.profile = UserProfile(profile)
        }
    }

    // Authentication
    fun loginWithEmail(email: String, password: String, listener: IdentityDelegate.LoginListener) {
        val identity = OrchestraIdentity(IdentityType.USERPASS, email, password)
        // The profile is refreshed before the caller's listener runs, whether or not the login
        // failed, so listeners can read the new profile.
        AuthUser.current().loginWithIdentity(identity, object : IdentityDelegate.LoginListener {
            override fun onComplete(session: AuthSession?, error: AuthError?) {
                val profile = AuthUser.current().profile
                if(profile != null && profile is OrchestraProfile) {
                    this@DHomeAccountController.profile = UserProfile(profile)
                }
                listener.onComplete(session, error)
            }
        })
    }

    fun checkUserExist(email: String, listener: IdentityDelegate.ObjectListener<Boolean>) {
        // The identity is built from the email alone, with no password.
        val identity = OrchestraIdentity(IdentityType.USERPASS, email)
        AuthUser.current().checkUserExist(identity, listener)
    }

    // Push Notification
    fun updateNotificationSubscriptions(context: Context) {
        // Initialise
        val subscriptions = arrayListOf<Subscription>()
        // Add
        val uuid = profile.uuid
        // One subscription, to user_profiles for the current profile's uuid, read at call time.
        subscriptions.add(Subscription("user_profiles", uuid))
        // Submit
        subscriptions.forEach { subscription ->
            Installation.current(context).subscribeTo(context, subscription)
        }
    }

    // Reset
    override fun resetController() {

    }
}
