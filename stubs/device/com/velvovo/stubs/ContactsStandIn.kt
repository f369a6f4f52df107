// Stand-in for the phone's contacts store, which Robolectric lacks: a ContentProvider for the
// contacts authority over an in-memory SQLite table of data rows. It answers the queries the app
// makes: phones (Phone.CONTENT_URI), PhoneLookup by number and a contact's data rows.
package com.velvovo.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.telephony.PhoneNumberUtils
import org.robolectric.Robolectric

class ContactsStandIn : ContentProvider() {
    private val database: SQLiteDatabase = SQLiteDatabase.create(null).apply {
        execSQL(
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER NOT NULL, " +
                "mimetype TEXT NOT NULL, display_name TEXT, data1 TEXT, data2 TEXT, data3 TEXT)",
        )
    }
    private var nextContactId = 1L

    override fun onCreate(): Boolean = true

    fun addContact(givenName: String, familyName: String, phones: List<String>, email: String = "", address: String = ""): Long {
        val contactId = nextContactId++
        val displayName = "$givenName $familyName".trim()
        fun row(mimetype: String, data1: String, data2: String? = null, data3: String? = null) {
            database.insert("data", null, ContentValues().apply {
                put("contact_id", contactId)
                put("mimetype", mimetype)
                put("display_name", displayName)
                put("data1", data1)
                put("data2", data2)
                put("data3", data3)
            })
        }
        row(StructuredName.CONTENT_ITEM_TYPE, displayName, givenName, familyName)
        phones.forEach { row(Phone.CONTENT_ITEM_TYPE, it) }
        if (email.isNotBlank()) row(Email.CONTENT_ITEM_TYPE, email)
        if (address.isNotBlank()) row(StructuredPostal.CONTENT_ITEM_TYPE, address)
        return contactId
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        val path = uri.pathSegments
        return when {
            // A null projection gives only _id and display_name here, whereas the platform
            // provider returns every PhoneLookup column.
            path.firstOrNull() == "phone_lookup" -> lookup(uri.lastPathSegment.orEmpty(), projection ?: arrayOf("_id", "display_name"))
            path == listOf("data", "phones") -> dataQuery(Phone.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder)
            path == listOf("data") -> dataQuery(null, projection, selection, selectionArgs, sortOrder)
            else -> null
        }
    }

    private fun dataQuery(mimetype: String?, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val builder = SQLiteQueryBuilder().apply { tables = "data" }
        val where = listOfNotNull(mimetype?.let { "mimetype = ?" }, selection?.let { "($it)" }).joinToString(" AND ").ifBlank { null }
        val args = listOfNotNull(mimetype) + selectionArgs.orEmpty()
        return builder.query(database, projection, where, args.toTypedArray(), null, null, sortOrder)
    }

    /** PhoneLookup rows are contacts: _id is the contact's id. */
    private fun lookup(number: String, projection: Array<String>): Cursor {
        val result = MatrixCursor(projection)
        val seen = mutableSetOf<Long>()
        dataQuery(Phone.CONTENT_ITEM_TYPE, arrayOf("contact_id", "display_name", "data1"), null, null, "_id ASC").use { cursor ->
            while (cursor.moveToNext()) {
                if (!PhoneNumberUtils.compare(number, cursor.getString(2)) || !seen.add(cursor.getLong(0))) continue
                // Columns other than the three below come back null, while the platform fills
                // PhoneLookup columns such as the lookup key and number type.
                result.addRow(projection.map { column ->
                    when (column) {
                        ContactsContract.PhoneLookup._ID -> cursor.getLong(0)
                        ContactsContract.PhoneLookup.DISPLAY_NAME -> cursor.getString(1)
                        ContactsContract.PhoneLookup.NUMBER -> cursor.getString(2)
                        else -> null
                    }
                })
            }
        }
        return result
    }

    /**
     * Null here, whereas the platform provider returns a MIME type for the contacts URIs it
     * serves.
     */
    override fun getType(uri: Uri): String? = null

    /**
     * Insert, delete and update store and change nothing here, unlike the platform provider, which
     * writes the rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    companion object {
        /** Registers the stand-in under the contacts authority of the running app. */
        fun install(): ContactsStandIn = Robolectric.setupContentProvider(ContactsStandIn::class.java, ContactsContract.AUTHORITY)
    }
}
