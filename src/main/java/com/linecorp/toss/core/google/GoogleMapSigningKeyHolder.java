/*
 * Keeps the Maps URL-signing key in memory as bytes, encrypted with a Crypto whose keys are kept
 * in the app's shared preferences. init must run before setSigningKey, and before getSigningKey
 * once a key is stored, because both use the crypto field. When the library reports it is
 * unavailable, the key is kept as plain UTF-8 bytes and read back the same way.
 */
package com.linecorp.toss.core.google;

import android.content.Context;

import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;
import com.linecorp.toss.support.TossLog;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

public class GoogleMapSigningKeyHolder {
    private static final String LOG_TAG = GoogleMapSigningKeyHolder.class.getSimpleName();

    private static final String CHARSET = "UTF-8";

    /**
     * Stays null until init; any failure it causes inside setSigningKey or getSigningKey is caught
     * and logged.
     */
    private Crypto crypto;

    private byte[] encryptMapSigningKey;

    /**
     * Created eagerly, so every caller shares one stored key.
     */
    private static GoogleMapSigningKeyHolder ourInstance = new GoogleMapSigningKeyHolder();

    public static GoogleMapSigningKeyHolder getInstance() {
        return ourInstance;
    }

    public void init(Context context) {
        crypto = new Crypto(new SharedPrefsBackedKeyChain(context), new SystemNativeCryptoLibrary());
    }

    /**
     * Returns "" when no key has been stored, and null when decoding throws; callers treat both as
     * "no key".
     */
    public String getSigningKey() {
        String mapSigningKey = null;

        try {
            if (ArrayUtils.isEmpty(encryptMapSigningKey)) {
                mapSigningKey = "";
            } else {
                // This must take the same branch setSigningKey took, since plain bytes cannot be
                // decrypted and ciphertext is not readable text.
                if (!crypto.isAvailable()) {
                    mapSigningKey = IOUtils.toString(encryptMapSigningKey, CHARSET);
                } else {
                    byte[] decrypted = crypto.decrypt(encryptMapSigningKey, createEntity());
                    mapSigningKey = IOUtils.toString(decrypted, CHARSET);
                }
            }
        } catch (Exception e) {
            TossLog.e(LOG_TAG, "google map key decrypt error", e);
        }

        return mapSigningKey;
    }


    /**
     * On any exception, such as init not having been called, the error is logged and the
     * previously stored bytes stay in place.
     */
    public void setSigningKey(String signingKey) {
        try {
            if (!crypto.isAvailable()) {
                this.encryptMapSigningKey = signingKey.getBytes(CHARSET);
            } else {
                this.encryptMapSigningKey = crypto.encrypt(signingKey.getBytes(), createEntity());
            }
        } catch (Exception e) {
            TossLog.e(LOG_TAG, "google map key encrypt error", e);
        }
    }

    /**
     * Encrypt and decrypt both build the entity from the same name, so the stored bytes decrypt
     * only through this method.
     */
    private Entity createEntity() {
        return new Entity("map_key");
    }
}
