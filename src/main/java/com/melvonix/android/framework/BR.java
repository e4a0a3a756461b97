/*
 * Holds the data binding variable id table, here only _all with id 0.
 */
package com.melvonix.android.framework;

public class BR {
  public static final int _all = 0;
}
