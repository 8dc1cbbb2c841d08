// Stand-in for part of the Umeng SDK's obfuscated serialization classes (not served by any
// registry): only the types and members that com.umeng.a.a.a.m uses, so that it compiles.
package com.umeng.a.a.a;

/**
 * An object that writes itself through a protocol.
 */
public interface d_2 {

    void b(com.umeng.a.a.a.b.h protocol) throws com.umeng.a.a.a.b.i;
}
