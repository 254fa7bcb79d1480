package org.belbera.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * A buffered Reader that decodes a UTF-8 byte stream. Malformed bytes become U+FFFD.
 * It is for use by one thread, except that {@link #close()} may be called from another
 * thread to end a blocked read.
 */
public class UTF8StreamReader extends Reader
{
    private final InputStream in;
    private final byte[] buf = new byte[8192];
    private int pos = 0;
    private int end = 0;
    /** second half of a surrogate pair still to be returned, or 0 */
    private char pendingLow = 0;

    /**
     * Create a reader of a byte stream.
     *
     * @param in UTF-8 encoded input
     */
    public UTF8StreamReader(InputStream in)
    {
        this.in = in;
    }

    private int nextByte() throws IOException
    {
        if (pos >= end)
        {
            int n = in.read(buf, 0, buf.length);
            if (n <= 0)
            {
                return -1;
            }
            pos = 0;
            end = n;
        }
        return buf[pos++] & 0xFF;
    }

    /**
     * Read one character, waiting for input if need be.
     *
     * @return the character, or -1 at the end of the stream
     * @throws IOException if the stream cannot be read
     */
    @Override
    public int read() throws IOException
    {
        if (pendingLow != 0)
        {
            char c = pendingLow;
            pendingLow = 0;
            return c;
        }
        int b = nextByte();
        if (b < 0x80)
        {
            return b;
        }
        int more;
        int cp;
        if ((b & 0xE0) == 0xC0)
        {
            more = 1;
            cp = b & 0x1F;
        }
        else if ((b & 0xF0) == 0xE0)
        {
            more = 2;
            cp = b & 0x0F;
        }
        else if ((b & 0xF8) == 0xF0)
        {
            more = 3;
            cp = b & 0x07;
        }
        else
        {
            return 0xFFFD;
        }
        for (int i = 0; i < more; i++)
        {
            int c = nextByte();
            if (c < 0)
            {
                return 0xFFFD;
            }
            if ((c & 0xC0) != 0x80)
            {
                pos--; // not a continuation byte: leave it for the next character
                return 0xFFFD;
            }
            cp = (cp << 6) | (c & 0x3F);
        }
        if (cp > Character.MAX_CODE_POINT)
        {
            return 0xFFFD;
        }
        if (cp >= Character.MIN_SUPPLEMENTARY_CODE_POINT)
        {
            pendingLow = Character.lowSurrogate(cp);
            return Character.highSurrogate(cp);
        }
        return cp;
    }

    /**
     * Read characters into an array. It waits for the first character only, then takes
     * as many more as can be decoded from bytes already received.
     *
     * @param cbuf destination
     * @param off index of the first character to store
     * @param len most characters to read
     * @return the number of characters read, or -1 at the end of the stream
     * @throws IOException if the stream cannot be read
     */
    @Override
    public int read(char[] cbuf, int off, int len) throws IOException
    {
        if (len == 0)
        {
            return 0;
        }
        int c = read();
        if (c < 0)
        {
            return -1;
        }
        cbuf[off] = (char)c;
        int n = 1;
        // bytes of one character never exceed 4, so stop while a whole one may be missing
        while (n < len && (pendingLow != 0 || end - pos >= 4))
        {
            cbuf[off + n++] = (char)read();
        }
        return n;
    }

    /**
     * Close the underlying stream, which ends a read blocked in another thread.
     *
     * @throws IOException if closing fails
     */
    @Override
    public void close() throws IOException
    {
        in.close();
    }
}
