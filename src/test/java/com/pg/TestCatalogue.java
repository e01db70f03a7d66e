package com.pg;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.bson.Document;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;

import com.pg.listener.MSInitiateSettings;
import com.pg.service.MSService;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import stubs.M365StandIn;
import stubs.MongoStandIn;

/**
 * The program's own Spring context (applicationContext.xml) on an in-process MongoDB stand-in, one per test JVM;
 * each test starts from an empty catalogue and puts its documents in place.
 */
public class TestCatalogue {

	private static ClassPathXmlApplicationContext context;

	private static Path m365Data;

	/**
	 * Synchronized so concurrent callers share one server and one context for the whole JVM.
	 */
	public static synchronized ClassPathXmlApplicationContext context() {
		if (context == null) {
			MongoServer server = new MongoServer(new MemoryBackend());
			// Port 0 takes any free port; the property is set before the context is created so
			// that mongo.uri points at this server.
			server.bind("localhost", 0);
			System.setProperty("mongo.uri", "mongodb://localhost:" + server.getLocalAddress().getPort());
			context = new ClassPathXmlApplicationContext("applicationContext.xml");
		}
		return context;
	}

	/** The data folder of the Microsoft 365 stand-in, started once per test JVM on port 443 (stubs/hosts points there). */
	public static synchronized Path m365Data() throws Exception {
		// Created once; later tests reuse the same folder, so they must remove what earlier tests
		// wrote there.
		if (m365Data == null) {
			m365Data = Files.createTempDirectory("m365");
			M365StandIn.start(m365Data, 443);
		}
		return m365Data;
	}

	/** Writes a file of the Microsoft 365 stand-in's data folder. */
	public static Path write(String path, String content) throws Exception {
		Path file = m365Data().resolve(path);
		// Creates missing parent folders, so nested paths work; an existing file is overwritten.
		Files.createDirectories(file.getParent());
		return Files.writeString(file, content);
	}

	public static <T> T bean(String name, Class<T> type) {
		return context().getBean(name, type);
	}

	public static MongoTemplate mongo() {
		return bean("mongoTemplate", MongoTemplate.class);
	}

	public static void clear() {
		// Dropping the whole database also removes collections a test created by name, such as
		// per-device backup collections.
		mongo().getDb().drop();
	}

	/** Inserts documents written as JSON (extended JSON for ObjectIds). */
	public static void insert(String collection, String... json) {
		for (String document : json) {
			// One insert per document; a document that fails to parse stops the loop with the
			// earlier ones kept.
			mongo().getCollection(collection).insertOne(Document.parse(document));
		}
	}

	/** Puts the example catalogue (stubs/catalogue) in place and loads the settings from it, as at start-up. */
	public static MSService exampleCatalogue() throws Exception {
		clear();
		load(Paths.get("stubs/catalogue"));
		bean("msInitiateSettings", MSInitiateSettings.class).initiateComponentProperty();
		return bean("msService", MSService.class);
	}

	public static void load(Path folder) throws Exception {
		MongoStandIn.load(mongo().getDb(), folder);
	}

	public static Document find(String collection, String filter) {
		// Returns null when nothing matches.
		return mongo().getCollection(collection).find(Document.parse(filter)).first();
	}

	/** Calls a private member of a job, as its pool threads do. */
	public static Object call(Object job, String name, Object... args) throws Exception {
		for (Method m : job.getClass().getDeclaredMethods()) {
			// Matched by name and parameter count only, so overloads with the same count cannot be
			// told apart.
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(job, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	public static long count(String collection, String filter) {
		return mongo().getCollection(collection).countDocuments(Document.parse(filter));
	}
}
