package com.melvonix.android.framework;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melvonix.android.framework";
  public static final String BUILD_TYPE = "prod_k8s";
  public static final String FLAVOR = "kLive";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final boolean IS_OFFICE_APP = false;
}
