/*
 * Holds a non-null mutable list of ResourceVisitor, and copy() shares that same list.
 */
package com.melvonix.dhome.v2.retrofitv2

data class RetrofitResourceVisitor(val resource: MutableList<ResourceVisitor>) {
}
