package com.melvonix.android.framework;

import android.app.Application;

/**
 * Application class.
 */
public class BaseApplication extends Application {
}
