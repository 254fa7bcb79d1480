/*
 * Builds the DrawLayer's tool bar and wires each control directly to a layer setter: mode toggle
 * buttons, a colour chooser, spinners for transparency and width, a line-style combo box, and load
 * and save buttons. Controls take their starting values from the layer. showModeNone lets the
 * layer reselect the NONE button after it changes mode itself.
 */
package org.belbera.yaac.gui.drawlayer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.belbera.yaac.YAAC;

/**
 * Tool bar of the DrawLayer: the drawing mode, line colour, transparency, line style and width,
 * and loading and saving a drawing.
 */
public class DrawToolBar extends JToolBar {
	private static final long serialVersionUID = 1L;

	/**
	 * Button of the first DrawMode constant, NONE, kept so showModeNone can select it.
	 */
	private final JToggleButton bNone;

	/**
	 * @param layer the layer the tool bar works on
	 */
	public DrawToolBar(final DrawLayer layer) {
		super(YAAC.getMsg("menu.View.DrawToolbar"));
		setFloatable(false);
		final ButtonGroup modeGroup = new ButtonGroup();
		JToggleButton first = null;
		// One button per constant, in declaration order; the ButtonGroup keeps a single one
		// selected, and the button matching the layer's current mode starts selected.
		for (final DrawMode m : DrawMode.values()) {
			final JToggleButton b = new JToggleButton(YAAC.getMsg("Draw.mode." + m.name()), m == layer.getMode());
			b.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					layer.setMode(m);
					// For every drawing mode, focus moves to the layer so the keyboard (escape,
					// label text) reaches it rather than the tool bar.
					if (DrawMode.NONE != m) {
						layer.requestFocusInWindow();
					}
				}
			});
			modeGroup.add(b);
			add(b);
			if (null == first) first = b;
		}
		// NONE is the first constant, so the first button created is its button.
		bNone = first;
		addSeparator();

		final JButton bColor = new JButton(YAAC.getMsg("Draw.color"));
		bColor.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final java.awt.Color c = JColorChooser.showDialog(DrawToolBar.this, YAAC.getMsg("Draw.color"), layer.getLineColor());
				// showDialog returns null when the user cancels, and then the colour is left
				// unchanged.
				if (null != c) {
					layer.setLineColor(c);
				}
			}
		});
		add(bColor);

		add(new JLabel(YAAC.getMsg("Draw.transparency")));
		// The layer's transparency must lie within 0 to 255, because SpinnerNumberModel rejects a
		// starting value outside its bounds; the arrows step by 16.
		final SpinnerNumberModel snmAlpha = new SpinnerNumberModel(layer.getTransparency(), 0, 255, 16);
		snmAlpha.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e) {
				layer.setTransparency(snmAlpha.getNumber().intValue());
			}
		});
		add(new JSpinner(snmAlpha));

		// The labels follow the order of STROKE_NAMES, so the combo box's selected index also
		// indexes STROKES and STROKE_NAMES.
		final String[] strokeLabels = new String[DrawLayer.STROKE_NAMES.length];
		for (int i = 0; i < strokeLabels.length; i++) {
			strokeLabels[i] = YAAC.getMsg("Draw.stroke." + DrawLayer.STROKE_NAMES[i]);
		}
		final JComboBox<String> cbStroke = new JComboBox<String>(strokeLabels);
		cbStroke.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final int i = cbStroke.getSelectedIndex();
				layer.setStroke(DrawLayer.STROKES[i], DrawLayer.STROKE_NAMES[i]);
			}
		});
		add(cbStroke);

		add(new JLabel(YAAC.getMsg("Draw.width")));
		// Width is shown in whole pixels from 1 to 50; a width of 2.7 starts the spinner at 2, and
		// changes are sent back as a float.
		final SpinnerNumberModel snmWidth = new SpinnerNumberModel((int) layer.getLineWidth(), 1, 50, 1);
		snmWidth.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e) {
				layer.setLineWidth(snmWidth.getNumber().floatValue());
			}
		});
		add(new JSpinner(snmWidth));
		addSeparator();

		final JButton bLoad = new JButton(YAAC.getMsg("Draw.load"));
		bLoad.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				layer.loadDrawing();
			}
		});
		add(bLoad);
		final JButton bSave = new JButton(YAAC.getMsg("Draw.save"));
		bSave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				layer.saveDrawing();
			}
		});
		add(bSave);
	}

	/**
	 * Show the NONE mode as chosen, after the layer went back to it.
	 */
	public void showModeNone() {
		// setSelected on a grouped button clears the others without firing an ActionEvent, so
		// layer.setMode is not called again.
		bNone.setSelected(true);
	}
}
