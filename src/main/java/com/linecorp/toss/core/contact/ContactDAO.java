/*
 * Reads phone-number rows from the Android contacts provider and turns each row into a local
 * Contact carrying its PhoneNumber. findAllPhoneNumberContacts lists every number sorted by the
 * primary sort key, while search narrows the rows to a name through the provider's filter URI.
 * Both pass the cursor to the inherited cursor template, together with a callback that converts
 * the current row.
 */
package com.linecorp.toss.core.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.linecorp.toss.support.cursor.CursorCallback;
import com.linecorp.toss.support.cursor.CursorDaoSupport;

import java.util.List;

import org.apache.commons.lang3.BooleanUtils;

public class ContactDAO extends CursorDaoSupport {

	private static final Uri PHONE_CONTENT_URI = Phone.CONTENT_URI;

	private static final Uri PHONE_SEARCH_URI = Phone.CONTENT_FILTER_URI;

	/**
	 * The column order is fixed because both callbacks read by index 0 to 7, so reordering or
	 * inserting a column shifts every read.
	 */
	private static final String[] PHONE_PROJECTION = new String[] {
		Phone._ID,
		Phone.CONTACT_ID,
		Phone.DISPLAY_NAME,
		Phone.PHOTO_THUMBNAIL_URI,
		Phone.STARRED,
		Phone.NUMBER,
		Phone.TYPE,
		Phone.IS_PRIMARY,
	};
	private static final String CONTACT_SORT_ORDER;

	static {
		CONTACT_SORT_ORDER = Phone.SORT_KEY_PRIMARY;
	}

	public ContactDAO(Context context) {
		super(context);
	}

	/**
	 * There is no selection, so every phone row comes back; a person with two numbers yields two
	 * Contacts, which differ under equals because their PhoneNumbers have different ids.
	 */
	public List<Contact> findAllPhoneNumberContacts() {
		Cursor cursor = this.contentResolver.query(PHONE_CONTENT_URI,
				PHONE_PROJECTION,
				null, 
				null, 
				CONTACT_SORT_ORDER);

		return super.getCursorTemplate().findForList(cursor, new CursorCallback<Contact>() {
			@Override
			public Contact createObjectFrom(Cursor cursor) {
				long phoneNumberId = cursor.getLong(0);
				long contactId = cursor.getLong(1);
				String name = cursor.getString(2);
				String photoThumbnailUri = cursor.getString(3);
				// Starred and primary are stored as ints; toBoolean maps 0 to false and any other
				// value to true.
				boolean starred = BooleanUtils.toBoolean(cursor.getInt(4));
				String phoneNumber = cursor.getString(5);
				int phoneType = cursor.getInt(6);
				boolean primary = BooleanUtils.toBoolean(cursor.getInt(7));

				// The display name is passed as userKey, so Contacts from this DAO use the name as
				// both key and display name.
				return Contact.valueOfLocal(contactId, name, photoThumbnailUri, starred,
                                            new Contact.PhoneNumber(phoneNumberId, contactId,
                                                                    phoneNumber, phoneType, primary));							
			}
		});		

	}

    /**
     * Uses the resolver passed in rather than the inherited one, and gives no sort order, so rows
     * come back in whatever order the provider returns.
     */
    public List<Contact> search(ContentResolver contentResolver,String name) {
        // Uri.encode escapes the name so characters such as "/" or spaces stay inside one path
        // segment instead of changing the URI.
        Uri filterUri = Uri.withAppendedPath(PHONE_SEARCH_URI, Uri.encode(name));
        Cursor cursor = contentResolver.query(
                                   filterUri,
                                   PHONE_PROJECTION,
                                   null, 
                                   null, 
                                   null);

        return super.getCursorTemplate()
                            .findForList(cursor, new CursorCallback<Contact>() {
            @Override
            public Contact createObjectFrom(Cursor cursor) {
                long phoneNumberId = cursor.getLong(0);
                long contactId = cursor.getLong(1);
                String name = cursor.getString(2);
                String photoThumbnailUri = cursor.getString(3);
                boolean starred = BooleanUtils.toBoolean(cursor.getInt(4));
                String phoneNumber = cursor.getString(5);
                int phoneType = cursor.getInt(6);
                boolean primary = BooleanUtils.toBoolean(cursor.getInt(7));
                            
                return Contact.valueOfLocal(contactId, name, photoThumbnailUri, starred,
                                            new Contact.PhoneNumber(phoneNumberId, contactId,
                                                                    phoneNumber, phoneType, primary));                       
            }
        });     

    }

}
