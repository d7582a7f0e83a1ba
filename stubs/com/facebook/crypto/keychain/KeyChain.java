/*
 * Stand-in for Conceal's KeyChain interface (com.facebook.crypto.keychain), whose served versions
 * moved it and need native code. It supplies the AES key Crypto encrypts with.
 */
package com.facebook.crypto.keychain;

import java.io.IOException;

public interface KeyChain {

    /**
     * The AES key, made once and then the same for every call.
     */
    byte[] getCipherKey() throws IOException;
}
