package com.melvonix.dhome.v2.sqlite

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Recent visitors of each unit: one row per visitor key, holding the visitor as a JSON string in
 * the column "value" and the day it was saved as yyyyMMdd.
 */
class DBRepeat(context: Context?) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE_NAME ($COLUMN_KEY TEXT PRIMARY KEY, $COLUMN_VALUE TEXT, $COLUMN_DATE TEXT, $COLUMN_UNIT TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }

    /**
     * The unit's visitors, the most recently saved first. The caller reads the column "value".
     */
    fun getAllRecord(unit: String?): Cursor {
        return readableDatabase.query(TABLE_NAME, arrayOf(COLUMN_KEY, COLUMN_VALUE, COLUMN_DATE), "$COLUMN_UNIT = ?",
            arrayOf(unit ?: ""), null, null, "$COLUMN_DATE DESC")
    }

    fun insertRecord(key: String, value: String?, date: String, unit: String?) {
        val values = ContentValues()
        values.put(COLUMN_KEY, key)
        values.put(COLUMN_VALUE, value)
        values.put(COLUMN_DATE, date)
        values.put(COLUMN_UNIT, unit ?: "")
        writableDatabase.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun deleteRecord(key: String) {
        writableDatabase.delete(TABLE_NAME, "$COLUMN_KEY = ?", arrayOf(key))
    }

    /**
     * Removes the rows saved before the given day (yyyyMMdd).
     */
    fun deleteRecordWhere(date: String) {
        writableDatabase.delete(TABLE_NAME, "$COLUMN_DATE < ?", arrayOf(date))
    }

    companion object {
        private const val DATABASE_NAME = "repeat.db"
        private const val DATABASE_VERSION = 1
        private const val TABLE_NAME = "repeat"
        private const val COLUMN_KEY = "key"
        private const val COLUMN_VALUE = "value"
        private const val COLUMN_DATE = "date"
        private const val COLUMN_UNIT = "unit"
    }
}
