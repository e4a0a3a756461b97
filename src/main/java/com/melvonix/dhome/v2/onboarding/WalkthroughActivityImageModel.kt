/*
 * Holds one slide's title, body and image; image forwards to the private imageUrl.
 */
package com.melvonix.dhome.v2.onboarding

class WalkthroughActivityImageModel {
    lateinit var title: String
    lateinit var body: String
    private lateinit var imageUrl: String
    var image: String
        get() = imageUrl
        set(image) {
            imageUrl = image
        }
}
