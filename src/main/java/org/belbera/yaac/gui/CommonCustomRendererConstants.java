package org.belbera.yaac.gui;

import java.awt.Color;
import java.awt.SystemColor;

/**
 * constants used for coloring different tables.
 */
public interface CommonCustomRendererConstants {
  /**
   * 30 minutes in milliseconds.
   */
  long MINUTES_30 = 30 * 60 * 1000L;
  /** brighter variant of the text highlight color. */
  Color BRIGHTER_TEXT_BACKGROUND = SystemColor.textHighlight.brighter();
  /** dark green. */
  Color DARK_GREEN = new Color(0, 180, 0);
  /** darker magenta. */
  Color DARKER_MAGENTA = Color.MAGENTA.darker();
  /** darker red. */
  Color DARKER_RED = Color.RED.darker();
  /** brighter red. */
  Color BRIGHTER_RED = Color.RED.brighter();
}
