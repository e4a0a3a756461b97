/*
 * Wraps one DataPOJO so the adapter reads product fields through data.
 */
package com.melvonix.dhome.marketplace.listproduct

import com.melvonix.dhome.v2.retrofitv2.DataPOJO

class ProductListObject(data: DataPOJO) {
    var data: DataPOJO
    init{
        this.data = data
    }
}
