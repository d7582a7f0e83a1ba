/*
 * Stand-in for Conceal's Crypto (com.facebook.crypto), whose served versions moved the key chain and
 * need Android native code. It encrypts with AES-GCM from javax.crypto under the KeyChain's key, the
 * Entity's name as associated data. Layout: one version byte, a random 12-byte IV, then the
 * ciphertext with its 16-byte tag. Decrypting with another key or name, or altered data, fails with
 * an IOException.
 */
package com.facebook.crypto;

import com.facebook.crypto.keychain.KeyChain;
import com.facebook.crypto.util.NativeCryptoLibrary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

    private static final byte VERSION = 1;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private final KeyChain keyChain;
    private final NativeCryptoLibrary nativeCryptoLibrary;
    private final SecureRandom random = new SecureRandom();

    public Crypto(KeyChain keyChain, NativeCryptoLibrary nativeCryptoLibrary) {
        this.keyChain = keyChain;
        this.nativeCryptoLibrary = nativeCryptoLibrary;
    }

    public boolean isAvailable() {
        try {
            nativeCryptoLibrary.ensureCryptoLoaded();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the header at once; the data written to the returned stream is encrypted and the tag
     * is written when it is closed (closing also closes the given stream).
     */
    public OutputStream getCipherOutputStream(OutputStream cipherStream, Entity entity) throws IOException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, iv, entity);
        cipherStream.write(VERSION);
        cipherStream.write(iv);
        return new CipherOutputStream(cipherStream, cipher);
    }

    /**
     * Reads the header at once; the returned stream yields the plain data and fails with an
     * IOException at its end when the tag does not match.
     */
    public InputStream getCipherInputStream(InputStream cipherStream, Entity entity) throws IOException {
        int version = cipherStream.read();
        if (version != VERSION) {
            throw new IOException("unknown cipher data version " + version);
        }
        byte[] iv = new byte[IV_LENGTH];
        int read = 0;
        while (read < IV_LENGTH) {
            int n = cipherStream.read(iv, read, IV_LENGTH - read);
            if (n < 0) {
                throw new IOException("cipher data ends inside its header");
            }
            read += n;
        }
        Cipher cipher = createCipher(Cipher.DECRYPT_MODE, iv, entity);
        return new CipherInputStream(cipherStream, cipher);
    }

    public byte[] encrypt(byte[] plainTextBytes, Entity entity) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputStream cipherOut = getCipherOutputStream(out, entity);
        cipherOut.write(plainTextBytes);
        cipherOut.close();
        return out.toByteArray();
    }

    public byte[] decrypt(byte[] cipherTextBytes, Entity entity) throws IOException {
        InputStream in = getCipherInputStream(new ByteArrayInputStream(cipherTextBytes), entity);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private Cipher createCipher(int mode, byte[] iv, Entity entity) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(keyChain.getCipherKey(), "AES"), new GCMParameterSpec(TAG_BITS, iv));
            cipher.updateAAD(entity.getBytes());
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IOException("cipher setup failed", e);
        }
    }
}
