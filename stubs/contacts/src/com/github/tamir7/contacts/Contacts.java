/*
 * Stand-in for Contacts (com.github.tamir7.contacts), which no registry reachable here serves.
 * The app only initializes it: the application context is kept for the queries the library
 * would answer, which the app does not make. Only the members that the app calls are here.
 */
package com.github.tamir7.contacts;

import android.content.Context;

public final class Contacts {
    private static Context context;

    private Contacts() {
    }

    public static void initialize(Context context) {
        Contacts.context = context.getApplicationContext();
    }
}
