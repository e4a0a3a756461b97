/*
 * Holds five nullable strings for migration state, token status and two tokens.
 */
package com.melvonix.dhome.v2.retrofitv2

data class Profile(
    val should_migrate: String?,
    val ums_token_status: String?,
    val migration_status: String?,
    val kb_token: String?,
    val kb_refresh_token: String?,
)
