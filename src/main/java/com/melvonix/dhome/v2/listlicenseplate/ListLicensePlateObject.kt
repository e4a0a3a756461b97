/*
 * Holds one license plate record with its validity range and active state.
 */
package com.melvonix.dhome.v2.listlicenseplate

class ListLicensePlateObject(val uuid: String?, val car_plate_no: String?, val valid_from: String?, val valid_until: String?, val active_flag: Boolean?)
