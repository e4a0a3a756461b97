/*
 * Keeps string settings in one SQLite table keyed by name. insertRecord upserts a value, getRecord
 * reads one, and the delete methods remove one key or every row. Callers such as
 * ListRegionActivity create an instance, use it and close it.
 */
package com.melvonix.dhome.v2.sqlite

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Key/value store of the app's own settings (selected unit, region, onboarding, ...). A key holds
 * one value; getRecord answers "" for a key that is not stored.
 */
class DBOthers(context: Context?) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE_NAME ($COLUMN_KEY TEXT PRIMARY KEY, $COLUMN_VALUE TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change drops the table, so every stored setting is lost.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }

    fun getRecord(key: String): String {
        val cursor = readableDatabase.query(TABLE_NAME, arrayOf(COLUMN_VALUE), "$COLUMN_KEY = ?", arrayOf(key), null, null, null)
        var value = ""
        if (cursor.moveToFirst()) {
            // A stored null is also returned as "", so callers cannot tell it from a missing key.
            value = cursor.getString(0) ?: ""
        }
        cursor.close()
        return value
    }

    fun insertRecord(key: String, value: String?) {
        val values = ContentValues()
        values.put(COLUMN_KEY, key)
        values.put(COLUMN_VALUE, value)
        // CONFLICT_REPLACE overwrites the row of an existing key, which keeps one value per key.
        writableDatabase.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun deleteRecord(key: String) {
        writableDatabase.delete(TABLE_NAME, "$COLUMN_KEY = ?", arrayOf(key))
    }

    fun deleteAllRecord() {
        writableDatabase.delete(TABLE_NAME, null, null)
    }

    companion object {
        private const val DATABASE_NAME = "others.db"
        /**
         * Raising this runs onUpgrade, which wipes the table.
         */
        private const val DATABASE_VERSION = 1
        private const val TABLE_NAME = "others"
        private const val COLUMN_KEY = "key"
        private const val COLUMN_VALUE = "value"
    }
}
