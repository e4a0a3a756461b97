/*
 * Wraps one page key string; reading image before it is set throws, because the backing field is
 * lateinit.
 */
package com.melvonix.dhome.v2.onboarding

class ImageModel {

    private lateinit var imageUrl: String

    var image: String
        get() = imageUrl
        set(imageUrl) {
            this.imageUrl = imageUrl
        }
}
