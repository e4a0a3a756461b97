/*
 * Holds a start and end time as strings; only start_time can be reassigned.
 */
package com.melvonix.dhome.v2.parking.kpark.pojo

data class SeasonAccessCategory(
    var start_time: String?,
    val end_time: String?,
)
