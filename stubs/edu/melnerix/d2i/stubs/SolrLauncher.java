package edu.melnerix.d2i.stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.common.SolrInputDocument;

/**
 * Solr launcher: starts the real Solr (solr-core, embedded Jetty) at /solr on the core in
 * src/main/solr, with its index in a new temporary folder, and indexes the given documents.
 */
public class SolrLauncher {
	public static final String CORE = "htrc";

	/** Serves the core at /solr/select too, as a single-core Solr answers. */
	public static class SingleCoreFilter implements Filter {
		public void init(FilterConfig config) {
		}

		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
				throws IOException, ServletException {
			HttpServletRequest http = (HttpServletRequest) request;
			// Only /select is mapped to the core; other handlers such as /update stay under
			// /solr/htrc, unlike a single-core Solr, which serves them all at /solr.
			if (http.getServletPath().startsWith("/select")) {
				request = new HttpServletRequestWrapper(http) {
					public String getServletPath() {
						return "/" + CORE + "/select";
					}

					public String getPathInfo() {
						return null;
					}

					public String getRequestURI() {
						return http.getContextPath() + getServletPath();
					}
				};
			}
			chain.doFilter(request, response);
		}

		public void destroy() {
		}
	}

	/** documents: volume ID -> ocr text. */
	public static void start(int port, Map<String, String> documents) throws Exception {
		System.setProperty("solr.data.dir", Files.createTempDirectory("solr-data").toString());
		JettySolrRunner solr = new JettySolrRunner("src/main/solr", JettyConfig.builder()
				.setContext("/solr").setPort(port).withFilter(SingleCoreFilter.class, "/*").build());
		solr.start();
		try (SolrClient client = new HttpSolrClient.Builder(solr.getBaseUrl() + "/" + CORE).build()) {
			for (Map.Entry<String, String> document : documents.entrySet()) {
				SolrInputDocument doc = new SolrInputDocument();
				doc.addField("id", document.getKey());
				doc.addField("ocr", document.getValue());
				client.add(doc);
			}
			client.commit();
		}
	}
}
