package org.belbera.yaac.core;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;

import org.belbera.aprs.AprsMessageListener;
import org.belbera.aprs.Message;
import org.belbera.aprs.PositionMessage;
import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25FrameListener;
import org.belbera.ax25.AX25Message;
import org.belbera.ax25.AX25Stack;
import org.belbera.ax25.Connector;
import org.belbera.ax25.ParsedAX25MessageListener;
import org.belbera.util.ArrayBlockList;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.ax25.MsgEventType;
import org.belbera.yaac.ax25.StationState;
import org.belbera.yaac.filter.Filter;
import org.belbera.yaac.io.CountingInputStream;
import org.belbera.yaac.sound.SoundMaker;
import org.belbera.yaac.util.ClearableTableModel;

/**
 * Data model for the AX.25 sniffer
 * 
 */
public final class SnifferDataModel
	implements
		AX25FrameListener,
		AprsMessageListener,
		ParsedAX25MessageListener,
		Runnable,
		ClearableTableModel
{
	/** Ordinal value of the lowest precedence that we want to pop up */
	private final static int SPECIAL_ORDINAL = AX25Message.Precedence.SPECIAL.ordinal();

	private final ArrayBlockList<AX25Frame> msgs = new ArrayBlockList<AX25Frame>();

	private AX25Logger logger = new AX25Logger("AX25rcvd");

	private final LinkedBlockingQueue<AX25Frame> aprsMsgQueue = new LinkedBlockingQueue<AX25Frame>();

	private transient volatile boolean queuedUpdater = false;

	private transient int numCoalesces = 0;

	private transient int totalCoalescedMsgs = 0;

	private final ArrayList<SnifferDataListener> listeners = new ArrayList<SnifferDataListener>();

	private transient int msgCount = 0;

	public SnifferDataModel()
	{
		AX25Stack.getInstance().addAX25FrameListener(this);
		AX25Stack.getInstance().addAprsMessageListener(this);
		AX25Stack.getInstance().addParsedAX25MessageListener(this);
		YAAC.addShutdownHandler(logger);
	}

	public int getRowCount()
	{
		return msgCount;
	}

	public void addSnifferDataListener(SnifferDataListener l)
	{
		if(!listeners.contains(l))
			listeners.add(l);
	}

	public void removeSnifferDataListener(SnifferDataListener l)
	{
		listeners.remove(l);
	}

	@Override
	public void consumeAX25Frame(final AX25Frame frame, Connector connector)
	{
		queueTimestampedFrame(frame);
	}

	private void queueTimestampedFrame(final AX25Frame frame)
	{
		aprsMsgQueue.add(frame);
		if(!queuedUpdater)
		{
			queuedUpdater = true;
			if(listeners.size() > 0)
				listeners.get(0).scheduleToGuiThread(this);
			else
				run(); // nobody is listening, just run it now so we don't end up with a massive deadend backlog
		}
		if(null != frame.sourcePort && LOGFILE_PLAYBACK_CONNECTOR != frame.sourcePort && YAAC.isLogAPRS())
			logger.log(frame, new Date(frame.rcptTime));
	}

	@Override
	public void aprsMessageReceived(Message msg)
	{
		AX25Frame frame = msg.getAx25Frame();
		frame.parsedAX25Msg = msg;
		queueTimestampedFrame(frame);
	}

	@Override
	public void parsedAX25MessageReceived(byte pid, AX25Message msg)
	{
		AX25Frame frame = msg.getAx25Frame();
		frame.parsedAX25Msg = msg;
		queueTimestampedFrame(frame);
	}

	/**
	 * Process any queued messages
	 */
	@Override
	public synchronized void run()
	{
		AX25Frame frame = null;
		int oldSize = msgCount = msgs.size();
		// See if we should purge old messages before proceeding
		long purgeThresholdSecs = StationState.getPurgeThresholdSecs();
		if(purgeThresholdSecs > 0)
		{
			long oldestAllowed = System.currentTimeMillis() - purgeThresholdSecs * 1000L;
			int firstToKeep =
					0, lastScanned = 0;
			while(firstToKeep < oldSize)
			{
				boolean isTooNew = false;
				// Find the first message that we want to keep
				for(; firstToKeep < oldSize; firstToKeep++)
				{
					frame = msgs.get(firstToKeep);
					isTooNew = frame.rcptTime > oldestAllowed;
					if(isTooNew || frame.sourcePort == LOGFILE_PLAYBACK_CONNECTOR)
						break;
				}
				if(firstToKeep > lastScanned)
				{
					// Purge all the messages before firstToKeep
					msgs.removeRange(lastScanned, firstToKeep);
					int rangeSize = firstToKeep - lastScanned;
					oldSize -= rangeSize;
					msgCount -= rangeSize;
					for(int i = 0; i < listeners.size(); i++)
					{
						listeners.get(i).messagesDeleted(lastScanned, firstToKeep - 1);
					}
					firstToKeep = lastScanned = firstToKeep - rangeSize;
				}
				if(isTooNew)
					break; // quit
				// Playback messages are not purged by age
				while(firstToKeep < oldSize && LOGFILE_PLAYBACK_CONNECTOR == (frame = msgs.get(firstToKeep)).sourcePort)
				{
					// jump over these messages
					lastScanned = ++firstToKeep;
				}
			}
		}
		queuedUpdater = false;
		while((frame = aprsMsgQueue.poll()) != null)
		{
			msgs.add(frame);
			int precedenceDiff = -1;
			if(null != frame.parsedAX25Msg && null != YAAC.getGui())
			{
				AX25Message.Precedence precedence = frame.parsedAX25Msg.getPrecedence();
				precedenceDiff = precedence.ordinal() - SPECIAL_ORDINAL;
				if(precedenceDiff >= 0)
				{
					SoundMaker soundMaker = YAAC.getSoundMaker();
					if(null != soundMaker)
					{
						switch(precedence)
						{
						case SPECIAL:
							soundMaker.makeSound(MsgEventType.SPECIAL, frame.parsedAX25Msg);
							break;
						case PRIORITY:
							soundMaker.makeSound(MsgEventType.PRIORITY, frame.parsedAX25Msg);
							break;
						case EMERGENCY:
							soundMaker.makeSound(MsgEventType.EMERGENCY, frame.parsedAX25Msg);
							break;
						default:
							break;
						}
					}
					// Precedences above special are always flashed; special precedence
					// is flashed only if the user has the FlashOnSpecial preference set.
					if((precedenceDiff > 0 || YAAC.getPreferences().getBoolean("FlashOnSpecial", false))
							&& frame.parsedAX25Msg instanceof PositionMessage)
					{
						PositionMessage pm = (PositionMessage) frame.parsedAX25Msg;
						YAAC.getGui().displayAttentionAlert(pm.decodeLatitude(), pm.decodeLongitude(), precedence);
					}
					if(AX25Message.Precedence.EMERGENCY == precedence)
					{
						System.out.println(new Date().toString() + ": EMERGENCY precedence message received from "
								+ frame.parsedAX25Msg.originatingCallsign);
						System.out.println(frame.parsedAX25Msg.toString());
					}
				}
			}
		}
		msgCount = msgs.size();
		int count = msgCount - oldSize;
		if(count > 0)
		{
			for(int i = 0; i < listeners.size(); i++)
				listeners.get(i).messagesInserted(oldSize, msgCount - 1);
			if(count > 1)
			{
				// If we have mult-row coalesces, then we are
				// noteworthy
				numCoalesces++;
				totalCoalescedMsgs += count;
			}
		}
	}

	public static final Connector LOGFILE_PLAYBACK_CONNECTOR = new Connector()
	{
		@Override
		public boolean isOpen()
		{
			return false; // we are never open
		}

		@Override
		public int getCapabilities()
		{
			return 2;
		}
	};

	/**
	 * Import messages from a stream
	 * 
	 * @param in the input stream containing the messages
	 * @param exportMode type of file being imported
	 * @param scaleFactor how many times faster (or slower) than realtime the messages should be processed. If zero or less then messages will be
	 *            processed as fast as possible.
	 * @param statusListener listener to receive status updates (optional)
	 * @param fileSize the total size of this file
	 * @param filter used to determine if an imported message should be displayed
	 * @throws IOException
	 */
	public void importMessages(InputStream in, PacketExportMode exportMode, int scaleFactor, StatusListener statusListener,
			long fileSize, Filter filter) throws IOException
	{
		if(null != statusListener)
			in = new CountingInputStream(in);
		switch(exportMode)
		{
		case JAVA_SERIALIZED:
			try
			{
				importMessages(openFrameObjectStream(in), scaleFactor, statusListener, fileSize, in, filter);
			}
			catch(ClassNotFoundException e)
			{
				throw new IOException(YAAC.getMsg("menu.File.Load.ax25LoadFail"), e);
			}
			break;
		case CSV:
			importMessages(new BufferedReader(new InputStreamReader(in, Message.UTF8)), scaleFactor, statusListener, in, fileSize,
					filter);
			break;
		case COUNTED_BINARY:
			importMessages(new DataInputStream(in), scaleFactor, statusListener, in, fileSize, filter);
			break;
		}
	}

	/**
	 * Open an object stream that only resolves classes of this program and of the Java platform.
	 * 
	 * @param in the input stream containing the serialized frames
	 * @return the object stream
	 * @throws IOException if the stream header cannot be read
	 */
	private static ObjectInputStream openFrameObjectStream(InputStream in) throws IOException
	{
		return new ObjectInputStream(in)
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				String name = desc.getName();
				int start = 0;
				while(start < name.length() && name.charAt(start) == '[')
					start++;
				if(start > 0)
				{
					if(start >= name.length() || name.charAt(start) != 'L')
						return super.resolveClass(desc); // array of primitives
					name = name.substring(start + 1, name.length() - 1);
				}
				if(!name.startsWith("org.belbera.") && !name.startsWith("java."))
					throw new InvalidClassException(desc.getName(), "unexpected class in frame log");
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Import messages from a serialized stream
	 * 
	 * @param in the input stream containing the messages
	 * @param scaleFactor how many times faster (or slower) than realtime the messages should be processed. If zero or less then messages will be
	 *            processed as fast as possible.
	 * @param statusListener listener to receive status updates (optional)
	 * @param fileSize the total size of this file
	 * @param originalIn the original InputStream (to fetch the number of bytes read)
	 * @param filter used to determine if an imported message should be displayed
	 * @throws IOException
	 */
	private void importMessages(ObjectInputStream in, int scaleFactor, StatusListener statusListener, long fileSize,
			InputStream originalIn, Filter filter) throws IOException, ClassNotFoundException
	{
		try
		{
			long lastTimestamp = Long.MAX_VALUE;
			int numMessages = 0, numKeptMessages = 0;
			String fmt = YAAC.getMsg("menu.File.Load.messages");
			while(true)
			{
				Object o = in.readObject();
				if(null == o)
					return; // NULL object marks end of stream
				AX25Frame f = (AX25Frame) o;
				f.sourcePort = LOGFILE_PLAYBACK_CONNECTOR;
				numMessages++;
				if(scaleFactor > 0)
				{
					long delta = (f.rcptTime - lastTimestamp) / scaleFactor;
					if(delta > 0)
					{
						try
						{
							Thread.sleep(delta);
						}
						catch(InterruptedException e)
						{
							// ignore
						}
					}
					lastTimestamp = f.rcptTime;
				}
				else
				{
					// Allow other threads to immediately process
					Thread.yield(); // is this right?
				}
				boolean isParsedMsg = false;
				if(f.getFrameType() == 3 && f.getUType() == 0x00)
					isParsedMsg = AX25Stack.getInstance().processIBody(f, true, null, f.rcptTime);
				if(null != statusListener)
					statusListener.updateStatus(MessageFormat.format(fmt, Integer.valueOf(numKeptMessages + 1),
							Integer.valueOf(numMessages)), 100.0 * (((CountingInputStream) originalIn).getByteCount()) / fileSize);
				if(null != filter && filter.acceptAX25Frame(f) < 2)
					continue; // filtered out
				if(isParsedMsg)
				{
					if(f.parsedAX25Msg instanceof Message)
						AX25Stack.getInstance().processAPRSPacket(f, f.parsedAX25Msg);
					else
						AX25Stack.getInstance().processParsedAX25Message(f, f.parsedAX25Msg);
				}
				else
					queueTimestampedFrame(f);
				numKeptMessages++;
			}
		}
		catch(EOFException e)
		{
			return; // end of file
		}
		catch(UserAbort abort)
		{
			return; // user aborted
		}
		finally
		{
			if(null != statusListener)
				statusListener.setOperationComplete();
		}
	}

	private void importMessages(BufferedReader in, int scaleFactor, StatusListener statusListener, InputStream originalIn,
			long fileSize, Filter filter) throws IOException
	{
		SimpleDateFormat FMT_TIMESTAMP = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss");
		FMT_TIMESTAMP.setTimeZone(TimeZone.getTimeZone("UTC"));
		int numMessages = 0, numKeptMessages = 0;
		String fmt = YAAC.getMsg("menu.File.Load.messages");
		try
		{
			long lastTimestamp = Long.MAX_VALUE;

			while(true)
			{
				String line = in.readLine();
				if(null == line)
					break; // end of file;
				if(0 == line.length() || "\"".equals(line))
					continue; // skip empty lines and lines holding only a quote
				int pos = line.indexOf(',');
				if(-1 == pos)
					continue; // no timestamp field
				Date timestamp = FMT_TIMESTAMP.parse(line.substring(0, pos).trim());
				if(line.charAt(pos + 1) == '"')
				{
					// skip over a quoted port-name field, if one precedes the packet field
					int nextQuotePos = line.indexOf("\",\"", pos + 2);
					int portTypeNameDelimPos = line.indexOf(": ", pos + 2);
					if(nextQuotePos >= (pos + 10) && portTypeNameDelimPos > (pos + 3) && portTypeNameDelimPos < (nextQuotePos - 2)
							&& nextQuotePos < (line.length() - 21))
						pos = nextQuotePos + 1;
				}
				if(line.charAt(pos + 1) == '"') // "line" is a single field value
				{
					if(line.charAt(line.length() - 1) != '"')
					{
						// no terminal quote to strip
						line = line.substring(pos + 2, line.length());
					}
					else
					{
						// strip both quotes
						line = line.substring(pos + 2, line.length() - 1);
					}
				}
				else
					line = line.substring(pos + 1);
				AX25Frame f = new AX25Frame();
				f.rcptTime = timestamp.getTime();
				pos = line.indexOf('>');
				f.sender = new AX25Callsign(line.substring(0, pos));
				int pos2 = line.indexOf(':', pos + 2);
				StringTokenizer tk = new StringTokenizer(line.substring(pos + 1, pos2), ",");
				f.dest = new AX25Callsign(tk.nextToken());
				if(tk.hasMoreTokens())
				{
					f.digipeaters = new AX25Callsign[tk.countTokens()];
					for(int index = 0; tk.hasMoreTokens(); index++)
						f.digipeaters[index] = new AX25Callsign(tk.nextToken());
				}
				f.ctl = 3;
				f.pid = -16; // NOTE: we assume this is "APRS"
				f.body = line.substring(pos2 + 1).getBytes(Message.UTF8);
				if(scaleFactor > 0)
				{
					long delta = (timestamp.getTime() - lastTimestamp) / scaleFactor;
					if(delta > 0)
					{
						try
						{
							Thread.sleep(delta);
						}
						catch(InterruptedException e)
						{
							// ignore
						}
					}
					lastTimestamp = timestamp.getTime();
				}
				else
				{
					// Allow other threads to immediately process
					Thread.yield(); // is this right?
				}
				f.sourcePort = LOGFILE_PLAYBACK_CONNECTOR;
				numMessages++;
				// Note we attempt to parse even messages that would be later filtered
				// This allows station info to be correctly updated
				boolean isParsedMsg = AX25Stack.getInstance().processIBody(f, true, null, f.rcptTime);
				if(null != filter && filter.acceptAX25Frame(f) < 2)
					continue; // filtered out message
				if(null != statusListener)
					statusListener.updateStatus(MessageFormat.format(fmt, Integer.valueOf(numKeptMessages + 1),
							Integer.valueOf(numMessages)), 100.0 * (((CountingInputStream) originalIn).getByteCount()) / fileSize);
				if(isParsedMsg)
				{
					if(f.parsedAX25Msg instanceof Message)
						AX25Stack.getInstance().processAPRSPacket(f, f.parsedAX25Msg);
					else
						AX25Stack.getInstance().processParsedAX25Message(f, f.parsedAX25Msg);
				}
				else
					queueTimestampedFrame(f);
				numKeptMessages++;
			}
		}
		catch(EOFException e)
		{
			// do nothing
		}
		catch(UserAbort abort)
		{
			// do nothing
		}
		catch(ParseException e)
		{
			throw new IOException("unable to parse date", e); // RETHROW
		}
		finally
		{
			if(null != statusListener)
				statusListener.setOperationComplete();
		}
	}

	private void importMessages(DataInput in, int scaleFactor, StatusListener statusListener, InputStream originalIn,
			long fileSize, Filter filter) throws IOException
	{
		try
		{
			long lastTimestamp = Long.MAX_VALUE;
			int numMessages = 0, numKeptMessages = 0;
			String fmt = YAAC.getMsg("menu.File.Load.messages");
			while(true)
			{
				long timestamp = in.readLong();
				int len = in.readUnsignedShort();
				byte[] buf = new byte[len];
				in.readFully(buf);
				AX25Frame f = AX25Frame.decodeFrame(buf, 0, len);
				f.sourcePort = LOGFILE_PLAYBACK_CONNECTOR;
				f.rcptTime = timestamp;
				if(scaleFactor > 0)
				{
					long delta = (timestamp - lastTimestamp) / scaleFactor;
					if(delta > 0)
					{
						try
						{
							Thread.sleep(delta);
						}
						catch(InterruptedException e)
						{
							// ignore
						}
					}
					lastTimestamp = timestamp;
				}
				else
				{
					// Allow other threads to immediately process
					Thread.yield(); // is this right?
				}
				boolean isParsedMsg = false;
				if(f.getFrameType() == 3 && f.getUType() == 0x00)
					isParsedMsg = AX25Stack.getInstance().processIBody(f, true, null, f.rcptTime);
				numMessages++;
				if(null != statusListener)
					statusListener.updateStatus(MessageFormat.format(fmt, Integer.valueOf(numKeptMessages + 1),
							Integer.valueOf(numMessages)), 100.0 * (((CountingInputStream) originalIn).getByteCount()) / fileSize);
				if(null != filter && filter.acceptAX25Frame(f) < 2)
					continue; // filtered out
				if(isParsedMsg)
				{
					if(f.parsedAX25Msg instanceof Message)
						AX25Stack.getInstance().processAPRSPacket(f, f.parsedAX25Msg);
					else
						AX25Stack.getInstance().processParsedAX25Message(f, f.parsedAX25Msg);
				}
				else
					queueTimestampedFrame(f);
				numKeptMessages++;
			}
		}
		catch(EOFException e)
		{
			// do nothing
		}
		catch(UserAbort abort)
		{
			// do nothing - called when user aborts
		}
		finally
		{
			if(null != statusListener)
				statusListener.setOperationComplete();
		}
	}

	/**
	 * Export messages
	 * 
	 * @param o the output stream to export to
	 * @param exportMode specifies the type of file to be written
	 * @param saveAll if true, save all messages. If false, save only messages which should be displayed
	 * @throws IOException if there was a problem with the OutputStream
	 */
	public void exportMessages(OutputStream o, PacketExportMode exportMode, boolean saveAll) throws IOException
	{
		Filter filter = YAAC.getFilter();
		switch(exportMode)
		{
		case JAVA_SERIALIZED:
		{
			ObjectOutputStream out = new ObjectOutputStream(o);
			for(AX25Frame f: msgs)
			{
				if(saveAll || 3 <= filter.acceptAX25Frame(f))
					out.writeObject(f);
			}
			out.flush();
			break;
		}
		case CSV:
		{
			SimpleDateFormat FMT_TIMESTAMP = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss");
			FMT_TIMESTAMP.setTimeZone(TimeZone.getTimeZone("UTC"));
			PrintStream ps = new PrintStream(o, false, "UTF-8");
			Date tmpDate = new Date();
			for(AX25Frame f: msgs)
			{
				if(saveAll || 3 <= filter.acceptAX25Frame(f))
				{
					tmpDate.setTime(f.rcptTime);
					ps.print(FMT_TIMESTAMP.format(tmpDate));
					ps.print(",\"");
					ps.print(f.sender);
					ps.print(">");
					ps.print(f.dest);
					if(null != f.digipeaters)
					{
						boolean wasUsed = false;
						for(AX25Callsign r: f.digipeaters)
						{
							if(wasUsed && !r.hasBeenRepeated())
								ps.print("*"); // asterisk indicates last one used
							ps.print(",");
							ps.print(r);
							wasUsed = r.hasBeenRepeated();
						}
						if(wasUsed)
							ps.print("*");
					}
					ps.print(":");
					String decodedBody = new String(f.body, 0, f.body.length, Message.UTF8);
					ps.print(decodedBody);
					ps.println("\"");
				}
			}
			ps.flush();
			break;
		}
		case COUNTED_BINARY:
			DataOutputStream out = new DataOutputStream(o);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(64);
			for(AX25Frame f: msgs)
			{
				if(saveAll || 3 <= filter.acceptAX25Frame(f))
				{
					out.writeLong(f.rcptTime);
					f.write(baos);
					out.writeShort(baos.size());
					baos.writeTo(out);
					baos.reset();
				}
			}
			out.flush();
			break;
		}
	}

	public AX25Frame getMessage(int rowIndex)
	{
		return msgs.get(rowIndex);
	}

	public PacketExportMode getLoggerFormat()
	{
		return logger.getLogFileFormat();
	}

	public void setLoggerFormat(PacketExportMode pem)
	{
		logger.setLogFileFormat(pem);
	}

	@Override
	public int deleteAllRows(ClearType clearType)
	{
		int rowCount = msgs.size();
		switch(clearType)
		{
		case ALL:
			msgs.clear();
			msgCount = 0;
			for(int i = 0; i < listeners.size(); i++)
			{
				listeners.get(i).messagesDeleted(0, rowCount - 1);
			}
			break;
		case REALTIME:
			int startRow = -1, endRow = -1;
			rowCount = 0;
			for(int msgIdx = 0; msgIdx < msgCount; msgIdx++)
			{
				AX25Frame frame = msgs.get(msgIdx);
				if(frame.sourcePort != null && frame.sourcePort != LOGFILE_PLAYBACK_CONNECTOR)
				{
					if(-1 == startRow)
					{
						endRow = msgIdx;
						startRow = msgIdx;
					}
					else
						// update the end range
						endRow = msgIdx;
				}
				else if(startRow >= 0)
				{
					// Clear the messages we have collected
					msgs.removeRange(startRow, endRow + 1);
					int numRemoved = endRow - startRow + 1;
					msgIdx -= numRemoved;
					msgCount -= numRemoved;
					rowCount += numRemoved;
					for(int i = 0; i < listeners.size(); i++)
						listeners.get(i).messagesDeleted(startRow, endRow);
					startRow = endRow = -1;
				}
			}
			if(startRow >= 0)
			{
				msgs.removeRange(startRow, endRow + 1);
				int numRemoved = endRow - startRow + 1;
				msgCount -= numRemoved;
				rowCount += numRemoved;
				for(int i = 0; i < listeners.size(); i++)
					listeners.get(i).messagesDeleted(startRow, endRow);
			}
			break;
		case PLAYBACK:
			startRow = -1;
			endRow = -1;
			rowCount = 0;
			for(int msgIdx = 0; msgIdx < msgCount; msgIdx++)
			{

				AX25Frame frame = msgs.get(msgIdx);
				if(frame.sourcePort == null || frame.sourcePort == LOGFILE_PLAYBACK_CONNECTOR)
				{
					if(-1 == startRow)
					{
						endRow = msgIdx;
						startRow = msgIdx;
					}
					else
						// update the end range
						endRow = msgIdx;
				}
				else if(startRow >= 0)
				{
					// Clear the messages we have collected
					msgs.removeRange(startRow, endRow + 1);
					int numRemoved = endRow - startRow + 1;
					msgIdx -= numRemoved;
					msgCount -= numRemoved;
					rowCount += numRemoved;
					for(int i = 0; i < listeners.size(); i++)
						listeners.get(i).messagesDeleted(startRow, endRow);
					startRow = endRow = -1;
				}
			}
			if(startRow >= 0)
			{
				msgs.removeRange(startRow, endRow + 1);
				int numRemoved = endRow - startRow + 1;
				msgCount -= numRemoved;
				rowCount += numRemoved;
				for(int i = 0; i < listeners.size(); i++)
					listeners.get(i).messagesDeleted(startRow, endRow);
			}
			break;
		}
		return rowCount;
	}

	@Override
	public boolean tableCanContainRealtime()
	{
		return true;
	}

	@Override
	public boolean tableCanContainPlayback()
	{
		return true;
	}
}
