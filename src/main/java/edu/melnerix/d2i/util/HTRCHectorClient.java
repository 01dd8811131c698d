package edu.melnerix.d2i.util;

import java.util.ArrayList;
import java.util.List;

import me.prettyprint.cassandra.serializers.StringSerializer;
import me.prettyprint.hector.api.Cluster;
import me.prettyprint.hector.api.Keyspace;
import me.prettyprint.hector.api.beans.HColumn;
import me.prettyprint.hector.api.beans.HSuperColumn;
import me.prettyprint.hector.api.ddl.KeyspaceDefinition;
import me.prettyprint.hector.api.factory.HFactory;
import me.prettyprint.hector.api.query.QueryResult;
import me.prettyprint.hector.api.query.SuperColumnQuery;

/**
 * Reads from the super column family VolumeContents. The row key is the volume ID, and there is
 * one super column per zero-padded page number plus one named "metadata".
 */
public class HTRCHectorClient {
	private String repositoryEPR = null;
	private String keyspace = null;
	private String clusterName = null;
	private Cluster cluster = null;
	private Keyspace keyspaceOperator = null;
	private final int STRING_TYPE = 1;
	private final int INT_TYPE = 2;
	private final int AFTER_POS = 1;
	private final int BEFORE_POS = 2;

	/**
	 * Exits the process if the keyspace does not exist.
	 */
	private void init() {
		cluster = HFactory.getOrCreateCluster(clusterName, repositoryEPR);
		KeyspaceDefinition keyspaceDef = cluster.describeKeyspace(keyspace);
		if (keyspaceDef == null) {
			System.err.println("no key space");
			System.exit(1);
		}
		keyspaceOperator = HFactory.createKeyspace(keyspace, cluster);
	}

	/**
	 * Loads the whole super column and picks the column whose name matches ignoring case. INT_TYPE
	 * decodes the first 4 value bytes as a big-endian int and returns it as decimal text. Returns
	 * null if the super column or the column is absent, or on any exception.
	 */
	private String retrieve(String columnfamilyname, String key, String superColumnName, 
			String columnName, int requestType) {
		StringSerializer se = StringSerializer.get();

		try {
			SuperColumnQuery<String, String, String, String> sliceQuery = HFactory
					.createSuperColumnQuery(keyspaceOperator, se, se, se, se);
			sliceQuery.setColumnFamily(columnfamilyname).setKey(key).setSuperName(
					superColumnName);
			QueryResult<HSuperColumn<String, String, String>> re = sliceQuery.execute();
			if (re.get() == null)
				return null;

			List<HColumn<String, String>> rs = re.get().getColumns();

			for (HColumn<String, String> r : rs) {
				if ((r.getName()).equalsIgnoreCase(columnName)) {
					if (requestType == STRING_TYPE)
						return r.getValue();
					else if (requestType == INT_TYPE)
						return String.valueOf(r.getValueBytes().getInt());
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null if the starting page is missing or the bias is out of range. If a later page is
	 * missing, the partial list is returned.
	 */
	private List<String> readWords(String volumeid, int pageid, int bias, int count, int tag) {
		int wordCount = count;
		List<String> returnList = new ArrayList<String>();
		int pageNum = pageid;
		String currentPageContent = getPageContent(volumeid, pageNum);
		if(currentPageContent == null) {
			System.err.println("null page content.");
			return null;
		}
		// A bias equal to the page length is allowed. Reading forward from it gives no text, and
		// reading backward gives the whole page.
		if (bias < 0 || bias > currentPageContent.length()) {
			System.err.println("illegal offset " + bias + " within page " + pageid);
			return null;
		}
		if (tag == AFTER_POS)
			currentPageContent = currentPageContent.substring(bias);
		else
			currentPageContent = currentPageContent.substring(0, bias);

		while (wordCount > 0) {
			if (tag == AFTER_POS) {
				// The limit count+1 leaves the unsplit remainder in the last slot, which is then
				// dropped. Example: "cat sat on mat" with 2 gives [cat, sat, "on mat"], then [cat,
				// sat].
				String[] tmp = currentPageContent.split("\\W+", wordCount + 1);
				java.util.Collections.addAll(returnList, tmp);
				if(tmp.length > wordCount)
					returnList.remove(returnList.size()-1);//remove a fragment
				
				if (returnList.get(returnList.size()-1).length() == 0)
					returnList.remove(returnList.size()-1);//remove empty string
				
				wordCount = count - returnList.size();
			} else {
				// Walks backward from the last token, so the nearest word comes first. Only the
				// first token can be empty (text that starts with a non-word character).
				String[] tmp = currentPageContent.split("\\W+");
				int j = tmp.length -1;
				while (j >= 0 && wordCount > 0 && tmp[j].length() > 0) {
					returnList.add(tmp[j--]);
					wordCount--;
				}
			}
			//move to page 2,3,"pageNum++" or 1,0,"pageNum--"
			//accordingly
			if (wordCount > 0) {
				// Keeps moving to the next or previous page until enough words are collected or a
				// page is missing.
				if (tag == AFTER_POS)
					currentPageContent = getPageContent(volumeid, ++pageNum);
				else
					currentPageContent = getPageContent(volumeid, --pageNum);
			}
			if (currentPageContent == null) {
				break;
			}
		}

		return returnList;
	}

	public HTRCHectorClient(String repositoryEPR, String clusterName , String keyspace) {
		this.repositoryEPR = repositoryEPR;
		this.keyspace = keyspace;
		this.clusterName = clusterName;
		init();
	}

	public void close() {
		//should be called before the application exits
		this.cluster.getConnectionManager().shutdown();
	}
	
	public String getPageContent(String volumeid, int pageNum) {
		// Page numbers are padded to eight digits, e.g. 2 becomes "00000002".
		return retrieve("VolumeContents", volumeid, String.format("%08d", pageNum), "contents",
				STRING_TYPE);
	}

	public int getPageCount(String volumeid) {
		String pageCount = retrieve("VolumeContents", volumeid, "metadata", "pageCount",
				INT_TYPE);
		return pageCount != null ? Integer.valueOf(pageCount).intValue() : -1;
	}

	public int getPageSize(String volumeid, int pageNum) {
		String size = retrieve("VolumeContents", volumeid,
				String.format("%08d", pageNum), "size", INT_TYPE);
		return size != null ? Integer.valueOf(size).intValue() : -1;
	}

	/**
	 * return a word list representing words located at and after a position in a page
	 */
	public List<String> readWordsAfterPos(String volumeid, int pageNum, int bias, int wordCount) {
		// One extra word is requested because the first token is the word at the position itself.
		return readWords(volumeid, pageNum, bias, wordCount + 1, AFTER_POS);
	}

	/**
	 * return a word list representing words located before and NOT including a position in a page
	 */
	public List<String> readWordsBeforePos(String volumeid, int pageNum, int bias, int wordCount) {
		return readWords(volumeid, pageNum, bias, wordCount, BEFORE_POS); 
	}

	/* This is an example */
	public static void main(String[] args) {
		String clusterNameS = "Test Cluster";
		String repositoryEPRS = "cassandra-host.example:9160";
		String keyspaceS = "HTRCCorpus";
		String volumId = "inu.30000080029832";
		HTRCHectorClient client = new HTRCHectorClient(repositoryEPRS,clusterNameS, keyspaceS);
		
		int pageNum = 2;
		int bias = 8;
		int wordCount = 30;
		
		List<String> words = client.readWordsAfterPos(volumId, pageNum, bias, wordCount);
		for (String aWord : words)
			System.out.println("*** word read after pos: " + aWord);

		words = client.readWordsBeforePos(volumId, pageNum, bias, wordCount);
		for (String aWord : words)
			System.out.println("*** word read before pos: " + aWord);
		
		
		System.out.println("last page content : "
				+ client.getPageContent(volumId, pageNum - 1));
		System.out.println("*****************************************************");
		System.out.println("current page content : "
				+ client.getPageContent(volumId, pageNum));
		System.out.println("*****************************************************");
		System.out.println("next page content : "
				+ client.getPageContent(volumId, pageNum + 5));

		client.close();
	}
}
