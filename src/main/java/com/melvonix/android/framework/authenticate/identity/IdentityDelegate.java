/*
 * Contract for a backend that runs account operations for one Identity subtype T. Apart from the
 * synchronous support check and the saved-identity list, each operation returns nothing. Each
 * reports its outcome through one of three nested callbacks, and each callback carries a nullable
 * AuthError.
 */
package com.melvonix.android.framework.authenticate.identity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvonix.android.framework.authenticate.AuthError;
import com.melvonix.android.framework.authenticate.AuthSession;
import com.melvonix.android.framework.authenticate.AuthUser;

import java.util.List;

public interface IdentityDelegate<T extends  Identity> {

    /**
     * Callback for operations whose only result is success or an error.
     */
    interface CompletionListener {
        void onComplete(@Nullable AuthError error);
    }
    /**
     * Callback for login, delivering the resulting session and an error, either of which may be
     * null.
     */
    interface LoginListener {
        void onComplete(@Nullable AuthSession session, @Nullable AuthError error);
    }

    /**
     * Generic callback for operations that produce a value, such as the Boolean from
     * checkUserExist.
     */
    interface ObjectListener<R> {
        void onComplete(@Nullable R object, @Nullable AuthError error);
    }

    /**
     * Lets callers ask whether this delegate handles a given IdentityType before passing it an
     * identity.
     */
    boolean isIdentityTypeSupported(@NonNull IdentityType identityType);

    void addIdentity(@NonNull T identity,
                     @NonNull AuthUser user,
                     boolean onDevice,
                     @NonNull CompletionListener listener);

    void updateIdentity(@NonNull T identity,
                        @NonNull AuthUser user,
                        @NonNull CompletionListener listener);

    void loginWithIdentity(@NonNull T identity,
                           @NonNull LoginListener listener);

    void resendChallengeForIdentity(@NonNull T identity,
                                    @NonNull CompletionListener listener);

    /**
     * Requires the current challenge as well as the new one, plus the same onDevice flag that
     * addIdentity takes.
     */
    void changeChallengeForIdentity(@NonNull T identity,
                                    @NonNull String currentChallenge,
                                    @NonNull String newChallenge,
                                    boolean onDevice,
                                    @NonNull CompletionListener listener);

    void verifyIdentity(@NonNull T identity,
                        @NonNull String verificationCode,
                        @NonNull AuthUser user,
                        @NonNull CompletionListener listener);

    void activateIdentity(@NonNull T identity,
                          @NonNull String activationCode,
                          @NonNull AuthUser user,
                          @NonNull CompletionListener listener);

    @NonNull
    List<T> getSavedIdentities();
    void saveIdentities(List<T> identities);

    void resetChallengeForIdentity(@NonNull T identity,
                                   @NonNull CompletionListener listener);

    void checkUserExist(@NonNull T identity,
                        @NonNull ObjectListener<Boolean> listener);

}
