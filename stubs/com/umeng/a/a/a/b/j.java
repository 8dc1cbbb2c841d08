// Stand-in for part of the Umeng SDK's obfuscated serialization classes (not served by any
// registry): only the types and members that com.umeng.a.a.a.m uses, so that it compiles.
package com.umeng.a.a.a.b;

/**
 * Makes a protocol for a transport.
 */
public interface j {

    h a(com.umeng.a.a.a.d.a transport);
}
