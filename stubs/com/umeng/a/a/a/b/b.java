// Stand-in for part of the Umeng SDK's obfuscated serialization classes (not served by any
// registry): only the types and members that com.umeng.a.a.a.m uses, so that it compiles.
package com.umeng.a.a.a.b;

/**
 * A protocol; b.a is its factory.
 */
public class b extends h {

    public b(com.umeng.a.a.a.d.a transport) {
        super(transport);
    }

    public static class a implements j {

        @Override
        public h a(com.umeng.a.a.a.d.a transport) {
            return new b(transport);
        }
    }
}
