/*
 * Caches localized display strings for enum constants, with one map per Type. registerEnum fills a
 * map by looking up a message key for each constant. getLocalizedName reads from the map. On a
 * miss it registers the enum for FULL on demand and uses the full string, and if that is also
 * missing it uses the constant's own name.
 */
package org.belbera.yaac.util;

import java.util.HashMap;

public class EnumNameLocalizer
{
    public static enum Type
    {
        FULL,
        ABBREV,
        RATE;
    }
    
    private EnumNameLocalizer()
    {
        ;
    }
    
    /**
     * Each map is keyed by enum constant and holds the text Localizer.getMsg returned.
     */
    private static final HashMap<Enum, String> enumToLocalizedStringMap = new HashMap<Enum, String>();
    private static final HashMap<Enum, String> enumToLocalizedAbbrevMap = new HashMap<Enum, String>();
    private static final HashMap<Enum, String> enumToLocalizedRateMap = new HashMap<Enum, String>();
    private static final HashMap<Type, HashMap<Enum, String>> typeToMapMap = new HashMap<Type, HashMap<Enum, String>>();
    
    static
    {
        typeToMapMap.put(Type.FULL, enumToLocalizedStringMap);
        typeToMapMap.put(Type.ABBREV, enumToLocalizedAbbrevMap);
        typeToMapMap.put(Type.RATE, enumToLocalizedRateMap);
    }
    
    public static void registerEnum(Class<? extends Enum> clazz, String resourcePrefix)
    {
        registerEnum(clazz, resourcePrefix, Type.FULL);
    }
    
    public static void registerEnum(Class<? extends Enum> clazz, String resourcePrefix, Type transType)
    {
        Enum[] v;
        // getEnumConstants returns null for a class that is not an enum, in which case every map
        // is left untouched.
        if ((v = clazz.getEnumConstants()) != null)
        {
            HashMap<Enum, String> enumToLocalizedTextMap = typeToMapMap.get(transType);
            // All of an enum's constants are registered together, so if the first one is present
            // the rest are too.
            if (!enumToLocalizedTextMap.containsKey(v[0])) // only need to check first element
            {
                String key;
                for (Enum e : v)
                {
                    // Example: with a null prefix, constant FAST of an enum Speed uses key
                    // "Speed.FAST". With prefix "spd." it uses "spd.FAST".
                    if (resourcePrefix == null)
                        key = clazz.getSimpleName() + '.' + e.name();
                    else
                        key = resourcePrefix + e.name();
                    enumToLocalizedTextMap.put(e, Localizer.getMsg(key));
                }
            }
        }
    }
    
    public static String getLocalizedName(Enum e)
    {
        return getLocalizedName(e, Type.FULL);
    }
    
    public static String getLocalizedName(Enum e, Type transType)
    {
        if (e == null)
            return null;
        String localizedName;
        HashMap<Enum, String> enumToLocalizedTextMap = typeToMapMap.get(transType);
        if (enumToLocalizedTextMap == null || (localizedName = enumToLocalizedTextMap.get(e)) == null)
        {
            // getDeclaringClass is used so that constants with their own bodies still map to the
            // enum type. Example: an ABBREV request for an enum registered only for FULL returns
            // the full string.
            registerEnum(e.getDeclaringClass(), null, Type.FULL);
            localizedName = enumToLocalizedStringMap.get(e);
        }
        if (localizedName == null)
            localizedName = e.name();
        return localizedName;
    }
    
    public static String[] getLocalizedNames(Class<? extends Enum> clazz, Type transType)
    {
        Enum[] v = clazz.getEnumConstants();
        String[] answer = new String[v.length];
        for (int i = 0; i < v.length; i++)
            answer[i] = getLocalizedName(v[i], transType);
        return answer;
    }
}
