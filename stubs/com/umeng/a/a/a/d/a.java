// Stand-in for part of the Umeng SDK's obfuscated serialization classes (not served by any
// registry): only the types and members that com.umeng.a.a.a.m uses, so that it compiles.
package com.umeng.a.a.a.d;

import java.io.OutputStream;

/**
 * A transport that writes to an output stream.
 */
public class a {

    protected final OutputStream out;

    public a(OutputStream out) {
        this.out = out;
    }
}
