/*
 * Runs the sketch in a window against the stubs/arduino process and checks the sketch's fields and
 * drawn pixels. start brings up the board, registers Frames so that each post copies and counts
 * the frame, and then runs the sketch. Tests feed lines either through the board's stdin (send) or
 * straight onto arduinoStack (frameAfter). One sketch and one board serve every test, so the
 * @Order numbers matter: test 6 kills and restarts the board.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import org.gicentre.utils.stat.XYChart;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;
import processing.core.PImage;

// The running sketch in its window (Xvfb), talking to the board stand-in stubs/arduino.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ponyplotTest {

	static Process board;
	static ponyplot sketch = new ponyplot();
	/**
	 * Both are written by post on the sketch thread and polled from the test thread, hence
	 * volatile; post is the only writer of frames, so its ++ loses no counts.
	 */
	static volatile PImage shot;
	static volatile int frames;

	// Copies each finished frame, on the sketch's own thread.
	public static class Frames {
		public void post() {
			shot = sketch.get();
			frames++;
		}
	}

	// The board comes up before the sketch lists ports, so the sketch never opens a ttyS port.
	static void plugIn() throws Exception {
		board = new ProcessBuilder("stubs/arduino").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		await(() -> new File("/dev/ttyUSB0").exists());
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 50 ms, at most 200 times (about 10 s), then asserts once more so that a
		// timeout fails the test.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(done.getAsBoolean());
	}

	static void send(String lines) throws Exception {
		OutputStream in = board.getOutputStream();
		in.write(lines.getBytes());
		in.flush();
	}

	static PImage frameAfter(String... lines) throws InterruptedException {
		synchronized (sketch.arduinoStackLock) {
			for (String line : lines) sketch.arduinoStack.add(sketch.new TimeStampedString(line));
		}
		// Two frames, not one: the frame under way when the lines were queued may already have
		// checked the queue, so only the next one is sure to show them.
		int start = frames;
		await(() -> frames >= start + 2);
		return shot;
	}

	static boolean dark(PImage img, float x, float y, int w, int h) {
		for (int i = 0; i < w; i++) for (int j = 0; j < h; j++) {
			if (sketch.brightness(img.get((int) x + i, (int) y + j)) < 100) return true;
		}
		return false;
	}

	static void assertColour(int rgb, PImage img, float x, float y) {
		// Masks off alpha, then compares blue, green and red (shifts 0, 8 and 16), each within 60,
		// so 0x00c800 expects about 0, 200, 0.
		int c = img.get(Math.round(x), Math.round(y)) & 0xffffff;
		for (int s = 0; s <= 16; s += 8) assertEquals(rgb >> s & 255, c >> s & 255, 60, "at " + x + "," + y);
	}

	// Chart 0's plot area, where draw puts it.
	static float[] plotArea() {
		XYChart c = sketch.lineCharts.get(0);
		return new float[] {50 + c.getLeftSpacing(), 50 + c.getTopSpacing(),
				sketch.width - 100 - c.getLeftSpacing() - c.getRightSpacing(),
				sketch.height - 100 - c.getTopSpacing() - c.getBottomSpacing()};
	}

	@BeforeAll
	static void start() throws Exception {
		plugIn();
		sketch.registerMethod("post", new Frames());
		PApplet.runSketch(new String[] {"ponyplot"}, sketch);
	}

	@AfterAll
	static void stop() throws Exception {
		sketch.noLoop();
		board.destroy();
		board.waitFor();
	}

	@Test @Order(1)
	void setupOpensTheBoardAndTheWaitingScreenAnimates() throws Exception {
		await(() -> frames >= 5);
		assertEquals("/dev/ttyUSB0", sketch.arduinoPortName);
		assertTrue(dark(shot, sketch.width / 2 - 100, sketch.height * 0.9f, 200, 3));	// Waiting for Arduino
		await(() -> dark(shot, sketch.width / 2 - 50, sketch.height / 2 + 57, 100, 3));	// PonyPlot, faded in
	}

	@Test @Order(2)
	void boardLinesArriveOneByOneInOrder() throws Exception {
		send("title:a\ntitle:b\nsubtitle:c\n");
		// Waiting for b shows that the second title line replaced the first, so lines are handled
		// in the order they arrive.
		await(() -> "b".equals(sketch.pageTitle) && "c".equals(sketch.pageSubtitle));
	}

	@Test @Order(3)
	void chartsAxesTitleAndButtonsAreDrawn() throws Exception {
		PImage img = frameAfter("start:", "title:T", "setMinX:0", "setMaxX:10", "setMinY:0", "setMaxY:10",
				"setXDataLength:0", "setXAxisLabel:time", "setLineWidth:4", "setPointColor:0,0,255", "0 0", "10 10",
				"activeGraph:1", "setPointColor:0,200,0", "0 10", "button:g:Go:255,0,255");
		// With both axes running from 0 to 10, chart 0's line from 0,0 to 10,10 crosses the plot's
		// centre, 10,10 sits at its top-right corner and chart 1's 0,10 sits at its top-left.
		float[] a = plotArea();
		float x = a[0], y = a[1], w = a[2], h = a[3];

		assertTrue(dark(img, sketch.width / 2 - 10, 20, 20, 20));			// title
		assertTrue(dark(img, x + w / 4, y + h - 1, 1, 3));					// x axis
		assertTrue(dark(img, x + w / 2 - 10, y + h + sketch.lineCharts.get(0).getBottomSpacing() - 10, 20, 10));	// its caption
		assertColour(0xff0000, img, x + w / 2, y + h / 2);				// chart 0's line
		assertColour(0x0000ff, img, x + w, y);							// its point at 10,10
		assertColour(0x00c800, img, x, y);								// chart 1's point at 0,10
		assertColour(0xff00ff, img, sketch.bxstart + 15, sketch.bystart + 15);	// the button
	}

	@Test @Order(4)
	void theXAxisFollowsTheKeptSingleValues() throws Exception {
		frameAfter("start:", "setMinY:0", "setMaxY:10", "setXDataLength:2", "setPointColor:0,0,255", "5");
		// The pause puts the two values apart in time. With length 2 both are kept: 5 at the x
		// axis's left end and 8 at its right, 8 of 10 up, hence h / 5 below the top.
		Thread.sleep(300);
		PImage img = frameAfter("8");
		float[] a = plotArea();
		float x = a[0], y = a[1], w = a[2], h = a[3];
		assertColour(0x0000ff, img, x + 1, y + h / 2);
		assertColour(0x0000ff, img, x + w - 1, y + h / 5);
	}

	@Test @Order(5)
	void aClickInsideAButtonSendsItsCode() throws Exception {
		frameAfter("start:", "button:7:Go:0,0,255");
		// Exactly one 7 is expected, so the click on bxstart itself must send nothing and the one
		// 15 pixels inside sends the code.
		sketch.mouseX = sketch.bxstart;
		sketch.mouseY = sketch.bystart + 15;
		sketch.mouseClicked();
		sketch.mouseX = sketch.bxstart + 15;
		sketch.mouseClicked();
		Thread.sleep(300);
		byte[] out = new byte[board.getInputStream().available()];
		board.getInputStream().read(out);
		assertEquals("7", new String(out));
	}

	@Test @Order(6)
	void unplugStopsThePortAndPlugInReopensIt() throws Exception {
		// The port count taken here must drop once the board is gone and come back to the same
		// value after plugIn.
		int ports = sketch.arduinoPortListLength;
		board.destroy();
		board.waitFor();
		await(() -> sketch.arduinoPortListLength < ports);
		assertFalse(sketch.arduinoPort.active());

		plugIn();
		await(() -> sketch.arduinoPortListLength == ports && sketch.arduinoPort.active());
		send("title:back\n");
		await(() -> "back".equals(sketch.pageTitle));
	}
}
