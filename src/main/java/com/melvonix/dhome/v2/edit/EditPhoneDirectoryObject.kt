/*
 * One directory entry; uuid "header" marks section rows, all fields nullable.
 */
package com.melvonix.dhome.v2.edit

class EditPhoneDirectoryObject(var uuid: String?, var name: String?, var phone: String?, var email: String?, var category: String?)
