package org.belbera.yaac.gui.osm;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

import org.belbera.yaac.osm.ColorType;
import org.belbera.yaac.osm.OsmLineType;

/**
 * Paints and strokes the OSM map is drawn with.
 */
public final class GuiOsmConstants {

  private GuiOsmConstants() {
  }

  /**
   * The line styles a way type can be drawn with. Each constant has the name of the
   * {@link OsmLineType} it draws.
   */
  public enum StrokeEnum {
    /** thin solid line */
    SOLID_STROKE(new BasicStroke(1f)),
    /** wide solid line */
    W_SOLID_STROKE(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)),
    /** double-wide solid line */
    DW_SOLID_STROKE(new BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)),
    /** dotted line */
    DOTTED_STROKE(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1f, new float[] { 2, 2 }, 0)),
    /** dotted line with long gaps */
    LONG_DOTTED_STROKE(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1f, new float[] { 2, 6 }, 0)),
    /** dashed line */
    DASHED_STROKE(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1f, new float[] { 8, 4 }, 0)),
    /** dash-dot line */
    DASH_DOT_STROKE(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1f, new float[] { 8, 3, 2, 3 }, 0)),
    /** railway: wide line broken by short ties */
    RAILROAD_STROKE(new BasicStroke(3f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1f, new float[] { 6, 2 }, 0));

    private final Stroke stroke;

    StrokeEnum(final Stroke stroke) {
      this.stroke = stroke;
    }

    /**
     * @return the stroke of this style
     */
    public Stroke getStroke() {
      return stroke;
    }

    /**
     * @param stroke a stroke
     * @return the style whose stroke it is, or null
     */
    public static StrokeEnum fromStroke(final Stroke stroke) {
      for (StrokeEnum se : values()) {
        if (se.stroke.equals(stroke)) {
          return se;
        }
      }
      return null;
    }
  }

  /**
   * A texture paint that remembers the image file it was made from, so that it can be saved.
   */
  public static class FileTexturePaint extends TexturePaint {
    private final String path;

    /**
     * @param img the image tiled by the paint
     * @param path the file the image was read from
     */
    public FileTexturePaint(final BufferedImage img, final String path) {
      super(img, new Rectangle(0, 0, img.getWidth(), img.getHeight()));
      this.path = path;
    }

    /**
     * @return the file the image was read from
     */
    public String getPath() {
      return path;
    }
  }

  /**
   * @param lineType a way type's line style
   * @return its stroke
   */
  public static Stroke getStroke(final OsmLineType lineType) {
    return StrokeEnum.valueOf(lineType.name()).getStroke();
  }

  /**
   * @param colorType a way type's colour
   * @return the paint for it
   */
  public static Paint getPaint(final ColorType colorType) {
    switch (colorType) {
    case DARK_BLUE:
      return new Color(0x00, 0x00, 0x8B);
    case RED:
      return Color.RED;
    case TRANSLUCENT_DARK_GREY:
      return new Color(0x40, 0x40, 0x40, 0x60);
    case TRANSLUCENT_MED_GREY:
      return new Color(0x80, 0x80, 0x80, 0x60);
    case TRANSLUCENT_BROWN:
      return new Color(0x8B, 0x45, 0x13, 0x60);
    case BROWN:
      return new Color(0x8B, 0x45, 0x13);
    case MED_GREY:
      return Color.GRAY;
    case DARK_CYAN:
      return new Color(0x00, 0x8B, 0x8B);
    case CYAN:
      return new Color(0x40, 0xC0, 0xE0);
    case BRIGHT_CYAN:
      return Color.CYAN;
    case BLACK:
      return Color.BLACK;
    case DARK_GREY:
      return Color.DARK_GRAY;
    case RED_ORANGE:
      return new Color(0xFF, 0x45, 0x00);
    case LIGHT_BLUE:
      return new Color(0xAD, 0xD8, 0xE6);
    case CHECKED_LIGHT_BLUE:
      return checked(new Color(0xAD, 0xD8, 0xE6));
    case CHECKED_GREEN:
      return checked(new Color(0x90, 0xEE, 0x90));
    case CHECKED_PURPLE:
      return checked(new Color(0xD8, 0xBF, 0xD8));
    case DARK_GREEN:
      return new Color(0x00, 0x64, 0x00);
    case TRANSLUCENT_YELLOW:
      return new Color(0xFF, 0xFF, 0x00, 0x60);
    case GREEN:
      return new Color(0x22, 0x8B, 0x22);
    case TRANSPARENT_GREY:
      return new Color(0x80, 0x80, 0x80, 0x20);
    case WETLAND_TEXTURE:
      return wetland();
    case SEMI_TRANSLUCENT_GREY:
      return new Color(0x80, 0x80, 0x80, 0xA0);
    case TAN:
    default:
      return new Color(0xD2, 0xB4, 0x8C);
    }
  }

  private static Paint checked(final Color c) {
    final BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
    final Graphics2D g = img.createGraphics();
    g.setColor(c);
    g.fillRect(0, 0, 4, 4);
    g.fillRect(4, 4, 4, 4);
    g.dispose();
    return new TexturePaint(img, new Rectangle(0, 0, 8, 8));
  }

  private static Paint wetland() {
    final BufferedImage img = new BufferedImage(12, 8, BufferedImage.TYPE_INT_ARGB);
    final Graphics2D g = img.createGraphics();
    g.setColor(new Color(0x40, 0x80, 0xC0, 0xA0));
    g.drawLine(1, 3, 5, 3);
    g.drawLine(7, 7, 11, 7);
    g.setColor(new Color(0x20, 0x80, 0x20, 0xA0));
    g.drawLine(3, 0, 3, 2);
    g.drawLine(9, 4, 9, 6);
    g.dispose();
    return new TexturePaint(img, new Rectangle(0, 0, 12, 8));
  }
}
