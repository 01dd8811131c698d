/*
 * Keeps process-wide timers in static maps, keyed by application ID, each holding elapsed
 * nanoseconds and a count. startTiming records a start time once per ID, and endTiming turns that
 * start time into a duration and adds to the count, so calls must come in that order. dumpAll
 * lists every entry in seconds. The overloads taking CASSANDRA_OP have empty bodies.
 */
package edu.melnerix.d2i.util;

import java.util.HashMap;
import java.util.Map;

public class TimingPackage {
	
	private static Map<CASSANDRA_OP, String> opMapping = new HashMap<CASSANDRA_OP, String>() {
		{
			put(CASSANDRA_OP.GETPAGECONTENT, "CASSANDRA_GET_PAGE_CONTENT");
			put(CASSANDRA_OP.GETPAGECOUNT, "CASSANDRA_GET_PAGE_COUNT");
			put(CASSANDRA_OP.GETPAGESIZE, "CASSANDRA_GET_PAGE_SIZE");
			put(CASSANDRA_OP.NUM_OPS, "CASSANDRA_TOTAL");
			
		}
	};
	
	//first elem: time; second elem: count
	private static Map<String, Long[]> appOperationTiming = new HashMap<String, Long[]>();
	
	public static void startTiming(String appID) {
		// An existing entry is left alone, so a repeated start for the same ID keeps the first
		// timestamp.
		if (!appOperationTiming.containsKey(appID)) {
			Long[] tmp = new Long[2];
			tmp[0] = System.nanoTime();
			tmp[1] = 0L;
			appOperationTiming.put(appID, tmp);
		}
	}
	
	public static void endTiming(String appID, int count) {
		// Checked only when assertions are enabled.
		assert(appOperationTiming.containsKey(appID));
		Long[] tmp = appOperationTiming.get(appID);
		long currentTime = System.nanoTime();
		// After this, tmp[0] holds a duration rather than a start timestamp.
		tmp[0] = currentTime - tmp[0];
		tmp[1] = count + tmp[1];
		appOperationTiming.put(appID, tmp);
	}
	
	public static void startTiming(CASSANDRA_OP op, String appID) {}
	
	public static void endTiming(CASSANDRA_OP op, String appID, int count) {}
	
	public static String dumpAll() {
		String LINE_SEPARATOR = "\n";
		String FIELD_SEPARATOR = "\t";
		StringBuilder sb = new StringBuilder();
		sb.append("Time Application" + LINE_SEPARATOR);
		for (String appID : appOperationTiming.keySet()) {
			Long[] tmp = appOperationTiming.get(appID);
			sb.append(appID+ FIELD_SEPARATOR);
			// Nanoseconds to seconds: 2500000000 becomes 2.5.
			sb.append((tmp[0] / Math.pow(10, 9) )+ FIELD_SEPARATOR);
			sb.append(tmp[1]+ FIELD_SEPARATOR);
			sb.append(LINE_SEPARATOR);
		}
		return sb.toString();
	}

}
