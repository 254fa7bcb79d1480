/*
 * Paints the string cells of three kinds of table, taking its colours from the message, frame or
 * station behind each row. The renderer fetches that row's data from the table's model and derives
 * four flags: recent, invalid, emergency and validly signed. Emergency colouring overrides
 * everything else. Otherwise invalid wins over signed, and signed wins over recent versus stale.
 * One label is reused for every cell, so each call must set the colours, font, text and alignment
 * again.
 */
package org.belbera.yaac.gui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.SystemColor;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25Message;
import org.belbera.ax25.SignableMessage;
import org.belbera.yaac.ax25.StationState;
import org.belbera.yaac.filter.RelativeTimeFilter;
import org.belbera.yaac.gui.AprsMessageContainingModel;
import org.belbera.yaac.gui.CommonCustomRendererConstants;
import org.belbera.yaac.gui.FontCache;
import org.belbera.yaac.gui.RawPacketTableModel;
import org.belbera.yaac.gui.StationListTableModel;

/**
 * Renderer for the cell containing the formatted AX25Message.toString() or
 * StationState.toString(boolean)
 *
 */
public class StringCellRenderer extends JLabel implements TableCellRenderer,
    CommonCustomRendererConstants {
  /**
   * The RelativeTimeFilter threshold for whether a station is not-recent
   */
  private final transient RelativeTimeFilter timeFilter;

  /**
   * Constructor
   * 
   * @param timeFilter
   *          the RelativeTimeFilter threshold for whether a station is
   *          not-recent
   */
  public StringCellRenderer(RelativeTimeFilter timeFilter) {
    this.timeFilter = timeFilter;
    // JLabel is not opaque by default, and without this the background colours set below would
    // never be painted.
    setOpaque(true);
  }

  /**
   * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
   *      java.lang.Object, boolean, boolean, int, int)
   */
  @Override
  public Component getTableCellRendererComponent(JTable table, Object value,
      boolean isSelected, boolean hasFocus, int row, int column) {
    // Assumes the column holds only Strings or null; any other value type would throw
    // ClassCastException.
    String s = (String) value;
    TableModel tableModel = table.getModel();
    /*
     * if we can, grab the underlying data rows and check timestamp/invalid/
     * precedence status. Otherwise, use the default colors.
     */
    boolean notTooOld = true;
    // These defaults apply when the model is none of the three handled types, giving ordinary
    // recent, unsigned text colours.
    boolean invalid = false;
    boolean emergency = false;
    boolean signed = false;
    if (tableModel instanceof RawPacketTableModel) {
      // The view row is converted to a model row because sorting or filtering makes the two
      // indexes differ.
      AX25Frame frame = ((RawPacketTableModel) tableModel)
          .getMessage(table.convertRowIndexToModel(row));
      // A filter result of 3 or more counts as recent; anything lower is drawn in the inactive
      // text colour.
      notTooOld = 3 <= timeFilter
          .acceptAX25Frame(frame);
      // A frame that was never parsed keeps invalid, emergency and signed all false.
      if (null != frame.parsedAX25Msg) {
        invalid = frame.parsedAX25Msg.isInvalid();
        emergency = frame.parsedAX25Msg.getPrecedence() == AX25Message.Precedence.EMERGENCY;
        if (frame.parsedAX25Msg instanceof SignableMessage) {
          SignableMessage.SignatureState signatureState = ((SignableMessage) frame.parsedAX25Msg)
              .getSignatureState();
          signed = signatureState == SignableMessage.SignatureState.VALID_SIGNATURE;
          // A failed signature marks the row invalid even when the message itself parsed cleanly,
          // so it shows in magenta.
          if (SignableMessage.SignatureState.INVALID_SIGNATURE == signatureState) {
            invalid = true;
          }
        }
      }
    } else if (tableModel instanceof AprsMessageContainingModel) {
      AX25Message msg = ((AprsMessageContainingModel) tableModel)
          .getMessageAt(table.convertRowIndexToModel(row));
      notTooOld = 3 <= timeFilter.acceptMessage(msg);
      invalid = msg.isInvalid();
      emergency = msg.getPrecedence() == AX25Message.Precedence.EMERGENCY;
      if (msg instanceof SignableMessage) {
        SignableMessage.SignatureState signatureState = ((SignableMessage) msg)
            .getSignatureState();
        signed = signatureState == SignableMessage.SignatureState.VALID_SIGNATURE;
        if (SignableMessage.SignatureState.INVALID_SIGNATURE == signatureState) {
          invalid = true;
        }
      }
    } else if (tableModel instanceof StationListTableModel) {
      StationState ss = ((StationListTableModel) tableModel).getSortedRow(table
          .convertRowIndexToModel(row));
      long now = System.currentTimeMillis();
      // A station counts as recent if either its last digipeat or its own age is within the filter
      // offset. For example, with a one-hour offset, a station last digipeated ten minutes ago
      // stays recent even if its age is two hours.
      notTooOld = now - ss.getLastDigiTime() < timeFilter.getRelativeOffsetMsec()
        || ss.getAge(now) <= timeFilter.getRelativeOffsetMsec();
      // Only the station's first stored message sets the flags; a station with no messages keeps
      // the defaults.
      if (ss.size() > 0) {
        AX25Message msg = ss.get(0);
        invalid = msg.isInvalid();
        emergency = msg.getPrecedence() == AX25Message.Precedence.EMERGENCY;
        if (msg instanceof SignableMessage) {
          SignableMessage.SignatureState signatureState = ((SignableMessage) msg)
              .getSignatureState();
          signed = signatureState == SignableMessage.SignatureState.VALID_SIGNATURE;
          if (SignableMessage.SignatureState.INVALID_SIGNATURE == signatureState) {
            invalid = true;
          }
        }
      }
    }
    // When the row is selected, emergency rows use a magenta shade instead of red, and other rows
    // use the brighter background, so the selection stays visible.
    if (isSelected) {
      if (emergency) {
        setForeground(Color.WHITE);
        setBackground(DARKER_MAGENTA);
      } else {
        if (invalid)
          setForeground(Color.MAGENTA);
        else if (signed)
          setForeground(DARK_GREEN);
        else if (notTooOld)
          setForeground(SystemColor.textHighlightText);
        else
          setForeground(SystemColor.textInactiveText);
        setBackground(BRIGHTER_TEXT_BACKGROUND);
      }
    } else {
      if (emergency) {
        setForeground(Color.WHITE);
        setBackground(DARKER_RED);
      } else {
        if (invalid)
          setForeground(Color.MAGENTA);
        else if (signed)
          setForeground(DARK_GREEN);
        else if (notTooOld)
          setForeground(SystemColor.textText);
        else
          setForeground(SystemColor.textInactiveText);
        setBackground(SystemColor.text);
      }
    }
    // The font is set again on every call because the same label instance renders all cells.
    setFont(FontCache.getInstance().getFont("Dialog"));
    setText(s);
    // leading-justify
    setHorizontalAlignment(SwingConstants.LEADING);
    return this;
  }
}
