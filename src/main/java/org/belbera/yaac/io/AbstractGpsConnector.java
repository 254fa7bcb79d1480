package org.belbera.yaac.io;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.belbera.aprs.AprsMessageListener;
import org.belbera.aprs.GpsRawMessage;
import org.belbera.aprs.Message;
import org.belbera.aprs.ObjectReport;
import org.belbera.aprs.PositionMessage;
import org.belbera.aprs.WeatherEnum;
import org.belbera.ax25.AX25Message;
import org.belbera.ax25.ParsedAX25MessageListener;
import org.belbera.ax25.Scope;
import org.belbera.gps.GpsFix;
import org.belbera.opentrac.OpenTracCourseSpeed;
import org.belbera.opentrac.OpenTracEntity;
import org.belbera.opentrac.OpenTracMapSymbol;
import org.belbera.opentrac.OpenTracMessage;
import org.belbera.opentrac.OpenTracPosition;
import org.belbera.opentrac.OpenTracString;
import org.belbera.opentrac.OpenTracSymbols;
import org.belbera.opentrac.OpenTracTimestamp;
import org.belbera.util.DistanceUnit;
import org.belbera.util.FastBlockingQueue;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.ax25.StationState;
import org.belbera.yaac.ax25.StationTracker;
import org.belbera.yaac.core.LocalObjectTracker;
import org.belbera.yaac.gps.GPSDistributor;

/**
 * <p>
 * Abstract PortConnector implementation for GPS devices.
 * </p>
 * <p>
 * Received NMEA sentences are dispatched here to the GPSDistributor, and
 * waypoint sentences are built here; the actual writing to the device is
 * left to subclasses.
 * </p>
 */
public abstract class AbstractGpsConnector extends PortConnector implements
    AprsMessageListener, ParsedAX25MessageListener, Thread.UncaughtExceptionHandler {
  private static final float KPH_TO_KNOTS = DistanceUnit.NM
      .from(DistanceUnit.KM);
  private static final String CRLF = "\r\n";
  private final SimpleDateFormat HHMMSS = new SimpleDateFormat("HHmmss");
  private final SimpleDateFormat DDMMYY = new SimpleDateFormat("ddMMyy");

  protected transient String cachedToString;
  /** Queue of received NMEA lines awaiting dispatch; an empty line stops the reader */
  protected final FastBlockingQueue<String> rtQueue = new FastBlockingQueue<String>(
      16);
  protected transient Thread dispatchThread = null;
  /*
   * Cleared by the dispatch thread each time it takes a line from the queue.
   */
  protected transient boolean queuedButNotConsumed = false;

  /**
   * Construct a new AbstractGpsConnector
   */
  protected AbstractGpsConnector() {
    DDMMYY.setTimeZone(Message.UTC);
    HHMMSS.setTimeZone(Message.UTC);
  }

  /**
   * Code for reading NMEA-0183 sentences from the queue, and
   * handing them off to the GPSDistributor service
   */
  @SuppressWarnings("boxing")
  protected final Runnable QUEUE_READER = new Runnable() {
    @Override
    public final void run() {
      try {
        String source;
        boolean isLocal;
        if ((currentCfg.flags & 4) == 0) {
          source = "--local GPS--";
          isLocal = true;
        } else {
          source = currentCfg.callsign;
          isLocal = false;
        }
        while (true) {
          String line = rtQueue.take();
          if (line.length() == 0)
            break;
          queuedButNotConsumed = false;
          long start = System.currentTimeMillis();
          try {
            Object answer = GPSDistributor.getInstance()
                .parseNMEA0183DataLine(line, AbstractGpsConnector.this, isLocal,
                    source);
            if (!isLocal) {
              /*
               * if the origin is NOT the local GPS, check that we have the
               * expected symTable and symCode and create and handle a
               * GpsRawMessage or ObjectReport.
               */
              if (answer instanceof GpsFix) {
                char symTableId = 0;
                char symbolCode = 0;
                if (currentCfg.filter.length() >= 2) {
                  symTableId = currentCfg.filter.charAt(0);
                  symbolCode = currentCfg.filter.charAt(1);
                }
                GpsFix fix = (GpsFix) answer;
                if (fix.quality.isValid() && symTableId != 0 && symbolCode != 0
                    && currentCfg.callsign.length() > 0) {
                  StationState station = StationTracker.getInstance()
                      .addNewStationIfNeeded(currentCfg.callsign);
                  if ((currentCfg.flags & 2) != 0) {
                    /*
                     * yes, we should send it as a moving object. Look to see if
                     * we have an LocalObjectTracker.ObjectLink yet, and if we
                     * don't create the object report and ObjectLink and queue it
                     */
                    ObjectReport report;
                    LocalObjectTracker.ObjectLink link = LocalObjectTracker
                        .getInstance().get(source);
                    if (null != link) {
                      report = link.getObject();
                      // update the object report's location and other fields
                      report.setLocation(fix.latitude, fix.longitude);
                      report.altitude = (int) fix.amslM;
                      report.altitudeUnit = DistanceUnit.METER;
                      if (fix.speed >= 0) {
                        report.storeExtension(WeatherEnum.COURSE,
                            fix.bearing);
                        report.storeExtension(WeatherEnum.SPEED, fix.speed);
                      }
                      else {
                        report.storeExtension(WeatherEnum.SPEED,
                            null);
                      }
                      report.setTimestamp(fix.timestamp);
                      report.setSymTableId(symTableId);
                      report.setSymbolCode(symbolCode);
                      try {
                        Preferences rootPrefs = YAAC.getPreferences();
                        if (rootPrefs.nodeExists("Objects")) {
                          ObjectReportSender sendableMessageWrapper = link.getOrs();
                          if (null != sendableMessageWrapper) {
                            sendableMessageWrapper.writeToPreferences(rootPrefs
                                .node("Objects"));
                          }
                        }
                      } catch (BackingStoreException e) {
                        e.printStackTrace();
                      }
                    } else {
                      // create the object report from scratch
                      report = new ObjectReport(
                          false,
                          source,
                          true,
                          new Date(fix.timestamp),
                          symTableId,
                          symbolCode);
                      report.scope = Scope.LOCAL;
                      report.setLocation(fix.latitude, fix.longitude);
                      report.altitude = (int) fix.amslM;
                      report.altitudeUnit = DistanceUnit.METER;
                      if (fix.speed >= 0) {
                        report.storeExtension(WeatherEnum.COURSE,
                            fix.bearing);
                        report.storeExtension(WeatherEnum.SPEED, fix.speed);
                      }
                      // create a sendable object report wrapper
                      ObjectReportSender sendableMessageWrapper = new ObjectReportSender(
                          report);
                      // register the ObjectReport
                      LocalObjectTracker.getInstance().add(
                          sendableMessageWrapper);
                      // queue it for sending on the radio
                      sendableMessageWrapper.queueForTransmission();
                      // store the new object report in the user-preferences
                      try {
                        Preferences rootPrefs = YAAC.getPreferences();
                        if (rootPrefs.nodeExists("Objects")) {
                          sendableMessageWrapper.writeToPreferences(rootPrefs
                              .node("Objects"));
                        }
                      } catch (BackingStoreException e) {
                        e.printStackTrace();
                      }
                    }
                    // add the object report to the station's history
                    station.addMessage(report);
                  } else {
                    // send it as a GpsRaw message
                    GpsRawMessage grm = new GpsRawMessage(fix, symTableId,
                        symbolCode);
                    station.addMessage(grm);
                  }
                }
              }
            }
          } catch (RuntimeException e) {
            // a sentence whose handling fails is dropped; the later ones are still dispatched
            e.printStackTrace();
          }
          long elapsed = System.currentTimeMillis() - start;
          // report sentences that took unusually long to process
          if (elapsed > 19L) {
            System.out.println(new Date(start).toString() + ":"
                + currentCfg.deviceName
                + ": excessively long time " + elapsed + "msec to consume "
                + line.length() + "-byte sentence " + line);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        rtQueue.clear();
        dispatchThread = null;
      }
    }
  };

  /**
   * start the queue reader thread
   */
  protected void startQueueReader() {
    dispatchThread = new Thread(QUEUE_READER, "GPS dispatcher for "
        + toString());
    dispatchThread.setDaemon(true);
    dispatchThread.setUncaughtExceptionHandler(this);
    dispatchThread.start();
  }

  /**
   * @see org.belbera.yaac.io.PortConnector#getCapabilities()
   */
  @Override
  public int getCapabilities() {
    if (null != currentCfg
        && currentCfg.acceptableProtocolsMask != 0) {
      return 24;
    }
    return 8;
  }

  /**
   * @see org.belbera.aprs.AprsMessageListener#aprsMessageReceived(org.belbera.aprs.Message)
   */
  @Override
  public void aprsMessageReceived(Message msg) {
    if (msg.hasPosition() && !msg.isInvalid()) {
      // create a waypoint
      PositionMessage pm = (PositionMessage) msg;
      char symbolCode = pm.getSymbolCode();
      int speed = -1;
      Object speedObj = pm.getExtension(WeatherEnum.SPEED);
      if (symbolCode != '_' && null != speedObj) {
        speed = ((Number) speedObj).intValue();
      }
      int course = -1;
      Object courseObj = pm.getExtension(WeatherEnum.COURSE);
      if (null != courseObj) {
        course = ((Number) courseObj).intValue();
      }
      String wpName;
      if (pm instanceof ObjectReport) {
        wpName = ((ObjectReport) pm).getObjectName();
      } else {
        wpName = pm.originatingCallsign;
      }
      sendWaypointMessage(msg.timestamp, pm.decodeLatitude(),
          pm.decodeLongitude(),
          pm.getSymTableId(), symbolCode, speed, course, wpName);
    }
  }

  /**
   * write directly to the destination GPS
   *
   * @param s the data String to write
   */
  public abstract void write(String s);

  /**
   * send a waypoint on behalf of a station or mobile object
   *
   * @param timestamp the message timestamp
   * @param latitude latitude of the waypoint
   * @param longitude longitude of the waypoint
   * @param symTableId APRS symbol table identifier
   * @param symbolCode APRS symbol code
   * @param speed in knots, or -1
   * @param course in degrees, or -1
   * @param wpName alphanumeric name for the waypoint
   */
  @SuppressWarnings("boxing")
  private void sendWaypointMessage(
      long timestamp,
      double latitude,
      double longitude,
      char symTableId,
      char symbolCode,
      int speed,
      int course,
      String wpName) {
    switch(currentCfg.acceptableProtocolsMask) {
      case 0: {
        // do nothing
        break;
      } case 1: {
        // NMEA 0183 $GPWPL waypoint sentence
        StringBuilder b = new StringBuilder("$GPWPL,");
        String lat = PositionMessage.encodeLatitudePlainText(latitude);
        b.append(lat.substring(0, 7)).append(',').append(lat.charAt(7)).append(',');
        String lon = PositionMessage.encodeLongitudePlainText(longitude);
        b.append(lon.substring(0, 8)).append(',').append(lon.charAt(8)).append(',');
        if(wpName.length() > 6)
          wpName = wpName.substring(wpName.length()-6);
        b.append(wpName);
        int checksum = 0;
        for(int i=1;i<b.length();++i)
          checksum^=b.charAt(i);
        String cksumStr = Integer.toHexString(0x100 | checksum).toUpperCase();
        b.append('*').append(cksumStr.substring(cksumStr.length()-2)).append(CRLF);
        write(b.toString());
        break;
      } case 2: {
        // $PKWDWPL waypoint sentence
        Date msgDate = new Date(timestamp);
        StringBuilder b = new StringBuilder("$PKWDWPL,").
          append(HHMMSS.format(msgDate)).
          append(",V,");
        String lat = PositionMessage.encodeLatitudePlainText(latitude);
        b.append(lat.substring(0, 7)).append(',').append(lat.charAt(7)).append(',');
        String lon = PositionMessage.encodeLongitudePlainText(longitude);
        b.append(lon.substring(0, 8)).append(',').append(lon.charAt(8));
        if(speed > -1) {
          b.append(',').append(speed).append(',').append(course).append(',');
        } else {
          b.append(",,,");
        }
        b.append(DDMMYY.format(msgDate)).append(",,");
        b.append(wpName);
        b.append(',').append(symTableId).append(symbolCode);
        int checksum = 0;
        for(int i=1;i<b.length();++i)
          checksum^=b.charAt(i);
        String cksumStr = Integer.toHexString(0x100 | checksum).toUpperCase();
        b.append('*').append(cksumStr.substring(cksumStr.length()-2)).append(CRLF);
        write(b.toString());
        break;
      } default:
        throw new InternalError("invalid waypoint format code="+currentCfg.acceptableProtocolsMask);
    }
  }

  /**
   * @see org.belbera.ax25.ParsedAX25MessageListener#parsedAX25MessageReceived(byte,
   *      org.belbera.ax25.AX25Message)
   */
  @Override
  public void parsedAX25MessageReceived(byte pid, AX25Message msg) {
    // only OpenTrac messages are handled here
    if (119 == pid) {
      OpenTracMessage otm = (OpenTracMessage) msg;
      if (otm.hasPosition()) {
        for (OpenTracEntity ote : otm.entities) {
          OpenTracPosition otp = (OpenTracPosition) ote
              .getMatchingElement(16);
          if (null != otp) {
            OpenTracTimestamp otts = ((OpenTracTimestamp) ote
                .getMatchingElement(17));
            long timestamp = msg.timestamp;
            if (null != otts) {
              timestamp = otts.timestamp;
            }
            char symTableId = '\\';
            char symbolCode = '.';
            OpenTracMapSymbol otms = ((OpenTracMapSymbol) ote
                .getMatchingElement(24));
            if (null != otms) {
              String aprsSymbol = OpenTracSymbols.getAprsSymbolCode(otms);
              if (null != aprsSymbol && aprsSymbol.length() == 2) {
                symTableId = aprsSymbol.charAt(0);
                symbolCode = aprsSymbol.charAt(1);
              }
            }
            int speed = -1;
            int course = 0;
            OpenTracCourseSpeed otcs = ((OpenTracCourseSpeed) ote
                .getMatchingElement(19));
            if (null != otcs) {
              speed = (int) (otcs.getSpeedKPH() * KPH_TO_KNOTS);
              course = otcs.getCourse();
            }
            String wpName;
            OpenTracString otdn = (OpenTracString) ote
                .getMatchingElement(22);
            if (null != otdn) {
              wpName = otdn.valueString();
            } else {
              wpName = ote.getEntityName();
            }
            sendWaypointMessage(
                timestamp,
                otp.getFLatitude(),
                otp.getFLongitude(),
                symTableId,
                symbolCode,
                speed,
                course,
                wpName);
          }
        }
      }
    }
  }

  /**
   * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread,
   *      java.lang.Throwable)
   */
  @Override
  public final void uncaughtException(Thread t, Throwable e) {
    System.out.println(new Date().toString() + ": uncaught Throwable in "
        + t.toString());
    e.printStackTrace(System.out);
  }
}
