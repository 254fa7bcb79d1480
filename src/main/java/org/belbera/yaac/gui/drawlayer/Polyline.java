package org.belbera.yaac.gui.drawlayer;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.Arrays;

import com.bbn.openmap.proj.Projection;

/**
 * A line through an ordered list of latitude/longitude vertices, drawn as straight segments on
 * the screen.
 */
public class Polyline extends AbstractDrawable {
	/** lat, lon pairs in degrees */
	private double[] coords = new double[16];
	private int numVertices = 0;

	/**
	 * Append a vertex.
	 *
	 * @param p the vertex, x = longitude and y = latitude in degrees
	 */
	public void addVertex(Point2D p) {
		addVertex(p.getY(), p.getX());
	}

	/**
	 * Append a vertex.
	 *
	 * @param lat latitude in degrees
	 * @param lon longitude in degrees
	 */
	public void addVertex(double lat, double lon) {
		if (coords.length < 2 * (numVertices + 1)) {
			coords = Arrays.copyOf(coords, coords.length * 2);
		}
		coords[2 * numVertices] = lat;
		coords[2 * numVertices + 1] = lon;
		numVertices++;
	}

	/**
	 * Remove a vertex.
	 *
	 * @param index position of the vertex, from 0
	 */
	public void removeVertex(int index) {
		if (index < 0 || index >= numVertices) {
			throw new IndexOutOfBoundsException("index=" + index + ", size=" + numVertices);
		}
		System.arraycopy(coords, 2 * (index + 1), coords, 2 * index, 2 * (numVertices - index - 1));
		numVertices--;
	}

	/**
	 * @return number of vertices
	 */
	public int size() {
		return numVertices;
	}

	/**
	 * @param index position of the vertex, from 0
	 * @return its latitude in degrees
	 */
	public double getVertexLat(int index) {
		return coords[2 * index];
	}

	/**
	 * @param index position of the vertex, from 0
	 * @return its longitude in degrees
	 */
	public double getVertexLon(int index) {
		return coords[2 * index + 1];
	}

	private Point2D[] project(Projection p) {
		Point2D[] pts = new Point2D[numVertices];
		for (int i = 0; i < numVertices; i++) {
			pts[i] = p.forward(coords[2 * i], coords[2 * i + 1]);
		}
		return pts;
	}

	@Override
	public float distance(int x, int y, Projection p) {
		Point2D[] pts = project(p);
		if (0 == pts.length) return Float.MAX_VALUE;
		double best = pts[0].distance(x, y);
		for (int i = 1; i < pts.length; i++) {
			best = Math.min(best, Line2D.ptSegDist(pts[i - 1].getX(), pts[i - 1].getY(), pts[i].getX(), pts[i].getY(), x, y));
		}
		return (float) best;
	}

	@Override
	public void paintDrawable(Graphics2D g, Projection p) {
		Point2D[] pts = project(p);
		if (pts.length < 2) return;
		Path2D.Double path = new Path2D.Double();
		path.moveTo(pts[0].getX(), pts[0].getY());
		for (int i = 1; i < pts.length; i++) {
			path.lineTo(pts[i].getX(), pts[i].getY());
		}
		g.setStroke(getStroke());
		g.setColor(getLineColor());
		g.draw(path);
	}
}
