/*
 * Stand-in for Conceal's Entity (see Crypto): the name a piece of data is bound to.
 */
package com.facebook.crypto;

import java.nio.charset.StandardCharsets;

public class Entity {

    private final String mName;

    public Entity(String name) {
        mName = name;
    }

    byte[] getBytes() {
        return mName.getBytes(StandardCharsets.UTF_8);
    }
}
