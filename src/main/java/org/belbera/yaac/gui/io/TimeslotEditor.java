package org.belbera.yaac.gui.io;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.io.PortConfig;

/**
 * The row of a port editor for transmit timeslotting: the length of the repeating cycle (0 for no
 * timeslotting), where in the cycle this port's slot starts, and how long the slot lasts (0 for
 * the rest of the cycle), all in seconds. Each change is written into the port settings at once.
 */
public class TimeslotEditor extends JPanel
{
    private static final long serialVersionUID = 1L;

    /** longest cycle offered, in seconds */
    private static final int MAX_CYCLE = 3600;

    private final SpinnerNumberModel snmCycle;
    private final SpinnerNumberModel snmOffset;
    private final SpinnerNumberModel snmLength;
    private final JLabel lOffset;
    private final JSpinner spOffset;
    private final JLabel lLength;
    private final JSpinner spLength;

    /**
     * @param cfg the port settings to edit
     */
    public TimeslotEditor(final PortConfig.Cfg cfg)
    {
        super(new FlowLayout(FlowLayout.LEADING));
        setBorder(new TitledBorder(YAAC.getMsg("configure.tab.Ports.Timeslot")));
        int cycle = Math.max(0, Math.min(MAX_CYCLE, cfg.timeslotCycleLength));
        snmCycle = new SpinnerNumberModel(cycle, 0, MAX_CYCLE, 1);
        snmOffset = new SpinnerNumberModel(Math.max(0, Math.min(MAX_CYCLE, cfg.timeslotOffset)), 0, MAX_CYCLE, 1);
        snmLength = new SpinnerNumberModel(Math.max(0, Math.min(MAX_CYCLE, cfg.timeslotLength)), 0, MAX_CYCLE, 1);
        JLabel l;
        add(l = new JLabel(YAAC.getMsg("configure.tab.Ports.Timeslot.Cycle")));
        JSpinner spCycle;
        add(spCycle = new JSpinner(snmCycle));
        l.setLabelFor(spCycle);
        add(lOffset = new JLabel(YAAC.getMsg("configure.tab.Ports.Timeslot.Offset")));
        add(spOffset = new JSpinner(snmOffset));
        lOffset.setLabelFor(spOffset);
        add(lLength = new JLabel(YAAC.getMsg("configure.tab.Ports.Timeslot.Length")));
        add(spLength = new JSpinner(snmLength));
        lLength.setLabelFor(spLength);
        enableSlotControls(cycle > 0);
        ChangeListener listener = new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                cfg.timeslotCycleLength = snmCycle.getNumber().intValue();
                cfg.timeslotOffset = snmOffset.getNumber().intValue();
                cfg.timeslotLength = snmLength.getNumber().intValue();
                enableSlotControls(cfg.timeslotCycleLength > 0);
            }
        };
        snmCycle.addChangeListener(listener);
        snmOffset.addChangeListener(listener);
        snmLength.addChangeListener(listener);
    }

    /**
     * The slot start and length only mean something when there is a cycle.
     */
    private void enableSlotControls(boolean enable)
    {
        lOffset.setEnabled(enable);
        spOffset.setEnabled(enable);
        lLength.setEnabled(enable);
        spLength.setEnabled(enable);
    }
}
