// Stand-in for part of the Umeng SDK's obfuscated serialization classes (not served by any
// registry): only the types and members that com.umeng.a.a.a.m uses, so that it compiles.
package com.umeng.a.a.a.b;

/**
 * Failure in a protocol.
 */
public class i extends com.umeng.a.a.a.j {

    public i() {
    }

    public i(String message) {
        super(message);
    }
}
