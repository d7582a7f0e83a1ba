/*
 * Stand-in for Conceal's Entity (com.facebook.crypto), whose served versions need native code. It
 * names what is encrypted; the name is bound to the ciphertext, which only decrypts under the same
 * name.
 */
package com.facebook.crypto;

import java.nio.charset.Charset;

public class Entity {

    private final String name;

    public Entity(String name) {
        this.name = name;
    }

    byte[] getBytes() {
        return name.getBytes(Charset.forName("UTF-8"));
    }
}
