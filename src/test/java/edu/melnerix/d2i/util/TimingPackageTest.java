/*
 * Checks through dumpAll, which gives one tab-separated line per timing ID, that endTiming records
 * the seconds since startTiming and adds its count argument to a running total.
 */
package edu.melnerix.d2i.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class TimingPackageTest {
	/** The fields of appID's line in dumpAll: ID, seconds, count. */
	private static String[] dumped(String appID) {
		return Arrays.stream(TimingPackage.dumpAll().split("\n"))
				.filter(line -> line.startsWith(appID + "\t")).findFirst().get().split("\t");
	}

	@Test
	public void dumpsTheTimeBetweenStartAndEnd() throws Exception {
		TimingPackage.startTiming("run");
		Thread.sleep(50);
		TimingPackage.endTiming("run", 1);
		double seconds = Double.parseDouble(dumped("run")[1]);
		// The 50 ms sleep puts the floor at 0.05 seconds.
		assertTrue(seconds >= 0.05 && seconds < 10);
		assertEquals("1", dumped("run")[2]);
	}

	@Test
	public void countAddsUpOverCalls() {
		TimingPackage.startTiming("reads");
		TimingPackage.endTiming("reads", 2);
		TimingPackage.endTiming("reads", 3);
		// Counts 2 and 3 from the two endTiming calls sum to 5; the ID differs from the other
		// test's so the static totals don't mix.
		assertEquals("5", dumped("reads")[2]);
	}
}
