/*
 * Sends a Solr term-vector request to a URL and parses the XML reply with StAX into a map from
 * each matching term to its start offsets. The constructor does all the work, and getWordList then
 * returns the filled map. Terms are taken only after both a "termVectors" element and an "ocr"
 * element have been seen. Read or parse errors are printed, and the map keeps whatever was parsed
 * before the error.
 */
package edu.melnerix.d2i.app.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class SolrTermFrequencyResult {
	private HashMap<String, ArrayList<Integer>> wordList = null;

	/**
	 * The reader arrives on the term's start element. It advances tag by tag until both "tf" and
	 * "offsets" have been handled. The tf value is read and discarded; from offsets, only the
	 * start of each pair is kept.
	 */
	private void setWordFrequency(String word,
			XMLStreamReader reader) throws XMLStreamException {
		ArrayList<Integer> offsetsList = new ArrayList<Integer>();
		int i = 0;
		while(i < 2) {
			reader.nextTag();
			String attrName = reader.getAttributeValue(null, "name");
			if (attrName != null) {
				if(attrName.equals("tf")) {
					reader.getElementText();
					i++;
				}
				if(attrName.equals("offsets")) {
					reader.nextTag();
					// Each pass takes a pair such as <int>5</int><int>9</int>: it keeps 5, skips 9
					// and moves on. The loop ends when the reader reaches the closing lst tag of
					// offsets.
					while (!reader.getLocalName().equals("lst")) {
						offsetsList.add(Integer.valueOf(reader.getElementText()));
						reader.nextTag();
						reader.getElementText();
						reader.nextTag();
					}
					i++;
				}
			}
		}
		wordList.put(word, offsetsList);

	}
	
	private void setResult(String url, String pattern){
		XMLStreamReader reader = null;
		try {
			InputStream in = new URL(url).openStream();
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// DTD processing and external entity resolution are turned off for the response
			// parsing.
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			reader = factory.createXMLStreamReader(in);
			// Both flags stay set once seen, so every named element after them is treated as a
			// term.
			boolean termVector = false;
			boolean ocr = false;
			
			while (reader.hasNext()) {
				int event = reader.next();
				switch (event) {
				//handle start elements
				case XMLStreamConstants.START_ELEMENT:
					String attrName = reader.getAttributeValue(null, "name");
					if (attrName != null) {
						if(termVector && ocr) {
							// String.matches needs the whole term to match, so "w.*" accepts "war"
							// but not "awe".
							if (attrName.matches(pattern)) {
								setWordFrequency(attrName, reader);
							} else {
								// A term that does not match is skipped whole, so its tf, offsets,
								// start and end children are never taken for terms.
								for (int depth = 1; depth > 0;) {
									event = reader.next();
									if (event == XMLStreamConstants.START_ELEMENT)
										depth++;
									else if (event == XMLStreamConstants.END_ELEMENT)
										depth--;
								}
							}
						} else if(attrName.equals("termVectors")) {
							termVector = true;
						} else if (attrName.equals("ocr")) {
							ocr = true;
						}
					}
					break;
				}
			}
			reader.close();
			in.close();
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}
	
	public HashMap<String, ArrayList<Integer>> getWordList() {
		return this.wordList;
	}
	
	public SolrTermFrequencyResult(String url, String pattern){
		wordList = new HashMap<String, ArrayList<Integer>>();
		setResult(url, pattern);
	}
	
	public static void main(String[] args){
		// Sample run that prints each word, its number of offsets and the offsets themselves,
		// separated by tabs.
		HashMap<String, ArrayList<Integer>> r = new SolrTermFrequencyResult("http://solr-host.example:8888/solr/select/?q=war+AND+id%3A%22inu.30000080029832%22&version=2.2&start=0&rows=100&indent=on&qt=tvrh&tv.tf=true&tv.offsets=true", "w.*").getWordList();
		for (String word : r.keySet()) {
			System.out.print(word + "\t");
			ArrayList<Integer> list = r.get(word);
			System.out.print(list.size()+"\t");
			for (Integer offset : list) {
				System.out.print(offset+"\t");
			}
			System.out.println();
		}
	}
}
