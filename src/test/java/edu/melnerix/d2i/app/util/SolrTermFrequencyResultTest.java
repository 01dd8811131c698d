/*
 * Checks that SolrTermFrequencyResult reads a Solr term-vector response, from the live test Solr
 * or from an XML file given as a file URI, into a map from each term that matches the regex to the
 * start offsets of its occurrences.
 */
package edu.melnerix.d2i.app.util;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import edu.melnerix.d2i.TestServers;

public class SolrTermFrequencyResultTest {
	@Test
	public void findsTheMatchingTermsWithTheirOffsets() throws Exception {
		TestServers.start();
		String url = TestServers.SOLR
				+ "/select/?q=id%3A\"v.one\"&qt=tvrh&tv.tf=true&tv.offsets=true";
		// Offsets run across the pages joined in order: page 1 is 47 characters, so Winter, the
		// first word of page 2, is at 47; terms come back lower-cased.
		assertEquals(Map.of("war", List.of(4), "walked", List.of(34), "west", List.of(41),
				"winter", List.of(47), "wind", List.of(67)),
				new SolrTermFrequencyResult(url, "w.*").getWordList());
		// "s.*" also fits the start entries of the terms before, such as "began".
		assertEquals(Map.of("spring", List.of(17), "soldiers", List.of(25)),
				new SolrTermFrequencyResult(url, "s.*").getWordList());
	}

	@Test
	public void readsTfAndOffsetsInEitherOrder() throws Exception {
		Path xml = Files.createTempFile("termVectors", ".xml");
		Files.writeString(xml, "<response><lst name=\"termVectors\"><lst name=\"v\">"
				+ "<lst name=\"ocr\"><lst name=\"war\"><lst name=\"offsets\">"
				+ "<int name=\"start\">4</int><int name=\"end\">7</int></lst>"
				+ "<int name=\"tf\">1</int></lst><lst name=\"west\"><int name=\"tf\">2</int>"
				+ "<lst name=\"offsets\"><int name=\"start\">9</int><int name=\"end\">13</int>"
				+ "<int name=\"start\">20</int><int name=\"end\">24</int></lst></lst>"
				+ "</lst></lst></lst></response>");
		// west has tf 2 and two start entries, so both 9 and 20 are kept, in document order.
		assertEquals(Map.of("war", List.of(4), "west", List.of(9, 20)),
				new SolrTermFrequencyResult(xml.toUri().toString(), "w.*").getWordList());
	}
}
