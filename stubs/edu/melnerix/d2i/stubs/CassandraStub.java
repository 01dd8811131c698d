package edu.melnerix.d2i.stubs;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cassandra.thrift.Cassandra;
import org.apache.cassandra.thrift.CfDef;
import org.apache.cassandra.thrift.Column;
import org.apache.cassandra.thrift.ColumnOrSuperColumn;
import org.apache.cassandra.thrift.ColumnPath;
import org.apache.cassandra.thrift.KsDef;
import org.apache.cassandra.thrift.NotFoundException;
import org.apache.cassandra.thrift.SuperColumn;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

/**
 * Stand-in for a Cassandra server, which can't run here: a Thrift server (framed, binary) that
 * holds the keyspace HTRCCorpus with the super column family VolumeContents in memory and
 * answers only the calls that Hector makes for HTRCHectorClient: describe_keyspace,
 * set_keyspace and get of a whole super column.
 */
public class CassandraStub {
	public static final String KEYSPACE = "HTRCCorpus";
	public static final String COLUMN_FAMILY = "VolumeContents";

	// row key -> super column name -> column name -> value
	private final Map<String, Map<String, Map<String, byte[]>>> rows = new HashMap<>();

	public void put(String row, String superColumn, String column, byte[] value) {
		rows.computeIfAbsent(row, k -> new HashMap<>()).computeIfAbsent(superColumn,
				k -> new HashMap<>()).put(column, value);
	}

	private Object answer(Method method, Object[] args) throws Exception {
		switch (method.getName()) {
		case "set_keyspace":
			// Accepts any keyspace name without a check, unlike Cassandra, which refuses a
			// keyspace it doesn't have.
			return null;
		case "describe_keyspace":
			if (!KEYSPACE.equals(args[0]))
				throw new NotFoundException();
			CfDef cf = new CfDef(KEYSPACE, COLUMN_FAMILY).setColumn_type("Super")
					.setComparator_type("UTF8Type").setSubcomparator_type("UTF8Type");
			return new KsDef(KEYSPACE, "org.apache.cassandra.locator.SimpleStrategy", List.of(cf));
		case "get":
			ColumnPath path = (ColumnPath) args[1];
			Map<String, byte[]> columns = rows.getOrDefault(text((ByteBuffer) args[0]), Map.of())
					.get(text(path.super_column));
			if (!COLUMN_FAMILY.equals(path.column_family) || columns == null)
				throw new NotFoundException();
			List<Column> list = new ArrayList<>();
			// Columns come back in HashMap order with timestamp 0, and a single column named in
			// the path is ignored, so the whole super column is returned; Cassandra sorts columns
			// by the comparator, keeps their written timestamps and returns only the named column.
			columns.forEach((name, value) -> list.add(new Column(
					ByteBuffer.wrap(name.getBytes(StandardCharsets.UTF_8))).setValue(value)
					.setTimestamp(0)));
			return new ColumnOrSuperColumn().setSuper_column(
					new SuperColumn(path.super_column, list));
		default:
			throw new TException("not served by the stand-in: " + method.getName());
		}
	}

	private static String text(ByteBuffer bytes) {
		return bytes == null ? null : StandardCharsets.UTF_8.decode(bytes.duplicate()).toString();
	}

	/** Serves on the port from a thread of its own. */
	public void serve(int port) throws TTransportException {
		Cassandra.Iface iface = (Cassandra.Iface) Proxy.newProxyInstance(
				Cassandra.Iface.class.getClassLoader(), new Class<?>[] { Cassandra.Iface.class },
				(proxy, method, args) -> answer(method, args));
		TThreadPoolServer server = new TThreadPoolServer(new TThreadPoolServer.Args(
				new TServerSocket(port)).processor(new Cassandra.Processor(iface))
				.transportFactory(new TFramedTransport.Factory())
				.protocolFactory(new TBinaryProtocol.Factory()));
		new Thread(server::serve).start();
	}
}
