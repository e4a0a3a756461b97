/*
 * Carries an optional image URL for one marketplace banner.
 */
package com.melvonix.dhome.marketplace.main

class MainMarketPlaceBannerObject(val imageUrl: String?)
