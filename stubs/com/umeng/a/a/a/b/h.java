// Stand-in for part of the Umeng SDK's obfuscated serialization classes (not served by any
// registry): only the types and members that com.umeng.a.a.a.m uses, so that it compiles.
package com.umeng.a.a.a.b;

/**
 * A protocol that writes to a transport.
 */
public abstract class h {

    protected final com.umeng.a.a.a.d.a transport;

    protected h(com.umeng.a.a.a.d.a transport) {
        this.transport = transport;
    }
}
