package org.belbera.yaac.io;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.TransmittingConnector;
import org.belbera.gps.GpsFix;
import org.belbera.gps.GpsFixQuality;
import org.belbera.util.DebugCtl;
import org.belbera.util.ReschedulableTimerTask;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.GuiIfc;
import org.belbera.yaac.core.HelpTaggedIOException;
import org.belbera.yaac.gps.GPSDistributor;
import org.belbera.yaac.util.Localizer;
import org.belbera.yaac.util.ServiceDiscovery;

/**
 * Connector to a remote TNC using AGWPE over TCP.
 */
public class AGWPEConnector extends TNCConnector implements TransmittingConnector
{
	/** type name */
	public static final String TYPE_NAME = "AGWPE";

	/** defined configuration fields */
	private static final java.util.EnumSet<PortConfig.Fields> x_BLANK_FIELDS = EnumSet.noneOf(PortConfig.Fields.class);
	public static final Set<PortConfig.Fields> BLANK_FIELDS = Collections.unmodifiableSet(x_BLANK_FIELDS);

	/** required configuration fields */
	private static final java.util.IdentityHashMap<PortConfig.Fields,PortConfig.RequireHints> x_REQ_FIELDS
		= new IdentityHashMap<PortConfig.Fields,PortConfig.RequireHints>();
	static
	{
		x_REQ_FIELDS.put(PortConfig.Fields.deviceName, new PortConfig.RequireHints("ConfigImporter.networkHostLocal", PortConfig.HintType.LOCALHOST));
		x_BLANK_FIELDS.add(PortConfig.Fields.callsign);
		x_REQ_FIELDS.put(PortConfig.Fields.callsign, new PortConfig.RequireHints("ConfigImporter.callsign", PortConfig.HintType.CALLSIGN_SSID));
	}
	public static final Map<PortConfig.Fields,PortConfig.RequireHints> REQ_FIELDS = Collections.unmodifiableMap(x_REQ_FIELDS);

	/** GUI to be used for configuring options for this connector type.  Value is fully qualified class name, or glob expression. */
	public static final String CONFIG_GUI = "org.belbera.yaac.*.io.AGWPEPortEditor";

	/** Inactivity period after which the AGWPE server is pinged; the connection is restarted after three such periods */
	static final long MAX_INACTIVITY_MSECS = 30L*1000L;

	/**
	 * Given an exising PortConfig.Cfg object, fill in any missing numeric values based on expected defaults.
	 * @param cfg configuration object to be filled in.
	 */
	public static void fillinConfigDefaults(PortConfig.Cfg cfg)
	{
		if (cfg.baudRate == 0)
			cfg.baudRate = 8000;	// default AGWPE server TCP port

		if (cfg.callsign.length() == 0)
		{
			cfg.callsign = YAAC.getCallsign();
			cfg.digiAliases = new String[]{"TEMP1"};
		}
	}

	private String ipAddress;
	private int socketPort;
	private AGWPEListener listener;
	private int portNum;
	private transient ReschedulableTimerTask timeslotTask = null;
	private transient java.util.ArrayList<AX25Frame> timeslotQueue = null;

	/** on-air baud rate code reported by the AGWPE server for this port */
	private int rfBaudRate = 0;

	/** map from server address to AGWPE listener object that listens on that socket and conveys packet traffic  */
	private static java.util.HashMap<String,AGWPEListener> serverListenerMap = new java.util.HashMap<String,AGWPEListener>();

	static final String[] NO_PORTS = new String[0];	

	/**
	 * Validate configuration and open port associated with PortConfig object
	 * @param config port configuration
	 * @throws IOException I/O or communications error
	 * @throws IllegalArgumentException if configuration is has internal errors
	 */
	public void configure(PortConfig config) throws IOException, IllegalArgumentException
	{
		if (!TYPE_NAME.equals(config.portType))
			throw( new IllegalArgumentException("invalid portType="+config.portType));

		if (isOpen())
			this.close();

		setPortConfig(config);

		// configure this port
		ipAddress = currentCfg.filter;
		socketPort = currentCfg.baudRate;	// servicePort gets stashed here
		if ((currentCfg.flags & 0x1000) != 0) {
			// filter holds a DNS-SD service instance name: its host and port come from the lookup
			ServiceDiscovery.SDAnswer[] sdAnswers = ServiceDiscovery.lookupService(ipAddress + "._agwpe._tcp");
			if (sdAnswers == null || sdAnswers.length == 0)
				throw new java.net.UnknownServiceException("unable to find AGWPE service named " + ipAddress);
			ipAddress = (sdAnswers[0].address != null && sdAnswers[0].address.length() > 0) ? sdAnswers[0].address : sdAnswers[0].hostname;
			socketPort = sdAnswers[0].port;
		}
		if (ipAddress == null || ipAddress.length() == 0)
			ipAddress = "127.0.0.1";
		else
			InetAddress.getByName(ipAddress);	// validate IP address
		if (currentCfg.callsign.length() == 0)
			throw( new HelpTaggedIOException(MessageFormat.format(Localizer.getMsg("dialog.IOError.cantOpenNoCallsign"), TYPE_NAME, currentCfg.deviceName), "FAQ.nonstdAGWPEport"));
		setPortAddress(new AX25Callsign(currentCfg.callsign));
		this.open();
		if (isOpen())
		{
			boolean found = false;
			// wait for other port capability queries to clear (with timeout)
			synchronized (listener)
			{
				if (listener.numOutstandingPortCapabilityQueries > 0)
				{
					if (DebugCtl.isDebug(TYPE_NAME))
						System.out.println((new java.util.Date()).toString()+" configure() waiting for "+listener.numOutstandingPortCapabilityQueries+" port cap queries");
					try
					{
						listener.wait(5000L);
					}
					catch (InterruptedException ex)
					{}
				}
			}
			for (int i = 0; i < listener.portList.size(); i++)
			{
				RadioPortCapability rpc = listener.portList.get(i);
				if (rpc.portNum != i)
					throw new IllegalStateException("port list not synched up: index="+i+" points at "+rpc.portNum);
				if (!currentCfg.deviceName.equals(rpc.name))
					continue;
				found = true;
				portNum = rpc.portNum;
				listener.registerConnector(portNum, this);
				rfBaudRate = rpc.onairBaud;

				if (currentCfg.timeslotCycleLength > 0)	// do timeslotting each time the Connector is opened or re-opened
				{
					timeslotQueue = new java.util.ArrayList<AX25Frame>();

					timeslotTask = new ReschedulableTimerTask()
					{
						@Override
						public void run()
						{
							AX25Frame[] q = null;

							synchronized(timeslotQueue)
							{
								if (timeslotQueue.size() > 0)
								{
									q = timeslotQueue.toArray(new AX25Frame[timeslotQueue.size()]);
									timeslotQueue.clear();
								}
							}
							if (q != null)
							{
								for (AX25Frame f : q)
									try
									{
										synchronized (this)
										{
											if (listener == null)
												return;	// exit if AGWPE closed
											sendFrameNow(f);
										}
									}
									catch (IOException ex)
									{
										ex.printStackTrace(System.out);
									}
							}
						}
					};
					GpsFix fix = GPSDistributor.getInstance().getCurrentFix();
					long skewCorr = 0L;
					if (fix != null && (fix.quality == GpsFixQuality.DGPS || fix.quality == GpsFixQuality.GPS_SPS || fix.quality == GpsFixQuality.PPS))
						skewCorr = -fix.localToGpsClockDiff;
					long now = System.currentTimeMillis();
					long timeslotCycleLengthMsec = currentCfg.timeslotCycleLength*1000L;
					long wakeup = (now+skewCorr+timeslotCycleLengthMsec)/timeslotCycleLengthMsec;
					wakeup *= timeslotCycleLengthMsec;
					wakeup += currentCfg.timeslotOffset*1000L;
					if (wakeup-now > timeslotCycleLengthMsec+1000L)
						wakeup -= timeslotCycleLengthMsec;	// start immediately
					timeslotTask.resched(timeslotTimer, new java.util.Date(wakeup), currentCfg.timeslotCycleLength);
				}
				break;
			}
			if (!found)
			{
				close();
				throw( new HelpTaggedIOException(MessageFormat.format(Localizer.getMsg("dialog.IOError.noSuchPort"), currentCfg.deviceName), "FAQ.nonstdAGWPEport"));
			}
		}
		else
			throw( new HelpTaggedIOException(MessageFormat.format(Localizer.getMsg("dialog.IOError.unableToOpen"), TYPE_NAME, config.toString()), listener.getOpenFailureReason(),
					"FAQ.nonstdAGWPEport"));

		PortManager.firePortOpened(this);
	}

	/* (non-Javadoc)
	 * @see org.belbera.ax25.TransmittingConnector#sendFrame(org.belbera.ax25.AX25Frame)
	 */
	public void sendFrame(org.belbera.ax25.AX25Frame frame) throws IOException
	{
		if (!isOpen() || !currentCfg.transmitAllowed)
			return;

		if (frame.sender == null)
		{
			frame.sender = new AX25Callsign(currentCfg.callsign);
			frame.sender.h_c = !frame.dest.h_c;
		}

		if (currentCfg.timeslotCycleLength <= 0)
			sendFrameNow(frame);
		else
			synchronized (timeslotQueue)	// the timeslot task empties it
			{
				if ((currentCfg.flags & 0x80) != 0 || !timeslotQueue.contains(frame))
					timeslotQueue.add(frame);
			}
	}

	private void sendFrameNow(org.belbera.ax25.AX25Frame frame) throws IOException
	{
		fireTransmitting(true);
		long startSend = System.currentTimeMillis();
		int numXmtBytes = listener.sendFrame(portNum, frame);
		stats.numXmtBytes += numXmtBytes;
		++stats.numXmtFrames;
		Transmitter.getInstance().logTransmittedPacket(frame, System.currentTimeMillis());
		int sendPlusLogTime = (int)(System.currentTimeMillis()-startSend);
		long extraSendTimeNeeded = (long)(getRFSendTimePerByte()*numXmtBytes) - sendPlusLogTime - 5L;
		if (extraSendTimeNeeded > 0L)
		{
			try
			{
				Thread.sleep(extraSendTimeNeeded);
			}
			catch (InterruptedException ie )
			{}
		}
		fireTransmitting(false);
	}

	/**
	 * Information about a hardware TNC port 
	 */
	static class RadioPortCapability
	{
		/** AGWPEServer port number for this entry */
		public short portNum;
		/** AGWPEServer port name */
		public String name;
		/** on-air baud rate code reported by AGWPEServer for this port */
		public short onairBaud = -1;
		/** traffic level */
		public short trafficLevel;
		/** transmit delay */
		public short txDelay;
		/** transmit tail */
		public short txTail;
		/** transmit persistence */
		public short persist;
		/** transmit slot time */
		public short slottime;
		/** maximum frames at one time */
		public short maxFrame;
		/** number of AX.25 channels at AGWPEServer */
		public short numAX25Channels;
		/** count of recently received bytes */
		public int numBytesLast2Minutes;
		/** last reported count of frames in transmit backlog */
		public int lastReportedTxBacklog;

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public String toString()
		{
			return("onairBaud="+onairBaud+" trafficLevel="+trafficLevel+" txDelay="+txDelay+" txTail="+txTail+" persist="+persist+" slottime="+slottime+" maxFrame="+maxFrame
				+" #chan="+numAX25Channels+" #bytesRcvd="+numBytesLast2Minutes+" last Tx Backlog="+lastReportedTxBacklog);
		}
	}

	/**
	 * Receive frame from server
	 * @param buf buffer containing one leading byte followed by the AX.25 frame
	 * @param length size of data in buffer
	 */
	void receiveFrame(byte[] buf, int length)
	{
		fireReceiving(true);
		long now = System.currentTimeMillis();
		AX25Frame frame = null;
		try
		{
			frame = fireConsumeFrame(buf, 1, length-1, now);
		}
		catch (Exception ex)
		{
			System.out.println((new java.util.Date()).toString()+": AGWPEConnector unable to handle "+length+"-byte frame:");
			final StringBuilder b = new StringBuilder(length*3);
			for (int i = 0; i < length; ++i)
			{
				byte ch = buf[i];
				b.append(' ').append(Integer.toHexString(ch&0xff));
			}
			System.out.println(b.toString());
			ex.printStackTrace(System.out);
			++stats.numBadRcvFrames;
		}
		finally
		{
			long afterConsume = System.currentTimeMillis();
			long consumeTime = afterConsume-now;
			if (consumeTime > 25L)
				System.out.println((new java.util.Date(afterConsume)).toString()+":"+currentCfg.deviceName+": excessive time "+consumeTime+"msec to queue "+length+"-byte frame "+frame);
			++stats.numRcvFrames;
			stats.numRcvBytes += length;
			fireReceiving(false);
		}
	}

	public String toString()
	{
		return( "AGWPE["+getCallsign()+(ipAddress == null || "127.0.0.1".equals(ipAddress) || ipAddress.startsWith("localhost") ? "" : ("@"+ipAddress))+']');
	}

	/**
	 * @return mask of connector capabilities
	 */
	public int getCapabilities()
	{
		int cap = 130;
		PortConfig.Cfg currentCfg;
		if ((currentCfg = this.currentCfg) != null)
		{
			if (currentCfg.transmitAllowed)
				cap |= 1;
			if ((currentCfg.acceptableProtocolsMask&2) != 0)
				cap |= 0x100;
			if ((currentCfg.acceptableProtocolsMask&4) != 0)
				cap |= 0x800;
			if (rfBaudRate > 1)
				cap |= 0x1000;
			if ((currentCfg.flags&1) != 0)
				cap |= 0x200;
		}
		return( cap);
	}

	/**
	 * Utility method to see if localhost provides an AGWPE service at portNum
	 * @param portNum well-known port address for service to be tested
	 * @return true if service appears to be available.
	 */
	public static boolean hasLocalAGWPE(int portNum)
	{
		try
		{
			java.net.Socket testSock = new java.net.Socket("127.0.0.1", portNum);
			testSock.setSoLinger(false, 1);
			testSock.close();
			return( true);
		}
		catch (IOException ex)
		{
			return( false);
		}
	}

	void open() throws IOException
	{
		if (isOpen())
			return;

		AGWPEListener listener = null;
		try
		{
			listener = serverListenerMap.get(ipAddress);
			if (listener == null)
			{
				java.net.Socket sockToAGWPE = new java.net.Socket();
				sockToAGWPE.setSoLinger(false, 1);
				sockToAGWPE.connect(new java.net.InetSocketAddress(ipAddress, socketPort), 2000);
				listener = new AGWPEListener(sockToAGWPE, ipAddress, socketPort);
				serverListenerMap.put(ipAddress, listener);
				final Thread t = new Thread(listener, "AGWPEConnector["+ipAddress+':'+socketPort+']');
				t.setDaemon(true);
				t.start();
				listener.sendAGWPEFrame(0, 'k', 0, null, null, null);
			}

			this.listener = listener;

			if (currentCfg.passcode != null && currentCfg.passcode.length() > 0)
			{
				byte[] authBuf = new byte[510];
				int delim = currentCfg.passcode.indexOf(30);
				currentCfg.passcode.getBytes(0, Math.max(delim, 0), authBuf, 0);
				currentCfg.passcode.getBytes(delim+1, currentCfg.passcode.length(), authBuf, 255);
				listener.sendAGWPEFrame(0, 'P', 0, null, null, authBuf);
			}
			++listener.numOutstandingPortCapabilityQueries;	// count for later
			listener.sendAGWPEFrame(0, 'R', 0, null, null, null);
			listener.sendAGWPEFrame(0, 'G', 0, null, null, null);
			if (DebugCtl.isDebug(TYPE_NAME))
				System.out.println((new java.util.Date()).toString()+" open("+ipAddress+':'+socketPort+") sending radioport query");

			// wait for port capability queries to clear
			synchronized (listener)
			{
				if (listener.numOutstandingPortCapabilityQueries > 0)
				{
					try
					{
						listener.wait(5000L);
					}
					catch (InterruptedException ex )
					{}
				}
			}

			if (this.listener != listener)
			{
				if (listener.openFailureReason != null)
					throw( new IOException("AGWPE server listener closed", listener.openFailureReason));
				else
					throw( new IOException("AGWPE server listener closed, no explanation"));
			}

			System.out.println((new java.util.Date()).toString()+": AGWPE port#"+portNum+": version "+listener.versionNumber);
		}
		catch (IOException ex)
		{
			if (listener != null)
				listener.openFailureReason = ex;

			throw( ex);
		}
	}

	public boolean isOpen()
	{
		return( listener != null);
	}

	/**
	 * frame received via AGWPE
	 */
	static class AGWPEFrame
	{
		int port;
		short datakind;
		@SuppressWarnings("unused")
		short pid;
		String callfrom;
		String callto;
		byte[] data;
		int dataLen;
		@SuppressWarnings("unused")
		int user;
	}

	/**
	 * Listener class for AGWPE port
	 */
	static class AGWPEListener implements Runnable, PortFailureReportListener
	{
		Socket sockToAGWPE;
		NonshareableDataInputStreamForSockets sockIn;
		NonshareableBufferedDataOutputStream sockOut;
		String ipAddress;
		int socketPort;
		final java.util.ArrayList<RadioPortCapability> portList = new java.util.ArrayList<RadioPortCapability>();
		transient int numOutstandingPortCapabilityQueries = 0;
		private java.util.HashMap<Integer, AGWPEConnector> portToConnectorMap = new java.util.HashMap<Integer,AGWPEConnector>();
		long lastFrameRcvTime;
		java.util.TimerTask inactivityMonitor;
		private transient boolean tryingToRestart = false;
		private transient Exception openFailureReason = null;
		transient PortFailureReporterIfc failureGui = null;
		String versionNumber;
		transient int numUnlistenedFramesRcvd = 0;

		/**
		 * Constructor for connection to an AGWPE server
		 * @param socket network socket connected to AGWPE server
		 * @param ipAddress IP address to which socket is connected
		 * @param port TCP port to which socket is connected
		 * @throws IOException I/O or communications error
		 */
		AGWPEListener(Socket socket, String ipAddress, int port) throws IOException
		{
			this.sockToAGWPE = socket;
			this.ipAddress = ipAddress;
			this.socketPort = port;
			this.sockIn = new NonshareableDataInputStreamForSockets(sockToAGWPE.getInputStream());
			this.sockOut = new NonshareableBufferedDataOutputStream(sockToAGWPE.getOutputStream(), 1024);

			inactivityMonitor = new java.util.TimerTask()
			{
				private long lastDelta = Long.MAX_VALUE;
				private long lastLastFrameRcvTime;

				public void run()
				{
					long now = System.currentTimeMillis();
					long delta = now-lastFrameRcvTime;
					if (delta > MAX_INACTIVITY_MSECS*3L)
					{
						if (DebugCtl.isDebug(TYPE_NAME))
							System.out.println((new java.util.Date()).toString()+" AGWPE inactive too long ("+delta+"), closing to "+AGWPEListener.this);
						for (AGWPEConnector connector : portToConnectorMap.values())
							connector.fireFailed();
						try
						{
							tryToRestartConnection("inactive too long", new java.util.ArrayList<AGWPEConnector>(portToConnectorMap.values()));
						}
						catch (IOException ex)
						{
							ex.printStackTrace(System.out);
							AGWPEListener.this.close();
						}
					}
					else if (delta >= MAX_INACTIVITY_MSECS-2L)
					{
						if (DebugCtl.isDebug(TYPE_NAME))
							System.out.println((new java.util.Date()).toString()+" AGWPE inactive too long ("+delta+"), pinging server "+ipAddress+':'+socketPort);
						try
						{
							sendAGWPEFrame(0, 'R', 0, null, null, null);
						}
						catch (IOException ex)
						{
							ex.printStackTrace(System.out);
						}
					}
					else if (delta-lastDelta < 3 && lastFrameRcvTime == lastLastFrameRcvTime)
					{
						if (DebugCtl.isDebug(TYPE_NAME))
							System.out.println((new java.util.Date()).toString()+" AGWPE timer playing catchup, server "+ipAddress+':'+socketPort);
					}
					lastDelta = delta;
					this.lastLastFrameRcvTime = lastFrameRcvTime;
				}
			};
			PortConnector.getPortConnectorInactivityTimer().scheduleAtFixedRate(inactivityMonitor, MAX_INACTIVITY_MSECS, MAX_INACTIVITY_MSECS);

			// request AGWPE server version
			sendAGWPEFrame(0, 'R', 0, null, null, null);

			if (DebugCtl.isDebug(TYPE_NAME))
				System.out.println((new java.util.Date()).toString()+" created "+this);
		}

		/**
		 * Register a connector for the specified AGWPE port
		 * @param port AGWPE port number
		 * @param connector connector receiving traffic for that port
		 */
		void registerConnector(int port, AGWPEConnector connector)
		{
			portToConnectorMap.put(port, connector);
		}

		/**
		 * unregisterConnector() in AGWPE server for specified port
		 * @param port port to remove
		 */
		void unregisterConnector(int port)
		{
			portToConnectorMap.remove(port);
		}

		public boolean isOpen()
		{
			return( sockIn != null);
		}

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run()
		{
			AGWPEFrame frameBuf = new AGWPEFrame();
			while (sockIn != null)
			{
				try
				{
					receiveAGWPEFrame(sockIn, frameBuf);
					this.lastFrameRcvTime = System.currentTimeMillis();
					switch (frameBuf.datakind&0xFFFF)
					{
						case 'C':
							// X connect
							System.out.println((new java.util.Date()).toString()+": AGWPE "+ipAddress+" port#"+frameBuf.port+" connect to "+frameBuf.callfrom+": "+new String(frameBuf.data, 0, 0, frameBuf.dataLen));
							break;
							
						case 'd':
							// x disconnect
							System.out.println((new java.util.Date()).toString()+": AGWPE "+ipAddress+" port#"+frameBuf.port+" disconnect from "+frameBuf.callfrom+": "+new String(frameBuf.data, 0, 0, frameBuf.dataLen));
							break;
							
						case 'g':
							// x port capabilities
							final RadioPortCapability rpc = portList.get(frameBuf.port);
							rpc.onairBaud = (short)(frameBuf.data[0]&0xFF);
							rpc.trafficLevel = (short)(frameBuf.data[1]&0xFF);
							rpc.txDelay = (short)(frameBuf.data[2]&0xFF);
							rpc.txTail = (short)(frameBuf.data[3]&0xFF);
							rpc.persist = (short)(frameBuf.data[4]&0xFF);
							rpc.slottime = (short)(frameBuf.data[5]&0xFF);
							rpc.maxFrame = (short)(frameBuf.data[6]&0xFF);
							rpc.numAX25Channels = (short)(frameBuf.data[7]&0xFF);
							rpc.numBytesLast2Minutes = (frameBuf.data[8]&0xFF)|((frameBuf.data[9]&0xFF)<<8)|((frameBuf.data[10]&0xFF)<<16)|((frameBuf.data[11]&0xFF)<<24);
							synchronized (this)
							{
								--numOutstandingPortCapabilityQueries;
								this.notifyAll();
							}
							System.out.println((new java.util.Date()).toString()+": AGWPE "+ipAddress+" port#"+frameBuf.port+" radioport capability: "+rpc.toString());
							break;
							
						case 'G':
							// x radioport info
							String radioPortList = new String(frameBuf.data, 0, 0, frameBuf.dataLen);
							System.out.println((new java.util.Date()).toString()+": AGWPE "+ipAddress+" port#"+frameBuf.port+" radioport info: "+radioPortList);
							int pos = radioPortList.indexOf(';');
							if (pos > 0)
							{
								int numPorts = Integer.parseInt(radioPortList.substring(0, pos));
								for (int i = 0; i < numPorts; ++i)
								{
									final RadioPortCapability rpc2;
									if (portList.size() <= i)
									{
										rpc2 = new RadioPortCapability();
										rpc2.portNum = (short)i;
										portList.add(rpc2);
									}
									else
										rpc2 = portList.get(i);
									int nextPos = radioPortList.indexOf(';', pos+1);
									if (nextPos == -1)
										nextPos = radioPortList.length();
									rpc2.name = radioPortList.substring(pos+1, nextPos);
									++numOutstandingPortCapabilityQueries;
									sendAGWPEFrame(i, 'g', 0, null, null, null);
									pos = nextPos;
								}
							}
							synchronized (this)
							{
								--numOutstandingPortCapabilityQueries;
								this.notifyAll();
							}
							break;
							
						case 'H':
							// x mheard report data
							for (pos = 0; pos < frameBuf.dataLen && frameBuf.data[pos] != 0; ++pos)
								;
							System.out.println((new java.util.Date()).toString()+": AGWPE "+ipAddress+" port#"+frameBuf.port+" MHEARD "+new String(frameBuf.data, 0, 0, pos));
							break;
							
						case 'K':
							// X AX25 frame received in raw format
							AGWPEConnector connector = portToConnectorMap.get(frameBuf.port);
							if (connector != null)
								connector.receiveFrame(frameBuf.data, frameBuf.dataLen);
							else
								++numUnlistenedFramesRcvd;
							break;
							
						case 'R':
							// X AGWPE server version
							final int majVer = (frameBuf.data[0]&0xFF)|((frameBuf.data[1]&0xFF)<<8)|((frameBuf.data[2]&0xFF)<<16)|((frameBuf.data[3]&0xFF)<<24);
							final int minVer = (frameBuf.data[4]&0xFF)|((frameBuf.data[5]&0xFF)<<8)|((frameBuf.data[6]&0xFF)<<16)|((frameBuf.data[7]&0xFF)<<24);
							versionNumber = ipAddress+" V"+majVer+'.'+minVer;
							if (DebugCtl.isDebug(TYPE_NAME))
								System.out.println((new java.util.Date()).toString()+": AGWPE "+ipAddress+':'+socketPort+" version "+versionNumber);
							break;
							
						case 'Y':
							// x # outstanding frames for a connected client
							final int frameCount = (frameBuf.data[0]&0xFF)|((frameBuf.data[1]&0xFF)<<8)|((frameBuf.data[2]&0xFF)<<16)|((frameBuf.data[3]&0xFF)<<24);
							System.out.println((new java.util.Date()).toString()+": AGWPE "+ipAddress+" port#"+frameBuf.port+" "+frameCount+" outstanding frames for "+frameBuf.callto);
							break;

						case 'y':
							// x # outstanding frames waiting on RF
							final int frameCount2 = (frameBuf.data[0]&0xFF)|((frameBuf.data[1]&0xFF)<<8)|((frameBuf.data[2]&0xFF)<<16)|((frameBuf.data[3]&0xFF)<<24);
							final RadioPortCapability rpc3 = portList.get(frameBuf.port);
							rpc3.lastReportedTxBacklog = frameCount2;
							System.out.println((new java.util.Date()).toString()+": AGWPE "+ipAddress+" port#"+frameBuf.port+" "+frameCount2+" outstanding frames");
							break;

						default:
							System.out.println((new java.util.Date()).toString()+": AGWPE "+ipAddress+" port#"+frameBuf.port+": unrecognized AGWPE frame datakind='"+(char)(frameBuf.datakind&0xFFFF)+"', len="+frameBuf.dataLen+" from "+frameBuf.callfrom+" to "+frameBuf.callto);
							break;	
					}
				}
				catch (NullPointerException ex)
				{}
				catch (SocketException ex)
				{
					final java.util.ArrayList<AGWPEConnector> lost = new java.util.ArrayList<AGWPEConnector>(portToConnectorMap.values());
					for (AGWPEConnector connector : lost)
					{
						connector.fireFailed();
						connector.close();
					}
					if (sockIn != null && sockToAGWPE != null)
					{
						System.out.println((new java.util.Date()).toString()+": unhandled exception in "+ipAddress+':'+socketPort);
						ex.printStackTrace(System.out);
					}

					String detail = ex.getMessage();
					if (detail != null && (detail.indexOf(" closed") >= 0 || detail.indexOf(" reset") >= 0))
					{
						try
						{
							tryToRestartConnection(detail, lost);
						}
						catch (IOException ex2)
						{
							ex2.printStackTrace(System.out);
						}
						return;
					}
					break;
				}
				catch (EOFException ex)
				{
					final java.util.ArrayList<AGWPEConnector> lost = new java.util.ArrayList<AGWPEConnector>(portToConnectorMap.values());
					for (AGWPEConnector connector : lost)
					{
						connector.fireFailed();
						connector.close();
					}
					if (sockIn != null && sockToAGWPE != null)
					{
						System.out.println((new java.util.Date()).toString()+": unhandled exception in "+ipAddress+':'+socketPort);
						ex.printStackTrace(System.out);
					}

					String detail = "connection closed by AGWPE server";
					if (detail != null && (detail.indexOf(" closed") >= 0 || detail.indexOf(" reset") >= 0))
					{
						try
						{
							tryToRestartConnection(detail, lost);
						}
						catch (IOException ex2)
						{
							ex2.printStackTrace(System.out);
						}
						return;
					}
					break;
				}
				catch (IOException ex)
				{
					ex.printStackTrace(System.out);
					openFailureReason = ex;
				}
			}

			close();
		}

		/**
		 * Receive a single frame from the AGWPE protocol server.
		 * @param sockIn stream to receive bytes from
		 * @param frameBuf buffer to fill in, broken out into fields of the frame
		 * @throws IOException I/O or communications error
		 */
		private static void receiveAGWPEFrame(NonshareableDataInputStreamForSockets sockIn, AGWPEFrame frameBuf) throws IOException
		{
			int ch;
			frameBuf.port = sockIn.readUnsignedByte();
			sockIn.readUnsignedByte();
			sockIn.readUnsignedByte();
			sockIn.readUnsignedByte();
			frameBuf.datakind = (short)sockIn.readUnsignedByte();
			sockIn.readUnsignedByte();
			frameBuf.pid = (short)sockIn.readUnsignedByte();
			sockIn.readUnsignedByte();
			if ((ch = sockIn.readUnsignedByte()) != 0)
			{
				final StringBuilder b = new StringBuilder(9);
				b.append((char)ch);
				int i = 1;
				while (i < 10)
				{
					ch = sockIn.readUnsignedByte();
					if (ch == 0)
						break;
					b.append((char)ch);
					++i;
				}
				if (i < 9)
				{
					int lengthToSkip = 9-i;
					if (sockIn.skipBytes(lengthToSkip) != lengthToSkip)
						throw new IOException("unable to skip "+lengthToSkip+" bytes");
				}
				frameBuf.callfrom = b.toString();
			}
			else
			{
				sockIn.skipBytes(9);
				frameBuf.callfrom = null;
			}
			if ((ch = sockIn.readUnsignedByte()) != 0)
			{
				final StringBuilder b = new StringBuilder(9);
				b.append((char)ch);
				int i = 1;
				while (i < 10)
				{
					ch = sockIn.readUnsignedByte();
					if (ch == 0)
						break;
					b.append((char)ch);
					++i;
				}
				if (i < 9)
				{
					int lengthToSkip = 9-i;
					if (sockIn.skipBytes(lengthToSkip) != lengthToSkip)
						throw new IOException("unable to skip "+lengthToSkip+" bytes");
				}
				frameBuf.callto = b.toString();
			}
			else
			{
				sockIn.skipBytes(9);
				frameBuf.callto = null;
			}
			frameBuf.dataLen = sockIn.readUnsignedByte();
			frameBuf.dataLen |= sockIn.readUnsignedByte() << 8;
			frameBuf.dataLen |= sockIn.readUnsignedByte() << 16;
			frameBuf.dataLen |= sockIn.readUnsignedByte() << 24;
			frameBuf.user = sockIn.readUnsignedByte();
			frameBuf.user |= sockIn.readUnsignedByte() << 8;
			frameBuf.user |= sockIn.readUnsignedByte() << 16;
			frameBuf.user |= sockIn.readUnsignedByte() << 24;
			if (frameBuf.dataLen > 0)
			{
				if (frameBuf.data == null)
					frameBuf.data = new byte[Math.min(frameBuf.dataLen, 4096)];
				int count = 0;
				while (count < frameBuf.dataLen)
				{
					if (count == frameBuf.data.length)
					{
						// grow the buffer only as the announced data actually arrives
						int newLen = (int)Math.min(frameBuf.dataLen, Math.max(4096L, 2L * count));
						frameBuf.data = java.util.Arrays.copyOf(frameBuf.data, newLen);
					}
					int n = sockIn.read(frameBuf.data, count, Math.min(frameBuf.dataLen, frameBuf.data.length)-count);
					if (n > 0)
						count += n;
					else if (n < 0)
						throw new IOException("connection lost");
				}
			}		
		}

		/**
		 * send given data
		 * @param port AGWPE port on which to send
		 * @param dataKind AGWPE data kind char
		 * @param pid protocol ID
		 * @param callfrom originating callsign
		 * @param callto destination callsign
		 * @param data data bytes to send
		 * @throws IOException I/O or communications error
		 */
		synchronized void sendAGWPEFrame(int port, char dataKind, int pid, String callfrom, String callto, byte[] data) throws IOException
		{
			int i;
			NonshareableBufferedDataOutputStream sockOut = this.sockOut;
			sockOut.write(port);
			sockOut.write(0);
			sockOut.write(0);
			sockOut.write(0);
			sockOut.write(dataKind);
			sockOut.write(0);
			sockOut.write(pid);
			sockOut.write(0);
			if (callfrom == null)
			{
				for (i = 0; i < 10; ++i)
					sockOut.write(0);
			}
			else
			{
				for (i = 0; i < Math.min(callfrom.length(), 10); ++i)
					sockOut.write(callfrom.charAt(i));
				for ( ; i < 10; ++i)
					sockOut.write(0);
			}
			if (callto == null)
			{
				for (i = 0; i < 10; ++i)
					sockOut.write(0);
			}
			else
			{
				for (i = 0; i < Math.min(callto.length(), 10); ++i)
					sockOut.write(callto.charAt(i));
				for ( ; i < 10; ++i)
					sockOut.write(0);
			}
			if (data == null)
			{
				sockOut.write(0);
				sockOut.write(0);
				sockOut.write(0);
				sockOut.write(0);
				sockOut.write(0);
				sockOut.write(0);
				sockOut.write(0);
				sockOut.write(0);
			}
			else
			{
				final int v = data.length;
				sockOut.write(v);
				sockOut.write(v >>> 8);
				sockOut.write(v >>> 16);
				sockOut.write(v >>> 24);
				sockOut.write(0);
				sockOut.write(0);
				sockOut.write(0);
				sockOut.write(0);
				sockOut.write(data);
			}
			sockOut.flush();
		}

		public void close()
		{
			try
			{
				if (serverListenerMap.get(ipAddress) == this)
					serverListenerMap.remove(ipAddress);
				if (DebugCtl.isDebug(TYPE_NAME))
					System.out.println((new java.util.Date()).toString()+" thread "+Thread.currentThread()+" closing socket connection to "+ipAddress+':'+socketPort);
				numOutstandingPortCapabilityQueries = 0;
				if (inactivityMonitor != null)
				{
					inactivityMonitor.cancel();
					inactivityMonitor = null;
				}
				if (sockOut != null)
				{
					sockOut.close();
					sockOut = null;
				}
				if (sockIn != null)
				{
					NonshareableDataInputStreamForSockets tmp = sockIn;
					sockIn = null;
					tmp.close();
				}
				if (sockToAGWPE != null)
				{
					sockToAGWPE.close();
					sockToAGWPE = null;
				}
			}
			catch (IOException ex)
			{
				ex.printStackTrace(System.out);
			}
		}

		Exception getOpenFailureReason()
		{
			return( openFailureReason);
		}

		public void failureGuiCreated(PortFailureReporterIfc failureGui)
		{
			this.failureGui = failureGui;
		}

		public void failureGuiDismissed()
		{
			this.failureGui = null;
		}

		/**
		 * Report a lost connection in a failure dialog (if a GUI is available), then
		 * repeatedly try to reconfigure the registered connectors until none remain
		 * registered with this listener.
		 * @param detail detail message to be added to dialog box
		 * @param lost the connectors that were open on the lost connection
		 * @throws java.io.IOException if fix attempt fails
		 */
		void tryToRestartConnection(String detail, java.util.ArrayList<AGWPEConnector> lost) throws java.io.IOException
		{
			if (tryingToRestart)
				return;

			tryingToRestart = true;
			try
			{
				GuiIfc mf;
				if (failureGui == null && lost.size() > 0 && (mf = YAAC.getGui()) != null)
				{	// put up connection lost dialog
					AGWPEConnector connector = lost.get(0);
					mf.showIOFailureDialog(connector.portConfig, detail, this);
				}

				int numRetries = 0;
				while (true)
				{
					System.out.println((new java.util.Date()).toString()+": try#"+numRetries+": connection to "+ipAddress+':'+socketPort+" lost: "+detail);
					close();
					try
					{
						Thread.sleep(5000L);
					}
					catch (InterruptedException ex)
					{}

					if (lost.size() <= 0)
						break;

					for (AGWPEConnector connector : lost)
					{
						try
						{
							connector.configure(connector.portConfig);
							lost.remove(connector);
							if (failureGui != null)
							{
								failureGui.dispose();
								failureGui = null;
							}
						}
						catch (Exception ex)
						{
							System.out.print("error restarting AGWPEConnector "+connector.portConfig);
							ex.printStackTrace(System.out);
							detail = ex.toString();
							continue;
						}
						break;
					}
					++numRetries;
				}
			}
			finally
			{
				tryingToRestart = false;
			}
		}

		/**
		 * Transmit frame to AGWPE port
		 * @param port AGWPE port number
		 * @param frame frame to transmit
		 * @return length of frame transmitted
		 * @throws IOException I/O error while transmitting
		 */
		public synchronized int sendFrame(int port, org.belbera.ax25.AX25Frame frame) throws IOException
		{
			if (!isOpen())
				return( 0);

			int i;
			NonshareableBufferedDataOutputStream sockOut = this.sockOut;
			sockOut.write(port);
			sockOut.write(0);
			sockOut.write(0);
			sockOut.write(0);
			sockOut.write('K');
			sockOut.write(0);
			sockOut.write(0);
			sockOut.write(0);
			for (i = 0; i < 10; ++i)
				sockOut.write(0);
			for (i = 0; i < 10; ++i)
				sockOut.write(0);
			final int len = measureFrameLength(frame)+1;
			sockOut.write(len);
			sockOut.write(len >>> 8);
			sockOut.write(len >>> 16);
			sockOut.write(len >>> 24);
			sockOut.write(0);
			sockOut.write(0);
			sockOut.write(0);
			sockOut.write(0);

			// leading byte before the AX.25 frame
			sockOut.write(0);

			frame.write(sockOut);

			sockOut.flush();
			return( len);
		}

		static int measureFrameLength(org.belbera.ax25.AX25Frame frame)
		{
			int len = 14+1;	// header plus PID byte
			if (frame.digipeaters != null)
				len += 7 * frame.digipeaters.length;
			if (frame.mod128 && (frame.ctl&0x03) != 0x03)
				len += 1;	// allow for two-byte control
			if ((frame.ctl&0x01) == 0 || (frame.ctl&0xEF) == 0x03)
				++len;
			len += frame.body.length;
			return( len);
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public String toString()
		{
			return( "AGWPEListener["+ipAddress+':'+socketPort+','+portToConnectorMap+']');
		}
	}

	/**
	 * Get list of valid AGWPE port names available at specified address
	 * @param ipAddress AGWPE server host address (IP address or host name)
	 * @param port TCP port number on server host
	 * @param oldAgwpePortName name of currently selected AGWPE port if any
	 * @return list of AGWPE port names, empty if unable to connect to that address
	 * @throws java.io.IOException I/O or communications error
	 */
	public static String[] getRadioPortNames(String ipAddress, int port, String oldAgwpePortName) throws java.io.IOException
	{
		System.out.println((new java.util.Date()).toString()+": AGWPEConnector.getRadioPortNames("+ipAddress+','+port+','+oldAgwpePortName+"):");

		AGWPEListener listener = serverListenerMap.get(ipAddress);
		if (listener == null)
		{
			Socket sockToAGWPE = null;
			try
			{
				sockToAGWPE = new Socket();
				sockToAGWPE.setSoLinger(false, 1);
				System.out.println((new java.util.Date()).toString()+": AGWPEConnector polling for radio ports on "+ipAddress+':'+port);
				if (ipAddress == null || ipAddress.length() == 0)
					ipAddress = "127.0.0.1";
				sockToAGWPE.connect(new java.net.InetSocketAddress(ipAddress, port), 2000);
				listener = new AGWPEListener(sockToAGWPE, ipAddress, port);
				final Thread t = new Thread(listener, "RadioPortName fetcher for "+ipAddress+':'+port);
				t.setDaemon(true);
				t.start();
				if (DebugCtl.isDebug(TYPE_NAME))
					System.out.println((new java.util.Date()).toString()+" getRadioPortNames("+ipAddress+':'+port+") sending version query");
				listener.sendAGWPEFrame(0, 'R', 0, null, null, null);
				++listener.numOutstandingPortCapabilityQueries;
				if (DebugCtl.isDebug(TYPE_NAME))
					System.out.println((new java.util.Date()).toString()+" getRadioPortNames("+ipAddress+':'+port+") sending radioport query");
				listener.sendAGWPEFrame(0, 'G', 0, null, null, null);
			}
			catch (java.net.ConnectException ex)
			{
				// easy way to discover no server at that location
			}
			catch (java.net.SocketTimeoutException ex)
			{
				// easy way to discover no server at that location
			}
			catch (IOException ex)
			{
				ex.printStackTrace(System.out);
			}
			try
			{
				if (listener == null || !listener.isOpen())
					return( NO_PORTS);

				// wait for port capability queries to clear
				synchronized (listener)
				{
					if (listener.numOutstandingPortCapabilityQueries > 0)
					{
						try
						{
							listener.wait(5000L);
						}
						catch (InterruptedException ex )
						{}
					}
				}
			}
			finally
			{
				if (listener != null)
					listener.close();
				else
				{
					sockToAGWPE.close();
					sockToAGWPE = null;
				}
			}
		}
		else
		{
			++listener.numOutstandingPortCapabilityQueries;
			if (DebugCtl.isDebug(TYPE_NAME))
				System.out.println((new java.util.Date()).toString()+" getRadioPortNames("+ipAddress+':'+port+") sending radioport query");
			listener.sendAGWPEFrame(0, 'G', 0, null, null, null);
			// wait for port capability queries to clear
			synchronized (listener)
			{
				if (listener.numOutstandingPortCapabilityQueries > 0)
				{
					try
					{
						listener.wait(5000L);
					}
					catch (InterruptedException ex )
					{}
				}
			}
		}
		
		final java.util.ArrayList<String> answer = new java.util.ArrayList<String>();
		boolean alreadyListed = (oldAgwpePortName == null || oldAgwpePortName.length() == 0);

		// don't offer the user a selection of ports that are already in use by this application
		Set<Integer> inUsePortNumbers = listener.portToConnectorMap.keySet();

		for (int i = 0; i < listener.portList.size(); ++i)
		{
			RadioPortCapability rpc = listener.portList.get(i);
			if (oldAgwpePortName != null && oldAgwpePortName.equals(rpc.name))
				alreadyListed = true;
			else if (inUsePortNumbers.contains((int)rpc.portNum))
				continue;	// skip port if used by this application
			answer.add(rpc.name);
		}
		if (!alreadyListed)
			answer.add(0, oldAgwpePortName);	// don't lose user's already-selected port
		System.out.println("     AGWPE ports on "+ipAddress+": "+answer);
		return( answer.toArray(new String[answer.size()]));
	}

	/**
	 * close connector
	 */
	public void close()
	{
		if (listener != null)
		{
			if (timeslotTask != null)
			{
				timeslotTask.cancel();
				timeslotTask = null;
			}
			if (timeslotQueue != null)
				timeslotQueue = null;
			if (listener.portToConnectorMap.get(portNum) == this)	// not registered if its radio port was never found
				listener.unregisterConnector(portNum);
			if (listener.portToConnectorMap.size() == 0)
				listener.close();
			listener = null;
			rfBaudRate = -1;

			PortManager.firePortClosed(this);
		}
	}

	/**
	 * @return bit rate derived from the AGWPE on-air baud rate code, if known
	 */
	public int getBitRate()
	{
		if (rfBaudRate >= 0)
			return( (1200<<rfBaudRate));
		else
			return( super.getBitRate());
	}
}
