/*
 * Reads and writes JSON by hand. decodeJSON skips input up to the first '{' and hands off to a
 * character-by-character state machine. One parseOneLevel overload fills an insertion-ordered map
 * for objects and the other fills a list that is returned as Object[] for arrays; each calls the
 * other for nested values. Numbers become Short, Integer, Long, Float or Double depending on the
 * length of their text, and readEscaped resolves string escapes. encodeJSON and encodeValue walk a
 * map the other way, printing text and tracking a rough line length to decide where to break
 * lines.
 */
package org.belbera.yaac.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.belbera.util.IntegerCache;
import org.belbera.yaac.io.PortConnector;

public class Json
{
    private Json()
    {
        ;
    }
    
    /**
     * Both parsers share these states. The array parser never enters the key states.
     */
    private static enum JsonState
    {
        WAITING_FOR_KEY,
        READING_KEY,
        READING_KEY_VALUE_DELIM,
        WAITING_FOR_VALUE,
        READING_STRING,
        READING_NUMBER,
        WAITING_FOR_VALUE_END_DELIM,
        
        READING_BOOLEAN_TRUE,
        READING_BOOLEAN_FALSE,
        READING_NULL;
    }
    
    /**
     * LinkedHashMap keeps keys in the order they were read, so toString and encodeJSON emit them
     * in input order.
     */
    public static class JsonHashMap extends LinkedHashMap<String, Object>
    {
        private static final long serialVersionUID = 5967519872826379718L;
        
        public String toString()
        {
            // Eight characters per entry plus the braces is only a starting capacity; the builder
            // grows as needed.
            StringBuilder b = new StringBuilder(8 * size() + 2).append('{');
            boolean first = true;
            for (Map.Entry<String, Object> entry : entrySet())
            {
                if (first)
                    first = false;
                else
                    b.append(',');
                b.append('"').append(quotify(entry.getKey())).append("\":");
                Object val = entry.getValue();
                // Booleans and numbers print bare and strings are quoted and escaped. Anything
                // else, including nested JsonHashMaps, prints through its own toString.
                if (val instanceof Boolean)
                    b.append(((Boolean)val).booleanValue());
                else if (val instanceof Number)
                    b.append(val);
                else if (null != val && val.getClass().isArray())
                {
                    b.append('[');
                    boolean firstInArray = true;
                    // Arrays built by the parser are Object[]. Each element prints through its
                    // toString, without added quotes or escapes.
                    for (Object element : (Object[])val)
                    {
                        if (firstInArray)
                            firstInArray = false;
                        else
                            b.append(',');
                        b.append(element);
                    }
                    b.append(']');
                }
                else if (val instanceof String)
                    b.append('"').append(quotify((String)val)).append('"');
                else
                    b.append(val);
            }
            return b.append('}').toString();
        }
        
        private static String quotify(String s)
        {
            // Backslashes are doubled before quotes are escaped, so the backslash added in front
            // of a quote is not doubled again. Example: a"b\ becomes a\"b\\.
            if ( (s.indexOf('\\') >= 0) || (s.indexOf('"') >= 0) )
                s = s.replace("\\", "\\\\").replace("\"", "\\\"");
            return s;
        }
    }
    
    /**
     * Returns a JsonHashMap. Nested objects are JsonHashMaps and nested arrays are Object[].
     */
    public static Map<String, Object> decodeJSON(Reader din, PortConnector portConnector)
    throws IOException
    {
        int ch;
        // Any text before the first '{' is discarded. If the input ends first, EOFException is
        // thrown before any receiving notification.
        while ('{' != (ch = din.read()))
            if (-1 == ch)
                throw new EOFException();
        // The connector is told receiving true here and false once the top level returns. Nested
        // levels get a null connector, so only the top level reports.
        if (portConnector != null)
            portConnector.fireReceiving(true);
        JsonHashMap jsonHashMap = parseOneLevel(din, portConnector, new JsonHashMap());
        if (portConnector != null)
            portConnector.fireReceiving(false);
        return jsonHashMap;
    }
    
    /**
     * Consumes characters from just past the opening '{' up to and including the matching '}',
     * putting each key and value into answer and returning it. Characters a state doesn't expect,
     * such as whitespace, are skipped.
     */
    private static JsonHashMap parseOneLevel(Reader din, PortConnector portConnector, JsonHashMap answer)
    throws IOException
    {
        int ch;
        // keyBuilder keeps the current key until its value is stored. valueBuilder collects
        // string, number and literal text. hasDecimalPoint decides between floating and integer
        // types.
        JsonState state = JsonState.WAITING_FOR_KEY;
        StringBuilder keyBuilder = new StringBuilder();
        StringBuilder valueBuilder = new StringBuilder();
        boolean hasDecimalPoint = false;
        while (-1 != (ch = din.read()))
        {
            switch (state)
            {
                case WAITING_FOR_KEY:
                {
                    if ('"' == ch)
                    {
                        // found the start of the key
                        state = JsonState.READING_KEY;
                        keyBuilder.setLength(0);
                    }
                    else if ('}' == ch) // empty object
                        return answer;
                    break;
                }
                case READING_KEY:
                {
                    // Escapes in keys are decoded the same way as escapes in string values.
                    if ('\\' == ch)
                        keyBuilder.append(readEscaped(din));
                    else if ('"' != ch)
                        keyBuilder.append((char)ch);
                    else
                        state = JsonState.READING_KEY_VALUE_DELIM;
                    break;
                }
                case READING_KEY_VALUE_DELIM:
                {
                    // Anything before the colon, such as spaces, is skipped.
                    if (':' == ch)
                        state = JsonState.WAITING_FOR_VALUE;
                    break;
                }
                case WAITING_FOR_VALUE:
                {
                    if ('"' == ch) // found start of string value
                    {
                        state = JsonState.READING_STRING;
                        valueBuilder.setLength(0);
                    }
                    else if (Character.isDigit(ch) || '-' == ch || '.' == ch)
                    {
                        // found start of number
                        state = JsonState.READING_NUMBER;
                        valueBuilder.setLength(0);
                        // A leading '.' counts as the decimal point, so ".5" is read as a floating
                        // value.
                        hasDecimalPoint = ('.' == ch);
                        valueBuilder.append((char)ch);
                    }
                    else if ('[' == ch) // found start of data-type sub-level
                    {
                        // The nested parser consumes everything through the closing ']', so this
                        // level resumes just after it.
                        answer.put(keyBuilder.toString(),
                                   parseOneLevel(din, null, new ArrayList<Object>()));
                        state = JsonState.WAITING_FOR_VALUE_END_DELIM;
                    }
                    else if ('{' == ch) // found start of data-type sub-level
                    {
                        // Likewise, the nested object is consumed through its closing '}'.
                        answer.put(keyBuilder.toString(),
                                   parseOneLevel(din, null, new JsonHashMap()));
                        state = JsonState.WAITING_FOR_VALUE_END_DELIM;
                    }
                    else if ('t' == ch)
                    {
                        // t, f and n begin the three literals. Their remaining letters are checked
                        // in the literal states below.
                        state = JsonState.READING_BOOLEAN_TRUE;
                        valueBuilder.setLength(0);
                        valueBuilder.append((char)ch);
                    }
                    else if ('f' == ch)
                    {
                        state = JsonState.READING_BOOLEAN_FALSE;
                        valueBuilder.setLength(0);
                        valueBuilder.append((char)ch);
                    }
                    else if ('n' == ch)
                    {
                        state = JsonState.READING_NULL;
                        valueBuilder.setLength(0);
                        valueBuilder.append((char)ch);
                    }
                    break;
                }
                case READING_STRING:
                {
                    // A backslash hands the following characters to readEscaped, so an escaped
                    // quote does not end the string.
                    if ('\\' == ch)
                        valueBuilder.append(readEscaped(din));
                    else if ('"' != ch)
                        valueBuilder.append((char)ch);
                    else
                    {
                        // An unescaped quote ends the string, and the value is stored under the
                        // pending key.
                        answer.put(keyBuilder.toString(), valueBuilder.toString());
                        state = JsonState.WAITING_FOR_VALUE_END_DELIM;
                    }
                    break;
                }
                case READING_NUMBER:
                {
                    // A second '.' is appended and then rejected with IllegalArgumentException.
                    if ('.' == ch)
                    {
                        valueBuilder.append((char)ch);
                        if (hasDecimalPoint)
                            throw new IllegalArgumentException("invalid number with two or more decimal points");
                        hasDecimalPoint = true;
                        break;
                    }
                    if (Character.isDigit(ch))
                    {
                        valueBuilder.append((char)ch);
                        break;
                    }
                    // A sign belongs to the number only right after an e or E, as in "1.5e-3";
                    // anywhere else it ends the number. Any exponent makes the value floating, so
                    // "2e3" is read as a Float.
                    if ('e' == ch || 'E' == ch
                        || (('-' == ch || '+' == ch) && 'e' == Character.toLowerCase(valueBuilder.charAt(valueBuilder.length() - 1))))
                    {
                        // exponent: a floating-point value
                        valueBuilder.append((char)ch);
                        hasDecimalPoint = true;
                        break;
                    }
                    // else got a non-digit, top-out and handle the char in a different state
                    
                    String key = keyBuilder.toString();
                    // The character that ended the number has already been read. Its role as a
                    // delimiter is therefore handled below, not on the next pass of the loop.
                    String tmp = valueBuilder.toString();
                    // The type depends on text length, counting sign and point. "3.14" becomes a
                    // Float, "3.1415927" (9 characters) a Double, "1234" a Short, "-1234" (5
                    // characters) an Integer via IntegerCache, and "1234567890" a Long. Text the
                    // chosen type can't parse, such as a 20-digit integer, throws
                    // NumberFormatException.
                    if (hasDecimalPoint)
                    {
                        if (valueBuilder.length() > 7)
                            answer.put(key, Double.valueOf(tmp));
                        else
                            answer.put(key, Float.valueOf(tmp));
                    }
                    else if (valueBuilder.length() > 9)
                        answer.put(key, Long.valueOf(tmp));
                    else if (valueBuilder.length() > 4)
                        answer.put(key, IntegerCache.valueOf(Integer.parseInt(tmp, 10)));
                    else
                        answer.put(key, Short.parseShort(tmp, 10));
                    
                    // A ',' means another key follows and a '}' closes this object. Anything else,
                    // such as a space, leads to waiting for one of them.
                    if (',' == ch)
                        state = JsonState.WAITING_FOR_KEY;
                    else if ('}' == ch)
                        return answer;
                    else
                        state = JsonState.WAITING_FOR_VALUE_END_DELIM;
                    
                    break;
                }
                case WAITING_FOR_VALUE_END_DELIM:
                {
                    // A ']' here is a closing bracket that doesn't match this object.
                    if (',' == ch)
                        state = JsonState.WAITING_FOR_KEY;
                    else if ('}' == ch)
                        return answer;
                    else if (']' == ch)
                        throw new IllegalArgumentException("parsing a sub-map, not a sub-array");
                    break;
                }
                case READING_BOOLEAN_TRUE:
                {
                    // Only lowercase letters are added; other characters are skipped while the
                    // literal is incomplete. Each letter must keep the text a prefix of "true", so
                    // "tru" continues and "trx" throws.
                    if (Character.isLowerCase(ch))
                    {
                        valueBuilder.append((char)ch);
                        if ("true".startsWith(valueBuilder.toString()))
                        {
                            if (4 == valueBuilder.length())
                            {
                                // we have the entire literal value, store the new boolean value
                                answer.put(keyBuilder.toString(), Boolean.TRUE);
                                state = JsonState.WAITING_FOR_VALUE_END_DELIM;
                            }
                        }
                        else
                            throw new IllegalArgumentException("invalid boolean true");
                    }
                    break;
                }
                case READING_BOOLEAN_FALSE:
                {
                    if (Character.isLowerCase(ch))
                    {
                        valueBuilder.append((char)ch);
                        // The value is stored only once all five letters of "false" have arrived.
                        if ("false".startsWith(valueBuilder.toString()))
                        {
                            if (5 == valueBuilder.length())
                            {
                                // we have the entire literal value, store the new boolean value
                                answer.put(keyBuilder.toString(), Boolean.FALSE);
                                state = JsonState.WAITING_FOR_VALUE_END_DELIM;
                            }
                        }
                        else
                            throw new IllegalArgumentException("invalid boolean false");
                    }
                    break;
                }
                case READING_NULL:
                {
                    if (Character.isLowerCase(ch))
                    {
                        valueBuilder.append((char)ch);
                        if ("null".startsWith(valueBuilder.toString()))
                        {
                            if (4 == valueBuilder.length())
                            {
                                // A JSON null is stored as the key mapped to null, so containsKey
                                // can tell it apart from a missing key.
                                answer.put(keyBuilder.toString(), null);
                                state = JsonState.WAITING_FOR_VALUE_END_DELIM;
                            }
                        }
                        else
                            throw new IllegalArgumentException("invalid null");
                    }
                    break;
                }
                    
                // Every JsonState has a case above, so this branch is not reached with the current
                // states.
                default:
                {
                    if (portConnector != null)
                        portConnector.fireReceiving(false);
                    throw new IllegalStateException("unrecognized state=" + state);
                }
            }
        }
        // The input ended inside the object. The receiving notification is cleared before
        // EOFException is thrown.
        if (portConnector != null)
            portConnector.fireReceiving(false);
        throw new EOFException();
    }
    
    /**
     * Parses from just past '[' through the matching ']' and returns the values as an Object[]
     * made from the list. It starts in WAITING_FOR_VALUE because arrays hold no keys.
     */
    private static Object parseOneLevel(Reader din, PortConnector portConnector, ArrayList<Object> answer)
    throws IOException
    {
        int ch;
        JsonState state = JsonState.WAITING_FOR_VALUE;
        StringBuilder valueBuilder = new StringBuilder();
        boolean hasDecimalPoint = false;
        while (-1 != (ch = din.read()))
        {
            switch (state)
            {
                case WAITING_FOR_VALUE:
                {
                    if ('"' == ch) // found start of string value
                    {
                        state = JsonState.READING_STRING;
                        valueBuilder.setLength(0);
                    }
                    else if (Character.isDigit(ch) || '-' == ch || '.' == ch)
                    {
                        // found start of number
                        state = JsonState.READING_NUMBER;
                        valueBuilder.setLength(0);
                        hasDecimalPoint = ('.' == ch);
                        valueBuilder.append((char)ch);
                    }
                    else if ('[' == ch) // found start of data-type sub-level
                    {
                        // A nested array is added as an Object[], in its position among the other
                        // elements.
                        answer.add(parseOneLevel(din, null, new ArrayList<Object>()));
                        state = JsonState.WAITING_FOR_VALUE_END_DELIM;
                    }
                    else if ('{' == ch) // found start of data-type sub-level
                    {
                        answer.add(parseOneLevel(din, null, new JsonHashMap()));
                        state = JsonState.WAITING_FOR_VALUE_END_DELIM;
                    }
                    else if ('t' == ch)
                    {
                        state = JsonState.READING_BOOLEAN_TRUE;
                        valueBuilder.setLength(0);
                        valueBuilder.append((char)ch);
                    }
                    else if ('f' == ch)
                    {
                        state = JsonState.READING_BOOLEAN_FALSE;
                        valueBuilder.setLength(0);
                        valueBuilder.append((char)ch);
                    }
                    else if ('n' == ch)
                    {
                        state = JsonState.READING_NULL;
                        valueBuilder.setLength(0);
                        valueBuilder.append((char)ch);
                    }
                    else if (']' == ch) // empty array
                        return answer.toArray();
                    break;
                }
                case READING_STRING:
                {
                    if ('\\' == ch)
                        valueBuilder.append(readEscaped(din));
                    else if ('"' != ch)
                        valueBuilder.append((char)ch);
                    else
                    {
                        answer.add(valueBuilder.toString());
                        state = JsonState.WAITING_FOR_VALUE_END_DELIM;
                    }
                    break;
                }
                case READING_NUMBER:
                {
                    if ('.' == ch)
                    {
                        valueBuilder.append((char)ch);
                        if (hasDecimalPoint)
                            throw new IllegalArgumentException("invalid number with two or more decimal points");
                        hasDecimalPoint = true;
                        break;
                    }
                    if (Character.isDigit(ch))
                    {
                        valueBuilder.append((char)ch);
                        break;
                    }
                    if ('e' == ch || 'E' == ch
                        || (('-' == ch || '+' == ch) && 'e' == Character.toLowerCase(valueBuilder.charAt(valueBuilder.length() - 1))))
                    {
                        // exponent: a floating-point value
                        valueBuilder.append((char)ch);
                        hasDecimalPoint = true;
                        break;
                    }
                    // else got a non-digit, top-out and handle the char in a different state
                    
                    String tmp = valueBuilder.toString();
                    if (hasDecimalPoint)
                    {
                        if (valueBuilder.length() > 7)
                            answer.add(Double.valueOf(tmp));
                        else
                            answer.add(Float.valueOf(tmp));
                    }
                    else if (valueBuilder.length() > 9)
                        answer.add(Long.valueOf(tmp));
                    else if (valueBuilder.length() > 4)
                        answer.add(IntegerCache.valueOf(Integer.parseInt(tmp, 10)));
                    else
                        answer.add(Short.valueOf(Short.parseShort(tmp, 10)));
                    
                    // Unlike in the object parser, a ',' leads straight to the next value and a
                    // ']' ends the array.
                    if (',' == ch)
                        state = JsonState.WAITING_FOR_VALUE;
                    else if (']' == ch)
                        return answer.toArray();
                    else
                        state = JsonState.WAITING_FOR_VALUE_END_DELIM;
                    
                    break;
                }
                case WAITING_FOR_VALUE_END_DELIM:
                {
                    if (',' == ch)
                        state = JsonState.WAITING_FOR_VALUE;
                    else if (']' == ch)
                        return answer.toArray();
                    else if ('}' == ch)
                        throw new IllegalArgumentException("parsing a sub-array, not a sub-map");
                    break;
                }
                case READING_BOOLEAN_TRUE:
                {
                    if (Character.isLowerCase(ch))
                    {
                        valueBuilder.append((char)ch);
                        if ("true".startsWith(valueBuilder.toString()))
                        {
                            if (4 == valueBuilder.length())
                            {
                                // we have the entire literal value, store the new boolean value
                                answer.add(Boolean.TRUE);
                                state = JsonState.WAITING_FOR_VALUE_END_DELIM;
                            }
                        }
                        else
                            throw new IllegalArgumentException("invalid boolean true");
                    }
                    break;
                }
                case READING_BOOLEAN_FALSE:
                {
                    if (Character.isLowerCase(ch))
                    {
                        valueBuilder.append((char)ch);
                        if ("false".startsWith(valueBuilder.toString()))
                        {
                            if (5 == valueBuilder.length())
                            {
                                // we have the entire literal value, store the new boolean value
                                answer.add(Boolean.FALSE);
                                state = JsonState.WAITING_FOR_VALUE_END_DELIM;
                            }
                        }
                        else
                            throw new IllegalArgumentException("invalid boolean false");
                    }
                    break;
                }
                case READING_NULL:
                {
                    if (Character.isLowerCase(ch))
                    {
                        valueBuilder.append((char)ch);
                        if ("null".startsWith(valueBuilder.toString()))
                        {
                            if (4 == valueBuilder.length())
                            {
                                // Null elements are kept, so the array has one slot for each
                                // element in the text.
                                answer.add(null);
                                state = JsonState.WAITING_FOR_VALUE_END_DELIM;
                            }
                        }
                        else
                            throw new IllegalArgumentException("invalid null");
                    }
                    break;
                }
                    
                default:
                {
                    if (portConnector != null)
                        portConnector.fireReceiving(false);
                    throw new IllegalStateException("unrecognized state=" + state);
                }
            }
        }
        // The input ended inside the array. Only a top-level caller's connector would be non-null
        // here.
        if (portConnector != null)
            portConnector.fireReceiving(false);
        throw new EOFException();
    }
    
    /**
     * read the rest of a backslash escape in a string and return the character it stands for
     */
    private static char readEscaped(Reader din)
    throws IOException
    {
        // Called just after a backslash has been read. It reads the one character that names the
        // escape.
        int ch = din.read();
        switch (ch)
        {
            case -1:
                throw new EOFException();
            case 'b':
                return '\b';
            case 'f':
                return '\f';
            case 'n':
                return '\n';
            case 'r':
                return '\r';
            case 't':
                return '\t';
            case 'u':
            {
                // The four characters after u are parsed as hex; for example, 0041 gives 'A'.
                // Non-hex characters make parseInt throw NumberFormatException, and input that
                // ends among them throws EOFException.
                char[] hex = new char[4];
                for (int i = 0; i < 4; i++)
                {
                    if (-1 == (ch = din.read()))
                        throw new EOFException();
                    hex[i] = (char)ch;
                }
                return (char)Integer.parseInt(new String(hex), 16);
            }
            // Any other character, including an unsupported escape letter, is returned unchanged.
            default: // '"', '\\' and '/' stand for themselves
                return (char)ch;
        }
    }
    
    /**
     * write the map out as JSON text, breaking lines when they get long
     */
    public static void encodeJSON(Map<String,Object> data, PrintWriter pw)
    throws IOException
    {
        // Output goes only to pw, and the caller flushes or closes it.
        pw.print('{');
        // imagine that we start one character in
        int len = 1;
        Iterator<Map.Entry<String,Object>> it = data.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String,Object> entry = it.next();
            pw.print('"');
            String key = JsonHashMap.quotify(entry.getKey());
            pw.print(key);
            pw.print("\":");
            // Example: key "speed" adds 3 + 5 = 8, covering the two quotes and the colon.
            len += 3 + key.length(); // add in key and delimiters plus colon
            len = encodeValue(entry.getValue(), pw, len);
            
            if (it.hasNext())
            {
                pw.print(',');
                // Lines break only after a comma, so a single long entry can run past 72 columns.
                // len restarts at 0 on the new line.
                if (len > 72)
                {
                    pw.println();
                    len = 0;
                }
            }
        }
        pw.print('}');
    }
    
    /**
     * write one value out as JSON text
     * @return the (rough) length of the current line afterwards
     */
    @SuppressWarnings("unchecked")
    private static int encodeValue(Object v, PrintWriter pw, int len)
    throws IOException
    {
        // Each branch prints the value and returns len plus its printed width. The width is exact
        // for strings and null and estimated for numbers and booleans.
        if (v instanceof String)
        {
            String s = JsonHashMap.quotify((String)v);
            pw.print('"');
            pw.print(s);
            pw.print('"');
            // Example: the string abc adds 2 + 3 = 5, counting both quotes.
            return len + 2 + s.length();
        }
        else if (v instanceof Number)
        {
            pw.print(v);
            // assume a rough count
            return len + 7;
        }
        else if (v instanceof Boolean)
        {
            pw.print(v);
            // 5 is the width of "false"; "true" is also counted as 5.
            return len + 5;
        }
        else if (null == v)
        {
            pw.print("null");
            return len + 4;
        }
        else if (v instanceof Map)
        {
            // Nested maps recurse into encodeJSON, which prints its own braces and breaks its own
            // lines. The real column afterwards is not tracked, so 50 is returned, leaving about
            // 22 columns before the 72-column break rule applies.
            encodeJSON((Map<String,Object>)v, pw);
            // treat the current line as already partly filled after a sub-map
            return 50;
        }
        // now attempt array support
        else if (v.getClass().isArray())
        {
            // println places the first element on a new line after '['. Array.get works on both
            // object and primitive arrays and boxes primitive elements.
            pw.println('[');
            int n = Array.getLength(v);
            for (int i = 0; i < n; i++)
            {
                if (0 != i)
                    pw.print(',');
                // Elements start from len 0 and the returned length is discarded, so no line
                // breaks are added between elements.
                encodeValue(Array.get(v, i), pw, 0);
            }
            pw.print(']');
            // treat the current line as already partly filled after an array
            return 50;
        }
        else
            throw new IllegalArgumentException("unsupported data type " + v.getClass().getName()
                                               + " in JSON structure");
    }
}
