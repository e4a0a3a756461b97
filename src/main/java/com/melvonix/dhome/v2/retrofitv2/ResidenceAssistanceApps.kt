/*
 * Carries a single nullable assistance app UUID string, so callers must handle null.
 */
package com.melvonix.dhome.v2.retrofitv2

data class ResidenceAssistanceApps(
    val assistance_app_uuid: String?,
)
