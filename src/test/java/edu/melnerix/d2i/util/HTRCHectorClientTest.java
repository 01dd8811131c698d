/*
 * Exercises HTRCHectorClient against the Cassandra stub server through one client shared by all
 * tests, opened before the first and closed after the last.
 */
package edu.melnerix.d2i.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import edu.melnerix.d2i.TestServers;

public class HTRCHectorClientTest {
	private static HTRCHectorClient client;

	@BeforeClass
	public static void connect() throws Exception {
		TestServers.start();
		client = new HTRCHectorClient(TestServers.CASSANDRA, "Page Store", "HTRCCorpus");
	}

	@AfterClass
	public static void close() {
		client.close();
	}

	@Test
	public void readsPageCountSizeAndContent() {
		assertEquals(2, client.getPageCount("v.one"));
		assertEquals(47, client.getPageSize("v.one", 1));
		assertEquals("Winter came and the wind rose.\n", client.getPageContent("v.one", 2));
	}

	@Test
	public void readsWordsAroundAPositionAcrossPages() {
		// Position 41 on page 1 is where west starts; the list holds that word and then two more,
		// read on into page 2 for Winter and came.
		assertEquals(List.of("west", "Winter", "came"), client.readWordsAfterPos("v.one", 1, 41, 2));
		// Before a position: the page's first word too, then the page before, nearest first.
		assertEquals(List.of("Winter", "west", "walked"),
				client.readWordsBeforePos("v.one", 2, 7, 3));
	}

	@Test
	public void aFailedQueryLeavesTheClientWorking() {
		// A key that Cassandra refuses makes the query fail.
		assertNull(client.getPageContent(null, 1));
		assertEquals(2, client.getPageCount("v.one"));
	}

	@Test
	public void missingPageOrIllegalBiasGivesNull() {
		assertNull(client.getPageContent("v.one", 3));
		// v.one has only two pages, so page 3 gives null.
		assertNull(client.readWordsAfterPos("v.one", 3, 0, 2));
		// Position 48 lies past the end of page 1, whose text is 47 characters long.
		assertNull(client.readWordsBeforePos("v.one", 1, 48, 2));
	}
}
