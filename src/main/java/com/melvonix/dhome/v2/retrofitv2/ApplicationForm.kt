/*
 * Holds only an application form's title, which may be null.
 */
package com.melvonix.dhome.v2.retrofitv2

data class ApplicationForm(
    val title: String?
)
