package org.belbera.util;

import java.io.ByteArrayOutputStream;

/**
 * The Ascii85 (Adobe / btoa) encoding of binary data as printable text: each group of
 * 4 bytes becomes 5 characters from '!' to 'u', an all-zero group becomes 'z', and a final
 * group of n bytes becomes n+1 characters. No "&lt;~" "~&gt;" delimiters are written.
 */
public class Ascii85
{
    private Ascii85()
    {
    }

    /**
     * Encode bytes as Ascii85 text.
     *
     * @param data bytes to encode
     * @return the encoded text
     */
    public static String encode(byte[] data)
    {
        StringBuilder b = new StringBuilder((data.length * 5 + 3) / 4);
        char[] group = new char[5];
        for (int i = 0; i < data.length; i += 4)
        {
            int n = Math.min(4, data.length - i);
            long value = 0;
            for (int j = 0; j < 4; j++)
            {
                value <<= 8;
                if (j < n)
                {
                    value |= data[i + j] & 0xFF;
                }
            }
            if (value == 0 && n == 4)
            {
                b.append('z');
                continue;
            }
            for (int j = 4; j >= 0; j--)
            {
                group[j] = (char)('!' + (value % 85));
                value /= 85;
            }
            b.append(group, 0, n + 1);
        }
        return b.toString();
    }

    /**
     * Decode Ascii85 text; white space is ignored.
     *
     * @param text the encoded text
     * @return the decoded bytes
     * @exception IllegalArgumentException if the text is not valid Ascii85
     */
    public static byte[] decode(String text)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 4 / 5 + 4);
        long value = 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (Character.isWhitespace(c))
            {
                continue;
            }
            if (c == 'z' && count == 0)
            {
                out.write(0);
                out.write(0);
                out.write(0);
                out.write(0);
                continue;
            }
            if (c < '!' || c > 'u')
            {
                throw new IllegalArgumentException("invalid Ascii85 character '" + c + "' at position " + i);
            }
            value = value * 85 + (c - '!');
            if (++count == 5)
            {
                writeGroup(out, value, 4);
                value = 0;
                count = 0;
            }
        }
        if (count == 1)
        {
            throw new IllegalArgumentException("Ascii85 text ends with a lone character");
        }
        if (count > 1)
        {
            // pad the partial group with the highest digit, then keep count-1 bytes
            for (int j = count; j < 5; j++)
            {
                value = value * 85 + 84;
            }
            writeGroup(out, value, count - 1);
        }
        return out.toByteArray();
    }

    private static void writeGroup(ByteArrayOutputStream out, long value, int numBytes)
    {
        if (value > 0xFFFFFFFFL)
        {
            throw new IllegalArgumentException("Ascii85 group out of range");
        }
        for (int j = 0; j < numBytes; j++)
        {
            out.write((int)(value >>> (24 - 8 * j)));
        }
    }
}
