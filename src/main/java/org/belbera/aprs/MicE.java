package org.belbera.aprs;

/**
 * A Mic-E position report ('`', '\'' and the old 0x1c/0x1d forms). The latitude, the message
 * code and the longitude's hundreds and hemisphere are carried in the AX.25 destination
 * address; longitude, speed, course and symbol in the information field, followed by an
 * optional altitude and the status text, which may name the transmitting radio.
 */
public class MicE extends PositionMessage
{
    private Precedence precedence = Precedence.NORMAL;

    private String radioModel;

    /**
     * Parse a Mic-E report.
     *
     * @param destCallsign the AX.25 destination callsign (its SSID is ignored)
     * @param infoField the information field
     * @param rcptTime when the packet was received, in milliseconds since the epoch
     * @throws IllegalArgumentException if the destination or the information field is malformed
     */
    public MicE(String destCallsign, String infoField, long rcptTime)
    {
        super(infoField.charAt(0), rcptTime);
        int dash = destCallsign.indexOf('-');
        String dest = (dash >= 0) ? destCallsign.substring(0, dash) : destCallsign;
        if (dest.length() != 6 || infoField.length() < 9)
        {
            throw new IllegalArgumentException("Mic-E destination or information field too short");
        }
        int[] digits = new int[6];
        boolean custom = false, standard = false, anyMessageBit = false;
        for (int i = 0; i < 6; i++)
        {
            char ch = dest.charAt(i);
            if (ch >= '0' && ch <= '9')
            {
                digits[i] = ch - '0';
            }
            else if (ch >= 'A' && ch <= 'J')
            {
                digits[i] = ch - 'A';
            }
            else if (ch >= 'P' && ch <= 'Y')
            {
                digits[i] = ch - 'P';
            }
            else if ('K' != ch && 'L' != ch && 'Z' != ch)
            {
                throw new IllegalArgumentException("bad Mic-E destination " + dest);
            }
            if (i < 3)
            {
                boolean isCustom = ch >= 'A' && ch <= 'K';
                boolean isStandard = ch >= 'P';
                custom |= isCustom;
                standard |= isStandard;
                anyMessageBit |= isCustom || isStandard;
            }
        }
        if (digits[2] > 5 || digits[0] * 10 + digits[1] > 89)
        {
            throw new IllegalArgumentException("bad Mic-E latitude in " + dest);
        }
        int lonOffset = (dest.charAt(4) >= 'P') ? 100 : 0;
        latitude = digits[0] * 10 + digits[1] + (digits[2] * 10 + digits[3] + (digits[4] * 10 + digits[5]) / 100.0) / 60.0;
        if (dest.charAt(3) < 'P')
        {
            latitude = -latitude;
        }

        int deg = infoField.charAt(1) - 28 + lonOffset;
        if (deg >= 180 && deg <= 189)
        {
            deg -= 80;
        }
        else if (deg >= 190 && deg <= 199)
        {
            deg -= 190;
        }
        int min = infoField.charAt(2) - 28;
        if (min >= 60)
        {
            min -= 60;
        }
        int hundredths = infoField.charAt(3) - 28;
        if (deg < 0 || deg > 179 || min < 0 || min > 59 || hundredths < 0 || hundredths > 99)
        {
            throw new IllegalArgumentException("bad Mic-E longitude");
        }
        longitude = deg + (min + hundredths / 100.0) / 60.0;
        if (dest.charAt(5) >= 'P')
        {
            longitude = -longitude;
        }

        int sp = infoField.charAt(4) - 28, dc = infoField.charAt(5) - 28, se = infoField.charAt(6) - 28;
        int speed = sp * 10 + dc / 10;
        if (speed >= 800)
        {
            speed -= 800;
        }
        int course = (dc % 10) * 100 + se;
        if (course >= 400)
        {
            course -= 400;
        }
        if (course > 0 && course <= 360)
        {
            storeExtension(WeatherEnum.COURSE, Integer.valueOf(course));
        }
        if (speed >= 0)
        {
            storeExtension(WeatherEnum.SPEED, Integer.valueOf(speed));
        }
        symbolCode = infoField.charAt(7);
        symTableId = infoField.charAt(8);

        if (!anyMessageBit)
        {
            precedence = Precedence.EMERGENCY;
        }
        else if (standard && !custom)
        {
            int code = ((dest.charAt(0) >= 'P') ? 4 : 0) + ((dest.charAt(1) >= 'P') ? 2 : 0)
                + ((dest.charAt(2) >= 'P') ? 1 : 0);
            if (2 == code)
            {
                precedence = Precedence.SPECIAL;
            }
            else if (1 == code)
            {
                precedence = Precedence.PRIORITY;
            }
        }
        parseStatusText(infoField.substring(9));
    }

    /**
     * Read the radio type indicator, the altitude "xxx}" (base 91, metres above -10000) and
     * the status text.
     */
    private void parseStatusText(String text)
    {
        char type = 0;
        if (text.length() > 0 && "]>`'".indexOf(text.charAt(0)) >= 0)
        {
            type = text.charAt(0);
            text = text.substring(1);
        }
        if (text.length() >= 4 && '}' == text.charAt(3))
        {
            try
            {
                altitude = parseBase91(text, 0, 3) - 10000;
                text = text.substring(4);
            }
            catch (IllegalArgumentException e)
            {
                // not an altitude: leave it in the status text
            }
        }
        int len = text.length();
        char last = (len > 0) ? text.charAt(len - 1) : 0;
        String suffix = (len >= 2) ? text.substring(len - 2) : "";
        int suffixLen = 0;
        switch (type)
        {
        case '>':
            suffixLen = ("=^&".indexOf(last) >= 0) ? 1 : 0;
            radioModel = ('=' == last) ? "Kenwood TH-D72" : ('^' == last) ? "Kenwood TH-D74"
                : ('&' == last) ? "Kenwood TH-D75" : "Kenwood TH-D7A";
            break;
        case ']':
            suffixLen = ('=' == last) ? 1 : 0;
            radioModel = ('=' == last) ? "Kenwood TM-D710" : "Kenwood TM-D700";
            break;
        case '`':
            radioModel = yaesuModel(suffix);
            suffixLen = (null != radioModel) ? 2 : 0;
            break;
        case '\'':
            radioModel = "|3".equals(suffix) ? "Byonics TinyTrack3" : "|4".equals(suffix) ? "Byonics TinyTrack4" : null;
            suffixLen = (null != radioModel) ? 2 : 0;
            break;
        default:
            break;
        }
        comment = text.substring(0, len - suffixLen);
    }

    /**
     * Name the Yaesu radio of a Mic-E type suffix.
     */
    private static String yaesuModel(String suffix)
    {
        switch (suffix)
        {
        case "_ ":
            return "Yaesu VX-8";
        case "_\"":
            return "Yaesu FTM-350";
        case "_#":
            return "Yaesu VX-8G";
        case "_$":
            return "Yaesu FT1D";
        case "_%":
            return "Yaesu FTM-400DR";
        case "_)":
            return "Yaesu FTM-100D";
        case "_(":
            return "Yaesu FT2D";
        default:
            return null;
        }
    }

    /**
     * Get the transmitting radio's model, as the packet names it.
     *
     * @return the model, or null if unknown
     */
    public String getRadioModel()
    {
        return radioModel;
    }

    /**
     * Get the precedence given by the Mic-E message code: Emergency, Priority (M6) and
     * Special (M5) are alerts.
     *
     * @return the precedence
     */
    @Override
    public Precedence getPrecedence()
    {
        return precedence;
    }
}
