package org.belbera.yaac.sound;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.belbera.ax25.AX25Message;
import org.belbera.yaac.ax25.MsgEventType;

/**
 * Plays a short beep for each message event, its pitch and count chosen by the kind of event.
 * Sounds are played one after another on a thread of their own, so the caller never waits.
 */
public class SoundMaker
{
    private static final float SAMPLE_RATE = 8000f;

    private final ExecutorService player = Executors.newSingleThreadExecutor(new ThreadFactory()
    {
        @Override
        public Thread newThread(Runnable r)
        {
            Thread t = new Thread(r, "SoundMaker");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Sounds an event, without waiting for the sound to finish.
     *
     * @param type kind of event
     * @param msg the message that caused it, or null
     */
    public void makeSound(final MsgEventType type, AX25Message msg)
    {
        player.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    beep(type);
                }
                catch (LineUnavailableException | IllegalArgumentException e)
                {
                    System.out.println(new Date() + ": unable to play sound for " + type + ": " + e);
                }
            }
        });
    }

    /**
     * Plays the beeps of an event: 880 Hz once for an ordinary event, up to three rising beeps
     * for the alerts.
     */
    private static void beep(MsgEventType type) throws LineUnavailableException
    {
        int count;
        switch (type)
        {
        case PRIORITY:
        case INTERNET_LOST:
            count = 2;
            break;
        case EMERGENCY:
            count = 3;
            break;
        default:
            count = 1;
            break;
        }
        AudioFormat format = new AudioFormat(SAMPLE_RATE, 8, 1, true, false);
        SourceDataLine line = AudioSystem.getSourceDataLine(format);
        line.open(format);
        line.start();
        byte[] tone = new byte[(int)(SAMPLE_RATE * 0.15f)];
        byte[] gap = new byte[(int)(SAMPLE_RATE * 0.05f)];
        for (int n = 0; n < count; n++)
        {
            double frequency = 880.0 * (1 + n * 0.25);
            for (int i = 0; i < tone.length; i++)
            {
                tone[i] = (byte)(Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * 80);
            }
            line.write(tone, 0, tone.length);
            line.write(gap, 0, gap.length);
        }
        line.drain();
        line.close();
    }
}
