/*
 * Holds one marketplace record: a mutable id plus four nullable lists of categories, recent items
 * and banners, any of which may be absent.
 */
package com.melvonix.dhome.marketplace.main

import com.melvonix.dhome.v2.retrofitv2.DataPOJO
import com.melvonix.dhome.v2.retrofitv2.MarketPlacePOJOArray
import com.melvonix.dhome.v2.retrofitv2.Resource

class MainMarketPlaceObject (
        var id: String,
        var category: ArrayList<Resource>?,
        var category2: ArrayList<DataPOJO>?,
        var recent: ArrayList<MarketPlacePOJOArray>?,
        var banner: ArrayList<MainMarketPlaceBannerObject>?
)
