/*
 * Kinds of identity returned by Identity.getIdentityType: one per concrete subclass, plus UNKNOWN.
 */
package com.melvonix.android.framework.authenticate.identity;

public enum IdentityType {
    UNKNOWN,
    USERPASS,
    PHONE,
    EMAIL
}
