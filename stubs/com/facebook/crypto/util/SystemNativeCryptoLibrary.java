/*
 * Stand-in for Conceal's SystemNativeCryptoLibrary (com.facebook.crypto.util), whose served versions
 * load native code. Here the cipher is the platform's AES/GCM from javax.crypto.
 */
package com.facebook.crypto.util;

import javax.crypto.Cipher;

public class SystemNativeCryptoLibrary implements NativeCryptoLibrary {

    @Override
    public void ensureCryptoLoaded() throws Exception {
        Cipher.getInstance("AES/GCM/NoPadding");
    }
}
