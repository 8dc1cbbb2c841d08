/*
 * Turns a Thrift object into bytes or text by writing it through a protocol bound to an in-memory
 * buffer. Every call reuses that buffer, and both toString methods go through serialize.
 */
package com.umeng.a.a.a;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TIOStreamTransport;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Writes objects through protocol into one shared in-memory buffer, so one instance must not serve
 * concurrent calls.
 */
public class TSerializer {
    private final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    private final TIOStreamTransport transport = new TIOStreamTransport(this.baos);

    private TProtocol protocol;

    public TSerializer(TProtocolFactory factory) {
        // The protocol is created once over the buffer's transport, so every write lands in baos.
        this.protocol = factory.getProtocol(this.transport);
    }

    public TSerializer() {
        this(new TBinaryProtocol.Factory());
    }

    public byte[] serialize(TBase object) throws TException {
        // Clears the previous call's bytes; without this each result would start with earlier
        // output.
        this.baos.reset();
        object.write(this.protocol);
        return this.baos.toByteArray();
    }

    public String toString(TBase object, String charset) throws TException {
        try {
            return new String(serialize(object), charset);
        } catch (UnsupportedEncodingException e) {
            // Turns a bad charset name into a TException, so callers handle one exception type.
            throw new TException("JVM DOES NOT SUPPORT ENCODING: " + charset);
        }
    }

    public String toString(TBase object) throws TException {
        // Decodes with the platform's default charset.
        return new String(serialize(object));
    }
}
