/*
 * Holds one row of the unit list: identifiers and names for the residence, unit, block and floor,
 * plus cover photo, type, staff status and permission values.
 */
package com.melvonix.dhome.v2.listunit

/**
 * The first twelve properties are mutable vars and the five permission values are read-only vals,
 * and every property is nullable. ListUnitAdapter copies them into DBOthers when the item is
 * chosen.
 */
class ListUnitObject(var uuid: String?,
                                          var residence_uuid: String?,
                                          var residence_name: String?,
                                          var unit_uuid: String?,
                                          var unit_name: String?,
                                          var block_uuid: String?,
                                          var block_name: String?,
                                          var floor_uuid: String?,
                                          var floor_name: String?,
                                          var cover_photo: String?,
                                          var type: String?,
                                          var staff_status: String?,

                                          val manage_visitors: String?,
                                          val manage_management_bills: String?,
                                          val manage_utility_bills: String?,
                                          val book_facilities: String?,
                                          val manage_household_members: String?)
