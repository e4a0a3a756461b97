/*
 * Wraps a non-null list of DataVisitor items in one value object.
 */
package com.melvonix.dhome.v2.retrofitv2

data class RetrofitDataVisitor(val data: List<DataVisitor>)
