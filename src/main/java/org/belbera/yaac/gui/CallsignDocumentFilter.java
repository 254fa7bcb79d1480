package org.belbera.yaac.gui;

import java.util.Locale;
import java.util.regex.Pattern;

import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Limits the text of a field to a callsign with optional -SSID (e.g. "N0CALL-15"), or with the
 * comma variant to a comma-separated list of them (a digipeat path such as "WIDE1-1,WIDE2-1").
 * Letters are upper-cased; characters that cannot be part of a callsign are dropped, and an edit
 * that would make the text something other than (the start of) a callsign is refused. The
 * filters hold no state, so one instance serves any number of documents.
 */
public class CallsignDocumentFilter extends DocumentFilter
{
    /** one callsign, possibly still being typed: up to 6 letters or digits, then -SSID */
    private static final String CALLSIGN = "[A-Z0-9]{0,6}(-[A-Z0-9]{0,2})?";

    private static final CallsignDocumentFilter callsignSsidInstance =
        new CallsignDocumentFilter(Pattern.compile(CALLSIGN), "-");

    private static final CallsignDocumentFilter callsignSsidCommaInstance =
        new CallsignDocumentFilter(Pattern.compile(CALLSIGN + "(," + CALLSIGN + ")*"), "-,");

    /** what the whole text must match */
    private final Pattern pattern;

    /** characters allowed besides letters and digits */
    private final String punctuation;

    private CallsignDocumentFilter(Pattern pattern, String punctuation)
    {
        this.pattern = pattern;
        this.punctuation = punctuation;
    }

    /**
     * @return the filter for a single callsign with optional -SSID
     */
    public static CallsignDocumentFilter getCallsignSsidInstance()
    {
        return callsignSsidInstance;
    }

    /**
     * @return the filter for a comma-separated list of callsigns with optional -SSID
     */
    public static CallsignDocumentFilter getCallsignSsidCommaInstance()
    {
        return callsignSsidCommaInstance;
    }

    @Override
    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException
    {
        replace(fb, offset, 0, string, attr);
    }

    @Override
    public void remove(FilterBypass fb, int offset, int length) throws BadLocationException
    {
        replace(fb, offset, length, "", null);
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
    {
        String cleaned = clean(text);
        String old = fb.getDocument().getText(0, fb.getDocument().getLength());
        String result = old.substring(0, offset) + cleaned + old.substring(offset + length);
        if (pattern.matcher(result).matches())
        {
            fb.replace(offset, length, cleaned, attrs);
        }
        else
        {
            UIManager.getLookAndFeel().provideErrorFeedback(null);
        }
    }

    /**
     * @param text typed or pasted text, or null
     * @return the text upper-cased, without characters that are never part of a callsign
     */
    private String clean(String text)
    {
        if (text == null)
        {
            return "";
        }
        String upper = text.toUpperCase(Locale.ENGLISH);
        StringBuilder b = new StringBuilder(upper.length());
        for (int i = 0; i < upper.length(); i++)
        {
            char c = upper.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || punctuation.indexOf(c) >= 0)
            {
                b.append(c);
            }
        }
        return b.toString();
    }
}
