/*
 * Turns a bzip2-compressed OpenStreetMap XML dump into one-degree tile files of binary Node and
 * Way records, and fetches prebuilt gzip tiles from a tile server. In parseXml a daemon thread
 * decompresses the input and decodes its UTF-8 by hand into a pipe, which a SAX handler reads.
 * In-box Nodes go to id-indexed cache files and, when tagged, to a node writer thread. Ways are
 * resolved through those caches, then pass a segmenter thread and a writer thread into per-tile
 * .tmp files plus a way index used to rebuild Relations. After parsing, each .tmp tile is read,
 * sorted and rewritten under its final name, while loadPrecompiledTiles and downloadTileFile
 * download, optionally filter and store tiles.
 */
package org.belbera.yaac.osm;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.UTFDataFormatException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.belbera.aprs.Message;
import org.belbera.util.ArrayBlockList;
import org.belbera.util.DistanceUnit;
import org.belbera.util.FastBlockingQueue;
import org.belbera.util.HugeBitSet;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.ErrorLogger;
import org.belbera.yaac.core.GeoMapIfc;
import org.belbera.yaac.core.GuiIfc;
import org.belbera.yaac.core.StatusListener;
import org.belbera.yaac.core.UserAbort;
import org.belbera.yaac.core.provider.CoreProvider;
import org.belbera.yaac.io.MultiBufferedRandomAccessFile;
import org.belbera.yaac.io.NonshareableBufferedDataInputStream;
import org.belbera.yaac.io.NonshareableBufferedDataOutputStream;
import org.belbera.yaac.io.NonshareableBufferedOutputStream;
import org.belbera.yaac.io.NonshareableBufferedReader;
import org.belbera.yaac.io.NonshareableCountingBufferedDataInputStream;
import org.belbera.yaac.io.NonshareableDoubleBufferedOutputStream;
import org.belbera.yaac.io.PipedReader;
import org.belbera.yaac.io.PipedWriter;
import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Segmenter for OpenStreetMap XML source files.   Handles converting a very-large-XML file into huge numbers of
 * individually-loadable tile files (each covering one degree of latitude and one degree of longitude).  The OSM
 * XML files can be many gigabytes in size, so we need to treat them as a sequential stream in order to conserve
 * memory.
 */
@SuppressWarnings("deprecation")
public class OsmXmlSegmenter {

    /**
     * Size of the compressed-byte read buffer and of the decoded char buffer in the decompressor
     * thread, and of the reader buffer handed to the SAX parser. One char buffer of the same
     * length is enough because a decoded sequence never yields more chars than it has bytes: one
     * byte gives one char, two or three bytes give one, and four bytes give two.
     */
    private static final int RAW_READ_BUF_SIZE = 256 * 1024;
    /**
     * Capacity handed to the PipedReader that sits between the decompressor thread and the parsing
     * thread, so decompression can run ahead of the parser by up to this amount.
     */
    private static final int PIPE_SIZE = 7 * 1024 * 1024;

    /**
     * Coordinates throughout are ints in millionths of a degree, and this is one whole degree in
     * those units, so tile boundaries are multiples of it; for example 45 degrees north is
     * 45000000.
     */
    private static final int I_MILLION_DEGREES = 1000000;
    /**
     * Double form used when scaling parsed degrees up; for example -122.5 times this is -122500000
     * after rounding.
     */
    private static final double MILLION_DEGREES = 1000000D;
    /**
     * Scales back to degrees, so multiplying and then flooring gives a whole-degree tile edge; for
     * example -33900000 times this is -33.9, which floors to -34.
     */
    private static final double MILLIONTH_DEGREE = 1D / 1000000D;

    /** file type enum for unsegmented ways -- normal ways */
    private static final int FILETYPE_WAY = 0;
    /** file type enum for unsegmented ways -- untyped ways */
    private static final int FILETYPE_SWAY = 1;

    /**
     * Byte margin added to the tile directory requirement in checkDiskSpace, on top of a third of
     * the compressed input size.
     */
    private static final long ESTIMATED_EXTRA_TILE_SPACE = 1000000L;
    /**
     * Bytes of free space checkDiskSpace demands for temporary files. It applies to the temporary
     * directory alone when alt.tile.dir is set, and is otherwise added to the tile directory
     * requirement.
     */
    private static final long ESTIMATED_TEMP_TILE_SPACE = 41875931136L;

    /**
     * Root holding the N/S latitude subdirectories of tile files, plus the log, planet.ways and
     * changeset files. Both checkDiskSpace and parseXml set it from their path argument.
     */
    File tileRootDirectory;
    /**
     * Directory for the node cache, way index, unsegmented way files, relations and coastline
     * output. The alt.tile.dir system property points it elsewhere; otherwise it is the same File
     * as tileRootDirectory, which the cleanup code tests with equals so it does not scan one
     * directory twice.
     */
    File tileTmpDirectory;
    /**
     * Compressed input length, kept as a float so progress percentages divide without integer
     * truncation.
     */
    float inputStreamLength;
    /**
     * Counting wrapper around the compressed input. Its byte count drives progress and failure
     * messages, the decompressor thread keeps reading only while it is non-null, and the way
     * writer thread leaves its loop after an error only when it is null.
     */
    NonshareableCountingBufferedDataInputStream cIn;
    /**
     * Multistream bzip2 decoder, read only by the decompressor thread and closed by it when that
     * thread ends.
     */
    BZip2CompressorInputStream bzIn;
    /**
     * Writing end of the pipe, filled by the decompressor thread and closed in that thread's
     * finally block.
     */
    PipedWriter pOut;
    /**
     * Progress receiver shared by the parsing and sorting phases; every use checks it for null.
     */
    StatusListener listener;
    /**
     * Counts of tile files sorted and rewritten in the post-parse phase, reported in status and
     * log messages.
     */
    private transient int numWayFiles = 0;
    private transient int numNodeFiles = 0;
    /**
     * Log stream opened by parseXml and shared by every worker thread and by the handler; parseXml
     * closes and nulls it in its finally block.
     */
    transient PrintStream out;
    /**
     * Reading end of the pipe, wrapped in a buffered reader for the SAX parser. Its wait
     * statistics appear in status text, and endDocument closes it.
     */
    PipedReader pIn;
    /**
     * Node, Way or Relation currently receiving tag children. startElement sets it for each
     * element and clears it for an out-of-box Node, and each element end clears it, so tags
     * arriving while it is null are counted but dropped. It also appears in the parse-failure
     * message.
     */
    transient GenericTaggedNode gtn = null;

    /**
     * Check for sufficient free disk space, producing a localized message on failure.
     * @param rootTilePath path of location to store OSM tiles in
     * @param filesize the size of the XML file we're going to parse
     * @return null on successful check, else a localized message
     */
    public String checkDiskSpace(String rootTilePath, long filesize) {
        // The tile directory is created up front so that getUsableSpace has an existing path to
        // measure.
        tileRootDirectory = new File(rootTilePath);
        // mkdirs returns false both on failure and when another process created the directory
        // first, so existence is tested again before reporting an error.
        if ((!tileRootDirectory.exists()) && (!tileRootDirectory.mkdirs())) {
            if (!tileRootDirectory.exists()) {
                return MessageFormat.format(YAAC.getMsg("OsmXmlSegmenter.unableToCreateTileDir"),
                                            tileRootDirectory.getAbsolutePath());
            }
        }
        // A non-empty alt.tile.dir property puts temporary files in a separate directory, and the
        // two space checks below are then made separately.
        final String altTileDirName = System.getProperty("alt.tile.dir");
        if ((null != altTileDirName) && (altTileDirName.length() > 0)) {
            tileTmpDirectory = new File(altTileDirName);
            if ((!tileTmpDirectory.exists()) && (!tileTmpDirectory.mkdirs())) {
                if (!tileTmpDirectory.exists()) {
                    return MessageFormat.format(YAAC.getMsg("OsmXmlSegmenter.unableToCreateTempDir"),
                                                tileTmpDirectory.getAbsolutePath());
                }
            }
            // Final tiles are estimated at a third of the compressed input plus a fixed margin;
            // for example a 3,000,000,000-byte input needs more than 1,001,000,000 usable bytes
            // here.
            if (tileRootDirectory.getUsableSpace() <= ((filesize/3) + ESTIMATED_EXTRA_TILE_SPACE)) {
                return YAAC.getMsg("OsmXmlSegmenter.insufficientTileDirSpace");
            }
            // The temporary directory must have more than the fixed temporary estimate free,
            // whatever the input size.
            if (tileTmpDirectory.getUsableSpace() <= ESTIMATED_TEMP_TILE_SPACE) {
                return YAAC.getMsg("OsmXmlSegmenter.insufficientTempDirSpace");
            }
        } else {
            // Without alt.tile.dir both needs fall on the same directory, so the two estimates are
            // summed into one check.
            tileTmpDirectory = tileRootDirectory;
            if (tileRootDirectory.getUsableSpace() <= ((filesize/3) + ESTIMATED_EXTRA_TILE_SPACE + ESTIMATED_TEMP_TILE_SPACE)) {
                return YAAC.getMsg("OsmXmlSegmenter.insufficientTileDirSpace");
            }
        }
        // Null signals that every check passed; any returned string is a localized failure
        // message.
        return null;
    }

    /**
     * Decompress and parse the OSM XML document, splitting its Nodes and Ways into one-degree tile files,
     * then sort the contents of each tile file.
     *
     * @param bzippedXmlStream the bzipped input stream, which also counts how far into the file we are
     * @param inputStreamLength the length of the bzipped input stream
     * @param filename the name of the input file, for status messages
     * @param rootTilePath the location of the directory for the written files
     * @param leftLongitude leftmost longitude we're interested in
     * @param rightLongitude rightmost longitude we're interested in
     * @param topLatitude top latitude we're interested in
     * @param bottomLatitude bottom latitude we're interested in
     * @param useFixMe true to turn fixmes into outline map features, false to drop the items entirely
     * @param listener something that's expecting progress feedback, or null
     * @throws IOException if a file can't be read/written
     * @throws ParserConfigurationException if there's a problem with the XML parsing configuration
     * @throws SAXException if the XML can't be parsed
     */
    public void parseXml(NonshareableCountingBufferedDataInputStream bzippedXmlStream, long inputStreamLength,
                         String filename, String rootTilePath, double leftLongitude, double rightLongitude,
                         double topLatitude, double bottomLatitude, boolean useFixMe, StatusListener listener)
    throws IOException, ParserConfigurationException, SAXException {
        // Same directory setup as checkDiskSpace, but a failure raises IOException instead of
        // returning a message, since parsing cannot go on without the directories.
        tileRootDirectory = new File(rootTilePath);
        if ((!tileRootDirectory.exists()) && (!tileRootDirectory.mkdirs())) {
            if (!tileRootDirectory.exists()) {
                throw new IOException("unable to create tile directory " + tileRootDirectory.getAbsolutePath());
            }
        }
        final String altTileDirName = System.getProperty("alt.tile.dir");
        if ((altTileDirName != null) && (altTileDirName.length() > 0)) {
            tileTmpDirectory = new File(altTileDirName);
            if ((!tileTmpDirectory.exists()) && (!tileTmpDirectory.mkdirs())) {
                if (!tileTmpDirectory.exists()) {
                    throw new IOException("unable to create tile temporary directory " + tileTmpDirectory.getAbsolutePath());
                }
            }
        } else {
            tileTmpDirectory = tileRootDirectory;
        }
        // The log lives in the tile root whatever the temporary directory is, and every thread
        // prints to it through the shared out field.
        out = new PrintStream(new NonshareableBufferedOutputStream(new FileOutputStream(new File(tileRootDirectory,
                              "noAttributeWays.log")), 1024), true, "UTF-8"); // autoflush
        this.inputStreamLength = inputStreamLength;
        this.listener = listener;
        // Start time for the elapsed-time lines logged after parsing and again after sorting.
        long startTime = System.currentTimeMillis();
        final Runtime rt = Runtime.getRuntime();
        try {
            // can disable the XML Parsing with a system property (for testing)
            final boolean noXmlParse = System.getProperty("skip.osm.xml.parse") != null;
            // With parsing skipped, execution goes straight to the sort phase, which then works on
            // whatever .tmp files are already present.
            if (!noXmlParse) {
                if (listener != null) {
                    listener.updateMessage("cleaning up leftover temporary files");
                    out.println(new java.util.Date().toString() + ": cleaning up leftover temporary files");
                }
                // Removes .tmp files left by an earlier run from the tile root, its latitude
                // subdirectories and the temporary directory, so that stale records are neither
                // appended to nor sorted in with this run's output.
                int numOldFiles = 0;
                // The way segmenter thread opens coastline.ways for appending, so an old copy must
                // be removed or its records would be repeated.
                File coastlineFile = new File(tileTmpDirectory, "coastline.ways");
                if (coastlineFile.exists()) {
                    coastlineFile.delete();
                }
                // Only one directory level is scanned: files directly in the root and files inside
                // each latitude subdirectory.
                File[] latDirs = tileRootDirectory.listFiles();
                if (null != latDirs) {
                    for (File subDir : latDirs) {
                        if (subDir.isDirectory()) {
                            File[] list = subDir.listFiles();
                            if (null != list) {
                                for (File tileFile : list) {
                                    final String fileName = tileFile.getName();
                                    if (fileName.endsWith(".tmp")) {
                                        if (tileFile.delete()) {
                                            numOldFiles++;
                                        }
                                    }
                                }
                            }
                        } else {
                            final String fileName = subDir.getName();
                            if (fileName.endsWith(".tmp")) {
                                if (subDir.delete()) {
                                    numOldFiles++;
                                }
                            }
                        }
                    }
                }
                // The temporary directory is scanned separately only when it differs from the
                // root, so a shared directory is not walked twice.
                if (!tileTmpDirectory.equals(tileRootDirectory)) {
                    File[] list = tileTmpDirectory.listFiles();
                    if (null != list) {
                        for (File subDir : list) {
                            if (subDir.isDirectory()) {
                                File[] subList = subDir.listFiles();
                                if (null != subList) {
                                    for (File tileFile : subList) {
                                        final String fileName = tileFile.getName();
                                        if (fileName.endsWith(".tmp")) {
                                            if (tileFile.delete()) {
                                                numOldFiles++;
                                            }
                                        }
                                    }
                                }
                            } else {
                                final String fileName = subDir.getName();
                                if (fileName.endsWith(".tmp")) {
                                    if (subDir.delete()) {
                                        numOldFiles++;
                                    }
                                }
                            }
                        }
                    }
                }
                // Only a nonzero count is logged.
                if (numOldFiles > 0) {
                    out.println("" + numOldFiles + " leftover temporary files deleted");
                }

                // Assigned before the decompressor starts, because that thread's loop condition
                // and all progress percentages read this field.
                cIn = bzippedXmlStream;
                // decompress concatenated (multistream) bzip2 files as well
                bzIn = new BZip2CompressorInputStream(bzippedXmlStream, true);
                if (listener != null) {
                    listener.updateMessage("parsing " + filename);
                }
                // The decompressor thread writes characters into this pipe and the SAX parser
                // reads them on the current thread, so decompression and parsing overlap.
                pOut = new PipedWriter();
                pIn = new PipedReader(pOut, PIPE_SIZE);
                // Reads compressed blocks, decodes the UTF-8 by hand into chars and pushes them
                // into the pipe until the input ends or cIn is cleared. A multibyte sequence cut
                // off at the end of a read is moved to the front of the buffer and completed by
                // the next read.
                final Thread t = new Thread("OSM Decompressor") {
                    public void run() {
                        // copies to prevent cross-thread workspace overwriting
                        final byte[] buf = new byte[RAW_READ_BUF_SIZE];
                        final char[] cbuf = new char[RAW_READ_BUF_SIZE];
                        // Number of undecoded bytes carried at the front of buf from the previous
                        // read; the next read fills in after them.
                        int bStart = 0;
                        final OsmXmlSegmenter oxs = OsmXmlSegmenter.this;
                        final BZip2CompressorInputStream bzInCopy = oxs.bzIn;
                        final PipedWriter pOutCopy = oxs.pOut;
                        final PipedReader pInCopy = oxs.pIn;
                        // Registers this thread as the pipe's writer before any data is sent.
                        pOutCopy.setWriterThread();
                        try {
                            // Each pass reads one block, decodes it and hands the characters on; a
                            // read of zero or fewer bytes ends the loop.
                            while (null != oxs.cIn) {
                                // Reading into the space after the carried bytes keeps a split
                                // multibyte sequence contiguous with its remaining bytes.
                                final int bLen = bzInCopy.read(buf, bStart, RAW_READ_BUF_SIZE-bStart);
                                if (bLen <= 0) break;
                                // bEnd counts the carried bytes plus the new ones; decoding starts
                                // at position 0 so that a carried lead byte is seen first.
                                final int bEnd = bStart + bLen;
                                int bPos = 0;
                                int cPos = 0;
                                // decode UTF-8 manually so a multibyte encoding falling across a buffer boundary
                                // can be carried over to the next read
                                do {
                                    // Bytes are signed, so a non-negative value is a single-byte
                                    // ASCII character and is copied straight through.
                                    int ch1 = buf[bPos++];
                                    if (ch1 >= 0) {
                                        cbuf[cPos++] = (char)ch1;
                                    } else {
                                        // An arithmetic shift of the negative lead byte selects
                                        // the sequence length. Lead bytes 0xC0-0xDF give -4 or -3
                                        // (two bytes), 0xE0-0xEF give -2 (three bytes) and
                                        // 0xF0-0xFF give -1 (four bytes). A stray continuation
                                        // byte 0x80-0xBF gives -8 to -5 and is rejected in the
                                        // final else. For example 0xC3 is -61 as a byte, and -61
                                        // >> 4 is -4.
                                        final int encMode = ch1 >> 4;
                                        if (-4 == encMode || -3 == encMode) {
                                            // 11 bits, two bytes
                                            if (bPos < bEnd) {
                                                final int ch2 = buf[bPos++];
                                                // Every continuation byte must have the bit pattern
                                                // 10xxxxxx, which is tested by masking with 0xC0 and
                                                // comparing the result to 0x80.
                                                if ((ch2 & 0xC0) != 0x80) {
                                               throw new UTFDataFormatException("malformed input " +
                                               Integer.toHexString(ch1) + ' ' + Integer.toHexString(ch2) +
                                               " around byte " + (bPos - 1));
                                                }
                                                // Combines 5 bits from the lead byte with 6 from the
                                                // continuation byte; for C3 A9 that is (3 << 6) |
                                                // 0x29 = 0xE9.
                                                cbuf[cPos++] = (char)(((ch1 & 0x1F) << 6) | (ch2 & 0x3F));
                                            } else {
                                                // handle the incomplete multibyte by moving it to the beginning of the buffer
                                                bPos--;
                                                // Leaving the do-while here skips only the bytes of
                                                // the unfinished sequence starting at bPos, which
                                                // are carried over below.
                                                break;
                                            }
                                        } else if (-2 == encMode) {
                                            // 16 bits, three bytes
                                            if (bPos + 2 <= bEnd) {
                                                final int ch2 = buf[bPos++];
                                                final int ch3 = buf[bPos++];
                                                if (((ch2 & 0xC0) != 0x80) || ((ch3 & 0xC0) != 0x80)) {
                                                   throw new UTFDataFormatException("malformed input " +
                                                   Integer.toHexString(ch1) + ' ' + Integer.toHexString(ch2) + ' ' +
                                                   Integer.toHexString(ch3) + " around byte " + (bPos - 2));
                                                }
                                                // Assembles 4 + 6 + 6 bits into one BMP char; for
                                                // example E2 82 AC gives 0x20AC.
                                                cbuf[cPos++] = (char)(((ch1 & 0x0F) << 12) | ((ch2 & 0x3F) << 6) | (ch3 & 0x3F));
                                            } else {
                                                // handle the incomplete multibyte by moving it to the beginning of the buffer
                                                bPos--;
                                                break;
                                            }
                                        } else if (-1 == encMode) {
                                            // 21 bits, four bytes -- output as surrogate-pair char values
                                            if (bPos + 3 <= bEnd) {
                                                final int ch2 = buf[bPos++];
                                                final int ch3 = buf[bPos++];
                                                final int ch4 = buf[bPos++];
                                                if (((ch2 & 0xC0) != 0x80) || ((ch3 & 0xC0) != 0x80) ||
                                                    ((ch4 & 0xC0) != 0x80)) {
                                                   throw new UTFDataFormatException("malformed input " +
                                                   Integer.toHexString(ch1) + ' ' + Integer.toHexString(ch2) + ' ' +
                                                   Integer.toHexString(ch3) + ' ' + Integer.toHexString(ch4) +
                                                   " around byte " + (bPos - 3));
                                                }
                                                // wch holds the top 11 bits of the code point.
                                                // Subtracting 0x40 removes 0x10000 at that scale to
                                                // form the high surrogate, and the low surrogate
                                                // takes the remaining 10 bits. For F0 9F 98 80
                                                // (U+1F600) wch is 0x7D, which gives 0xD83D, and the
                                                // low surrogate is 0xDC00 | 0x200 = 0xDE00.
                                                int wch = ((ch1 & 0x07) << 8) | ((ch2 & 0x3F) << 2) |
                                                          ((ch3 & 0x30) >> 4);
                                                cbuf[cPos++] = (char)(0xD800 | (wch-0x40));
                                                cbuf[cPos++] = (char)(0xDC00 | ((ch3 & 0x0F) << 6) | (ch4 & 0x3F));
                                            } else {
                                                // handle the incomplete multibyte by moving it to the beginning of the buffer
                                                bPos--;
                                                break;
                                            }
                                        } else {
                                            // unsupported encoding format -- more than 21 bits per character
                                            throw new UTFDataFormatException("malformed input " +
                                                                             Integer.toHexString(ch1) +
                                                                             " around byte " + (bPos - 1));
                                        }
                                    }
                                } while ( bPos < bEnd );
                                // Only the chars decoded from this block are passed on; cPos never
                                // exceeds bPos, so cbuf cannot overflow.
                                pInCopy.receive(cbuf, 0, cPos);
                                // The bytes from bPos to bEnd form an unfinished sequence. For
                                // example, a block ending in E2 82 leaves bPos at the E2 and
                                // bStart at 2, and those two bytes are copied to the front for the
                                // next read to complete.
                                bStart = bEnd - bPos;
                                if (bStart > 0) {
                                    System.arraycopy(buf, bPos, buf, 0, bStart);
                                }
                            }
                        } catch (EOFException eof) {
                            // nothing more to read
                        } catch (Throwable t) {
                            // Decoding errors and any other failure are logged here; the finally
                            // block below still closes both streams this thread owns.
                            t.printStackTrace(oxs.out);
                        } finally {
                            // The pipe writer is closed before the bzip2 stream, each in its own
                            // try, so a failure closing one does not skip the other.
                            try {
                                pOutCopy.close();
                            } catch (IOException ioe0) {
                                ioe0.printStackTrace(oxs.out);
                            }
                            oxs.out.println(new java.util.Date().toString() + ": decompressor thread terminated");
                            try {
                                bzInCopy.close();
                            } catch (IOException ioe1) {
                                ioe1.printStackTrace(oxs.out);
                            }
                        }
                    }
                };
                // Daemon status keeps this thread from holding the JVM open if parsing stops
                // early.
                t.setDaemon(true);
                t.start();

                // raise the entity expansion limit so very large OSM files can be parsed
                System.setProperty("entityExpansionLimit", "100000000");
                // A non-validating, namespace-unaware parser is used, and the handler matches raw
                // element names.
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setValidating(false);
                factory.setNamespaceAware(false);
                SAXParser saxParser = factory.newSAXParser();

                // This vendor-specific property may be unsupported by the JAXP implementation in
                // use, so a failure is only logged and parsing continues.
                try {
                    saxParser.setProperty("http://www.oracle.com/xml/jaxp/properties/getEntityCountInfo", "yes");
                } catch (Exception ex) {
                    ex.printStackTrace(out);
                }
                XMLReader xmlReader = saxParser.getXMLReader();
                // Turns off namespaces, validation, DTD loading and both kinds of external
                // entities, so the parser reads only what arrives through the pipe.
                xmlReader.setFeature("http://xml.org/sax/features/namespaces", false);
                xmlReader.setFeature("http://xml.org/sax/features/validation", false);
                xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // Registers the current thread, which runs the SAX parser, as the pipe's reader.
                pIn.setReaderThread();
                // pIn -- BZip2 decompressed OSM XML stream
                InputSource inputSource = new InputSource(new NonshareableBufferedReader(pIn, RAW_READ_BUF_SIZE));

                // Converts the degree bounding box to rounded millionths; for example a top
                // latitude of 49.25 becomes 49250000. Node coordinates get the same rounding, so
                // Nodes on the boundary compare consistently.
                OpenStreetMapRecordHandler openStreetMapRecordHandler =
                    new OpenStreetMapRecordHandler(filename, (int)Math.round(topLatitude*MILLION_DEGREES),
                                                   (int)Math.round(leftLongitude*MILLION_DEGREES),
                                                   (int)Math.round(bottomLatitude*MILLION_DEGREES),
                                                   (int)Math.round(rightLongitude*MILLION_DEGREES), useFixMe);

                // A heap snapshot is logged before and after parsing, to track the memory held by
                // the handler.
                long total = rt.totalMemory();
                long used = total - rt.freeMemory();
                out.println(new java.util.Date().toString() + ": starting import of " + filename +
                            ", heap=" + used + '/' + total);

                try {
                    // parse runs every handler callback on this thread while reading from the
                    // pipe. Node caching, Way resolution and Relation conversion all happen inside
                    // these callbacks, while the worker threads write files.
                    saxParser.parse(inputSource, openStreetMapRecordHandler);
                } catch (UserAbort ua) {
                    // A user abort is rethrown unchanged after its counts are logged, skipping the
                    // wrapping below.
                    out.println("UserAbort: " + openStreetMapRecordHandler.generateCountString());
                    throw ua;
                } catch (Throwable e) {
                    // Any other failure is logged with the compressed byte offset reached and the
                    // current record, then wrapped in a RuntimeException carrying the same
                    // details.
                    if (listener != null) {
                        listener.setOperationComplete();
                    }
                    out.println("parse failure: " + cIn.getByteCount() + " bytes, " +
                                openStreetMapRecordHandler.generateCountString());
                    e.printStackTrace(out);
                    throw new RuntimeException("parse failure: " + cIn.getByteCount() + " bytes, " +
                                               openStreetMapRecordHandler.generateCountString() +
                                               ", rec=" + gtn, e);
                } finally {
                    // All three done flags are set even after a failure, so that each background
                    // thread can finish its queue and exit instead of polling forever.
                    openStreetMapRecordHandler.nodesDone = true;
                    openStreetMapRecordHandler.waysDone = true;
                    openStreetMapRecordHandler.relationsDone = true;
                    out.println(new java.util.Date().toString() + ": final XML statistics: " +
                                cIn.getByteCount() + " bytes, " +
                                openStreetMapRecordHandler.generateCountString());

                    // The way writer still uses the way index, so the threads must finish before
                    // the handles are closed.
                    openStreetMapRecordHandler.waitOnRunningThreads();
                    // Releases the node caches and both way-index handles; this runs only after
                    // the threads that use them have stopped.
                    openStreetMapRecordHandler.close();
                    out.println("elapsed time = " + (System.currentTimeMillis() - startTime));

                    total = rt.totalMemory();
                    used = total - rt.freeMemory();
                    out.println(new java.util.Date().toString() + ": finished XML parsing, heap=" +
                                used + '/' + total);
                }

                // Dropping the handler and the input source lets the collection below reclaim the
                // node caches, queues and way data before the memory-hungry sort phase.
                openStreetMapRecordHandler = null;
                inputSource = null;
                rt.gc();

                total = rt.totalMemory();
                used = total - rt.freeMemory();
                out.println(new java.util.Date().toString() + ": finished GC after XML parsing, heap=" +
                            used + '/' + total);
            }
            // Sort phase: each .tmp tile file is loaded whole, sorted by its record type's natural
            // order and written out under its name without .tmp.
            if (listener != null) {
                listener.updateStatus("sorting files", 0D);
            }

            // wayList, nodeList, buf and wayArray are reused across files. buf is shared by each
            // file's input and output streams, which works only because the input is closed before
            // the output is opened.
            final ArrayList<Way> wayList = new ArrayList<Way>(10000);
            final ArrayList<Node> nodeList = new ArrayList<Node>();
            byte[] buf = new byte[1024 * 128];
            File[] latDirArray = tileRootDirectory.listFiles();
            int numDeletedFiles = 0;
            if (null != latDirArray) {
                // toArray reuses wayArray when it is large enough and allocates a bigger one
                // otherwise. Entries are nulled after writing, so the Ways can be collected
                // between files.
                Way[] wayArray = new Way[10000];
                // Sorting directories and files gives a repeatable processing order and a rising
                // latIdx for the progress percentage. It also puts a final name before its .tmp
                // form, for example E12.ways before E12.ways.tmp, so the deletion in the else
                // branch reaches an old final file before the rewritten one is created and never
                // touches the new one.
                Arrays.sort(latDirArray); // for predictability
                for (int latIdx = 0; latIdx < latDirArray.length; latIdx++) {
                    File latDir = latDirArray[latIdx];
                    if (latDir.isDirectory()) {
                        File[] files = latDir.listFiles();
                        if (null != files) {
                            Arrays.sort(files); // for predictability
                            for (File itemFile : files) {
                                if (itemFile.isFile()) {
                                    final String name = itemFile.getName();
                                    if (name.endsWith(".ways.tmp")) {
                                        final long wfLen = itemFile.length();
                                        // Forces a collection when twice the file length reaches
                                        // the free heap; for example a 300 MB tile with 500 MB
                                        // free triggers it, because 600 MB is at least 500 MB.
                                        if (wfLen * 2 >= rt.freeMemory()) {
                                            out.println(new java.util.Date().toString() + ": forcing GC");
                                            rt.gc();
                                        }
                                        final NonshareableCountingBufferedDataInputStream dis = new NonshareableCountingBufferedDataInputStream(new FileInputStream(itemFile), buf);
                                        try {
                                            // available() reaching zero is treated as the end of
                                            // the file; a record cut short raises an exception,
                                            // which is caught below.
                                            while (dis.available() > 0) {
                                                final Way way = Way.read(dis);
                                                // Bit 0x80 marks a Way stored in reverse. It is
                                                // turned back to forward order, then 0x80 is cleared
                                                // and 0x40 set before sorting.
                                                if ((way.flags & 0x80) != 0) {
                                                    // write was reversed
                                                    way.reverseWay();
                                                    way.flags = (short)((way.flags & ~0x80) | 0x40);
                                                }
                                                wayList.add(way);
                                            }
                                        } catch (Exception e) {
                                            // A read failure is logged with the record number and
                                            // byte offset. The Ways read so far are still sorted
                                            // and written, so the rest of that tile is lost.
                                            out.println(new java.util.Date().toString() + ": failure upon reading " + (wayList.size() + 1) + "th Way from " + itemFile.getPath() + " @ offset=" + dis.getByteCount());
                                            e.printStackTrace(out);
                                        }
                                        dis.close();
                                        final int size = wayList.size();
                                        out.println(new java.util.Date().toString() + ": processing Way file " + itemFile.getAbsolutePath() + " #=" + size);
                                        // Dropping the 4-character .tmp suffix gives the final
                                        // name, so E12.ways.tmp becomes E12.ways, which is
                                        // overwritten if it exists.
                                        File realWayFile = new File(latDir, name.substring(0, name.length() - 4));
                                        wayArray = wayList.toArray(wayArray);
                                        // Only the first size entries are sorted, because wayArray
                                        // may be longer and hold nulls beyond that point.
                                        Arrays.sort(wayArray, 0, size);
                                        final NonshareableBufferedDataOutputStream dos = new NonshareableBufferedDataOutputStream(new FileOutputStream(realWayFile, false), buf);
                                        for (int i = 0; i < size; i++) {
                                            wayArray[i].write(dos);
                                            wayArray[i] = null;
                                        }
                                        dos.close();
                                        numWayFiles++;
                                        if (listener != null) {
                                            listener.updateStatus(produceSortStatusMessage(latDir),
                                                                  100D * latIdx / latDirArray.length);
                                        }
                                        // Cleared for each file so the next tile starts empty; the
                                        // .tmp original is deleted only after its sorted copy has
                                        // been closed.
                                        wayList.clear();
                                        // delete original
                                        itemFile.delete();
                                    } else if (name.endsWith(".nodes.tmp")) {
                                        // Node tiles go through the same read, sort and rewrite
                                        // steps, but without the collection check or the
                                        // reversal-flag handling, and with a freshly sized array
                                        // each time.
                                        final NonshareableCountingBufferedDataInputStream dis = new NonshareableCountingBufferedDataInputStream(new FileInputStream(itemFile), buf);
                                        try {
                                            while (dis.available() > 0) {
                                                final Node node = Node.read(dis);
                                                nodeList.add(node);
                                            }
                                        } catch (Exception e) {
                                            out.println(new java.util.Date().toString() + ": failure upon reading " + (nodeList.size() + 1) + "th Node from " + itemFile.getPath() + " @ offset=" + dis.getByteCount());
                                            e.printStackTrace(out);
                                        }
                                        dis.close();
                                        File realNodeFile = new File(latDir, name.substring(0, name.length() - 4));
                                        Node[] nodeArray = nodeList.toArray(new Node[nodeList.size()]);
                                        // Node's natural ordering decides the on-disk order of the
                                        // final tile.
                                        Arrays.sort(nodeArray);
                                        final NonshareableBufferedDataOutputStream dos = new NonshareableBufferedDataOutputStream(new FileOutputStream(realNodeFile, false), buf);
                                        for (Node node : nodeArray) {
                                            node.write(dos);
                                        }
                                        dos.close();
                                        numNodeFiles++;
                                        if (listener != null) {
                                            listener.updateStatus(produceSortStatusMessage(latDir),
                                                                  100D * latIdx / latDirArray.length);
                                        }
                                        nodeList.clear();
                                        // delete original
                                        itemFile.delete();
                                    } else if (name.endsWith(".sways.tmp")) {
                                        // Untyped Way tiles (.sways) are handled exactly like
                                        // typed ones, including the reversal flag.
                                        final long wfLen = itemFile.length();
                                        if (wfLen * 2 >= rt.freeMemory()) {
                                            out.println(new java.util.Date().toString() + ": forcing GC");
                                            rt.gc();
                                        }
                                        final NonshareableCountingBufferedDataInputStream dis = new NonshareableCountingBufferedDataInputStream(new FileInputStream(itemFile), buf);
                                        try {
                                            while (dis.available() > 0) {
                                                final Way way = Way.read(dis);
                                                if ((way.flags & 0x80) != 0) {
                                                    // write was reversed
                                                    way.reverseWay();
                                                    way.flags = (short)((way.flags & ~0x80) | 0x40);
                                                }
                                                wayList.add(way);
                                            }
                                        } catch (Exception e) {
                                            out.println(new java.util.Date().toString() + ": failure upon reading " + (wayList.size() + 1) + "th Way from " + itemFile.getPath() + " @ offset=" + dis.getByteCount());
                                            e.printStackTrace(out);
                                        }
                                        dis.close();
                                        final int size = wayList.size();
                                        out.println(new java.util.Date().toString() + ": processing untyped Way file " + itemFile.getAbsolutePath() + " #=" + size);
                                        File realWayFile = new File(latDir, name.substring(0, name.length() - 4));
                                        wayArray = wayList.toArray(wayArray);
                                        Arrays.sort(wayArray, 0, size);
                                        final NonshareableBufferedDataOutputStream dos = new NonshareableBufferedDataOutputStream(new FileOutputStream(realWayFile, false), buf);
                                        for (int i = 0; i < size; i++) {
                                            wayArray[i].write(dos);
                                            wayArray[i] = null;
                                        }
                                        dos.close();
                                        numWayFiles++;
                                        if (listener != null) {
                                            listener.updateStatus(produceSortStatusMessage(latDir),
                                                                  100D * latIdx / latDirArray.length);
                                        }
                                        wayList.clear();
                                        // delete original
                                        itemFile.delete();
                                    } else {
                                        // Other files are final tiles from an earlier import.
                                        // After a real parse they are deleted, so tiles that this
                                        // run did not produce disappear; with parsing skipped they
                                        // are kept, since no new data replaces them.
                                        if (!noXmlParse && (name.endsWith(".ways") || name.endsWith(".sways") || name.endsWith(".nodes"))) {
                                            if (itemFile.delete()) {
                                                numDeletedFiles++;
                                            }
                                        }
                                    }
                                } // if isFile
                            }
                        }
                    } // if isDirectory
                }
            }
            long total = rt.totalMemory();
            long used = total - rt.freeMemory();
            // The purged figure subtracts the number of rewritten tiles from all deletions and
            // counts the rest as tiles that had no replacement.
            out.println("finished file sorting, heap=" + used + '/' + total + ", " + numWayFiles + " wayfiles, " + numNodeFiles + " nodefiles, " + (numDeletedFiles - numWayFiles - numNodeFiles) + " purged files");

            // Setting dont.purge.temp leaves the node caches, the way index and the unsegmented
            // way files in place.
            boolean cleanUpTempFiles = System.getProperty("dont.purge.temp") == null;
            if (cleanUpTempFiles) {
                if (listener != null) {
                    listener.updateMessage("cleaning up temporary files");
                    out.println(new java.util.Date().toString() + ": cleaning up temporary files");
                }
                int numTempFiles = 0;
                // Removes every remaining .tmp file, which includes the indexed node caches,
                // wayIndex.tmp and the unsaved way files. Files with other names stay: relations,
                // coastline.ways, regions.properties, unsupportedTags.txt and the final tiles.
                latDirArray = tileRootDirectory.listFiles();
                if (null != latDirArray) {
                    for (File subDir : latDirArray) {
                        if (subDir.isDirectory()) {
                            File[] files = subDir.listFiles();
                            if (null != files) {
                                for (File tileFile : files) {
                                    final String fileName = tileFile.getName();
                                    if (fileName.endsWith(".tmp")) {
                                        if (tileFile.delete()) {
                                            numTempFiles++;
                                        }
                                    }
                                }
                            }
                        } else {
                            final String fileName = subDir.getName();
                            if (fileName.endsWith(".tmp")) {
                                if (subDir.delete()) {
                                    numTempFiles++;
                                }
                            }
                        }
                    }
                }
                if (!tileTmpDirectory.equals(tileRootDirectory)) {
                    File[] files = tileTmpDirectory.listFiles();
                    if (null != files) {
                        for (File subDir : files) {
                            if (subDir.isDirectory()) {
                                File[] list = subDir.listFiles();
                                if (null != list) {
                                    for (File tileFile : list) {
                                        final String fileName = tileFile.getName();
                                        if (fileName.endsWith(".tmp")) {
                                            if (tileFile.delete()) {
                                                numTempFiles++;
                                            }
                                        }
                                    }
                                }
                            } else {
                                final String fileName = subDir.getName();
                                if (fileName.endsWith(".tmp")) {
                                    if (subDir.delete()) {
                                        numTempFiles++;
                                    }
                                }
                            }
                        }
                    }
                }
                if (numTempFiles > 0) {
                    out.println("" + numTempFiles + " temporary files deleted");
                }
            }

            // The logged time covers both parsing and sorting.
            out.println(new java.util.Date().toString() + " post-sort total elapsed time = " + (System.currentTimeMillis() - startTime));

            // redraw all maps with the new tiles
            YAAC.getGui().iterateOverAllMaps(new GuiIfc.MapFunctor() {
                @Override
                public void applyToMap(GeoMapIfc map) {
                    map.refresh();
                }
            });

        } catch (OutOfMemoryError oom2) {
            // An out-of-memory error is logged with heap use and the sort counts, then rethrown.
            final long total = rt.totalMemory();
            final long used = total - rt.freeMemory();
            out.println("OutOfMemoryError, heap=" + used + '/' + total + ", " + numWayFiles + " wayfiles, " + numNodeFiles + " nodefiles");
            throw oom2;
        } catch (IOException e) {
            // IO and SAX failures are logged here and rethrown unchanged; other exceptions pass
            // through without logging at this level.
            e.printStackTrace(out);
            throw e;
        } catch (SAXException e) {
            e.printStackTrace(out);
            throw e;
        } finally {
            // This always closes the compressed input, tells the listener the operation is over,
            // and closes and nulls the shared log stream.
            if (null != cIn) {
                cIn.close();
            }
            if (listener != null) {
                listener.setOperationComplete();
            }
            if (out != null) {
                out.close();
                out = null;
            }
        }
    }

    /**
     * Status text for the sort phase, naming the latitude directory and the running totals.
     */
    private String produceSortStatusMessage(File latDir) {
        return "sorting files in " + latDir.getName() + ": sorted " + numWayFiles + " way files, " + numNodeFiles + " node files";
    }

    /**
     * Bounding box and name of a boundary Way. endDocument sorts these to write the
     * regions.properties hierarchy.
     */
    static class BBox implements Comparable<BBox> {
        WayType wayType;
        int minLat;
        int minLon;
        int maxLat;
        int maxLon;
        int id;
        String name;

        /**
         * Copies the Way's extent and id. The name comes from tag slot 2, so the Way must have a
         * tag array.
         */
        BBox(WayType wayType, Way way) {
            super();
            this.wayType = wayType;
            minLat = way.minLat;
            minLon = way.minLon;
            maxLat = way.maxLat;
            maxLon = way.maxLon;
            id = way.id;
            name = (String)way.decodedtagArray[2];
        }

        @Override
        public String toString() {
            return name + '=' + minLat + ',' + minLon + ',' + maxLat + ',' + maxLon + ',' + id + ',' + wayType;
        }

        /**
         * Within one WayType, boxes are ordered by descending maxLat and then ascending minLon.
         * When this box's type sorts earlier, the result is -1 if the other's maxLat is greater,
         * or the maxLats are equal and the other's minLon is smaller, and 1 otherwise. The
         * opposite case mirrors this, so the result is never 0 across types.
         */
        @Override
        public int compareTo(BBox o) {
            if (wayType == o.wayType) {
                int diff = o.maxLat - maxLat;
                if (diff == 0) {
                    diff = minLon - o.minLon;
                }
                return diff;
            } else {
                if (wayType.compareTo(o.wayType) < 0) {
                    if (o.maxLat > maxLat) {
                        return -1;
                    } else {
                        if (o.maxLat == maxLat) {
                            if (o.minLon < minLon) {
                                return -1;
                            }
                        }
                        return 1;
                    }
                } else {
                    if (maxLat > o.maxLat) {
                        return 1;
                    } else {
                        if (maxLat == o.maxLat) {
                            if (minLon < o.minLon) {
                                return 1;
                            }
                        }
                        return -1;
                    }
                }
            }
        }

        /**
         * Equality follows compareTo, so two boxes are equal only when they share WayType, maxLat
         * and minLon.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof BBox) {
                return compareTo((BBox)obj) == 0;
            }
            return false;
        }

        /**
         * Hashing by WayType ordinal is consistent with equals, because equal boxes always share a
         * type.
         */
        @Override
        public int hashCode() {
            return wayType.ordinal();
        }
    }

    /**
     * indirection record used when recreating relations
     */
    static class WayIndexRecord {
        /** the id of the way */
        int id;
        /** the file containing the way */
        File storageFile;
        /** the position in the storageFile */
        long filePosition;

        /**
         * getFileForIndexedWay fills in storageFile and filePosition later, from the way index
         * entry.
         */
        WayIndexRecord(int id) {
            super();
            this.id = id;
        }

        @Override
        public String toString() {
            return "WayIndexRecord[way#" + id + " in " + storageFile.getPath() + " @ " + filePosition + ']';
        }
    }

    /**
     * Queue for storing Ways that are destined to one file (a per-tile, per-type file)
     */
    static class WayQueue extends FastBlockingQueue<Way> {
        /** destination file */
        File wayFile;
        /** whether it's normal way, or untyped way */
        int isUntypedWay;
        /** lower bound latitude range */
        int bLat;
        /** lower bound longitude range */
        int lLon;
        /** true for the queue for unsegmented files (used for reconstructing Relations) */
        boolean untiled = false;

        /**
         * The segmenter thread sets the remaining fields when it creates a per-tile queue. The
         * unsegmented queue only has untiled set, and the writer replaces its wayFile each time it
         * starts a new unsaved file.
         */
        public WayQueue(int capacity, File wayFile) {
            super(capacity);
            this.wayFile = wayFile;
        }
    }

    /**
     * SAX handler that does the work of one import. It caches in-box Node coordinates by id,
     * builds Ways from those coordinates, normalises tags, and feeds the worker threads that write
     * Node tiles, Way tiles and Relations. Nodes must come before Ways and Ways before Relations,
     * because each phase switch happens at the first element of the next kind.
     */
    class OpenStreetMapRecordHandler extends HandlerBase {

        /**
         * Queue capacities, in records; a full queue makes the producer wait, which limits the
         * memory held between threads.
         */
        private static final int NODE_QUEUE_SIZE = 65536;
        private static final int WAY_SEGMENT_QUEUE_SIZE = 16384;
        // the ways are burst into all of their tile way queues
        private static final int WAY_TILE_QUEUE_SIZE = 768;
        // a full tile queue may be expanded up to this size instead of waiting
        private static final int MAX_WAY_TILE_QUEUE_SIZE = 4 * WAY_TILE_QUEUE_SIZE;
        // queue size for the unsegmented way file
        private static final int WAY_UNSEG_FILE_QUEUE_SIZE = 0x2000;
        // number of Node ids held in one indexed node cache file
        private static final long MAX_NODE_ID_PER_FILE = 1L << 27;
        /**
         * Shift that turns a zero-based node index into a cache file number. It must equal log2 of
         * MAX_NODE_ID_PER_FILE: 2^27 ids of 8 bytes each, so each cache file spans 1,073,741,824
         * bytes.
         */
        private static final int MAX_NODE_ID_PER_FILE_BITPOS = 27;
        // not-a-Node flag
        private static final int BAD_LAT = 0x80000000;
        // WayType for each administrative level
        private final WayType[] ADMIN_TYPES = {   WayType.BDY_ADMINISTRATIVE, WayType.BDY_ADMIN_1, WayType.BDY_ADMIN_2,
                WayType.BDY_ADMIN_3, WayType.BDY_ADMIN_4, WayType.BDY_ADMIN_5, WayType.BDY_ADMIN_6,
                WayType.BDY_ADMIN_7, WayType.BDY_ADMIN_8, WayType.BDY_ADMIN_9, WayType.BDY_ADMIN_10, WayType.BDY_ADMIN_11 };
        /**
         * Padding record of two ints, written for each node id that is absent from the box. The
         * bytes 80 00 00 00 form BAD_LAT in big-endian order, which lookups compare against to
         * skip the id.
         */
        private final byte[] COA_ARRAY = new byte[] { (byte)0x80, 0, 0, 0, (byte)0x80, 0, 0, 0 };
        private final int COA_ARRAY_LEN = COA_ARRAY.length;

        // keep file offsets of the unsegmented way files within a positive int
        private static final long MAX_LEN_FOR_UNSEG_WAY_FILE = Integer.MAX_VALUE - 16999L;

        /**
         * Bounding box in millionths of a degree. It is inclusive on every side for Node selection
         * and is also used to clip Ways to tiles.
         */
        final int leftLongitude;
        final int rightLongitude;
        final int topLatitude;
        final int bottomLatitude;
        private boolean useFixMe;
        private final String filename;
        private File nodeCacheFileFile;
        private int numChangesets = 0;
        /**
         * numNodes counts every node element, numInRangeNodes those inside the box, and
         * numSavedNodes those the node writer actually stored in a tile file.
         */
        private long numNodes = 0L;
        int numSavedNodes = 0;
        private long numInRangeNodes = 0L;
        private int numWays = 0;
        private long numNds = 0L;
        int numTileWays = 0;
        private long numTags = 0L;
        private int numRelations = 0;
        private int numWaysFromRelations = 0;
        long numTilesChecked = 0L;
        int numWayTileFilesWritten = 0;
        /**
         * Highest in-box node id cached so far. Ids must arrive in ascending order, and any nd or
         * member reference above this value cannot be in the cache and is skipped.
         */
        private long maxNodeId = 0L;
        final ChangeSet changeSet = new ChangeSet();
        /**
         * One Node object is reused for every node element; endElement queues a dup of it and then
         * clears its tag slots.
         */
        Node node = new Node();
        private transient Way way = null;
        transient Relation relation = null;
        /**
         * Sequential writer for the current indexed node cache file, double-buffered with the two
         * arrays below. It is null before the first in-box Node and after the switch to random
         * access.
         */
        NonshareableDoubleBufferedOutputStream seqNodeCacheBufFile = null;
        private transient byte[] seqNodeBuf1 = new byte[1048576];
        private transient byte[] seqNodeBuf2 = new byte[1048576];
        /**
         * Cache files are opened strictly in order, so file k (counting from 1) covers ids
         * (k-1)*2^27+1 through k*2^27, and maxNodeIdForFile is the top id of the current one.
         */
        private int numCacheFiles = 0;
        private long maxNodeIdForFile = 0L;
        /**
         * Random-access readers over the cache files, created at the first way element; while this
         * is still null, startElement knows the switch has not happened yet.
         */
        private MultiBufferedRandomAccessFile[] nodeCacheFiles = null;

        /**
         * Latitude directories already created, indexed by whole-degree latitude plus 90.
         */
        private final File[] latitudeDirectoryCache = new File[180];
        /**
         * Tagged in-box Nodes passed from the parser thread to the node writer thread, which nulls
         * this field when it ends.
         */
        FastBlockingQueue<Node> nodeWriterQueue = new FastBlockingQueue<Node>(NODE_QUEUE_SIZE);
        /**
         * Finished Relations passed to the relation writer thread, which nulls this field when it
         * ends.
         */
        FastBlockingQueue<Relation> relationWriterQueue = new FastBlockingQueue<Relation>(WAY_SEGMENT_QUEUE_SIZE);
        /**
         * Output stream for the relations file, written only by the relation writer thread.
         */
        NonshareableBufferedDataOutputStream relationWriterStream;
        transient Thread nodeWriterThread;
        transient Thread relationWriterThread;
        transient boolean nodesDone = false;
        transient int numNodeSleeps = 0;
        transient int numNodeFull = 0;
        transient int nodeFullDelay = 0;

        /**
         * Completed Ways waiting for the segmenter thread, filled by endElement and by Relation
         * conversion.
         */
        transient FastBlockingQueue<Way> waySegmenterQueue;
        /**
         * One writer queue per tile and type, plus one for unsegmented Ways. Typed Ways use index
         * lat*360+lon, untyped Ways add 64800 (180*360), and the last slot is for the unsegmented
         * file. The segmenter creates slots on demand and never removes them, which
         * getFileForIndexedWay relies on to find a tile's file.
         */
        transient WayQueue[] wayWriterQueues;
        transient int numWayWriterQueues = 0;
        transient Thread waySegmenterThread;
        transient Thread wayWriterThread;

        /**
         * Number of the current unsaved<n>.ways.tmp file. It is also that file's index in
         * unsavedWayFileCache and the value stored in the way index for Ways written there.
         */
        transient int unsavedWaysFileCounter = 0;

        /**
         * Set when no more Ways will be queued. The segmenter exits once its queue is also empty,
         * and the writer exits once the segmenter has ended and its queues are empty.
         */
        transient boolean waysDone = false;
        transient int numUnsegmentedWaysDrained = 0;
        transient int numUnsegmentedWayChunksDrained = 0;
        transient int numWaysDrained = 0;
        transient int numWayChunksDrained = 0;
        transient int numWaySegmenterSleeps = 0;
        transient int numWayWriterSleeps = 0;
        transient int numWaySegmenterFull = 0;
        transient int numWayWriterFull = 0;
        /**
         * Vertices dropped by removeRedundantWayVertices, shown in the count string.
         */
        transient int numWayRemovedVertices = 0;
        transient int numWayQueueExpansions = 0;
        transient long waySegmentFullDelay = 0L;
        transient long wayWriteFullDelay = 0L;
        /**
         * The segmenter raises this when heap use passes 91% and clears it only after use falls
         * below 85%. While it is set the segmenter pauses, its queue fills, and the parser waits
         * in queueWayForSegmenting.
         */
        transient boolean throttleForWayHeap = false;
        transient int numHeapBlocks = 0;
        /**
         * Set by the writer thread when a scan finds every writer queue empty;
         * getFileForIndexedWay waits for it before declaring a Way nonexistent.
         */
        transient boolean wayQueuesAreEmpty = false;
        transient volatile boolean waysBeingSegmented = false; // drained from waySegmenterQueue, not yet on a writer queue
        /**
         * Set when no more Relations will be queued; the relation writer exits once its queue is
         * also empty.
         */
        transient boolean relationsDone = false;
        /**
         * endDocument prints this to unsupportedTags.txt, one key per line followed by the first
         * three ints of its array.
         */
        transient HashMap<String,int[]> unsupportedTagKeys = new HashMap<String,int[]>();
        /**
         * whether to keep tags in ways/nodes/relations that no current YAAC plugin will render
         */
        final boolean dontPurgeUnrenderableAttributes;
        /**
         * collection of the bounding boxes for any waytype that's an administrative boundary
         */
        transient ArrayList<BBox> collectBoundingBoxes = null;
        /**
         * index from Way ID to location in way storage file
         */
        transient File wayIndexFile = new File(tileTmpDirectory, "wayIndex.tmp");
        /**
         * read-write handle for indirect access to way storage files
         */
        transient RandomAccessFile wayIndex;
        /**
         * read-only handle for indirect access to way storage files
         */
        transient MultiBufferedRandomAccessFile roWayIndex;
        /**
         * quick-access set of ways that have known locations in the way storage files
         */
        transient HugeBitSet wayIdUsedSet = new HugeBitSet();
        /**
         * the files holding unsegmented Ways, indexed by file counter
         */
        transient ArrayList<File> unsavedWayFileCache = new ArrayList<File>();

        /** 
         * @param filename the OSM XML filename
         * @param topLatitude top latitude we're interested in
         * @param leftLongitude leftmost longitude we're interested in
         * @param bottomLatitude bottom latitude we're interested in
         * @param rightLongitude rightmost longitude we're interested in
         * @param useFixMe true to render fixmes, false to drop them
         */
        public OpenStreetMapRecordHandler(String filename, int topLatitude, int leftLongitude, int bottomLatitude, int rightLongitude,
                                          boolean useFixMe) {
            // Sets up the unsegmented way queue and its first file; the segmenter thread creates
            // the per-tile queues later, as each tile is first hit.
            super();
            this.leftLongitude = leftLongitude;
            this.rightLongitude = rightLongitude;
            this.topLatitude = topLatitude;
            this.bottomLatitude = bottomLatitude;
            this.filename = filename;
            this.useFixMe = useFixMe;
            // keep.unrenderable.osm.attributes turns off the stripping of tag slots whose render
            // level is 0.
            dontPurgeUnrenderableAttributes = System.getProperty("keep.unrenderable.osm.attributes") != null;
            // generate.named.bbox.file creates the list that endDocument writes out as
            // regions.properties.
            if (System.getProperty("generate.named.bbox.file") != null) {
                collectBoundingBoxes = new ArrayList<BBox>();
            }
            
            waySegmenterQueue = new FastBlockingQueue<Way>(WAY_SEGMENT_QUEUE_SIZE);
            // one queue per tile for typed and for untyped ways, plus one for the unsegmented way file
            wayWriterQueues = new WayQueue[2 * 64800 + 1];
            // The first unsegmented file is unsaved0.ways.tmp, in the temporary directory.
            final File unsavedWaysFile = new File(tileTmpDirectory, "unsaved" + unsavedWaysFileCounter + ".ways.tmp");
            wayWriterQueues[ wayWriterQueues.length - 1] = new WayQueue(WAY_UNSEG_FILE_QUEUE_SIZE, unsavedWaysFile);
            wayWriterQueues[ wayWriterQueues.length - 1].untiled = true;
            // Adding at the counter's index keeps each file's list position equal to its number,
            // which way index entries rely on.
            unsavedWayFileCache.add(unsavedWaysFileCounter, unsavedWaysFile);
        }

        @Override
        public void startDocument() throws SAXException {
            // The reused Node's tag array is allocated once here; endElement clears its slots
            // after each node.
            node.decodedtagArray = new Object[OSMLayerEnum.ORDINAL_MAX];
            // Gives the changeset record a non-null uid before any changeset element is parsed.
            changeSet.uid = "";
            // Prepares the tag value tables used by storeTagAttributeInGTN.
            SupportedTagKeys.initValueMap();

            // Segmenter thread: drains completed Ways, clips each to the one-degree tiles it
            // touches inside the box, and routes the pieces to per-tile writer queues. It also
            // copies split and untagged Ways to the unsegmented queue, and writes coastlines and
            // large boundaries to side files. It is created here but started only at the first way
            // element.
            waySegmenterThread = new Thread("WaySegmenterThread") {
                // Tile file suffixes, indexed by FILETYPE_WAY and FILETYPE_SWAY.
                private final String[] FILETYPE_SUFFIXES = new String[] { ".ways.tmp", ".sways.tmp" };
                @Override
                public void run() {
                    final OsmXmlSegmenter oxs = OsmXmlSegmenter.this;
                    final Way[] wayArray = new Way[WAY_TILE_QUEUE_SIZE];
                    final PrintStream out = oxs.out;
                    final OpenStreetMapRecordHandler osmrh = OpenStreetMapRecordHandler.this;
                    final FastBlockingQueue<Way> waySegmenterQueue = osmrh.waySegmenterQueue;
                    final File coastlineWaysFile = new File(oxs.tileTmpDirectory, "coastline.ways");
                    final File planetWaysFile = new File(oxs.tileRootDirectory, "planet.ways");
                    NonshareableBufferedDataOutputStream coastlineDOS = null;
                    NonshareableBufferedDataOutputStream planetDOS = null;
                    try {
                        // planet.ways is recreated in the tile root on every import; a failure to
                        // open it is only logged.
                        planetDOS = new NonshareableBufferedDataOutputStream(new FileOutputStream(planetWaysFile), 1024 * 128);
                    } catch (FileNotFoundException fnfe) {
                        fnfe.printStackTrace(out);
                    }
                    int queueBacklog;
                    // Runs until the queue is empty after waysDone is set, so Ways queued before
                    // shutdown still get segmented.
                    while (((queueBacklog = waySegmenterQueue.size()) > 0) || (!osmrh.waysDone)) {
                        try {
                            // Cleared at the top of each pass, once the previous batch is on the
                            // writer queues.
                            osmrh.waysBeingSegmented = false; // the last batch is on the writer queues
                            // While throttled, the thread waits a second, forces a collection and
                            // stays paused until heap use drops below 85%; for example 900 MB used
                            // of a 1,000 MB maximum is 90% and keeps it waiting.
                            if (throttleForWayHeap) {
                                numHeapBlocks++;
                                synchronized (this) {
                                    try {
                                        wait(1000L);
                                    } catch (InterruptedException e) {
                                    }
                                }
                                // is the memory situation still bad?
                                Runtime rt = Runtime.getRuntime();
                                rt.gc();
                                long used = rt.totalMemory() - rt.freeMemory();
                                long max = rt.maxMemory();
                                if (((100 * used) / max) >= 85) {
                                    continue;
                                }
                                throttleForWayHeap = false;
                            } else if (queueBacklog == 0) {
                                numWaySegmenterSleeps++;
                                synchronized (waySegmenterQueue) {
                                    waySegmenterQueue.notifyAll();
                                }
                                synchronized (this) {
                                    try {
                                        wait(100L);
                                    } catch (InterruptedException e) {
                                    }
                                }
                                continue; // check on shut-down
                            }
                            // drain() handles the synchronization
                            osmrh.waysBeingSegmented = true;
                            // waysBeingSegmented, set just before this drain, stays true until the
                            // batch is on the writer queues. That keeps getFileForIndexedWay from
                            // treating the pipeline as empty while these Ways sit on neither
                            // queue. Up to 768 Ways, the length of wayArray, are taken at once.
                            int numWays = waySegmenterQueue.drainTo(wayArray);
                            if (numWays <= 0) {
                                numWaySegmenterSleeps++;
                                try {
                                    synchronized (this) {
                                        wait(50L);
                                    }
                                } catch (InterruptedException e) {
                                }
                                continue; // check on shut-down
                            }
                            numUnsegmentedWaysDrained += numWays;
                            numUnsegmentedWayChunksDrained++;
                            for (int i = 0; i < numWays; i++) {
                                final Way way = wayArray[i];

                                // Ways with any of flag bits 0x806 set, or with any decoded tag,
                                // are tiled; all others go only to the unsegmented file below.
                                if ((way.flags & 0x806) != 0 || way.hasDecodedTags()) {
                                    int isUntypedWay;
                                    // A Way counts as untyped, and goes to the .sways files, when
                                    // it has no tag array or when neither slot 1 nor slot 19 is
                                    // set.
                                    if (way.decodedtagArray == null) {
                                        isUntypedWay = FILETYPE_SWAY;
                                    } else if (way.decodedtagArray[1] != null || way.decodedtagArray[19] != null) {
                                        isUntypedWay = FILETYPE_WAY;
                                    } else {
                                        isUntypedWay = FILETYPE_SWAY;
                                    }

                                    // Clips the Way's extent to the box and widens it to whole
                                    // degrees. For example, latitudes 45.3 to 46.7 give rows
                                    // starting at 45 and 46: floor(45.3) is 45, ceil(46.7) is 47,
                                    // and the loop stops before 47. A Way ending exactly on a
                                    // degree line adds no row for the degree above it.
                                    int minLat = (int)StrictMath.floor(Math.max(bottomLatitude, way.minLat) * MILLIONTH_DEGREE) * I_MILLION_DEGREES;
                                    int maxLat = (int)StrictMath.ceil(Math.min(topLatitude, way.maxLat) * MILLIONTH_DEGREE) * I_MILLION_DEGREES;
                                    int minLon = (int)StrictMath.floor(Math.max(leftLongitude, way.minLon) * MILLIONTH_DEGREE) * I_MILLION_DEGREES;
                                    int maxLon = (int)StrictMath.ceil(Math.min(rightLongitude, way.maxLon) * MILLIONTH_DEGREE) * I_MILLION_DEGREES;
                                    // clamp Ways crossing the 180 longitude line
                                    if (maxLon > (180 * I_MILLION_DEGREES)) {
                                        maxLon = 180 * I_MILLION_DEGREES;
                                    }
                                    // Loops over the tiles the clipped extent spans, one degree at
                                    // a time, with bLat as the south edge and lLon as the west
                                    // edge.
                                    for (int bLat = minLat; bLat < maxLat; bLat += I_MILLION_DEGREES) {
                                        final int maxTileLat = bLat + I_MILLION_DEGREES;
                                        for (int lLon = minLon; lLon < maxLon; lLon += I_MILLION_DEGREES) {
                                            final int maxTileLon = lLon + I_MILLION_DEGREES;
                                            numTilesChecked++;
                                            final Way[] tileWays;
                                            // getTileWays returns null when the Way has nothing in
                                            // this tile; a result whose first element is the Way
                                            // itself is treated as needing no split here.
                                            if ((tileWays = way.getTileWays(bLat, lLon, maxTileLat, maxTileLon, out)) != null) {
                                                // Whole-degree indexes start at 0: latitudes -90 to
                                                // 89 map to 0..179 and longitudes -180 to 179 to
                                                // 0..359. For a tile at 45N, 122W the index is
                                                // 135*360 + 58 = 48658, or 113458 for untyped Ways.
                                                final int lat = (bLat + (90 * I_MILLION_DEGREES)) / I_MILLION_DEGREES;
                                                final int lon = (lLon + (180 * I_MILLION_DEGREES)) / I_MILLION_DEGREES;
                                                final int queueIndex = (lat * 360) + lon + (64800 * isUntypedWay);
                                                WayQueue queue = wayWriterQueues[queueIndex];
                                                if (queue == null) {
                                                    final File wayFile;
                                                    // File names use the tile's west edge: lon index 58
                                                    // gives W122, and lon index 190 gives E10.
                                                    if (lLon < 0) {
                                                        wayFile = new File(getLatitudeDirectory(bLat), "W" + (180 - lon) + FILETYPE_SUFFIXES[isUntypedWay]);
                                                    } else {
                                                        wayFile = new File(getLatitudeDirectory(bLat), "E" + (lon - 180) + FILETYPE_SUFFIXES[isUntypedWay]);
                                                    }
                                                    // Each tile and type gets its queue and file name
                                                    // once; the tile's latitude directory is created
                                                    // when needed.
                                                    wayWriterQueues[queueIndex] = queue = new WayQueue(WAY_TILE_QUEUE_SIZE, wayFile);
                                                    numWayWriterQueues++;
                                                    queue.isUntypedWay = isUntypedWay;
                                                    queue.bLat = bLat;
                                                    queue.lLon = lLon;
                                                }
                                                if (tileWays[0] == way) {
                                                    // Ways with more than 32767 vertices are logged and
                                                    // skipped for this tile, and the continue moves on
                                                    // to the next tile.
                                                    if (way.numLatLonPairs > Short.MAX_VALUE) {
                                                        out.println("Way#" + way.id + " is too long to store (" + way.numLatLonPairs + " vertices)");
                                                        continue;
                                                    }
                                                    // A full tile queue is first expanded once, to four
                                                    // times its starting size. Only when it is already
                                                    // expanded does the thread wait up to 200 ms before
                                                    // calling put. The time spent is added to
                                                    // wayWriteFullDelay.
                                                    if (!queue.offer(way)) {
                                                        long before = System.currentTimeMillis();
                                                        numWayWriterFull++;
                                                        int oldCapacity = queue.getCapacity();
                                                        if (oldCapacity < MAX_WAY_TILE_QUEUE_SIZE) {
                                                            queue.expandCapacity(MAX_WAY_TILE_QUEUE_SIZE);
                                                            numWayQueueExpansions++;
                                                        } else {
                                                            synchronized (queue) {
                                                                try {
                                                                    queue.wait(200);
                                                                } catch (InterruptedException e) {
                                                                }
                                                            }
                                                        }
                                                        queue.put(way);
                                                        wayWriteFullDelay += System.currentTimeMillis() - before;
                                                    }
                                                } else {
                                                    // A split Way sends each piece to this tile's queue,
                                                    // with the same size limit and the same full-queue
                                                    // handling.
                                                    for (Way segWay : tileWays) {
                                                        if (segWay.numLatLonPairs > Short.MAX_VALUE) {
                                                            out.println("Way#" + segWay.id + " is too long to store (" + segWay.numLatLonPairs + " vertices)");
                                                            continue;
                                                        }
                                                        if (!queue.offer(segWay)) {
                                                            long before = System.currentTimeMillis();
                                                            numWayWriterFull++;
                                                            int oldCapacity = queue.getCapacity();
                                                            if (oldCapacity < MAX_WAY_TILE_QUEUE_SIZE) {
                                                                queue.expandCapacity(MAX_WAY_TILE_QUEUE_SIZE);
                                                                numWayQueueExpansions++;
                                                            } else {
                                                                synchronized (queue) {
                                                                    try {
                                                                        queue.wait(200);
                                                                    } catch (InterruptedException e) {
                                                                    }
                                                                }
                                                            }
                                                            queue.put(segWay);
                                                            wayWriteFullDelay += System.currentTimeMillis() - before;
                                                        }
                                                    }
                                                    // also write the unsegmented way to the unsegmented way file
                                                    if (way.id <= 0) {
                                                        // Ways with an id of zero or less, such as those
                                                        // built from Relations, are not copied to the
                                                        // unsegmented file.
                                                        continue;
                                                    }
                                                    // The original, unsplit Way is also queued for the
                                                    // unsegmented file, once for each tile where it was
                                                    // split; the writer indexes only the first write of
                                                    // its id.
                                                    queue = wayWriterQueues[wayWriterQueues.length - 1];
                                                    if (!queue.offer(way)) {
                                                        long before = System.currentTimeMillis();
                                                        numWayWriterFull++;
                                                        // The unsegmented queue is never expanded; when it
                                                        // is full the thread waits briefly and then calls
                                                        // put.
                                                        synchronized (queue) {
                                                            try {
                                                                queue.wait(200);
                                                            } catch (InterruptedException e) {
                                                            }
                                                        }
                                                        queue.put(way);
                                                        wayWriteFullDelay += System.currentTimeMillis() - before;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // save coastlines and large top-level boundaries to their own files
                                    try {
                                        // Coastlines are appended to coastline.ways. Coastlines
                                        // and admin levels 1 to 5 then reach the size test, while
                                        // every other type continues to the next Way.
                                        final Object[] decodedtagArray;
                                        final Object wayType;
                                        if (((decodedtagArray = way.decodedtagArray) != null) &&
                                            ((wayType = decodedtagArray[1]) != null)) {
                                            switch ((WayType)wayType) {
                                            case BDY_COASTLINE:
                                                if (coastlineDOS == null) {
                                                    coastlineDOS = new NonshareableBufferedDataOutputStream(new FileOutputStream(coastlineWaysFile, true), 1024 * 128);
                                                }
                                                way.write(coastlineDOS);
                                                break;

                                            case BDY_ADMIN_1:
                                            case BDY_ADMIN_2:
                                            case BDY_ADMIN_3:
                                            case BDY_ADMIN_4:
                                            case BDY_ADMIN_5:
                                                break;

                                            default:
                                                continue;
                                            }
                                            // A Way is written to planet.ways when its height plus
                                            // width exceeds 30000 millionths of a degree; for
                                            // example 0.02 degrees tall and 0.015 degrees wide sum
                                            // to 35000.
                                            if ( ((way.maxLat - way.minLat) + (way.maxLon - way.minLon)) > 30000 ) {
                                                way.write(planetDOS);
                                            }
                                        }
                                    } catch (IOException ioe) {
                                        ioe.printStackTrace(out);
                                    }
                                } else {
                                    // untagged Ways only go to the unsegmented way file
                                    final WayQueue queue = wayWriterQueues[wayWriterQueues.length - 1];
                                    // Untagged Ways get the same 32767-vertex limit, and their
                                    // queue is never expanded.
                                    if (way.numLatLonPairs > Short.MAX_VALUE) {
                                        out.println("Way#" + way.id + " is too long to store (" + way.numLatLonPairs + " vertices)");
                                    } else if (!queue.offer(way)) {
                                        long before = System.currentTimeMillis();
                                        numWayWriterFull++;
                                        synchronized (queue) {
                                            try {
                                                queue.wait(200);
                                            } catch (InterruptedException e) {
                                            }
                                        }
                                        queue.put(way);
                                        wayWriteFullDelay += System.currentTimeMillis() - before;
                                    }
                                }
                            }
                            // throttle the input when the heap is getting full
                            Runtime rt = Runtime.getRuntime();
                            long used = rt.totalMemory() - rt.freeMemory();
                            long max = rt.maxMemory();
                            // Checked after each batch; above 91%, the next pass of the loop
                            // pauses as described above.
                            if (((100 * used) / max) > 91) {
                                throttleForWayHeap = true;
                            }
                        } catch (Exception e) {
                            // Any failure in a batch is logged, and the loop goes on with the next
                            // batch.
                            e.printStackTrace(out);
                        }
                    }
                    if (null != coastlineDOS) {
                        try {
                            coastlineDOS.close();
                            coastlineDOS = null;
                        } catch (IOException ioe) {
                            ioe.printStackTrace(out);
                        }
                    }
                    try {
                        planetDOS.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace(out);
                    }
                    // Clearing the field tells the writer thread, which checks it together with
                    // waysDone, that segmenting is over.
                    osmrh.waySegmenterThread = null;
                }
            };
            waySegmenterThread.setDaemon(true);

            // Writer thread: repeatedly picks the fullest writer queue, appends all its Ways to
            // that queue's file, and records the position of each newly seen whole Way in the way
            // index.
            wayWriterThread = new Thread("WayWriterThread") {
                @Override
                public void run() {
                    final OsmXmlSegmenter oxs = OsmXmlSegmenter.this;
                    final Way[] wayArray = new Way[WAY_TILE_QUEUE_SIZE];
                    final byte[] wayWriteBuf = new byte[1024 * 128];
                    final PrintStream out = oxs.out;
                    final OpenStreetMapRecordHandler osmrh = OpenStreetMapRecordHandler.this;
                    final WayQueue[] wayWriterQueues = osmrh.wayWriterQueues;
                    // Runs until waysDone is set, the segmenter has ended and a scan finds every
                    // queue empty, so no Way queued before the end is left behind.
                    while (true) {
                        try {
                            // Read once per pass, because the segmenter nulls this field when it
                            // ends.
                            final Thread segmenter = osmrh.waySegmenterThread;
                            // Computed before the scan. If the segmenter had already ended, every
                            // Way it queued is visible to the scan, so an empty result really
                            // means nothing is left.
                            final boolean segmenterDone = osmrh.waysDone && ((segmenter == null) || !segmenter.isAlive());
                            int maxSize = 0;
                            int maxSizeIndex = -1;
                            // Choosing the fullest queue writes the largest batch for each file
                            // open.
                            for (int i = wayWriterQueues.length - 1; i >= 0; i--) {
                                final WayQueue queue;
                                if ((queue = wayWriterQueues[i]) != null) {
                                    final int tileSize = queue.size();
                                    if (tileSize > maxSize) {
                                        maxSize = tileSize;
                                        maxSizeIndex = i;
                                    }
                                }
                            }
                            if (maxSizeIndex < 0) {
                                numWayWriterSleeps++;
                                // Reported before sleeping, so getFileForIndexedWay can see that
                                // the queues ran dry.
                                osmrh.wayQueuesAreEmpty = true;
                                if (segmenterDone) {
                                    break;
                                }
                                synchronized (this) {
                                    try {
                                        wait(50L);
                                    } catch (InterruptedException e) {
                                    }
                                }
                                continue; // check on shut-down
                            }
                            osmrh.wayQueuesAreEmpty = false;
                            final WayQueue queue = wayWriterQueues[maxSizeIndex];
                            NonshareableBufferedDataOutputStream dos = null;
                            osmrh.numWayTileFilesWritten++;
                            try {
                                // Opened in append mode. The file's current length is passed in so
                                // that getNumWritten, used below as each Way's file position,
                                // continues from the existing end of the file.
                                dos = new NonshareableBufferedDataOutputStream(new FileOutputStream(queue.wayFile, true), wayWriteBuf, queue.wayFile.length());
                                final HugeBitSet wayIdUsedSet = osmrh.wayIdUsedSet;
                                // Drains the chosen queue until it is empty, including Ways the
                                // segmenter adds in the meantime.
                                while (queue.size() > 0) {
                                    int numWays = queue.drainTo(wayArray);
                                    if (numWays <= 0) {
                                        // nothing drained this time
                                        continue;
                                    }
                                    numWaysDrained += numWays;
                                    numWayChunksDrained++;
                                    // Unsegmented Ways are indexed with lat 128 and the current
                                    // unsaved file number in place of a longitude.
                                    if (queue.untiled) {
                                        for (int i = 0; i < numWays; i++) {
                                            try {
                                                final Way singleWay = wayArray[i];
                                                // Only whole Ways with a positive id are indexed,
                                                // and only the first time, so segments,
                                                // Relation-built Ways and repeated copies never
                                                // overwrite an entry.
                                                if (singleWay.id > 0 && !singleWay.isSegment) {
                                                    if (!wayIdUsedSet.isSet(singleWay.id)) {
                                                        // The index entry records the offset before the Way
                                                        // is written, which is where its record starts.
                                                        writeToWayIndex(singleWay.id, 128, unsavedWaysFileCounter, (int)dos.getNumWritten(), "segmented", FILETYPE_WAY);
                                                    }
                                                }
                                                singleWay.write(dos);
                                                numTileWays++;

                                                // start a new unsegmented way file before offsets overflow an int
                                                if (dos.getNumWritten() >= MAX_LEN_FOR_UNSEG_WAY_FILE) {
                                                    // Closes the file at the cap and switches this queue
                                                    // to the next numbered unsaved file, which is
                                                    // started empty so its offsets begin again at zero.
                                                    dos.close();
                                                    dos = null;
                                                    unsavedWaysFileCounter++;
                                                    queue.wayFile = new File(oxs.tileTmpDirectory, "unsaved" + unsavedWaysFileCounter + ".ways.tmp");
                                                    unsavedWayFileCache.add(unsavedWaysFileCounter, queue.wayFile);
                                                    dos = new NonshareableBufferedDataOutputStream(new FileOutputStream(queue.wayFile, false), wayWriteBuf);
                                                }
                                            } catch (IOException e) {
                                                throw new SAXException("unable to write Way to file",e);
                                            }
                                        }
                                    } else {
                                        for (int i = 0; i < numWays; i++) {
                                            try {
                                                final Way singleWay = wayArray[i];
                                                // Tile entries store the tile's south and west edges
                                                // in whole degrees, plus the file type, which
                                                // writeToWayIndex folds into the longitude.
                                                if (singleWay.id > 0 && !singleWay.isSegment) {
                                                    if (!wayIdUsedSet.isSet(singleWay.id)) {
                                                        writeToWayIndex(singleWay.id, queue.bLat / I_MILLION_DEGREES, queue.lLon / I_MILLION_DEGREES,
                                                                        (int)dos.getNumWritten(), "unsegmented", queue.isUntypedWay);
                                                    }
                                                }
                                                singleWay.write(dos);
                                                numTileWays++;
                                            } catch (IOException e) {
                                                throw new SAXException("unable to write Way to file",e);
                                            }
                                        }
                                    }
                                }
                            } finally {
                                // Closing after every batch keeps at most one tile file open at a
                                // time.
                                if (dos != null) {
                                    dos.close();
                                    dos = null;
                                }
                            }
                        } catch (Exception e) {
                            // Errors are logged, and the loop gives up only when cIn is null.
                            e.printStackTrace(out);
                            if (cIn == null) {
                                break;
                            }
                        }
                    }
                    // Marks the thread finished and the queues empty, for waitOnRunningThreads and
                    // getFileForIndexedWay.
                    osmrh.wayWriterThread = null;
                    osmrh.wayQueuesAreEmpty = true;
                }
            };
            wayWriterThread.setDaemon(true);

            // Node writer thread: normalises each queued Node's tags, drops Nodes with nothing
            // renderable when purging is on, and appends the rest to the .nodes.tmp file of their
            // one-degree tile. It keeps the last tile's stream open and reopens, in append mode,
            // only when a Node falls in a different tile.
            nodeWriterThread = new Thread("NodeWriterThread") {
                @Override
                public void run() {
                    byte[] buf = new byte[65536];
                    // Tile of the open stream; MIN_VALUE means no stream is open yet.
                    int lastLat = Integer.MIN_VALUE;
                    int lastLon = Integer.MIN_VALUE;
                    NonshareableBufferedDataOutputStream dos = null;
                    
                    final OpenStreetMapRecordHandler osmrh = OpenStreetMapRecordHandler.this;
                    final FastBlockingQueue<Node> nodeWriterQueue = osmrh.nodeWriterQueue;
                    final PrintStream out = OsmXmlSegmenter.this.out;
                    Node node;
                    // Keeps polling until the queue is empty after nodesDone is set.
                    while (((node = nodeWriterQueue.poll()) != null) || (!osmrh.nodesDone)) {
                        if (node != null) {
                            final Object[] decodedtagArray = node.decodedtagArray;
                            try {
                                boolean saveMe = true;
                                if (decodedtagArray != null) {
                                    if (decodedtagArray[6] != null) {
                                        // use the alternate name (6) if the name (2) is missing, drop it if it duplicates the name
                                        if (decodedtagArray[2] == null) {
                                            decodedtagArray[2] = decodedtagArray[6];
                                            decodedtagArray[6] = null;
                                        } else if (decodedtagArray[2].equals(decodedtagArray[6])) {
                                            decodedtagArray[6] = null;
                                        }
                                    }
                                    // decode the raw amenity value (3) into an AmenityType (19)
                                    final String origAmenityTypeName = (String)decodedtagArray[3];
                                    if (origAmenityTypeName != null && origAmenityTypeName.length() > 0) {
                                        String amenityTypeName = origAmenityTypeName;
                                        // Only the part before a comma counts; it is then trimmed,
                                        // lower-cased and has its spaces turned into underscores,
                                        // so "Fast Food, Cafe" becomes fast_food.
                                        int commaPos = amenityTypeName.indexOf(',');
                                        if (commaPos > 0) {
                                            amenityTypeName = amenityTypeName.substring(0,commaPos);
                                        }
                                        amenityTypeName = amenityTypeName.trim().toLowerCase(Locale.ENGLISH).replace(' ', '_');
                                        if  ("yes".equals(amenityTypeName) ||
                                                "no".equals(amenityTypeName) ||
                                                "hide".equals(amenityTypeName) ||
                                                "yahoo_aerial".equals(amenityTypeName) ||
                                                "yahoo_imagery".equals(amenityTypeName) ||
                                                "to-be-defined".equals(amenityTypeName) ||
                                                "amenity".equals(amenityTypeName) ||
                                                "?".equals(amenityTypeName) ||
                                                "*".equals(amenityTypeName) ||
                                                amenityTypeName.contains("heritage") ||
                                                "seafront".equals(amenityTypeName)) {
                                            // placeholder values carry no amenity
                                            decodedtagArray[3] = null;
                                        } else if ("building".equals(amenityTypeName) || "bulding".equals(amenityTypeName)) {
                                            // A building value clears the amenity and sets flag
                                            // bit 2.
                                            decodedtagArray[3] = null;
                                            node.flags |= 2;
                                        } else if ("fixme".equals(amenityTypeName)) {
                                            decodedtagArray[3] = null;
                                            // Sets every bit from 0x8000 upward, which is the
                                            // marker endElement tests with ~0x7fff.
                                            node.flags |= 0xffff8000;
                                        } else  if ("bridge".equals(amenityTypeName)) {
                                            decodedtagArray[3] = null;
                                            // A bridge value sets bit 0x10; abandoned and disused
                                            // set 0x400, the bit this code uses for every inactive
                                            // marker.
                                            node.flags |= 0x10;
                                        } else if ("abandoned".equals(amenityTypeName) || "disused".equals(amenityTypeName)) {
                                            decodedtagArray[3] = null;
                                            node.flags |= 0x400;
                                        } else {
                                            AmenityType amenityType;
                                            if ((amenityType = AmenityType.value(amenityTypeName)) != null) {
                                                decodedtagArray[3] = null;
                                                decodedtagArray[19] = amenityType;
                                                amenityTypeName = null; // so we won't have to do the message
                                            } else if (amenityTypeName.endsWith("_school")) {
                                                decodedtagArray[3] = null;
                                                if (decodedtagArray[2] == null) {
                                                    decodedtagArray[2] = origAmenityTypeName;
                                                }
                                                decodedtagArray[19] = AmenityType.school;
                                                amenityTypeName = null; // so we won't have to do the message
                                            } else if (amenityTypeName.startsWith("disused_") || amenityTypeName.startsWith("disused:")) {
                                                // an existing amenity value prefixed to mark it inactive
                                                if ((amenityType = AmenityType.value(amenityTypeName.substring(8))) != null) {
                                                    // The 8-character prefix disused_ or disused: was
                                                    // stripped for this lookup, so disused_bank looks up
                                                    // bank; an unknown remainder is logged as
                                                    // unsupported.
                                                    decodedtagArray[3] = null;
                                                    decodedtagArray[19] = amenityType;
                                                    node.flags |= 0x400;
                                                    amenityTypeName = null; // so we won't have to do the message
                                                }
                                            } else if (amenityTypeName.endsWith("_(historic)")) {
                                                // Strips the 11 characters of _(historic), so
                                                // church_(historic) looks up church.
                                                if ((amenityType = AmenityType.value(amenityTypeName.substring(0, amenityTypeName.length() - (8 + 1 + 2)))) != null) {
                                                    decodedtagArray[3] = null;
                                                    decodedtagArray[19] = amenityType;
                                                    node.flags |= 0x400;
                                                    amenityTypeName = null; // so we won't have to do the message
                                                }
                                            } else if (amenityTypeName.endsWith("_(historical)")) {
                                                // Strips the 13 characters of _(historical).
                                                if ((amenityType = AmenityType.value(amenityTypeName.substring(0, amenityTypeName.length() - (10 + 1 + 2)))) != null) {
                                                    decodedtagArray[3] = null;
                                                    decodedtagArray[19] = amenityType;
                                                    node.flags |= 0x400;
                                                    amenityTypeName = null; // so we won't have to do the message
                                                }
                                            } else if (amenityTypeName.startsWith("former_")) {
                                                // Strips the 7-character prefix former_; the dead_
                                                // case below strips 5 characters.
                                                if ((amenityType = AmenityType.value(amenityTypeName.substring(7))) != null) {
                                                    decodedtagArray[3] = null;
                                                    decodedtagArray[19] = amenityType;
                                                    node.flags |= 0x400;
                                                    amenityTypeName = null; // so we won't have to do the message
                                                }
                                            } else if (amenityTypeName.startsWith("dead_")) {
                                                if ((amenityType = AmenityType.value(amenityTypeName.substring(5))) != null) {
                                                    decodedtagArray[3] = null;
                                                    decodedtagArray[19] = amenityType;
                                                    node.flags |= 0x400;
                                                    amenityTypeName = null; // so we won't have to do the message
                                                }
                                            }
                                            // A non-null name here means that no rule matched, or
                                            // that the lookup of the stripped name failed.
                                            if (amenityTypeName != null) {
                                                out.println("node#" + node.id + " has unsupported amenityTypeName=" + origAmenityTypeName);
                                            } else if (AmenityType.place_of_worship == amenityType) {
                                                // religion (0) refines the place of worship into a more specific type
                                                final Religion religion = (Religion)decodedtagArray[0];
                                                if (religion != null) {
                                                    final AmenityType subType = religion.getSubType();
                                                    if (subType != null) {
                                                        decodedtagArray[19] = subType;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Unless disabled, slots with render level 0 are cleared and
                                    // slots with level 2 are counted. A Node with no level-2 slot
                                    // is dropped when none of flag bits 0x806 is set; otherwise it
                                    // is kept without its tag array.
                                    if (!dontPurgeUnrenderableAttributes) {
                                        int numRenderSelects = 0;
                                        final OSMLayerEnum[] osmLayerEnums = OSMLayerEnum.nonClonedValues();
                                        for (int eIndex = decodedtagArray.length - 1; eIndex >= 0; eIndex--) {
                                            if (decodedtagArray[eIndex] != null) {
                                                switch (osmLayerEnums[eIndex].renderLevel) {
                                                case 0:
                                                    decodedtagArray[eIndex] = null;
                                                    break;

                                                case 2:
                                                    numRenderSelects++;
                                                    break;

                                                default:
                                                    break;
                                                }
                                            }
                                        }
                                        if (numRenderSelects == 0) {
                                            if ((node.flags & 0x806) == 0) {
                                                // nothing renderable and no useful flags, so don't save it
                                                saveMe = false;
                                            } else {
                                                node.decodedtagArray = null;
                                            }
                                        }
                                    }
                                }
                                if (saveMe) {
                                    // Floors to the tile's south and west edges, so -33.9 degrees
                                    // gives -34000000 and the S34 directory. Longitudes of 180
                                    // degrees or more go into the 179 tile.
                                    final int lat = (int)Math.floor(node.latitude * MILLIONTH_DEGREE) * I_MILLION_DEGREES;
                                    int lon = (int)Math.floor(node.longitude * MILLIONTH_DEGREE) * I_MILLION_DEGREES;
                                    if (lon > (179 * I_MILLION_DEGREES)) {
                                        lon = 179 * I_MILLION_DEGREES;
                                    }
                                    // Nodes arrive in id order, not tile order, so a tile's file
                                    // may be reopened many times; append mode keeps the earlier
                                    // records.
                                    if ((lat != lastLat) || (lon != lastLon)) {
                                        if (dos != null) {
                                            dos.close();
                                        }
                                        lastLat = lat;
                                        lastLon = lon;
                                        File latDir = getLatitudeDirectory(lat);
                                        File nodesFile = new File(latDir, OsmXmlSegmenter.getLongitudeName(lon, ".nodes.tmp"));
                                        dos = new NonshareableBufferedDataOutputStream(new FileOutputStream(nodesFile, true), buf);
                                    }
                                    node.write(dos);
                                    osmrh.numSavedNodes++;
                                }
                            } catch (Exception e) {
                                // A failure for one Node is logged, and the loop moves on.
                                out.println("unable to save " + node);
                                e.printStackTrace(out);
                            }
                        } else {
                            numNodeSleeps++;
                            try {
                                // Sleeps 100 ms when the queue is momentarily empty.
                                Thread.sleep(100L);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    if (null != dos) {
                        try {
                            dos.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace(out);
                        }
                    }
                    // The queue-full and queue-empty counts logged here cover the time since the
                    // last node cache file was opened.
                    out.println(new java.util.Date().toString() + " Nodes done in background, #qFull=" + numNodeFull + '(' + nodeFullDelay + " extra msec),#qEmpty=" + numNodeSleeps);
                    // Closes the sequential node cache if the parser has not already done so at
                    // the first way element.
                    if (seqNodeCacheBufFile != null) {
                        try {
                            seqNodeCacheBufFile.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace(out);
                        }
                        seqNodeCacheBufFile = null;
                    }
                    // Nulling the thread field lets waitOnRunningThreads stop waiting.
                    nodeWriterThread = null;
                    OpenStreetMapRecordHandler.this.nodeWriterQueue = null;
                }
            };
            nodeWriterThread.setDaemon(true);
            nodeWriterThread.start();
        }

        /**
         * ensure that background threads that are still writing finish up.
         */
        void waitOnRunningThreads() {
            // Waits for the node writer, the way writer and the relation writer, in that order,
            // joining in 10-second steps until each one ends or clears its field. Each done flag
            // is set first so that its loop can end. The way writer itself also waits for the
            // segmenter to finish.
            if (nodeWriterThread != null && nodeWriterThread.isAlive()) {
                nodesDone = true;
                out.println(new java.util.Date().toString() + ": stalling on unfinished nodeWriterThread");
                while ((nodeWriterThread != null) && nodeWriterThread.isAlive()) {
                    try {
                        nodeWriterThread.join(10000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace(out);
                    }
                }
            }
            if (wayWriterThread != null && wayWriterThread.isAlive()) {
                waysDone = true;
                out.println(new java.util.Date().toString() + ": stalling on unfinished wayWriterThread");
                while ((wayWriterThread != null) && wayWriterThread.isAlive()) {
                    try {
                        wayWriterThread.join(10000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace(out);
                    }
                }
            }
            if (relationWriterThread != null && relationWriterThread.isAlive()) {
                relationsDone = true;
                out.println(new java.util.Date().toString() + ": stalling on unfinished relationWriterThread");
                while ((relationWriterThread != null) && relationWriterThread.isAlive()) {
                    try {
                        relationWriterThread.join(10000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace(out);
                    }
                }
            }
        }

        /**
         * Closes the current sequential cache file and opens the next, whose name carries its top
         * id in hex; the first is indexedNodes8000000.tmp, since 2^27 is 0x8000000. The code that
         * reopens the files at the first way element rebuilds the same names from (i + 1) * 2^27,
         * so the numbering must stay in step.
         */
        private void openNextSeqNodeCacheFile(String why) throws IOException {
            String s = null;
            if (seqNodeCacheBufFile != null) {
                s = ", last=" + seqNodeCacheBufFile.toString();
                seqNodeCacheBufFile.close();
                seqNodeCacheBufFile = null;
            }
            maxNodeIdForFile += MAX_NODE_ID_PER_FILE;
            nodeCacheFileFile = new File(tileTmpDirectory, "indexedNodes" + Long.toHexString(maxNodeIdForFile) + ".tmp");

            // A file of the same name left from an earlier run is removed first.
            if (nodeCacheFileFile.exists()) {
                nodeCacheFileFile.delete();
            }
            out.println(new java.util.Date().toString() + ": opening next file " + nodeCacheFileFile.getName() +
                    " for " + why + ((s != null) ? s : "") +
                    ", #qFull=" + numNodeFull + '(' + nodeFullDelay + "msec),#qEmpty=" +
                    numNodeSleeps + ' ' + createStatusText(generateCountString()));
            seqNodeCacheBufFile = new NonshareableDoubleBufferedOutputStream(new FileOutputStream(nodeCacheFileFile, false), seqNodeBuf1, seqNodeBuf2);
            // Queue statistics restart for each cache file.
            numNodeSleeps = 0;
            numNodeFull = 0;
            nodeFullDelay = 0;
            numCacheFiles++;
        }

        private byte[] wayIndexWriteBuf = new byte[7]; // 1 byte lat, 2 bytes lon, 4 bytes location in file

        /**
         * Writes a 7-byte entry at offset id*7 (id 1000 lands at byte 7000): one latitude byte,
         * two longitude bytes and a 4-byte file position, all big-endian. It is synchronized on
         * the handler because the writer thread and the parser's Relation lookups both use it and
         * share wayIndexWriteBuf. A second write for the same id is logged and ignored.
         */
        synchronized void writeToWayIndex(int id, int lat, int lon, int filePos, String where, int fileType) throws IOException {
            if (wayIdUsedSet.isSet(id)) {
                out.println("duplicate write to wayIndex for id=" + id + " (" + where + ')');
            } else {
                wayIndex.seek(id * 7L);
                final byte[] wayIndexWriteBuf = OpenStreetMapRecordHandler.this.wayIndexWriteBuf;
                // Whole-degree latitude, or 128 for unsegmented and nonexistent Ways; as a signed
                // byte, 128 reads back as -128.
                wayIndexWriteBuf[0] = (byte)lat;
                // Untyped tile entries move the longitude 180 further from zero, so 10 becomes 190
                // and -5 becomes -185; getFileForIndexedWay detects this and undoes it.
                if (128 != lat && fileType == FILETYPE_SWAY) {
                    // untyped way files are marked by offsetting the longitude by 180
                    if (lon < 0) {
                        lon -= 180;
                    } else {
                        lon += 180;
                    }
                }
                wayIndexWriteBuf[1] = (byte)(lon >> 8);
                wayIndexWriteBuf[2] = (byte)lon;
                wayIndexWriteBuf[3] = (byte)(filePos >> 24);
                wayIndexWriteBuf[4] = (byte)(filePos >> 16);
                wayIndexWriteBuf[5] = (byte)(filePos >> 8);
                wayIndexWriteBuf[6] = (byte)filePos;
                wayIndex.write(wayIndexWriteBuf);
                // Marking the id in wayIdUsedSet after the write is what later lookups test first.
                wayIdUsedSet.justSet(id);
            }
        }

        /**
         * Dispatches on name length before comparing text, so each element costs one length test
         * and one regionMatches.
         */
        @Override
        public void startElement(String name, AttributeList attributes) throws SAXException {
            final int nameLen = name.length();
            if (2 == nameLen) {
                // An nd reference is resolved through the node cache to a coordinate pair, which
                // is appended to the current Way.
                if ("nd".regionMatches(0, name, 0, 2)) {
                    if (way != null) {
                        long nodeId = -1L;
                        try {
                            nodeId = Long.parseLong(attributes.getValue("ref"),10);
                            // A Node beyond the last one cached lies outside the box and adds no
                            // vertex.
                            if (nodeId > maxNodeId) {
                                numNds++;
                                return;
                            }
                            // locate the Node's position in the indexed node cache files
                            final MultiBufferedRandomAccessFile nodeCacheFile = nodeCacheFiles[(int)((nodeId - 1) >>> MAX_NODE_ID_PER_FILE_BITPOS)];
                            // Id n lives in file (n-1) >>> 27, at byte ((n-1) & (2^27-1)) * 8. For
                            // example, id 1000 is at byte 7992 of the first file and id 134217729
                            // is at byte 0 of the second.
                            nodeCacheFile.seek((((nodeId - 1) & (MAX_NODE_ID_PER_FILE - 1)) << 3));
                            int lat = nodeCacheFile.readInt();
                            // A padding entry means the Node lay outside the box, so no vertex is
                            // added.
                            if (BAD_LAT != lat) {
                                way.addLatLon(lat, nodeCacheFile.readNextInt());
                            }
                        } catch (Exception e) {
                            // Any lookup failure aborts parsing, and the message names both the
                            // Way and the Node.
                            throw new SAXException("unable to parse Way#" + way.id + " node#" + nodeId,
                                                   new Exception("unable to parse Way#" + way.id + " node#" + nodeId, e));
                        }
                    }
                    // nd elements outside a Way are only counted.
                    numNds++;
                }
            } else if (3 == nameLen) {
                if ("tag".regionMatches(0, name, 0, 3)) {
                    numTags++;
                    final GenericTaggedNode gtn;
                    // Tags are always counted but are stored only while a target element is set.
                    if ((gtn = OsmXmlSegmenter.this.gtn) != null) {
                        final String k = attributes.getValue("k");
                        SupportedTagKeys key = SupportedTagKeys.value(k);
                        if (key != null) {
                            storeTagAttributeInGTN(attributes, gtn, key);
                        } else {
                            // "disused:X" and "abandoned:X" keys for any supported X mark the object inactive
                            if (k.startsWith("disused:")) {
                                // The disused: and abandoned: prefixes (8 and 10 characters) are
                                // stripped and the bare key retried; bit 0x400 is set only when
                                // the tag was actually stored.
                                key = SupportedTagKeys.value(k.substring(8));
                                if (key != null) {
                                    if (storeTagAttributeInGTN(attributes, gtn, key)) {
                                        gtn.flags |= 0x400;
                                    }
                                }
                            } else if (k.startsWith("abandoned:")) {
                                key = SupportedTagKeys.value(k.substring(10));
                                if (key != null) {
                                    if (storeTagAttributeInGTN(attributes, gtn, key)) {
                                        gtn.flags |= 0x400;
                                    }
                                }
                            }
                        }
                    }
                } else if ("way".regionMatches(0, name, 0, 3)) {
                    // Each Way is a fresh object, because it is handed to other threads once
                    // complete.
                    OsmXmlSegmenter.this.gtn = way = new Way();
                    // The first way element marks the end of the Node section. The node writer is
                    // told to finish, the sequential cache is closed and reopened as random-access
                    // files, the way index is opened and the way threads are started. This happens
                    // once, and it assumes that every Node comes before the first Way.
                    if (nodeCacheFiles == null) {
                        // first Way: finish Node processing and switch the node cache to random access
                        try {
                            out.println(new java.util.Date().toString() + ": starting the end of Node processing (" +
                                        "backlog=" + nodeWriterQueue.size() +
                                        ")...");
                            nodesDone = true;
                            // Closing flushes the last sequential cache file, so the random-access
                            // readers opened next see every entry. It is null when the box held no
                            // Node.
                            if (seqNodeCacheBufFile != null) {
                                seqNodeCacheBufFile.close();
                            }
                            seqNodeCacheBufFile = null;
                            // One reader is opened per sequential file, with each name rebuilt
                            // from its position.
                            nodeCacheFiles = new MultiBufferedRandomAccessFile[numCacheFiles];
                            for (int i = 0; i < numCacheFiles; i++) {
                                nodeCacheFiles[i] = new MultiBufferedRandomAccessFile(new File(tileTmpDirectory,
                                                                                               "indexedNodes" + Long.toHexString((i + 1) * MAX_NODE_ID_PER_FILE) + ".tmp"),
                                                                                      1024 * 8, 512);
                            }
                            // Read-write handle used only by writeToWayIndex.
                            wayIndex = new RandomAccessFile(wayIndexFile, "rw");
                            waySegmenterThread.start();
                            wayWriterThread.start();
                            Runtime rt = Runtime.getRuntime();
                            out.println(new java.util.Date().toString() + ": ending the end of Node processing " + (rt.totalMemory() - rt.freeMemory()) + '/' + rt.totalMemory());
                            // Collecting here releases memory used during Node processing before
                            // Way processing starts.
                            rt.gc();
                            out.println(new java.util.Date().toString() + ": post-GC end of Node processing " + (rt.totalMemory() - rt.freeMemory()) + '/' + rt.totalMemory());
                        } catch (IOException ioe) {
                            throw new SAXException("unable to open node index file for random read access", ioe);
                        }
                    }
                    // Way ids are handled as ints, here and in the way index.
                    final int wayId = Integer.parseInt(attributes.getValue("id"), 10);
                    // A zero id leaves the Way's flags unset; any other id sets the flags to 4096.
                    if (wayId != 0) {
                        way.id = wayId;
                        way.flags = 4096;
                    }
                } else if ("osm".regionMatches(0, name, 0, 3)) {
                    // The root element's timestamp is copied onto the changeset record that
                    // endDocument writes.
                    changeSet.timestamp = attributes.getValue("timestamp");
                }
            } else if (6 == nameLen) {
                if ("member".regionMatches(0, name, 0, 6)) {
                    Member member = new Member();
                    String ref = attributes.getValue("ref");
                    // The member's id comes from ref, or from id when ref is missing or empty;
                    // with neither, the member keeps its default.
                    if (ref != null && ref.length() > 0) {
                        member.ref = Long.parseLong(ref.trim(), 10);
                    } else {
                        // fall back to the "id" attribute
                        ref = attributes.getValue("id");
                        if (ref != null && ref.length() > 0) {
                            member.ref = Long.parseLong(ref.trim(), 10);
                        }
                    }
                    member.role = attributes.getValue("role");
                    member.type = attributes.getValue("type");
                    // Member elements are only expected inside a relation element, which has
                    // already set relation.
                    relation.memberList.add(member);
                }
            } else if (8 == nameLen) {
                if ("relation".regionMatches(0, name, 0, 8)) {
                    // The first relation element starts the Relation phase. It logs free space,
                    // opens the relations file and a read-only view of the way index, starts the
                    // relation writer and resets the per-phase statistics.
                    if (relationWriterThread == null) {
                        out.println(new java.util.Date().toString() + ": free space on " + tileRootDirectory.getAbsolutePath() + " is " + tileRootDirectory.getUsableSpace() / 1024L + 'K');
                        if (!tileRootDirectory.equals(tileTmpDirectory)) {
                            out.println(new java.util.Date().toString() + ": free space on " + tileTmpDirectory.getAbsolutePath() + " is " + tileTmpDirectory.getUsableSpace() / 1024L + 'K');
                        }
                        try {
                            relationWriterStream = new NonshareableBufferedDataOutputStream(new FileOutputStream(new File(tileTmpDirectory, "relations")), 1024 * 32);
                            // A separate read-only handle with its own buffers lets Relation
                            // lookups read entries while writeToWayIndex writes through the other
                            // handle.
                            roWayIndex = new MultiBufferedRandomAccessFile(wayIndexFile, 1024 * 4, 128);
                        } catch (IOException e) {
                            throw new SAXException("unable to open relations file", e);
                        }
                        // Relation writer thread: applies the same name and amenity normalisation
                        // as the node writer, without the disused: variant. It then appends each
                        // Relation to the relations file, whether or not anything was changed.
                        relationWriterThread = new Thread("RelationWriterThread") {
                            @Override
                            public void run() {
                                // Runs until relationsDone is set and the queue is empty.
                                while ((relationWriterQueue.size() > 0) || (!relationsDone)) {
                                    try {
                                        final Relation relation = relationWriterQueue.poll();
                                        if (relation != null) {
                                            final Object[] decodedtagArray;
                                            if ((decodedtagArray = relation.decodedtagArray) != null) {
                                                if (decodedtagArray[6] != null) {
                                                    // use the alternate name (6) if the name (2) is missing, drop it if it duplicates the name
                                                    if (decodedtagArray[2] == null) {
                                                        decodedtagArray[2] = decodedtagArray[6];
                                                        decodedtagArray[6] = null;
                                                    } else if (decodedtagArray[2].equals(decodedtagArray[6])) {
                                                        decodedtagArray[6] = null;
                                                    }
                                                }
                                                // decode the raw amenity value (3) into an AmenityType (19)
                                                final String origAmenityTypeName = (String)decodedtagArray[3];
                                                if (origAmenityTypeName != null && origAmenityTypeName.length() > 0) {
                                                    String amenityTypeName = origAmenityTypeName;
                                                    int commaPos = amenityTypeName.indexOf(',');
                                                    if (commaPos > 0) {
                                                        amenityTypeName = amenityTypeName.substring(0,commaPos);
                                                    }
                                                    amenityTypeName = amenityTypeName.trim().toLowerCase(Locale.ENGLISH).replace(' ', '_');
                                                    if ("yes".equals(amenityTypeName) ||
                                                            "no".equals(amenityTypeName) ||
                                                            "hide".equals(amenityTypeName) ||
                                                            "yahoo_aerial".equals(amenityTypeName) ||
                                                            "yahoo_imagery".equals(amenityTypeName) ||
                                                            "to-be-defined".equals(amenityTypeName) ||
                                                            "amenity".equals(amenityTypeName) ||
                                                            "?".equals(amenityTypeName) ||
                                                            "*".equals(amenityTypeName) ||
                                                            amenityTypeName.contains("heritage") ||
                                                            "seafront".equals(amenityTypeName)) {
                                                        // placeholder values carry no amenity
                                                        decodedtagArray[3] = null;
                                                    } else if ("building".equals(amenityTypeName) || "bulding".equals(amenityTypeName)) {
                                                        decodedtagArray[3] = null;
                                                        relation.flags |= 2;
                                                    } else if ("fixme".equals(amenityTypeName)) {
                                                        decodedtagArray[3] = null;
                                                        relation.flags |= 0xffff8000;
                                                    } else  if ("bridge".equals(amenityTypeName)) {
                                                        decodedtagArray[3] = null;
                                                        relation.flags |= 0x10;
                                                    } else if ("abandoned".equals(amenityTypeName) || "disused".equals(amenityTypeName)) {
                                                        decodedtagArray[3] = null;
                                                        relation.flags |= 0x400;
                                                    } else {
                                                        AmenityType amenityType;
                                                        if ((amenityType = AmenityType.value(amenityTypeName)) != null) {
                                                            decodedtagArray[3] = null;
                                                            decodedtagArray[19] = amenityType;
                                                            amenityTypeName = null; // so we won't have to do the message
                                                        } else if (amenityTypeName.endsWith("_school")) {
                                                            // For values ending in _school, the raw text becomes
                                                            // the name and is copied before the slot is cleared.
                                                            if (decodedtagArray[2] == null) {
                                                                decodedtagArray[2] = decodedtagArray[3];
                                                            }
                                                            decodedtagArray[3] = null;
                                                            decodedtagArray[19] = AmenityType.school;
                                                            amenityTypeName = null; // so we won't have to do the message
                                                        } else if (amenityTypeName.startsWith("disused_")) {
                                                            // an existing amenity value prefixed to mark it inactive
                                                            if ((amenityType = AmenityType.value(amenityTypeName.substring(8))) != null) {
                                                                decodedtagArray[3] = null;
                                                                decodedtagArray[19] = amenityType;
                                                                relation.flags |= 0x400;
                                                                amenityTypeName = null; // so we won't have to do the message
                                                            }
                                                        } else if (amenityTypeName.endsWith("_(historic)")) {
                                                            if ((amenityType = AmenityType.value(amenityTypeName.substring(0, amenityTypeName.length() - (8 + 1 + 2)))) != null) {
                                                                decodedtagArray[3] = null;
                                                                decodedtagArray[19] = amenityType;
                                                                relation.flags |= 0x400;
                                                                amenityTypeName = null; // so we won't have to do the message
                                                            }
                                                        } else if (amenityTypeName.endsWith("_(historical)")) {
                                                            if ((amenityType = AmenityType.value(amenityTypeName.substring(0, amenityTypeName.length() - (10 + 1 + 2)))) != null) {
                                                                decodedtagArray[3] = null;
                                                                decodedtagArray[19] = amenityType;
                                                                relation.flags |= 0x400;
                                                                amenityTypeName = null; // so we won't have to do the message
                                                            }
                                                        } else if (amenityTypeName.startsWith("former_")) {
                                                            if ((amenityType = AmenityType.value(amenityTypeName.substring(7))) != null) {
                                                                decodedtagArray[3] = null;
                                                                decodedtagArray[19] = amenityType;
                                                                relation.flags |= 0x400;
                                                                amenityTypeName = null; // so we won't have to do the message
                                                            }
                                                        } else if (amenityTypeName.startsWith("dead_")) {
                                                            if ((amenityType = AmenityType.value(amenityTypeName.substring(5))) != null) {
                                                                decodedtagArray[3] = null;
                                                                decodedtagArray[19] = amenityType;
                                                                relation.flags |= 0x400;
                                                                amenityTypeName = null; // so we won't have to do the message
                                                            }
                                                        }
                                                        if (amenityTypeName != null) {
                                                            out.println("relation#" + relation.id + " has unsupported amenityTypeName=" + origAmenityTypeName);
                                                        } else if (AmenityType.place_of_worship == amenityType) {
                                                            // religion (0) refines the place of worship into a more specific type
                                                            final Religion religion = (Religion)decodedtagArray[0];
                                                            if (religion != null) {
                                                                final AmenityType subType = religion.getSubType();
                                                                if (subType != null) {
                                                                    decodedtagArray[19] = subType;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            relation.write(relationWriterStream);
                                        } else {
                                            try {
                                                // Sleeps 200 ms when the queue is momentarily empty.
                                                Thread.sleep(200L);
                                            } catch (InterruptedException ie) {
                                            }
                                        }
                                    } catch (Exception e) {
                                        // A failure for one Relation is logged, and the loop
                                        // continues.
                                        out.println("unable to save " + relation);
                                        e.printStackTrace(out);
                                    }
                                }
                                try {
                                    relationWriterStream.close();
                                    relationWriterStream = null;
                                } catch (Exception e) {
                                    // Close failures are printed to standard output rather than to
                                    // the log.
                                    System.out.println("unable to close relation file");
                                    e.printStackTrace(System.out);
                                }
                                // Nulling the queue and the thread field marks the Relation phase
                                // finished.
                                relationWriterQueue = null;
                                out.println(new java.util.Date().toString() + " Relations done in background");
                                relationWriterThread = null;
                            }
                        };
                        relationWriterThread.setDaemon(true);
                        relationWriterThread.start();
                        out.println(new java.util.Date().toString() + ": starting relation writing thread, " + createStatusText(generateCountString()));
                        // Way statistics restart at the start of the Relation phase, as they do
                        // every million Ways.
                        numTilesChecked = 0L;
                        numWayTileFilesWritten = 0;
                        numWayChunksDrained = 0;
                        numWaysDrained = 0;
                        numWaySegmenterSleeps = 0;
                        numWaySegmenterFull = 0;
                        waySegmentFullDelay = 0L;
                        numWayWriterSleeps = 0;
                        numWayWriterFull = 0;
                        wayWriteFullDelay = 0L;
                        numHeapBlocks = 0;
                        for (int i = 0; i < nodeCacheFiles.length; i++) {
                            out.println(" #" + (i + 1) + ": " + nodeCacheFiles[i].toString());
                            nodeCacheFiles[i].resetStatistics();
                        }
                        pIn.clearStatistics();
                    }
                    // Each Relation is a fresh object, because it is handed to the relation writer
                    // thread.
                    OsmXmlSegmenter.this.gtn = relation = new Relation();
                    relation.id = Integer.parseInt(attributes.getValue("id"),10);
                    // As with Ways, a zero id leaves the flags unset.
                    if (relation.id != 0) {
                        relation.flags = 4096;
                    }
                    relation.memberList = new ArrayList<Member>();
                }
            } else if (4 == nameLen) {
                // Node elements reuse the single node object, and its coordinates are cached by id
                // only when the Node is inside the box.
                if ("node".regionMatches(0, name, 0, 4)) {
                    Node node = this.node;
                    OsmXmlSegmenter.this.gtn = node;
                    node.flags = 0;
                    try {
                        // Coordinates become ints in millionths of a degree, e.g. 40.7128 becomes
                        // 40712800, rounded to nearest as the box is.
                        int lat = (int)Math.round(Double.parseDouble(attributes.getValue("lat")) * MILLION_DEGREES);
                        int lon = (int)Math.round(Double.parseDouble(attributes.getValue("lon")) * MILLION_DEGREES);
                        // Inclusive on all four sides, so a Node exactly on the box edge is kept.
                        if (lat >= bottomLatitude && lat <= topLatitude && lon >= leftLongitude && lon <= rightLongitude) {
                            final long nodeId = node.id = Long.parseLong(attributes.getValue("id"),10);
                            // Ids above Integer.MAX_VALUE get flags 20480, and all others get
                            // 4096.
                            if (nodeId > Integer.MAX_VALUE) {
                               node.flags = 20480;
                            } else {
                               node.flags = 4096;
                            }
                            node.latitude = lat;
                            node.longitude = lon;
                            // to make one of these files safely indexable we need to include dummy records for each unused index
                            final long maxNodeIdPlus1 = maxNodeId + 1;
                            // Every id between the previous in-box Node and this one gets an
                            // 8-byte padding record, so byte offset (id-1)*8 always holds that id.
                            // For example, after id 10, Node 14 writes padding for 11, 12 and 13
                            // and lands at byte 104. Crossing a 2^27 boundary during padding opens
                            // the next cache file.
                            if (nodeId > maxNodeIdPlus1) {
                                for (long i = maxNodeIdPlus1; i < nodeId; i++) {
                                    if (i > maxNodeIdForFile) {
                                        openNextSeqNodeCacheFile("pad");
                                    }
                                    seqNodeCacheBufFile.write(COA_ARRAY, 0, COA_ARRAY_LEN);
                                }
                            } else if (nodeId != maxNodeIdPlus1) {
                                // An id equal to or below the last one means the input is not
                                // sorted by id. InternalError is not caught by the Exception
                                // handler below, so it ends the parse.
                                throw new InternalError("nodes out of order, trying to back up from " + maxNodeId + " to " + node.id);
                            }
                            // The very first in-box Node always opens the first file here, since
                            // maxNodeIdForFile starts at 0.
                            if (nodeId > maxNodeIdForFile) {
                                openNextSeqNodeCacheFile("node");
                            }
                            seqNodeCacheBufFile.write2Ints(lat, lon);
                            numInRangeNodes++;
                            maxNodeId = nodeId;
                        } else {
                            // tags of a Node outside the box are not kept
                            OsmXmlSegmenter.this.gtn = null;
                        }
                    } catch (Exception e) {
                        // Number-format errors and cache write failures abort the parse.
                        throw new SAXException("unable to parse Node tag", e);
                    }
                }
            } else if (9 == nameLen) {
                // Only the last changeset element's values remain in the record. The user falls
                // back to an empty string, and the time falls back from closed_at to created_at
                // and then to empty.
                if ("changeset".regionMatches(0, name, 0, 9)) {
                    final ChangeSet changeSet = this.changeSet;
                    changeSet.id = Integer.parseInt(attributes.getValue("id"),10);
                    changeSet.flags = 4096;
                    String tmp = attributes.getValue("user");
                    if (tmp == null) {
                        tmp = "";
                    }
                    changeSet.user = tmp;
                    tmp = attributes.getValue("closed_at");
                    if (tmp == null) {
                        tmp = attributes.getValue("created_at");
                        if (tmp == null) {
                            tmp = "";
                        }
                    }
                    changeSet.timestamp = tmp;
                    // Progress is reported every 100000 changesets.
                    if ((++numChangesets % 100000) == 0) {
                        updateMessage(generateCountString());
                    }
                }
            }
        }

        /**
         * Store an OSM tag's key/value pairs to one of the attributes of a Way, Node, or Relation.
         * 
         * @param attributes the key/value set for the current OSM tag
         * @param gtn the current object being constructed by YAAC
         * @param key the "well known" YAAC tag key value
         * @return true if the tag was actually stored, false if it was ignored
         */
        @SuppressWarnings("deprecation")
        private boolean storeTagAttributeInGTN(AttributeList attributes, final GenericTaggedNode gtn, SupportedTagKeys key) {
            // Stores one tag into the element according to the kind of key, allocating the tag
            // array on first use. It returns whether anything was stored; a decoding error is
            // logged and leaves the result as it stood at that point.
            boolean foundValue = false;
            // Keys that do not apply to this element type are ignored.
            if (key.supports(gtn)) {
                OSMLayerEnum layerEnum = key.logicalEnum;
                String v = attributes.getValue("v");
                try {
                    if (v != null && v.length() > 0) {
                        // Keys with flag bit 0x80 decode either to an AmenityType, stored in slot
                        // 19 with bit 2 set on the element, or to a Short that is ORed into the
                        // element's flags.
                        if ((key.flags & 0x80) != 0) {
                            final Object value;
                            if ((value = key.decodeValue(v)) != null) {
                                if (value instanceof AmenityType) {
                                    Object[] decodedtagArray = gtn.decodedtagArray;
                                    if (decodedtagArray == null) {
                                        decodedtagArray = gtn.decodedtagArray = new Object[OSMLayerEnum.ORDINAL_MAX];
                                    }
                                    decodedtagArray[19] = value;
                                    gtn.flags |= 2;
                                } else if (value instanceof Short) {
                                    gtn.flags |= ((Short)value).shortValue();
                                }
                                foundValue = true;
                            }
                        } else if (key.isAmenityOrWay) {
                            final Object value;
                            if ((value = key.decodeValue(v)) != null) {
                                Object[] decodedtagArray = gtn.decodedtagArray;
                                if (decodedtagArray == null) {
                                    decodedtagArray = gtn.decodedtagArray = new Object[OSMLayerEnum.ORDINAL_MAX];
                                }
                                // waterway and water keys set bit 4, which the Relation
                                // multipolygon handling tests later.
                                if ((key == SupportedTagKeys.waterway) || (key == SupportedTagKeys.water)) {
                                    gtn.flags |= 4;
                                }
                                final AmenityOrWay amenityOrWay = (AmenityOrWay)value;
                                final AmenityType amenityType = amenityOrWay.getAmenityType();
                                final WayType wayType = amenityOrWay.wayType();
                                // 0x20 in the key flags means keep the first value seen
                                if ((amenityType != null) && (((key.flags & 0x20) == 0) || (decodedtagArray[19] == null))) {
                                    decodedtagArray[19] = amenityType;
                                    if (((key.flags & 0x20) == 0) || (decodedtagArray[1] == null)) {
                                        if (wayType != null) {
                                            decodedtagArray[1] = wayType;
                                        } else if ((gtn instanceof Way) || (gtn instanceof Relation)) {
                                            decodedtagArray[1] = WayType.AMENITY;
                                        }
                                    }
                                } else {
                                    // Without an amenity, a WayType goes to slot 1 under the same
                                    // keep-first rule, and any other value goes to the key's layer
                                    // slot. A key with no layer slot stores nothing and returns
                                    // false.
                                    if (wayType != null) {
                                        if (((key.flags & 0x20) == 0) || (decodedtagArray[1] == null)) {
                                            decodedtagArray[1] = wayType;
                                        }
                                    } else {
                                        if (layerEnum == null) {
                                            return false;
                                        }
                                        decodedtagArray[layerEnum.ordinal()] = value;
                                    }
                                }
                                // Requires bit 0x40 set with 0x20 clear, so key flags 0x40 qualify
                                // and 0x60 do not.
                                if (64 == (key.flags & 0x60)) {
                                    // key marks the object as inactive
                                    gtn.flags |= 0x400;
                                }
                                // A value that can be an area sets bit 1 when it reports itself as
                                // one.
                                if (value instanceof MaybeArea && ((MaybeArea)value).isArea()) {
                                    gtn.flags |= 1;
                                }
                                foundValue = true;
                            }
                        } else if (layerEnum != null) {
                            final Object[] decodedtagArray = gtn.decodedtagArray;
                            // A plain layer key with flag 0x20 keeps the first value, and decoding
                            // is skipped when the slot is already filled.
                            if ((decodedtagArray == null) || (decodedtagArray[layerEnum.ordinal()] == null) || ((key.flags & 0x20) == 0)) {
                                final Object value;
                                if ((value = key.decodeValue(v)) != null) {
                                    Object[] da;
                                    if ((da = gtn.decodedtagArray) == null) {
                                        da = gtn.decodedtagArray = new Object[OSMLayerEnum.ORDINAL_MAX];
                                    }
                                    da[layerEnum.ordinal()] = value;
                                    foundValue = true;
                                }
                            }
                        } else {
                            // Keys with no layer slot decode to a Short of flag bits, which is
                            // ORed into the element.
                            gtn.flags |= ((Short)key.decodeValue(v)).shortValue();
                            foundValue = true;
                        }
                    }
                } catch (Exception e) {
                    // A parse failure is logged with the element and the raw key and value.
                    out.println(gtn.getClass().getSimpleName() + '#' + gtn.getId() + ": unable to parse tag key=\"" + key + "\" value=\"" + v + "\":");
                    e.printStackTrace(out);
                }
            }
            return foundValue;
        }

        @Override
        public void endElement(String name) throws SAXException {
            // Element ends finish a Way, a Relation or a Node: tags are normalised, types derived,
            // and the record queued for the right worker.
            final int nameLen = name.length();
            if (3 == nameLen) {
                if ("way".regionMatches(0, name, 0, 3)) {
                    final Way way = this.way;
                    WayType wayType = null;
                    // skip fixme Ways unless we're configured to render fixmes
                    if (way.numLatLonPairs > 1 && (useFixMe || ((way.flags & ~0x7fff) == 0))) {
                        final Object[] decodedtagArray;
                        // Only Ways with flag bits 0x806 or decoded tags go through tag
                        // normalisation and vertex reduction; all others go straight to the
                        // two-vertex check.
                        if ((((way.flags & 0x806) != 0) || way.hasDecodedTags())) {
                            if ((decodedtagArray = way.decodedtagArray) != null) {
                                if (decodedtagArray[6] != null) {
                                    // use the alternate name (6) if the name (2) is missing, drop it if it duplicates the name
                                    if (decodedtagArray[2] == null) {
                                        decodedtagArray[2] = decodedtagArray[6];
                                        decodedtagArray[6] = null;
                                    } else if (decodedtagArray[2].equals(decodedtagArray[6])) {
                                        decodedtagArray[6] = null;
                                    }
                                }
                                // decode the raw amenity value (3) into an AmenityType (19);
                                // origAmenityTypeName stays non-null only if it couldn't be decoded
                                String origAmenityTypeName = (String)decodedtagArray[3];
                                // amenityType keeps the decoded amenity for the type derivation
                                // below.
                                AmenityType amenityType = null;
                                if (origAmenityTypeName != null && origAmenityTypeName.length() > 0) {
                                    String amenityTypeName = origAmenityTypeName;
                                    int commaPos = amenityTypeName.indexOf(',');
                                    if (commaPos > 0) {
                                        amenityTypeName = amenityTypeName.substring(0,commaPos);
                                    }
                                    amenityTypeName = amenityTypeName.trim().toLowerCase(Locale.ENGLISH).replace(' ', '_');
                                    // Ways also treat residential and null as placeholders, in
                                    // addition to the values in the node list.
                                    if ("yes".equals(amenityTypeName) ||
                                        "no".equals(amenityTypeName) ||
                                        "hide".equals(amenityTypeName) ||
                                        "yahoo_aerial".equals(amenityTypeName) ||
                                        "yahoo_imagery".equals(amenityTypeName) ||
                                        "to-be-defined".equals(amenityTypeName) ||
                                        "amenity".equals(amenityTypeName) ||
                                        "residential".equals(amenityTypeName) ||
                                        "null".equals(amenityTypeName) ||
                                        "?".equals(amenityTypeName) ||
                                        "*".equals(amenityTypeName) ||
                                        amenityTypeName.contains("heritage") ||
                                        "seafront".equals(amenityTypeName)) {
                                        // placeholder values carry no amenity
                                        decodedtagArray[3] = null;
                                        origAmenityTypeName = null;
                                    } else if ("building".equals(amenityTypeName) || "bulding".equals(amenityTypeName)) {
                                        decodedtagArray[3] = null;
                                        way.flags |= 2;
                                        origAmenityTypeName = null;
                                    } else if ("fixme".equals(amenityTypeName)) {
                                        decodedtagArray[3] = null;
                                        way.flags |= 0xffff8000;
                                        origAmenityTypeName = null;
                                    } else if ("bridge".equals(amenityTypeName)) {
                                        decodedtagArray[3] = null;
                                        way.flags |= 0x10;
                                        origAmenityTypeName = null;
                                    } else if ("abandoned".equals(amenityTypeName) || "disused".equals(amenityTypeName)) {
                                        decodedtagArray[3] = null;
                                        way.flags |= 0x400;
                                        origAmenityTypeName = null;
                                    } else {
                                        if ((amenityType = AmenityType.value(amenityTypeName)) != null) {
                                            decodedtagArray[3] = null;
                                            decodedtagArray[19] = amenityType;
                                            origAmenityTypeName = null;
                                        } else if (amenityTypeName.endsWith("_school")) {
                                            decodedtagArray[3] = null;
                                            if (decodedtagArray[2] == null) {
                                                decodedtagArray[2] = origAmenityTypeName;
                                            }
                                            decodedtagArray[19] = amenityType = AmenityType.school;
                                            origAmenityTypeName = null;
                                        } else if (amenityTypeName.startsWith("disused_") || amenityTypeName.startsWith("disused:")) {
                                            // an existing amenity value prefixed to mark it inactive
                                            way.flags |= 0x400;
                                            if ((amenityType = AmenityType.value(amenityTypeName.substring(8))) != null) {
                                                decodedtagArray[3] = null;
                                                decodedtagArray[19] = amenityType;
                                                origAmenityTypeName = null;
                                            }
                                        } else if (amenityTypeName.endsWith("_(historic)")) {
                                            if ((amenityType = AmenityType.value(amenityTypeName.substring(0, amenityTypeName.length() - (8 + 1 + 2)))) != null) {
                                                decodedtagArray[3] = null;
                                                decodedtagArray[19] = amenityType;
                                                way.flags |= 0x400;
                                                origAmenityTypeName = null;
                                            }
                                        } else if (amenityTypeName.endsWith("_(historical)")) {
                                            if ((amenityType = AmenityType.value(amenityTypeName.substring(0, amenityTypeName.length() - (10 + 1 + 2)))) != null) {
                                                decodedtagArray[3] = null;
                                                decodedtagArray[19] = amenityType;
                                                way.flags |= 0x400;
                                                origAmenityTypeName = null;
                                            }
                                        } else if (amenityTypeName.startsWith("former_")) {
                                            way.flags |= 0x400;
                                            if ((amenityType = AmenityType.value(amenityTypeName.substring(7))) != null) {
                                                decodedtagArray[3] = null;
                                                decodedtagArray[19] = amenityType;
                                                origAmenityTypeName = null;
                                            }
                                        } else if (amenityTypeName.startsWith("dead_")) {
                                            way.flags |= 0x400;
                                            if ((amenityType = AmenityType.value(amenityTypeName.substring(5))) != null) {
                                                decodedtagArray[3] = null;
                                                decodedtagArray[19] = amenityType;
                                                origAmenityTypeName = null;
                                            }
                                        }
                                        // A value that could not be decoded is logged, but it
                                        // still counts as an amenity when the type is chosen
                                        // below.
                                        if (origAmenityTypeName != null) {
                                            out.println("way#" + way.id + " has unsupported amenityTypeName=" + origAmenityTypeName);
                                        } else if (AmenityType.place_of_worship == amenityType) {
                                            // religion (0) refines the place of worship into a more specific type
                                            final Religion religion = (Religion)decodedtagArray[0];
                                            if (religion != null) {
                                                final AmenityType subType = religion.getSubType();
                                                if (subType != null) {
                                                    amenityType = subType;
                                                    decodedtagArray[19] = subType;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // no amenity, so see if the name says it's a school
                                    if (decodedtagArray[2] != null) {
                                        String wayName;
                                        if ((wayName = (String)decodedtagArray[2]) != null) {
                                            int wayNameLen;
                                            // A name longer than 8 characters that ends in "
                                            // school", in any case, marks a school; Lincoln School
                                            // qualifies, while A School, at 8 characters, does
                                            // not.
                                            if ((wayNameLen = wayName.length()) > 8) {
                                                if (wayName.regionMatches(true, wayNameLen - 7, " school", 0, 7)) {
                                                    decodedtagArray[19] = AmenityType.school;
                                                }
                                            }
                                        }
                                    }
                                }
                                // The type comes from slot 1 if it is set. Otherwise an amenity
                                // gives AMENITY, and failing that natural (17), landuse (18) or a
                                // WayType in leisure (14) supplies it, clearing the slot it came
                                // from.
                                wayType = (WayType)decodedtagArray[1];
                                if (wayType == null) {
                                    if ((amenityType != null) || (decodedtagArray[19] != null) || origAmenityTypeName != null) {
                                        wayType = WayType.AMENITY;
                                        decodedtagArray[1] = wayType;
                                    } else {
                                        // derive the WayType from natural (17), landuse (18) or leisure (14)
                                        Natural natural;
                                        if (((natural = (Natural)decodedtagArray[17]) != null) && (natural.wayType() != null)) {
                                            wayType = natural.wayType();
                                            decodedtagArray[1] = wayType;
                                            decodedtagArray[17] = null;
                                            // A natural area sets bits 0x2001 only when bit 1 is
                                            // not already set, whereas landuse below always sets
                                            // them.
                                            if ((way.flags & 1) == 0) {
                                                if (natural.isArea()) {
                                                    way.flags |= 0x2001;
                                                }
                                            }
                                        } else {
                                            LandUse landUse;
                                            if (((landUse = (LandUse)decodedtagArray[18]) != null) && (landUse.wayType() != null)) {
                                                wayType = landUse.wayType();
                                                decodedtagArray[1] = wayType;
                                                decodedtagArray[18] = null;
                                                way.flags |= 0x2001;
                                            } else {
                                                Object leisure;
                                                if (((leisure = decodedtagArray[14]) != null) && (leisure instanceof WayType)) {
                                                    wayType = (WayType)leisure;
                                                    decodedtagArray[1] = wayType;
                                                    decodedtagArray[14] = null;
                                                }
                                            }
                                        }
                                    }
                                }
                                // A missing, generic or unknown boundary type is refined from an
                                // admin level of 1 to 11 via ADMIN_TYPES, so admin level 4 gives
                                // BDY_ADMIN_4; the source slot is then cleared.
                                if ((wayType == null) ||
                                    (WayType.BDY_ADMINISTRATIVE == wayType) ||
                                    (WayType.BDY_UNKNOWN == wayType)) {
                                    // derive the boundary type from admin level (11), border type (16) or place (22)
                                    final Byte adminLevelObj = (Byte)decodedtagArray[11];
                                    if (adminLevelObj != null) {
                                        final int adminLevel = adminLevelObj.intValue();
                                        if ((adminLevel >= 1) && (adminLevel <= 11)) {
                                            try {
                                                decodedtagArray[1] = wayType = ADMIN_TYPES[adminLevel];
                                                decodedtagArray[11] = null;
                                            } catch (ArrayIndexOutOfBoundsException aioob) {
                                                aioob.printStackTrace();
                                            }
                                        }
                                    } else {
                                        // Without an admin level, the border type's level is
                                        // tried, and then the place's admin type.
                                        final BorderType borderType = (BorderType)decodedtagArray[16];
                                        if (borderType != null) {
                                            final int adminLevel = borderType.getAdminLevel();
                                            if ((adminLevel >= 1) && (adminLevel <= 11)) {
                                                try {
                                                    decodedtagArray[1] = wayType = ADMIN_TYPES[adminLevel];
                                                    decodedtagArray[16] = null;
                                                } catch (ArrayIndexOutOfBoundsException aioob) {
                                                    aioob.printStackTrace();
                                                }
                                            }
                                        } else {
                                            final Place place = (Place)decodedtagArray[22];
                                            if (place != null) {
                                                if (place.getAdminLevel() != null) {
                                                    decodedtagArray[1] = wayType = place.getAdminLevel();
                                                }
                                                // Islands, islets and archipelagos set bit 0x200.
                                                if ((Place.island == place) || (Place.islet == place) || (Place.archipelago == place)) {
                                                    way.flags |= 0x200;
                                                }
                                            }
                                        }
                                    }
                                }
                                // drop a name (2) that merely repeats the highway name (4), and a highway name repeated in the airport id (9)
                                String highwayName;
                                String wayName;
                                if (((highwayName = (String)decodedtagArray[4])) != null) {
                                    if (((wayName = (String)decodedtagArray[2])) != null) {
                                        // A name equal to the highway name, or the highway name
                                        // with "Highway " in front, is dropped; Highway 101 is 8
                                        // characters longer than 101 and ends with it.
                                        if (highwayName.equals(wayName) ||
                                                ((wayName.length() == highwayName.length() + 8) &&
                                                wayName.startsWith("Highway ") && wayName.endsWith(highwayName))) {
                                            decodedtagArray[2] = null;
                                        }
                                    }
                                    String aid;
                                    if (((aid = (String)decodedtagArray[9])) != null) {
                                        // The highway name is dropped when slot 9 is one character
                                        // longer and ends with it, for example slot 9 X123 with
                                        // highway name 123.
                                        if ((highwayName.length() == (aid.length() - 1)) &&
                                                (aid.endsWith(highwayName))) {
                                            decodedtagArray[4] = null;
                                        }
                                    }
                                }
                                // Same render-level purge as in the node writer, but the Way
                                // itself is always kept. Only its tag array is dropped, when no
                                // slots remain, or when nothing renderable is left and no 0x806
                                // bit is set.
                                if (!dontPurgeUnrenderableAttributes) {
                                    int numRenderSelects = 0;
                                    for (int eIndex = decodedtagArray.length - 1; eIndex >= 0; eIndex--) {
                                        if (decodedtagArray[eIndex] != null) {
                                            switch (OSMLayerEnum.nonClonedValues()[eIndex].renderLevel) {
                                            case 0:
                                                decodedtagArray[eIndex] = null;
                                                break;

                                            case 2:
                                                numRenderSelects++;
                                                break;

                                            default:
                                                break;
                                            }
                                        }
                                    }
                                    if (!way.hasDecodedTags() || ((numRenderSelects == 0) && ((way.flags & 0x806) == 0))) {
                                        way.decodedtagArray = null;
                                    }
                                }
                            }
                            // Redundant vertices are removed before the two-vertex check below, so
                            // a Way can end up too short to keep.
                            numWayRemovedVertices += way.removeRedundantWayVertices();
                        }
                        // a Way needs at least two vertices
                        if (way.numLatLonPairs > 1) {
                            queueWayForSegmenting(way);
                        }
                    }
                    // Clearing way and gtn stops later nd and tag elements from attaching to this
                    // Way.
                    this.way = null;
                    OsmXmlSegmenter.this.gtn = null;
                    // Progress is reported every 10000 Ways; every million Ways the full status is
                    // also logged and the per-interval statistics reset.
                    if ((++numWays % 10000) == 0) {
                        final String countString = generateCountString();
                        updateMessage(countString);
                        if ((numWays % 1000000) == 0) {
                            out.println(createStatusText(countString));
                            numTilesChecked = 0L;
                            numWayTileFilesWritten = 0;
                            numWayChunksDrained = 0;
                            numWaysDrained = 0;
                            numWaySegmenterSleeps = 0;
                            numWaySegmenterFull = 0;
                            waySegmentFullDelay = 0L;
                            numWayWriterSleeps = 0;
                            numWayWriterFull = 0;
                            wayWriteFullDelay = 0L;
                            numHeapBlocks = 0;
                            for (int i = 0; i < nodeCacheFiles.length; i++) {
                                out.println(" #" + (i + 1) + ": " + nodeCacheFiles[i].toString());
                                nodeCacheFiles[i].resetStatistics();
                            }
                            pIn.clearStatistics();
                        }
                    }
                }
            } else if (8 == nameLen) {
                // Relation end: derives a type, tries to convert the members into Ways, then
                // queues the Relation for writing.
                if ("relation".regionMatches(0, name, 0, 8)) {
                    // try and divine the WayType 
                    final Object[] decodedtagArray;
                    // Untagged Relations are neither converted nor written.
                    if ((decodedtagArray = relation.decodedtagArray) != null) {
                        // Type derivation order: slot 1, then the place's admin type, then a "
                        // County" suffix on the name or alternate name, then amenity, natural,
                        // landuse and leisure as for Ways.
                        WayType wayType = (WayType)relation.decodedtagArray[1];
                        if (wayType == null) {
                            Place place = (Place)relation.decodedtagArray[22];
                            if (place != null) {
                                final WayType adminLevel = place.getAdminLevel();
                                if (adminLevel != null) {
                                    wayType = adminLevel;
                                    decodedtagArray[1] = adminLevel;
                                }
                                if ((Place.island == place) || (Place.islet == place) || (Place.archipelago == place)) {
                                    relation.flags |= 0x200;
                                }
                            } else {
                                // a name (2) or alternate name (6) ending in " County" marks a county
                                if (relation.decodedtagArray[2] != null) {
                                    String wayName = (String)relation.decodedtagArray[2];
                                    // A name such as Example County sets both the county admin
                                    // type and the county place.
                                    if (wayName.endsWith(" County")) {
                                        decodedtagArray[1] = wayType = Place.county.getAdminLevel();
                                        relation.decodedtagArray[22] = Place.county;
                                    }
                                } else {
                                    if (relation.decodedtagArray[6] != null) {
                                        String wayName = (String)relation.decodedtagArray[6];
                                        if (wayName.endsWith(" County")) {
                                            decodedtagArray[1] = wayType = Place.county.getAdminLevel();
                                            relation.decodedtagArray[22] = Place.county;
                                        }
                                    }
                                }
                            }
                        }
                        if (wayType == null) {
                            if (relation.decodedtagArray[19] != null) {
                                wayType = WayType.AMENITY;
                                decodedtagArray[1] = wayType;
                            } else {
                                Natural natural;
                                if (((natural = (Natural)decodedtagArray[17]) != null) && (natural.wayType() != null)) {
                                    decodedtagArray[1] = wayType = natural.wayType();
                                    decodedtagArray[17] = null;
                                    if ((relation.flags & 1) == 0) {
                                        if (natural.isArea()) {
                                            relation.flags |= 0x2001;
                                        }
                                    }
                                } else {
                                    LandUse landUse;
                                    if (((landUse = (LandUse)decodedtagArray[18]) != null) && (landUse.wayType() != null)) {
                                        decodedtagArray[1] = wayType = landUse.wayType();
                                        decodedtagArray[18] = null;
                                        relation.flags |= 0x2001;
                                    } else {
                                        Object leisure;
                                        if (((leisure = decodedtagArray[14]) != null) && (leisure instanceof WayType)) {
                                            decodedtagArray[1] = wayType = (WayType)leisure;
                                            decodedtagArray[14] = null;
                                        }
                                    }
                                }
                            }
                        }
                        // The same admin-level and border-type refinement as for Ways, without the
                        // place step.
                        if ((wayType == null) ||
                            (WayType.BDY_ADMINISTRATIVE == wayType) ||
                            (WayType.BDY_UNKNOWN == wayType)) {
                            final Byte adminLevelObj = (Byte)decodedtagArray[11];
                            if (adminLevelObj != null) {
                                final int adminLevel = adminLevelObj.intValue();
                                if ((adminLevel >= 1) && (adminLevel <= 11)) {
                                    try {
                                        decodedtagArray[1] = wayType = ADMIN_TYPES[adminLevel];
                                        decodedtagArray[11] = null;
                                    } catch (ArrayIndexOutOfBoundsException aioob) {
                                        aioob.printStackTrace(out);
                                    }
                                }
                            } else {
                                final BorderType borderType = (BorderType)decodedtagArray[16];
                                if (borderType != null) {
                                    final int adminLevel = borderType.getAdminLevel();
                                    if ((adminLevel >= 1) && (adminLevel <= 11)) {
                                        try {
                                            decodedtagArray[1] = wayType = ADMIN_TYPES[adminLevel];
                                            decodedtagArray[16] = null;
                                        } catch (ArrayIndexOutOfBoundsException aioob) {
                                            aioob.printStackTrace(out);
                                        }
                                    }
                                }
                            }
                        }
                        // now try to turn the Relation into Ways, depending on its type (20)
                        final Object relationType = decodedtagArray[20];
                        try {
                            // Boundary, place and site Relations become Ways typed BDY_UNKNOWN
                            // unless they already have a type.
                            if ("boundary".equals(relationType) || "place".equals(relationType) || "site".equals(relationType)) {
                                convertRelationToWay(WayType.BDY_UNKNOWN);
                            } else if ("route".equals(relationType) || "street".equals(relationType) ||
                                    "dual_carriageway".equals(relationType) || "postal_code".equals(relationType) ||
                                    "atm_network".equals(relationType) || "route_master".equals(relationType)) {
                                // not converted
                            } else if ("town".equals(relationType)) {
                                // town, suburb and city types record the place and use its admin
                                // type.
                                decodedtagArray[22] = Place.town;
                                convertRelationToWay(Place.town.getAdminLevel());
                            } else if ("suburb".equals(relationType)) {
                                decodedtagArray[22] = Place.suburb;
                                convertRelationToWay(Place.suburb.getAdminLevel());
                            } else if ("city".equals(relationType)) {
                                decodedtagArray[22] = Place.city;
                                convertRelationToWay(Place.city.getAdminLevel());
                            } else if ("waterway".equals(relationType)) {
                                convertRelationToWay(WayType.WWY_UNKNOWN);
                            } else if ("multipolygon".equals(relationType)) {
                                // strip off any Members that aren't labeled as "outer"
                                final ArrayList<Member> removedMembers = new ArrayList<Member>();
                                boolean hasInner = false;
                                final List<Member> memberList = relation.memberList;
                                // Non-way members are removed for good. Way members whose role is
                                // not outer are moved to removedMembers and restored after
                                // conversion.
                                for (int i = 0; i < memberList.size(); i++) {
                                    final Member m = memberList.get(i);
                                    if (!"way".equals(m.type)) {
                                        memberList.remove(i);
                                        i--;
                                    } else if (!"outer".equals(m.role)) {
                                        removedMembers.add(m);
                                        memberList.remove(i);
                                        i--;
                                        if ("inner".equals(m.role)) {
                                            hasInner = true;
                                        }
                                    }
                                }
                                // The outer ring is converted only when it has more than one
                                // member.
                                if (memberList.size() > 1) {
                                    convertRelationToWay(null);
                                }
                                if (hasInner) {
                                    // When bits 1 and 4 are both set, the inner rings are
                                    // converted as islands: bit 4 is cleared, 0x200 is set and the
                                    // type becomes WWY_RIVERBANK. After the inner conversion 0x200
                                    // is cleared and bit 4 is set, while slot 1 keeps the value
                                    // given here.
                                    if ((relation.flags & 5) == 5) {
                                        // inner part of a water area is an island
                                        relation.flags &= ~4;
                                        relation.flags |= 0x200;
                                        relation.decodedtagArray[1] = WayType.WWY_RIVERBANK;
                                    }
                                    relation.memberList = removedMembers;
                                    convertRelationToWay(null);
                                    relation.flags &= ~0x200;
                                    relation.flags |= 4;
                                }
                                // put the removed members back
                                memberList.addAll(removedMembers);
                                // The written Relation keeps the outer members first, then the
                                // restored ones, without any non-way members.
                                relation.memberList = memberList;
                            } else if ("restriction".equals(relationType) || "junction".equals(relationType) ||
                                    "collection".equals(relationType) || "roadAccess".equals(relationType) ||
                                    "public_transport".equals(relationType) || "enforcement".equals(relationType) ||
                                    "associatedStreet".equals(relationType) || "interchange".equals(relationType) ||
                                    "bridge".equals(relationType) || "TMC".equals(relationType) || "tmc".equals(relationType) ||
                                    "associated_address".equals(relationType)) {
                                // not converted
                            } else if (relationType == null) {
                                // An untyped Relation is converted only when its place has an
                                // admin type.
                                final Place place = (Place)decodedtagArray[22];
                                if ((place != null) && (place.getAdminLevel() != null)) {
                                    convertRelationToWay(place.getAdminLevel());
                                }
                            } else {
                                out.println(new java.util.Date().toString() + ": Relation#" + relation.id + " has unsupported-by-YAAC type=" + relationType);
                            }
                        } catch (IllegalArgumentException iae) {
                            // An IllegalArgumentException is logged as one line and other failures
                            // with a stack trace; either way, the Relation is still queued below.
                            out.println(new java.util.Date().toString() + ": unable to convert Relation#" + relation.id + " type=" + relationType + " to Way");
                            out.println(iae.toString());
                        } catch (Exception e) {
                            out.println(new java.util.Date().toString() + ": unable to convert Relation#" + relation.id + " type=" + relationType + " to Way");
                            e.printStackTrace(out);
                        }
                        try {
                            // Falls back to put when the queue is full.
                            if (!relationWriterQueue.offer(relation)) {
                                relationWriterQueue.put(relation);
                            }
                        } catch (InterruptedException ie) {
                            throw new SAXException("unable to wait for overfull RelationWriterQueue", ie);
                        }
                    }
                    relation = null;
                    OsmXmlSegmenter.this.gtn = null;
                    // Progress is reported every 5000 Relations, with full status and a statistics
                    // reset every 10000.
                    if ((++numRelations % 5000) == 0) {
                        final String countString = generateCountString();
                        updateMessage(countString);
                        if ((numRelations % 10000) == 0) {
                            out.println(createStatusText(countString));
                            numTilesChecked = 0L;
                            numWayTileFilesWritten = 0;
                            numWayChunksDrained = 0;
                            numWaysDrained = 0;
                            numWaySegmenterSleeps = 0;
                            numWaySegmenterFull = 0;
                            waySegmentFullDelay = 0L;
                            numWayWriterSleeps = 0;
                            numWayWriterFull = 0;
                            wayWriteFullDelay = 0L;
                            numHeapBlocks = 0;
                            pIn.clearStatistics();
                        }
                    }
                }
            } else if (4 == nameLen) {
                if ("node".regionMatches(0, name, 0, 4)) {
                    // Untagged Nodes are cached only for their coordinates and never reach the
                    // node writer.
                    if (node.hasDecodedTags()) {
                        final Object[] decodedtagArray = node.decodedtagArray;
                        if (useFixMe || ((node.flags & ~0x7fff) == 0)) {
                            // queue the Node if any attribute from index 2 on is set
                            for (int e = 2; e < decodedtagArray.length; e++) {
                                if (decodedtagArray[e] != null) {
                                    try {
                                        // copy the Node so this one can be reused for the next record
                                        Node node2 = node.dup();
                                        if (!nodeWriterQueue.offer(node2)) {
                                            long before = System.currentTimeMillis();
                                            numNodeFull++;
                                            nodeWriterQueue.put(node2);
                                            nodeFullDelay += (int)(System.currentTimeMillis() - before);
                                        }
                                    } catch (Exception e2) {
                                        throw new SAXException("unable to wait for full node queue",e2);
                                    }
                                    break;
                                }
                            }
                        }
                        // clean up before next one
                        for (int e = 0; e < decodedtagArray.length; e++) {
                            decodedtagArray[e] = null;
                        }
                    }
                    // Ending the node clears gtn so that stray tags are ignored.
                    OsmXmlSegmenter.this.gtn = null;
                    if ((++numNodes % 100000) == 0) {
                        updateMessage(generateCountString());
                    }
                }
            }
        }

        /**
         * Queues a Way for the segmenter. When the queue is full, the parser waits up to 200 ms,
         * which the segmenter's notifyAll can cut short, and then calls put. The time spent
         * waiting feeds waySegmentFullDelay.
         */
        private void queueWayForSegmenting(Way way) throws SAXException {
            try {
                if (!waySegmenterQueue.offer(way)) {
                    long before = System.currentTimeMillis();
                    numWaySegmenterFull++;
                    synchronized (waySegmenterQueue) {
                        try {
                            waySegmenterQueue.wait(200);
                        } catch (InterruptedException e) {
                        }
                    }
                    waySegmenterQueue.put(way);
                    waySegmentFullDelay += System.currentTimeMillis() - before;
                }
            } catch (InterruptedException ie) {
                throw new SAXException("unable to wait for overfull WaySegmenterQueue", ie);
            }
        }

        /**
         * Builds a log line with the percentage of compressed input consumed, the counts,
         * way-thread statistics while the writer runs, heap use and pipe wait figures. For
         * example, 1.5e9 of 3e9 bytes reads as 50%. Averages divide by 1 when their divisor is
         * zero.
         */
        private String createStatusText(final String countString) {
            final float percent = (100.0F * cIn.getByteCount()) / inputStreamLength;
            final Runtime rt = Runtime.getRuntime();
            final long totalMemory = rt.totalMemory();
            final long usedMemory = totalMemory - rt.freeMemory();
            StringBuilder b = new StringBuilder(410)
                .append(new java.util.Date().toString()).append(": ").append(percent).append("% ").append(countString);
            if (wayWriterThread != null && wayWriterThread.isAlive()) {
                b.append(", tileIO=").append(numWayTileFilesWritten).append('/').append(numTilesChecked).append(",ways/open=").append(numWaysDrained / ((numWayTileFilesWritten == 0) ? 1 : numWayTileFilesWritten)).append(", q#=").append(waySegmenterQueue.size()).append(",#t=").append(numWayWriterQueues).append(",qDrain:#=").append(numWayChunksDrained).append(",sz=").append(numWaysDrained / ((numWayChunksDrained == 0) ? 1 : numWayChunksDrained)).append(",#wq+=").append(numWayQueueExpansions).append(",idle=").append(numWaySegmenterSleeps).append('/').append(numWayWriterSleeps).append(",full=").append(numWaySegmenterFull).append('(').append(waySegmentFullDelay).append("msec)/").append(numWayWriterFull).append('(').append(wayWriteFullDelay).append("msec),#hf=").append(numHeapBlocks);
            }
            b.append(" mem=").append(usedMemory).append('/').append(totalMemory).append(", #pipe=").append(pIn.getNumEmpty()).append("e(").append(pIn.getWaitOnEmpty()).append("msec),").append(pIn.getNumFull()).append("f(").append(pIn.getWaitOnFull()).append("msec)");
            return b.toString();
        }

        /**
         * @return number of Ways waiting on the way writer queues
         */
        private int getWayWriterBacklog() {
            // Sums the sizes of every created writer queue without locking, so the result is only
            // a snapshot.
            final WayQueue[] wayWriterQueues = this.wayWriterQueues;
            int numBacklogged = 0;
            for (int i = wayWriterQueues.length - 1; i >= 0; i--) {
                final WayQueue queue;
                if ((queue = wayWriterQueues[i]) != null) {
                    numBacklogged += queue.size();
                }
            }
            return numBacklogged;
        }

        /**
         * Locate the storage location for a Way referenced by a Relation.
         * @param wayId which Way is being sought
         * @return a record with the name of the file containing the Way, plus the location where it begins, or null if it can't be found
         * @throws IOException if something goes wrong
         */
        private synchronized WayIndexRecord getFileForIndexedWay(final int wayId) throws IOException {
            // For an id not yet indexed, waits in 3-second steps until the writer has seen every
            // queue empty, the segmenter queue is empty, no batch is in hand and no backlog
            // remains. wait releases the handler's monitor, so the writer thread can still call
            // writeToWayIndex in the meantime.
            if (!wayIdUsedSet.isSet(wayId)) {
                // the Way may still be queued for segmenting or writing, so wait until the way queues drain
                while (!wayQueuesAreEmpty || (waySegmenterQueue.size() > 0) || waysBeingSegmented || (getWayWriterBacklog() > 0)) {
                    try {
                        int numBacklogged = getWayWriterBacklog();
                        String s = new java.util.Date().toString() + ": unstored Way#" + wayId + ", stalling until wayWriterQueues are empty (backlog=" + numBacklogged + "); now #way=" + numTileWays +", #relations=" + numRelations;
                        out.println(s);
                        if (listener != null) {
                            listener.updateMessage(s);
                        }
                        wait(3000L);
                    } catch (InterruptedException ignored) {
                    }
                }
                // did the Way not get stored even with the wayWriterQueues running dry?
                if (!wayIdUsedSet.isSet(wayId)) {
                    // record it as a nonexistent Way
                    writeToWayIndex(wayId, 128, -1, 0, "nonexistent Way", FILETYPE_WAY);
                    wayIdUsedSet.justSet(wayId);
                    // The read-only view's buffers may still hold the old contents of that index
                    // entry, so they are cleared.
                    roWayIndex.clearCache();
                    return null;
                }
            }
            // Reads the 7-byte entry; the latitude byte is signed, so the 128 marker comes back as
            // -128.
            roWayIndex.seek(wayId*7L);
            roWayIndex.readFully(wayIndexWriteBuf);
            int lat = wayIndexWriteBuf[0];
            // The high longitude byte keeps its sign while the low byte is masked, so FF FF gives
            // -1 and 00 BE gives 190.
            int lon = (wayIndexWriteBuf[1] << 8) | (wayIndexWriteBuf[2] & 0xFF);
            // The file type starts as typed. A longitude shifted 180 further from zero is undone
            // below, so 190 becomes 10 and -185 becomes -5, both untyped.
            int fileType = FILETYPE_WAY;
            // The latitude marker together with longitude -1 is the nonexistent-Way entry written
            // above.
            if (-128 == lat && -1 == lon) {
                // nonexistent Way
                return null;
            }
            // longitudes offset by 180 mark untyped way files
            if (lon >= 180) {
                lon -= 180;
                fileType = FILETYPE_SWAY;
            } else if (lon < -180) {
                lon += 180;
                fileType = FILETYPE_SWAY;
            }
            WayIndexRecord wir = new WayIndexRecord(wayId);
            // Rebuilds the 4-byte position; the length cap on unsaved files keeps it below 2^31
            // for those files.
            wir.filePosition = ((wayIndexWriteBuf[3] & 0xFF) << 24) | ((wayIndexWriteBuf[4] & 0xFF) << 16) |
                            ((wayIndexWriteBuf[5] & 0xFF) << 8) | (wayIndexWriteBuf[6] & 0xFF);
            // For unsegmented Ways, the longitude field holds the unsaved file number.
            if (-128 == lat) {
                // stored in an unsegmented way file
                wir.storageFile = unsavedWayFileCache.get(lon);
            } else {
                // Tile Ways are found through the tile's writer queue, which still holds the file
                // name; latitude 45, longitude -122, typed gives slot 48658.
                final WayQueue queue = wayWriterQueues[((lat+90) * 360) + (lon+180) + (64800 * fileType)];
                if (queue != null) {
                    wir.storageFile = queue.wayFile;
                } else {
                    out.println(new java.util.Date().toString() + ": lost wayQueue for way#" + wayId + " lat=" + lat + " lon=" + lon + " fileType=" + fileType);
                }
            }
            // Null when the file could not be determined.
            return (wir.storageFile != null) ? wir : null;
        }

        /**
         * For Relations that represent a connected set of Ways, chain the member Ways together end-to-end
         * and queue the combined Ways for segmenting. Relations consisting only of Nodes are turned into
         * a single pseudo-Way through those Nodes.
         * @param wayType the WayType to assign to the generated Ways if they don't have one, or null
         * @throws IOException if there's a problem reading the local copy of the indexed set of Ways
         * @throws SAXException for issues with reading the indexed set of Nodes or queueing the Ways
         * @throws IllegalArgumentException if a member can't be decoded
         */
        private void convertRelationToWay(WayType wayType) throws IOException, SAXException, IllegalArgumentException {
            // Converts a Relation's member Ways into chained Ways, or its Node members into one
            // pseudo-Way, and queues the results for segmenting.
            if (isOnlyWays(relation)) {
                final int memberSize = relation.memberList.size();
                // group the member Ways by role
                final HashMap<String, ArrayBlockList<Way>> categorizer = new HashMap<String, ArrayBlockList<Way>>();
                // Starts at the member count and drops by one for each skipped member and each Way
                // read; anything left at the end triggers a warning.
                int numWays = memberSize;
                for (int i = 0; i < memberSize; i++) {
                    final Member member = relation.memberList.get(i);
                    if ("way".equals(member.type)) {
                        // Members with role road are left out of the chain.
                        if ("road".equals(member.role)) {
                            // skip it
                            numWays--;
                            continue;
                        }
                        // Blocks until the member Way is indexed or known to be missing; see
                        // getFileForIndexedWay.
                        final WayIndexRecord wayIndexRecord = getFileForIndexedWay((int)member.ref);
                        if (wayIndexRecord != null) {
                            // Each member is read through its own short-lived reader, which the
                            // finally block closes.
                            MultiBufferedRandomAccessFile in = null;
                            try {
                                in = new MultiBufferedRandomAccessFile(wayIndexRecord.storageFile, 4096, 1);
                                in.seek(wayIndexRecord.filePosition);
                                final Way way = Way.read(in);
                                // Ways are grouped by role, so outer, inner and other roles are
                                // chained separately.
                                ArrayBlockList<Way> waySorter = categorizer.get(member.role);
                                if (waySorter == null) {
                                    categorizer.put(member.role, waySorter = new ArrayBlockList<Way>(memberSize));
                                }
                                waySorter.add(way);
                            } catch (Exception e) {
                                // A member that cannot be read abandons the whole Relation.
                                out.println(new java.util.Date().toString() + ": unable to read Relation#" + relation.id + "'s member#" + (i + 1) + ':' + member.role +
                                            ": Way#" + wayIndexRecord.id + " from " +
                                            wayIndexRecord.storageFile +
                                            " @ " + wayIndexRecord.filePosition);
                                e.printStackTrace(out);
                                return;
                            } finally {
                                if (in != null) {
                                    in.close();
                                }
                            }
                        } else {
                            // A missing member is logged and skipped, which leaves numWays above
                            // zero.
                            out.println("Relation#" + relation.id + " member#" + (i + 1) + ':' + member.role +
                            " is reference to Way#" + (int)member.ref + " which does not exist");
                        }
                    } else if ("node".equals(member.type)) {
                        numWays--;
                        continue; // skip it
                    } else {
                        // Member types other than way and node, such as relation, abandon the
                        // conversion.
                        out.println("Relation#" + relation.id + " member#" + (i + 1) +
                                    ':' + member.role + " is " + member.type + '#' + member.ref +
                                    " which isn't supported for Relation decoding");
                        return;
                    }
                }
                for (Map.Entry<String, ArrayBlockList<Way>> waySorterEntry : categorizer.entrySet()) {
                    final ArrayBlockList<Way> waySorter = waySorterEntry.getValue();
                    // An empty group discards the whole Relation.
                    if (waySorter.size() == 0) {
                        out.println("   Relation#" + relation.id + ' ' + waySorterEntry.getKey() + " has zero decodable Ways, discarded");
                        return;
                    }
                    numWays -= waySorter.size();
                    // While at least two Ways remain in a group, builds one chain from index 0 and
                    // emits it. Ways are compared by exact end-point coordinates held as
                    // interleaved lat, lon pairs, so the last vertex of a 5-vertex Way is at
                    // indexes 8 and 9.
                    while (waySorter.size() > 1) {
                        // build the longest chain of connected Ways starting at index 0
                        int lastWayIndex = 0;
                        chainLoop:
                        for (int i = 1; i < waySorter.size(); i++) {
                            final Way previousWay = waySorter.get(i - 1);
                            final int previousEndIndex = (previousWay.numLatLonPairs - 1) << 1;
                            boolean linked = false;
                            // Searches the unchained Ways for one that starts where the previous
                            // one ends, and moves it into position i.
                            for (int j = i; j < waySorter.size(); j++) {
                                final Way possibleNextWay = waySorter.get(j);
                                final int possibleNextEndIndex = (possibleNextWay.numLatLonPairs - 1) << 1;
                                if ((previousWay.nodeLatLonList[previousEndIndex] == possibleNextWay.nodeLatLonList[0]) &&
                                        (previousWay.nodeLatLonList[previousEndIndex+1] == possibleNextWay.nodeLatLonList[1])) {
                                    if (j > i) {
                                        waySorter.remove(j);
                                        waySorter.add(i, possibleNextWay);
                                    }
                                    lastWayIndex = i;
                                    linked = true;
                                    break; // out of j loop
                                }
                                // A Way that ends there instead is reversed, then moved into
                                // place.
                                if ((previousWay.nodeLatLonList[previousEndIndex] == possibleNextWay.nodeLatLonList[possibleNextEndIndex]) &&
                                        (previousWay.nodeLatLonList[previousEndIndex+1] == possibleNextWay.nodeLatLonList[possibleNextEndIndex+1])) {
                                    possibleNextWay.reverseWay();
                                    if (j > i) {
                                        waySorter.remove(j);
                                        waySorter.add(i, possibleNextWay);
                                    }
                                    lastWayIndex = i;
                                    linked = true;
                                    break; // out of j loop
                                }
                            }
                            // If nothing continues forward, a Way ending where the first one
                            // starts is moved to the front, and the chain end index shifts by one.
                            if (!linked) {
                                // try to extend the chain backwards from its first Way
                                final Way firstWay = waySorter.get(0);
                                for (int j1 = i; j1 < waySorter.size(); j1++) {
                                    final Way possiblePreviousWay = waySorter.get(j1);
                                    final int possiblePreviousEndIndex = (possiblePreviousWay.numLatLonPairs - 1) << 1;
                                    if ((firstWay.nodeLatLonList[0] == possiblePreviousWay.nodeLatLonList[possiblePreviousEndIndex]) &&
                                            (firstWay.nodeLatLonList[1] == possiblePreviousWay.nodeLatLonList[possiblePreviousEndIndex+1])) {
                                        waySorter.remove(j1);
                                        waySorter.add(0, possiblePreviousWay);
                                        lastWayIndex++;
                                        linked = true;
                                        break;
                                    }
                                }
                                // With no link in either direction, the chain stops at
                                // lastWayIndex.
                                if (!linked) {
                                    out.println("discontiguous set of Ways in Relation#" + relation.id + ':' + waySorterEntry.getKey() +
                                                " at member#" + (i + 1) + " of " + waySorter.size());
                                    break chainLoop;
                                }
                            }
                        }
                        // A first Way that links to nothing is dropped; a group reduced to a
                        // single Way is never emitted.
                        if (lastWayIndex == 0) {
                            // nothing connects to the first Way, so drop it
                            waySorter.remove(0);
                        } else {
                            // Combined Ways get the negated Relation id, so Relation 42 gives Way
                            // -42. The writer therefore never indexes them, and the segmenter
                            // never copies them to the unsegmented file.
                            final Way uberWay = new Way();
                            uberWay.id = -relation.id; // make it different from regular Ways
                            uberWay.ensureElementHasTagArray();
                            int startPtIdx = 0;
                            for (int i = 0; i <= lastWayIndex; i++) {
                                final Way nextWay = waySorter.get(i);
                                // skip the first vertex of each following Way, which duplicates the previous end
                                for (int ptIdx = startPtIdx; ptIdx < (nextWay.numLatLonPairs << 1); ptIdx += 2) {
                                    uberWay.addLatLon(nextWay.nodeLatLonList[ptIdx], nextWay.nodeLatLonList[ptIdx+1]);
                                }
                                // After the first Way, each Way starts at its second vertex pair,
                                // so Ways of 3 and 4 vertices combine into 6.
                                startPtIdx = 2;
                            }
                            // Flags and all tags come from the Relation. The relation type slot 20
                            // is cleared, and the given type is used only if slot 1 is empty.
                            uberWay.flags = relation.flags;
                            System.arraycopy(relation.decodedtagArray, 0, uberWay.decodedtagArray, 0, OSMLayerEnum.ORDINAL_MAX);
                            uberWay.decodedtagArray[20] = null;
                            if (wayType != null && uberWay.decodedtagArray[1] == null) {
                                uberWay.decodedtagArray[1] = wayType;
                            }
                            numWaysFromRelations++;
                            queueWayForSegmenting(uberWay);
                            // Removes the chained Ways, indexes 0 through lastWayIndex, so the
                            // next pass chains the remainder.
                            waySorter.removeRange(0, lastWayIndex + 1);
                        }
                    }
                }
                // A remaining count means some members were not found or could not be read.
                if (numWays > 0) {
                    out.println("warning: couldn't read all Ways for relation#" + relation.id);
                }
            } else if (isOnlyNodes(relation)) {
                // Pseudo-Way through the Relation's child and this Nodes, in member order, with
                // the Relation's flags and a copy of its tags.
                final Way pseudoWay = new Way();
                pseudoWay.id = -relation.id; // make it different from regular Ways
                pseudoWay.flags = relation.flags;
                if (relation.decodedtagArray != null) {
                    pseudoWay.decodedtagArray = Arrays.copyOf(relation.decodedtagArray, relation.decodedtagArray.length);
                }
                for (Member member : relation.memberList) {
                    // a Node beyond the last one cached lies outside the box
                    if (member.ref > maxNodeId) {
                        continue;
                    }
                    try {
                        // locate the Node's position in the indexed node cache files
                        final int fileIdx = (int)((member.ref - 1) >>> MAX_NODE_ID_PER_FILE_BITPOS);
                        // Same cache lookup as for nd elements; padding entries mark Nodes outside
                        // the box, and those are skipped.
                        final MultiBufferedRandomAccessFile nodeCacheFile = nodeCacheFiles[fileIdx];
                        nodeCacheFile.seek((((member.ref - 1) & (MAX_NODE_ID_PER_FILE - 1)) << 3));
                        int lat = nodeCacheFile.readInt();
                        if (BAD_LAT != lat) {
                            pseudoWay.addLatLon(lat, nodeCacheFile.readNextInt());
                        }
                    } catch (Exception e2) {
                        throw new SAXException("unable to parse Relation node#" + relation.id, e2);
                    }
                }
                // Queued only when it has at least two vertices.
                if (pseudoWay.numLatLonPairs >= 2) {
                    queueWayForSegmenting(pseudoWay);
                }
            } else {
                // Mixed Relations, for example with Node members in other roles, are only logged.
                out.println(new java.util.Date().toString() + ": Relation#" + relation.id +
                            '(' + wayType + ")(" + ((null == relation.decodedtagArray) ? "???" : relation.decodedtagArray[20]) +
                            ") has Nodes as well as Ways, can't be converted");
            }
        }

        /**
         * Check to see if a given <code>Relation</code> is worth investigating for being turned into a 
         * <code>Way</code>, by virtue of its <code>Node</code> members all being labeled as
         * <code>admin_centre</code> or <code>label</code>, and not all members being Nodes.
         * @param relation the Relation to be checked
         * @return true if all Node members are labeled as admin_centre or label and not all members are Nodes, else false
         */
        private boolean isOnlyWays(Relation relation) {
            // An empty member list never qualifies.
            if (relation.memberList.size() == 0) {
                return false;
            }
            int numNodes = 0;
            for (int i = 0; i < relation.memberList.size(); i++) {
                Member member = relation.memberList.get(i);
                if ("way".equals(member.type)) {
                    continue;
                } else {
                    // A Node member passes only with role admin_centre or label; any other role
                    // rejects the Relation.
                    if ("node".equals(member.type)) {
                        numNodes++;
                        if ("admin_centre".equals(member.role) || "label".equals(member.role)) {
                            continue;
                        }
                        return false;
                    }
                }
            }
            // At least one member must not be a Node: one Way plus one label Node qualifies, while
            // a lone label Node does not.
            return numNodes < relation.memberList.size();
        }

        /**
         * Check to see if a given <code>Relation</code> is worth investigating for being turned into a 
         * <code>Way</code>, by virtue of only consisting of <code>Node</code> members labelled as 
         * <code>child</code> or <code>this</code>.
         * @param relation the Relation to be checked
         * @return true if all members are Nodes labeled as child or this, else false
         */
        private boolean isOnlyNodes(Relation relation) {
            // Every member must be a Node with role child or this; the first member that is not
            // ends the check with false.
            if (relation.memberList.size() == 0) {
                return false;
            }
            for (int i = 0; i < relation.memberList.size(); i++) {
                Member member = relation.memberList.get(i);
                if ("node".equals(member.type)) {
                    if ("child".equals(member.role) || "this".equals(member.role)) {
                        continue;
                    }
                    return false;
                }
                return false;
            }
            return true;
        }

        /**
         * Returns the N or S directory for a latitude already floored to whole degrees, creating
         * it on first use; -34000000 gives S34 and 45000000 gives N45. Results are cached by
         * latitude plus 90.
         */
        final File getLatitudeDirectory(int latitude) throws IOException {
            File answer;
            final int dirIdx = Math.min(((latitude + (90 * I_MILLION_DEGREES)) / I_MILLION_DEGREES), latitudeDirectoryCache.length - 1);
            if ((answer = latitudeDirectoryCache[dirIdx]) == null) {
                if (latitude < 0) {
                    answer = latitudeDirectoryCache[dirIdx] = new File(tileRootDirectory, "S" + (-latitude / I_MILLION_DEGREES));
                } else {
                    answer = latitudeDirectoryCache[dirIdx] = new File(tileRootDirectory, "N" + (latitude / I_MILLION_DEGREES));
                }
                // A failed creation is not cached, so the next call tries again.
                if ((!answer.exists() && !answer.mkdirs())) {
                    latitudeDirectoryCache[dirIdx] = null; // be sure not to cache the bad result
                    throw new IOException("unable to create latitude subdirectory " + answer.getAbsolutePath());
                }
            }
            return answer;
        }

        @Override
        public void endDocument() throws SAXException {
            // Signals the end of input to the worker threads, writes the optional regions file and
            // gives the way writer up to 10 seconds. It then writes the changeset record, closes
            // the pipe and writes the unsupported-tag report.
            try {
                final Thread lclWayWriterThread = wayWriterThread;
                if (null != lclWayWriterThread) {
                    // waysDone is set while holding the writer thread's monitor, and that monitor
                    // is then notified.
                    synchronized (lclWayWriterThread) {
                        waysDone = true;
                        lclWayWriterThread.notifyAll();
                    }
                }
                
                // The relation writer finishes once its queue drains.
                relationsDone = true;

                if (collectBoundingBoxes != null) {
                    // Sorting in BBox order means each box's name prefix comes from the boxes
                    // before it.
                    Collections.sort(collectBoundingBoxes);
                    String[] nameHierarchy = new String[5]; // one name per administrative depth
                    if (collectBoundingBoxes.size() > 0) {
                        PrintWriter pw = new PrintWriter(
                                new OutputStreamWriter(new BufferedOutputStream(
                                        new FileOutputStream(new File(tileTmpDirectory, "regions.properties")), 65536), Message.UTF8), false);
                        for (BBox bBox : collectBoundingBoxes) {
                            // Depth is the admin level's distance from BDY_ADMIN_1, and a depth of
                            // 0 to 4 indexes the five name slots. Deeper names are cleared and
                            // shallower ones printed as a prefix, such as Country>State> followed
                            // by the box.
                            int depth = bBox.wayType.ordinal() - WayType.BDY_ADMIN_1.ordinal();
                            // invalidate any of deeper value
                            nameHierarchy[depth] = bBox.name;
                            for (int i = depth + 1; i < nameHierarchy.length; i++) {
                                nameHierarchy[i] = null;
                            }
                            for (int i = 0; i < depth; i++) {
                                if (nameHierarchy[i] != null) {
                                    pw.print(nameHierarchy[i]);
                                    pw.print('>');
                                }
                            }
                            pw.println(bBox.toString());
                        }
                        pw.close();
                    }
                }
                if (null != lclWayWriterThread) {
                    if (lclWayWriterThread.isAlive()) {
                        try {
                            out.println(new java.util.Date().toString() + ": endDocument(): stalling for wayWriterThread to complete");
                            if (listener != null) {
                                listener.updateMessage("stalling for wayWriterThread to complete");
                            }
                            // Waits once, for at most 10 seconds; parseXml later calls
                            // waitOnRunningThreads, which waits until the threads end.
                            lclWayWriterThread.join(10000);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }

                out.println(new java.util.Date().toString() + ": free space on " + tileRootDirectory.getAbsolutePath() + " is " + tileRootDirectory.getUsableSpace() / 1024L + 'K');
                if (!tileRootDirectory.equals(tileTmpDirectory)) {
                    out.println(new java.util.Date().toString() + ": free space on " + tileTmpDirectory.getAbsolutePath() + " is " + tileTmpDirectory.getUsableSpace() / 1024L + 'K');
                }

                NonshareableBufferedDataOutputStream dos = null;
                try {
                    // The changeset file goes in the tile root, with structure version 2.
                    dos = new NonshareableBufferedDataOutputStream(new FileOutputStream(new File(tileRootDirectory, "changeset")), 1024 * 8);
                    changeSet.yaacStructureVersion = 2;
                    changeSet.write(dos);
                } finally {
                    if (null != dos) {
                        dos.close();
                    }
                }

                // The reading end of the pipe is closed here, at the end of parsing.
                pIn.close();
                pIn = null;

                if ((unsupportedTagKeys != null) && (unsupportedTagKeys.size() > 0)) {
                    // Writes one line per unsupported key, followed by the first three ints of its
                    // array, separated by tabs.
                    PrintStream ps = new PrintStream(new NonshareableBufferedOutputStream(new FileOutputStream(new File(tileTmpDirectory, "unsupportedTags.txt")),
                                                                                          16384), false, "UTF-8");
                    for (Map.Entry<String, int[]> entry : unsupportedTagKeys.entrySet()) {
                        ps.print(entry.getKey());
                        for (int i = 0; i < 3; i++) {
                            ps.print('\t');
                            ps.print(entry.getValue()[i]);
                        }
                        ps.println();
                    }
                    ps.close();
                }
            } catch (IOException ioe) {
                // Any IO failure here becomes a SAXException.
                throw new SAXException("unable to flush Ways to files", ioe);
            }
        }

        /**
         * Sends the file name, the counts and the percentage of compressed input read to the
         * listener, if there is one.
         */
        private void updateMessage(String countString) {
            if (null != listener) {
                final double percent = (100D * cIn.getByteCount()) / inputStreamLength;
                listener.updateStatus(filename + ", " + countString, percent);
            }
        }

        /**
         * Builds the count summary used in status and log lines: nodes seen, in the box and saved;
         * ways, nd references, removed vertices and tile writes; an optional box count; relations
         * and the Ways made from them; tags and changesets.
         */
        String generateCountString() {
            StringBuilder b = new StringBuilder(160).append(numNodes).append('(').append(numInRangeNodes).append(")node(").append(numSavedNodes).append("sn) ").
                append(numWays).append("way(").append(numNds).append("nd-").append(numWayRemovedVertices).append("rv,").append(numTileWays).append("tw");
            if (null != collectBoundingBoxes) {
                b.append(',').append(collectBoundingBoxes.size()).append('b');
            }
            b.append(") ").append(numRelations).append("rel(").append(numWaysFromRelations).append("w) ").
              append(numTags).append("tag ").append(numChangesets).append("chngset");
            return b.toString();
        }

        /**
         * Closes and nulls every node cache reader, the sequential cache file and both way-index
         * handles; each is checked for null, so a second call does nothing.
         */
        public void close() throws IOException {
            if (null != nodeCacheFiles) {
                for (int i = 0; i < nodeCacheFiles.length; i++) {
                    if (nodeCacheFiles[i] != null) {
                        out.println(new java.util.Date().toString() + " #" + (i + 1) + ": " + nodeCacheFiles[i].toString());
                        nodeCacheFiles[i].close();
                        nodeCacheFiles[i] = null;
                    }
                }
                nodeCacheFiles = null;
            }
            if (null != seqNodeCacheBufFile) {
                seqNodeCacheBufFile.close();
                seqNodeCacheBufFile = null;
            }
            if (wayIndex != null) {
                wayIndex.close();
                wayIndex = null;
            }
            if (roWayIndex != null) {
                roWayIndex.close();
                roWayIndex = null;
            }
        }
    }

    /**
     * Generate the longitude-name portion of the downloaded-tile or local-tile file name.
     *
     * @param longitude the integer (times one million) representation of the longitude
     * @param suffix the file-type for this record
     * @return the "W" or "E" plus longitude whole-degrees portion of the file name
     */
    static String getLongitudeName(int longitude, String suffix) {
        // Whole degrees come from integer division of the magnitude, so -122000000 gives W122 and
        // 0 gives E0; callers pass values already on whole degrees.
        if (longitude < 0) {
            return "W" + (-longitude / I_MILLION_DEGREES) + suffix;
        } else {
            return "E" + (longitude / I_MILLION_DEGREES) + suffix;
        }
    }

    /**
     * Download precompiled tile files from the tile server in a background thread, either for the area
     * around a given position or, when refreshing, for the extent of the tiles already stored locally.
     *
     * @param copiedServerChangeSet the server's changeset record, saved locally after the download
     * @param showProgressDialog true if we should show a progress dialog
     * @param tileDownloadParams see GuiIfc.TileDownloadParams
     */
    public static void loadPrecompiledTiles(final ChangeSet copiedServerChangeSet, final boolean showProgressDialog,
                                            final GuiIfc.TileDownloadParams tileDownloadParams) {
        // Picks the tile range and downloads it on a daemon thread. The ranges are half-open: rows
        // from minLat up to but not including maxLat, and columns from minLon up to but not
        // including maxLon.
        int minLat, maxLat;
        int minLon, maxLon;
        // The radius in km is converted to degrees of latitude. The longitude span is that
        // divided by the cosine of the latitude, as a degree of longitude shrinks toward the poles.
        final double deltaLat = DistanceUnit.DEG_LAT.from(DistanceUnit.KM) * tileDownloadParams.radius;

        // Refresh mode derives the range from what is on disk: first the latitude directories,
        // then, within those rows, the first and last longitudes that have a .ways tile.
        if (tileDownloadParams.refresh) {
            // find the southernmost and northernmost latitude directories that exist
            final String rootTilePath = YAAC.getProps().getProperty("osmtiledir");
            final File tileDir = new File(rootTilePath);
            int tmpLat;
            latSearch:
                for (tmpLat = -90; tmpLat < 90; tmpLat++) {
                    // Names follow the tile layout, so -34 is S34 and 45 is N45.
                    File latDir = new File(tileDir, (tmpLat < 0) ? ("S" + -tmpLat) : ("N" + tmpLat));
                    if (latDir.exists()) {
                        break latSearch;
                    }
                }
            minLat = tmpLat;
            // Searches down from 90 for the northernmost directory, stopping at minLat.
            for (tmpLat = 90; tmpLat > minLat; tmpLat--) {
                File latDir = new File(tileDir, (tmpLat < 0) ? ("S" + -tmpLat) : ("N" + tmpLat));
                if (latDir.exists()) {
                    break;
                }
            }
            // The loops below stop before maxLat, so it is one past the northernmost row.
            maxLat = tmpLat + 1;
            // then find the westernmost and easternmost longitudes having any tile files
            int tmpLon;
            lonSearch:
                for (tmpLon = -180; tmpLon < 180; tmpLon++) {
                    // Checks every row in the range for a .ways file at this longitude.
                    for (tmpLat = minLat; tmpLat < maxLat; tmpLat++) {
                        File lonFile = new File(tileDir, (((tmpLat < 0) ? ("S" + -tmpLat) : ("N" + tmpLat)) +
                                File.separatorChar + ((tmpLon < 0) ? ("W" + -tmpLon) : ("E" + tmpLon)) + ".ways"));
                        if (lonFile.exists()) {
                            break lonSearch;
                        }
                    }
                }
            minLon = tmpLon;
            maxLonSearch:
                for (tmpLon = 180; tmpLon > minLon; tmpLon--) {
                    for (tmpLat = minLat; tmpLat < maxLat; tmpLat++) {
                        File lonFile = new File(tileDir, (((tmpLat < 0) ? ("S" + -tmpLat) : ("N" + tmpLat)) +
                                File.separatorChar + ((tmpLon < 0) ? ("W" + -tmpLon) : ("E" + tmpLon)) + ".ways"));
                        if (lonFile.exists()) {
                            break maxLonSearch;
                        }
                    }
                }
            // The download loops stop before maxLon, so it is one past the easternmost column.
            maxLon = tmpLon + 1;
        } else {
            // Range around a point: latitude 45 with deltaLat 0.9 gives rows 44 and 45, from floor
            // 44.1 and ceil 45.9. deltaLon is then 0.9 / cos 45, about 1.27, so longitude -122.3
            // gives columns -124 to -122. Results are clamped to the valid ranges.
            minLat = (int)Math.max(Math.floor(tileDownloadParams.lat - deltaLat), -90D);
            maxLat = (int)Math.min(Math.ceil(tileDownloadParams.lat + deltaLat), 90D);
            final double deltaLon = deltaLat / Math.cos(Math.toRadians(tileDownloadParams.lat));
            minLon = (int)Math.max(Math.floor(tileDownloadParams.lon - deltaLon), -180D);
            maxLon = (int)Math.min(Math.ceil(tileDownloadParams.lon + deltaLon), 180D);
        }

        // download in the background
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                // The progress reporter exists only when showProgressDialog is true, and every use
                // checks it for null.
                StatusListener pd = null;
                if (showProgressDialog) {
                    pd = YAAC.getGui().createProgressReporter(YAAC.getMsg("menu.File.OSM.DownloadTiles.downloading"), false);
                }
                try {
                    final String rootTilePath = YAAC.getProps().getProperty("osmtiledir");
                    final File tileDir = new File(rootTilePath);
                    // Each tile adds an equal share of progress; 2 rows by 3 columns add about
                    // 16.7 percent each.
                    final double tileStep = 100D / ((maxLat - minLat) * (maxLon - minLon));
                    double progress = 0D;
                    TileDownloadStatistics tds = new TileDownloadStatistics();
                    // Filtered downloads start the counters at zero instead of -1, which makes
                    // downloadTileFile's message include record counts.
                    if (tileDownloadParams.filterTypes != null) {
                        tds.numNodesRead = 0L;
                        tds.numNodesWritten = 0L;
                        tds.numWaysRead = 0;
                        tds.numWaysWritten = 0;
                    }
                    // The tile host comes from the osm.tile.host property; it is resolved once and
                    // the address is reused for every tile.
                    final InetAddress hostAddress = InetAddress.getByName(System.getProperty("osm.tile.host", "tiles.example"));
                    final String hostIpAddress = hostAddress.getHostAddress();
                    // Untyped Way tiles are fetched only when the main map shows unlabeled Ways;
                    // otherwise any local copy is deleted.
                    final boolean showUnlabeledWays = YAAC.getGui().getMainMap().isShowUnlabeledWays();
                    for (int bLat = minLat; bLat < maxLat; bLat++) {
                        for (int bLon = minLon; bLon < maxLon; bLon++) {
                            try {
                                // Each tile fetches Nodes, then Ways, then optionally untyped
                                // Ways. An IOException for a tile is printed, and the loop goes on
                                // with the next tile.
                                downloadTileFile(hostIpAddress, tileDir, bLat, bLon, ".nodes", pd, tds, tileDownloadParams.refresh, tileDownloadParams.filterTypes);
                                downloadTileFile(hostIpAddress, tileDir, bLat, bLon, ".ways", pd, tds, tileDownloadParams.refresh, tileDownloadParams.filterTypes);

                                if (showUnlabeledWays) {
                                    downloadTileFile(hostIpAddress, tileDir, bLat, bLon, ".sways", pd, tds, tileDownloadParams.refresh, tileDownloadParams.filterTypes);
                                } else {
                                    // remove any previously downloaded unlabeled-way tile
                                    File oldFile = new File(tileDir, (bLat < 0 ? ("S" + -bLat) : ("N" + bLat)) + '/' + (bLon < 0 ? ("W" + -bLon) : ("E" + bLon)) + ".sways");
                                    if (oldFile.exists()) {
                                        oldFile.delete();
                                    }
                                }
                            } catch (IOException ioe1) {
                                ioe1.printStackTrace();
                            }
                            if (pd != null) {
                                pd.updateProgress(progress);
                            }
                            progress += tileStep;
                        }
                    }
                    if (pd != null) {
                        pd.updateMessage("changeset");
                    }
                    // record the server's changeset locally
                    NonshareableBufferedDataOutputStream dos = null;
                    try {
                        final File localChangeSetFile = new File(tileDir, "changeset");
                        // Written after every tile has been tried, overwriting the local file.
                        dos = new NonshareableBufferedDataOutputStream(new FileOutputStream(localChangeSetFile, false), 1024 * 1);
                        copiedServerChangeSet.write(dos);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (dos != null) {
                            dos.close();
                        }
                    }
                } catch (UserAbort abort) {
                    // A user abort and any other failure are reported through the progress
                    // reporter, which is then marked complete.
                    ErrorLogger.reportError(pd, YAAC.getMsg("menu.File.OSM.DownloadTiles.abort"));
                } catch (Exception e) {
                    ErrorLogger.reportError(pd, e, YAAC.getMsg("menu.File.OSM.DownloadTiles.downloadException"));
                }
                if (pd != null) {
                    pd.setOperationComplete();
                }
            }
        }, "OSM Tile Copier");
        // Daemon status means the download does not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Statistics collected while downloading tile files.
     */
    public static class TileDownloadStatistics {
        /** total number of compressed bytes received */
        public long numBytesTransferred;
        /** total transfer time in milliseconds, starting at 1 to avoid dividing by zero */
        public long totalTransferTime = 1L;
        /** number of Ways read, or -1 if the download isn't filtered */
        public int numWaysRead = -1;
        /** number of Nodes read, or -1 if the download isn't filtered */
        public long numNodesRead = -1L;
        /** number of Ways written, or -1 if the download isn't filtered */
        public int numWaysWritten = -1;
        /** number of Nodes written, or -1 if the download isn't filtered */
        public long numNodesWritten = -1L;
    }
    
    /**
     * Download a single tile file.
     * 
     * @param hostIpAddress the address of the tile server
     * @param tileDir top-level "tile root" directory, holding the N&lt;whole-degrees&gt; or S&lt;whole-degrees&gt;
     *  subdirectory for this tile file's destination
     * @param bLat the southern whole-degrees latitude boundary for this tile file
     * @param bLon the western whole-degrees longitude boundary for this tile file
     * @param suffix the file-type for this record
     * @param pd progress dialog to be updated, or null
     * @param statistics an object to receive statistics about the download -- must be non-null
     * @param refreshExisting true if only tile files that already exist locally should be downloaded
     * @param recordFilter a <code>VisibleCtls</code> object used to select a subset of a given Tile, or null if selection isn't called for.
     * @return true if the file was downloaded, false if there isn't new stuff or there's an error (which gets reported appropriately)
     * @throws IOException if the connection fails or server not listening for connections, or any of the local file I/O fails
     */
    @SuppressWarnings("unchecked")
    public static boolean downloadTileFile(final String hostIpAddress, final File tileDir, final int bLat,
                                           final int bLon, final String suffix, final StatusListener pd,
                                           final TileDownloadStatistics statistics, boolean refreshExisting, final VisibleCtls recordFilter)
    throws IOException {
        // Builds the server path from the tile's edges; latitude 45, longitude -122 and .ways give
        // N45/W122.ways.gz.
        final String latDirName, fileName;
        fileName = (latDirName = (bLat < 0 ? ("S" + -bLat) : ("N" + bLat)))
        + '/' + (bLon < 0 ? ("W" + -bLon) : ("E" + bLon)) + suffix + ".gz";
        final File latDir = new File(tileDir, latDirName);
        // Refresh mode fetches only tiles whose uncompressed file already exists locally.
        if (refreshExisting) {
            if (!latDir.exists()) {
                return false;
            }
            final File lonFile = new File(latDir, (bLon < 0 ? ("W" + -bLon) : ("E" + bLon)) + suffix);
            if (!lonFile.exists()) {
                return false;
            }
        }
        if (pd != null) {
            // The rate is bytes per millisecond so far, which equals kilobytes per second; the
            // transfer time starts at 1, so this never divides by zero.
            pd.updateMessage(fileName + " (" + ((float)statistics.numBytesTransferred) / ((float)statistics.totalTransferTime)
                             + "Kb/sec)" +
                             ((-1 == statistics.numWaysRead) ? "" : (" " + statistics.numWaysWritten + " of " + statistics.numWaysRead + " ways, " +
                                                                 statistics.numNodesWritten + " of " + statistics.numNodesRead + " nodes")));
        }
        // The dated.tile.dir property selects the server directory, tiledir by default; the port
        // comes from osm.tile.port, default 80.
        String webTileDir = System.getProperty("dated.tile.dir");
        if (webTileDir == null) {
            webTileDir = "tiledir";
        }
        final URL serverURL = new URL("http", hostIpAddress, Integer.getInteger("osm.tile.port", 80), "/osm/" + webTileDir + '/' + fileName);
        long startTime = System.currentTimeMillis();
        HttpURLConnection conn = (HttpURLConnection)serverURL.openConnection();
        conn.setRequestProperty("User-Agent", CoreProvider.getInstance().getUserAgent());
        // Asking for the response code sends the request. A 200 downloads the tile, a 404 removes
        // any stale local tile, and any other code is reported.
        final int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            final int expectedSize;
            // The content length may be -1 when unknown, which turns off the size check below.
            expectedSize = conn.getContentLength();
            if ((!latDir.exists()) && !latDir.mkdirs()) {
                throw new IOException("unable to create tile latitude subdirectory " + latDirName);
            }
            final File lonFile = new File(latDir, (bLon < 0 ? ("W" + -bLon) : ("E" + bLon)) + suffix);
            NonshareableBufferedDataOutputStream bos = null;
            NonshareableCountingBufferedDataInputStream cin = null;
            NonshareableBufferedDataInputStream is = null;
            final long endTime;
            try {
                // The counting stream sits under the gzip decoder, so it counts compressed bytes
                // as they are received.
                cin = new NonshareableCountingBufferedDataInputStream(conn.getInputStream(), 1024 * 64);
                is = new NonshareableBufferedDataInputStream(new GZIPInputStream(cin), 1024 * 64);
                try {
                    bos = new NonshareableBufferedDataOutputStream(new FileOutputStream(lonFile, false), 1024 * 128);
                    // Without a filter, the decompressed bytes are copied one by one through
                    // buffered streams.
                    if (recordFilter == null) {
                        // copy the file unchanged
                        int b;
                        while ((b = is.read()) > -1) {
                            bos.write(b);
                        }
                    } else {
                        // The filter is applied to way types only if it contains
                        // WayType.HWY_MOTORWAY, and to amenity types only if it contains
                        // AmenityType.user_defined.
                        boolean filteringWayType = recordFilter.containsEnum(WayType.HWY_MOTORWAY);
                        boolean filteringAmenityType = recordFilter.containsEnum(AmenityType.user_defined);
                        if (".nodes".equals(suffix)) {
                            final Node node = new Node();
                            node.ensureElementHasTagArray();
                            // One Node object is reread for each record, and available() reaching
                            // zero ends the loop.
                            while (is.available() > 0) {
                                node.reread(is);
                                statistics.numNodesRead++;
                                boolean reject = false;
                                if (filteringAmenityType) {
                                    final AmenityType amenityType;
                                    // A Node is rejected when its amenity or way type is present
                                    // and not visible under the filter.
                                    if (((amenityType = (AmenityType)node.decodedtagArray[19]) != null) && !recordFilter.isVisible(amenityType)) {
                                        reject = true;
                                    }
                                }
                                if (filteringWayType) {
                                    final WayType wayType;
                                    if (((wayType = (WayType)node.decodedtagArray[1]) != null) && !recordFilter.isVisible(wayType)) {
                                        reject = true;
                                    }
                                }
                                if (!reject) {
                                    node.write(bos);
                                    statistics.numNodesWritten++;
                                }
                            }
                        } else {
                            // Ways are filtered the same way, except that an untyped Way is
                            // rejected whenever way types are filtered.
                            final Way way = new Way();
                            way.ensureElementHasTagArray();
                            while (is.available() > 0) {
                                way.reread(is);
                                statistics.numWaysRead++;
                                boolean reject = false;
                                if (filteringAmenityType) {
                                    final AmenityType amenityType;
                                    if (((amenityType = (AmenityType)way.decodedtagArray[19]) != null) && !recordFilter.isVisible(amenityType)) {
                                        reject = true;
                                    }
                                }
                                if (filteringWayType) {
                                    final WayType wayType;
                                    if (((wayType = (WayType)way.decodedtagArray[1]) != null)) {
                                        if (!recordFilter.isVisible(wayType)) {
                                            reject = true;
                                        }
                                    } else {
                                        // untyped Ways are dropped when filtering by WayType
                                        reject = true;
                                    }
                                }
                                if (!reject) {
                                    way.write(bos);
                                    statistics.numWaysWritten++;
                                }
                            }
                        }
                    }
                } catch (EOFException ignored) {
                } finally {
                    // An EOFException ends the copy and keeps the bytes already written; the end
                    // time is taken before the output file is closed.
                    endTime = System.currentTimeMillis();
                    if (bos != null) {
                        bos.close();
                    }
                }
            } finally {
                // Only the outermost stream that was built is closed: the decompressing one if it
                // exists, otherwise the counting one.
                if (is != null) {
                    is.close();
                } else if (cin != null) {
                    cin.close();
                }
            }
            // Compares the compressed bytes received with the advertised length. Without a dialog,
            // a mismatch is reported and the tile still counts. With a dialog, answer 0 returns
            // false, 1 continues, and any other answer returns true without updating the
            // statistics.
            final long actualSize = cin.getByteCount();
            if ((actualSize != expectedSize) && (-1 != expectedSize)) {
                if (pd == null) {
                    ErrorLogger.reportError(YAAC.getGui(), MessageFormat.format(YAAC.getMsg("prompt.WrongFileSize"), actualSize, fileName, expectedSize));
                } else {
                    final int response = YAAC.getGui().showGenericConfirmDialog("menu.File.OSM.DownloadTiles.downloadException", MessageFormat.format(YAAC.getMsg("prompt.WrongFileSize"), actualSize, fileName, expectedSize));
                    switch (response) {
                    case 0:
                        return false;

                    case 1:
                        // keep going
                        break;

                    default:
                        return true;
                    }
                }
            }
            // The statistics grow by the compressed byte count and by the elapsed milliseconds.
            statistics.numBytesTransferred += actualSize;
            statistics.totalTransferTime += (endTime - startTime);
            conn.disconnect();
            return true;
        } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
            // tile file not on server, so remove any stale local copy
            if (latDir.exists()) {
                // A local tile that is missing on the server is deleted, and a failed delete is
                // printed to standard output.
                final File lonFile = new File(latDir, (bLon < 0 ? ("W" + -bLon) : ("E" + bLon)) + suffix);
                if (lonFile.exists()) {
                    if (!lonFile.delete()) {
                        System.out.println(new java.util.Date().toString() + ": unable to delete tile file " + lonFile.getAbsolutePath());
                    }
                }
            }
            conn.disconnect();
            return false;
        } else {
            // Other response codes are reported with the code and the file name.
            ErrorLogger.reportError(pd, MessageFormat.format(YAAC.getMsg("menu.File.OSM.DownloadTiles.downloadError"), responseCode, fileName));
            conn.disconnect();
            return false;
        }
    }
}
