/*
 * Provides an OpenMap layer on which the user draws rectangles, circles, text labels and polylines
 * over the map, selects and deletes them, and saves or loads them. When the draw mouse mode is
 * active, mouse events arrive through the MapMouseListener methods, and keys arrive through the
 * KeyListener methods; the mode field decides what each event does. A shape in progress or
 * selected is held in currentGraphic or currentDrawable, finished OpenMap graphics go into
 * sortOMList and polylines into sortDrawableList, and paint renders both lists followed by the
 * current item. Line color, transparency, width and dash style are shared settings given to new
 * shapes and to the selected one. Drawings are kept in a binary ovr format through save and load,
 * and can also be exchanged as CSV, GPX (import only) or KML through the dialogs in loadDrawing
 * and saveDrawing.
 */
package org.belbera.yaac.gui.drawlayer;

import com.bbn.openmap.Layer;
import com.bbn.openmap.MouseDelegator;
import com.bbn.openmap.event.MapMouseListener;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.event.SelectMouseMode;
import com.bbn.openmap.omGraphics.OMCircle;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.omGraphics.OMRect;
import com.bbn.openmap.omGraphics.OMText;
import com.bbn.openmap.omGraphics.OMTextLabeler;
import com.bbn.openmap.proj.Length;
import com.bbn.openmap.proj.Projection;
import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringBufferInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.gui.CommonCustomRendererConstants;
import org.belbera.yaac.gui.GeographicalMap;
import org.belbera.yaac.gui.MainGui;
import org.belbera.yaac.io.NonshareableBufferedDataInputStream;
import org.belbera.yaac.io.NonshareableBufferedOutputStream;
import org.belbera.yaac.io.NonshareableDataInputStream;
import org.belbera.yaac.os.OSAdapter;
import org.belbera.yaac.pluginapi.AbstractMenuAction;
import org.belbera.yaac.util.LatLongDistance;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The layer is its own mouse, key and component listener; the constructor registers only the
 * component listener itself.
 */
public class DrawLayer extends Layer
		implements MapMouseListener, KeyListener, ComponentListener, CommonCustomRendererConstants {
	/**
	 * This one ID is used both for DRAW_MODE and in getMouseModeServiceList, so the MouseDelegator
	 * routes events of that mode to this layer.
	 */
	public static final String DRAW_MOUSE_MODE_NAME = "YAAC_DrawMode";

	private static final String[] DRAW_MOUSE_MODE = { DRAW_MOUSE_MODE_NAME };

	/**
	 * Static, so every DrawLayer registers and activates the same SelectMouseMode instance.
	 */
	private static final SelectMouseMode DRAW_MODE;

	static {
		DRAW_MODE = new SelectMouseMode(DRAW_MOUSE_MODE_NAME, true);
		DRAW_MODE.setPrettyName(DRAW_MOUSE_MODE_NAME);
	}

	/**
	 * Used to reach the map panel's pan and zoom actions and to hide the draw toolbar.
	 */
	final GeographicalMap geoMap;

	/**
	 * The current tool; setMode flushes the state of the previous tool before changing it, and
	 * NONE hands the mouse back to the gestures mode.
	 */
	private transient DrawMode mode = DrawMode.NONE;

	/**
	 * Anchor of a rectangle or circle drag, in degrees, taken from the projection's inverse of the
	 * press point.
	 */
	private transient double startLat = 0., startLon = 0.;

	private final MouseDelegator mouseDelegator;

	/**
	 * The rectangle or circle being dragged, the text label being typed, or the selected OpenMap
	 * graphic; null when there is none. While drawing it is outside sortOMList; when selected it
	 * is an element of that list.
	 */
	private transient OMGraphic currentGraphic = null;

	/**
	 * The polyline being built or the selected drawable; null when there is none.
	 */
	private transient AbstractDrawable currentDrawable = null;

	/**
	 * True when the last vertex of the current polyline is a committed click; false when it is a
	 * temporary rubber-band vertex that mouseMoved keeps under the pointer. Every vertex removal
	 * checks it before deciding how many vertices to drop.
	 */
	private transient boolean storedLastPoint = false;

	/**
	 * Finished rectangles, circles and text labels plus anything passed to addGraphicList,
	 * painted, hit-tested and saved in list order.
	 */
	private ArrayList<OMGraphic> sortOMList = new ArrayList<OMGraphic>();

	/**
	 * Finished polylines, painted after all OpenMap graphics and saved after them.
	 */
	private ArrayList<AbstractDrawable> sortDrawableList = new ArrayList<AbstractDrawable>();

	/**
	 * Width in pixels that recalcLineStroke applies to the 1-pixel template stroke.
	 */
	private transient float defaultLineWidthPixels = 10.0f;

	/**
	 * Insertion index into the current label's text, kept between 0 and the text length by the key
	 * handlers.
	 */
	private transient int cursorPos = 0;

	/**
	 * Alpha value 0 to 255 merged into every color set through setLineColor; the default of 128
	 * matches the 0x80 alpha of the initial lineColor.
	 */
	private transient int transparency = 128;

	/**
	 * The four templates are 1 pixel wide and their dash lengths are in pixels; recalcLineStroke
	 * multiplies them by the chosen width.
	 */
	static final BasicStroke SOLID_1PX_LINE = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);

	static final BasicStroke DASHED_1PX_LINE = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1,
			new float[] { 4, 1 }, 0);

	static final BasicStroke DOTTED_1PX_LINE = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1,
			new float[] { 1, 1 }, 0);

	static final BasicStroke DOT_DASHED_1PX_LINE = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1,
			new float[] { 1, 1, 4, 1 }, 0);

	/**
	 * STROKES and STROKE_NAMES are parallel: the name at index i labels the stroke at index i,
	 * which loadKML relies on when it maps a dashstyle name to a stroke.
	 */
	static final BasicStroke[] STROKES = { SOLID_1PX_LINE, DASHED_1PX_LINE, DOTTED_1PX_LINE, DOT_DASHED_1PX_LINE };

	static final String[] STROKE_NAMES = { "solid", "dash", "dot", "dashdot" };

	/**
	 * Milliseconds between color toggles of a selected item.
	 */
	private static final int BLINK_RATE = 500;

	private transient BasicStroke defaultLineStroke1Pixel = SOLID_1PX_LINE;

	/**
	 * The template scaled to the current width; this is the stroke given to new shapes and to the
	 * selected item.
	 */
	private transient BasicStroke lineStrokeCurWidth;

	private transient String lineStrokeType = STROKE_NAMES[0];

	/**
	 * Current drawing color, alpha included.
	 */
	private transient Color lineColor = new Color(200, 200, 0, 0x80);

	/**
	 * The real color of the selected item while its blink timer alternates it with BRIGHTER_RED;
	 * it is written back on deselection, on mode change and before saving.
	 */
	private transient Color savedSelectedLineColor = null;

	/**
	 * recalcLineStroke must run here because lineStrokeCurWidth starts out null and every new
	 * shape takes it; the layer is non-opaque so the map beneath stays visible.
	 */
	public DrawLayer(final GeographicalMap geoMap, final MouseDelegator mouseDelegator) {
		setName("DrawLayer");
		this.mouseDelegator = mouseDelegator;
		this.geoMap = geoMap;
		recalcLineStroke();

		setFocusable(true);
		setVisible(true);
		setOpaque(false);

		addComponentListener(this);
	}

	/**
	 * Adds the shared DRAW_MODE to the given delegator, which need not be the one stored by the
	 * constructor.
	 */
	public void registerMouseMode(final MouseDelegator mouseDelegator) {
		mouseDelegator.addMouseMode(DRAW_MODE);
	}

	/**
	 * The DrawLayer acts as its own MapMouseListener
	 *
	 * @return this layer
	 */
	@Override
	public MapMouseListener getMapMouseListener() {
		return this;
	}

	/**
	 * Required by the MapMouseListener interface so that the MouseDelegator knows
	 * how to delegate.
	 *
	 * @return the IDs of the mouse modes this layer works with
	 */
	@Override
	public String[] getMouseModeServiceList() {
		// return all the MouseModeIDs that we want to work with this
		return DRAW_MOUSE_MODE;
	}

	public Color getLineColor() {
		return lineColor;
	}

	/**
	 * Keeps only the RGB of the argument and uses the transparency field as alpha, so the caller's
	 * alpha is ignored: with transparency 128, a color of 0xFFFF0000 becomes 0x80FF0000. The
	 * result also restyles the selected graphic or drawable and becomes its saved color, so
	 * blinking ends on the new color.
	 */
	public void setLineColor(final Color lineColor) {
		this.lineColor = new Color((lineColor.getRGB() & 0x00FFFFFF) | (transparency << 24), true);
		if (null != currentGraphic) {
			currentGraphic.setLinePaint(this.lineColor);
			savedSelectedLineColor = this.lineColor;
			repaint();
		} else if (null != currentDrawable) {
			currentDrawable.setLineColor(this.lineColor);
			savedSelectedLineColor = this.lineColor;
			repaint();
		}
	}

	public int getTransparency() {
		return transparency;
	}

	/**
	 * Only the low 8 bits are kept, so 300 becomes 44; the current color is then re-applied so the
	 * new alpha takes effect at once.
	 */
	public void setTransparency(final int transparency) {
		this.transparency = transparency & 0x000000FF;
		setLineColor(lineColor);
	}

	@Override
	public boolean mousePressed(final MouseEvent e) {
		// Only rectangle and oval modes react; a press starts a zero-size shape at the press
		// point, and returning true consumes the event.
		switch (mode) {
		case DRAW_RECT:
			// record starting lat/lon
			if (null == currentGraphic) {
				// The inverse point holds longitude in x and latitude in y.
				final Point2D pt = getProjection().inverse(e.getX(), e.getY());
				startLat = pt.getY();
				startLon = pt.getX();
				// Both corners start at the press point; mouseDragged moves the far corner.
				currentGraphic = new OMRect(startLat, startLon, startLat, startLon, OMRect.LINETYPE_GREATCIRCLE);
				currentGraphic.setStroke(lineStrokeCurWidth);
				currentGraphic.setLinePaint(lineColor);
				repaint();
				return true;
			}
			// ignore press if we're already drawing something
			break;
		case DRAW_OVAL:
			// record starting lat/lon
			if (null == currentGraphic) {
				final Point2D pt = getProjection().inverse(e.getX(), e.getY());
				startLat = pt.getY();
				startLon = pt.getX();
				// The radius starts at 0 and is set in metres by mouseDragged and mouseReleased.
				currentGraphic = new OMCircle(startLat, startLon, 0, Length.RADIAN);
				currentGraphic.setStroke(lineStrokeCurWidth);
				currentGraphic.setLinePaint(lineColor);
				repaint();
				return true;
			}
			// ignore press if we're already drawing something
			break;
		default:
			// ignored
			break;
		}
		return false;
	}

	@Override
	public boolean mouseReleased(final MouseEvent e) {
		// Sets the final corner or radius the same way mouseDragged does, then moves the shape
		// into sortOMList and clears currentGraphic so the next press starts a new shape.
		switch (mode) {
		case DRAW_RECT:
			if (null != currentGraphic) {
				// record ending lat/lon and finalize
				final Point2D pt = getProjection().inverse(e.getX(), e.getY());
				final OMRect rect = (OMRect) currentGraphic;
				// min and max put the corners in north, west, south, east order whatever the drag
				// direction: press at lat 10, lon 20 and release at lat 5, lon 25 give north 10,
				// west 20, south 5, east 25.
				rect.setLocation(Math.max(startLat, pt.getY()), Math.min(startLon, pt.getX()), Math.min(startLat, pt.getY()),
						Math.max(startLon, pt.getX()), OMRect.LINETYPE_GREATCIRCLE);
				sortOMList.add(rect);
				currentGraphic = null;
				repaint();
				return true;
			}
			// ignored if we aren't in the process of drawing something
			break;
		case DRAW_OVAL:
			if (null != currentGraphic) {
				// record ending lat/lon and finalize
				final Point2D pt = getProjection().inverse(e.getX(), e.getY());
				final OMCircle circle = (OMCircle) currentGraphic;
				// The radius is the distance from the anchor to the release point, handed to
				// setRadius as metres.
				final double distM = LatLongDistance.computeDistance(startLat, startLon, pt.getY(), pt.getX());
				circle.setRadius(distM, Length.METER);
				sortOMList.add(circle);
				currentGraphic = null;
				repaint();
				return true;
			}
			// ignored if we aren't in the process of drawing something
			break;
		default:
			// ignored
			break;
		}
		return false;
	}

	@Override
	public boolean mouseClicked(final MouseEvent e) {
		// Polyline mode adds a vertex, select mode hit-tests, and text mode starts a new label;
		// only the polyline case returns true.
		switch (mode) {
		case DRAW_POLYLINE: {
			// choose next vertex
			final Point2D pt = getProjection().inverse(e.getX(), e.getY());
			// if nothing else is already set up, create the polyline
			if (null == currentDrawable) {
				currentDrawable = new Polyline();
				currentDrawable.setStroke(lineStrokeCurWidth, lineStrokeType);
				currentDrawable.setLineColor(lineColor);
				((Polyline) currentDrawable).addVertex(pt);
			}
			// otherwise, either remove the last (temporary) vertex if it isn't being
			// kept, then add the new vertex
			else {
				final Polyline line = (Polyline) currentDrawable;
				// If the last vertex is the rubber-band one, the click replaces it: with committed
				// A and temporary T, a click at P leaves A, P rather than A, T, P.
				if (!storedLastPoint) {
					line.removeVertex(line.size() - 1);
				}
				line.addVertex(pt);
			}
			storedLastPoint = true; // this always gets forced true here, regardless of previous status
			repaint();
			return true;
		}
		case SELECT: {
			// the previous selection gets its own color back and stops blinking
			if (null != currentGraphic && null != savedSelectedLineColor) {
				currentGraphic.setLinePaint(savedSelectedLineColor);
			} else if (null != currentDrawable && null != savedSelectedLineColor) {
				currentDrawable.setLineColor(savedSelectedLineColor);
			}
			currentGraphic = null;
			currentDrawable = null;
			// find the element that is under the click
			boolean found = false;
			// OpenMap graphics are searched first and the first one within 2 screen pixels wins;
			// drawables are searched only when none matched.
			for (int i = 0; i < sortOMList.size(); i++) {
				final OMGraphic omGraphic = sortOMList.get(i);
				if (omGraphic.distance(e.getX(), e.getY()) < 2.0f) {
					// found it; now make it blink
					currentGraphic = omGraphic;
					// The selected item's color and alpha become the current settings, so later
					// setLineColor or setTransparency calls edit this item.
					lineColor = savedSelectedLineColor = omGraphic.getLineColor();
					transparency = lineColor.getAlpha();
					// The timer is built without a listener first so that the anonymous listener
					// can refer to it and stop it.
					final Timer timer = new Timer(BLINK_RATE, null);
					final ActionListener listener = new ActionListener() {
						@Override
						public void actionPerformed(final ActionEvent evt) {
							// Each tick toggles between the saved color and BRIGHTER_RED while
							// this graphic is still selected; once another item is selected or the
							// selection is cleared, the timer stops itself.
							if (omGraphic == currentGraphic && null != savedSelectedLineColor) {
								if (omGraphic.getLineColor() == savedSelectedLineColor) {
									omGraphic.setLinePaint(BRIGHTER_RED);
								} else {
									omGraphic.setLinePaint(savedSelectedLineColor);
								}
								repaint();
							} else {
								timer.stop();
							}
						}
					};
					timer.addActionListener(listener);
					timer.start();
					found = true;
					break;
				}
			}
			if (!found) {
				final Projection proj = getProjection();
				for (int i = 0; i < sortDrawableList.size(); i++) {
					final AbstractDrawable drawable = sortDrawableList.get(i);
					// A drawable counts as hit when the click is closer than its own stroke width,
					// so wider lines are easier to pick.
					if (drawable.distance(e.getX(), e.getY(), proj) < drawable.getStroke().getLineWidth()) {

						// found it; now make it blink
						currentDrawable = drawable;
						lineColor = savedSelectedLineColor = drawable.getLineColor();
						transparency = lineColor.getAlpha();
						final Timer timer = new Timer(BLINK_RATE, null);
						final ActionListener listener = new ActionListener() {
							@Override
							public void actionPerformed(final ActionEvent evt) {
								if (drawable == currentDrawable && null != savedSelectedLineColor) {
									if (drawable.getLineColor().equals(savedSelectedLineColor)) {
										drawable.setLineColor(BRIGHTER_RED);
									} else {
										drawable.setLineColor(savedSelectedLineColor);
									}
									repaint();
								} else {
									timer.stop();
								}
							}
						};
						timer.addActionListener(listener);
						timer.start();
						break;

					}
				}
			}
			break;
		}
		case TEXT: {
			// start a new text label at the clicked point
			if (currentGraphic instanceof OMText && ((OMText) currentGraphic).getData().length() > 0) {
				sortOMList.add(currentGraphic);
			}
			final Projection projection = getProjection();
			final Point2D pt = projection.inverse(e.getX(), e.getY());
			// Creates an empty label at the click, with the current map scale as the font sizer's
			// base scale. A label still being typed was kept above.
			currentGraphic = new OMText(pt.getY(), pt.getX(), "", OMText.JUSTIFY_LEFT);
			((OMText) currentGraphic)
					.setFontSizer(new SaveableFontSizer(projection.getScale(), 1, 2, 20));
			currentGraphic.setLinePaint(lineColor);
			// cursor always starts at the beginning of the (empty) text
			cursorPos = 0;
			break;
		}
		default:
			// ignored
			break;
		}
		return false;
	}

	@Override
	public void mouseEntered(final MouseEvent e) {
	}

	@Override
	public void mouseExited(final MouseEvent e) {
	}

	@Override
	public boolean mouseDragged(final MouseEvent e) {
		switch (mode) {
		case DRAW_RECT:
			if (null != currentGraphic) {
				// record ending lat/lon
				final Point2D pt = getProjection().inverse(e.getX(), e.getY());
				final OMRect rect = (OMRect) currentGraphic;
				rect.setLocation(Math.max(startLat, pt.getY()), Math.min(startLon, pt.getX()), Math.min(startLat, pt.getY()),
						Math.max(startLon, pt.getX()), OMRect.LINETYPE_GREATCIRCLE);
				repaint();
				return true;
			}
			// ignored if we aren't in the process of drawing something
			break;
		case DRAW_OVAL:
			if (null != currentGraphic) {
				// record ending lat/lon
				final Point2D pt = getProjection().inverse(e.getX(), e.getY());
				final OMCircle circle = (OMCircle) currentGraphic;
				final double distM = LatLongDistance.computeDistance(startLat, startLon, pt.getY(), pt.getX());
				circle.setRadius(distM, Length.METER);
				repaint();
				return true;
			}
			// ignored if we aren't in the process of drawing something
			break;
		default:
			// ignored
			break;
		}
		return false;
	}

	@Override
	public boolean mouseMoved(final MouseEvent e) {
		// Keeps exactly one temporary vertex under the pointer once the polyline has a first
		// vertex, so the next segment is shown before it is clicked.
		switch (mode) {
		case DRAW_POLYLINE:
			// adjust the temporary vertex to the new location, if there is already at least
			// one real vertex set
			if (null != currentDrawable) {
				final Point2D pt = getProjection().inverse(e.getX(), e.getY());
				final Polyline line = (Polyline) currentDrawable;
				if (!storedLastPoint) {
					// only previous vertex was temporary, so replace it
					line.removeVertex(line.size() - 1);
				}
				line.addVertex(pt.getY(), pt.getX());
				// Marks the vertex just added as temporary, for the next move, click or key to
				// replace or drop.
				storedLastPoint = false;
				repaint();
				return true;
			}
			// ignored if we aren't in the process of drawing something
			break;
		default:
			// ignored
			break;
		}

		return false;
	}

	@Override
	public void mouseMoved() {
	}

	@Override
	public void keyPressed(final KeyEvent e) {
		// In text mode the editing keys are handled here and other keys are not passed on, so the
		// arrow keys move the cursor instead of panning; the other modes fall back to
		// defaultKeyPressedHandler for keys they do not use.
		switch (mode) {
		case TEXT:
			if (null != currentGraphic && currentGraphic instanceof OMText) {
				final OMText omText = (OMText) currentGraphic;
				switch (e.getKeyCode()) {
				case KeyEvent.VK_BACK_SPACE:
					if (cursorPos > 0) {
						final StringBuilder b = new StringBuilder(omText.getData());
						// Pre-decrement deletes the character before the cursor and moves left:
						// "abc" with the cursor at 2 becomes "ac" with the cursor at 1.
						b.deleteCharAt(--cursorPos);
						omText.setData(b.toString());
						repaint();
					}
					break;
				case KeyEvent.VK_DELETE:
					if (omText.getData().length() > cursorPos) {
						final StringBuilder b = new StringBuilder(omText.getData());
						// Delete removes the character at the cursor, and the cursor stays where
						// it is.
						b.deleteCharAt(cursorPos);
						omText.setData(b.toString());
						repaint();
					}
					break;
				case KeyEvent.VK_HOME:
					cursorPos = 0;
					break;
				case KeyEvent.VK_END:
					cursorPos = omText.getData().length();
					break;
				case KeyEvent.VK_LEFT:
					if (cursorPos > 0) {
						--cursorPos;
					}
					break;
				case KeyEvent.VK_RIGHT:
					if (cursorPos < omText.getData().length()) {
						++cursorPos;
					}
					break;
				}
			}
			break;
		// The default arm sits before SELECT and DRAW_POLYLINE; case order does not change
		// matching, and every arm ends with a break.
		default:
			defaultKeyPressedHandler(e);
			break;
		case SELECT:
			// delete currently selected graphic or drawable
			switch (e.getKeyCode()) {
			case KeyEvent.VK_BACK_SPACE:
			case KeyEvent.VK_DELETE:
				// Removing the item from its list is enough to delete it; its blink timer stops on
				// the next tick because the current reference is cleared.
				if (null != currentGraphic) {
					sortOMList.remove(currentGraphic);
					currentGraphic = null;
					repaint();
				} else if (null != currentDrawable) {
					sortDrawableList.remove(currentDrawable);
					currentDrawable = null;
					repaint();
				}
				break;
			default:
				defaultKeyPressedHandler(e);
				break;
			}
			break;
		case DRAW_POLYLINE:
			switch (e.getKeyCode()) {
			case KeyEvent.VK_BACK_SPACE:
			case KeyEvent.VK_DELETE: // remove last vertex in current polyline
				if (null != currentDrawable) {
					// With a temporary vertex present, undoing one click removes two entries. A,
					// B, T: size 3 is more than 2, so T and then B go, leaving A. A, T: size 2 is
					// not more than 2, so the whole polyline is discarded.
					final int numCoordsToDelete = storedLastPoint ? 1 : 2;
					final Polyline line = (Polyline) currentDrawable;
					// polyline has more vertices than would be deleted, so remove the last one
					if (line.size() > numCoordsToDelete) {
						if (!storedLastPoint) {
							line.removeVertex(line.size() - 1);
						}
						line.removeVertex(line.size() - 1);
					}
					// otherwise only one vertex stored; just discard it
					else {
						currentDrawable = null;
					}
					// Any temporary vertex is gone at this point; the next mouseMoved adds a new
					// one.
					storedLastPoint = true; // this always gets forced true here, regardless of previous status
					repaint();
				}
				break;
			case KeyEvent.VK_ESCAPE: // finish current polyline
				// In polyline mode Escape finishes the line rather than hiding the toolbar.
				finishPolylineGraphic();
				break;
			default:
				defaultKeyPressedHandler(e);
				break;
			}
			break;
		}
	}

	/**
	 * Maps navigation keys to named actions in the map panel's ActionMap. With minus or plus,
	 * Shift picks ZoomOut or ZoomIn and no Shift picks the NS variants; keys not listed are
	 * ignored.
	 */
	private void defaultKeyPressedHandler(final KeyEvent e) {
		switch (e.getKeyCode()) {
		case KeyEvent.VK_UP:
			geoMap.getMapPanel().getActionMap().get("InchNorth").actionPerformed(null);
			break;
		case KeyEvent.VK_DOWN:
			geoMap.getMapPanel().getActionMap().get("InchSouth").actionPerformed(null);
			break;
		case KeyEvent.VK_LEFT:
			geoMap.getMapPanel().getActionMap().get("InchWest").actionPerformed(null);
			break;
		case KeyEvent.VK_RIGHT:
			geoMap.getMapPanel().getActionMap().get("InchEast").actionPerformed(null);
			break;
		case KeyEvent.VK_HOME:
			geoMap.getMapPanel().getActionMap().get("Home").actionPerformed(null);
			break;
		case KeyEvent.VK_PAGE_UP:
			geoMap.getMapPanel().getActionMap().get("PanNorth").actionPerformed(null);
			break;
		case KeyEvent.VK_PAGE_DOWN:
			geoMap.getMapPanel().getActionMap().get("PanSouth").actionPerformed(null);
			break;
		case KeyEvent.VK_MINUS:
		case KeyEvent.VK_SUBTRACT:
			if (e.isShiftDown()) {
				geoMap.getMapPanel().getActionMap().get("ZoomOut").actionPerformed(null);
			} else {
				geoMap.getMapPanel().getActionMap().get("ZoomOutNS").actionPerformed(null);
			}
			break;
		case KeyEvent.VK_EQUALS:
		case KeyEvent.VK_ADD:
			if (e.isShiftDown()) {
				geoMap.getMapPanel().getActionMap().get("ZoomIn").actionPerformed(null);
			} else {
				geoMap.getMapPanel().getActionMap().get("ZoomInNS").actionPerformed(null);
			}
			break;
		case KeyEvent.VK_ESCAPE:
			// The menu item's checked state is cleared only if that action is found; the toolbar
			// is hidden in either case.
			final AbstractMenuAction ama = YAAC.findMenuAction("menu.View.DrawToolbar");
			if (null != ama) {
				ama.putValue(Action.SELECTED_KEY, false);
			}
			geoMap.setDrawToolBarVisibility(false);
			break;
		}
	}

	@Override
	public void keyTyped(final KeyEvent e) {
		// Used only in text mode. Printable characters go into the current label at the cursor;
		// for a current graphic that is not an OMText, they are appended to an OMTextLabeler kept
		// under its "Label" attribute, created on the first character. With no graphic but a
		// current drawable, characters are appended to the drawable's name, and here only
		// CHAR_UNDEFINED is filtered.
		switch (mode) {
		case TEXT:
			final char key = e.getKeyChar();
			if (null != currentGraphic && KeyEvent.CHAR_UNDEFINED != key && !Character.isISOControl(key)) {
				if (currentGraphic instanceof OMText) {
					// add character to the text
					final OMText omText = (OMText) currentGraphic;
					final StringBuilder b = new StringBuilder(omText.getData());
					// Insert at the cursor, then post-increment it: "ac" with the cursor at 1,
					// typing b gives "abc" with the cursor at 2.
					b.insert(cursorPos++, key);
					omText.setData(b.toString());
					repaint();
				} else {
					// might be an OMTextLabeler attached to a graphic
					OMTextLabeler omtl = (OMTextLabeler) currentGraphic.getAttribute("Label");
					if (null == omtl) {
						currentGraphic.putAttribute("Label", omtl = new OMTextLabeler("" + key));
					} else {
						omtl.setData(omtl.getData() + key);
					}
				}
			} else if (null != currentDrawable && KeyEvent.CHAR_UNDEFINED != key) {
				// append to the name of the selected drawable
				if (currentDrawable.getName() == null) {
					currentDrawable.setName("" + key);
				} else {
					currentDrawable.setName(currentDrawable.getName() + key);
				}
			}
			break;
		}
	}

	@Override
	public void keyReleased(final KeyEvent e) {
	}

	@Override
	public void componentHidden(final ComponentEvent e) {
	}

	/**
	 * A resize changes screen coordinates, so every finished graphic is flagged for regeneration
	 * on the next paint.
	 */
	@Override
	public void componentResized(final ComponentEvent e) {
		// invalidate all graphics to force regeneration
		for (final OMGraphic g : sortOMList) {
			g.setNeedToRegenerate(true);
		}
	}

	@Override
	public void componentMoved(final ComponentEvent e) {
	}

	@Override
	public void componentShown(final ComponentEvent e) {
	}

	@Override
	public void projectionChanged(final ProjectionEvent projectionEvent) {
		setProjection(projectionEvent);
		// invalidate all graphics to force regeneration
		for (final OMGraphic g : sortOMList) {
			g.setNeedToRegenerate(true);
		}
		if (null != currentGraphic) {
			currentGraphic.setNeedToRegenerate(true);
		}
		super.repaint();
	}

	@Override
	public void paint(final Graphics g) {
		// paint the OMGraphics
		final Projection proj = getProjection();
		for (final OMGraphic omg : sortOMList) {
			if (omg.generate(proj)) {
				omg.render(g);
			}
		}
		if (null != currentGraphic) {
			if (currentGraphic.generate(proj)) {
				currentGraphic.render(g);
			}
		}
		// paint the AbstractDrawables
		final Graphics2D g2 = (Graphics2D) g;
		for (final AbstractDrawable omg : sortDrawableList) {
			omg.paintDrawable(g2, proj);
		}
		if (null != currentDrawable) {
			currentDrawable.paintDrawable(g2, proj);
		}
	}

	public DrawMode getMode() {
		return mode;
	}

	/**
	 * Before switching, the old mode's state is flushed: a polyline in progress is finished, a
	 * selection gets its real color back, and a non-empty label is committed. NONE then clears
	 * both current items and activates the gestures mode; any other mode activates DRAW_MODE.
	 */
	public void setMode(final DrawMode mode) {
		// flush state
		switch (this.mode) {
		case DRAW_POLYLINE:
			finishPolylineGraphic();
			break;
		case SELECT:
			if (null != currentGraphic) {
				currentGraphic.setLinePaint(savedSelectedLineColor);
				savedSelectedLineColor = null;
				currentGraphic = null;
				repaint();
			} else if (null != currentDrawable) {
				currentDrawable.setLineColor(savedSelectedLineColor);
				savedSelectedLineColor = null;
				// a selected polyline stays current when switching to polyline drawing
				if (DrawMode.DRAW_POLYLINE == mode && currentDrawable instanceof Polyline) {
					storedLastPoint = true;
				} else {
					currentDrawable = null;
				}
				repaint();
			}
			break;
		case TEXT:
			if (null != currentGraphic) {
				if (currentGraphic instanceof OMText) {
					if (((OMText) currentGraphic).getData() != null && ((OMText) currentGraphic).getData().length() > 0) {
						sortOMList.add(currentGraphic);
					}
					currentGraphic = null;
				}
				repaint();
			}
			break;
		}
		this.mode = mode;
		if (DrawMode.NONE == mode) {
			// hand pointer out to employ gestures stuff instead
			mouseDelegator.setActiveMouseModeWithID("Gestures");
			currentGraphic = null;
			currentDrawable = null;
		} else {
			mouseDelegator.setActiveMouseMode(DRAW_MODE);
		}
	}

	/**
	 * Drops the temporary vertex and stores the polyline; the contains check stops a polyline that
	 * was selected for extension from being added twice. A polyline left with a single vertex is
	 * still stored.
	 */
	private void finishPolylineGraphic() {
		if (null != currentDrawable) {
			if (!storedLastPoint) {
				// remove last (temp) vertex in polyline
				final Polyline poly = (Polyline) currentDrawable;
				poly.removeVertex(poly.size() - 1);
			}
			if (!sortDrawableList.contains(currentDrawable)) sortDrawableList.add(currentDrawable);
			currentDrawable = null;
			repaint();
		}
	}

	/**
	 * The drawable is shown as given, keeping its own stroke and color.
	 */
	public void addDrawable(final AbstractDrawable drawable) {
		sortDrawableList.add(drawable);
		repaint();
	}

	/**
	 * The stroke is treated as a 1-pixel template; recalcLineStroke scales it to the current width
	 * and restyles any selected item.
	 */
	public void setStroke(final BasicStroke s, final String strokeType) {
		defaultLineStroke1Pixel = s;
		lineStrokeType = strokeType;
		recalcLineStroke();
	}

	public void setLineWidth(final float width) {
		defaultLineWidthPixels = width;
		recalcLineStroke();
	}

	/**
	 * @return Returns a BasicStroke with lineWidth of 1 pixel, but any dash array
	 *         begins with the length of one pixel (preserving relative values of
	 *         dashes and spaces)
	 */
	public BasicStroke getlineStroke1Pixel() {
		return defaultLineStroke1Pixel;
	}

	/**
	 * @return Returns the user's chosen stroke type
	 */
	public String getLineStrokeType() {
		return lineStrokeType;
	}

	public float getLineWidth() {
		return defaultLineWidthPixels;
	}

	/**
	 * Dash lengths are multiplied by the width so the pattern keeps its proportions: the dash
	 * template {4, 1} at width 10 becomes {40, 10}. End cap, join, miter limit and dash phase are
	 * copied from the template.
	 */
	private void recalcLineStroke() {
		final float[] dashes = defaultLineStroke1Pixel.getDashArray();
		if (null != dashes) {
			for (int i = 0; i < dashes.length; i++) {
				dashes[i] *= defaultLineWidthPixels;
			}
			lineStrokeCurWidth = new BasicStroke(defaultLineWidthPixels, defaultLineStroke1Pixel.getEndCap(),
					defaultLineStroke1Pixel.getLineJoin(), defaultLineStroke1Pixel.getMiterLimit(), dashes,
					defaultLineStroke1Pixel.getDashPhase());
		} else {
			lineStrokeCurWidth = new BasicStroke(defaultLineWidthPixels, defaultLineStroke1Pixel.getEndCap(),
					defaultLineStroke1Pixel.getLineJoin(), defaultLineStroke1Pixel.getMiterLimit());
		}
		// update any selected graphic or drawables
		if (null != currentGraphic) {
			currentGraphic.setStroke(lineStrokeCurWidth);
			repaint();
		} else if (null != currentDrawable) {
			currentDrawable.setStroke(lineStrokeCurWidth, lineStrokeType);
			repaint();
		}
	}

	/**
	 * Writes one record per item: a type byte holding the DrawMode ordinal, the common stroke
	 * attributes, then the shape's fields. load dispatches on that byte, so the order of the
	 * DrawMode constants is part of the file format. An unsupported item throws
	 * IllegalArgumentException with earlier records already written.
	 */
	public void save(final DataOutput dos) throws IOException {
		for (final OMGraphic g : sortOMList) {
			if (g instanceof OMRect) {
				dos.write(DrawMode.DRAW_RECT.ordinal());
				saveCommonAttributes(g, dos);
				final OMRect rect = (OMRect) g;
				dos.writeDouble(rect.getNorthLat());
				dos.writeDouble(rect.getWestLon());
				dos.writeDouble(rect.getSouthLat());
				dos.writeDouble(rect.getEastLon());
			} else if (g instanceof OMCircle) {
				dos.write(DrawMode.DRAW_OVAL.ordinal());
				saveCommonAttributes(g, dos);
				final OMCircle circle = (OMCircle) g;
				final LatLonPoint latLon = circle.getLatLon();
				// The circle centre is stored in radians; load converts it back with
				// Math.toDegrees.
				dos.writeDouble(latLon.getRadLat());
				dos.writeDouble(latLon.getRadLon());
				dos.writeDouble(circle.getRadius());
			} else if (g instanceof OMText) {
				dos.write(DrawMode.TEXT.ordinal());
				saveCommonAttributes(g, dos);
				final OMText text = (OMText) g;
				dos.writeDouble(text.getLat());
				dos.writeDouble(text.getLon());
				dos.writeUTF(text.getData());
				// The cast expects each text to carry a SaveableFontSizer, which is what
				// mouseClicked and load give it.
				dos.writeFloat(((SaveableFontSizer) (text.getFontSizer())).getBaseScale());
			} else {
				throw new IllegalArgumentException("unsupported OMGraphic type=" + g.getClass().getName());
			}
		}
		for (final AbstractDrawable g : sortDrawableList) {
			if (g instanceof Polyline) {
				dos.write(DrawMode.DRAW_POLYLINE.ordinal());
				saveCommonAttributes(g, dos);
				final Polyline poly = (Polyline) g;
				dos.writeInt(poly.size());
				for (int i = 0; i < poly.size(); i++) {
					dos.writeDouble(poly.getVertexLat(i));
					dos.writeDouble(poly.getVertexLon(i));
				}
			} else {
				throw new IllegalArgumentException("unsupported AbstractDrawable type=" + g.getClass().getName());
			}
		}
	}

	/**
	 * Layout: int ARGB color, float width, int end cap, int join, float miter limit, one byte dash
	 * count, then the dash floats and a float phase only when the count is nonzero.
	 * loadCommonAttributes reads the same layout, so the two must change together.
	 */
	private static void saveCommonAttributes(final OMGraphic g, final DataOutput dos) throws IOException {
		dos.writeInt(g.getLineColor().getRGB()); // yes, this could result in a negative value if alpha is high enough,
													// but this handles that case fine
		final BasicStroke s = (BasicStroke) g.getStroke();
		dos.writeFloat(s.getLineWidth());
		dos.writeInt(s.getEndCap());
		dos.writeInt(s.getLineJoin());
		dos.writeFloat(s.getMiterLimit());
		final float[] dashArray = s.getDashArray();
		if (null == dashArray) {
			dos.write(0);
		} else {
			dos.write(dashArray.length);
			for (int i = 0; i < dashArray.length; i++) {
				dos.writeFloat(dashArray[i]);
			}
			dos.writeFloat(s.getDashPhase());
		}
	}

	/**
	 * Same layout as the OMGraphic version; the stroke type name is not stored and is inferred on
	 * loading.
	 */
	private static void saveCommonAttributes(final AbstractDrawable g, final DataOutput dos) throws IOException {
		dos.writeInt(g.getLineColor().getRGB()); // yes, this could result in a negative value if alpha is high enough,
													// but this handles that case fine
		final BasicStroke s = g.getStroke();
		dos.writeFloat(s.getLineWidth());
		dos.writeInt(s.getEndCap());
		dos.writeInt(s.getLineJoin());
		dos.writeFloat(s.getMiterLimit());
		final float[] dashArray = s.getDashArray();
		if (null == dashArray) {
			dos.write(0);
		} else {
			dos.write(dashArray.length);
			for (int i = 0; i < dashArray.length; i++) {
				dos.writeFloat(dashArray[i]);
			}
			dos.writeFloat(s.getDashPhase());
		}
	}

	/**
	 * Writes the polyline vertices to a CSV file.
	 *
	 * @param ps           File to write the data to
	 * @param lonBeforeLat true to write longitude first, false to write latitude first
	 * @throws IOException if there are problems writing to the file
	 */
	public void saveCSV(final PrintStream ps, final boolean lonBeforeLat) throws IOException {
		final DecimalFormat df = new DecimalFormat("#0.000000");
		for (final AbstractDrawable g : sortDrawableList) {
			if (g instanceof Polyline) {
				final Polyline poly = (Polyline) g;
				for (int i = 0; i < poly.size(); i++) {
					ps.print(df.format(lonBeforeLat ? poly.getVertexLon(i) : poly.getVertexLat(i)));
					ps.print(",");
					ps.print(df.format(lonBeforeLat ? poly.getVertexLat(i) : poly.getVertexLon(i)));
					ps.println(",0.0"); // elevation
				}
				ps.println();
			}
		}
	}

	/**
	 * Writes the polylines to a KML file.
	 *
	 * @param ps File to write the data to
	 * @throws IOException if there are problems writing to the file
	 */
	public void saveKML(final PrintStream ps) throws IOException {
		ps.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		ps.println("<kml xmlns=\"http://www.opengis.net/kml/2.2\">");
		int sequenceNum = 1;
		final DecimalFormat df = new DecimalFormat("#0.000000");
		for (final AbstractDrawable g : sortDrawableList) {
			if (g instanceof Polyline) {
				final Polyline poly = (Polyline) g;
				ps.println("<Document>");
				final String name = g.getName();
				if (null != name && name.length() > 0) {
					ps.print("<name>");
					ps.print(name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
					ps.println("</name>");
				}
				// add style header
				ps.print("<Style id=\"");
				ps.print(sequenceNum++);
				ps.println("\">");

				ps.print("<color>");
				// Masking to an unsigned long keeps the hex from going negative when alpha is 0x80
				// or more: 0x80FF0000 prints as 80ff0000, which is the form loadKML parses back.
				ps.print(Long.toHexString(g.getLineColor().getRGB() & 0xFFFFFFFFL));
				ps.println("</color>");

				ps.print("<dashstyle>");
				ps.print(g.getStrokeType());
				ps.println("</dashstyle>");

				ps.print("<width>");
				ps.print(Math.round(g.getStroke().getLineWidth()));
				ps.println("</width>");

				ps.print("<opacity>");
				// Alpha 128 gives an opacity of about 0.502.
				ps.print(g.getLineColor().getAlpha() / 255.0f);
				ps.println("</opacity>");

				ps.println("</Style>");

				ps.println("<Placemark>");
				if (null != name && name.length() > 0) {
					ps.print("<name>");
					ps.print(name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
					ps.println("</name>");
				}
				ps.println("<LineString>");
				ps.println("<coordinates>");
				for (int i = 0; i < poly.size(); i++) {
					ps.print(df.format(poly.getVertexLon(i)));
					ps.print(",");
					ps.print(df.format(poly.getVertexLat(i)));
					ps.println(",0.0"); // elevation
				}
				ps.println("</coordinates>");
				ps.println("</LineString>");
				ps.println("</Placemark>");
				ps.println("</Document>");
			}
		}
		ps.println("</kml>");
	}

	/**
	 * Reads exactly one record; the caller loops while input remains. The type byte indexes
	 * DrawMode.values(), and a value with no matching case reads nothing more.
	 */
	public void load(final DataInput din) throws IOException {
		final int type = din.readUnsignedByte();
		final DrawMode m = DrawMode.values()[type];
		switch (m) {
		case DRAW_RECT:
			final OMRect rect = new OMRect();
			loadCommonAttributes(rect, din);
			// Java evaluates arguments left to right, so the four doubles are read in the written
			// order north, west, south, east.
			rect.setLocation(din.readDouble(), din.readDouble(), din.readDouble(), din.readDouble(),
					OMRect.LINETYPE_GREATCIRCLE);
			sortOMList.add(rect);
			break;
		case DRAW_OVAL:
			final OMCircle circle = new OMCircle();
			loadCommonAttributes(circle, din);
			// Radians written by save are turned back into degrees, latitude first.
			circle.setLatLon(Math.toDegrees(din.readDouble()), Math.toDegrees(din.readDouble()));
			circle.setRadius(din.readDouble());
			sortOMList.add(circle);
			break;
		case DRAW_POLYLINE:
			final Polyline poly = new Polyline();
			loadCommonAttributes(poly, din);
			final int len = din.readInt();
			for (int i = 0; i < len; i++) {
				final double lat = din.readDouble();
				final double lon = din.readDouble();
				poly.addVertex(lat, lon);
			}
			sortDrawableList.add(poly);
			break;
		case TEXT:
			final OMText text = new OMText();
			loadCommonAttributes(text, din);
			text.setLat(din.readDouble());
			text.setLon(din.readDouble());
			text.setData(din.readUTF());
			// The sizer uses the same constants as mouseClicked; only the base scale comes from
			// the file.
			text.setFontSizer(new SaveableFontSizer(din.readFloat(), 1, 2, 20));
			sortOMList.add(text);
			break;
		}
	}

	/**
	 * Every line with at least two comma-separated tokens adds a vertex to one new polyline, and
	 * other lines are skipped; the blank separator lines written by saveCSV therefore do not split
	 * the result, and all vertices land in a single polyline. A third token such as elevation is
	 * ignored, and the polyline takes the current stroke and color.
	 */
	public void loadCSV(final DataInput din, final boolean latBeforeLon) throws IOException {
		final Polyline poly = new Polyline();
		String line;
		while ((line = din.readLine()) != null) {
			final StringTokenizer tk = new StringTokenizer(line.trim(), ",");
			if (tk.countTokens() >= 2) {
				// The first token is held in lat and the second in lon; when latBeforeLon is false
				// they are swapped on adding, so "-123.1,49.2" becomes the vertex at latitude
				// 49.2, longitude -123.1.
				final double lat = Double.parseDouble(tk.nextToken().trim());
				final double lon = Double.parseDouble(tk.nextToken().trim());
				if (latBeforeLon) {
					poly.addVertex(lat, lon);
				} else {
					poly.addVertex(lon, lat);
				}
			}
			// ignore line otherwise
		}
		poly.setStroke(lineStrokeCurWidth, lineStrokeType);
		poly.setLineColor(lineColor);
		sortDrawableList.add(poly);

		repaint();
	}

	/**
	 * Reads the tracks and routes of a GPX stream as polylines.
	 *
	 * @param din source
	 * @throws IOException if the GPX data cannot be read
	 */
	public void loadGPX(final InputStream din) throws IOException {

		// Points are stored with longitude in x and latitude in y, the same convention as the
		// projection inverse used for mouse clicks.
		final ArrayList<Point2D.Double> vertexList = new ArrayList<Point2D.Double>();
		// Use an instance of SAXParserFactory in order to
		// create a org.xml.sax.XMLReader instance.
		final SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setValidating(false);
		factory.setNamespaceAware(false);
		try {
			final SAXParser saxParser = factory.newSAXParser();
			final XMLReader xmlReader = saxParser.getXMLReader();
			// DTD loading and external entities are switched off, so parsing reads only the given
			// stream.
			xmlReader.setFeature("http://xml.org/sax/features/namespaces", false);
			xmlReader.setFeature("http://xml.org/sax/features/validation", false);
			xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			final InputSource inputSource = new InputSource(din);
			saxParser.parse(inputSource, new DefaultHandler() {

				// count of trk elements seen
				private int numTracks = -1;

				// count of trkseg (or rte) elements in the current track
				private int numSegsInTrk;

				private StringBuilder nameBuilder = new StringBuilder();

				private transient boolean inName = false;

				// True inside a trkpt or rtept so a point's name is not taken as a track name;
				// starting true means names before the first trk or rte, such as metadata names,
				// are ignored.
				private transient boolean inPoint = true;

				private transient String name = null;

				@Override
				public void startElement(final String uri, final String localName, final String qName,
						final Attributes attributes) throws SAXException {
					if ("gpx".equals(qName)) {
						// root element; nothing to do
					} else if ("trk".equals(qName)) {
						inPoint = false;
						numTracks++;
						if (numTracks > 1) {
						}
						numSegsInTrk = 0;
					} else if ("name".equals(qName)) {
						// Only names outside points are collected.
						if (!inPoint) {
							inName = true;
						}
					} else if ("trkseg".equals(qName)) {
						numSegsInTrk++;
					} else if ("trkpt".equals(qName)) {
						inPoint = true;
						vertexList
								.add(new Point2D.Double(Double.parseDouble(attributes.getValue("lon")), Double.parseDouble(attributes.getValue("lat"))));
					} else if ("rte".equals(qName)) {
						inPoint = false;
						numSegsInTrk++;
					} else if ("rtept".equals(qName)) {
						inPoint = true;
						vertexList
								.add(new Point2D.Double(Double.parseDouble(attributes.getValue("lon")), Double.parseDouble(attributes.getValue("lat"))));
					}
					// other GPX elements are ignored
				}

				@Override
				public void endElement(final String uri, final String localName, final String qName) throws SAXException {
					if ("gpx".equals(qName)) {
						// end of document; nothing to do
					} else if ("trk".equals(qName)) {
						name = null;
					} else if ("name".equals(qName)) {
						if (inName) {
							// keep the name for the next polyline
							name = nameBuilder.toString();
							// The buffer is cleared for the next name because characters appends
							// to it.
							nameBuilder.setLength(0);
							inName = false;
						}
					} else if ("trkseg".equals(qName)) {
						// turn the collected points into a polyline
						final int len = vertexList.size();
						Polyline poly = new Polyline();
						for (int i = 0; i < len; i++) {
							final Point2D.Double pt = vertexList.get(i);
							poly.addVertex(pt);
						}
						poly.setStroke(lineStrokeCurWidth, lineStrokeType);
						poly.setLineColor(lineColor);
						if (null != name) {
							poly.setName(name);
						}
						sortDrawableList.add(poly);
						vertexList.clear();

					} else if ("rte".equals(qName)) {
						// turn the collected points into a polyline
						final int len = vertexList.size();
						Polyline poly = new Polyline();
						for (int i = 0; i < len; i++) {
							final Point2D.Double pt = vertexList.get(i);
							poly.addVertex(pt);
						}
						poly.setStroke(lineStrokeCurWidth, lineStrokeType);
						poly.setLineColor(lineColor);
						if (null != name) {
							poly.setName(name);
						}
						sortDrawableList.add(poly);
						vertexList.clear();
						// A route's name applies to that route only.
						name = null;

					} else if ("trk".equals(qName)) {
						name = null;
					} else if ("trkpt".equals(qName) || "rtept".equals(qName)) {
						inPoint = false;
					}
				}

				@Override
				public void characters(final char ch[], final int start, final int length) throws SAXException {
					// The parser may deliver one text node in several chunks, so they are
					// appended.
					if (inName) {
						nameBuilder.append(ch, start, length);
					}
				}
			});
		} catch (final Exception e) {
			throw new IOException("unable to read GPX file", e);
		}
		repaint();
	}

	/**
	 * Reads the line strings of a KML stream as polylines.
	 *
	 * @param din source
	 * @throws IOException if the KML data cannot be read
	 */
	public void loadKML(final InputStream din) throws IOException {

		// Use an instance of SAXParserFactory in order to
		// create a org.xml.sax.XMLReader instance.
		final SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setValidating(false);
		factory.setNamespaceAware(false);
		try {
			final SAXParser saxParser = factory.newSAXParser();
			final XMLReader xmlReader = saxParser.getXMLReader();
			xmlReader.setFeature("http://xml.org/sax/features/namespaces", false);
			xmlReader.setFeature("http://xml.org/sax/features/validation", false);
			xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			final InputSource inputSource = new InputSource(din);
			saxParser.parse(inputSource, new DefaultHandler() {

				private StringBuilder nameBuilder = new StringBuilder();

				private StringBuilder coordBuilder = new StringBuilder();

				private StringBuilder colorBuilder = new StringBuilder();

				private StringBuilder dashstyleBuilder = new StringBuilder();

				private StringBuilder opacityBuilder = new StringBuilder();

				private StringBuilder widthBuilder = new StringBuilder();

				// Set by the kml start tag; any other element seen before it rejects the file.
				private boolean isKML = false;

				private transient boolean inName = false;

				private transient boolean inColor = false;

				private transient boolean inCoord = false;

				private transient boolean inDashstyle = false;

				private transient boolean inOpacity = false;

				private transient boolean inWidth = false;

				private transient String name = null;

				private transient String strokeType = STROKE_NAMES[0];

				@Override
				public void startElement(final String uri, final String localName, final String qName,
						final Attributes attributes) throws SAXException {
					if ("kml".equals(qName)) {
						isKML = true;
					} else if (isKML) {
						if ("Placemark".equals(qName)) {

						} else if ("name".equals(qName)) {
							if (!inCoord) {
								inName = true;
							}
						} else if ("Style".equals(qName)) {
							// A Style start resets the dash style to solid, so a style without
							// dashstyle gives solid lines; width and color are not reset and carry
							// over from before.
							setStroke(SOLID_1PX_LINE, STROKE_NAMES[0]);
							strokeType = STROKE_NAMES[0];
						} else if ("color".equals(qName)) {
							inColor = true;
						} else if ("dashstyle".equals(qName)) {
							inDashstyle = true;
						} else if ("opacity".equals(qName)) {
							inOpacity = true;
						} else if ("width".equals(qName)) {
							inWidth = true;
						} else if ("coordinates".equals(qName)) {
							inCoord = true;
						}
						// other KML elements are ignored
					} else {
						// not looking at a KML file!
						throw new SAXException("not a KML file");
					}
				}

				@Override
				public void endElement(final String uri, final String localName, final String qName) throws SAXException {
					if ("kml".equals(qName)) {
						// end of document; nothing to do
					} else if ("Placemark".equals(qName)) {
						name = null; // reset name
					} else if ("name".equals(qName)) {
						if (inName) {
							// keep the name for the next polyline
							name = nameBuilder.toString();
							// reset buffer
							nameBuilder.setLength(0);
							inName = false;
						}
					} else if ("color".equals(qName)) {
						if (inColor) {
							// process color, then reset indicator
							final int color = (int) Long.parseLong(colorBuilder.toString(), 16); // parsed as "aarrggbb"
							lineColor = new Color(color, true /* hasAlpha */);
							// reset buffer
							colorBuilder.setLength(0);

							inColor = false;
						}
					} else if ("dashstyle".equals(qName)) {
						if (inDashstyle) {
							// process dash style, then reset indicator
							strokeType = dashstyleBuilder.toString();

							// Matches case-insensitively; an unknown name leaves the solid stroke
							// from the Style reset, while strokeType keeps the name as read.
							for (int i = 0; i < STROKE_NAMES.length; i++) {
								if (strokeType.equalsIgnoreCase(STROKE_NAMES[i])) {
									setStroke(STROKES[i], strokeType);
									break;
								}
							}
							// reset buffer
							dashstyleBuilder.setLength(0);

							inDashstyle = false;
						}
					} else if ("opacity".equals(qName)) {
						if (inOpacity) {
							// process opacity, then reset indicator
							final float opacity = Float.parseFloat(opacityBuilder.toString().trim());
							// Opacity replaces the alpha byte, rounded: 0.5 gives 0.5 × 255 + 0.5
							// = 128.
							lineColor = new Color((lineColor.getRGB() & 0x00FFFFFF) | ((int) (opacity * 255 + 0.5f) << 24),
									true);
							// reset buffer
							opacityBuilder.setLength(0);

							inOpacity = false;
						}
					} else if ("width".equals(qName)) {
						if (inWidth) {
							// process width, then reset indicator
							final int width = Integer.parseInt(widthBuilder.toString());

							setLineWidth(width);
							// reset buffer
							widthBuilder.setLength(0);

							inWidth = false;
						}
					} else if ("coordinates".equals(qName)) {
						if (inCoord) {
							// put coords into newly allocated polyline, then reset indicator
							final DataInput din = new NonshareableDataInputStream(
									new StringBufferInputStream(coordBuilder.toString()));
							final Polyline poly = new Polyline();
							try {
								String line;
								while ((line = din.readLine()) != null) {
									final StringTokenizer tk = new StringTokenizer(line.trim(), ",");
									if (tk.countTokens() >= 2) {
										final double lon = Double.parseDouble(tk.nextToken().trim());
										final double lat = Double.parseDouble(tk.nextToken().trim());
										poly.addVertex(lat, lon);
									}
									// ignore line otherwise
								}
							} catch (final IOException e) {
								throw new SAXException("unable to read coordinates from KML file", e);
							}
							// lineStrokeCurWidth already reflects any dashstyle and width seen in
							// this file.
							poly.setStroke(lineStrokeCurWidth, strokeType);
							poly.setLineColor(lineColor);
							if (null != name) {
								poly.setName(name);
							}
							sortDrawableList.add(poly);
							// reset buffer
							coordBuilder.setLength(0);

							inCoord = false;
						}
					}
				}

				@Override
				public void characters(final char ch[], final int start, final int length) throws SAXException {
					if (inName) {
						nameBuilder.append(ch, start, length);
					} else if (inCoord) {
						coordBuilder.append(ch, start, length);
					} else if (inColor) {
						colorBuilder.append(ch, start, length);
					} else if (inDashstyle) {
						dashstyleBuilder.append(ch, start, length);
					} else if (inOpacity) {
						opacityBuilder.append(ch, start, length);
					} else if (inWidth) {
						widthBuilder.append(ch, start, length);
					}
				}
			});
		} catch (final Exception e) {
			throw new IOException("unable to read KML file", e);
		}
		repaint();
	}

	/**
	 * Reads the layout written by saveCommonAttributes; the color int is read with hasAlpha true,
	 * so its top byte is the alpha.
	 */
	private static void loadCommonAttributes(final OMGraphic g, final DataInput dis) throws IOException {
		g.setLinePaint(new Color(dis.readInt(), true));
		final float lineWidth = dis.readFloat();
		final int endCap = dis.readInt();
		final int lineJoin = dis.readInt();
		final float miterLimit = dis.readFloat();
		final int dashArrayLen = dis.readUnsignedByte();
		BasicStroke s;
		if (0 == dashArrayLen) {
			s = new BasicStroke(lineWidth, endCap, lineJoin, miterLimit);
		} else {
			final float[] dashArray = new float[dashArrayLen];
			for (int i = 0; i < dashArray.length; i++) {
				dashArray[i] = dis.readFloat();
			}
			s = new BasicStroke(lineWidth, endCap, lineJoin, miterLimit, dashArray, dis.readFloat());
		}
		g.setStroke(s);
	}

	private static void loadCommonAttributes(final AbstractDrawable g, final DataInput dis) throws IOException {
		g.setLineColor(new Color(dis.readInt(), true));
		final float lineWidth = dis.readFloat();
		final int endCap = dis.readInt();
		final int lineJoin = dis.readInt();
		final float miterLimit = dis.readFloat();
		final int dashArrayLen = dis.readUnsignedByte();
		BasicStroke s;
		String strokeType;
		if (0 == dashArrayLen) {
			s = new BasicStroke(lineWidth, endCap, lineJoin, miterLimit);
			strokeType = "solid"; // stroke type is not stored in the file, so it is inferred
		} else {
			final float[] dashArray = new float[dashArrayLen];
			for (int i = 0; i < dashArray.length; i++) {
				dashArray[i] = dis.readFloat();
			}
			s = new BasicStroke(lineWidth, endCap, lineJoin, miterLimit, dashArray, dis.readFloat());
			// stroke type is not stored in the file, so infer it from the dash pattern
			if (dashArray[0] == dashArray[1] && 2 == dashArrayLen) {
				strokeType = "dot";
			} else if (dashArrayLen > 2) {
				strokeType = "dashdot";
			} else {
				strokeType = "dash";
			}
		}
		g.setStroke(s, strokeType);
	}

	/**
	 * Each graphic is restyled to the current stroke and color before it is added.
	 */
	public void addGraphicList(final OMGraphicList gl) {
		for (final OMGraphic g : gl) {
			g.setStroke(lineStrokeCurWidth);
			g.setLinePaint(lineColor);
			sortOMList.add(g);
		}
		repaint();
	}

	/**
	 * Opens a file chooser in the cached "draw" directory, falling back to the home directory,
	 * with filters for ovr, CSV in either coordinate order, gpx and kml. Because the all-files
	 * filter is turned off, the chosen filter is always a FileNameExtensionFilter. The directory
	 * is cached as soon as the user approves, before reading starts.
	 */
	public void loadDrawing() {
		final ResourceBundle msgBundle = YAAC.getMsgBundle();
		// bring up a file selection dialog
		File drawDir = OSAdapter.getDirectoryFromCache("draw");
		if (null == drawDir) {
			drawDir = new File(System.getProperty("user.home"));
		}
		final JFileChooser chooser = new JFileChooser(drawDir);

		chooser.addChoosableFileFilter(
				new FileNameExtensionFilter(msgBundle.getString("Draw.save.fileType.ovr"), new String[] { "ovr" }));
		final FileNameExtensionFilter csv1 = new FileNameExtensionFilter(
				msgBundle.getString("Draw.save.fileType.csv.latlon"), new String[] { "csv" });
		chooser.addChoosableFileFilter(csv1);
		final FileNameExtensionFilter csv2 = new FileNameExtensionFilter(
				msgBundle.getString("Draw.save.fileType.csv.lonlat"), new String[] { "csv" });
		chooser.addChoosableFileFilter(csv2);
		chooser.addChoosableFileFilter(
				new FileNameExtensionFilter(msgBundle.getString("Draw.save.fileType.gpx"), new String[] { "gpx" }));
		chooser.addChoosableFileFilter(
				new FileNameExtensionFilter(msgBundle.getString("Draw.save.fileType.kml"), new String[] { "kml" }));
		chooser.setAcceptAllFileFilterUsed(false);

		final int retVal = chooser.showOpenDialog(this);
		if (JFileChooser.APPROVE_OPTION == retVal) {
			OSAdapter.putDirectoryToCache("draw", chooser.getCurrentDirectory());
			NonshareableBufferedDataInputStream in = null;
			try {
				final FileNameExtensionFilter f = (FileNameExtensionFilter) chooser.getFileFilter();
				File selectedFile = chooser.getSelectedFile();
				// A file that does not exist and lacks the filter's extension gets it appended:
				// "trip" with the GPX filter becomes "trip.gpx".
				if (!selectedFile.exists() && !selectedFile.getName().endsWith('.' + f.getExtensions()[0])) {
					selectedFile = new File(selectedFile.getAbsolutePath() + '.' + f.getExtensions()[0]);
				}

				in = new NonshareableBufferedDataInputStream(new FileInputStream(selectedFile), 8192);
				// The type comes from the file name's extension, or from the filter when there is
				// none; ftPos > 0 also sends a name like ".hidden" to the filter. An unrecognised
				// extension loads nothing.
				final int ftPos = selectedFile.getName().lastIndexOf('.');
				String filetype;
				if (ftPos > 0) {
					filetype = selectedFile.getName().substring(ftPos + 1);
				} else {
					filetype = f.getExtensions()[0];
				}
				if ("ovr".equalsIgnoreCase(filetype)) {
					while (in.available() > 0) load(in);
					repaint();
				} else if ("csv".equalsIgnoreCase(filetype)) {
					// csv1 is the latitude-first filter, so choosing it passes true for
					// latBeforeLon.
					loadCSV(in, f.equals(csv1));
				} else if ("gpx".equalsIgnoreCase(filetype)) {
					loadGPX(in);
				} else if ("kml".equalsIgnoreCase(filetype)) {
					loadKML(in);
				}
			} catch (final IOException e1) {
				JOptionPane.showMessageDialog(MainGui.getCurrentlyFocusedWindow(), e1.toString(),
						YAAC.getMsgBundle().getString("menu.File.Save.ErrorDialogTitle"), JOptionPane.ERROR_MESSAGE);
			} finally {
				if (null != in) {
					try {
						in.close();
					} catch (final IOException e1) {
						e1.printStackTrace(System.out);
					}
				}
			}
		}
	}

	/**
	 * Same dialog as loadDrawing but without GPX. An existing file needs confirmation before it is
	 * overwritten, and the filter's extension is appended only to new names. The format follows
	 * the final file name, so a name whose extension matches no format writes nothing.
	 */
	public void saveDrawing() {
		final ResourceBundle msgBundle = YAAC.getMsgBundle();
		// bring up a file selection dialog
		File drawDir = OSAdapter.getDirectoryFromCache("draw");
		if (null == drawDir) {
			drawDir = new File(System.getProperty("user.home"));
		}
		final JFileChooser chooser = new JFileChooser(drawDir);

		chooser.addChoosableFileFilter(
				new FileNameExtensionFilter(msgBundle.getString("Draw.save.fileType.ovr"), new String[] { "ovr" }));
		final FileNameExtensionFilter csv1 = new FileNameExtensionFilter(
				msgBundle.getString("Draw.save.fileType.csv.latlon"), new String[] { "csv" });
		chooser.addChoosableFileFilter(csv1);
		final FileNameExtensionFilter csv2 = new FileNameExtensionFilter(
				msgBundle.getString("Draw.save.fileType.csv.lonlat"), new String[] { "csv" });
		chooser.addChoosableFileFilter(csv2);
		chooser.addChoosableFileFilter(
				new FileNameExtensionFilter(msgBundle.getString("Draw.save.fileType.kml"), new String[] { "kml" }));
		chooser.setAcceptAllFileFilterUsed(false);

		final int retVal = chooser.showSaveDialog(this);
		if (JFileChooser.APPROVE_OPTION == retVal) {
			OSAdapter.putDirectoryToCache("draw", chooser.getCurrentDirectory());
			try {
				final FileNameExtensionFilter f = (FileNameExtensionFilter) chooser.getFileFilter();
				File selectedFile = chooser.getSelectedFile();
				if (selectedFile.exists()) {
					// warn user about overwriting file
					final int answer = JOptionPane.showConfirmDialog(this, selectedFile.getAbsolutePath(),
							msgBundle.getString("Draw.save.fileExists"), JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE);
					if (answer != JOptionPane.YES_OPTION) {
						return;
					}
				} else if (null != f && !selectedFile.getName().endsWith('.' + f.getExtensions()[0])) {
					selectedFile = new File(selectedFile.getAbsolutePath() + '.' + f.getExtensions()[0]);
				}
				// a blinking selection is written in its own color, not in the blink's red
				if (DrawMode.SELECT == mode && null != savedSelectedLineColor) {
					if (null != currentGraphic) {
						currentGraphic.setLinePaint(savedSelectedLineColor);
					} else if (null != currentDrawable) {
						currentDrawable.setLineColor(savedSelectedLineColor);
					}
				}

				final int typePos = selectedFile.getName().lastIndexOf('.');
				// With no dot, typePos is -1 and the whole name becomes the type.
				final String fileType = selectedFile.getName().substring(typePos + 1);
				if ("ovr".equalsIgnoreCase(fileType)) {
					DataOutputStream out = null;
					try {
						// Closing the DataOutputStream in the finally block flushes the buffer, so
						// the records reach the file even if save throws partway.
						out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(selectedFile), 8192));
						save(out);
					} finally {
						if (null != out) {
							out.close();
						}
					}
				} else if ("csv".equalsIgnoreCase(fileType)) {
					PrintStream ps = null;
					try {
						ps = new PrintStream(
								new NonshareableBufferedOutputStream(new FileOutputStream(selectedFile), 8192),
								false, "UTF-8");
						// csv1 means latitude first, so any other choice writes longitude first;
						// this is the inverse of the flag loadDrawing passes to loadCSV.
						saveCSV(ps, !f.equals(csv1));
					} finally {
						if (null != ps) {
							ps.close();
						}
					}
				} else if ("kml".equalsIgnoreCase(fileType)) {
					PrintStream ps = null;
					try {
						ps = new PrintStream(
								new NonshareableBufferedOutputStream(new FileOutputStream(selectedFile), 8192),
								false, "UTF-8");
						saveKML(ps);
					} finally {
						if (null != ps) {
							ps.close();
						}
					}
				}
			} catch (final IOException e1) {
				JOptionPane.showMessageDialog(this, e1.toString(),
						YAAC.getMsgBundle().getString("menu.File.Save.ErrorDialogTitle"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
