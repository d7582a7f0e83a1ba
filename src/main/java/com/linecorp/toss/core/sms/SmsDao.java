/*
 * Reads the device's most recent outgoing messages through the content resolver.
 * selectLatestOutboxSms queries the SMS outbox newest first and maps a row to Sms.
 * selectLatestOutboxMmsMessage works in two steps: it finds the highest _id in the MMS outbox,
 * then queries that message's parts and takes the text of its first text/plain part. It returns
 * null when there is no outbox MMS or no text part.
 */
package com.linecorp.toss.core.sms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.cursor.CursorCallback;
import com.linecorp.toss.support.cursor.CursorDaoSupport;
import com.linecorp.toss.support.util.CollectionUtils;

import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class SmsDao extends CursorDaoSupport {

    private static final String LOG_TAG = SmsDao.class.getSimpleName();
    private static final Uri SMS_OUTBOX_URI = Uri.parse("content://sms/outbox");
    private static final String SMS_ORDER = "date DESC";

    public SmsDao(Context applicationContext) {
        super(applicationContext);
    }

    public Sms selectLatestOutboxSms() {
        Cursor cursor = contentResolver.query(SMS_OUTBOX_URI, null, null, null, SMS_ORDER);
        return getCursorTemplate().findForObject(cursor, new CursorCallback<Sms>() {

            @Override
            public Sms createObjectFrom(Cursor cursor) {
                // A null cursor maps to a null Sms rather than throwing.
                return (cursor == null) ? null : Sms.valueOf(cursor);
            }
        });
    }

    public String selectLatestOutboxMmsMessage() {
        Uri uri = Uri.parse("content://mms/outbox");
        // The sort order string also carries LIMIT 1, so the query returns only the outbox MMS
        // with the largest _id.
        Cursor cursor = contentResolver.query(uri, null, null, null, "_id DESC LIMIT 1");
        Long mmsId = getCursorTemplate().findForObject(cursor, new CursorCallback<Long>() {

            @Override
            public Long createObjectFrom(Cursor cursor) {
                return cursor.getLong(cursor.getColumnIndex("_id"));
            }
        });

        if (mmsId != null) {
            Uri partUri = Uri.parse("content://mms/part");
            String[] projection = new String[] { "mid", "_id", "ct", "_data", "text" };
            String selection = "mid=?";
            // The MMS id is bound as a selection argument to the mid column, which links each part
            // to its message.
            String[] selectionArgs = { String.valueOf(mmsId) };
            Cursor partCursor = contentResolver.query(partUri, projection, selection, selectionArgs, null);

            List<String> mmsMessages = getCursorTemplate().findForList(partCursor, new CursorCallback<String>() {

                @Override
                public String createObjectFrom(Cursor cursor) {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    String contentType = cursor.getString(cursor.getColumnIndex("ct"));

                    String message = null;
                    // Parts that are not plain text, such as images, yield null.
                    if ("text/plain".equals(contentType)) {
                        String data = cursor.getString(cursor.getColumnIndex("_data"));
                        // An empty _data column means the text is stored inline in the text
                        // column. Otherwise the content sits in a separate stream that is read by
                        // the part's id.
                        if (StringUtils.isEmpty(data)) {
                            message = cursor.getString(cursor.getColumnIndex("text"));
                        } else {
                            message = getMmsText(id);
                        }
                    }
                    return message;
                }
            });

            // findForList leaves out the null results, so this is the first text/plain part's
            // text.
            if (CollectionUtils.isNotEmpty(mmsMessages)) {
                return mmsMessages.get(0);
            }
        }

        return null;
    }

    private String getMmsText(long id) {
        Uri partURI = Uri.parse("content://mms/part/" + id);

        InputStream inputStream = null;
        try {
            inputStream = contentResolver.openInputStream(partURI);
            return IOUtils.toString(inputStream, "UTF-8");
        } catch (Exception e) {
            TossLog.w(LOG_TAG, "mms text parse error", e);
            // Any failure logs a warning and yields an empty string. That value is not null, so
            // the caller still treats it as the message text.
            return "";
        } finally {
            // closeQuietly ignores a null stream, which is the case when openInputStream itself
            // threw.
            IOUtils.closeQuietly(inputStream);
        }
    }

}
