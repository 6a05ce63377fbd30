// Stands in for giCentre's XYChart chart class, which no registry serves: only the members that
// ponyplot calls, drawn with Processing calls on the sketch passed to the constructor.
package org.gicentre.utils.stat;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;
import processing.core.PVector;

/**
 * Plots a list of points as lines joined in list order, with a filled dot on each point, scaled
 * into a fixed min–max range on each axis. Each shown axis gets six evenly spaced tick labels and
 * an optional caption. updateLayout measures the margins from the current formats, range and
 * labels, so it must run after those setters and before draw and the spacing getters, which read
 * zero until then.
 */
public class XYChart {

	static final float TEXT_SIZE = 10;		// the chart's own text size, whatever the sketch's is
	static final float TICK = 4;
	static final float GAP = 3;
	static final int TICKS = 5;

	private PApplet parent;
	private List<PVector> data = new ArrayList<PVector>();
	private float minX = 0, maxX = 1, minY = 0, maxY = 1;
	private int pointColour, lineColour;
	private float pointSize = 3, lineWidth = 1;
	private boolean showXAxis, showYAxis;
	private DecimalFormat xFormat = new DecimalFormat("0.##"), yFormat = new DecimalFormat("0.##");
	private String xAxisLabel = "", yAxisLabel = "";
	private float left, top, right, bottom;

	public XYChart(PApplet parent) {
		this.parent = parent;
	}

	public void setMinX(float v) { minX = v; }
	public void setMaxX(float v) { maxX = v; }
	public void setMinY(float v) { minY = v; }
	public void setMaxY(float v) { maxY = v; }
	public void setData(List<PVector> data) { this.data = data; }
	public void setPointColour(int c) { pointColour = c; }
	public void setPointSize(float s) { pointSize = s; }
	public void setLineColour(int c) { lineColour = c; }
	public void setLineWidth(float w) { lineWidth = w; }
	public void showXAxis(boolean show) { showXAxis = show; }
	public void showYAxis(boolean show) { showYAxis = show; }
	public void setXFormat(String pattern) { xFormat = new DecimalFormat(pattern); }
	public void setYFormat(String pattern) { yFormat = new DecimalFormat(pattern); }
	public void setXAxisLabel(String label) { xAxisLabel = label; }
	public void setYAxisLabel(String label) { yAxisLabel = label; }

	public float getLeftSpacing() { return left; }
	public float getTopSpacing() { return top; }
	public float getRightSpacing() { return right; }
	public float getBottomSpacing() { return bottom; }

	/** Works out the room that the shown axes, their tick labels and captions take. */
	public void updateLayout() {
		parent.pushStyle();
		parent.textSize(TEXT_SIZE);
		left = top = right = bottom = 0;
		if (showYAxis) {
			for (int i = 0; i <= TICKS; i++) {
				left = Math.max(left, parent.textWidth(yFormat.format(tick(minY, maxY, i))));
			}
			left += TICK + GAP + (yAxisLabel.isEmpty() ? 0 : TEXT_SIZE + GAP);
			top = TEXT_SIZE / 2;
		}
		if (showXAxis) {
			bottom = TICK + GAP + TEXT_SIZE + (xAxisLabel.isEmpty() ? 0 : TEXT_SIZE + GAP);
			right = parent.textWidth(xFormat.format(maxX)) / 2;
		}
		parent.popStyle();
	}

	/** Draws the shown axes and the data inside x, y, w, h, less the spacings. */
	public void draw(float x, float y, float w, float h) {
		float px = x + left, py = y + top, pw = w - left - right, ph = h - top - bottom;
		parent.pushStyle();
		parent.textSize(TEXT_SIZE);
		parent.stroke(0);
		parent.strokeWeight(1);
		parent.fill(0);
		if (showXAxis) {
			parent.line(px, py + ph, px + pw, py + ph);
			parent.textAlign(PApplet.CENTER, PApplet.TOP);
			for (int i = 0; i <= TICKS; i++) {
				float tx = px + pw * i / TICKS;
				parent.line(tx, py + ph, tx, py + ph + TICK);
				parent.text(xFormat.format(tick(minX, maxX, i)), tx, py + ph + TICK + GAP);
			}
			parent.text(xAxisLabel, px + pw / 2, py + ph + TICK + 2 * GAP + TEXT_SIZE);
		}
		if (showYAxis) {
			parent.line(px, py, px, py + ph);
			parent.textAlign(PApplet.RIGHT, PApplet.CENTER);
			for (int i = 0; i <= TICKS; i++) {
				float ty = py + ph - ph * i / TICKS;
				parent.line(px - TICK, ty, px, ty);
				parent.text(yFormat.format(tick(minY, maxY, i)), px - TICK - GAP, ty);
			}
			parent.pushMatrix();
			parent.translate(x + TEXT_SIZE / 2, py + ph / 2);
			parent.rotate(-PApplet.HALF_PI);
			parent.textAlign(PApplet.CENTER, PApplet.CENTER);
			parent.text(yAxisLabel, 0, 0);
			parent.popMatrix();
		}

		List<PVector> at = new ArrayList<PVector>();
		for (PVector p : data) {
			at.add(new PVector(px + pw * scale(p.x, minX, maxX), py + ph - ph * scale(p.y, minY, maxY)));
		}
		parent.stroke(lineColour);
		parent.strokeWeight(lineWidth);
		for (int i = 1; i < at.size(); i++) {
			parent.line(at.get(i - 1).x, at.get(i - 1).y, at.get(i).x, at.get(i).y);
		}
		parent.noStroke();
		parent.fill(pointColour);
		for (PVector p : at) {
			parent.ellipse(p.x, p.y, pointSize, pointSize);
		}
		parent.popStyle();
	}

	private static float tick(float min, float max, int i) {
		return min + (max - min) * i / TICKS;
	}

	// Where v lies between min and max, from 0 to 1; a range of zero width puts it in the middle.
	private static float scale(float v, float min, float max) {
		return max == min ? 0.5f : (v - min) / (max - min);
	}
}
