/*
 * Stand-in for the MongoDB server that holds the product's catalogue (MongoDB can't be installed here).
 * It is mongo-java-server with its memory backend, a served package that speaks the MongoDB protocol;
 * this launcher only starts it and puts a catalogue in place, as mongoimport would: every
 * <collection>.json file of the folder holds one JSON document a line (extended JSON, e.g.
 * {"_id": {"$oid": "..."}}). Nothing is kept after the process ends.
 *
 * java -cp ... stubs.MongoStandIn <catalogue-folder> [host:port, default localhost:27017] [database, default pcbd]
 */
package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: MongoStandIn <catalogue-folder> [host:port] [database]");
			System.exit(2);
		}
		String[] address = (args.length > 1 ? args[1] : "localhost:27017").split(":");
		String database = args.length > 2 ? args[2] : "pcbd";
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind(new InetSocketAddress(address[0], Integer.parseInt(address[1])));
		try (MongoClient client = MongoClients.create("mongodb://" + address[0] + ":" + address[1])) {
			load(client.getDatabase(database), Paths.get(args[0]));
		}
		System.out.println("MongoDB stand-in listening on " + server.getLocalAddress() + ", database " + database);
	}

	/** Inserts each <collection>.json file of the folder into that collection. */
	public static void load(MongoDatabase database, Path folder) throws IOException {
		try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.json")) {
			for (Path file : files) {
				String collection = file.getFileName().toString().replaceFirst("\\.json$", "");
				List<Document> documents = new ArrayList<>();
				for (String line : Files.readAllLines(file)) {
					if (!line.isBlank()) {
						documents.add(Document.parse(line));
					}
				}
				if (!documents.isEmpty()) {
					database.getCollection(collection).insertMany(documents);
				}
				System.out.println("loaded " + documents.size() + " documents into " + collection);
			}
		}
	}
}
