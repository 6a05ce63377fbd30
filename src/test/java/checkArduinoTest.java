/*
 * Tests checkArduino without a window: feed queues its lines as TimeStampedStrings on arduinoStack
 * and then calls checkArduino once, so each batch is handled in order and its state carries into
 * the next feed.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import processing.core.PVector;

// The rules of checkArduino, fed through the sketch's queue as serialEvent fills it.
class checkArduinoTest {

	ponyplot p = new ponyplot();

	void feed(String... lines) {
		for (String line : lines) p.arduinoStack.add(p.new TimeStampedString(line));
		p.checkArduino();
	}

	@Test
	void secondStartClearsEverythingAndGoesBackToChartZero() {
		feed("start:", "button:b:Go:1,2,3", "activeGraph:1", "5");
		assertEquals(2, p.lineCharts.size());
		assertEquals(5, p.graphData.get(1).get(0).y);

		feed("start:", "7", "setXAxisLabel:x");
		assertTrue(p.arduinoStartReceived);
		assertEquals(1, p.lineCharts.size());
		assertEquals(0, p.buttons.size());
		assertEquals(List.of(new PVector(0, 7)), p.graphData.get(0));
	}

	@Test
	void pairsOutsideTheYRangeAreDroppedAndTheLastNAreKept() {
		// With y kept between 0 and 10, 11 and -1 are dropped; of 1 5, 4 6 and 5 7,
		// setXDataLength:2 keeps only the last two.
		feed("start:", "setMinY:0", "setMaxY:10", "setXDataLength:2", "1 5", "2 11", "3 -1", "4 6", "5 7");
		assertEquals(List.of(new PVector(4, 6), new PVector(5, 7)), p.graphData.get(0));

		// A length of 0 stops the trimming, so 6 1 joins the two kept pairs, giving 3.
		feed("setXDataLength:0", "6 1");
		assertEquals(3, p.graphData.get(0).size());
	}

	@Test
	void pairsAreSplitAtSpaceTabSemicolonOrCommaAndNeedTwoParts() {
		feed("start:", "setMaxY:10", "1\t2", "3;4", "5,6", "7 8", "1 2 3", "1,2,3");
		assertEquals(List.of(new PVector(1, 2), new PVector(3, 4), new PVector(5, 6), new PVector(7, 8)), p.graphData.get(0));
	}

	@Test
	void singleValuesArePlottedAgainstSecondsSinceTheFirst() {
		feed("start:", "setXDataLength:2");
		// Timestamps of 10000, 12500 and 13000 ms give x values of 0, 2.5 and 3 seconds, and
		// length 2 keeps the last two.
		for (int millis : new int[] {10000, 12500, 13000}) {
			ponyplot.TimeStampedString line = p.new TimeStampedString("4");
			line.millis = millis;
			p.arduinoStack.add(line);
		}
		p.checkArduino();
		assertEquals(List.of(new PVector(2.5f, 4), new PVector(3, 4)), p.graphData.get(0));
	}
}
