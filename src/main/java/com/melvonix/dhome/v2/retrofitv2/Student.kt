/*
 * Holds a student's identifier, name and year name, each nullable.
 */
package com.melvonix.dhome.v2.retrofitv2

data class Student(
    val uuid: String?,
    val name: String?,
    val year_name: String?,
)
