/*
 * Wraps one ticket's Data record as a single row for TicketAdapter.
 */
package com.melvonix.dhome.v2.parking.klive

import com.melvonix.dhome.v2.retrofitv2.Data

class TicketObject(val data: Data?)
