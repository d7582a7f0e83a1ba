/*
 * Signs a Maps request URL with HMAC-SHA1. The input is the encoded path plus "?" plus the encoded
 * query, the key is URL-safe Base64, and the signature is appended as URL-safe Base64. The scheme
 * and authority are then put back in front.
 */
package com.linecorp.toss.core.google;

import android.net.Uri;

import com.linecorp.toss.support.Base64;
import com.linecorp.toss.support.TossLog;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class UrlSigner {
    private static final String LOG_TAG = UrlSigner.class.getSimpleName();

    private static final String PROTOCOL_SEPERATOR = "://";
    private static final String HMAC_ALGORITHM = "HmacSHA1";


    /**
     * Decoded on the first call and reused, so the encryptKey passed to later calls is ignored
     * while this array is non-empty. An empty or null result is decoded again on the next call.
     */
    private byte[] cachedBase64DecodedEncryptKey;

    public String sign(Uri uri, String encryptKey) {
        String uriWithoutScheme = null;

        try {
            if (ArrayUtils.isEmpty(cachedBase64DecodedEncryptKey)) {
                cachedBase64DecodedEncryptKey = decodeEncryptionKey(encryptKey);
            }

            // Only path and query are signed; scheme and authority are prepended afterwards.
            uriWithoutScheme = signing(cachedBase64DecodedEncryptKey, uri.getEncodedPath(), uri.getEncodedQuery());

        } catch (Exception e) {
            TossLog.e(LOG_TAG, "Url Sign Error", e);
        }

        // For example, the scheme "http" and authority "maps.googleapis.com" are prefixed to
        // "/maps/api/staticmap?...&signature=...".
        return uri.getScheme() + PROTOCOL_SEPERATOR + uri.getEncodedAuthority() + uriWithoutScheme;
    }

    // the key is given in URL-safe Base64
    private byte[] decodeEncryptionKey(String encryptKey) {
        byte[] decoded;

        if (StringUtils.isEmpty(encryptKey)) {
            decoded = ArrayUtils.EMPTY_BYTE_ARRAY;
        } else {
            try {
                // Maps the URL-safe alphabet back to standard Base64 before decoding, so "ab-_"
                // becomes "ab+/".
                String replacedEncryptionKey = encryptKey.replace('-', '+').replace('_', '/');
                decoded = Base64.decode(replacedEncryptionKey);
            } catch (Exception e) {
                TossLog.e(LOG_TAG, "encryptionKey Base64 Decoding Error", e);
                // A null result counts as empty in sign, so decoding is retried on the next call.
                decoded = null;
            }
        }
        return decoded;
    }

    private String signing(byte[] base64DecodedKey, String path, String query) throws NoSuchAlgorithmException,
            InvalidKeyException, IOException, URISyntaxException {
        String resource = path + "?" + query;

        // With an empty key, the unsigned resource is returned unchanged.
        if (!ArrayUtils.isEmpty(base64DecodedKey)) {
            SecretKeySpec sha1Key = new SecretKeySpec(base64DecodedKey, HMAC_ALGORITHM);
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(sha1Key);

            byte[] sigBytes = mac.doFinal(resource.getBytes());
            String signature = Base64.encodeBytes(sigBytes);
            // Converts the standard Base64 signature to URL-safe form so it can sit in a query
            // string unescaped.
            signature = signature.replace('+', '-');
            signature = signature.replace('/', '_');

            resource += "&signature=" + signature;
        }
        return resource;
    }
}
