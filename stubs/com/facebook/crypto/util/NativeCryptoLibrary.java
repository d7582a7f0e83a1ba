/*
 * Stand-in for Conceal's NativeCryptoLibrary interface (com.facebook.crypto.util), whose served
 * versions need Android native code. It tells Crypto whether its cipher can be used.
 */
package com.facebook.crypto.util;

public interface NativeCryptoLibrary {

    /**
     * Throws when the cipher the library provides can't be loaded.
     */
    void ensureCryptoLoaded() throws Exception;
}
