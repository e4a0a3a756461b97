/*
 * Pairs a nullable numeric id with a nullable name.
 */
package com.melvonix.dhome.v2.createmessage

class CreateMessageObject(
                          val id: Long?,
                          val name: String?
                          )
