/*
 * Chat window for one remote station. A ChatListModel is seeded with recent messages from the
 * station tracker and with this station's outstanding sent messages, then shown newest-first in a
 * JList drawn by ChatRenderer. Text typed in the field is queued for transmission and appended to
 * the model as a sent message. Messages from the AX25Stack listener thread go into a bounded
 * queue, and run() drains that queue on the Swing thread, either marking a sent message as acked
 * or appending the received message. The constructor registers the listener, and windowClosed
 * removes it, so the frame built in startChatSession must carry this panel as its window listener.
 */
package org.belbera.yaac.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.Serializable;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.belbera.aprs.AprsMessageListener;
import org.belbera.aprs.Message;
import org.belbera.aprs.MessageMessage;
import org.belbera.ax25.AX25Message;
import org.belbera.ax25.AX25Stack;
import org.belbera.ax25.SignableMessage;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.aprs.LocalDestinationRecord;
import org.belbera.yaac.aprs.MessageGroupCatalog;
import org.belbera.yaac.auth.YAACKeyManager;
import org.belbera.yaac.ax25.MsgEventType;
import org.belbera.yaac.ax25.StationState;
import org.belbera.yaac.ax25.StationTracker;
import org.belbera.yaac.io.SendableMessageWrapper;
import org.belbera.yaac.io.Transmitter;

/**
 * chat panel.
 */
public class Chat extends JPanel implements AprsMessageListener, WindowListener, Runnable {

  // <editor-fold defaultstate="collapsed" desc="static constants">
  /**
   * Left arrow icon.
   */
  static final ImageIcon LEFT_ARROW = new ImageIcon(IconLoader.loadImage("images/leftarrow.png"));
  /**
   * Right arrow icon.
   */
  static final ImageIcon RIGHT_ARROW = new ImageIcon(IconLoader.loadImage("images/rightarrow.png"));
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="private static fields">
  /**
   * last message sequence number assigned via getNextSeqNum().
   */
  private static int seqNum = 0;
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="nested classes">

  /**
   * class for holding a message.
   */
  private static class MsgRecord implements Comparable<MsgRecord>, Serializable {
    private static final long serialVersionUID = 4608392454290053584L;
    /**
     * time message arrived or was send.
     */
    final Date arrivalTime;
    /**
     * actual message.
     */
    final MessageMessage msg;
    /**
     * is this a received or sent message.
     */
    final boolean isRcvd;

    /**
     * instantiate MsgRecord.
     *
     * @param msg
     *          message received or sent.
     * @param isRcvd
     *          true if message is received.
     */
    MsgRecord(final MessageMessage msg, final boolean isRcvd) {
      this.msg = msg;
      this.isRcvd = isRcvd;
      // The arrival time comes from the message's receipt time, and both sorting and equality rely
      // on it.
      this.arrivalTime = new Date(msg.rcptTime);
    }

    /** {@inheritDoc} */
    @Override
    public int compareTo(final MsgRecord o) {
      // Long.signum turns the millisecond difference into -1, 0 or 1; for example, a record 5000
      // ms later than the other gives 1.
      return Long.signum(arrivalTime.getTime() - o.arrivalTime.getTime());
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
      if (obj instanceof MsgRecord) {
        final MsgRecord other = (MsgRecord)obj;
        // Equal records need both the same time and an equal message; hashing on time alone stays
        // consistent with this, because equal records always share a time.
        return arrivalTime.equals(other.arrivalTime) && msg.equals(other.msg);
      }
      return false;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
      return arrivalTime.hashCode();
    }
  }

  /**
   * model for chat message table.
   */
  private static class ChatListModel implements ListModel, Serializable {
    private static final long serialVersionUID = 4730241185853870927L;
    /**
     * Records are kept oldest-first; getElementAt reverses them so that the newest appears at the
     * top of the list.
     */
    private final ArrayList<MsgRecord> msgList = new ArrayList<MsgRecord>();
    /** list of listeners. */
    private transient ArrayList<ListDataListener> listeners = new ArrayList<ListDataListener>();
    private final String otherStationCallsign;

    /**
     * instantiate ChatListModel.
     *
     * @param ss
     *          StationState.
     * @param otherStationCallsign
     *          other station callsign.
     */
    ChatListModel(final StationState ss, final String otherStationCallsign) {
      this.otherStationCallsign = otherStationCallsign;
        // The cutoff is 15 minutes back (MINUTES_30 / 2 = 900000 ms), and it applies to both the
        // tracker history and the outstanding sent messages.
        final long oldestInChat = System.currentTimeMillis() - CommonCustomRendererConstants.MINUTES_30 / 2;
      if (null != ss) {
        for (int i = 0; i < ss.size(); i++) {
          final AX25Message msg = ss.get(i);
          // A history entry is kept only if it arrived after the cutoff, is a MessageMessage and
          // is not an ack; an ack here is a comment starting "ack" with at most 8 characters, so
          // "ackC001A" is skipped but "acknowledged, thanks" is kept.
          if (msg.rcptTime > oldestInChat && msg instanceof MessageMessage
              && !(((MessageMessage)msg).getComment().startsWith("ack") && ((MessageMessage)msg).getComment().length() <= 8)) {
            final MessageMessage mm = (MessageMessage)msg;
            final LocalDestinationRecord ldr;
            // The entry must be addressed to the local station or to a catalogued local
            // destination of type MESSAGE_CQ; ldr is assigned only when the first test fails,
            // because of short-circuit evaluation.
            if (AX25Stack.isLocalDest(mm.addressee) ||
                ((ldr = MessageGroupCatalog.getInstance().getLocalDestination(mm.addressee)) != null &&
                ldr.eventType == MsgEventType.MESSAGE_CQ)) {
              // No list listeners exist yet during construction, so the insertion events fired
              // here reach nobody; the JList reads the full size when it is created.
              addMessageToTable(mm, true);
            }
          }
        }
      }
        // Outstanding sent messages addressed to this callsign and last transmitted after the
        // cutoff are added as sent, not received, records.
        for (final SendableMessageWrapper smw : SendableMessageWrapper.getOutstandingMessages()) {
          if (smw.getMsg() instanceof MessageMessage) {
            final MessageMessage mm = (MessageMessage)smw.getMsg();
            if (mm.getAddressee().equals(otherStationCallsign)) {
              if (smw.getLastTransmitTime() > oldestInChat) {
                addMessageToTable(mm, false);
              }
            }
          }
        }
        // Sorting merges the two sources by time; later additions are only appended, so the list
        // stays ordered only if they arrive in time order.
        Collections.sort(msgList);
    }


    /**
     * add messages.
     *
     * @param msg
     *          Message to add.
     * @param isRcvd
     *          true if message is received.
     */
    void addMessageToTable(final MessageMessage msg, final boolean isRcvd) {
      addMessage(new MsgRecord(msg, isRcvd));
    }

    /**
     * add message to list.
     *
     * @param mr
     *          message record.
     */
    void addMessage(final MsgRecord mr) {
      msgList.add(mr);
      // The new record goes at the end of msgList, which is view row 0 in the reversed order, so
      // the event always names row 0.
      fireListRowInserted();
    }

    /**
     * find the most recent sent message matching the ack and mark it as acked.
     *
     * @param text
     *          ack text.
     */
    private void ackExistingMessage(final String text) {
      // The search runs newest to oldest, so only the latest matching message is acked.
      for (int i = msgList.size() - 1; i >= 0; i--) {
        final MsgRecord mr = msgList.get(i);
        final MessageMessage otherMM = mr.msg;
        // The serial number's start is compared with the ack text after its "ack" prefix; for
        // "ackC001A" that compares "C001A" over 5 characters, and only records addressed to the
        // other station qualify.
        if (otherMM.getAddressee().equals(otherStationCallsign) && otherMM.serialNumber.regionMatches(0, text, 3, text.length() - 3)) {
          otherMM.acked = true;
          // The list index is mapped to a view row as size - i - 1; with 5 records, i = 4 (the
          // newest) is row 0.
          final ListDataEvent lde = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, msgList.size() - i - 1, msgList.size() - i - 1);
          for (int j = 0; j < listeners.size(); j++) {
            listeners.get(j).contentsChanged(lde);
          }
          break;
        }
      }
    }

    /** {@inheritDoc} */
    @Override
    public int getSize() {
      return msgList.size();
    }

    /** {@inheritDoc} */
    @Override
    public Object getElementAt(final int rowIndex) {
      // Row 0 maps to the last (newest) record.
      return msgList.get(msgList.size() - rowIndex - 1);
    }

    /** {@inheritDoc} */
    @Override
    public void addListDataListener(final ListDataListener l) {
      // Adding a listener that is already present has no effect.
      if (!listeners.contains(l)) {
        listeners.add(l);
      }
    }

    /** {@inheritDoc} */
    @Override
    public void removeListDataListener(final ListDataListener l) {
      listeners.remove(l);
    }

    /**
     * inform all listeners that a row was inserted.
     */
    void fireListRowInserted() {
      int row = 0;
      final ListDataEvent lde = new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, row, row);
      for (int i = 0; i < listeners.size(); i++) {
        listeners.get(i).intervalAdded(lde);
      }
    }
  }

  /**
   * renderer for one chat message in the list.
   */
  private static class ChatRenderer extends JPanel implements ListCellRenderer {
    /**
     * One renderer panel is reused for every row: each call reconfigures these components and
     * returns the same panel.
     */
    private SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");
    private JLabel lTime = new JLabel("HH:mm:ss - callsign", SwingConstants.LEFT);
    private JLabel lDir = new JLabel(Chat.RIGHT_ARROW);
    private JTextArea taText = new JTextArea("");
    private final Font tinyFont = new Font("Dialog", Font.PLAIN, 9);
    /** header color for messages not yet acked. */
    private final Color COLOR_UNACKED = Color.YELLOW.darker();
    /** text color for validly signed messages. */
    private static final Color DARK_GREEN = new Color(0, 180, 0);

    /**
     * instantiate ChatRenderer.
     */
    ChatRenderer() {
      // Grid row 0 holds the time and callsign header across two columns; row 1 holds the
      // direction arrow and a word-wrapping text area.
      super(new BorderLayout());
      final JPanel p = new JPanel(new GridBagLayout());
      add(BorderLayout.CENTER, p);
      p.add(lTime, makeGBC(0, 0, 2, GridBagConstraints.HORIZONTAL));
      lTime.setFont(tinyFont);
      p.add(lDir, makeGBC(0, 1, 1, GridBagConstraints.NONE));
      p.add(taText, makeGBC(1, 1, 1, GridBagConstraints.BOTH));
      taText.setLineWrap(true);
      taText.setWrapStyleWord(true);
    }

    /**
     * build constraints for a west-anchored cell.
     *
     * @param x
     *          grid column.
     * @param y
     *          grid row.
     * @param w
     *          grid width.
     * @param fill
     *          fill mode; any fill also gives horizontal weight.
     * @return constraints.
     */
    private static GridBagConstraints makeGBC(final int x, final int y, final int w, final int fill) {
      final GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = x;
      gbc.gridy = y;
      gbc.gridwidth = w;
      gbc.gridheight = 1;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.fill = fill;
      // Only filled cells get horizontal weight, so the header and text absorb the extra width
      // while the arrow keeps its icon width.
      if (fill != GridBagConstraints.NONE) {
        gbc.weightx = 1.0;
      }
      // Each cell gets 2 pixels of extra internal width.
      gbc.ipadx = 2;
      return gbc;
    }

    /** {@inheritDoc} */
    @Override
    public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected,
        final boolean cellHasFocus) {
      final MsgRecord mr = (MsgRecord)value;
      lTime.setText(timeFormatter.format(mr.arrivalTime) + " - " + mr.msg.originatingCallsign);
      // The header is green once the message is acked and darkened yellow until then.
      lTime.setForeground(mr.msg.acked ? Color.GREEN : COLOR_UNACKED);
      // A right arrow marks a received message, a left arrow a sent one.
      lDir.setIcon(mr.isRcvd ? Chat.RIGHT_ARROW : Chat.LEFT_ARROW);
      taText.setText(mr.msg.getComment());
      boolean signed = false;
      boolean invalid = false;
      if (mr.msg instanceof SignableMessage) {
        final SignableMessage.SignatureState signatureState = ((SignableMessage)mr.msg).getSignatureState();
        // The text is magenta for an invalid signature, dark green for a valid one, and black for
        // unsigned messages or any other state.
        signed = signatureState == SignableMessage.SignatureState.VALID_SIGNATURE;
        if (SignableMessage.SignatureState.INVALID_SIGNATURE == signatureState) {
          invalid = true;
        }
      }
      taText.setForeground(invalid ? Color.MAGENTA : signed ? DARK_GREEN : Color.BLACK);
      // Revalidating lets the wrapped text area recompute its height for the current message.
      invalidate();
      revalidate();
      return this;
    }
  }

  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="private instance fields">
  /**
   * station callsign for other station of window we are chatting with.
   */
  private final String otherStationCallsign;
  /**
   * scroll pane holding the message list.
   */
  private final JScrollPane scrollPane;
  private final JTextField tfInputText;
  /**
   * This model is shared by the list, the send handler and run(); all of them use it on the Swing
   * thread.
   */
  private final ChatListModel listModel;
  /** holds messages received from aprsMessageReceived() so that we get off the AX25 listening thread quickly. */
  private final ArrayBlockingQueue<MessageMessage> msgQueue = new ArrayBlockingQueue<MessageMessage>(512);
  /**
   * A null value means outgoing messages are sent unsigned.
   */
  String signingKeyAlias = null;
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="constructors and initialization">
  /**
   * instantiate Chat.
   *
   * @param callsign
   *          callsign being chatted with.
   */
  private Chat(final String callsign) {
    super(new BorderLayout());
    this.otherStationCallsign = callsign;
    // With two or more secret keys, the user picks one; with exactly one, the user is asked
    // whether to sign. In both cases the key is used only if the keystore opens.
    String[] aliases = YAACKeyManager.getInstance().findMatchingKeys(callsign, YAACKeyManager.KeyType.SECRET);
    if (aliases.length >= 2) {
      // A negative index, meaning no key was chosen, leaves messages unsigned.
      int aliasIndex = YAAC.getGui().selectOneOf(YAAC.getMsg("KeyManager.pickAKey"), aliases);
      if (aliasIndex >= 0 && YAAC.getGui().ensureKeystoreIsOpen(false)) {
        signingKeyAlias = aliases[aliasIndex];
      }
    } else if (aliases.length == 1) {
      int result = YAAC.getGui().showGenericQuestionDialog("KeyManager.shouldMessageBeSigned", MessageFormat.format(YAAC.getMsg("KeyManager.byThisKey"), aliases[0]));
      // Only a dialog result of 0 selects the single key.
      if (0 == result && YAAC.getGui().ensureKeystoreIsOpen(false)) {
        signingKeyAlias = aliases[0];
      }
    }
    // A null StationState is allowed; the model then starts with only the outstanding sent
    // messages.
    listModel = new ChatListModel(StationTracker.getInstance().getTrackedObject(otherStationCallsign), otherStationCallsign);
    {
      final JList table = new JList<MsgRecord>(listModel);
      table.setCellRenderer(new ChatRenderer());
      // Horizontal scrolling is disabled so that the text areas wrap to the list's width.
      scrollPane = new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      scrollPane.setBorder(new TitledBorder(YAAC.getMsg("Chat.scrollTitle")));
      add(BorderLayout.CENTER, scrollPane);
    }
    add(BorderLayout.SOUTH, tfInputText = new JTextField(67));
    tfInputText.setBorder(new TitledBorder(YAAC.getMsg("Chat.textEntryTitle")));
    tfInputText.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(final ActionEvent e) {
        final String text = tfInputText.getText();
        // Empty input sends nothing, but the field is cleared either way.
        if (text.length() > 0) {
          // serial number is "C" followed by four base-36 digits
          final MessageMessage mm = new MessageMessage(otherStationCallsign, text, "C" + Integer.toString(36 * 36 * 36 * 36 + getNextSeqNum(), 36).substring(1));
          if (null != signingKeyAlias) {
            // If setting the key fails, the stack trace is printed and the message is still
            // queued.
            try {
              mm.setKeyAlias(signingKeyAlias);
              mm.signatureState = SignableMessage.SignatureState.NEEDS_SIGNATURE;
            }
            catch (Exception e1) {
              e1.printStackTrace();
            }
          }
          final Transmitter xmtr = Transmitter.getInstance();
          // The message goes out on the transmitter's default digipeat path and is retransmitted
          // the configured number of times.
          new SendableMessageWrapper(mm, new String[]{xmtr.getDefaultDigipeatPath()}, xmtr.getRetransmitCount()).queueForTransmission();
          // The sent message shows right away as unacked, until a matching ack reaches
          // ackExistingMessage.
          listModel.addMessageToTable(mm, false);
        }
        tfInputText.setText("");
      }
    });
    addAncestorListener(new AncestorListener() {

      @Override
      public void ancestorAdded(final AncestorEvent event) {
        // The input field takes focus whenever the panel is added to a shown hierarchy.
        tfInputText.requestFocusInWindow();
      }

      @Override
      public void ancestorMoved(final AncestorEvent event) {}

      @Override
      public void ancestorRemoved(final AncestorEvent event) {}
    });
    // Registration comes last, once the model and list exist for run() to update.
    AX25Stack.getInstance().addAprsMessageListener(this);
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="private instance methods">
  /**
   * get next message sequence number in the sequence (thread safe).
   *
   * @return next number.
   */
  private static synchronized int getNextSeqNum() {
    // The counter is static and synchronized, so all chat windows share one sequence; the
    // pre-increment makes the first number 1.
    return ++seqNum;
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="public static methods">
  /**
   * create chat window.
   *
   * @param callsign
   *          callsign being chatted with.
   */
  public static void startChatSession(final String callsign) {
    final Chat chat = new Chat(callsign);
    final JFrame frame = new JFrame(YAAC.getMsg("Chat.windowTitle") + ' ' + callsign);
    // Disposing on close fires windowClosed, which unregisters the message listener.
    frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    frame.setContentPane(chat);
    frame.pack();
    // The fixed 400x300 size overrides the size that pack() computed.
    frame.setSize(400, 300);
    frame.addWindowListener(chat);
    frame.setIconImage(((MainGui)YAAC.getGui()).getIconImage());
    frame.setVisible(true);
    // The frame is registered with the window persister under its title, which includes the
    // callsign.
    WindowPersister.getInstance().register(frame, frame.getTitle());
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="interface AprsMessageListener methods">
  /** {@inheritDoc} */
  @Override
  public void aprsMessageReceived(final Message msg) {
    // Only MessageMessages from the other station that are addressed to the local station are
    // queued.
    if (otherStationCallsign.equals(msg.originatingCallsign)) {
      if (msg instanceof MessageMessage) {
        final MessageMessage mm = (MessageMessage)msg;
        if (AX25Stack.isLocalDest(mm.addressee)) {
          try {
            msgQueue.put(mm);
            // A run() is scheduled only when at most two messages are waiting; a larger backlog is
            // left to a run() that drains until the queue is empty.
            if (msgQueue.size() <= 2) {
              SwingUtilities.invokeLater(this);
            }
          }
          catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="interface Runnable methods">
  /** {@inheritDoc} */
  @Override
  public void run() {
    MessageMessage mm;
    // poll() returns null once the queue is empty, which ends the drain.
    while ((mm = msgQueue.poll()) != null) {
      final String text = mm.getComment();
      // An ack is "ackC" plus at most four more characters, matching the "C" + four-digit serials
      // sent here, as in "ackC0001".
      if (text.startsWith("ackC") && text.length() <= 8) {
        // this is an ack
        listModel.ackExistingMessage(text);
      }
      else {
        // After a non-ack message is added to the chat, the main window's message model gets
        // messageRemoved for it.
        listModel.addMessageToTable(mm, true);
        ((MainGui)YAAC.getGui()).getMessageModel().messageRemoved(mm);
      }
    }
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="interface WindowListener methods">

  /** {@inheritDoc} */
  @Override
  public void windowOpened(final WindowEvent e) {}

  /** {@inheritDoc} */
  @Override
  public void windowClosing(final WindowEvent e) {}

  /** {@inheritDoc} */
  @Override
  public void windowClosed(final WindowEvent e) {
    // Unregistering stops a closed chat from queuing more messages.
    AX25Stack.getInstance().removeAprsMessageListener(this);
  }

  /** {@inheritDoc} */
  @Override
  public void windowIconified(final WindowEvent e) {}

  /** {@inheritDoc} */
  @Override
  public void windowDeiconified(final WindowEvent e) {}

  /** {@inheritDoc} */
  @Override
  public void windowActivated(final WindowEvent e) {}

  /** {@inheritDoc} */
  @Override
  public void windowDeactivated(final WindowEvent e) {}
  // </editor-fold>
}
