/*
 * Holds one shared framework instance with the app context and three pluggable collaborators: a
 * session provider, a profile provider and an identity delegate, each starting as a default.
 * initializeFramework must run before the static newSession, setSession or clearSession, because
 * they dereference the shared instance directly. A new session goes from the provider's
 * createSession to setSession, which installs it on AuthUser, caches it and broadcasts locally.
 * Clearing runs deleteSession, clears the profile, broadcasts the removal, creates a fresh
 * session, installs it and only then calls the caller's listener.
 */
package com.melvonix.android.framework.authenticate;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvonix.android.framework.authenticate.identity.Identity;
import com.melvonix.android.framework.authenticate.identity.IdentityDelegate;
import com.melvonix.android.framework.authenticate.identity.IdentityType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * <h1>AuthFramework</h1>
 * Framework class to manage {@link AuthSession}, {@link Person} profile, {@link Identity}.
 */
public final class AuthFramework {
    /**
     * Sent by setSession only when the incoming session's identifier differs from the current one,
     * or when there is no current session.
     */
    public static final String ACTION_SESSION_CHANGED = "sessionChangedAction";
    /**
     * Sent by clearSession after the profile is cleared and before the replacement session is
     * created.
     */
    public static final String ACTION_SESSION_REMOVED = "sessionRemovedAction";


    /**
     * Used to obtain the LocalBroadcastManager for both session broadcasts.
     */
    private final Context mContext;
    /**
     * Starts with the default providers, so the getters return a usable object even before any
     * enable call.
     */
    private final Configuration mConfiguration = new Configuration();

    private static AuthFramework sSharedInstance;

    private AuthFramework(@NonNull Context context) {
        mContext = context;
    }

    /**
     * Initialize AuthFramework. Normally should be called on {@link android.app.Application#onCreate()}
     * @param context a context-wrapper
     * @return newly created {@link AuthFramework}
     */
    public static final AuthFramework initializeFramework(@NonNull Context context) {
        // Each call replaces the previous instance, so providers configured on the earlier
        // instance are discarded.
        sSharedInstance = new AuthFramework(context);
        return sSharedInstance;
    }

    /**
     * Object returned from the method is a shared instance of {@link AuthFramework} class
     * @return current shared instance of  {@link AuthFramework}
     */
    public static AuthFramework shared() {
        if(sSharedInstance == null)
            throw new IllegalStateException("Missed out AuthFramework.initializeFramework() method in Application.onCreate()?");

        return sSharedInstance;
    }

    /**
     * Created a new {@link AuthSession}
     * @param listener a listener for the success/failure of create session
     * @return the shared instance
     */
    public static AuthFramework newSession(@NonNull final SessionProvider.CompletionListener listener) {
        // The wrapping listener only forwards the result; the new session is not installed on
        // AuthUser here, so callers must pass it to setSession.
        sSharedInstance.mConfiguration.sessionProvider.createSession(new SessionProvider.CompletionListener() {
            @Override
            public void onComplete(@Nullable AuthSession session, @Nullable AuthError error) {
                listener.onComplete(session, error);
            }
        });
        // The shared instance is returned immediately; with an asynchronous provider, the listener
        // may run later.
        return sSharedInstance;
    }

    /**
     * Set a new session to current {@link AuthUser}
     * @param session a new session to associate with current {@link AuthUser}
     * @return the shared instance
     */
    static AuthFramework setSession(@NonNull AuthSession session) {

        // The identifiers are compared case-insensitively, so "ABC" replacing "abc" counts as the
        // same session: the session is cached again without a broadcast. In both branches,
        // AuthUser.withSession builds a new current user, so a previously associated profile is
        // not carried over.
        if(AuthUser.current().getSession() != null && AuthUser.current().getSession().getUniqueIdentifier().equalsIgnoreCase(session.getUniqueIdentifier()))
        {
            AuthUser.withSession(session);
            sSharedInstance.mConfiguration.sessionProvider.cacheSession(session);
        }
        else
        {
            AuthUser.withSession(session);
            sSharedInstance.mConfiguration.sessionProvider.cacheSession(session);
            // sendBroadcastSync runs registered receivers before returning, so listeners see the
            // new AuthUser.current() immediately.
            Intent intent = new Intent(ACTION_SESSION_CHANGED);
            LocalBroadcastManager.getInstance(sSharedInstance.mContext).sendBroadcastSync(intent);
        }
        return sSharedInstance;
    }

    /**
     * Clear current session
     * @param listener a listener for the success/failure of deleting session
     */
    public static void clearSession(@Nullable final SessionProvider.CompletionListener listener) {


        // Steps inside the callback run only after the provider reports that the deletion
        // finished.
        sSharedInstance.mConfiguration.sessionProvider.deleteSession(new SessionProvider.CompletionListener() {
            @Override
            public void onComplete(@Nullable AuthSession session, @Nullable AuthError error) {
                // The error from deleteSession is not checked, so the profile is cleared and the
                // removal is broadcast even if the deletion failed.
                sSharedInstance.mConfiguration.profileProvider.clearProfile();
                Intent intent = new Intent(ACTION_SESSION_REMOVED);
                LocalBroadcastManager.getInstance(sSharedInstance.mContext).sendBroadcastSync(intent);


                // A replacement session is created so the app keeps a session after clearing; the
                // caller's listener receives this new session and its creation error, not the
                // deletion result.
                AuthFramework.newSession(new SessionProvider.CompletionListener() {
                    @Override
                    public void onComplete(@Nullable AuthSession session, @Nullable AuthError error) {
                        if(session != null) {
                            AuthFramework.setSession(session);

                        }
                        if(listener == null)
                            return;

                        listener.onComplete(session, error);
                    }
                });
            }
        });
    }

    /**
     * Current application context
     * @return application context
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Enable session for AuthFramework, with the given {@link SessionProvider} to manage {@link AuthSession}
     * @return this
     */
    public AuthFramework enableSessions(@NonNull SessionProvider sessionProvider) {
        // Assigned before the cached session is read, so the newSession and setSession calls below
        // use this provider.
        mConfiguration.sessionProvider = sessionProvider;

        // A cached session is installed without being re-cached or broadcast; otherwise a new
        // session is created and passed through setSession, which caches it and broadcasts.
        AuthSession cachedSession = sessionProvider.getCachedSession();

        if(cachedSession != null) {
            AuthUser.withSession(cachedSession);
        } else {

            newSession(new SessionProvider.CompletionListener() {
                @Override
                public void onComplete(@Nullable AuthSession session, @Nullable AuthError error) {
                    if(session != null) {

                        setSession(session);
                    }
                }
            });
        }

        return this;
    }

    /**
     * Enable profile and allow association with {@link AuthUser}
     * @return this
     */
    public AuthFramework enableProfile(@NonNull ProfileProvider profileProvider) {
        // Because AuthUser.withSession replaces the current user, this discards any identities or
        // profile held on the previous current user, and it runs before the cached profile is
        // attached below.
        if (mConfiguration.sessionProvider instanceof DefaultSessionProvider) {
            // With the default session provider, the current user starts without a session
            AuthUser.withSession(null);
        }

        mConfiguration.profileProvider = profileProvider;

        // associateWith calls back into the profile provider's onUpdateProfile, so the provider
        // receives its own cached profile again.
        Person profile = mConfiguration.profileProvider.getCachedProfile();

        if(profile != null) {
            AuthUser.current().associateWith(profile);
        }

        return this;
    }

    /**
     * Setup an object of {@link IdentityDelegate} to handle {@link Identity}
     * @param identityDelegate identity delegate to handle identity
     * @return this
     */
    public AuthFramework handleIdentitiesWith(@NonNull IdentityDelegate identityDelegate) {
        // No types are checked here; AuthUser asks isIdentityTypeSupported before each identity
        // operation.
        mConfiguration.identityDelegate = identityDelegate;
        return this;
    }

    public ProfileProvider getProfileProvider() {
        return mConfiguration.profileProvider;
    }

    /**
     * Return the identity delegate associated with {@link AuthFramework}
     * @return the identity delegate
     */
    public IdentityDelegate getIdentityDelegate() {
        return mConfiguration.identityDelegate;
    }

    /**
     * Holds the current collaborators; each enable or handle method overwrites one field.
     */
    private static class Configuration {
        @NonNull
        private SessionProvider sessionProvider = new DefaultSessionProvider();
        @NonNull
        private ProfileProvider profileProvider = new DefaultProfileProvider();
        @NonNull
        private IdentityDelegate identityDelegate = new DefaultIdentityDelegate();
    }

    /**
     * Creates sessions synchronously with a random lowercase UUID and a null token, so
     * AuthSession.isAuthenticated returns false for them. Nothing is cached, so enableSessions
     * with this provider would create a new session on every launch.
     */
    private static class DefaultSessionProvider implements SessionProvider {

        @Override
        public void createSession(@NonNull CompletionListener listener) {
            String uuid =  UUID.randomUUID().toString();
            uuid = uuid.toLowerCase();
            listener.onComplete(new AuthSession(uuid, null), null);
        }

        @Override
        public void deleteSession(@NonNull CompletionListener listener) {
            // Reports completion with no session and no error, so clearSession always proceeds to
            // create a replacement.
            listener.onComplete(null, null);
        }

        @Override
        public void cacheSession(@Nullable AuthSession session) {

        }

        @Nullable
        @Override
        public AuthSession getCachedSession() {
            return null;
        }
    }

    /**
     * Stores nothing: no cached profile is ever returned, and updates and clears are ignored.
     */
    private static class DefaultProfileProvider implements ProfileProvider {

        @Override
        public void clearProfile() {

        }

        @Nullable
        @Override
        public Person getCachedProfile() {
            return null;
        }

        @Override
        public void onUpdateProfile(@NonNull Person person) {

        }
    }

    /**
     * Supports no identity type, so every AuthUser identity operation throws IllegalStateException
     * from getDelegateForIdentityType before reaching these methods, whose listeners are never
     * called.
     */
    private static class DefaultIdentityDelegate implements IdentityDelegate {

        @Override
        public boolean isIdentityTypeSupported(@NonNull IdentityType identityType) {
            return false;
        }

        @Override
        public void checkUserExist(@NonNull Identity identity, @NonNull ObjectListener listener) {

        }

        @Override
        public void updateIdentity(@NonNull Identity identity, @NonNull AuthUser user, @Nullable CompletionListener listener) {
        }

        @Override
        public void addIdentity(@NonNull Identity identity, @NonNull AuthUser user, boolean createUserToDb, @Nullable CompletionListener listener) {

        }

        @Override
        public void activateIdentity(@NonNull Identity identity, @NonNull String token, @NonNull AuthUser user, @NonNull CompletionListener listener) {

        }

        @Override
        public void verifyIdentity(@NonNull Identity identity,@NonNull String token,@NonNull AuthUser user, @Nullable CompletionListener completionHandler) {

        }

        @Override
        public void resendChallengeForIdentity(@NonNull Identity identity, @Nullable CompletionListener completionHandler) {

        }
        @Override
        public void resetChallengeForIdentity(@NonNull Identity identity, @Nullable CompletionListener completionHandler) {

        }
        @Override
        public void changeChallengeForIdentity(@NonNull Identity identity, @NonNull String oldChallenge, @NonNull String newChallenge, boolean skipVerification, @Nullable CompletionListener completionHandler) {

        }
        @Override
        public void loginWithIdentity(@NonNull Identity identity, @Nullable LoginListener loginListener) {

        }
        @Override
        public void saveIdentities(List identities) {

        }
        @Override
        public List<Identity> getSavedIdentities() {
            // A new empty list each time, so a new AuthUser starts with no identities and
            // isAnonymous returns true.
            return new ArrayList<>();
        }
    }

}
