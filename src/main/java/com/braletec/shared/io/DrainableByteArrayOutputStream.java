package com.braletec.shared.io;

import java.io.ByteArrayOutputStream;

/** The Class DrainableByteArrayOutputStream. */
public class DrainableByteArrayOutputStream extends ByteArrayOutputStream {

    public DrainableByteArrayOutputStream() {
        super();
    }

    public DrainableByteArrayOutputStream(final int size) {
        super(size);
    }

    /** Drain.
     * 
     * @return a buffer containing the previous content, and empty the current buffer. */
    public synchronized byte[] drain() {
        // Only the written count is returned; the backing array can be longer.
        final byte[] content = count == buf.length ? buf : toByteArray();
        // After a drain, later writes grow the buffer from a zero-length array.
        buf = new byte[0];
        count = 0;
        return content;
    }

}
