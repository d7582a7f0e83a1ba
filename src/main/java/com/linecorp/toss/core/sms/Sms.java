/*
 * Immutable value for one SMS row, holding its id, address, date, body and raw type code, built
 * either directly or from the current row of a message cursor.
 */
package com.linecorp.toss.core.sms;

import android.database.Cursor;

import com.linecorp.toss.support.ObjectSupport;

public class Sms extends ObjectSupport {

    private static final String ID_COLUMN_NAME = "_id";
    private static final String ADDRESS_COLUMN_NAME = "address";
    private static final String DATE_COLUMN_NAME = "date";
    private static final String BODY_COLUMN_NAME = "body";
    private static final String TYPE_COLUMN_NAME = "type";

    private final long id;
    private final String address;
    private final long dateInMs;
    private final String message;
    private final int type;

    public Sms(long id, String address, long dateInMs, String message, int type) {
        super();
        this.id = id;
        this.address = address;
        this.dateInMs = dateInMs;
        this.message = message;
        this.type = type;
    }

    /**
     * The cursor must already be positioned on a row. Each column is looked up by name, so the
     * column order of the query does not matter, but all five named columns must be present.
     */
    public static Sms valueOf(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex(ID_COLUMN_NAME));
        String address = cursor.getString(cursor.getColumnIndex(ADDRESS_COLUMN_NAME));
        // The row's date column is stored unconverted as dateInMs.
        long date = cursor.getLong(cursor.getColumnIndex(DATE_COLUMN_NAME));
        String message = cursor.getString(cursor.getColumnIndex(BODY_COLUMN_NAME));
        // The type is kept as the raw integer from the provider; it is not mapped to any enum.
        int smsType = cursor.getInt(cursor.getColumnIndex(TYPE_COLUMN_NAME));

        return new Sms(id, address, date, message, smsType);
    }

    public long getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public long getDateInMs() {
        return dateInMs;
    }

    public String getMessage() {
        return message;
    }

    public int getType() {
        return type;
    }
}
