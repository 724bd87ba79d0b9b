// A replacement for the MongoDB server, for runs and tests: mongo-java-server's in-memory backend on localhost,
// plus the group and mapReduce commands that the application sends, their JavaScript run in Rhino.
package stubs.mongo;

import java.lang.reflect.Field;
import java.nio.ByteOrder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.Utils;
import de.bwaldvogel.mongo.backend.ValueComparator;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BsonJavaScript;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.exception.MongoServerException;
import de.bwaldvogel.mongo.wire.OpCode;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

public class MongoStub extends MemoryBackend {

	private static final Logger logger = Logger.getLogger(MongoStub.class);

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.INFO);
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("mongo.port", 27017);
		start(port);
		logger.info("MongoDB replacement listening on localhost:" + port);
		if (args.length > 1) { // a JSON file {collection: [documents]} to start with
			seed(port, System.getProperty("mongo.database", "bravotra"), args[1]);
		}
		Thread.currentThread().join();
	}

	/** Inserts the documents of a JSON file {collection: [documents]} into the database. */
	public static void seed(int port, String database, String file) throws Exception {
		com.mongodb.MongoClient client = new com.mongodb.MongoClient("localhost", port);
		com.mongodb.DBObject seed = (com.mongodb.DBObject) com.mongodb.util.JSON.parse(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(file)), "UTF-8"));
		for (String collection : seed.keySet()) {
			for (Object document : (List<?>) seed.get(collection)) {
				client.getDB(database).getCollection(collection).insert((com.mongodb.DBObject) document);
			}
		}
		client.close();
	}

	public static MongoServer start(int port) {
		MongoServer server = new MongoServer(new MongoStub());
		server.bind("localhost", port);
		try {
			Field listener = MongoServer.class.getDeclaredField("channel");
			listener.setAccessible(true);
			((Channel) listener.get(server)).pipeline().addFirst(new ChannelInboundHandlerAdapter() {
				@Override
				public void channelRead(ChannelHandlerContext ctx, Object client) {
					((Channel) client).pipeline().addFirst(new KillCursorsFilter(server));
					ctx.fireChannelRead(client);
				}
			});
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return server;
	}

	/**
	 * Takes out of a client's stream the OP_KILL_CURSORS messages (no reply expected), which driver 2.x
	 * sends after a query with a limit, and closes their cursors: the backend would drop the connection.
	 */
	private static class KillCursorsFilter extends LengthFieldBasedFrameDecoder {

		private final MongoServer server;

		KillCursorsFilter(MongoServer server) {
			super(ByteOrder.LITTLE_ENDIAN, Integer.MAX_VALUE, 0, 4, -4, 0, true);
			this.server = server;
		}

		@Override
		protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
			ByteBuf message = (ByteBuf) super.decode(ctx, in);
			if (message == null || message.getIntLE(12) != OpCode.OP_KILL_CURSORS.getId()) {
				return message;
			}
			List<Long> cursorIds = new ArrayList<Long>();
			for (int i = 0; i < message.getIntLE(20); i++) {
				cursorIds.add(message.getLongLE(24 + 8 * i));
			}
			message.release();
			server.closeCursors(cursorIds);
			return null;
		}
	}

	/**
	 * Adds group and mapReduce, and answers a failed command with an error reply: the backend would
	 * close the connection instead when the command came the old way (OP_QUERY), as driver 2.x sends
	 * it, e.g. a drop of a missing collection.
	 */
	@Override
	public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
		try {
			if (command.equals("group")) {
				return group(databaseName, (Document) query.get("group"));
			}
			if (command.equalsIgnoreCase("mapReduce")) {
				return mapReduce(channel, databaseName, (String) query.get(command), query);
			}
			return super.handleCommand(channel, databaseName, command, query);
		} catch (RhinoException e) {
			return error(new MongoServerError(139, "JSInterpreterFailure", e.getMessage()));
		} catch (MongoServerException e) {
			return error(e);
		}
	}

	private static Document error(MongoServerException e) {
		Document answer = new Document("errmsg", e.getMessageWithoutErrorCode());
		if (e instanceof MongoServerError) {
			answer.put("code", ((MongoServerError) e).getCode());
			answer.putIfNotNull("codeName", ((MongoServerError) e).getCodeName());
		}
		answer.put("ok", 0.0);
		return answer;
	}

	/**
	 * Folds the documents matching cond into one object per distinct value of the key fields: each
	 * starts as the key fields plus a copy of initial, and $reduce(doc, prev) updates it.
	 */
	private Document group(String databaseName, Document spec) {
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			Function reduce = compile(cx, scope, spec.get("$reduce"));
			Function finalize = compile(cx, scope, spec.get("finalize"));
			// Only key is read, so a spec that uses keyf instead, which MongoDB supports, puts
			// every matching document into a single group.
			Document key = (Document) spec.get("key");
			Map<Object, Scriptable> groups = new LinkedHashMap<Object, Scriptable>();
			int count = 0;
			for (Document doc : find(databaseName, (String) spec.get("ns"), (Document) spec.get("cond"))) {
				Document keyValues = new Document();
				if (key != null) {
					for (String field : key.keySet()) {
						keyValues.put(field, doc.get(field));
					}
				}
				Object groupKey = toJava(toJs(cx, scope, keyValues));
				Scriptable prev = groups.get(groupKey);
				if (prev == null) {
					keyValues.putAll((Document) spec.get("initial"));
					prev = (Scriptable) toJs(cx, scope, keyValues);
					// MongoDB refuses a group that has more than 20,000 distinct keys, but this
					// stub keeps adding groups without a limit.
					groups.put(groupKey, prev);
				}
				reduce.call(cx, scope, scope, new Object[] { toJs(cx, scope, doc), prev });
				count++;
			}
			List<Object> retval = new ArrayList<Object>();
			for (Scriptable prev : groups.values()) {
				Object result = finalize == null ? null : finalize.call(cx, scope, scope, new Object[] { prev });
				retval.add(toJava(result instanceof Scriptable ? result : prev));
			}
			Document answer = new Document("retval", retval);
			answer.put("count", (double) count);
			answer.put("keys", groups.size());
			Utils.markOkay(answer);
			return answer;
		} finally {
			Context.exit();
		}
	}

	/**
	 * Calls map with each document matching query as this, gathers what it emits by key, reduces
	 * the keys emitted more than once, and answers the results inline or writes them to the out
	 * collection.
	 */
	private Document mapReduce(Channel channel, String databaseName, String collectionName, Document command) {
		long startTime = System.currentTimeMillis();
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			final Map<Object, List<Object>> emitted = new LinkedHashMap<Object, List<Object>>();
			final int[] emits = { 0 };
			scope.put("emit", scope, new BaseFunction() {
				@Override
				public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
					Object key = toJava(args[0]);
					List<Object> values = emitted.get(key);
					if (values == null) {
						values = new ArrayList<Object>();
						emitted.put(key, values);
					}
					values.add(toJava(args[1]));
					emits[0]++;
					return Undefined.instance;
				}
			});
			Function map = compile(cx, scope, command.get("map"));
			Function reduce = compile(cx, scope, command.get("reduce"));
			Function finalize = compile(cx, scope, command.get("finalize"));
			int input = 0;
			// The sort, limit, scope and jsMode options of mapReduce are ignored: every document
			// matching query is mapped, and the functions see no scope variables.
			for (Document doc : find(databaseName, collectionName, (Document) command.get("query"))) {
				map.call(cx, scope, (Scriptable) toJs(cx, scope, doc), new Object[0]);
				input++;
			}
			List<Document> results = new ArrayList<Document>();
			int reduces = 0;
			for (Map.Entry<Object, List<Object>> entry : emitted.entrySet()) {
				Object jsKey = toJs(cx, scope, entry.getKey());
				List<Object> values = entry.getValue();
				Object value;
				if (values.size() == 1) {
					value = toJs(cx, scope, values.get(0));
				} else {
					value = reduce.call(cx, scope, scope, new Object[] { jsKey, toJs(cx, scope, values) });
					reduces++;
				}
				if (finalize != null) {
					value = finalize.call(cx, scope, scope, new Object[] { jsKey, value });
				}
				Document result = new Document("_id", entry.getKey());
				result.put("value", toJava(value));
				results.add(result);
			}
			Collections.sort(results, (a, b) -> ValueComparator.asc().compare(a.get("_id"), b.get("_id")));

			Document answer = new Document();
			Object out = command.get("out");
			if (out instanceof Document && ((Document) out).containsKey("inline")) {
				answer.put("results", results);
			} else {
				// Only inline and replace are read from a document out. MongoDB also accepts
				// merge, reduce and db, which here leave the output name null.
				String outName = out instanceof Document ? (String) ((Document) out).get("replace") : (String) out;
				Document removeAll = new Document("q", new Document());
				removeAll.put("limit", 0);
				super.handleCommand(channel, databaseName, "delete",
						new Document("delete", outName).append("deletes", Collections.singletonList(removeAll)));
				if (!results.isEmpty()) {
					super.handleCommand(channel, databaseName, "insert",
							new Document("insert", outName).append("documents", results));
				}
				answer.put("result", outName);
			}
			answer.put("timeMillis", (int) (System.currentTimeMillis() - startTime));
			Document counts = new Document("input", input);
			counts.put("emit", emits[0]);
			counts.put("reduce", reduces);
			counts.put("output", results.size());
			answer.put("counts", counts);
			Utils.markOkay(answer);
			return answer;
		} finally {
			Context.exit();
		}
	}

	private Iterable<Document> find(String databaseName, String collectionName, Document query) {
		MongoCollection<?> collection = resolveDatabase(databaseName).resolveCollection(collectionName, false);
		if (collection == null) {
			return Collections.emptyList();
		}
		return collection.handleQuery(query == null ? new Document() : query);
	}

	private static Function compile(Context cx, Scriptable scope, Object source) {
		if (source == null) {
			return null;
		}
		String code = source instanceof BsonJavaScript ? ((BsonJavaScript) source).getCode() : source.toString();
		return cx.compileFunction(scope, code, "function", 1, null);
	}

	/** BSON value to JavaScript; numbers become JavaScript numbers (doubles), as in MongoDB. */
	private static Object toJs(Context cx, Scriptable scope, Object value) {
		if (value instanceof Document) {
			Scriptable object = cx.newObject(scope);
			for (Map.Entry<String, Object> entry : ((Document) value).entrySet()) {
				object.put(entry.getKey(), object, toJs(cx, scope, entry.getValue()));
			}
			return object;
		}
		if (value instanceof List) {
			List<?> list = (List<?>) value;
			Object[] items = new Object[list.size()];
			for (int i = 0; i < items.length; i++) {
				items[i] = toJs(cx, scope, list.get(i));
			}
			return cx.newArray(scope, items);
		}
		// Every number becomes a plain double here, so 64-bit values beyond 2^53 lose precision,
		// unlike MongoDB, which hands them to JavaScript as NumberLong objects.
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof Instant) {
			return cx.newObject(scope, "Date", new Object[] { (double) ((Instant) value).toEpochMilli() });
		}
		return Context.javaToJS(value, scope);
	}

	/** JavaScript value back to BSON; numbers come back as doubles. */
	private static Object toJava(Object value) {
		if (value instanceof Wrapper) {
			return ((Wrapper) value).unwrap();
		}
		if (value instanceof NativeArray) {
			NativeArray array = (NativeArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.getLength(); i++) {
				list.add(toJava(array.get(i, array)));
			}
			return list;
		}
		if (value instanceof Scriptable && "Date".equals(((Scriptable) value).getClassName())) {
			return Instant.ofEpochMilli((long) Context.toNumber(value));
		}
		if (value instanceof Scriptable) {
			Scriptable object = (Scriptable) value;
			Document doc = new Document();
			for (Object id : object.getIds()) {
				Object item = id instanceof Integer ? object.get((Integer) id, object) : object.get((String) id, object);
				doc.put(String.valueOf(id), toJava(item));
			}
			return doc;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof CharSequence) {
			return value.toString();
		}
		return value == Undefined.instance ? null : value;
	}
}
