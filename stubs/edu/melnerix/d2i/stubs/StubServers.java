package edu.melnerix.d2i.stubs;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads a folder of volumes (a sub-folder per volume ID, one text file per page, pages in file
 * name order) into the Cassandra stand-in and into Solr, and starts both.
 */
public class StubServers {
	public static void start(File folder, int solrPort, int cassandraPort) throws Exception {
		CassandraStub cassandra = new CassandraStub();
		Map<String, String> documents = new HashMap<>();
		for (File volume : folder.listFiles(File::isDirectory)) {
			File[] pages = volume.listFiles(File::isFile);
			Arrays.sort(pages);
			StringBuilder ocr = new StringBuilder();
			for (int i = 0; i < pages.length; i++) {
				String text = Files.readString(pages[i].toPath());
				String page = String.format("%08d", i + 1);
				cassandra.put(volume.getName(), page, "contents",
						text.getBytes(StandardCharsets.UTF_8));
				cassandra.put(volume.getName(), page, "size", bigEndian(text.length()));
				ocr.append(text);
			}
			cassandra.put(volume.getName(), "metadata", "pageCount", bigEndian(pages.length));
			documents.put(volume.getName(), ocr.toString());
		}
		cassandra.serve(cassandraPort);
		SolrLauncher.start(solrPort, documents);
	}

	private static byte[] bigEndian(int value) {
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	/** Usage: StubServers CorpusFolder; Solr on port 8888, the Cassandra stand-in on 9160. */
	public static void main(String[] args) throws Exception {
		start(new File(args[0]), 8888, 9160);
		System.out.println("Solr at http://localhost:8888/solr, Cassandra stand-in at localhost:9160");
	}
}
