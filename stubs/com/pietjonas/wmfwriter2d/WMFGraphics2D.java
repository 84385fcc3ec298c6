/*
 * Stand-in for the WMF writer's Graphics2D (com.pietjonas.wmfwriter2d), which no package registry
 * serves. Batik's AbstractGraphics2D keeps the graphics state; each shape drawn or filled becomes
 * one record of the WMF, its outline under the current transform flattened into a polyline
 * (draw) or a polygon (fill), and each string a text record. Images, colours, fonts and clipping
 * are not written.
 */
package com.pietjonas.wmfwriter2d;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.List;

import org.apache.batik.ext.awt.g2d.AbstractGraphics2D;
import org.apache.batik.ext.awt.g2d.GraphicContext;

/**
 * Records each shape passed to draw or fill as a WMF polyline or polygon, its outline flattened
 * under the current transform and each point rounded to a 16-bit word, and each string as a text
 * record of its low bytes at the transformed point. Batik's AbstractGraphics2D keeps the graphics
 * state, and copies made by create add to the same WMF.
 */
public class WMFGraphics2D extends AbstractGraphics2D {

	private final WMF wmf;

	public WMFGraphics2D(WMF wmf, int width, int height) {
		super(false);
		this.wmf = wmf;
		this.gc = new GraphicContext();
	}

	private WMFGraphics2D(WMFGraphics2D g) {
		super(g);
		this.wmf = g.wmf;
	}

	public void draw(Shape s) {
		writeShape(WMF.META_POLYLINE, s);
	}

	public void fill(Shape s) {
		writeShape(WMF.META_POLYGON, s);
	}

	private void writeShape(int function, Shape s) {
		List<Short> words = new ArrayList<Short>();
		double[] coords = new double[6];
		for (PathIterator it = s.getPathIterator(gc.getTransform(), 0.5); !it.isDone(); it.next()) {
			if (it.currentSegment(coords) != PathIterator.SEG_CLOSE) {
				words.add((short) Math.round(coords[0]));
				words.add((short) Math.round(coords[1]));
			}
		}
		short[] params = new short[1 + words.size()];
		params[0] = (short) (words.size() / 2);
		for (int i = 0; i < words.size(); i++) {
			params[1 + i] = words.get(i);
		}
		wmf.addRecord(function, params);
	}

	public void drawString(String str, float x, float y) {
		Point2D p = gc.getTransform().transform(new Point2D.Float(x, y), null);
		short[] params = new short[1 + (str.length() + 1) / 2 + 2];
		params[0] = (short) str.length();
		for (int i = 0; i < str.length(); i++) {
			params[1 + i / 2] |= (short) ((str.charAt(i) & 0xFF) << (8 * (i % 2)));
		}
		params[params.length - 2] = (short) Math.round(p.getY());
		params[params.length - 1] = (short) Math.round(p.getX());
		wmf.addRecord(WMF.META_TEXTOUT, params);
	}

	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		StringBuffer sb = new StringBuffer();
		for (char c = iterator.first(); c != AttributedCharacterIterator.DONE; c = iterator.next()) {
			sb.append(c);
		}
		drawString(sb.toString(), x, y);
	}

	public Graphics create() {
		return new WMFGraphics2D(this);
	}

	public void dispose() {
	}

	public void setXORMode(Color c) {
	}

	public FontMetrics getFontMetrics(Font f) {
		return scratch().getFontMetrics(f);
	}

	public GraphicsConfiguration getDeviceConfiguration() {
		return scratch().getDeviceConfiguration();
	}

	private static Graphics2D scratch() {
		return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
	}

	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
	}

	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		return false;
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
		return false;
	}

	public void drawRenderedImage(RenderedImage img, java.awt.geom.AffineTransform xform) {
	}

	public void drawRenderableImage(RenderableImage img, java.awt.geom.AffineTransform xform) {
	}
}
