package org.belbera.opentrac;

import java.util.HashMap;

/**
 * Translates OpenTRAC map symbols into APRS symbols.
 */
public final class OpenTracSymbols
{
    /** APRS symbol (table and code) by OpenTRAC symbol, most general symbols being 1 character */
    private static final HashMap<String, String> APRS_BY_OPENTRAC = new HashMap<String, String>();

    static
    {
        String[] pairs = {
            "a", "/'", "ab", "/O", "ag", "/g", "ah", "/X", "aj", "/^",
            "h", "/-",
            "p", "/[",
            "s", "/n", "sd", "/#", "se", "/o", "sf", "/d", "sh", "/h", "sp", "/P", "sr", "/r",
            "sw", "/_",
            "v", "/>", "va", "/a", "vb", "/U", "vc", "/>", "vf", "/f", "vj", "/j", "vk", "/k",
            "vm", "/<", "vp", "/P", "vr", "/R", "vt", "/u", "vv", "/v", "vy", "/b",
            "w", "/s", "wc", "/C", "wp", "/s", "ws", "/Y",
        };
        for (int i = 0; i < pairs.length; i += 2)
        {
            APRS_BY_OPENTRAC.put(pairs[i], pairs[i + 1]);
        }
    }

    private OpenTracSymbols()
    {
    }

    /**
     * Find the APRS symbol for an OpenTRAC map symbol. When the full symbol has no APRS
     * equivalent, the most specific more general symbol that has one is used.
     *
     * @param symbol the OpenTRAC map symbol
     * @return the APRS symbol (table character and symbol code), or null if there is none
     */
    public static String getAprsSymbolCode(OpenTracMapSymbol symbol)
    {
        String s = symbol.getSymbol();
        for (int len = s.length(); len > 0; len--)
        {
            String aprs = APRS_BY_OPENTRAC.get(s.substring(0, len));
            if (null != aprs)
            {
                return aprs;
            }
        }
        return null;
    }
}
