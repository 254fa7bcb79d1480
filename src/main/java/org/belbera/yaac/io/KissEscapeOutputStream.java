package org.belbera.yaac.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Output stream that KISS-escapes every byte written through it: FEND (0xC0) becomes FESC TFEND
 * (0xDB 0xDC) and FESC (0xDB) becomes FESC TFESC (0xDB 0xDD). It keeps no buffer of its own, so
 * frame delimiters written straight to the underlying stream stay in order with the escaped data.
 */
public class KissEscapeOutputStream extends OutputStream
{
    /** frame end */
    public static final int FEND = 0xC0;
    /** frame escape */
    public static final int FESC = 0xDB;
    /** transposed frame end */
    public static final int TFEND = 0xDC;
    /** transposed frame escape */
    public static final int TFESC = 0xDD;

    /**
     * State of a KISS receiver while it takes a frame apart.
     */
    public enum RcvState
    {
        /** waiting for the FEND that starts a frame */
        IDLE,
        /** inside a frame */
        IN_FRAME,
        /** inside a frame, the previous byte was FESC */
        IN_ESC
    }

    /** stream the escaped bytes go to */
    private final OutputStream out;

    /** bytes written through this stream (before escaping) since the last reset */
    private int byteCount = 0;

    /**
     * @param out stream to write the escaped bytes to
     * @param kissOption the port's KISS option (flag 0x20); the escaping is the standard one
     *        whatever its value
     */
    public KissEscapeOutputStream(OutputStream out, boolean kissOption)
    {
        this.out = out;
    }

    /**
     * @param raf file (or device) to write the escaped bytes to
     * @param kissOption the port's KISS option (flag 0x20)
     */
    public KissEscapeOutputStream(final RandomAccessFile raf, boolean kissOption)
    {
        this(new OutputStream()
        {
            @Override
            public void write(int b) throws IOException
            {
                raf.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException
            {
                raf.write(b, off, len);
            }
        }, kissOption);
    }

    @Override
    public void write(int b) throws IOException
    {
        b &= 0xFF;
        if (b == FEND)
        {
            out.write(FESC);
            out.write(TFEND);
        }
        else if (b == FESC)
        {
            out.write(FESC);
            out.write(TFESC);
        }
        else
        {
            out.write(b);
        }
        byteCount++;
    }

    @Override
    public void flush() throws IOException
    {
        out.flush();
    }

    @Override
    public void close() throws IOException
    {
        out.close();
    }

    /**
     * Start counting bytes from zero.
     */
    public void resetByteCount()
    {
        byteCount = 0;
    }

    /**
     * @return bytes written since the last resetByteCount(), counted before escaping
     */
    public int getByteCount()
    {
        return byteCount;
    }
}
