/*
 * Carries one nullable off_day, kept as plain text rather than a date type.
 */
package com.melvonix.dhome.v2.retrofitv2

data class Room_offdays(val off_day: String?) {
}
