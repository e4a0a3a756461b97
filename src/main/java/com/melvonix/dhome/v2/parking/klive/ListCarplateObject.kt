/*
 * Holds a single nullable Resource value and defines no behavior.
 */
package com.melvonix.dhome.v2.parking.klive

import com.melvonix.dhome.v2.retrofitv2.Resource

class ListCarplateObject (
    val resource: Resource?)
