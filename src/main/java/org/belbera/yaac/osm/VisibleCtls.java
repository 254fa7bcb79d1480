package org.belbera.yaac.osm;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The user's choices of which kinds of map feature are shown, per enum constant (such as WayType or
 * AmenityType values). An enum class the choices do not cover is not filtered: all its constants count
 * as visible. Safe to use from several threads.
 */
public class VisibleCtls
{
    /** visibility by ordinal, for each enum class covered */
    private final HashMap<Class<?>, boolean[]> visibility = new HashMap<Class<?>, boolean[]>();

    /**
     * Create a set of choices covering no enum class.
     */
    public VisibleCtls()
    {
        super();
    }

    /**
     * Show or hide one kind of feature. The first choice for an enum class makes the choices cover it,
     * with all its other constants visible.
     *
     * @param e the kind of feature
     * @param visible true to show it
     */
    public synchronized void setVisible(Enum<?> e, boolean visible)
    {
        final Class<?> enumClass = e.getDeclaringClass();
        boolean[] flags = visibility.get(enumClass);
        if (flags == null)
        {
            flags = new boolean[enumClass.getEnumConstants().length];
            Arrays.fill(flags, true);
            visibility.put(enumClass, flags);
        }
        flags[e.ordinal()] = visible;
    }

    /**
     * Tell whether these choices cover the enum class of a constant.
     *
     * @param e any constant of the enum class
     * @return true if the class's constants are filtered by these choices
     */
    public synchronized boolean containsEnum(Enum<?> e)
    {
        return visibility.containsKey(e.getDeclaringClass());
    }

    /**
     * Tell whether a kind of feature is shown.
     *
     * @param e the kind of feature
     * @return false only if it was hidden
     */
    public synchronized boolean isVisible(Enum<?> e)
    {
        final boolean[] flags = visibility.get(e.getDeclaringClass());
        return (flags == null) || flags[e.ordinal()];
    }
}
