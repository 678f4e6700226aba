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
        // This returns the whole backing array, which can be longer than the written count.
        final byte[] content = buf;
        // After a drain, later writes grow the buffer from a zero-length array.
        buf = new byte[0];
        count = 0;
        return content;
    }

}
