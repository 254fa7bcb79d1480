package org.belbera.yaac.ax25;

import java.util.Date;

import org.belbera.ax25.AX25Message;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.sound.SoundMaker;

/**
 * Announces message events (alerts, lost connections) to the user: each event is logged and
 * sounded by the program's {@link SoundMaker}, if sounds are on.
 */
public final class MsgEventDispatcher
{
    private MsgEventDispatcher()
    {
    }

    /**
     * Announces one event.
     *
     * @param type kind of event
     * @param msg the message that caused it, or null
     * @param ss the station it concerns, or null
     * @param text what the event is about (such as a port's device name)
     * @param source the object reporting it
     */
    public static void fireMsgEvent(MsgEventType type, AX25Message msg, StationState ss, String text, Object source)
    {
        System.out.println(new Date() + ": " + type + ' ' + (ss != null ? ss.identifier + ' ' : "")
            + (text != null ? text : "") + (msg != null ? " " + msg : ""));
        SoundMaker soundMaker = YAAC.getSoundMaker();
        if (soundMaker != null)
        {
            soundMaker.makeSound(type, msg);
        }
    }
}
