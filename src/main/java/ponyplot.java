/*
 * Reads text lines from a serial device and plots them live on overlaid XYCharts. serialEvent runs
 * on the serial library's thread: it assembles bytes into lines, stamps each with its arrival time
 * and queues it under arduinoStackLock. On each frame (10 per second), draw checks whether the
 * port list changed, drains the queue through checkArduino and then draws either the charts,
 * titles and buttons, or an animated logo until a "start:" line arrives. A line whose first
 * character is not a digit, '.' or '-' is a config command, and any other line is a data point for
 * the active chart. Clicking a button sends its code back over the port.
 */
import controlP5.ControlP5;

import java.util.ArrayList;

import org.gicentre.utils.stat.XYChart;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PVector;
import processing.serial.Serial;

public class ponyplot extends PApplet {

	ControlP5 cp5;
	/**
	 * Created by a "button:code:text:r,g,b" command; code is written to the serial port when the
	 * button is clicked, and col is a Processing color int.
	 */
	public class Button {
		String code;
		String text;
		int col;
	}

	// Objects to hold data and settings for the lineCharts:
	ArrayList<XYChart> lineCharts = new ArrayList<XYChart>(10);
	/**
	 * Parallel to lineCharts, so index i holds the points for chart i; the two lists grow together
	 * in addChartWithSettingsAndData and are emptied together on "start:".
	 */
	ArrayList<ArrayList<PVector>> graphData = new ArrayList<ArrayList<PVector>>();
	/**
	 * Index into both lists; data lines and per-chart commands go to this chart.
	 */
	int activeChart = 0;					// default active chart

	ArrayList<Button> buttons = new ArrayList<Button>();
	int graphStartMillis = 0;
	/**
	 * When greater than 0, the oldest point is dropped once a chart's list exceeds it; 0 or less
	 * keeps every point.
	 */
	int maxXDataLength = 50;					// amount of data that is retained in the chart.
	String pageTitle = "";
	String pageSubtitle = "";
	/**
	 * Global ranges applied to every existing chart and copied into each new chart; addPair also
	 * uses the Y range to reject points.
	 */
	float setMaxY = 1;
	float setMinY = 0;
	float setMaxX = 1;
	float setMinX = 0;

	/**
	 * Appends a chart and its empty data list in step so their indices stay aligned. Only chart 0
	 * shows axes, because later charts are drawn on top of its plot area.
	 */
	public void addChartWithSettingsAndData() {
		lineCharts.add(new XYChart(this));
		graphData.add(new ArrayList<PVector>());

		int index = lineCharts.size() - 1;
		if (index == 0) {
			lineCharts.get(index).showXAxis(true);
			lineCharts.get(index).showYAxis(true);
		} else {
			// hide axes on other graphs
			lineCharts.get(index).showXAxis(false);
			lineCharts.get(index).showYAxis(false);
		}

		lineCharts.get(index).setMinY(setMinY);
		lineCharts.get(index).setMaxY(setMaxY);
		lineCharts.get(index).setMinX(setMinX);
		lineCharts.get(index).setMaxX(setMaxX);

		lineCharts.get(index).setPointColour(color(0, 0, 0));
		lineCharts.get(index).setLineColour(color(255,0,0));
		lineCharts.get(index).setPointSize(5);
		lineCharts.get(index).setLineWidth(2);

	}

	/**
	 * bxstart and lxstart are recomputed from the current width in draw each frame, since the
	 * window is resizable.
	 */
	int bwidth = 30;
	int bheight = 30;
	int bxstart = width - 190;
	int bystart = 50;
	int byoffset = 50;
	int lxstart = width - 150;

	PonyPlotLogo pplogo;

	/**
	 * Static, so it is shared by every sketch in the JVM: the first one opens at 1000x500 and any
	 * later one at 500x500.
	 */
	static int instance = 0; 
	PFont chartfont;

	public void settings() {
		if (instance==0) {
      size(1000, 500);
			instance=1;
		} else {
			size(500,500);
		}
	}

	/**
	 * One chart is added here so that activeChart 0 is valid before any data line is handled.
	 */
	public void setup() {
		frameRate(10);
		surface.setResizable(true);

		pplogo = new PonyPlotLogo(this);

		chartfont = createFont("Arial", 10);

		setup_serial_connection();

		addChartWithSettingsAndData();

	}

	/**
	 * Gates drawing: the logo is shown until a "start:" command sets this.
	 */
	Boolean arduinoStartReceived = false;
	long lastMouseMoved;

	Serial arduinoPort;
	String arduinoPortName;
	/**
	 * Number of serial ports seen last time, compared in check_serial_health to notice a device
	 * being unplugged or plugged in.
	 */
	int arduinoPortListLength;

	/**
	 * Drains every queued line each frame. Range commands update all charts and are remembered for
	 * new ones, while format, label, line width and point colour affect only the active chart. A
	 * number that fails to parse in the try-wrapped commands is printed and the command is
	 * ignored.
	 */
	public void checkArduino() {

		while (arduinoMessageAvailable()) {
			TimeStampedString tts = getArduinoMessage();

			String msg = tts.string;
			// Messages are never empty because serialEvent skips empty lines. For example, "-3.2"
			// is data and "title:Temp" is config; an unknown prefix matches no branch and is
			// dropped.
			if (!"0123456789.-".contains(msg.substring(0,1))) {
				println("it's config: "+msg);
				if (msg.startsWith("title:")) {
					pageTitle = msg.substring(6);
				} else if (msg.startsWith("subtitle:")) {
					pageSubtitle = msg.substring(9);
				} else if (msg.startsWith("setMaxY:")) {
					try {
						setMaxY = Float.parseFloat(msg.substring(8));
						for (int i=0; i<lineCharts.size(); i++) {
							lineCharts.get(i).setMaxY(setMaxY);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else if (msg.startsWith("setMinY:")) {
					try {
						setMinY = Float.parseFloat(msg.substring(8));
						for (int i=0; i<lineCharts.size(); i++) {
							lineCharts.get(i).setMinY(setMinY);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else if (msg.startsWith("setMaxX:")) {
					try {
						setMaxX = Float.parseFloat(msg.substring(8));
						for (int i=0; i<lineCharts.size(); i++) {
							lineCharts.get(i).setMaxX(setMaxX);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else if (msg.startsWith("setMinX:")) {
					try {
						setMinX = Float.parseFloat(msg.substring(8));
						for (int i=0; i<lineCharts.size(); i++) {
							lineCharts.get(i).setMinX(setMinX);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else if (msg.startsWith("setYFormat:")) {
					lineCharts.get(activeChart).setYFormat(msg.substring(11));
				} else if (msg.startsWith("setXFormat:")) {
					lineCharts.get(activeChart).setXFormat(msg.substring(11));
				} else if (msg.startsWith("setXAxisLabel:")) {
					lineCharts.get(activeChart).setXAxisLabel(msg.substring(14));
				} else if (msg.startsWith("setYAxisLabel:")) {
					lineCharts.get(activeChart).setYAxisLabel(msg.substring(14));
				} else if (msg.startsWith("setLineWidth:")) {
					// This command and the setPointColor and button commands parse numbers without
					// a try, so malformed input is not caught inside this method.
					lineCharts.get(activeChart).setLineWidth(Float.parseFloat(msg.substring(13)));
				} else if (msg.startsWith("setPointColor:")) {
					String[] rgb = msg.substring(14).split(",");
					lineCharts.get(activeChart).setPointColour(color(Integer.parseInt(rgb[0]),Integer.parseInt(rgb[1]),Integer.parseInt(rgb[2])));
				} else if (msg.startsWith("button:")) {
					// "button:A:Go:255,0,0" gives code "A", text "Go" and a red colour.
					String[] parts = msg.split(":");
					Button b = new Button();
					b.code = parts[1];
					b.text = parts[2];
					String[] rgb = parts[3].split(",");
					b.col = color(Integer.parseInt(rgb[0]),Integer.parseInt(rgb[1]),Integer.parseInt(rgb[2]));
					buttons.add(b);
				} else if (msg.startsWith("activeGraph:")) {
					try {
						// If the index is beyond the last chart, charts are added until it exists;
						// for example, "activeGraph:2" with one chart adds charts 1 and 2.
						activeChart = Integer.parseInt(msg.substring(12));
						while (lineCharts.size()<activeChart+1) {
							addChartWithSettingsAndData();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else if (msg.startsWith("setXDataLength:")) {
					try {
						maxXDataLength = Integer.parseInt(msg.substring(15));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else if (msg.startsWith("start:")) {
					// Clears charts, data and buttons and makes a fresh chart 0. The range
					// settings and maxXDataLength remain as they were.
					arduinoStartReceived = true;
					activeChart = 0;
					while (graphData.size()>0) graphData.remove(0);
					while (lineCharts.size()>0) lineCharts.remove(0);
					while (buttons.size()>0) buttons.remove(0);
					addChartWithSettingsAndData();
				}
				// Config lines never reach the data handling below.
				continue;
			}

			// Separators are tried in the order space, tab, semicolon, comma. For example, "1.5 2"
			// becomes the point (1.5, 2), while "1,2 3" is split on the space and fails to parse.
			if (msg.contains(" ")) {
				String[] parts = msg.split(" ");
				addPair(parts);
			} else if (msg.contains("\t")) {
				String[] parts = msg.split("\t");
				addPair(parts);
			} else if (msg.contains(";")) {
				String[] parts = msg.split(";");
				addPair(parts);
			} else if (msg.contains(",")) {
				String[] parts = msg.split(",");
				addPair(parts);
			} else {
				// The start time is reset whenever the active chart is empty.
				if (graphData.get(activeChart).size()==0) {
					// use the time of this measurement as the start time for the graph.
					graphStartMillis = tts.millis;
				}
				// A single value is plotted against the seconds since the first point of the
				// active chart, so a first point at 5000 ms and a next one at 6500 ms give x =
				// 1.5. graphStartMillis is shared by all charts.
				try {
					PVector v = new PVector((tts.millis-graphStartMillis)/1000f, Float.parseFloat(msg));
					graphData.get(activeChart).add(v);

					// With a window set, the X axis follows the retained data from its first to
					// its last point, overriding setMinX and setMaxX.
					if (maxXDataLength > 0) {
						if (graphData.get(activeChart).size()>maxXDataLength) graphData.get(activeChart).remove(0);
						PVector first = graphData.get(activeChart).get(0);
						PVector last = graphData.get(activeChart).get(graphData.get(activeChart).size()-1);
						
						// scale axis based on data range:
						lineCharts.get(activeChart).setMinX(first.x);
						lineCharts.get(activeChart).setMaxX(last.x);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		}

	}


	// An "x y" pair, whatever its separator, goes to the active chart.
	void addPair(String[] parts) {
		// Only exactly two fields are used; pairs whose y lies outside [setMinY, setMaxY] are
		// dropped without a message, and the X axis is not rescaled here.
		if (parts.length==2) {
			try { 
				PVector v = new PVector(Float.parseFloat(parts[0]), Float.parseFloat(parts[1]));
				if (v.y <= setMaxY && v.y >= setMinY) {
					graphData.get(activeChart).add(v);
					if (maxXDataLength > 0) {
						if (graphData.get(activeChart).size()>maxXDataLength) graphData.get(activeChart).remove(0);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * The health check and queue draining come before drawing, so a frame shows every line
	 * received up to that point.
	 */
	public void draw() {
		background(255);

	  check_serial_health();
		checkArduino();

		// Set font and text size
		textFont(chartfont, 10);
		textSize(40);

		fill(0);
		stroke(0);

		if (arduinoStartReceived) {
			for (int i=0; i<lineCharts.size(); i++) {
				if (i==0) {
					lineCharts.get(i).setData(graphData.get(i));
					lineCharts.get(i).updateLayout();
					// Chart 0 gets a 50 px margin. The later charts are drawn inside chart 0's
					// plot area, using its spacings, so their lines sit on chart 0's axes.
					lineCharts.get(i).draw(50, 50, width-100, height-100);
				} else {
					lineCharts.get(i).updateLayout();
					lineCharts.get(i).setData(graphData.get(i));
					lineCharts.get(i).draw(50+lineCharts.get(0).getLeftSpacing(), 50+lineCharts.get(0).getTopSpacing(), width-100-lineCharts.get(0).getRightSpacing()-lineCharts.get(0).getLeftSpacing(), height-100-lineCharts.get(0).getBottomSpacing()-lineCharts.get(0).getTopSpacing());
				}
			}

			fill(0);
			stroke(0);

			// Set font and text size
			textSize(40);
			textAlign(CENTER,CENTER);

			// title bar
			text(pageTitle, width/2, 30);
			textSize(20);
			text(pageSubtitle, width/2, 45);

			float alpha = (millis()-lastMouseMoved);
			if (alpha<3000) alpha = 255;
			else alpha = max(0,(4000-alpha)/4.0f);

			alpha=255;

			// Labels start 40 px to the right of the 30 px button, keeping a 10 px gap.
			lxstart=width-250;
			bxstart = width - 290;


			// button bar
			for (int i=0; i<buttons.size(); i++) {
				// Rebuilds the button colour with the alpha channel applied.
				fill(color(red(buttons.get(i).col),green(buttons.get(i).col),blue(buttons.get(i).col),alpha));
				strokeWeight(0);
				rect(bxstart,bystart+i*byoffset,bwidth,bheight);
				fill(190, alpha);
				strokeWeight(2);
				fill(color(0,0,0, alpha));
				textSize(40);
				if (alpha > 0) {
					textAlign(LEFT,CENTER);
					text(buttons.get(i).text,lxstart,bystart+i*byoffset+bheight/2);
				}
			}

		} else {
			// draw pony plot logo and instructions
			// Set font color to black
			fill(0);

			// Set font size
			textSize(50);

			// Set the text alignment
			textAlign(CENTER,CENTER);

			text("Waiting for Arduino", width/2, height*0.9f);

			pplogo.drawLogo(width/2-100, height/2-100, 200, 200);
		}

	}


	public void keyPressed() {

	}

	public void mouseMoved() {
		lastMouseMoved = millis();
	}


	/**
	 * Uses the same geometry as the button bar in draw, so a click inside a drawn square sends
	 * that button's code.
	 */
	public void mouseClicked() {
		for (int i=0; i<buttons.size(); i++) {
			if (mouseX > bxstart && mouseX < bxstart + bwidth && mouseY > bystart+i*byoffset && mouseY < bystart+i*byoffset+bheight) {
				arduinoPort.write(buttons.get(i).code);
			}
		}
	}

	/**
	 * Animated logo whose point coordinates are in an 800x800 space, scaled to the w×h box
	 * requested. Each call draws one more polyline segment, and the drawing restarts when the
	 * counter wraps.
	 */
	class PonyPlotLogo {

		private PApplet parent; 
		/**
		 * X and Y coordinates are paired by index; the constructor reads Y using X's length, so
		 * both arrays must have the same length.
		 */
		float[] startpointsX = {157, 143, 181, 147, 212, 162, 233, 177, 248, 196, 268, 211, 288, 230, 313, 243, 338, 263, 356, 280, 376, 294, 391, 327,
			391, 359, 392, 383, 390, 404, 394, 427, 393, 446, 393, 452, 390, 471, 392, 495, 394, 520, 391, 541, 389, 558, 386, 581, 365, 605,
			353, 618, 340, 621, 321, 621};
		float[]	startpointsY = {454, 428, 464, 394, 466, 374, 451, 356, 447, 335, 442, 321, 434, 303, 427, 284, 425, 268, 417, 243, 413, 219, 401, 197, 401,
			188, 410, 174, 403, 168, 405, 135, 403, 113, 409, 184, 406, 193, 404, 204, 406, 219, 415, 242, 438, 268, 443, 293,
			474, 319, 489, 355, 507, 401, 536, 440};
		int pointcounter = 0;

		long lastMillis = 0;

		ArrayList<PVector> points = new ArrayList<PVector>();
		PImage pplogo_background;
		PFont font;

		PonyPlotLogo (PApplet _parent) {
			parent = _parent;
			pplogo_background = loadImage("ponyplot_logo_background.jpeg");
			font = createFont("COURIER.TTF", 150);

			for (int i=0; i<startpointsX.length; i++) {
				points.add(new PVector(startpointsX[i],startpointsY[i]));
			}

		}

		public void drawLogo(int x, int y, int w, int h) {
			drawLogo((float)x, (float)y, (float)w, (float)h);
		}

		public void drawLogo(float x, float y, float w, float h) {
			// The number of segments grows by one per call until it reaches points.size()-2, then
			// stays there until pointcounter wraps.
			int drawPointsTill = points.size()-2;
			if (pointcounter < points.size()-1) drawPointsTill = pointcounter;

			if (millis()>lastMillis) {
				// draw image and lines
				image(pplogo_background, x, y, (w*800)/800,(h*800)/800);

				strokeWeight(0.01625f*w);
				stroke(171, 255, 221, 150);

				// draw line segment of one point and the next
				for (int i=0; i<drawPointsTill; i++) {
					line(points.get(i).x/800f*w+x, points.get(i).y/800f*h+y, points.get(i+1).x/800f*w + x, points.get(i+1).y/800f*h + y);
				}

				lastMillis = millis();
			}

			// draw the text
			fill(0,0,0,lerp(0, 255, min(1,pointcounter/56.0f)));

			textAlign(CENTER, CENTER);
			textFont(font);
			textSize((int)(0.1875f*w));
			text("PonyPlot", w/2f+x, 0.7875f*h+y);

			// Counts 0 to 70 and then restarts, a 71-call cycle of about 7 seconds at 10 frames
			// per second.
			pointcounter++;
			if (pointcounter > 70) pointcounter = 0;
		}
	} 



	/**
	 * Opens the last listed port at 9600 baud; with no ports, arduinoPort stays null. The port
	 * count is recorded either way.
	 */
	public void setup_serial_connection() {
		printArray(Serial.list());
		arduinoPortListLength = Serial.list().length;
		if (arduinoPortListLength > 0) {
			// connect to last port in the list
			arduinoPortName = Serial.list()[Serial.list().length-1]; 
			// open serial port
			println("opening port: "+arduinoPortName);
			arduinoPort = new Serial(this, arduinoPortName, 9600);
		}
	}

	/**
	 * Any drop in the port count closes the current port. Any rise waits 200 ms, then reopens the
	 * last listed port.
	 */
	public void check_serial_health() {
		int l = Serial.list().length;

		if (l < arduinoPortListLength) {
			// disconnect
			arduinoPortListLength = l;
			arduinoPort.stop();
			print("disconnected!");
		}
		if (l > arduinoPortListLength) {
			// try to reconnect
			print("reconnected!");

			// wait a bit for the port to be ready
			delay(200);

			if (arduinoPort != null) arduinoPort.stop();
			setup_serial_connection();
		}

	}


	// stack of received lines, filled by serialEvent and read by checkArduino.

	class TimeStampedString {
		String string;
		int millis;

		TimeStampedString(String s) {
			string = s;
			millis = millis();
		}
	}

	/**
	 * Used first-in first-out: lines are added at the end and removed from index 0. All access
	 * goes through arduinoStackLock because producer and consumer run on different threads.
	 */
	ArrayList<TimeStampedString> arduinoStack = new ArrayList<TimeStampedString>();

	Object arduinoStackLock = new Object();

	public Boolean arduinoMessageAvailable() {
		synchronized(arduinoStackLock) {
			return arduinoStack.size()>0;
		}
	}

	public TimeStampedString getArduinoMessage() {
		synchronized(arduinoStackLock) {
			// Returns null when empty; checkArduino checks arduinoMessageAvailable first and is
			// the only consumer.
			if (arduinoStack.size()==0) return null;
			return arduinoStack.remove(0);
		}
	}

	/**
	 * Holds the partial line between serialEvent calls.
	 */
	String arduinoMsg="";
	public void serialEvent(Serial myPort) {
		// collect bytes until a line end, then push the full line onto the stack.
		while (myPort.available() > 0) {
			int val = myPort.read(); //read it and store it in val

			// Either CR or LF ends a line, and empty lines are skipped, so a CRLF ending yields a
			// single message.
			if (val==13 || val==10) {
				// line ended, add string to stack.
				if (arduinoMsg.length()>0) {
					synchronized(arduinoStackLock) {
						TimeStampedString tss = new TimeStampedString(arduinoMsg);
						arduinoStack.add(tss);
						arduinoMsg = "";
					}
				}
			} else {
				// Each byte is decoded on its own as ASCII and appended to the pending line.
				byte[] asciibytes = new byte[1];
				asciibytes[0] = (byte)val;
				try {
					arduinoMsg = arduinoMsg + new String(asciibytes, "ASCII");
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		} 
	}



	public static void main(String[] passedArgs) {
		// Processing's sketch name comes first, followed by any passed arguments.
		String[] appletArgs = new String[] { "ponyplot" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
