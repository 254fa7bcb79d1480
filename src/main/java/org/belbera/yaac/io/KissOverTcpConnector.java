package org.belbera.yaac.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belbera.aprs.PositionlessWeatherReport;
import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.TransmittingConnector;
import org.belbera.gps.GpsFix;
import org.belbera.gps.GpsFixQuality;
import org.belbera.util.DebugCtl;
import org.belbera.util.FastBlockingQueue;
import org.belbera.util.ReschedulableTimerTask;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.ax25.MsgEventDispatcher;
import org.belbera.yaac.ax25.MsgEventType;
import org.belbera.yaac.core.GuiIfc;
import org.belbera.yaac.core.provider.CoreProvider;
import org.belbera.yaac.gps.GPSDistributor;
import org.belbera.yaac.util.ServiceDiscovery;
import org.belbera.yaac.weather.WeatherDistributor;

/**
 * KISSConnector that talks to a TNC using KISS-over-TCP protocol.
 */
public class KissOverTcpConnector extends TNCConnector implements Runnable, Thread.UncaughtExceptionHandler, PortFailureReportListener, TransmittingConnector {
	/** KISS-over-TCP connectors can be tnc connectors */
	public static final String TYPE_NAME = "KISS-over-TCP";
	/** GUI that should be used to configure this connector. */
	public static final String CONFIG_GUI = "org.belbera.yaac.*.io.KissOverTcpPortEditor";
	private static final EnumSet<PortConfig.Fields> x_BLANK_FIELDS = EnumSet.noneOf(PortConfig.Fields.class);
	public static final Set<PortConfig.Fields> BLANK_FIELDS = Collections.unmodifiableSet(x_BLANK_FIELDS);
	private static final IdentityHashMap<PortConfig.Fields, PortConfig.RequireHints> x_REQ_FIELDS = new IdentityHashMap<PortConfig.Fields, PortConfig.RequireHints>();
	public static final Map<PortConfig.Fields, PortConfig.RequireHints> REQ_FIELDS = Collections.unmodifiableMap(x_REQ_FIELDS);
	private static final byte KISS_HARDWARE = (byte) 0x06;

	static {
		// deviceName holds the network host and is required, as is the callsign.
		x_BLANK_FIELDS.add(PortConfig.Fields.deviceName);
		x_REQ_FIELDS.put(PortConfig.Fields.deviceName, new PortConfig.RequireHints("ConfigImporter.networkHost"));

		x_BLANK_FIELDS.add(PortConfig.Fields.callsign);
		x_REQ_FIELDS.put(PortConfig.Fields.callsign, new PortConfig.RequireHints("ConfigImporter.callsign", PortConfig.HintType.CALLSIGN_SSID));
	}

	/** interface to report changes in the Fldigi modem */
	public static interface FldigiModemChangeListener {
		/**
		 * @param c connector with Fldigi change
		 * @param modemName new modem name
		 */
		void fldigiModemChanged(KissOverTcpConnector c, String modemName);
	}

	/**
	 * Fills in defaults for unspecified config fields.
	 * @param cfg the config to be updated
	 */
	public static void fillinConfigDefaults(PortConfig.Cfg cfg) {
		// For this connector baudRate holds the TCP port; 0 means unset, and only then is the
		// alias default applied as well.
		if (cfg.baudRate == 0) {
			cfg.baudRate = 8001;	// default TCP port
			cfg.digiAliases = new String[] {"TEMP1"};
		}
	}
	/** addresses from the last successful lookup */
	private transient InetSocketAddress[] savedAddressLookup = null;
	/** socket for current connection */
	private Socket socket;

	/** true if we're trying to restart the connection */
	private transient boolean tryingToRestart = false;

	/** GUI showing failure information */
	transient PortFailureReporterIfc failureGui = null;

	private byte[] rcvBuf = new byte[4096];
	private int wEnd = 0;
	/** start time of current or last received frame */
	private transient long frameStartTime = -1L;
	private transient InetSocketAddress remoteSocketAddress;
	private transient InputStream sis = null;
	private transient KissEscapeOutputStream.RcvState curState = KissEscapeOutputStream.RcvState.IDLE;
	private NonshareableBufferedDataOutputStream os = null;
	private KissEscapeOutputStream kos = null;
	private transient Thread rcvThread = null;
	private transient ReschedulableTimerTask timeslotTask = null;
	private transient FastBlockingQueue<AX25Frame> timeslotQueue = null;
	private transient long nextAllowableTransmitTime = -1L;
	/** we've received NMEA 0183 data over KISS, we can probably transmit our position */
	private transient boolean rcvdGPSOverKISS = false;

	/** KISS hardware answer from fldigi/flrig */
	private String fldigiVersion;
	/** KISS hardware answer from fldigi/flrig */
	private String modemAnswer;
	/** KISS hardware answer from fldigi/flrig */
	private String[] modemLAnswer;
	/** KISS hardware answer from fldigi/flrig */
	private int speed = 0;

	@Override
	public void configure(PortConfig config) throws IOException, IllegalArgumentException {
		if (!TYPE_NAME.equals(config.portType)) {
			throw new IllegalArgumentException("invalid portType=" + config.portType);
		}
		// Clearing enabled while the old socket is torn down keeps the receive thread's restart
		// logic, which checks enabled, from reopening the port. The pause lets that thread see the
		// closed stream before the flag is restored.
		if (socket != null) {
			boolean oldEnabled = portConfig.enabled;
			portConfig.enabled = false;
			closeInternal();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// ignore sleep error
			}
			portConfig.enabled = oldEnabled;
		}
		if (portConfig != config) {
			savedAddressLookup = null;
		}
		setPortConfig(config);
		if (currentCfg.callsign.length() == 0) {
			throw new IOException("can't open KissOverTcp connection " + currentCfg.deviceName + " without valid callsign");
		}
		if (config.enabled) {
			String hostName = currentCfg.deviceName;
			InetSocketAddress[] socketAddressArray = null;
			boolean ipv4Forced = CoreProvider.isIPv4Forced();
			try {
				// With flag bit 0x1000 set, deviceName is a service instance looked up under
				// _kiss-tnc._tcp. Otherwise it is a host name and baudRate serves as the TCP port.
				if ((currentCfg.flags & 0x1000) != 0) {
					ServiceDiscovery.SDAnswer[] sdAnswers = ServiceDiscovery.lookupService(currentCfg.deviceName + "._kiss-tnc._tcp");
					if (sdAnswers == null || sdAnswers.length == 0) {
						throw new UnknownServiceException("unable to find KISS-TNC service named " + currentCfg.deviceName);
					}
					ArrayList<InetSocketAddress> addrList = new ArrayList<InetSocketAddress>();
					for (ServiceDiscovery.SDAnswer sdAnswer: sdAnswers) {
						if (sdAnswer.address != null && sdAnswer.address.length() > 0) {
							// use answer hostname to identify the KISS service
							InetAddress addr = InetAddress.getByName(sdAnswer.address);
							if (sdAnswer.hostname != null && sdAnswer.hostname.length() > 0) {
								// Attaches the advertised host name to the already resolved
								// address without another lookup.
								addr = InetAddress.getByAddress(sdAnswer.hostname, addr.getAddress());
							}
							if (addr instanceof Inet4Address || !CoreProvider.isIPv4Forced()) {
								addrList.add(new InetSocketAddress(addr, sdAnswer.port));
							}
						} else {
							// use all addresses for hostname
							InetAddress[] addrs = InetAddress.getAllByName(sdAnswer.hostname);
							for (InetAddress addr: addrs) {
								if (addr instanceof Inet4Address || !CoreProvider.isIPv4Forced()) {
									addrList.add(new InetSocketAddress(addr, sdAnswer.port));
								}
							}
						}
					}
					if (addrList.size() == 0) {
						throw new UnknownHostException(hostName);
					}
					socketAddressArray = addrList.toArray(new InetSocketAddress[addrList.size()]);
				}
				else {
					hostName = currentCfg.deviceName;
					InetAddress[] hostAddressArray = InetAddress.getAllByName(hostName);
					socketAddressArray = new InetSocketAddress[hostAddressArray.length];
					for (int i = 0; i < hostAddressArray.length; i++) {
						socketAddressArray[i] = new InetSocketAddress(hostAddressArray[i], currentCfg.baudRate);
					}
				}
			}
			catch (UnknownHostException ex) {
				// Falls back to the last address list that led to a successful connect. The cache
				// is only filled after connect succeeds and is cleared when a different config
				// object is applied.
				if (savedAddressLookup != null) {
					// use old lookup value
					System.out.println(new java.util.Date().toString() + ": unable to lookup IP address for " + hostName + ", using old lookup");
					socketAddressArray = savedAddressLookup;
				}
			}
			if (socketAddressArray == null) {
				throw new UnknownHostException(hostName);
			}
			setPortAddress(new AX25Callsign(currentCfg.callsign));
			InetSocketAddress inetAddress;
			// Picks a random start so repeated connects spread across resolved addresses. With
			// IPv4 forced and an IPv6 pick, the ring is searched for the next IPv4 entry, and the
			// IPv6 address is kept if none exists.
			if (socketAddressArray.length > 1) {
				// randomly rotate among resolution results
				Random random = new Random();
				int idx = random.nextInt(socketAddressArray.length);
				inetAddress = socketAddressArray[idx];
				if (ipv4Forced && !(inetAddress.getAddress() instanceof Inet4Address)) {
					// find next IPv4 address in the ring after idx
					for (int ptr = (idx + 1) % socketAddressArray.length; ptr != idx; ptr = (ptr + 1) % socketAddressArray.length) {
						if (socketAddressArray[ptr].getAddress() instanceof Inet4Address) {
							// found the next IPv4 address
							inetAddress = socketAddressArray[ptr];
							break;
						}
					}
					// ... otherwise just use the IPv6 address
				}
			} else {
				// only one address record, just use it
				inetAddress = socketAddressArray[0];
			}
			remoteSocketAddress = inetAddress;
			// create the socket now
			Socket tmpSocket = new Socket();
			tmpSocket.setTcpNoDelay(true);
			tmpSocket.setKeepAlive(true);
			int oldReceiveBufferSize = tmpSocket.getReceiveBufferSize();
			if (DebugCtl.isDebug("ax25")) {
				System.out.println("old socket rcvBuf=" + oldReceiveBufferSize);
			}
			// Set before connect so the larger buffer applies from the start of the connection.
			if (oldReceiveBufferSize < 48 * 1024) {
				tmpSocket.setReceiveBufferSize(48 * 1024);
			}
			System.out.println(new java.util.Date().toString() + ": opening TCP socket to KISS TNC at " + remoteSocketAddress);
			tmpSocket.connect(remoteSocketAddress, 4000);
			int rcvBufSize = tmpSocket.getReceiveBufferSize();
			if (DebugCtl.isDebug("ax25")) {
				System.out.println("updated socket rcvBuf=" + rcvBufSize);
			}
			// sis must be set before the receive thread starts, because that thread loops only
			// while sis is non-null, and isOpen reports the same field.
			sis = tmpSocket.getInputStream();
			os = new NonshareableBufferedDataOutputStream(tmpSocket.getOutputStream(), 1024);
			kos = new KissEscapeOutputStream(os, (currentCfg.flags & 0x20) != 0);
			socket = tmpSocket;
			rcvdGPSOverKISS = false;
			savedAddressLookup = socketAddressArray;
			rcvThread = new Thread(this, "KissOverTcpConnector(" + currentCfg.callsign + "->" + hostName + ':' + currentCfg.baudRate + ')');
			rcvThread.setDaemon(true);
			rcvThread.setPriority(Thread.NORM_PRIORITY + 1);
			rcvThread.setUncaughtExceptionHandler(this);
			rcvThread.start();
			Thread.yield();
			PortManager.firePortOpened(this);
			timeslotQueue = new FastBlockingQueue<AX25Frame>(128);
			timeslotTask = new ReschedulableTimerTask() {
				@Override
				public void run() {
					// slot out a set of outgoing frames
					long endOfSlot = Long.MAX_VALUE;
					if (currentCfg.timeslotLength > 0) {
						endOfSlot = System.currentTimeMillis() + ((long) currentCfg.timeslotLength * 1000L);
					}
					while (true) {
						AX25Frame drain = null;
						synchronized(KissOverTcpConnector.this) {
							if (timeslotQueue != null && timeslotQueue.size() > 0) {
								drain = timeslotQueue.poll();
							}
						}
						if (drain == null) {
							return;
						}
						// A failed send is only logged; the loop goes on with the next queued
						// frame.
						try {
							synchronized(KissOverTcpConnector.this) {
								if (os == null) {
									// we've been closed, just return
									return;
								}
								sendFrameNow(drain);
								// Stops draining once the holdoff from the frame just sent runs
								// past the end of the slot. A timeslotLength of 0 leaves the slot
								// unbounded, so the whole queue is sent.
								if (endOfSlot < nextAllowableTransmitTime) {
									return;
								}
							}
						}
						catch (IOException ex) {
							ex.printStackTrace(System.out);
						}
					}
				}
			};
			if (currentCfg.timeslotCycleLength > 0) {
				scheduleTimeslotTimer();
			}
			// enquire of hardware for fldigi/flrig responses
			sendNonAX25FrameNow(KISS_HARDWARE, "TNC:");
			sendNonAX25FrameNow(KISS_HARDWARE, "MODEM:");
			sendNonAX25FrameNow(KISS_HARDWARE, "MODEML:");
			sendNonAX25FrameNow(KISS_HARDWARE, "MODEMBW:");
		}
	}

	/**
	 * schedule the timer if we have one
	 */
	private void scheduleTimeslotTimer() {
		GpsFix fix = GPSDistributor.getInstance().getCurrentFix();
		long skewCorr = 0L;
		if (fix != null && (fix.quality == GpsFixQuality.DGPS || fix.quality == GpsFixQuality.GPS_SPS || fix.quality == GpsFixQuality.PPS)) {
			// if we have a local value that's gpsTime minus localTime, subtract it from localTime
			skewCorr = -fix.localToGpsClockDiff;
		}
		if (currentCfg.timeslotCycleLength > 0) {
			// conform to timer parameters
			long now = System.currentTimeMillis();
			long timeslotCycleLengthMsec = (long) currentCfg.timeslotCycleLength * 1000L;
			// Rounds up to the next cycle boundary in GPS-corrected time, then adds the offset.
			// Example: cycle 60 s, offset 10 s, now=125000 ms, no skew: (125000+60000)/60000=3, so
			// 180000, plus 10000 gives 190000.
			long wakeup = (now + skewCorr + timeslotCycleLengthMsec) / timeslotCycleLengthMsec;
			wakeup = wakeup * timeslotCycleLengthMsec;
			wakeup += (long) currentCfg.timeslotOffset * 1000L;
			// If the offset pushed the wakeup more than one cycle plus a second away, this cycle's
			// slot is still ahead, so step back one cycle. In the example 65000 > 61000, so the
			// wakeup becomes 130000, five seconds from now.
			if (wakeup - now > timeslotCycleLengthMsec + 1000L) {
				wakeup -= timeslotCycleLengthMsec;
			}
			// use a recurring task for this
			timeslotTask.resched(timeslotTimer, new java.util.Date(wakeup), currentCfg.timeslotCycleLength);
		} else {
			// just set a one-shot, no recurrence
			long wakeup = nextAllowableTransmitTime;
			timeslotTask.resched(timeslotTimer, new java.util.Date(wakeup));
		}
	}

	@Override
	public void close() {
		if (portConfig != null) {
			portConfig.enabled = false;
		}
		closeInternal();
	}

	/**
	 * The socket field is cleared first so other callers see the port as closed while the streams
	 * shut down. Clearing sis ends the receive loop.
	 */
	private void closeInternal() {
		if (timeslotTask != null) {
			timeslotTask.cancel();
			timeslotTask = null;
		}
		if (timeslotQueue != null) {
			timeslotQueue = null;
		}
		Socket socket = this.socket;
		this.socket = null;
		try {
			if (sis != null) {
				sis.close();
				sis = null;
			}
			if (kos != null) {
				kos.close();
				kos = null;
			}
			if (os != null) {
				os.close();
				os = null;
			}
			if (socket != null) {
				socket.close();
			}
			modemAnswer = null;
			modemLAnswer = null;
			PortManager.firePortClosed(this);
			fireReceiving(false);
			fireTransmitting(false);
		} catch (IOException ex) {
			System.out.print("Unable to close KissOverTcpConnector: ");
			ex.printStackTrace(System.out);
		}
	}


	/**
	 * Checks whether something accepts TCP connections on a localhost port.
	 * @param portNum localhost TCP port to probe
	 * @return true if localhost TCP port {@code portNum} accepts connections
	 */
	public static boolean hasLocalKissOverTcp(int portNum) {
		try {
			Socket client = new Socket("127.0.0.1", portNum);
			// Linger off so close returns at once; the socket only tests whether the port accepts
			// connections.
			client.setSoLinger(false, 1);
			client.close();
			return true;
		}
		catch (IOException ex) {
			return false;
		}
	}
	@Override
	public String toString() {
		return TYPE_NAME + ": " + (socket != null ? socket.getInetAddress().toString() : "no socket") + '[' + currentCfg.callsign + ']';
	}

	@Override
	public int getCapabilities() {
		int cap = 0x80 | 0x02;
		// Reads currentCfg once so all checks use the same config even if it is replaced
		// meanwhile.
		PortConfig.Cfg currentCfg;
		if ((currentCfg = this.currentCfg) != null) {
			if (currentCfg.transmitAllowed) {
				cap |= 0x01;
			}
			if ((currentCfg.acceptableProtocolsMask & 0x02) != 0) {
				cap |= 0x100;
			}
			if ((currentCfg.acceptableProtocolsMask & 0x04) != 0) {
				cap |= 0x800;
			}
			if ((currentCfg.flags & 0x01) != 0) {
				cap |= 0x200;
			}
		}
		if (rcvdGPSOverKISS) {
			cap |= 0x08;
		}
		return cap;
	}

	@Override
	public boolean isOpen() {
		return sis != null;
	}

	@Override
	public synchronized void sendFrame(AX25Frame frame) throws IOException {
		if (os != null && currentCfg.transmitAllowed) {
			// Frames go out at once only when no timeslot cycle is configured and the holdoff from
			// the previous frame has passed. Otherwise they are queued, with duplicates dropped
			// unless flag bit 0x80 is set.
			if (currentCfg.timeslotCycleLength <= 0 && System.currentTimeMillis() >= nextAllowableTransmitTime) {
				// timing not configured or we're not currently restricted
				sendFrameNow(frame);
			} else if ((currentCfg.flags & 0x80) != 0 || !timeslotQueue.contains(frame)) {
				// block duplicates if timeslotting
				timeslotQueue.add(frame);
				if (!timeslotTask.isActive()) {
					scheduleTimeslotTimer();
				}
			}
		}
	}
	private synchronized void sendFrameNow(AX25Frame frame) throws IOException {
		fireTransmitting(true);
		int byteCount = 0;
		try {
			// The port's own callsign replaces a missing sender, or any sender when the source
			// port has capability 4.
			if (frame.sender == null || (frame.sourcePort != null && frame.sourcePort.hasCapability(4))) {
				// use this port's callsign as the sender
				frame.sender = new AX25Callsign(currentCfg.callsign);
				frame.sender.h_c = !frame.dest.h_c;		// set C bit opposite to the destination's
			}
			// The count covers only bytes written through the escaping stream: the device byte and
			// the frame. The FEND delimiters go straight to os so they are never escaped.
			kos.resetByteCount();
			os.write(KissEscapeOutputStream.FEND);
			kos.write(getKISSDeviceIDInCorrectBitsFromConfig());
			frame.write(kos);
			os.write(KissEscapeOutputStream.FEND);
			os.flush();
			// keep track of number of bytes sent
			byteCount = kos.getByteCount();
			stats.numXmtBytes += byteCount;
			++stats.numXmtFrames;
			Transmitter.getInstance().logTransmittedPacket(frame);
		}
		catch (SocketException ex) {
			fireTransmitting(false);
			fireFailed();
			// try to restart connection if appropriate
			String detail = ex.getMessage();
			// Only broken-pipe, closed and reset errors trigger a reconnect; other socket errors
			// are just reported. On failure the holdoff time is left unchanged.
			if (detail.indexOf("roken pipe") >= 0 || detail.indexOf(" closed") >= 0 || detail.indexOf(" reset") >= 0) {
				try {
					tryToRestartConnection(detail);
				}
				catch (IOException ex2) {
					ex2.printStackTrace(System.out);
				}
			}
			return;
		}
		long now = System.currentTimeMillis();
		// calculate when we will be allowed to send next
		int estElapsedTimeUntilPacketisTransmitted = (int) (getRFSendTimePerByte() * (byteCount + 10));
		nextAllowableTransmitTime = now + estElapsedTimeUntilPacketisTransmitted;
		fireTransmitting(false);
	}

	/**
	 * @return configured KISS hardware/channel identifier, shifted into the hi nibble
	 */
	private int getKISSDeviceIDInCorrectBitsFromConfig() {
		// Moves the channel ID from flag bits 8-11 into the high nibble of the KISS type byte.
		// Example: flags 0x0300 gives 0x30.
		return (currentCfg.flags & 0xf00) >>> 4;
	}


	/**
	 * Sends a non-AX.25 frame immediately.
	 * This is used for the hardware query for fldigi/flrig (KISS FEND 0x06 'TNC:' FEND).
	 * The configured hardware ID is merged into the hi nibble of the KISS byte,
	 * and the string is sent as single bytes.
	 * @param frameType KISS command
	 * @param value frame contents
	 * @throws IOException if the frame can't be sent
	 */
	private synchronized void sendNonAX25FrameNow(byte frameType, String value) throws IOException {
		try {
			os.write(KissEscapeOutputStream.FEND);
			// The command stays in the low nibble and the channel in the high one. Example: 0x06
			// with channel 0x30 gives 0x36.
			os.write(frameType | getKISSDeviceIDInCorrectBitsFromConfig());
			os.writeBytes(value);
			os.write(KissEscapeOutputStream.FEND);
			os.flush();
		}
		catch (SocketException ex) {
			fireFailed();
			// try to restart connection if appropriate
			String detail = ex.getMessage();
			if (detail.indexOf("roken pipe") >= 0 || detail.indexOf(" closed") >= 0 || detail.indexOf(" reset") >= 0) {
				try {
					tryToRestartConnection(detail);
				}
				catch (IOException ex2) {
					ex2.printStackTrace(System.out);
				}
			}
		}
	}

	/**
	 * restart connection
	 * @param detail IO error that occurred on original socket
	 * @throws IOException if questionable but IO error occurred
	 */
	void tryToRestartConnection(String detail) throws IOException {
		// Only one restart loop runs at a time. Each pass closes, waits 10 s and retries until
		// configure succeeds or the port is disabled.
		if (!tryingToRestart) {
			// only one restart attempt at a time
			tryingToRestart = true;
			try {
				if (failureGui == null && portConfig.enabled) {
					// we don't already have a failure gui open, so open one for the user
					GuiIfc mf = YAAC.getGui();
					if (mf != null) {
						mf.showIOFailureDialog(portConfig, detail, this);
						// report the lost connection
						mf.scheduleToGuiThread(new Runnable() {
							public void run() {
								MsgEventDispatcher.fireMsgEvent(MsgEventType.INTERNET_LOST, null, null, portConfig.current().deviceName, this);
							}
						});
					}
				}
				int numRetries = 0;
				while (true) {
					System.out.println(new java.util.Date().toString() + ": try#" + numRetries + ": connection to "
							+ (remoteSocketAddress != null ? remoteSocketAddress.toString() : " lost KISS-over-TCP server") + " lost: " + detail);
					// Closing first means configure sees no socket and skips its own teardown and
					// pause.
					closeInternal();
					try {
						// give the gateway time to recover
						Thread.sleep(10000);
					}
					catch (InterruptedException ex2) {
						// ignore
					}
					if (!portConfig.enabled) {
						// someone has disabled the connection, don't try to reenable it
						break;
					}
					try {
						configure(portConfig);
						// we've now got a good connection, get rid of the gui
						if (failureGui != null) {
							failureGui.dispose();
							failureGui = null;
						}
						break;
					}
					catch (Exception ex2) {
						// couldn't go online, loop and try again
						detail = ex2.toString();
						if (failureGui != null) {
							failureGui.setMessage(detail);
						} else {
							GuiIfc mf = YAAC.getGui();
							if (mf != null) {
								mf.showIOFailureDialog(portConfig, detail, this);
							}
						}
						++numRetries;
					}
				}
			}
			finally {
				// unlock the retry mutex
				tryingToRestart = false;
			}
		}
	}

	@Override
	public void failureGuiCreated(PortFailureReporterIfc failureGui) {
		this.failureGui = failureGui;
	}

	@Override
	public void failureGuiDismissed() {
		failureGui = null;
	}

	@Override
	public void run() {
		byte []shortBuf = new byte[1];
		while (sis != null && rcvThread == Thread.currentThread()) {
			try {
				int availBytes;
				if ((availBytes = Math.max(sis.available(), 1)) > 0) {
					for (int count = 0; count < availBytes && sis != null; ++count) {
						if (sis.read(shortBuf, 0, 1) > 0) {
							// convert signed byte to unsigned int protocol octet
							int newData = 0xFF & shortBuf[0];
							switch (curState) {
								case IDLE:
									// waiting for frame start indicator
									if (KissEscapeOutputStream.FEND == newData) {
										curState = KissEscapeOutputStream.RcvState.IN_FRAME;
										wEnd = 0;
									}
									break;
								case IN_FRAME:
									switch (newData) {
										case KissEscapeOutputStream.FEND:
											// frame ends ... Just decode and enqueue
											if (wEnd > 1) {
												sendDecodedKissFrameToParser();
											}
											//reset everything for next frame
											wEnd = 0;
											frameStartTime = -1L;
											fireReceiving(false);
											break;
										case KissEscapeOutputStream.FESC:
											if (-1L == frameStartTime) {
												frameStartTime = System.currentTimeMillis();
												fireReceiving(true);
											}
											curState = KissEscapeOutputStream.RcvState.IN_ESC;
											break;
										default:
											// most likely just add the received byte to the buffer
											long now = System.currentTimeMillis();
											if (-1L == frameStartTime) {
												frameStartTime = now;
												fireReceiving(true);
											}
											// At 4096 bytes the partial frame is dropped and the
											// receiver waits for the next FEND.
											if (wEnd < rcvBuf.length) {
												rcvBuf[wEnd++] = (byte) newData;
											} else {
												// must be mode garbling, reset protocol
												System.out.println(new java.util.Date().toString() + ": " + currentCfg.deviceName + ": receive buffer overflow, must be mode garbling, reset protocol");
												wEnd = 0;
												fireReceiving(false);
												curState = KissEscapeOutputStream.RcvState.IDLE;
											}
											break;
									}
									break;
								case IN_ESC:
									// got first character after an escape
									// Just put it in the buffer
									++stats.numRcvBytes;
									switch (newData) {
										// KISS transposed escapes: TFESC restores FESC (0xDB),
										// TFEND restores FEND (0xC0).
										case KissEscapeOutputStream.TFESC:
											rcvBuf[wEnd++] = (byte) KissEscapeOutputStream.FESC;
											break;
										case KissEscapeOutputStream.TFEND:
											rcvBuf[wEnd++] = (byte) KissEscapeOutputStream.FEND;
											break;
										default:
											// Put the escaped character in the frame even
											// though this is an illegal protocol
											rcvBuf[wEnd++] = (byte) newData;
											break;
									}
									curState = KissEscapeOutputStream.RcvState.IN_FRAME;
									break;
							}
						}
						else throw new SocketException("Socket closed by KISS server");
					}
				}
				else {
					Thread.sleep(20L);
				}
			}
			catch (SocketException ex) {
				// Reads only stop for good when a restart fails and closeInternal leaves sis null;
				// other errors reset the state and keep reading.
				if (socket == null) break;
				fireFailed();
				// try to restart connection if appropriate
				String detail = ex.getMessage();
				if (detail.indexOf(" closed") >= 0 || detail.indexOf(" reset") >= 0) {
					try {
						tryToRestartConnection(detail);
					}
					catch (IOException ex2) {
						ex2.printStackTrace(System.out);
					}
				}
			}
			catch (Throwable e) {
				++stats.numBadRcvFrames;
				System.out.println(new java.util.Date().toString() + ": unhandled exception in KissOverTcpConnector");
				e.printStackTrace(System.out);
				// try to reset so we can receive the next frame
				curState = KissEscapeOutputStream.RcvState.IDLE;
			}
		}
	}

	/**
	 * Decodes the KISS frame based on the specified KISS device ID and then sends it to the AX.25 parser.
	 * The frame start and end flags must have been stripped off before invocation.
	 */
	private void sendDecodedKissFrameToParser() {
		// The low nibble is the KISS command and the high nibble the channel, kept in place so it
		// compares directly with the configured channel.
		int kissCmd     =  rcvBuf[0] & 0x0F;
		int kissDeviceId = (rcvBuf[0] & 0xF0);
		if (kissCmd == 0) {
			long now = System.currentTimeMillis();
			AX25Frame frame = null;
			try {
				// Text starting with '$' on a nonzero channel is taken as NMEA or weather data,
				// never as AX.25. Data frames from other channels are dropped silently.
				if (rcvBuf[1] == '$' && kissDeviceId != 0) {
					// device ID non-zero is not routed to the AX.25 engine but string is handled as GPS data
					String line = new String(rcvBuf, 1, wEnd - 1, StandardCharsets.UTF_8);
					int delim = line.indexOf('\r');
					if (delim > 0) {
						line = line.substring(0, delim);
					}
					// The first such line marks GPS as available; the status event lets listeners
					// see the changed capabilities.
					if (!rcvdGPSOverKISS) {
						rcvdGPSOverKISS = true;
						// notify that we're now receiving GPS
						PortManager.firePortStatusChanged(this);
					}
					if (line.startsWith("$PKWDWXI")) {
						// 8 is the length of "$PKWDWXI", so parsing starts after the sentence tag.
						PositionlessWeatherReport pwr = new PositionlessWeatherReport(line, 8);
						Map<Enum, Object> readOnlyExtensionMap = pwr.getReadOnlyExtensionMap();
						if (readOnlyExtensionMap.size() > 0) {
							WeatherDistributor.getInstance().loadCurrentWeather(readOnlyExtensionMap);
						}
					}
					else {
						GPSDistributor.getInstance().parseNMEA0183DataLine(line, this, true, currentCfg.callsign);
					}
				} else if (kissDeviceId == getKISSDeviceIDInCorrectBitsFromConfig()) {
					frame = fireConsumeFrame(rcvBuf, 1, wEnd - 1, frameStartTime);
				}
			}
			catch (Exception e) {
				System.out.println(new java.util.Date().toString() + ": KissOverTcpConnector unable to handle " + (wEnd - 1) + "-byte frame:");
				StringBuilder b = new StringBuilder(wEnd * 2);
				for (int i = 1; i < wEnd; ++i) {
					byte ch = rcvBuf[i];
					b.append(' ').append(Integer.toHexString(ch & 0xFF));
				}
				System.out.println(b.toString());
				e.printStackTrace(System.out);
				++stats.numBadRcvFrames;
			}
			long afterConsume = System.currentTimeMillis();
			long consumeTime = afterConsume - now;
			if (consumeTime > 1L) {
				System.out.println(new java.util.Date(afterConsume).toString() + ':' + currentCfg.deviceName + ": excessive time "
					+ consumeTime + "msec to queue " + wEnd + "-byte frame " + frame);
			}
		}
		else if (kissCmd == KISS_HARDWARE) {
			// The high-byte constructor with 0 maps each byte to the char of the same value.
			String answer = new String(rcvBuf, 0, 1, wEnd - 1);
			// Each answer's prefix length sets its substring offset: "TNC:" 4, "MODEM:" 6,
			// "MODEML:" 7, "MODEMBW:" 8.
			if (!answer.startsWith("HOST:")) {	// ignore hardware responses meant for other hosts
				System.out.println(toString() + ": HARDWARE frame response (len=" + (wEnd - 1) + "): " + answer);
				if (answer.startsWith("TNC:")) {
					// fldigi/flrig version
					fldigiVersion = answer.substring(4);
				}
				else if (answer.startsWith("MODEM:")) {
					// current modem
					String newModemName = answer.substring(6);
					// Listeners hear only real changes; closeInternal clears modemAnswer so the
					// first answer after a reconnect is always reported.
					if (!newModemName.equals(modemAnswer)) {
						modemAnswer = newModemName;
						for (FldigiModemChangeListener l: fldigiListeners) {
							l.fldigiModemChanged(this, modemAnswer);
						}
					}
				}
				else if (answer.startsWith("MODEML:")) {
					modemLAnswer = answer.substring(7).trim().split(",");
				}
				else if (answer.startsWith("MODEMBW:")) {
					try {
						speed = Integer.parseInt(answer.substring(8));
					} catch (NumberFormatException ex) {
						// A malformed bandwidth makes getBitRate fall back to the superclass rate.
						speed = -1;
					}
				}
			}
		}
		else {
			System.out.println(toString() + ": *** discarding type=" + Integer.toHexString(rcvBuf[0]&0xFF) + " KISS frame len=" + (wEnd-1));
		}
		// Counted for every decoded frame, including hardware answers and discarded types.
		++stats.numRcvFrames;
		stats.numRcvBytes += wEnd - 1;
	}


	@Override
	public final void uncaughtException(Thread t, Throwable e) {
		System.out.println(new java.util.Date().toString() + ": uncaught Throwable in " + t.toString());
		e.printStackTrace(System.out);
	}

	@Override
	public int getBitRate() {
		if (speed > 0) {
			return speed;
		}
		return super.getBitRate();
	}

	/**
	 * @return Fldigi version if present, else {@code null}
	 */
	public String getFldigiVersion() {
		return fldigiVersion;
	}

	/**
	 * @return current modem Fldigi is using or {@code null} if not present
	 */
	public String getModem() {
		return modemAnswer;
	}

	public void addFldigiModemChangeListener(FldigiModemChangeListener l) {
		// Adding the same listener twice has no effect.
		if (!fldigiListeners.contains(l)) {
			fldigiListeners.add(l);
		}
	}

	public void removeFldigiModemChangeListener(FldigiModemChangeListener l) {
		fldigiListeners.remove(l);
	}

	/**
	 * @return a copy of the list of modes present in Fldigi
	 */
	public String[] getModemList() {
		if (modemLAnswer != null) {
			// Returns a copy so callers cannot change the stored list.
			return Arrays.copyOf(modemLAnswer, modemLAnswer.length);
		}
		return null;
	}

	public void setModem(String modem) {
		try {
			// Re-queries mode and bandwidth so modemAnswer and speed follow the change once the
			// answers arrive.
			sendNonAX25FrameNow(KISS_HARDWARE, "MODEM:" + modem);
			// force confirmation of new mode and speed but don't wait for it here
			sendNonAX25FrameNow(KISS_HARDWARE, "MODEM:");
			sendNonAX25FrameNow(KISS_HARDWARE, "MODEMBW:");
		}
		catch (IOException ex) {
			ex.printStackTrace(System.out);
		}
	}

	private CopyOnWriteArrayList<FldigiModemChangeListener> fldigiListeners = new CopyOnWriteArrayList<FldigiModemChangeListener>();
}
