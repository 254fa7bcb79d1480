/*
 * Renders a Swing panel laid out like a radio's front panel. It has a header row, a card-switched
 * body (single message, message list, options, GPS fix, message compose) and seven function
 * buttons bound to F2 through F8. Frames from the digipeater reach consumeAX25Frame and are passed
 * to processMessage on the event thread. processMessage updates the header and, unless the user
 * has pinned a message with selectedOne, renders the newest one: title, text or weather, position,
 * bearing from our own position, and symbol icon. getIdAndType fills ssSrc and ssObj, which the
 * mouse handlers later use to center the map. GPS updates refill the GPS card and keep the GPS
 * indicator lit through a rescheduled timer task; close() undoes the four listener registrations
 * and stops that timer.
 */
package org.belbera.yaac.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.PlainDocument;

import org.belbera.aprs.MaidenheadLocatorBeacon;
import org.belbera.aprs.Message;
import org.belbera.aprs.MessageMessage;
import org.belbera.aprs.MicE;
import org.belbera.aprs.ObjectReport;
import org.belbera.aprs.PositionMessage;
import org.belbera.aprs.Symbols;
import org.belbera.aprs.WeatherEnum;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25Message;
import org.belbera.ax25.Connector;
import org.belbera.gps.GpsFix;
import org.belbera.gps.SatelliteCatalog;
import org.belbera.opentrac.OpenTracCourseSpeed;
import org.belbera.opentrac.OpenTracMessage;
import org.belbera.opentrac.OpenTracWeatherObs;
import org.belbera.util.DistanceUnit;
import org.belbera.util.NonshareableDateFormatCache;
import org.belbera.util.PressureUnit;
import org.belbera.util.ReschedulableTimer;
import org.belbera.util.ReschedulableTimerTask;
import org.belbera.util.TemperatureUnit;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.ax25.Digipeater;
import org.belbera.yaac.ax25.DuplicateCheckedAX25Listener;
import org.belbera.yaac.ax25.StationState;
import org.belbera.yaac.ax25.StationTracker;
import org.belbera.yaac.gps.GPSDistributor;
import org.belbera.yaac.gps.GpsDataListener;
import org.belbera.yaac.gui.util.EnumImageLoader;
import org.belbera.yaac.io.BeaconChangeListener;
import org.belbera.yaac.io.BeaconData;
import org.belbera.yaac.io.SendableMessageWrapper;
import org.belbera.yaac.io.Transmitter;
import org.belbera.yaac.util.LatLonFormatter;

/**
 * Listens for frames, GPS fixes, beacon changes and message-table changes, and is registered with
 * each of those sources in the constructor.
 */
public class KenwoodRadioViewPane extends JPanel implements
		DuplicateCheckedAX25Listener, GpsDataListener, BeaconChangeListener, TableModelListener {
	private static final Color KENWOOD_BACKGROUND = new Color(255, 180, 35);

	/**
	 * Header labels. Blank placeholder texts are the same length as the lit texts (8 characters
	 * for BCON, 7 for GPS), so toggling an indicator does not shift the layout.
	 */
	private JLabel lMsgCount, lLastMsgType, lLastSender;
	JLabel lBeacon, lGPS;
	JPanel pCardBody;
	/**
	 * Main body cards: "OneMsg", "MsgList", "Options", "GPS" and "MsgSend". The readable layout
	 * lets the MSG button ask which card is showing.
	 */
	ReadableCardLayout clCardBody;
	private JPanel pMsgList, oneMsgBody;
	private TitledBorder bSender;
	private JPanel pCards;
	/**
	 * Inner cards of the single-message view: "Text", "Weather" and "Position". The <- and ->
	 * buttons step through them in this order.
	 */
	private CardLayout clCards;
	private JTextArea taBody;
	private JPanel pWeather, pPos;
	private JLabel lLat, lLon, lCourse, lSpeed, lAltitude, lMaidenhead;
	private BearingPanel bpBearing;
	JTable tMsgList;
	KenwoodMessageListTableModel tmMsgList;
	private JButton bTopList, b5Up, b5Down;
	private JLabel lIcon;
	private JPanel pGPSFix;
	private BearingPanel bpGPSCourse;
	private JLabel lGpsSpeed, lGpsLat, lGpsLon, lGpsMaidenhead, lGpsTime, lGpsAlt;
	private JPanel pMsgSend;
	private JTextField tfRecipient;
	private JComboBox cbRelayPath;
	private JTextField tfMsgText;
	private JButton bMsgSend;

	/**
	 * Button order matters: the index picks the function key (F2 plus index) and the branch in
	 * actionPerformed. Each label is also the button's action-map key.
	 */
	private static final String[] PROG_BUTTON_LABELS = { "CUR MSG", "LIST",
			"MSG", "<-", "->", "POS", "OPTIONS" };
	private JButton[] bProgButtons = new JButton[7];
	JCheckBox cbShowAtStartup, cbOnlyShowRF;
	
	/**
	 * Static, so all panes draw message IDs from one counter; it starts at 0 for each run.
	 */
	private static transient int msgSeqNum = 0;
	private static final Font BIG_FONT = new Font("Monospaced", Font.BOLD, 20);
	private static final Font REG_FONT = new Font("Monospaced", Font.BOLD, 15);
	private static final ImageIcon EMPTY_ICON = GuiSymbols.getEmptyDblIcon();
	private static final ImageIcon MSG_ICON = new ImageIcon(
			IconLoader.loadImage("images/msg.png"));
	
	private static final LatLonFormatter LAT = new LatLonFormatter(true, true,
			LatLonFormatter.Format.DDMM_MM);
	private static final LatLonFormatter LON = new LatLonFormatter(false, true,
			LatLonFormatter.Format.DDMM_MM);
	/**
	 * Also reused for one-decimal pressure and for voltage.
	 */
	private static final DecimalFormat tempFormat = new DecimalFormat(
			"#0.0");
	/**
	 * Indexed by the pressure unit's digits after the decimal point, so that count must be 0, 1 or
	 * 2.
	 */
	private static final DecimalFormat[] pressureFormats = new DecimalFormat[] {
			new DecimalFormat("#0"), tempFormat, new DecimalFormat("#0.00") };
	private static final DecimalFormat altitudeFormat = new DecimalFormat(
	"000000");

	/**
	 * Pattern used as the key for borrowing a formatter from NonshareableDateFormatCache.
	 */
	private static final String sdfTimeOfMsg = "HH:mm";

	/**
	 * msg selects the mode. With null, the pane follows live traffic and starts on the newest
	 * listed message. With a message, it shows just that one and is not registered for incoming
	 * frames.
	 */
	public KenwoodRadioViewPane(Message msg) {
		super(new BorderLayout());
		setBackground(KENWOOD_BACKGROUND);
		setOpaque(true);
		setFont(REG_FONT);
		JPanel top = new JPanel(new BorderLayout());
		top.setBackground(KENWOOD_BACKGROUND);
		top.add("West", lMsgCount = new JLabel("  ", MSG_ICON, SwingConstants.LEFT));
		lMsgCount.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Clicking the message counter opens the message window.
				MessageFrame.showMessageFrame();
			}
		});
		JPanel topCenter = new JPanel(new FlowLayout(FlowLayout.CENTER));
		topCenter.setBackground(KENWOOD_BACKGROUND);
		topCenter.add(lLastMsgType = new JLabel("   "));
		topCenter.add(lLastSender = new JLabel("        "));
		lLastSender.setForeground(Color.BLUE);
		lLastSender.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// ssSrc is set by getIdAndType for the displayed message; before any message is
				// shown it is null and the click does nothing.
				if (null != ssSrc) {
					YAAC.getGui().getMainMap().setCenter((float)ssSrc.getLatitude(), (float)ssSrc.getLongitude());
					new AttentionAlert(ssSrc.getLatitude(), ssSrc.getLongitude(), AttentionAlert.LOCATE_COLOR);
				}
			}
		});
		top.add("Center", topCenter);
		JPanel topRight = new JPanel(new BorderLayout());
		topRight.setBackground(KENWOOD_BACKGROUND);
		BeaconData beaconData = YAAC.getBeaconData();
		topRight.add("West", lBeacon = new JLabel(null != beaconData && beaconData.enabled ? "  BCON  " : "        "));
		topRight.add("East", lGPS = new JLabel("       "));
		top.add("East", topRight);
		add("North", top);

		clCardBody = new ReadableCardLayout();
		pCardBody = new JPanel(clCardBody);
		oneMsgBody = new JPanel(new BorderLayout());
		oneMsgBody.setBackground(KENWOOD_BACKGROUND);
		oneMsgBody.setBorder(bSender = new TitledBorder(new LineBorder(
				Color.BLACK, 4, true), "     ", TitledBorder.CENTER,
				TitledBorder.TOP, BIG_FONT));
		// A single adapter is attached to the body and to each inner component. A child with its
		// own mouse handling, such as the text area, would otherwise take the click and the body
		// would never see it. Clicking centers the map on ssObj, which for object and item reports
		// is the object rather than its sender.
		MouseAdapter oneMsgBodyMouseAdapter = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (null != ssObj) {
					YAAC.getGui().getMainMap().setCenter(ssObj.getLatitude(), ssObj.getLongitude());
					new AttentionAlert(ssObj.getLatitude(), ssObj.getLongitude(), AttentionAlert.LOCATE_COLOR);
				}
			}
		};
		oneMsgBody.addMouseListener(oneMsgBodyMouseAdapter);
		JPanel pContent = new JPanel(new BorderLayout(2,2));
		pContent.addMouseListener(oneMsgBodyMouseAdapter);
		pContent.setBackground(KENWOOD_BACKGROUND);
		pCards = new JPanel(clCards = new CardLayout());
		pCards.setBackground(KENWOOD_BACKGROUND);
		pCards.addMouseListener(oneMsgBodyMouseAdapter);
		pContent.add("Center", pCards);
		pCards.add("Text", taBody = new JTextArea(2,40));
		taBody.setLineWrap(true);
		taBody.setBackground(KENWOOD_BACKGROUND);
		taBody.addMouseListener(oneMsgBodyMouseAdapter);
		// Wraps at any character, not at word boundaries, so long unbroken tokens still fit the
		// two-row area.
		taBody.setWrapStyleWord(false);
		pCards.add("Weather", pWeather = new JPanel(new GridBagLayout()));
		pWeather.setBackground(KENWOOD_BACKGROUND);
		pWeather.addMouseListener(oneMsgBodyMouseAdapter);
		pCards.add("Position", pPos = new JPanel(new GridLayout(3, 3, 4, 4)));
		pPos.setBackground(KENWOOD_BACKGROUND);
		pPos.addMouseListener(oneMsgBodyMouseAdapter);
		pPos.add(lLat = new JLabel(" ", SwingConstants.RIGHT));
		pPos.add(lCourse = new JLabel(" ", SwingConstants.RIGHT));
		pPos.add(new JLabel(" "));
		pPos.add(lLon = new JLabel(" ", SwingConstants.RIGHT));
		pPos.add(lSpeed = new JLabel(" ", SwingConstants.RIGHT));
		pPos.add(lAltitude = new JLabel(" ", SwingConstants.CENTER));
		pPos.add(lMaidenhead = new JLabel(" ", SwingConstants.RIGHT));

		oneMsgBody.add("Center", pContent);
		pContent.add("East", bpBearing = new BearingPanel());
		bpBearing.setBackground(KENWOOD_BACKGROUND);
		bpBearing.addMouseListener(oneMsgBodyMouseAdapter);
		pContent.add("West", lIcon = new JLabel(" ", EMPTY_ICON, SwingConstants.LEFT));
		lIcon.setVerticalAlignment(SwingConstants.BOTTOM);
		lIcon.setVerticalTextPosition(SwingConstants.TOP);
		lIcon.setHorizontalTextPosition(SwingConstants.LEFT);
		lIcon.addMouseListener(oneMsgBodyMouseAdapter);
		pCardBody.add("OneMsg", oneMsgBody);

		pMsgList = new JPanel(new BorderLayout());
		pMsgList.setBackground(KENWOOD_BACKGROUND);
		// The list sits in a bare viewport with no scroll bars, so these three buttons are the
		// only way to page it.
		JPanel pLeftButtons = new JPanel(new GridLayout(3, 1, 7, 7));
		pLeftButtons.setBackground(KENWOOD_BACKGROUND);
		pLeftButtons.add(bTopList = new JButton("TOP"));
		bTopList.setForeground(KENWOOD_BACKGROUND);
		bTopList.setBackground(Color.BLACK);
		bTopList.setFont(REG_FONT);
		bTopList.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Selects row 0 and scrolls it into view.
				tMsgList.getSelectionModel().setSelectionInterval(0, 0);
				Rectangle cellRect = tMsgList.getCellRect(0, 0, true);
				tMsgList.scrollRectToVisible(cellRect);
			}
		});
		pLeftButtons.add(b5Up = new JButton("5\u2191"));
		b5Up.setForeground(KENWOOD_BACKGROUND);
		b5Up.setBackground(Color.BLACK);
		b5Up.setFont(REG_FONT);
		b5Up.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The table's location inside the viewport is the negated scroll offset, so
				// negating it gives the view point at the top-left of the visible area. For
				// example, a table at y = -240 with 20-pixel rows has row 12 at the top, and the
				// target row is max(12 - 5, 0) = 7.
				Point pt = tMsgList.getLocation();
				pt.x = -pt.x;
				pt.y = -pt.y;
				int topVisibleRow = tMsgList.rowAtPoint(pt);
				int selectedRow = tMsgList.getSelectedRow();
				Rectangle cellRect = tMsgList.getCellRect(Math.max(topVisibleRow - 5, 0),
						0, true);
				tMsgList.scrollRectToVisible(cellRect);
				pt = tMsgList.getLocation();
				pt.x = -pt.x;
				pt.y = -pt.y;
				// After scrolling, the bottom edge of the visible area is found from the parent
				// viewport's height. If the selection fell below that edge it is moved up to the
				// bottom visible row, so the selected row stays on screen.
				Dimension d = tMsgList.getParent().getSize();
				pt.y += d.height - 1;
				int bottomVisibleRow = tMsgList.rowAtPoint(pt);
				if (selectedRow > bottomVisibleRow) {
					tMsgList.getSelectionModel().setSelectionInterval(bottomVisibleRow, bottomVisibleRow);
				}
			}
		});
		pLeftButtons.add(b5Down = new JButton("5\u2193"));
		b5Down.setForeground(KENWOOD_BACKGROUND);
		b5Down.setBackground(Color.BLACK);
		b5Down.setFont(REG_FONT);
		b5Down.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Point pt = tMsgList.getLocation();
				pt.x = -pt.x;
				pt.y = -pt.y;
				Dimension d = tMsgList.getParent().getSize();
				pt.y += d.height - 1;
				int bottomVisibleRow = tMsgList.rowAtPoint(pt);
				int selectedRow = tMsgList.getSelectedRow();
				// The target is clamped to the last row. With row 20 at the bottom and 23 rows, it
				// becomes min(25, 22) = 22. Afterwards a selection left above the new top row is
				// moved down to that row.
				Rectangle cellRect = tMsgList.getCellRect(Math.min(bottomVisibleRow + 5,
						tMsgList.getRowCount() - 1), 0, true);
				tMsgList.scrollRectToVisible(cellRect);
				pt = tMsgList.getLocation();
				pt.x = -pt.x;
				pt.y = -pt.y;
				int topVisibleRow = tMsgList.rowAtPoint(pt);
				if (selectedRow < topVisibleRow) {
					tMsgList.getSelectionModel().setSelectionInterval(topVisibleRow, topVisibleRow);
				}
			}
		});
		pMsgList.add("West", pLeftButtons);
		JViewport vpMsgList = new JViewport();
		vpMsgList.setBackground(KENWOOD_BACKGROUND);
		// The model comes from MainGui, so every pane shows the same list; getSortedRow maps a
		// table row to its message.
		tMsgList = new JTable(tmMsgList = ((MainGui)YAAC.getGui()).getKenwoodMessageListTableModel());
		pMsgList.add("Center", vpMsgList);
		tMsgList.getSelectionModel().setSelectionInterval(0, 0);
		tMsgList.setRowSelectionAllowed(true);
		tMsgList.setColumnSelectionAllowed(false);
		tMsgList.setFont(REG_FONT);
		tMsgList.setBackground(KENWOOD_BACKGROUND);
		tMsgList.setShowGrid(false);
		// With auto-resize off, the columns keep the widths the model asks for instead of being
		// squeezed into the 200-pixel viewport.
		tMsgList.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		tMsgList.setPreferredScrollableViewportSize(new java.awt.Dimension(
				200, 70));
		{
		TableColumnModel tcm = tMsgList.getColumnModel();
		// A model width of -1 leaves the column at its default width. Columns flagged by
		// isSizeToFit are then shrunk or grown to their header.
		for (int col = 0; col < tmMsgList.getColumnCount(); col++) {
			int preferredWidth = tmMsgList.getColumnWidth(col);
			if (preferredWidth > -1) {
				TableColumn tc = tcm.getColumn(col);
				tc.setPreferredWidth(preferredWidth);
				if (tmMsgList.isSizeToFit(col)) tc.sizeWidthToFit();
			}
		}
		}
		// Clicking a row pins that message with selectedOne, so later frames do not replace it. It
		// then shows the single-message card; rowAtPoint gives -1 below the last row and the click
		// is ignored.
		tMsgList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				Point p = e.getPoint();
				int row = tMsgList.rowAtPoint(p);
				if (row >= 0) {
					selectedOne = true;
					AX25Message msg = ((MainGui)YAAC.getGui()).getKenwoodMessageListTableModel().getSortedRow(row);
					lastMessage = msg;
					// updateLastMsg is false so lastRcvMsg keeps pointing at the newest received
					// frame for the CUR MSG button.
					processMessage(msg, false, false);
					clCardBody.show(pCardBody, "OneMsg");
				}
			}
		});
		vpMsgList.setView(tMsgList);
		pCardBody.add("MsgList", pMsgList);
		
		JPanel pOptions = new JPanel(new GridBagLayout());
		pOptions.setBackground(KENWOOD_BACKGROUND);
		// The setting is stored through MainGui and read again by consumeAX25Frame on every frame,
		// so a change applies from the next frame on.
		pOptions.add(cbOnlyShowRF = new JCheckBox(YAAC.getMsg("RadioView.ShowOnlyRF"), ((MainGui)YAAC.getGui()).isShowOnlyRFOnRadioView()), makeGBC(0,0,true));
		cbOnlyShowRF.setBackground(KENWOOD_BACKGROUND);
		cbOnlyShowRF.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				((MainGui)YAAC.getGui()).setShowOnlyRFOnRadioView(cbOnlyShowRF.isSelected());
			}
		});
		pOptions.add(cbShowAtStartup = new JCheckBox(YAAC.getMsg("RadioView.ShowAtStartup"), ((MainGui)YAAC.getGui()).isShowRadioViewOnStartup()), makeGBC(0,1,true));
		cbShowAtStartup.setBackground(KENWOOD_BACKGROUND);
		cbShowAtStartup.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				((MainGui)YAAC.getGui()).setShowRadioViewOnStartup(cbShowAtStartup.isSelected());
			}
		});
		JPanel pOptContainer = new JPanel(new BorderLayout());
		pOptContainer.add("Center", pOptions);
		pCardBody.add("Options", pOptContainer);
		
		pGPSFix = new JPanel(new BorderLayout(2,2));
		JPanel pGpsPos = new JPanel(new GridLayout(4, 2, 4, 4));
		pGpsPos.setBackground(KENWOOD_BACKGROUND);
		pGpsPos.add(lGpsSpeed = new JLabel("     ", SwingConstants.LEFT));
		pGpsPos.add(lGpsTime = new JLabel("     ", SwingConstants.LEFT));
		pGpsPos.add(lGpsLat = new JLabel("          ", SwingConstants.LEFT));
		pGpsPos.add(lGpsAlt = new JLabel("ALT:       '", SwingConstants.LEFT));
		pGpsPos.add(lGpsLon = new JLabel("          ", SwingConstants.LEFT));
		pGpsPos.add(new JLabel(" "));
		pGpsPos.add(lGpsMaidenhead = new JLabel("      ", SwingConstants.RIGHT));
		JPanel pGpsPadder = new JPanel(new BorderLayout());
		pGpsPadder.setBackground(KENWOOD_BACKGROUND);
		pGpsPadder.add("Center", pGpsPos);
		pGPSFix.add("Center", pGpsPadder);
		pGPSFix.add("West", bpGPSCourse = new BearingPanel());
		bpGPSCourse.setBackground(KENWOOD_BACKGROUND);
		// Fills the GPS card from the current fix at once instead of waiting for the first update.
		fillInGpsPanel(GPSDistributor.getInstance().getCurrentFix());
		pCardBody.add("GPS", pGPSFix);
		
		pMsgSend = new JPanel(new BorderLayout());
		pMsgSend.setBackground(KENWOOD_BACKGROUND);
			JPanel msgPanel = new JPanel(new GridBagLayout());
			msgPanel.setBackground(KENWOOD_BACKGROUND);
				msgPanel.add(new JLabel(YAAC.getMsg("Message.Callsign")), makeGBC(0,0,false));
				msgPanel.add(tfRecipient = new JTextField("         ", 9), makeGBCF(1,0,true));
				msgPanel.add(new JLabel(YAAC.getMsg("Message.DigipeatPath")), makeGBC(0,1,false));
				String[] standardDigipeatPaths = Transmitter.getStandardDigipeatPathChoices();
				// The first path choice is relabeled for display as the direct path.
				standardDigipeatPaths[0] = " " + YAAC.getMsgBundle().getString("Message.DirectPath");
				cbRelayPath = new JComboBox(standardDigipeatPaths);
				cbRelayPath.setEditable(true);
				((PlainDocument)((JTextField)cbRelayPath.getEditor().getEditorComponent()).getDocument()).setDocumentFilter(CallsignDocumentFilter.getCallsignSsidCommaInstance());
				msgPanel.add(cbRelayPath, makeGBC(1,1,true));
				// The last relay path used for sending is stored under "lastChosenPath" and
				// restored here.
				String lastPickedRelayPath = YAAC.getProps().getProperty("lastChosenPath");
				if (null != lastPickedRelayPath) cbRelayPath.setSelectedItem(lastPickedRelayPath);
				msgPanel.add(new JLabel(YAAC.getMsgBundle().getString("Message.Message")), makeGBC(0,2,false));
				tfMsgText = new JTextField(67);
				tfMsgText.getDocument().addDocumentListener(new DocumentListener(){
					// Any insertion leaves text, so Send is enabled without checking. Removal and
					// attribute changes recheck the length, so clearing the field disables Send.
					public void insertUpdate(DocumentEvent e) {
						bMsgSend.setEnabled(true);
					}
					public void removeUpdate(DocumentEvent e) {
						bMsgSend.setEnabled(tfMsgText.getText().length()>0);
					}
					public void changedUpdate(DocumentEvent e) {
						bMsgSend.setEnabled(tfMsgText.getText().length()>0);
					}
				});
				msgPanel.add(tfMsgText, makeGBCF(1,2,true));
			pMsgSend.add("Center", msgPanel);
			JPanel pMsgFooter = new JPanel(new FlowLayout(FlowLayout.CENTER));
			pMsgFooter.setBackground(KENWOOD_BACKGROUND);
				pMsgFooter.add(bMsgSend = new JButton(YAAC.getMsg("MessageSenderPanel.Send")));
				bMsgSend.setEnabled(false);
				bMsgSend.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						// 1679616 is 36^4, so the base-36 sequence number always has 4 digits after the leading 1 is cut off
						MessageMessage mm = new MessageMessage(tfRecipient.getText(), tfMsgText.getText(), "m"+Integer.toString(1679616+(++msgSeqNum),36).substring(1));
						// The chosen path is saved for the next session before the message is
						// queued. The retransmit count comes from the shared Transmitter.
						String relayPath = (String)cbRelayPath.getSelectedItem();
						YAAC.getProps().put("lastChosenPath", relayPath);
						new SendableMessageWrapper(mm, new String[] { relayPath }, Transmitter.getInstance().getRetransmitCount()).queueForTransmission();
					}
				});
		pMsgSend.add("South", pMsgFooter);
		pCardBody.add("MsgSend", pMsgSend);
		add("Center", pCardBody);

		JPanel footer = new JPanel(new GridLayout(1, 8));
		footer.setBackground(KENWOOD_BACKGROUND);
		// Seven buttons in the eight-slot grid, one per entry of PROG_BUTTON_LABELS.
		for (int i=0; i<7; i++) {
			AbstractAction abstractAction = new AbstractAction(PROG_BUTTON_LABELS[i]) {
				public void actionPerformed(ActionEvent e) {
					KenwoodRadioViewPane.this.actionPerformed(e);
				}
			};
	        abstractAction.putValue(Action.ACCELERATOR_KEY, 
	        		KeyStroke.getKeyStroke(KeyEvent.VK_F2+i, 0, true));
			footer.add(bProgButtons[i] = new JButton(abstractAction));
			// The binding is placed on each button's own input map with WHEN_IN_FOCUSED_WINDOW, so
			// the key works anywhere in the window. The resulting event's source is that button,
			// which actionPerformed matches by identity.
			bProgButtons[i].getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put((KeyStroke)abstractAction.getValue(Action.ACCELERATOR_KEY), PROG_BUTTON_LABELS[i]);
			bProgButtons[i].getActionMap().put(PROG_BUTTON_LABELS[i], abstractAction);
			bProgButtons[i].setBackground(KENWOOD_BACKGROUND);
		}
		add("South", footer);
		// Only the live-traffic mode subscribes to the digipeater. The GPS, beacon and
		// message-model subscriptions below are made in both modes.
		if (null == msg) {
			Digipeater.getInstance().addDuplicateCheckedAX25Listener(this);
			if (tmMsgList.getRowCount() > 0) {
				processMessage(tmMsgList.getSortedRow(0), false, true);
			}
		} else {
			processMessage(msg, false, true);
		}
		GPSDistributor.getInstance().addGpsDataListener(this);
		YAAC.getBeaconData().addBeaconChangeListener(this);
		((MainGui)YAAC.getGui()).getMessageModel().addTableModelListener(this);
	}

	/**
	 * Shows the message count once the message list has added or dropped a message.
	 */
	@Override
	public void tableChanged(TableModelEvent e) {
		// Counts from the GUI's message total rather than from the event, so any kind of table
		// change gives the current figure.
		lMsgCount.setText(Integer.toString(YAAC.getGui().getMessageCount()));
	}
	
	/**
	 * A null message is dropped. Rendering is queued with invokeLater so the Swing components are
	 * changed on the event dispatch thread, whatever thread delivers the frame.
	 */
	public void consumeAX25Frame(final AX25Message msg, AX25Frame frame,
			final Connector connector, final boolean isDuplicate) {
		// when only RF traffic is to be shown, accept only frames from connectors with capability 128
		if (null != msg && ((null != connector && connector.hasCapability(128))
				|| !((MainGui)YAAC.getGui()).isShowOnlyRFOnRadioView())) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					processMessage(msg, isDuplicate, true);
				}
			});
		}
	}

	/**
	 * Header labels are refreshed for every message, duplicates included; the body is rendered
	 * only for non-duplicates. updateLastMsg is true for received frames and false when the user
	 * picks a message.
	 */
	void processMessage(AX25Message msg, boolean isDuplicate, boolean updateLastMsg) {
		if (null == msg)
			return;
		lLastSender.setText(msg.originatingCallsign);
		// The type label is '>' then 'd' or 'n' for duplicate or new, then one class letter. For
		// example, a new frame with type '!' shows ">nP", and a duplicate with type ':' shows
		// ">dM".
		StringBuilder b = new StringBuilder(3);
		b.append('>');
		if (isDuplicate) b.append('d');
		else b.append('n');
		if (msg instanceof Message) {
			switch (((Message) msg).getMsgType()) {
			case '\u001d':
			case '\u001c':
			case '!':
			case '/':
			case '@':
			case '=':
			case '`':
			case '\'':
			case '[':
				b.append('P');
				break;
			case ':':
				b.append('M');
				// A message-type frame may change the message total, so the counter is refreshed
				// here as well as in tableChanged.
				lMsgCount.setText(Integer.toString(YAAC.getGui().getMessageCount()));
				break;
			case '>':
				b.append('S');
				break;
			case ';':
			case ')':
				b.append('O');
				break;
			default:
				b.append('?');
				break;
			}
		} else {
			b.append('?');
		}
		lLastMsgType.setText(b.toString());
		if (!isDuplicate) {
			// When the user has pinned a message, new frames update lastRcvMsg and the header
			// only, and the pinned message stays on screen.
			if (updateLastMsg) lastRcvMsg = msg;
			if (!selectedOne) lastMessage = msg;
			// An identity check: if the chosen message is the one already rendered, the work below
			// is skipped.
			if (lastDisplayedMsg == lastMessage) return;
			lastDisplayedMsg = lastMessage;
		// getIdAndType sets ssSrc and ssObj as a side effect. It must run before ssSrc is read
		// below. For a frame that is not APRS both are the sender's station.
		String[] answer = getIdAndType(lastMessage);
		// Pads the border title so the ID sits on the left and the type on the right. Example:
		// body width 400, insets 8 and 8, ID width 72, type width 84, space width 12 gives (400 -
		// 16 - 72 - 84) / 12 - 4 = 15 spaces. Before the pane is laid out the width is 0, the
		// result is negative, and the count is raised to 2 further down.
		FontMetrics fm = oneMsgBody.getFontMetrics(BIG_FONT);
		int idWidth = fm.stringWidth(answer[0]);
		int typeWidth = fm.stringWidth(answer[1]);
		int spaceWidth = fm.stringWidth(" ");
		Insets borderInsets = oneMsgBody.getInsets();
		int bodyWidth = oneMsgBody.getWidth();
		int numSpaces = (bodyWidth - borderInsets.left - borderInsets.right - idWidth - typeWidth) / spaceWidth - 4;
		StringBuilder titleBuf = new StringBuilder(
				answer[0].length() + answer[1].length() + Math.max(1,numSpaces) + 2);
		titleBuf.append(' ').append(answer[0]);
		if (numSpaces < 2) numSpaces = 2;
		for (int i=0; i<numSpaces; i++)
			titleBuf.append(' ');
		bSender.setTitle(titleBuf.append(answer[1]).append(' ').toString());
		AX25Frame msgAx25Frame = lastMessage.getAx25Frame();
		// The raw frame body, decoded as UTF-8, always fills the text card, even when another card
		// ends up shown.
		taBody.setText(new String(msgAx25Frame.body, Message.UTF8));
		if (null != ssSrc) {
			double ssLat = ssSrc.getLatitude(), ssLon = ssSrc.getLongitude();
			double myLat = 0, myLon = 0;
			// Our own position comes from a GPS fix newer than
			// CommonCustomRendererConstants.MINUTES_30 before now. Otherwise it comes from the
			// beacon's fixed position, but only when the beacon is not set to use GPS. An exact
			// 0.0 latitude or longitude is treated as unknown throughout.
			GpsFix currentFix = GPSDistributor.getInstance().getCurrentFix();
			if (null != currentFix
					&& currentFix.timestamp > 0 && currentFix.timestamp > System.currentTimeMillis()-CommonCustomRendererConstants.MINUTES_30) {
				myLat = currentFix.latitude;
				myLon = currentFix.longitude;
			} else {
				BeaconData beacon = YAAC.getBeaconData();
				if (!beacon.useGpsForPosition
						&& beacon.latitude != 0.0 && beacon.longitude != 0.0) {
					myLat = beacon.latitude;
					myLon = beacon.longitude;
				}
			}
			// The bearing needs both ends known; otherwise the bearing panel is cleared rather
			// than showing a vector from a stale or zero position.
			if (myLat != 0.0 && myLon != 0.0 && ssLat != 0.0 && ssLon != 0.0)
				bpBearing.setVector(myLat, myLon, ssLat, ssLon);
			else
				bpBearing.clear();
			lLat.setText(LAT.format(ssLat));
			lLon.setText(LON.format(ssLon));
			lMaidenhead.setText(MaidenheadLocatorBeacon.encodeMaidenheadIdentifier(ssLat, ssLon));
			// Course, speed and altitude are blanked first, so values from a previously shown
			// message never remain when the new one lacks them.
			lCourse.setText(" ");
			lSpeed.setText(" ");
			lAltitude.setText(" ");
			// Weather labels from the previous message are removed. The card choice further down
			// depends on whether anything was added again.
			pWeather.removeAll();
			if (lastMessage.hasWeather()) {
				switch (msgAx25Frame.pid) {
				case -16: // APRS (no layer 3)
					int x = 0;
					Message aprsMsg = (Message)lastMessage;
					// Each weather extension gets its own grid column x, with its icon in row 0
					// and its value in row 1. Constants from RAIN_HISTORY onward in enum order are
					// skipped.
					for (Enum e : aprsMsg.getReadOnlyExtensionMap().keySet()) {
						if (e.getDeclaringClass() == WeatherEnum.class) {
							WeatherEnum we = (WeatherEnum)e;
							if (we.compareTo(WeatherEnum.RAIN_HISTORY) >= 0) continue;
							Object v = aprsMsg.getExtension(e);
							pWeather.add(new JLabel(EnumImageLoader.getImageIcon(we), SwingConstants.CENTER), makeGBC(x, 0));
							String weatherText;
							switch (we) {
							case TEMP:
								TemperatureUnit tu = YAAC.getTemperatureUnit();
								// The stored temperature is in Fahrenheit and is converted to the
								// user's temperature unit with one decimal.
								weatherText = tempFormat.format(tu.fromFahrenheit(((Number)v).floatValue())) + ' ' + tu.unitString();
								break;
							case PRESSURE_0_1MBAR:
								PressureUnit pu = YAAC.getPressureUnit();
								// The raw value is in tenths of a millibar. For example, 10132 is
								// 1013.2 hPa before conversion to the user's pressure unit and
								// formatting with that unit's decimal count.
								weatherText = pressureFormats[pu.getDigitsAfterDecimalPoint()].format(pu.from(PressureUnit.HPa)*.1f*((Number)v).floatValue()) + ' ' + pu.unitString();
								break;
							case VOLTAGE:
								// The raw voltage is in tenths of a volt, so 125 shows as "12.5
								// V".
								weatherText = tempFormat.format(.1*((Number)v).doubleValue()) + " V";
								break;
							default:
								weatherText = v.toString();
								break;
							}
							pWeather.add(new JLabel(weatherText, SwingConstants.CENTER), makeGBC(x, 1));
							x++;
						}
					}
					break;
				case 119: // OpenTRAC
					OpenTracMessage otm = (OpenTracMessage)lastMessage;
					OpenTracWeatherObs otwo = (OpenTracWeatherObs)otm.getMatchingElement(64);
				}
			} else {
				switch (msgAx25Frame.pid) {
				case -16: // APRS (no layer 3)
					Message aprsMsg = (Message)lastMessage;
					// The course extension is shown as stored, followed by a degree sign.
					if (aprsMsg.getExtension(WeatherEnum.COURSE) != null) {
						lCourse.setText(aprsMsg.getExtension(WeatherEnum.COURSE).toString() + '\u00b0');
					}
					if (aprsMsg.getExtension(WeatherEnum.SPEED) != null) {
						DistanceUnit distanceUnit = YAAC.getDistanceUnit();
						Object speedObj = aprsMsg.getExtension(WeatherEnum.SPEED);
						if (speedObj instanceof Number) {
							// The speed is taken to be in knots and scaled into the user's
							// distance unit. A value that is not a Number is not shown.
							lSpeed.setText(Float.toString(((Number)speedObj).floatValue()*distanceUnit.from(DistanceUnit.NM)) + ' ' + distanceUnit.getSpeedString());
						}
					}
					break;
				case 119: // OpenTRAC
					OpenTracCourseSpeed otcs = (OpenTracCourseSpeed)((OpenTracMessage)lastMessage).getMatchingElement(19);
					if (null != otcs) {
						lCourse.setText(new StringBuilder().append(otcs.getCourse()).append('\u00b0').toString());
						// The OpenTRAC speed is in km/h and is scaled into the user's distance
						// unit.
						lSpeed.setText(Float.toString(otcs.getSpeedKPH() * YAAC.getDistanceUnit().from(DistanceUnit.KM)) + ' ' + YAAC.getDistanceUnit().getSpeedString());
					}
				}
				if (lastMessage instanceof PositionMessage) {
					PositionMessage pm = (PositionMessage)lastMessage;
					int altitude = pm.getAltitude();
					// Integer.MIN_VALUE marks a message without altitude, and such a message
					// leaves the altitude label blank.
					if (altitude > Integer.MIN_VALUE) {
						lAltitude.setText(Integer.toString(altitude) + ' ' + pm.getAltitudeUnit());
					}
				}
			}
			// The weather card is shown only when at least one weather label was added; otherwise
			// the text card is shown.
			clCards.show(pCards, (pWeather.getComponentCount() > 0) ? "Weather" : "Text");
			char symTableId = ssSrc.getSymTableId();
			// A station with no known double-size icon gets the empty icon, so the previous
			// station's symbol does not remain.
			ImageIcon stationIcon = GuiSymbols.getDblStationIcon(symTableId, ssSrc.getSymbolCode());
			if (null != stationIcon) {
				lIcon.setIcon(stationIcon);
			} else {
				lIcon.setIcon(EMPTY_ICON);
			} 
			// An overlay character, when present, is drawn as the icon label's text.
			char overlay = getStationOverlay(ssSrc);
			if (overlay != 0) {
				lIcon.setText(String.valueOf(overlay));
			} else {
				lIcon.setText(" ");
			}
		} else {
			// Without a tracked sender there is no position, so the bearing and icon are cleared;
			// the position labels keep their earlier text.
			bpBearing.clear();
			lIcon.setIcon(EMPTY_ICON);
		}
		// Children were removed and added, so the panels must be revalidated before a repaint
		// shows the new layout.
		pWeather.revalidate();
		pWeather.repaint();
		pPos.revalidate();
		pPos.repaint();
	}
	// Repaints the message body so the new border title is drawn.
	oneMsgBody.repaint();
	}	
	
	/**
	 * Returns an overlay character for a station state, or 0 if none.
	 */
	public static char getStationOverlay(StationState ss) {
		// The alternate symbol is preferred. When its table id is 0, the station's primary symbol
		// is used instead. If the symbol's own table id differs from the id the station used, that
		// id is returned as the overlay character. Unknown symbols, with null attributes, give 0.
		char id = ss.getAltSymTableId(), code = ss.getAltSymbolCode();
		if (0 == id) {
			id = ss.getSymTableId();
			code = ss.getSymbolCode();
		}
		Symbols.SymbolAttr sa = Symbols.getSymbolAttr(id, code);
		if (null != sa && sa.aprsSymTableId != id) {
			// display overlay only if the tracked station uses it
			return id;
		} else return 0;
	}
	
	transient StationState ssSrc = null, ssObj = null;
	transient boolean selectedOne = false;
	private AX25Message lastMessage = null;
	transient AX25Message lastDisplayedMsg = null;
	transient AX25Message lastRcvMsg = null;

	/**
	 * Returns a two-element array of title ID and type text, and sets ssSrc and ssObj. For object
	 * (';') and item (')') reports, the ID is the object name, ssObj is the tracked object and
	 * ssSrc is the sending station. For other APRS frames, both fields are the sender and the type
	 * comes from the Mic-E radio model or from the tocall description. Frames with any other pid
	 * get empty strings.
	 */
	private String[] getIdAndType(AX25Message msg) {
		AX25Frame frame = msg.getAx25Frame();
		String[] answer;
		switch (frame.pid) {
		case -16: // APRS (no layer 3)
			char msgType = ((Message) msg).getMsgType();
			answer = new String[2];
			if (msg instanceof ObjectReport) {
				if (';' == msgType) {
					String objectName = ((ObjectReport) msg).objectName;
					answer[0] = objectName;
					answer[1] = YAAC.getMsg("RadioView.object");
					ssObj = StationTracker.getInstance().getTrackedObject(objectName);
					ssSrc = StationTracker.getInstance().getTrackedObject(msg.originatingCallsign);
				} else if (')' == msgType) {
					String objectName = ((ObjectReport) msg).objectName;
					answer[0] = objectName;
					answer[1] = YAAC.getMsg("RadioView.item");
					ssObj = StationTracker.getInstance().getTrackedObject(objectName);
					ssSrc = StationTracker.getInstance().getTrackedObject(msg.originatingCallsign);
				}
			} else {
				ssObj = ssSrc = StationTracker.getInstance().getTrackedObject(msg.originatingCallsign);
				answer[1] = YAAC.getMsg("RadioView.station");
				if (msg instanceof MicE) {
					String model = ((MicE)msg).getRadioModel();
					// A Mic-E frame without a known radio model keeps the generic station text.
					if (null != model)
						answer[1] = model;
				} else if (frame.dest.getSSID() == 0) {
					String tocall;
					// take the tocall from the third-party header if there is one
					if (null != msg.thirdParty && msg.thirdParty.length() > 0) {
						// A third-party header has the form SRC>DEST,PATH. The tocall is the text
						// between '>' and the next ','. Searching from destPos+2 means the tocall
						// has at least one character. A header with no path (SRC>DEST) has no ',',
						// so there the tocall runs to the end.
						int destPos = msg.thirdParty.indexOf('>');
						int digiPos = msg.thirdParty.indexOf(',', destPos+2);
						// Example: for "SRC1>APXYZ,WIDE1-1", destPos is 4, the search from 6 finds
						// ',' at 10, and the tocall is substring(5, 10) = "APXYZ".
						tocall = msg.thirdParty.substring(destPos+1, digiPos < 0 ? msg.thirdParty.length() : digiPos);
					} else tocall = frame.dest.getBaseCallsign();
					TocallToDescriptionMap.TocallDescription descr = TocallToDescriptionMap.get(tocall);
					// An unknown tocall leaves the generic station text in place.
					if (null != descr) {
						answer[1] = descr.toString();
					}
				}
				answer[0] = msg.originatingCallsign;
			}
			break;
		default:
			ssObj = ssSrc = StationTracker.getInstance().getTrackedObject(msg.originatingCallsign);
			answer = new String[] { "", "" };
		}
		return answer;
	}
	
	/**
	 * Centered cell with 2-pixel insets; used for the weather grid's icon and value cells.
	 */
	private static GridBagConstraints makeGBC(int x, int y) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(2,2,2,2);
		return gbc;
	}
	
	/**
	 * Single cell anchored WEST when left is true and EAST otherwise, with no fill.
	 */
	private static GridBagConstraints makeGBC(int x, int y, boolean left) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.anchor = left ? GridBagConstraints.WEST : GridBagConstraints.EAST;
		gbc.insets = new Insets(2,2,2,2);
		return gbc;
	}
	
	/**
	 * Same as makeGBC with left, but fills horizontally so text fields stretch across their
	 * column.
	 */
	private static GridBagConstraints makeGBCF(int x, int y, boolean left) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.anchor = left ? GridBagConstraints.WEST : GridBagConstraints.EAST;
		gbc.insets = new Insets(2,2,2,2);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		return gbc;
	}

	/**
	 * Removes the four registrations made in the constructor. The GPS listener is removed before
	 * the timer is shut down and set to null, because gpsDataUpdated reschedules work onto
	 * timerQueue.
	 */
	public void close() {
		Digipeater.getInstance().removeDuplicateCheckedAX25Listener(this);
		GPSDistributor.getInstance().removeGpsDataListener(this);		
		YAAC.getBeaconData().removeBeaconChangeListener(this);
		((MainGui)YAAC.getGui()).getMessageModel().removeTableModelListener(this);
		timerQueue.shutdown();
		timerQueue = null;
	}

	/**
	 * A timer per pane that drives only gpsClearTask.
	 */
	transient ReschedulableTimer timerQueue = new ReschedulableTimer(
			"KenwoodRadioViewPane GPS timer");
	/**
	 * Blanks the GPS indicator. Each valid local fix pushes it back by 400, so the indicator stays
	 * lit while valid fixes keep arriving and goes dark once they stop.
	 */
	transient ReschedulableTimerTask gpsClearTask = new ReschedulableTimerTask() {
		@Override
		public void run() {
			lGPS.setText("       ");
		}
	};

	/* (non-Javadoc)
	 * @see org.belbera.yaac.gps.GpsDataListener#gpsDataUpdated(org.belbera.yaac.gps.GPSDistributor, org.belbera.gps.GpsFix, boolean, java.lang.String)
	 */
	public void gpsDataUpdated(GPSDistributor distributor, final org.belbera.gps.GpsFix currentFix,
			boolean isLocal, String source) {
		// Only fixes from a local receiver are shown. The work is queued onto the event thread
		// because it changes Swing labels.
		if (isLocal) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					String newText;
					if (currentFix.quality != null && currentFix.quality.isValid()) {
						newText = "  GPS  "; 
						gpsClearTask.resched(timerQueue, 400);
					} else newText = "       ";
					// The label is set only when its text changes, which avoids relayouts on every
					// fix.
					if (!lGPS.getText().equals(newText)) {
						lGPS.setText(newText);
					}
					// The GPS card is refilled even for a fix that is not valid; only the
					// indicator depends on validity.
					fillInGpsPanel(currentFix);
				}
			});
		}
	}

	private void fillInGpsPanel(GpsFix fix) {
		bpGPSCourse.setBearing(Math.round(fix.bearing)); 
		DistanceUnit distanceUnit = YAAC.getDistanceUnit();
		// Fix speed is taken in knots, scaled into the user's unit and rounded to a whole number.
		lGpsSpeed.setText(""+Math.round(fix.speed * distanceUnit.from(DistanceUnit.NM)) + ' ' + distanceUnit.getSpeedString());
		lGpsLat.setText(LAT.format(fix.latitude));
		lGpsLon.setText(LON.format(fix.longitude));
		// Altitude is converted from meters to feet and zero-padded to six digits. For example, a
		// result of 404.9 feet shows as "ALT: 000405'".
		lGpsAlt.setText("ALT: "+altitudeFormat.format(DistanceUnit.CONV_METERS_TO_FT*fix.amslM)+"'");
		// The formatter is borrowed from a cache and released in finally, so it goes back even
		// when formatting throws.
		SimpleDateFormat sdf = NonshareableDateFormatCache.get(sdfTimeOfMsg);
		try {
			lGpsTime.setText(sdf.format(new Date(fix.timestamp)));
		} finally {
			NonshareableDateFormatCache.release(sdf);
		}
		lGpsMaidenhead.setText(MaidenheadLocatorBeacon.encodeMaidenheadIdentifier(fix.latitude, fix.longitude));
	}

	/* (non-Javadoc)
	 * @see org.belbera.yaac.gps.GpsDataListener#satDataUpdated(org.belbera.yaac.gps.GPSDistributor, org.belbera.gps.SatelliteCatalog, boolean, java.lang.String)
	 */
	public void satDataUpdated(GPSDistributor distributor,
			SatelliteCatalog satCatalog, boolean isLocal, String source) {
	}

	/* (non-Javadoc)
	 * @see org.belbera.yaac.io.BeaconChangeListener#beaconChanged(org.belbera.yaac.io.BeaconData)
	 */
	public void beaconChanged(BeaconData beaconData) {
		// The same 8-character texts as in the constructor, so the header keeps its width.
		lBeacon.setText(null != beaconData && beaconData.enabled ? "  BCON  " : "        ");
	}

	/**
	 * Dispatches the function buttons by identity. CUR MSG unpins and redisplays lastRcvMsg; LIST
	 * unpins and shows the list; MSG opens the compose card. The arrows pin the current message
	 * and step the inner cards; POS and OPTIONS show their cards.
	 */
	void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (bProgButtons[0] == src) {
			clCardBody.show(pCardBody, "OneMsg");
			selectedOne = false;
			// updateLastMsg is false so lastRcvMsg is not changed. With selectedOne cleared,
			// lastMessage becomes lastRcvMsg again.
			processMessage(lastRcvMsg, false, false);
		} else if (bProgButtons[1] == src) {
			clCardBody.show(pCardBody, "MsgList");
			selectedOne = false;
		} else if (bProgButtons[2] == src) {
			int selectedRow = tMsgList.getSelectedRow();
			// The selected list row is used only while the list card is showing. Otherwise the
			// recipient is the sender of the last shown message, or empty when nothing has been
			// shown.
			if (selectedRow >= 0 && selectedRow < tmMsgList.getRowCount() && clCardBody.getCurrentCard() == pMsgList) {
				tfRecipient.setText(tmMsgList.getSortedRow(selectedRow).originatingCallsign);
			} else if (null != lastMessage) {
				tfRecipient.setText(lastMessage.originatingCallsign);
			} else tfRecipient.setText("");
			// Clearing the text fires the document listener, which disables Send until something
			// is typed.
			tfMsgText.setText("");
			clCardBody.show(pCardBody, "MsgSend");
		} else if (bProgButtons[3] == src) {
			// Stepping cards pins the current message, so a newly received frame does not
			// re-render the body and undo the card change.
			selectedOne = true;
			clCardBody.show(pCardBody, "OneMsg");
			clCards.previous(pCards);
		} else if (bProgButtons[4] == src) {
			selectedOne = true;
			clCardBody.show(pCardBody, "OneMsg");
			clCards.next(pCards);
		} else if (bProgButtons[5] == src) {
			clCardBody.show(pCardBody, "GPS");
		} else if (bProgButtons[6] == src) {
			clCardBody.show(pCardBody, "Options");
		}
	}
}
