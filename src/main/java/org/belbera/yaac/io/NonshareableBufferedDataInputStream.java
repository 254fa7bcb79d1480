package org.belbera.yaac.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Buffered DataInputStream for use by one thread at a time.
 */
public class NonshareableBufferedDataInputStream extends DataInputStream
{
    /**
     * @param in stream to read from
     */
    public NonshareableBufferedDataInputStream(InputStream in)
    {
        super(new BufferedInputStream(in));
    }

    /**
     * @param in stream to read from
     * @param bufSize size of the buffer in bytes
     */
    public NonshareableBufferedDataInputStream(InputStream in, int bufSize)
    {
        super(new BufferedInputStream(in, bufSize));
    }

    /**
     * Read one line of UTF-8 text.
     *
     * @return the line without its line end, or null at the end of the stream
     * @throws IOException if reading fails
     */
    public String readUTF8Line() throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream(80);
        int b;
        while ((b = read()) >= 0 && b != '\n')
        {
            line.write(b);
        }
        if (b < 0 && line.size() == 0)
        {
            return null;
        }
        String s = new String(line.toByteArray(), StandardCharsets.UTF_8);
        if (s.endsWith("\r"))
        {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}
