package org.belbera.yaac.core;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import org.belbera.aprs.APRSStack;
import org.belbera.aprs.AprsMessageListener;
import org.belbera.aprs.Message;
import org.belbera.aprs.MessageMessage;
import org.belbera.aprs.ObjectReport;
import org.belbera.aprs.Query;
import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25FrameSource;
import org.belbera.ax25.AX25Message;
import org.belbera.ax25.AX25Stack;
import org.belbera.ax25.Connector;
import org.belbera.ax25.SendableMessage;
import org.belbera.gps.GpsFix;
import org.belbera.util.DistanceUnit;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.auth.YAACKeyManager;
import org.belbera.yaac.ax25.Digipeater;
import org.belbera.yaac.ax25.StationState;
import org.belbera.yaac.ax25.StationTracker;
import org.belbera.yaac.gps.GPSDistributor;
import org.belbera.yaac.io.BeaconData;
import org.belbera.yaac.io.PortConnector;
import org.belbera.yaac.io.SendableMessageWrapper;
import org.belbera.yaac.io.StatusData;
import org.belbera.yaac.io.Transmitter;
import org.belbera.yaac.pluginapi.AbstractQueryHandler;
import org.belbera.yaac.util.LatLongDistance;
import org.belbera.yaac.weather.WeatherQueryHandler;

public class QueryResponder implements AprsMessageListener {
	
	private static final QueryResponder instance = new QueryResponder();
	
	private static final int MAX_MSG_BODY_LEN = 67;
	public static final String TACTICAL_AUTHORIZATION = "TACTICAL.Authorization";
	public static final String TACTICAL_SOURCE = "TACTICAL.source";
	
	private boolean enableQruServer;
	private float defaultRangeLimit;
	
	/**
	 * This will hold signed messages we receive where we do not have the keys yet.
	 */
	private final LinkedList<MessageMessage> backloggedSignedMessagesNeedingVerification = new LinkedList<MessageMessage>();
	
	// add any other "?" queries rolled into YAAC
	private final HashMap<String, AbstractQueryHandler> registeredQueries = new HashMap<String, AbstractQueryHandler>(); 
	
	private QueryResponder() {
		APRSStack.addAprsMessageListener(this);
		registerQueryHandler("?WX", new WeatherQueryHandler());
		registerQueryHandler("?APRSP", new AbstractQueryHandler() {
			public void handleQuery(Message query) {
				transmitPositionBeacon(query);
			}
		});
		
		enableQruServer = YAAC.getPreferences().getBoolean("enableQRU", false);
		defaultRangeLimit = YAAC.getPreferences().getFloat("defaultQRURangeLimit", 100);
	}

	/**
	 * Get this singleton's instance
	 * 
	 * @return instance of this class
	 */
	public static QueryResponder getInstance() {
		return instance;
	}
	
	/**
	 * Register a plugin/implementation that handles a query
	 * 
	 * @param prefix query prefix to handle, including leading "?"
	 * @param handler instance of an AbstractQueryHandler implementation that handles this query/queries
	 */
	public void registerQueryHandler(String prefix, AbstractQueryHandler handler) {
		registeredQueries.put(prefix, handler);
	}
	
	/**
	 * Get the Map of registered query handlers
	 * 
	 * @return unmodifiable view of the Map of registered query handlers
	 */
	public Map<String, AbstractQueryHandler> getRegisteredHandlerMap() {
		return Collections.unmodifiableMap(registeredQueries);
	}

	public boolean isEnableQruServer() {
		return enableQruServer;
	}

	public void setEnableQruServer(boolean enableQruServer) {
		if (this.enableQruServer != enableQruServer) {
			this.enableQruServer = enableQruServer;
			YAAC.getPreferences().putBoolean("enableQRU", enableQruServer);
		}
	}

	public float getDefaultRangeLimit() {
		return defaultRangeLimit;
	}

	public void setDefaultRangeLimit(float defaultRangeLimit) {
		if (this.defaultRangeLimit != defaultRangeLimit) {
			this.defaultRangeLimit = defaultRangeLimit;
			YAAC.getPreferences().putFloat("defaultQRURangeLimit", defaultRangeLimit);
		}
	}
	
	public static class OnePortFrameWrapper implements AX25FrameSource {

		final AX25FrameSource realSource;

		final Connector port;
		
		public OnePortFrameWrapper(AX25FrameSource realSource, Connector port) {
			super();
			this.realSource = realSource;
			this.port = port;
		}

		public Connector getConnector() {
			return port;
		}

		public AX25Frame[] getFrames(boolean incrementXmtCount, byte protocolId, String senderCallsign) {
			return realSource.getFrames(false, protocolId, senderCallsign);
		}

		public int getNumTransmitsBeforeDecay() {
			return 1;
		}
		  
	}

	public void aprsMessageReceived(Message msg) {
		AX25Frame frame;
		if ((frame = msg.getAx25Frame()) != null
			&& frame.sourcePort != SnifferDataModel.LOGFILE_PLAYBACK_CONNECTOR)
		{
			// handle various queries we support
			if (Digipeater.getInstance().isBlacklisted(msg.originatingCallsign))
			{
				return; // do not respond to blacklisted callsigns
			}
			
			if (msg instanceof Query) {
				Query qm = (Query) msg;
				String q = qm.queryType;
				
				System.out.println(new Date().toString() + ": rcvd query \"" + q + "\" from " + msg.originatingCallsign);
				
				// rough-cut the query by comparing distances, etc
				if (testIfCloseEnough(qm)) {
					// first, the built-in ones
					if ("APRS".equals(q)) {
						BeaconData beaconData = null;
		
						// first, farm the request out to the appropriate port via a PORT/alias search
						if (msg.ax25Frame != null) {
							Connector connector = msg.ax25Frame.sourcePort;
							if (connector != null && connector.hasCapability(1)) {
								PortConnector portConnector = (PortConnector) connector;
								if (portConnector.currentCfg.transmitAllowed
									&& portConnector.currentCfg.beaconNames.length > 0)
								{
									// port to respond with is not disabled by transmit-enable and has defined alias(es)
									for (String beaconName : portConnector.currentCfg.beaconNames) {
										beaconData = YAAC.getBeaconData(beaconName);
										if (beaconData != null) {
											if (beaconData.enabled) {
												break;
											} else {
												beaconData = null;
											}
										}
									}
								}
							}
						}
						
						if (beaconData == null) {
							// default to default beacon data
							beaconData = YAAC.getBeaconData();
						}
						
						if (beaconData.enabled) {
							Transmitter.getInstance().queue(new OnePortFrameWrapper(beaconData, msg.ax25Frame.sourcePort));
						}
						
						// also send the status message if it is enabled
						StatusData statusData = YAAC.getStatusData();
						if (statusData.enabled) {
							Transmitter.getInstance().queue(new OnePortFrameWrapper(statusData, msg.ax25Frame.sourcePort));
						}
					} else if ("IGATE".equals(q)) {
						AbstractQueryHandler aqh;
						if ((aqh = registeredQueries.get("?IGATE")) != null) {
							aqh.handleQuery(qm);
						}
					} else if ("WX".equals(q)) {
						AbstractQueryHandler aqh;
						if ((aqh = registeredQueries.get("?WX")) != null) {
							aqh.handleQuery(qm);
						}
					}
				}
			} else if (msg instanceof MessageMessage) {
				MessageMessage mm = (MessageMessage) msg;
				
				// check if signed
				if (mm.getSignature() != null) {
					try {
						final YAACKeyManager yaacKeyManager = YAACKeyManager.getInstance();
						String[] aliases = yaacKeyManager.findMatchingKeys(mm.originatingCallsign, YAACKeyManager.KeyType.SECRET);
						if (aliases.length > 0) {
							// this is from a sender for whom we have a secret
							if (YAAC.getGui() != null && YAAC.getGui().ensureKeystoreIsOpen(true)) {
								// able to open keystore if encrypted
								mm.signatureState = yaacKeyManager.verify(mm);
								reverifyMessages();
							} // else if not able to prompt/decrypt then can't do anything else (message remains unverified)
						} else {
							// no secret
							synchronized (backloggedSignedMessagesNeedingVerification) {
								backloggedSignedMessagesNeedingVerification.add(mm);
							}
						}
					} catch (GeneralSecurityException e) {
						e.printStackTrace(System.out);
					}
				}
				
				String mmComment;
				if ((mmComment = mm.getComment()).startsWith(")")) {
					try {
						ObjectReport objectReport = new ObjectReport(mmComment, mm.getRcptTime());
						objectReport.setAx25Frame(mm.getAx25Frame());
						objectReport.thirdParty = mm.thirdParty;
						objectReport.originatingCallsign = mm.originatingCallsign;
						
						StationTracker st = StationTracker.getInstance();
						st.addMessage(objectReport.objectName, objectReport
							, mm.getAx25Frame().digipeaters, false);
					} catch (IllegalArgumentException e) {
						System.out.println("Item-in-Msg with corrupted position format: " + mmComment);
						mm.setInvalid(true);
					}
				} else {
					String addressee;
					if (AX25Stack.isLocalDest(addressee = mm.getAddressee().trim())) {
						// directed at us, not flooded broadcast
						mmComment = mmComment.trim();
						String q;
						if ((q = mm.getQuery()) != null && q.length() > 0) {
							// this is a query
							q = q.trim();
						
							System.out.println(new Date().toString() + ": rcvd directed query \"" + q + "\" from " + msg.originatingCallsign);
							
							// check handlers plugged into YAAC
							
							int delimPos;
							if ((delimPos = q.indexOf(' ')) > -1) {
								q = q.substring(0, delimPos); 
							}
							
							AbstractQueryHandler aqh;
							if ((aqh = registeredQueries.get(q)) != null) {
								aqh.handleQuery(mm);
							}
						} else if (mmComment.startsWith("ack")
							&& mmComment.length() <= 8)
						{
							String ackSeqNum = mmComment.substring(3);
							Vector<SendableMessageWrapper> msgVector = SendableMessageWrapper.getOutstandingMessages();
							for (int i = 0; i < msgVector.size(); i++) {
								SendableMessageWrapper smw = msgVector.get(i);
								SendableMessage sm = smw.getMsg();
								if (sm instanceof MessageMessage) {
									MessageMessage sentMM = (MessageMessage) sm;
									if (sentMM.serialNumber.equals(ackSeqNum)
										&& sentMM.getAddressee().equals(mm.originatingCallsign))
									{
										// stop redundant transmissions of the message
										smw.cancelTransmission(false);
										smw.setAcked(true);
									}
								}
							}
						} else if (mmComment.startsWith("rej")
							&& mmComment.length() <= 8)
					{
						String ackSeqNum = mmComment.substring(3);
						Vector<SendableMessageWrapper> msgVector = SendableMessageWrapper.getOutstandingMessages();
						for (int i = 0; i < msgVector.size(); i++) {
							SendableMessageWrapper smw = msgVector.get(i);
							SendableMessage sm = smw.getMsg();
							if (sm instanceof MessageMessage) {
								MessageMessage sentMM = (MessageMessage) sm;
								if (sentMM.serialNumber.equals(ackSeqNum)
									&& sentMM.getAddressee().equals(mm.originatingCallsign))
								{
									// stop redundant transmissions of the message
									System.out.println(new Date().toString() + ": rejecting message: " + sentMM);
									
									smw.cancelTransmission(false);
									smw.setRejected(true);
								}
							}
						}
					}
						ackSequencedProcessedMsg(mm);
						// auto-reply
						if (YAAC.isAutoReply() && mm.serialNumber != null && mm.serialNumber.length() > 0) {
							String replyMsg = YAAC.getPreferences().get("autoAckMsg", "");
							if (replyMsg.length() > 0) {
								transmitReply(mm, replyMsg);
							}
						}
					} else if ("QRU".equalsIgnoreCase(addressee)) {
						// handle query sent to QRU addresee
						if (enableQruServer) {	// is QRU server enabled?
							// get distance from me
							StationState sendingStation = StationTracker.getInstance()
								.getTrackedObject(mm.originatingCallsign);
							double dist = Double.MAX_VALUE;
							if (sendingStation != null) {
								BeaconData beaconData = null;
								// first, farm the request out to the appropriate port via a PORT/alias search
								if (msg.ax25Frame != null) {
									Connector connector = msg.ax25Frame.sourcePort;
									if (connector != null && connector.hasCapability(1)) {
										PortConnector portConnector = (PortConnector) connector;
										if (portConnector.currentCfg.transmitAllowed
											&& portConnector.currentCfg.beaconNames.length > 0)
										{
											// port to respond with is not disabled by transmit-enable and has defined alias(es)
											for (String beaconName : portConnector.currentCfg.beaconNames) {
												beaconData = YAAC.getBeaconData(beaconName);
												if (beaconData != null) {
													if (beaconData.enabled) {
														break;
													} else {
														beaconData = null;
													}
												}
											}
										}
									}
								}
								
								if (beaconData == null) {
									// default to default beacon data
									beaconData = YAAC.getBeaconData();
								}
								
								// figure out my position
								GpsFix fix = GPSDistributor.getInstance().getCurrentFix();
								double myLat, myLon;
								if (beaconData.useGpsForPosition && fix.quality.isValid()) {
									myLat = fix.latitude;
									myLon = fix.longitude;
								} else {
									myLat = beaconData.latitude;
									myLon = beaconData.longitude;
								}
								
								dist = LatLongDistance.computeDistance(myLat, myLon
									, sendingStation.getLatitude(), sendingStation.getLongitude()) * .001; // meters->KM
							}
							
							System.out.println(new Date().toString() + ": received QRU from "
								+ mm.originatingCallsign + ", dist=" + dist);
							
							// parse query & check group name/distance
							String comment = mmComment.trim().toUpperCase(Locale.ENGLISH);
							int delimPos = comment.indexOf(' ');
							double rangeLimit = defaultRangeLimit * DistanceUnit.KM.from(YAAC.getDistanceUnit());
							String group;
							if (delimPos < 0) {
								group = comment;
							} else {
								group = comment.substring(0, delimPos);
								try {
									rangeLimit = Double.parseDouble(comment.substring(delimPos+1).trim())
										* DistanceUnit.KM.from(YAAC.getDistanceUnit());
								} catch (NumberFormatException nfe) {
									// ignore/nothing to do
								}
							}
							
							if (dist <= rangeLimit) {
								if ("INFO".equals(group)) {
									// request for group info
									HashMap<String, int[]> groupCounts = SendableMessageWrapper.getQruGroupCounts();
									if (groupCounts.size() > 0) {
										// have QRUable Objects available
										ackSequencedProcessedMsg(mm);
										
										StringBuilder b = new StringBuilder("de ")
											.append(mm.getAx25Frame().sourcePort.getCallsign())
											.append(':');
										int largestCount = 0;
										for (Map.Entry<String, int[]> entry : groupCounts.entrySet()) {
											int count;
											if ((count = entry.getValue()[0]) > 0) {
												b.append(entry.getKey())
													.append('(').append(count).append(") ");
												if (count > largestCount) {
													largestCount = count;
												}
											}
										}
										b.append("Max ").append(largestCount)
											.append('@').append(Math.round(getDefaultRangeLimit()))
											.append(YAAC.getDistanceUnit().toString());
										transmitReply(mm, b.toString());
									}
								} else {
									// respond "Sent N GRP Objects Max N de <CALL>"
									// uses Message-Reply
									ArrayList<SendableMessageWrapper> objects = SendableMessageWrapper.getObjectsInGroup(group);
									if (objects.size() > 0) {
										// have QRUable Objects available
										ackSequencedProcessedMsg(mm);
										
										// queue objects to be transmitted
										for (SendableMessageWrapper smw : objects) {
											Transmitter.getInstance().queue(smw);
										}
										
										StringBuilder b = new StringBuilder("Sent ").append(objects.size())
											.append(' ').append(group).append(" Objects ");
										
										b.append("Max ").append(objects.size());
										
										b.append(" de ").append(mm.getAx25Frame().sourcePort.getCallsign());
										
										transmitReply(mm, b.toString());
									}
								}
							}
						}
					} else if ("TACTICAL".equals(addressee)) {
						Boolean ok = null;
						StationState sender;
						if ((sender = StationTracker.getInstance().getTrackedObject(mm.originatingCallsign)) != null) {
							ok = (Boolean) sender.getAttachment(TACTICAL_AUTHORIZATION);
						}
						if (ok == null) {
							GuiIfc gui;
							if ((gui = YAAC.getGui()) != null) {
								gui.approveTacticalSender(mm.originatingCallsign, mmComment.trim());
							}
						} else if (Boolean.TRUE == ok) {
							processTactical(mm.originatingCallsign, mmComment.trim());
						}
					}
				}
			}
		}
	}
	
	public static void processTactical(String originatingCallsign, String body) {
		if (body != null && body.length() > 0) {
			// body is a ';'-separated list of "identifier=alias" pairs; the alias may contain
			//  "(<2char>)" giving a symbol to display for the station.  First char is the table ID
			//  ('/', '\\', a digit or an uppercase overlay letter), second char is the symbol code.
			StationTracker st = StationTracker.getInstance();
			for (String pair : AX25Message.split(body, ';')) {
				int delim;
				if ((delim = pair.indexOf('=')) > 0) {
					String identifier = pair.substring(0, delim); // from
					String alias = null;
					char symTableId = 0;
					char symbolCode = 0;
					if (delim < pair.length() - 1) {
						alias = pair.substring(delim + 1); // to
						int symStart = alias.indexOf('(');
						if (symStart > -1) {
							int symEnd = alias.indexOf(')', symStart + 1);
							// if this looks like an attempt to specify a symbol
							if (symEnd == symStart + 3) {
								symTableId = alias.charAt(symStart+1);
								symbolCode = alias.charAt(symStart+2);
								// test if the table/code are valid
								if (symbolCode > ' ' && symbolCode < '~' // ASCII printables
									&& ( symTableId == '/' || symTableId == '\\' // primary/alt tables
									    || (symTableId >= '0' && symTableId <= '9')
									    || (symTableId >= 'A' && symTableId <= 'Z') // overlay codes
									   )
								) {
									// splice out symbol part from alias
									if (symStart == 0) {
										if (symEnd == alias.length() - 1) {
											alias = null;
										} else {
											alias = alias.substring(symEnd + 1);
										}
									} else
										if (symEnd == alias.length() - 1) {
									    alias = alias.substring(0, symStart);
									} else {
										alias = alias.substring(0, symStart)
											+ alias.substring(symEnd + 1);
									}
								} else {
									symbolCode = 0;
									symTableId = 0;
								}
							}
						}
					}
					StationState ss = st.getTrackedObject(identifier);
					if (ss != null) {
						ss.localAlias = alias;
						ss.setAltSymTableId(symTableId);
						ss.setAltSymbolCode(symbolCode);
						if (alias != null || symbolCode != 0) {
							// only set the attachment if the setting was explicitly chosen
							//  and not ' ignored invalid icon symbol'
							ss.putAttachment(TACTICAL_SOURCE, originatingCallsign);
						}
						System.out.println(new Date().toString() + ": TACTICAL: updated station "
							+ identifier + "'s alias to " + alias);
						st.fireStationUpdated(ss);
					} else if (alias != null || symbolCode != 0) {
						// only create the station if the setting was explicitly chosen
						//  and not ' ignored invalid icon symbol'
						ss = st.addNewStationIfNeeded(identifier);
						ss.localAlias = alias;
						ss.setAltSymTableId(symTableId);
						ss.setAltSymbolCode(symbolCode);
						ss.putAttachment(TACTICAL_SOURCE, originatingCallsign);
						st.fireStationUpdated(ss);
					}
				}
			}
		} else {
			sendCurrentTacticalAliases(false);
		}
	}
	
	/**
	 * Re-verify signatures now that we added a key
	 */
	public void reverifyMessages() {
		final YAACKeyManager yaacKeyManager = YAACKeyManager.getInstance();
		synchronized (backloggedSignedMessagesNeedingVerification) {
		Iterator<MessageMessage> backlogIt = backloggedSignedMessagesNeedingVerification.iterator();
		while (backlogIt.hasNext()) {
			MessageMessage backlogMM = backlogIt.next();
			final String[] aliases = yaacKeyManager.findMatchingKeys(
				backlogMM.originatingCallsign, YAACKeyManager.KeyType.SECRET);
			if (aliases.length > 0) {
				try {
					// new key we can verify with!
					backlogMM.signatureState = yaacKeyManager.verify(backlogMM);
					backlogIt.remove();
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			}
		}
		}
	}
	
	private static final Comparator<StationState> SORT_BY_DESCENDING_KV_LEN
		= new Comparator<StationState>() {

			public int compare(StationState o1, StationState o2) {
				int diff = o2.getAliasKVLength() - o1.getAliasKVLength();
				// keep distinct stations of equal length from being treated as duplicates
				return diff != 0 ? diff : Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
			}
		};
	
	public static void sendCurrentTacticalAliases(boolean sendAllAliases) {
		final StationTracker st = StationTracker.getInstance();
		
		final TreeSet<StationState> aliasSet = new TreeSet<StationState>(SORT_BY_DESCENDING_KV_LEN);
		for (final StationState ss : st) {
			if (ss.getAliasKVLength() > 0 
				&& (sendAllAliases || ss.getAttachment(TACTICAL_SOURCE) == null))
			{
				aliasSet.add(ss);
			}
		}
		
		long delay = 0;
		
		final int maxStrLen = MAX_MSG_BODY_LEN;
		if (aliasSet.size() > 0) {
			final StringBuilder b = new StringBuilder(MAX_MSG_BODY_LEN);
			while (aliasSet.size() > 0) {
				if (b.length() == 0) {
					// get largest first
					StationState biggestSS = aliasSet.first();
					aliasSet.remove(biggestSS);
					biggestSS.appendAliasKV(b);
				} else {
					int remainingRoom;
					// see if we can stuff another one into the string
					if ((remainingRoom = maxStrLen - b.length()) > 6) {
						// find biggest that will fit the remaining room
						Iterator<StationState> ssIt = aliasSet.iterator();
						while (ssIt.hasNext() && remainingRoom > 6) {
							StationState nextSS = ssIt.next();
							if (nextSS.getAliasKVLength() < remainingRoom) {
								ssIt.remove();
								b.append(';');
								nextSS.appendAliasKV(b);
								
								// adjust remaining room
								remainingRoom = maxStrLen - b.length();
							}
						}
					}
					// else this string is full
					transmitBroadcast("TACTICAL", b.toString(), delay);
					delay += 15000;
					b.setLength(0);
				}
			}
			if (b.length() > 0) {
				transmitBroadcast("TACTICAL", b.toString(), delay);
				b.setLength(0);
			}
		}
	}
	
	/**
	 * Acknowledge receiving a sequence-numbered/trackable message (message w/ ACK)
	 * 
	 * @param mm message to be ACKed.
	 */
	private static void ackSequencedProcessedMsg(MessageMessage mm) {
		if (mm.serialNumber != null && mm.serialNumber.length() > 0) {
			transmitReply(mm, "ack" + mm.serialNumber);
			mm.acked = true;
		}
	}

	public static void transmitPositionBeacon(Message mm) {
      	BeaconData beaconData = null;
    	boolean foundABeacon = false;

    	// first, farm the request out to the appropriate port via a PORT/alias search
		if (mm.ax25Frame != null) {
			Connector connector = mm.ax25Frame.sourcePort;
			if (connector != null && connector.hasCapability(1)) {
				PortConnector portConnector = (PortConnector) connector;
				if (portConnector.currentCfg.transmitAllowed
					&& portConnector.currentCfg.beaconNames.length > 0)
				{
					// port to respond with is not disabled by transmit-enable and has defined alias(es)
					for (String beaconName : portConnector.currentCfg.beaconNames) {
						beaconData = YAAC.getBeaconData(beaconName);
						if (beaconData != null && beaconData.enabled) {
							AX25Frame answer = beaconData.getFrame(false, BeaconData.BeaconType.POSITION
								, (byte) -16);
							if (answer != null) {
								answer.digipeaters = new AX25Callsign[] {
										new AX25Callsign("WIDE1-1")
										, new AX25Callsign("WIDE2-1") 
								};
								Transmitter.getInstance().queue(answer);
								foundABeacon = true;
							}
						}
					}
				}
			}
		}
			
		if (!foundABeacon) {
			beaconData = YAAC.getBeaconData();
		
			if (beaconData.enabled) {
				AX25Frame answer = beaconData.getFrame(false, BeaconData.BeaconType.POSITION
					, (byte) -16);
				if (answer != null) {
					answer.digipeaters = new AX25Callsign[] {
							new AX25Callsign("WIDE1-1")
							, new AX25Callsign("WIDE2-1") 
					};
					Transmitter.getInstance().queue(answer);
				}
			}
		}
	}
	
	/**
	 * Generates and queues a Message-Reply using settings for BeaconDestination
	 * 
	 * @param mm message to respond to
	 * @param answer message body of response
	 */
	private static void transmitReply(MessageMessage mm, String answer) {
		MessageMessage replyMM = new MessageMessage(mm.originatingCallsign
			, answer);
		
		AX25Frame replyFrame = new AX25Frame();
		replyFrame.dest = new AX25Callsign(YAAC.getPreferences().get("BeaconDestination", "APJYC1"));
		replyFrame.sender = new AX25Callsign(mm.getAddressee());
		replyFrame.digipeaters = AX25Stack.reverseDigipeaters(mm.getAx25Frame().digipeaters);
		replyFrame.ctl = 3;
		replyFrame.pid = -16;
		
		replyFrame.body = replyMM.getBody(true, (byte) -16, replyFrame);
			
		Transmitter.getInstance().queue(replyFrame);
	}
	
	/**
	 * Generates and queues a broadcast message using settings for BeaconDestination
	 * 
	 * @param addressee to send message to
	 * @param answer message body
	 */
	public static void transmitBroadcast(String addressee, String answer) {
		MessageMessage replyMM = new MessageMessage(addressee
			, answer);
		
		AX25Frame replyFrame = new AX25Frame();
		replyFrame.dest = new AX25Callsign(YAAC.getPreferences().get("BeaconDestination", "APJYC1"));

		String digiAliases = Transmitter.getFarthestReachingDigipeatPathChoice();
		StringTokenizer tk = new StringTokenizer(digiAliases, ",");
		replyFrame.digipeaters = new AX25Callsign[tk.countTokens() + 2];
		int i=0; 
		while (tk.hasMoreTokens()) {
			replyFrame.digipeaters[i++] = new AX25Callsign(tk.nextToken());
		}
		replyFrame.digipeaters[i++] = new AX25Callsign("RFONLY");
		replyFrame.digipeaters[i++] = new AX25Callsign("NOGATE");
		
		replyFrame.ctl = 3;
		replyFrame.pid = -16;
		
		replyFrame.body = replyMM.getBody(true, (byte) -16, replyFrame);
			
		Transmitter.getInstance().queue(replyFrame);
	}
	
	/**
	 * Generates and queues a broadcast message using settings for BeaconDestination w/ delayed transmission
	 * 
	 * @param addressee to send message to
	 * @param answer message body
	 * @param delay in milliseconds
	 */
	public static void transmitBroadcast(String addressee, String answer, long delay) {
		MessageMessage replyMM = new MessageMessage(addressee
			, answer);
		
		AX25Frame replyFrame = new AX25Frame();
		replyFrame.dest = new AX25Callsign(YAAC.getPreferences().get("BeaconDestination", "APJYC1"));

		String digiAliases = Transmitter.getFarthestReachingDigipeatPathChoice();
		StringTokenizer tk = new StringTokenizer(digiAliases, ",");
		replyFrame.digipeaters = new AX25Callsign[tk.countTokens()];
		int i=0; 
		while (tk.hasMoreTokens()) {
			replyFrame.digipeaters[i++] = new AX25Callsign(tk.nextToken());
		}
		
		replyFrame.ctl = 3;
		replyFrame.pid = -16;
		
		replyFrame.body = replyMM.getBody(true, (byte) -16, replyFrame);
			
		if (delay > 0) {
			Transmitter.getInstance().delayedQueue(replyFrame, System.currentTimeMillis() + delay);
		} else {
			Transmitter.getInstance().queue(replyFrame);
		}
	}
	
	/**
	 * Applies very rough cut to queries by comparing the query's range against our position.
	 * 
	 * @param query query to test
	 * @return true if the query has no range, or we are within its range distance (in miles)
	 */
	static boolean testIfCloseEnough(Query query) {
		if (query.rangeDistance > 0) {
				double myLat = 0, myLon = 0;
				GpsFix currentFix = GPSDistributor.getInstance().getCurrentFix();
				if (currentFix != null
					&& currentFix.timestamp > System.currentTimeMillis() - 1800000) // 30 minutes
				{
					myLat = currentFix.latitude;
					myLon = currentFix.longitude;
				} else {
					BeaconData beacon = YAAC.getBeaconData();
					if (!beacon.useGpsForPosition
						&& beacon.latitude != 0
						&& beacon.longitude != 0)
					{
						myLat = beacon.latitude;
						myLon = beacon.longitude;
					}
				}
				
				if (myLat != 0 || myLon != 0) {
					float distM = (float) LatLongDistance.computeDistance(query.rangeLatitude, query.rangeLongitude
						, myLat, myLon);
					return (distM * DistanceUnit.CONV_METERS_TO_MI)  <= query.rangeDistance;
				} 
				
				return false;
		} else {
			return true;
		}
	}
}
