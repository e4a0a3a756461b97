package com.melvonix.android.framework.authenticate;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * AuthFramework reads getCachedSession once in enableSessions and calls cacheSession on every
 * setSession. clearSession only continues once deleteSession invokes its listener.
 */
public interface SessionProvider {


    /**
     * A handler function which cached session is to be retrieve
     */
    @Nullable
    AuthSession getCachedSession();

    /**
     * A handler function which cached session is to be stored
     */
    void cacheSession(@NonNull AuthSession session);

    /**
     * AuthFramework installs the session only when it is non-null. The error alone does not decide
     * that.
     */
    interface CompletionListener {
        /**
         * Run when the session's provider complete handling session
         *
         * @param session The session's provider return result for session action, null if there is any error.
         * @param error error message of the handling progress, null if action is succeed
         */
        void onComplete(@Nullable AuthSession session, @Nullable AuthError error);
    }

    /**
     * A handler to delete session
     */
    void deleteSession(@NonNull CompletionListener listener);

    /**
     * A handler to create session
     */
    void createSession(@NonNull CompletionListener listener);
}
