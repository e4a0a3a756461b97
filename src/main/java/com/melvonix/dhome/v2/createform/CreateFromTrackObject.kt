/*
 * One track entry; date holds the UTC text the adapter parses.
 */
package com.melvonix.dhome.v2.createform

class CreateFromTrackObject(var id : String, var name : String, var date: String, var status:String, var millis : Long)
