package org.belbera.yaac.gui.osm;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;
import java.util.Date;
import java.util.prefs.Preferences;

import org.belbera.yaac.gui.IconLoader;
import org.belbera.yaac.osm.WayType;

/**
 * How one way type is drawn: its paint, stroke and the largest map scales at which the way and
 * its label are shown. Changes are kept in the preference node given to the constructor, under
 * keys named after the way type.
 */
public class WayParams {
  private final WayType wayType;
  private final transient Preferences node;
  private transient Paint renderColor;
  private transient Stroke renderStroke;
  private float maxLineZoom;
  private float maxLabelZoom;

  /**
   * @param wayType the way type
   * @param node the preference node holding the user's changes
   */
  WayParams(final WayType wayType, final Preferences node) {
    this.wayType = wayType;
    this.node = node;
    load();
  }

  /**
   * Take the saved settings of the way type, or its built-in ones where none are saved.
   */
  void load() {
    final String prefix = wayType.name() + '.';
    final String texture = node.get(prefix + "texture", null);
    renderColor = null;
    if (null != texture) {
      try {
        renderColor = new GuiOsmConstants.FileTexturePaint(IconLoader.loadImage(texture), texture);
      } catch (RuntimeException e) {
        System.out.println(new Date() + ": unable to load texture " + texture + ": " + e);
      }
    }
    if (null == renderColor) {
      final String color = node.get(prefix + "color", null);
      renderColor = (null != color) ? new Color((int) Long.parseLong(color, 16), true)
          : GuiOsmConstants.getPaint(wayType.getColorType());
    }
    final String stroke = node.get(prefix + "stroke", null);
    renderStroke = (null != stroke) ? GuiOsmConstants.StrokeEnum.valueOf(stroke).getStroke()
        : GuiOsmConstants.getStroke(wayType.getStroke());
    maxLineZoom = node.getFloat(prefix + "zoom", wayType.getMaxZoomLevel());
    maxLabelZoom = node.getFloat(prefix + "labelZoom", wayType.getMaxLabelZoom());
  }

  /**
   * @return the way type
   */
  public WayType getWayType() {
    return wayType;
  }

  /**
   * @return the paint of the line or area fill
   */
  public Paint getRenderColor() {
    return renderColor;
  }

  /**
   * Change and save the paint. A Color or a FileTexturePaint is saved.
   *
   * @param renderColor the paint of the line or area fill
   */
  public void setRenderColor(final Paint renderColor) {
    this.renderColor = renderColor;
    final String prefix = wayType.name() + '.';
    if (renderColor instanceof GuiOsmConstants.FileTexturePaint) {
      node.put(prefix + "texture", ((GuiOsmConstants.FileTexturePaint) renderColor).getPath());
      node.remove(prefix + "color");
    } else if (renderColor instanceof Color) {
      node.put(prefix + "color", Integer.toHexString(((Color) renderColor).getRGB()));
      node.remove(prefix + "texture");
    }
  }

  /**
   * @return the stroke of the line or area border
   */
  public Stroke getRenderStroke() {
    return renderStroke;
  }

  /**
   * Change the stroke; a stroke of a StrokeEnum style is saved.
   *
   * @param renderStroke the stroke of the line or area border
   */
  public void setRenderStroke(final Stroke renderStroke) {
    this.renderStroke = renderStroke;
    final GuiOsmConstants.StrokeEnum se = GuiOsmConstants.StrokeEnum.fromStroke(renderStroke);
    if (null != se) {
      node.put(wayType.name() + ".stroke", se.name());
    }
  }

  /**
   * @return the largest map scale at which the way is drawn; Float.MAX_VALUE for any scale
   */
  public float getMaxLineZoom() {
    return maxLineZoom;
  }

  /**
   * @param maxLineZoom the largest map scale at which the way is drawn
   */
  public void setMaxLineZoom(final float maxLineZoom) {
    this.maxLineZoom = maxLineZoom;
    node.putFloat(wayType.name() + ".zoom", maxLineZoom);
  }

  /**
   * @return the largest map scale at which the way's label is drawn
   */
  public float getMaxLabelZoom() {
    return maxLabelZoom;
  }

  /**
   * @param maxLabelZoom the largest map scale at which the way's label is drawn
   */
  public void setMaxLabelZoom(final float maxLabelZoom) {
    this.maxLabelZoom = maxLabelZoom;
    node.putFloat(wayType.name() + ".labelZoom", maxLabelZoom);
  }
}
