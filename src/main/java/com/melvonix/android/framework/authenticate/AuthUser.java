package com.melvonix.android.framework.authenticate;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvonix.android.framework.authenticate.identity.Identity;
import com.melvonix.android.framework.authenticate.identity.IdentityDelegate;
import com.melvonix.android.framework.authenticate.identity.IdentityType;

import java.util.ArrayList;
import java.util.List;

/**
 * <h1>AuthUser</h1>
 * Represent an user who associated with {@link AuthSession}
 */
public final class AuthUser<T extends Identity> {
    /**
     * The static sCurrent below is built when this class is first used, and its constructor
     * reaches AuthFramework.shared(). Any use of AuthUser therefore has to come after
     * initializeFramework.
     */
    private AuthSession mSession;
    private Person mPerson;
    private final List<T> mIdentities = new ArrayList();

    private static AuthUser sCurrent = new AuthUser(null);

    private AuthUser(@Nullable AuthSession session) {
        mSession = session;

        loadSavedIdentities();
    }

    /**
     * Access the current {@link AuthUser}
     * @return a current {@link AuthUser}
     */
    public static AuthUser current() {
        return sCurrent;
    }

    /**
     * Always builds a new instance. The profile of the previous current user is not carried over,
     * and identities are reloaded from the delegate.
     */
    static AuthUser withSession(@Nullable AuthSession session) {
        sCurrent = new AuthUser(session);
        return sCurrent;
    }

    /**
     * Change current session of current {@link AuthUser}
     * @param session a new session to associate with current {@link AuthUser}
     */
    public static void becomeUser(@NonNull AuthSession session) {
        // setSession then compares against this very session, since withSession already installed
        // it. The session is therefore cached and the user rebuilt, but ACTION_SESSION_CHANGED is
        // not sent.
        AuthUser.withSession(session);
        AuthFramework.setSession(session);
    }

    /**
     * Access to current {@link AuthSession} of current {@link AuthUser}
     * @return a {@link AuthSession} that associated with {@link AuthUser}
     */
    public AuthSession getSession() {
        return mSession;
    }

    /**
     * Every identity operation calls this first. For an unsupported type it throws before the
     * delegate is reached, so no listener runs.
     */
    private IdentityDelegate getDelegateForIdentityType(@NonNull IdentityType type) {
        if(!AuthFramework.shared().getIdentityDelegate().isIdentityTypeSupported(type)) {
            throw new IllegalStateException("IdentityDelegate for " + type.name() + " not supported");
        }

        return AuthFramework.shared().getIdentityDelegate();
    }

    private void saveIdentities() {
        AuthFramework.shared().getIdentityDelegate().saveIdentities(mIdentities);
    }

    private void loadSavedIdentities() {
        List savedIdentities = AuthFramework.shared().getIdentityDelegate().getSavedIdentities();
        // Removing before adding makes saved entries replace any equal ones already held, keeping
        // a single copy of each.
        mIdentities.removeAll(savedIdentities);
        mIdentities.addAll(savedIdentities);
    }

    /**
     * Indicate whether current {@link AuthUser} has no {@link Identity}.
     * When current {@link AuthUser} has at least one {@link Identity}, {@link AuthUser} is not anonymous.
     * @return return true if {@link AuthUser} has no {@link Identity}
     */
    public boolean isAnonymous() {
        // An empty list is first refilled from the delegate's saved identities, so the answer
        // reflects stored identities, not only this instance.
        if(mIdentities.size() == 0) {
            mIdentities.addAll(AuthFramework.shared().getIdentityDelegate().getSavedIdentities());
        }

        return (mIdentities.size() == 0);
    }

    /**
     * Associate a {@link Person} object to current {@link AuthUser}
     */
    public void associateWith(@NonNull Person person) {
        mPerson = person;

        AuthFramework.shared().getProfileProvider().onUpdateProfile(person);
    }

    /**
     * Access the record person associated with current {@link AuthUser}
     * @return a person associated with current {@link AuthUser}
     */
    public Person getProfile() {
        return mPerson;
    }

    /**
     * Associate a {@link Identity} object to current {@link AuthUser}
     */
    public void setIdentities(List<T> identities) {
        // Entries equal to incoming ones are replaced, not duplicated. A null list changes
        // nothing, but the current list is still saved.
        if(identities != null) {
            mIdentities.removeAll(identities);
            mIdentities.addAll(identities);
        }

        saveIdentities();
    }

    /**
     * List of identities by specific {@link IdentityType}
     * @param identityType a identity type that identities associated with to return
     * @return An array of identities associated with current {@link AuthUser} by {@link IdentityType}
     */
    @NonNull
    public List<Identity> getExistingIdentities(@NonNull IdentityType identityType) {
        List<Identity> identities = new ArrayList<>();

        if(mIdentities.size() == 0) {
            mIdentities.addAll(AuthFramework.shared().getIdentityDelegate().getSavedIdentities());
        }

        // Stops at the first match, so the returned list holds at most one identity.
        for (T identity : mIdentities) {
            if(identity.getIdentityType() == identityType)
            {
                identities.add(identity);
                break;
            }
        }

        return identities;
    }
    /**
     * Create a new {@link Identity} and associated with {@link AuthUser}
     * @param identity a new identity is going to be associated with {@link AuthUser}
     * @param registerUser flag passed on to the identity delegate when adding the identity
     * @param listener a listener for that provide callback result when the identity is added
     */
    public void addIdentity(@NonNull final T identity, boolean registerUser, @Nullable final IdentityDelegate.CompletionListener listener) {
        getDelegateForIdentityType(identity.getIdentityType()).addIdentity(identity, this, registerUser, new IdentityDelegate.CompletionListener() {
            @Override
            public void onComplete(@Nullable AuthError error) {
                // The identity joins the local list and is persisted only on success. The listener
                // is called either way.
                if(error == null) {
                    mIdentities.add(identity);
                    saveIdentities();
                }

                if(listener != null) listener.onComplete(error);
            }
        });
    }

    /**
     * Activate the established Identity with the challenge sent to user when create new identity via
     * registering/create-only-identity
     * @param identity identity to be activated
     * @param challenge challenge to be sent and verified user's received challenge
     * @param listener a listener for that will provide callback results
     */
    public void activateIdentity(@NonNull final Identity identity, @NonNull String challenge, @Nullable final IdentityDelegate.CompletionListener listener) {
        getDelegateForIdentityType(identity.getIdentityType()).activateIdentity(identity, challenge, this, new IdentityDelegate.CompletionListener() {
            @Override
            public void onComplete(@Nullable AuthError error) {
                if(error == null) {
                    saveIdentities();
                }

                if(listener != null) listener.onComplete(error);
            }
        });
    }

    /**
     * Update identity to {@link AuthUser}
     * @param identity a new identity is going to associate with {@link AuthUser}
     * @param listener a listener for that provide callback result when changing
     */
    public void updateIdentity(@NonNull final Identity identity, @Nullable final IdentityDelegate.CompletionListener listener) {
        getDelegateForIdentityType(identity.getIdentityType()).updateIdentity(identity, this, new IdentityDelegate.CompletionListener() {
            @Override
            public void onComplete(@Nullable AuthError error) {
                if(error == null) {
                    saveIdentities();
                }

                if(listener != null) listener.onComplete(error);
            }
        });
    }

    /**
     * Remove an {@link Identity} from current {@link AuthUser}
     * @param identity identity to be removed from {@link AuthUser}
     */
    public void removeIdentity(@NonNull final T identity) {
        // Called only to check type support. It throws before anything is removed when the type is
        // unsupported.
        getDelegateForIdentityType(identity.getIdentityType());

        mIdentities.remove(identity);

        saveIdentities();
    }

    /**
     * Resend to user the existing challenge of an {@link Identity} (without changing or generating it).
     * @param listener a listener for that provide callback result when resending challenge is completed
     */
    public void resendChallengeForIdentity(@NonNull final T identity, @Nullable final IdentityDelegate.CompletionListener listener) {
        getDelegateForIdentityType(identity.getIdentityType()).resendChallengeForIdentity(identity, listener);
    }

    /**
     * Perform the verification of the given token without activation
     * @param identity identity to be validated when sending the provided token
     * @param token a token which will be validated with {@link Identity} to check the ability of using this token with the identity
     * @param listener the listener when verification is completed
     */
    public void verifyIdentity(@NonNull final T identity, @NonNull final String token, @Nullable final IdentityDelegate.CompletionListener listener) {
        // Set only once the delegate reports success, and reset on error.
        getDelegateForIdentityType(identity.getIdentityType()).verifyIdentity(identity, token, this, new IdentityDelegate.CompletionListener() {
            @Override
            public void onComplete(@Nullable AuthError error) {
                if(error != null) {
                    identity.verified = false;
                }

                if(error == null) {
                    identity.verified = true;
                    saveIdentities();
                }

                if(listener != null) listener.onComplete(error);
            }
        });
    }

    /**
     * Change the user's challenge and then resend
     * @param identity the identity that associated with the old challenge.
     * @param oldChallenge the user's old challenge needs to be changed.
     * @param newChallenge the new challenge for the identity. This must be valid based on your application’s rules.
     * @param resendRequired whether new challenge should be resent or not
     * @param listener the listener which provide the callback results
     */
    public void changeChallengeForIdentity(@NonNull final T identity, @NonNull String oldChallenge, @NonNull String newChallenge, boolean resendRequired, @Nullable final IdentityDelegate.CompletionListener listener) {
        getDelegateForIdentityType(identity.getIdentityType()).changeChallengeForIdentity(identity, oldChallenge, newChallenge, resendRequired, new IdentityDelegate.CompletionListener() {
            @Override
            public void onComplete(@Nullable AuthError error) {
                if(error == null) {
                    saveIdentities();
                }

                if(listener != null) listener.onComplete(error);
            }
        });
    }

    /**
     * Reset the challenge of the given identity through the identity delegate
     * @param identity the identity that will have it's challenge reset
     * @param listener the listener which provide the callback results
     */
    public void resetChallengeForIdentity(@NonNull final T identity, @Nullable final IdentityDelegate.CompletionListener listener) {
        getDelegateForIdentityType(identity.getIdentityType()).resetChallengeForIdentity(identity, listener);
    }

    /**
     * Attempt to validate a user based on the challenge of the uniquely identifying identity.
     * @param identity the identity attempting to be logged in with
     * @param loginListener the listener which provides the callback result
     */
    public void loginWithIdentity(@NonNull final T identity, @Nullable final IdentityDelegate.LoginListener loginListener) {
        getDelegateForIdentityType(identity.getIdentityType()).loginWithIdentity(identity, new IdentityDelegate.LoginListener() {
            @Override
            public void onComplete(@Nullable AuthSession session, @Nullable AuthError error) {
                // On a successful login the session is replaced with the one the delegate passes
                // back. AuthFramework is not told, so nothing is cached or
                // broadcast.
                if(error == null && session != null)
                {
                    mSession = session;
                    loadSavedIdentities();
                }

                if(loginListener != null) loginListener.onComplete(session, error);
            }
        });
    }

    /**
     * Check whether a user associated with the given identity exists or not.
     * @param identity The identity to check.
     * @param completionHandler {@code true} If a user associated with the given identity exists else {@code false} will be passed out.
     */
    public void checkUserExist(final @NonNull T identity, final @Nullable IdentityDelegate.ObjectListener<Boolean> completionHandler) {
        getDelegateForIdentityType(identity.getIdentityType()).checkUserExist(identity, new IdentityDelegate.ObjectListener<Boolean>() {
            @Override
            public void onComplete(@Nullable Boolean object, @Nullable AuthError error) {
                if(completionHandler != null) completionHandler.onComplete(object, error);
            }
        });
    }

    /**
     * Clear the current session and drop the profile and identities of this user.
     * @param listener listener callback to respond to errors while signing out.
     */
    public void logout(@Nullable final IdentityDelegate.CompletionListener listener) {
        // clearSession may install a new current AuthUser through setSession before this callback
        // resets this instance. Saving the emptied list then clears the delegate's stored
        // identities.
        AuthFramework.clearSession(new SessionProvider.CompletionListener() {
            @Override
            public void onComplete(@Nullable AuthSession session, @Nullable AuthError error) {
                mSession = null;
                mPerson = null;
                mIdentities.clear();

                saveIdentities();

                if(listener != null) listener.onComplete(error);
            }
        });
    }
}
