/*
 * Stand-in for a key held by a PKCS#11 device. There is no device here: the
 * type lets the record code recognise such a key and ask it to be released.
 */
package com.ibm.pkcs11;

import java.security.Key;

public abstract class P11Key implements Key {

    private static final long serialVersionUID = 1L;

    // removes the key from the device
    public abstract void rm();
}
