/*
 * Contract for controllers that can clear their cached state on reset.
 */
package com.melvonix.android.dhome.data.controller

interface DHomeController {
    fun resetController()
}
