/*
 * Writes a two-volume, three-page corpus to a new temporary folder and hands it to StubServers on
 * ports 28888 and 29160; the synchronized flag lets any test class call start first and all of
 * them share one pair of servers.
 */
package edu.melnerix.d2i;

import java.nio.file.Files;
import java.nio.file.Path;

import edu.melnerix.d2i.stubs.StubServers;

/** Starts Solr and the Cassandra stand-in once for all tests, on a corpus of two volumes. */
public class TestServers {
	public static final String SOLR = "http://localhost:28888/solr";
	public static final String CASSANDRA = "localhost:29160";
	private static boolean started = false;

	public static synchronized void start() throws Exception {
		// Later calls return at once, since the running servers already hold both ports.
		if (started)
			return;
		Path corpus = Files.createTempDirectory("corpus");
		page(corpus, "v.one/1.txt", "The war began in spring. Soldiers walked west.\n");
		page(corpus, "v.one/2.txt", "Winter came and the wind rose.\n");
		page(corpus, "v.two/1.txt", "Nothing here matches.\n");
		StubServers.start(corpus.toFile(), 28888, 29160);
		started = true;
	}

	private static void page(Path corpus, String name, String text) throws Exception {
		Path page = corpus.resolve(name);
		Files.createDirectories(page.getParent());
		Files.writeString(page, text);
	}
}
