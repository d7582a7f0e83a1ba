/*
 * Stands in for the device's contacts provider (authority "com.android.contacts",
 * android.provider.ContactsContract): the phone rows, the phone filter and the contact photos the
 * app reads, from contacts handed to it with addContact.
 */
package devicestub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.Locale;

/**
 * Keeps the contacts in an in-memory SQLite table, one row per phone number. The contacts come from
 * {@link #addContact(String, String, byte[])}, called by tests and the start once the provider is
 * registered.
 */
public class ContactsProvider extends ContentProvider {

    private static final int PHONES = 1;
    private static final int PHONES_FILTER = 2;
    private static final int CONTACT_PHOTO = 3;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        URI_MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones/filter", PHONES_FILTER);
        URI_MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones/filter/*", PHONES_FILTER);
        URI_MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/" + Contacts.Photo.CONTENT_DIRECTORY,
                CONTACT_PHOTO);
    }

    /** The 19 initial consonants of Hangul syllables, in Unicode order (compatibility jamo). */
    private static final String INITIAL_CONSONANTS = "\u3131\u3132\u3134\u3137\u3138\u3139\u3141\u3142\u3143"
            + "\u3145\u3146\u3147\u3148\u3149\u314A\u314B\u314C\u314D\u314E";

    /** The provider registered last; addContact fills it. */
    private static ContactsProvider current;

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones ("
                + Phone._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Phone.CONTACT_ID + " INTEGER, "
                + Phone.DISPLAY_NAME + " TEXT, "
                + Phone.SORT_KEY_PRIMARY + " TEXT COLLATE NOCASE, "
                + Phone.PHOTO_THUMBNAIL_URI + " TEXT, "
                + Phone.STARRED + " INTEGER, "
                + Phone.NUMBER + " TEXT, "
                + Phone.TYPE + " INTEGER, "
                + Phone.IS_PRIMARY + " INTEGER, "
                + "lookup TEXT)");
        db.execSQL("CREATE TABLE contacts ("
                + Contacts._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Contacts.Photo.PHOTO + " BLOB)");
        current = this;
        return true;
    }

    /**
     * Adds a contact with one mobile number to the registered provider. The photo (JPEG or PNG
     * bytes) may be null. Returns the contact id.
     */
    public static long addContact(String name, String number, byte[] photo) {
        if (current == null) {
            throw new IllegalStateException("No contacts provider is registered");
        }
        return current.add(name, number, photo);
    }

    private long add(String name, String number, byte[] photo) {
        ContentValues contact = new ContentValues();
        contact.put(Contacts.Photo.PHOTO, photo);
        long contactId = db.insert("contacts", null, contact);

        ContentValues values = new ContentValues();
        values.put(Phone.CONTACT_ID, contactId);
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.SORT_KEY_PRIMARY, name);
        if (photo != null) {
            values.put(Phone.PHOTO_THUMBNAIL_URI, Uri.withAppendedPath(
                    ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), Contacts.Photo.CONTENT_DIRECTORY)
                    .toString());
        }
        values.put(Phone.STARRED, 0);
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        values.put(Phone.IS_PRIMARY, 1);
        values.put("lookup", lookupKeys(name));
        db.insert("phones", null, values);

        getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
        return contactId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        switch (URI_MATCHER.match(uri)) {
            case PHONES:
                cursor = db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case PHONES_FILTER:
                cursor = queryFilter(uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : "", projection,
                        sortOrder);
                break;
            case CONTACT_PHOTO:
                cursor = db.query("contacts", projection, Contacts._ID + " = ?",
                        new String[] { uri.getPathSegments().get(1) }, null, null, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * As the device's phone filter: rows with a name lookup key starting with the text, or whose
     * number holds the text's digits.
     */
    private Cursor queryFilter(String filter, String[] projection, String sortOrder) {
        String digits = filter.replaceAll("[^0-9]", "");
        String selection = "' ' || lookup LIKE ?";
        String[] selectionArgs = { "% " + filter.toLowerCase(Locale.ROOT) + "%" };
        if (digits.length() > 0) {
            selection += " OR replace(replace(replace(replace(" + Phone.NUMBER
                    + ", '-', ''), ' ', ''), '(', ''), ')', '') LIKE ?";
            selectionArgs = new String[] { selectionArgs[0], "%" + digits + "%" };
        }
        return db.query("phones", projection, selection, selectionArgs, null, null,
                sortOrder != null ? sortOrder : Phone.SORT_KEY_PRIMARY);
    }

    /**
     * The keys the filter matches, separated by spaces: each word of the name and, for a Korean
     * name, the name without the family name and the initial consonants of both, as Korean devices
     * index them.
     */
    private static String lookupKeys(String name) {
        String lower = name.toLowerCase(Locale.ROOT).trim();
        StringBuilder keys = new StringBuilder(lower);
        String joined = lower.replace(" ", "");
        if (joined.length() > 1 && joined.matches("[\\uAC00-\\uD7A3]+")) {
            String givenName = joined.substring(1);
            keys.append(' ').append(givenName);
            keys.append(' ').append(initialConsonants(joined));
            keys.append(' ').append(initialConsonants(givenName));
        }
        return keys.toString();
    }

    private static String initialConsonants(String hangul) {
        StringBuilder consonants = new StringBuilder();
        for (int i = 0; i < hangul.length(); i++) {
            consonants.append(INITIAL_CONSONANTS.charAt((hangul.charAt(i) - 0xAC00) / (21 * 28)));
        }
        return consonants.toString();
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case PHONES:
            case PHONES_FILTER:
                return Phone.CONTENT_TYPE;
            case CONTACT_PHOTO:
                return ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;
            default:
                return null;
        }
    }

    /**
     * The app only reads contacts; they are added through {@link #addContact(String, String, byte[])}.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("insert is not supported by the contacts stand-in: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete is not supported by the contacts stand-in: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update is not supported by the contacts stand-in: " + uri);
    }
}
