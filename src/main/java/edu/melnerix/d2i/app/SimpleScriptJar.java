/*
 * Finds where terms matching a user regex occur in a list of volumes and writes the words around
 * each occurrence to a text file. run loads the properties, reads volume IDs one per line, and
 * asks Solr for each volume's term offsets through SolrTermFrequencyResult, keeping only volumes
 * that have matches. getNeighborhoodWords then turns each volume-wide character offset into a page
 * number and an in-page position, using cumulative page sizes from Cassandra. It reads the
 * surrounding words through HTRCHectorClient and appends them to one output file, opened on first
 * write and closed once at the end. readProperties must run first, since every later step reads
 * the fields it sets.
 */
package edu.melnerix.d2i.app;

import edu.melnerix.d2i.app.util.SolrTermFrequencyResult;
import edu.melnerix.d2i.util.HTRCHectorClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class SimpleScriptJar{
	
	/**
	 * usrArg holds positional arguments joined by tabs; they are split into args.
	 */
	private final String ARG_SEPARATOR = "\t";
	
	private String propertyFileName = null;
	private String absolutepath = null;
	private BufferedWriter out = null;
	/**
	 * A volume's header line is written only when its ID differs from the last one written.
	 * Matches arrive grouped by volume, so each volume gets one header.
	 */
	private String currentVolumeID = "";
	private String solrEPR = null;
	private String cassandraEPR = null;
	private String clusterName = null;
	private String keyspaceName = null;
	private String volumeListPath = null;
	private String usrArg = null;
	/**
	 * args[0] is the regex a term must match in full, and args[1] is the number of context words
	 * taken on each side.
	 */
	private String[] args = null;
	
	/**
	 * Builds a term-vector query for the single document whose id equals volumeID, asking for term
	 * frequencies and offsets. volumeID is put inside the quotes as given.
	 */
	private String makeSolrURL(String volumeID) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(solrEPR);
		stringBuilder.append("/select/?q=id%3A\"");
		stringBuilder.append(volumeID);
		stringBuilder.append("\"");
		stringBuilder.append("&version=2.2&start=0&rows=10&qt=tvrh&tv.tf=true&tv.offsets=true");
		return stringBuilder.toString();
	}

	/**
	 * The output file is opened on the first match written, with a random name in the working
	 * directory; absolutepath doubles as the "already open" flag. The second list is written
	 * before the first.
	 */
	private void saveResultsToFile(String volumeID, List<String> beforeList,
			List<String> afterList) {
		// readWords gives null for a missing page or an offset out of range; that match is skipped.
		if (beforeList == null || afterList == null)
			return;
		try {
			if (absolutepath == null) {
				UUID uuid = UUID.randomUUID();
				String fname = "out-" + uuid.toString() + ".txt";
				File t = new File (fname);
				FileWriter fstream = new FileWriter(t);
				out = new BufferedWriter(fstream);
				absolutepath = t.getAbsolutePath();
			}
			if (!currentVolumeID.equals(volumeID)) {
				currentVolumeID = volumeID;
				out.write(volumeID + "\n");
			}
			for (String s : afterList) 
				out.write(s + " ");
			for (String s : beforeList) 
				out.write(s + " ");
			out.write("\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void closeResultFile() {
		try {
			// The file is never opened when no volume has a match.
			if (out != null)
				out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void readProperties(String propertyFileName) {
		Properties prop = new Properties();
		try {
			FileInputStream in = new FileInputStream(propertyFileName);
			prop.load(in);
			in.close();
			solrEPR = prop.getProperty("solrEPR");
			cassandraEPR = prop.getProperty("cassandraEPR");
			clusterName = prop.getProperty("clusterName");
			keyspaceName = prop.getProperty("keyspaceName");
			volumeListPath = prop.getProperty("volumeListPath");
			usrArg = prop.getProperty("usrArg");
			args = usrArg.split(ARG_SEPARATOR);
		} catch (IOException e) {
			System.out.println("Couldn't read config file!");
			e.printStackTrace();
			System.exit(1);
		}
	}

	private HashMap<String, HashMap<String, ArrayList<Integer>>> getValidVolumeList(
			List<String> volumeList) {
		
		System.out.println("reading word frequency and offsets from Solr");
		// key: volume ID, value : list of words and offsets
		HashMap<String, HashMap<String, ArrayList<Integer>>> candidateList = 
			new HashMap<String, HashMap<String, ArrayList<Integer>>>();
		for (String id : volumeList) {
			String url = makeSolrURL(id);
			HashMap<String, ArrayList<Integer>> wordList = 
				new SolrTermFrequencyResult(url, args[0]).getWordList();
			
			// Volumes with no matching term are dropped here, so Cassandra is queried only for
			// volumes that have at least one match.
			if (wordList.keySet().size() != 0) 
				candidateList.put(id, wordList);
		}
		return candidateList;
	}
	
	/**
	 * list[i] is the total length of pages 1..i, with list[0]=0, and the method returns the
	 * 1-based page whose range holds key. Example: sizes 100, 50 and 80 give [0,100,150,230]. For
	 * key 120, mid=2 holds 150>120, so hi=1 and the loop stops; list[1]=100 is not above 120, so
	 * it returns 2. Key 50 returns 1, and key 100 falls on page 2.
	 */
	public static int binarySearch(ArrayList<Long> list, int key){
		int lo = 1;
		int hi = list.size()-1;
		int mid = -1;
		while(lo<hi){
			mid = (lo+hi)/2;
			if(list.get(mid)==key)
				return mid;
			if(list.get(mid)<key){
				lo = mid+1;
			}
			else
				hi = mid-1;
		}
		if(list.get(lo) > key){
			return lo;
		}else
			return lo+1;
	}


	private void getNeighborhoodWords(HashMap<String, HashMap<String, ArrayList<Integer>>> candidateList) {
		int contextWindowSize = Integer.valueOf(args[1]);
		HTRCHectorClient client = new HTRCHectorClient(cassandraEPR, clusterName, keyspaceName);
		for (String id : candidateList.keySet()) {
			// Cumulative end offsets of each page, with 0 in front so that page p spans
			// lengthList[p-1] up to lengthList[p].
			ArrayList<Long> lengthList = new ArrayList<Long>();
			lengthList.add(0L);
			int pageCount = client.getPageCount(id);
			for (int i = 1; i <= pageCount; i++) 
				lengthList.add(lengthList.get(lengthList.size()-1)+client.getPageSize(id, i));
		   
			HashMap<String, ArrayList<Integer>> offsetsMap = candidateList.get(id);
			Iterator<String> it = offsetsMap.keySet().iterator();
			while (it.hasNext()) {
				ArrayList<Integer> offsets = offsetsMap.get(it.next());
				for (Integer offset : offsets) {
					int pageNum = binarySearch(lengthList,offset);
					// Position inside the page. Example: offset 120 on page 2 with
					// lengthList[1]=100 gives bias 20.
					int bias = (int) (offset - lengthList.get(pageNum-1));
					// The after-position words go in as the second parameter and the
					// before-position words as the third. saveResultsToFile writes the third
					// first, so each line holds the preceding words, nearest first, then the
					// matched word and the words that follow it.
					saveResultsToFile(id,
							client.readWordsAfterPos(id, pageNum, bias,
									contextWindowSize),
							client.readWordsBeforePos(id, pageNum, bias,
									contextWindowSize));
					
				}
			}
		}
		// Closed once, after every volume, because the same writer is shared by all volumes.
		closeResultFile();
		client.close();
	}

	public SimpleScriptJar(String propertyFileName) {
		this.propertyFileName = propertyFileName;
	}

	public void run() {
		readProperties(propertyFileName);
		
		List<String> volumeList = new ArrayList<String>();

		try {
			FileReader file_to_read = new FileReader(new File(volumeListPath));
			BufferedReader bf = new BufferedReader(file_to_read);
			String aLine;
			while ((aLine = bf.readLine()) != null) {
				volumeList.add(aLine);
			}
			bf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HashMap<String, HashMap<String, ArrayList<Integer>>> candidateList = getValidVolumeList(volumeList);
		
		// Only the Cassandra reads and the file writes are timed; the Solr queries above are not
		// counted.
		long startTime = System.nanoTime();
		
		getNeighborhoodWords(candidateList);
		long elapsedTime = System.nanoTime() - startTime;
		System.out.println("retrieve stuffs from Cassandra and save to disk uses " + (elapsedTime / Math.pow(10, 9)) + " seconds");
		
		System.out.println("***************************************************");
		// Still null when no match was written, since the file is created only on the first write.
		System.out.println("final result is in: " + absolutepath);
		System.out.println("***************************************************");
	}

	public static void main(String[] args) {
		String usage = "Usage: PropertyFileName";
		if (args.length != 1) {
			System.err.println(usage);
			System.exit(-1);
		}
		String propertyFileName = args[0];
		
		new SimpleScriptJar(propertyFileName).run();
	}
}
