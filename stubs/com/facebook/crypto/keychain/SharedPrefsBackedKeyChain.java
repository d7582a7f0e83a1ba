/*
 * Stand-in for Conceal's SharedPrefsBackedKeyChain (com.facebook.crypto.keychain), whose served
 * versions moved it and need native code. A random 256-bit AES key is made on first use and kept,
 * Base64-encoded, in the app's SharedPreferences, so every instance in the install shares it.
 */
package com.facebook.crypto.keychain;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class SharedPrefsBackedKeyChain implements KeyChain {

    private static final String PREFS = "crypto";
    private static final String KEY_CIPHER = "cipher_key";
    private static final int KEY_LENGTH = 32;

    private static final Object LOCK = new Object();

    private final SharedPreferences prefs;

    public SharedPrefsBackedKeyChain(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public byte[] getCipherKey() throws IOException {
        synchronized (LOCK) {
            String stored = prefs.getString(KEY_CIPHER, null);
            if (stored != null) {
                byte[] key = Base64.decode(stored, Base64.NO_WRAP);
                if (key.length == KEY_LENGTH) {
                    return key;
                }
            }
            byte[] key = new byte[KEY_LENGTH];
            new SecureRandom().nextBytes(key);
            if (!prefs.edit().putString(KEY_CIPHER, Base64.encodeToString(key, Base64.NO_WRAP)).commit()) {
                throw new IOException("could not store the cipher key");
            }
            return key;
        }
    }
}
