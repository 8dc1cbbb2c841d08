package com.umeng.a.a.a;

import com.umeng.a.a.a.b.b;
import com.umeng.a.a.a.d.a;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Writes objects through c into one shared in-memory buffer, so one instance must not serve
 * concurrent calls.
 */
public class m {
    private final ByteArrayOutputStream a = new ByteArrayOutputStream();
    private final a b = new a(this.a);

    private com.umeng.a.a.a.b.h c;

    public m(com.umeng.a.a.a.b.j factory) {
        this.c = factory.a(this.b);
    }

    public m() {
        this(new b.a());
    }

    public byte[] a(d_2 object) throws com.umeng.a.a.a.b.i {
        // Reset first so the result holds only this object's bytes.
        this.a.reset();
        object.b(this.c);
        return this.a.toByteArray();
    }

    public String a(d_2 object, String charset) throws j {
        try {
            return new String(a(object), charset);
        } catch (UnsupportedEncodingException e) {
            throw new j("JVM DOES NOT SUPPORT ENCODING: " + charset);
        }
    }

    /**
     * Decodes with the platform default charset.
     */
    public String b(d_2 object) throws com.umeng.a.a.a.b.i {
        return new String(a(object));
    }
}
