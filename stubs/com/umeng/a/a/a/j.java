// Stand-in for part of the Umeng SDK's obfuscated serialization classes (not served by any
// registry): only the types and members that com.umeng.a.a.a.m uses, so that it compiles.
package com.umeng.a.a.a;

/**
 * Failure while serializing.
 */
public class j extends Exception {

    public j() {
    }

    public j(String message) {
        super(message);
    }
}
