/*
 * Runs SimpleScriptJar end to end against the shared test servers: its settings go into a
 * temporary properties file, its printed output is captured, and the output file path it prints is
 * read back; the last test calls its static page search directly.
 */
package edu.melnerix.d2i.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import edu.melnerix.d2i.TestServers;

public class SimpleScriptJarTest {
	@BeforeClass
	public static void startServers() throws Exception {
		TestServers.start();
	}

	/** Runs the program over v.one and v.two and returns the output file it names. */
	private static String run(String clusterName, String regex) throws Exception {
		Path volumes = Files.createTempFile("volumes", ".txt");
		Files.writeString(volumes, "v.one\nv.two\n");
		Properties prop = new Properties();
		prop.setProperty("solrEPR", TestServers.SOLR);
		prop.setProperty("cassandraEPR", TestServers.CASSANDRA);
		prop.setProperty("clusterName", clusterName);
		prop.setProperty("keyspaceName", "HTRCCorpus");
		prop.setProperty("volumeListPath", volumes.toString());
		prop.setProperty("usrArg", regex + "\t2");
		Path propertyFile = Files.createTempFile("run", ".properties");
		try (FileWriter writer = new FileWriter(propertyFile.toFile())) {
			prop.store(writer, null);
		}

		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			new SimpleScriptJar(propertyFile.toString()).run();
		} finally {
			// Restored in finally so a failing run does not leave later tests printing into the
			// buffer.
			System.setOut(stdout);
		}
		// (?s) lets .* cross line breaks, and the greedy first .* reaches the last "final result
		// is in: ", so the whole output becomes the token after it; without that phrase the text
		// comes back unchanged.
		return printed.toString().replaceAll("(?s).*final result is in: (\\S+).*", "$1");
	}

	@Test
	public void writesTheWordsAroundEachMatch() throws Exception {
		Path out = Path.of(run("Test Cluster", "w.*"));
		List<String> lines = Files.readAllLines(out);
		Files.delete(out);
		// v.two has no match and is left out.
		assertEquals("v.one", lines.get(0));
		// Six is the v.one line plus one line for each of its five terms matching w.*: war,
		// walked, west, winter and wind.
		assertEquals(6, lines.size());
		assertTrue(lines.contains("The war began in "));
		assertTrue(lines.contains("walked Soldiers west Winter came "));
	}

	@Test
	public void runWithNoMatchEndsNormally() throws Exception {
		// With no match the program prints null as the path, so the captured token is the text
		// null.
		assertEquals("null", run("No Match", "zz.*"));
	}

	@Test
	public void binarySearchFindsThePage() {
		ArrayList<Long> lengthList = new ArrayList<Long>(List.of(0L, 100L, 150L));
		// Page i spans keys above lengthList[i-1] up to lengthList[i], so 120 lies in (100, 150],
		// page 2, and 50 in (0, 100], page 1.
		assertEquals(2, SimpleScriptJar.binarySearch(lengthList, 120));
		assertEquals(1, SimpleScriptJar.binarySearch(lengthList, 50));
		// A key on a page boundary goes to the earlier page.
		assertEquals(1, SimpleScriptJar.binarySearch(lengthList, 100));
	}
}
