/*
 * Stand-in for Microsoft 365: one HTTPS server that answers, for the hosts in stubs/hosts, what the back end asks of
 *  - Azure AD sign-in (login.microsoftonline.com): MSAL instance discovery, the v2 client-credential token (Graph)
 *    and the adal v1 token (EWS);
 *  - Microsoft Graph (graph.microsoft.com/v1.0): users, OneDrive drive, drive delta and versions, mail folders,
 *    child folders and message delta, SharePoint site, lists, library delta and versions;
 *  - Exchange Web Services (outlook.office365.com/EWS/Exchange.asmx): SyncFolderItems and FindFolder;
 *  - the BluKrypt gateway ping (blukrypt.pg.test/BluKryptBuilder/ping/).
 * Sign-in and the ping are plain stand-ins: any client and secret get a token, any bearer is accepted, the ping
 * answers 200. Graph and EWS are computed from a data folder, read afresh at every request:
 *   <data>/users/<mail>/OneDrive/**                     the user's OneDrive (real files: size, mtime)
 *   <data>/users/<mail>/Mail/<Folder>[/<Child>]/*.eml   one message per file (Subject/From/To headers, body)
 *   <data>/users/<mail>/Contacts|Tasks|Calendar/*       one EWS item per file (file name = subject)
 *   <data>/users/<mail>/Archive/<Folder>/**             In-Place Archive folders (dirs) and items (files)
 *   <data>/sites/<siteId>/<Library>/**                  a site's document libraries (one list per dir)
 * Ids are name-based UUIDs of the path, so they are stable. Delta tokens, page tokens and SyncStates name a snapshot
 * (or the rest of a change list) kept in memory; asked with one, the server returns what changed in the folder since:
 * new or modified items and tombstones for what is gone (none for contacts, tasks and calendar). An unknown token
 * is answered like no token (everything). m365-calls.md §10-§12 is the specification.
 *
 * The key store (server key store and client trust store) was made with:
 *   keytool -genkeypair -alias m365 -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=Microsoft 365 stand-in" -ext "SAN=dns:graph.microsoft.com,dns:login.microsoftonline.com,dns:outlook.office365.com,dns:localhost,dns:blukrypt.pg.test" -storetype PKCS12 -keystore stubs/m365.p12 -storepass changeit -keypass changeit
 * Clients run with -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/m365.p12 -Djavax.net.ssl.trustStorePassword=changeit
 * Run alone: java stubs.M365StandIn <data folder> [port, default 443]
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.KeyStore;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class M365StandIn {

	private static final String GRAPH = "https://graph.microsoft.com/v1.0";
	private static final int PAGE = 200;
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static final Pattern DELTA = Pattern.compile("(?:microsoft\\.graph\\.)?delta(?:\\(token='?([^')]*)'?\\))?", Pattern.CASE_INSENSITIVE);
	private static final Pattern FILTER = Pattern.compile("\\s*(mail|userPrincipalName)\\s+eq\\s+'(.*)'\\s*", Pattern.CASE_INSENSITIVE);
	private static final Pattern MAX_PAGE = Pattern.compile("odata\\.maxpagesize=(\\d+)");
	private static final Pattern ADDRESS = Pattern.compile("\\s*\"?([^\"<]*?)\"?\\s*<([^>]*)>\\s*");

	/** A change: 'c' new, 'u' modified, 'd' gone (item = what the snapshot had). */
	private record Change(char kind, JSONObject item) {}
	/** What a delta token or SyncState names: the items of one scope as they were handed out. */
	private record Snap(String scope, Map<String, JSONObject> items) {}
	/** What a page token names: the rest of a change list, and the delta token to hand out after it. */
	private record Page(String scope, List<Change> changes, int from, String last) {}
	/** One answer: its changes and either the next page token or the delta token. */
	private record Delta(List<Change> value, String next, String last) {}
	/** A drive: OneDrive or a document library; base is its Graph path for links. */
	private record Drive(String id, Path root, String base) {}
	private record MailFolder(String id, Path dir, JSONObject json) {}
	private record Reply(int status, String type, String body) {}

	private final Path data;
	private final HttpsServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Map<String, Object> tokens = new ConcurrentHashMap<>();
	private final String prefix = Long.toString(System.currentTimeMillis(), 36);
	private final AtomicLong seq = new AtomicLong();
	private volatile boolean log;

	private M365StandIn(Path data, int port) throws Exception {
		this.data = data;
		Path store = Path.of("stubs", "m365.p12");
		if (!Files.exists(store) && System.getProperty("javax.net.ssl.trustStore") != null)
			store = Path.of(System.getProperty("javax.net.ssl.trustStore"));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store)) {
			ks.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.setExecutor(pool);
	}

	public static M365StandIn start(Path dataFolder, int port) throws Exception {
		M365StandIn s = new M365StandIn(dataFolder, port);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: M365StandIn <data folder> [port, default 443]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
		M365StandIn s = start(Path.of(args[0]), port);
		s.log = true;
		System.out.println("M365 stand-in listening on https://127.0.0.1:" + port + ", serving " + Path.of(args[0]).toAbsolutePath());
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange x) throws IOException {
		Reply r;
		try (InputStream in = x.getRequestBody()) {
			r = route(x, new String(in.readAllBytes(), UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			r = error(500, "generalException", String.valueOf(e));
		}
		byte[] b = r.body.getBytes(UTF_8);
		x.getResponseHeaders().set("Content-Type", r.type);
		x.sendResponseHeaders(r.status, b.length == 0 ? -1 : b.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(b);
		}
		if (log)
			System.out.println(x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Host") + x.getRequestURI() + " " + r.status);
	}

	private Reply route(HttpExchange x, String body) throws Exception {
		List<String> s = new ArrayList<>();
		for (String p : x.getRequestURI().getRawPath().split("/"))
			if (!p.isEmpty())
				s.add(URLDecoder.decode(p.replace("+", "%2B"), UTF_8));
		Map<String, String> q = new HashMap<>();
		String raw = x.getRequestURI().getRawQuery();
		if (raw != null)
			for (String p : raw.split("&")) {
				int e = p.indexOf('=');
				q.put(URLDecoder.decode(e < 0 ? p : p.substring(0, e), UTF_8), e < 0 ? "" : URLDecoder.decode(p.substring(e + 1), UTF_8));
			}
		boolean get = x.getRequestMethod().equals("GET"), post = x.getRequestMethod().equals("POST");
		if (get && s.size() >= 2 && is(s.subList(s.size() - 2, s.size()), "discovery", "instance")) {
			JSONArray aliases = new JSONArray(List.of("login.microsoftonline.com", "login.windows.net", "login.microsoft.com", "sts.windows.net"));
			return json(new JSONObject().put("tenant_discovery_endpoint", "https://login.microsoftonline.com/" + s.get(0) + "/v2.0/.well-known/openid-configuration")
					.put("api-version", "1.1").put("metadata", new JSONArray().put(new JSONObject().put("preferred_network", "login.microsoftonline.com")
							.put("preferred_cache", "login.windows.net").put("aliases", aliases))));
		}
		// Every token request gets the same fixed access token, not a JWT such as Azure AD issues,
		// so code that reads claims from it finds none; no credential, scope or tenant is checked.
		if (post && (is(s, "*", "oauth2", "v2.0", "token") || is(s, "*", "oauth2", "token")))
			return json(new JSONObject().put("token_type", "Bearer").put("access_token", "m365-stand-in-token").put("expires_in", 3599).put("ext_expires_in", 3599));
		if (post && is(s, "EWS", "Exchange.asmx"))
			return ews(body, x.getRequestHeaders().getFirst("X-AnchorMailbox"));
		if (get && is(s, "BluKryptBuilder", "ping"))
			return new Reply(200, "text/plain", "OK");
		if (get && !s.isEmpty() && s.get(0).equals("v1.0")) {
			Matcher m = MAX_PAGE.matcher(String.valueOf(x.getRequestHeaders().getFirst("Prefer")));
			return graph(s.subList(1, s.size()), q, m.find() ? Integer.parseInt(m.group(1)) : PAGE);
		}
		return error(404, "itemNotFound", "No stand-in for " + x.getRequestMethod() + " " + x.getRequestURI());
	}

	/** Whether the path segments match the pattern: "*" any segment, "delta" a delta function, else case-insensitive. */
	private static boolean is(List<String> s, String... pattern) {
		if (s.size() != pattern.length)
			return false;
		for (int i = 0; i < pattern.length; i++)
			if (!pattern[i].equals("*") && !(pattern[i].equals("delta") ? DELTA.matcher(s.get(i)).matches() : pattern[i].equalsIgnoreCase(s.get(i))))
				return false;
		return true;
	}

	private static Reply json(JSONObject o) {
		return new Reply(200, "application/json", o.toString());
	}

	private static Reply error(int status, String code, String message) {
		return new Reply(status, "application/json", new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString());
	}

	// ---------------------------------------------------------------- Graph

	private Reply graph(List<String> s, Map<String, String> q, int size) throws IOException {
		String token = null;
		if (!s.isEmpty()) {
			Matcher m = DELTA.matcher(s.get(s.size() - 1));
			// Graph answers an expired delta token with 410 Gone and asks for a resync, whereas
			// this stub sends the whole scope again.
			token = m.matches() && m.group(1) != null ? m.group(1) : q.getOrDefault("token", q.getOrDefault("$deltatoken", q.get("$skiptoken")));
			token = token == null || token.isEmpty() ? null : token;
		}
		if (is(s, "users"))
			return users(q.get("$filter"), q.get("$top"));
		if (s.size() < 2)
			return error(404, "itemNotFound", "Not found");
		if (s.get(0).equalsIgnoreCase("users")) {
			Path u = user(s.get(1));
			if (u == null)
				return error(404, "Request_ResourceNotFound", "User '" + s.get(1) + "' does not exist");
			if (is(s, "users", "*", "drive")) {
				Drive d = oneDrive(u);
				JSONObject owner = new JSONObject().put("user", new JSONObject().put("id", userId(u)).put("displayName", name(u)));
				return d == null ? error(404, "itemNotFound", "User has no OneDrive")
						: json(new JSONObject().put("id", d.id).put("name", "OneDrive").put("driveType", "business").put("owner", owner));
			}
			if (s.size() >= 3 && s.get(2).equalsIgnoreCase("mailFolders"))
				return mail(u, s, token, size);
		}
		if (s.get(0).equalsIgnoreCase("drives")) {
			Drive d = users().stream().map(this::oneDrive).filter(o -> o != null && o.id.equals(s.get(1))).findFirst().orElse(null);
			if (d == null)
				return error(404, "itemNotFound", "Drive '" + s.get(1) + "' not found");
			if (is(s, "drives", "*", "root", "delta"))
				return driveDelta(d, token, size);
			if (is(s, "drives", "*", "items", "*", "versions"))
				return versions(d, s.get(3));
		}
		if (s.get(0).equalsIgnoreCase("sites"))
			return sites(s, token, size);
		return error(404, "itemNotFound", "Not found");
	}

	private Reply users(String filter, String top) {
		String value = null;
		if (filter != null) {
			// Only an eq test on mail or userPrincipalName is understood, and any other $filter
			// gets 400 here, though Graph accepts many more filters.
			Matcher m = FILTER.matcher(filter);
			if (!m.matches())
				return error(400, "BadRequest", "Unsupported filter: " + filter);
			value = m.group(2).replace("''", "'");
		}
		JSONArray a = new JSONArray();
		// All matching users come back in one response with no @odata.nextLink, whereas Graph
		// pages the users collection, so the client's paging code is never exercised.
		for (Path u : users())
			if ((value == null || name(u).equalsIgnoreCase(value)) && (top == null || a.length() < Integer.parseInt(top)))
				a.put(new JSONObject().put("id", userId(u)).put("mail", name(u)).put("userPrincipalName", name(u))
						.put("displayName", name(u).replaceAll("@.*", "")).put("givenName", name(u).replaceAll("@.*", "")));
		return json(new JSONObject().put("value", a));
	}

	private List<Path> users() {
		return dirs(data.resolve("users"));
	}

	/** The user whose folder name (mail) or Graph id is given. */
	private Path user(String idOrMail) {
		return users().stream().filter(u -> name(u).equalsIgnoreCase(idOrMail) || userId(u).equals(idOrMail)).findFirst().orElse(null);
	}

	private static String userId(Path u) {
		return id("user", key(u));
	}

	private static String key(Path u) {
		return name(u).toLowerCase(Locale.ROOT);
	}

	// ---------------------------------------------------------------- drives (OneDrive and document libraries)

	private Drive oneDrive(Path u) {
		Path root = child(u, "OneDrive");
		String id = id("drive", key(u));
		return root == null ? null : new Drive(id, root, "/drives/" + id);
	}

	private Reply driveDelta(Drive d, String token, int size) throws IOException {
		Map<String, JSONObject> now = new LinkedHashMap<>();
		for (Path p : walk(d.root))
			now.put(itemId(d, rel(d.root, p)), driveItem(d, p));
		String link = GRAPH + d.base + "/root/microsoft.graph.delta?token=";
		return deltaReply(delta("drive:" + d.id, now, token, size, true, false), link, link, c -> c.kind != 'd' ? c.item
				: new JSONObject().put("id", c.item.get("id")).put("name", c.item.get("name")).put("size", c.item.get("size"))
						.put("parentReference", c.item.get("parentReference")).put("deleted", new JSONObject().put("state", "deleted")));
	}

	private JSONObject driveItem(Drive d, Path p) throws IOException {
		String rel = rel(d.root, p);
		BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
		JSONObject parent = new JSONObject().put("driveId", d.id).put("driveType", "business");
		// These items carry no eTag, cTag or download URL, which Graph drive items have, and no
		// route here serves file content.
		JSONObject o = new JSONObject().put("id", itemId(d, rel)).put("createdDateTime", iso(a.creationTime())).put("lastModifiedDateTime", iso(a.lastModifiedTime()));
		if (rel.isEmpty())
			return o.put("name", "root").put("root", new JSONObject()).put("size", 0).put("folder", new JSONObject().put("childCount", list(p).size()))
					.put("parentReference", parent);
		String dir = rel.contains("/") ? rel.substring(0, rel.lastIndexOf('/')) : "";
		o.put("name", name(p)).put("parentReference", parent.put("id", itemId(d, dir)).put("path", "/drive/root:" + (dir.isEmpty() ? "" : "/" + dir)));
		if (a.isDirectory())
			return o.put("size", 0).put("folder", new JSONObject().put("childCount", list(p).size()));
		String mime = URLConnection.guessContentTypeFromName(name(p));
		return o.put("size", a.size()).put("file", new JSONObject().put("mimeType", mime == null ? "application/octet-stream" : mime));
	}

	private static String itemId(Drive d, String rel) {
		return id("item", d.id + "/" + rel);
	}

	/** The current version only; its id is numeric and grows with the file's mtime. */
	private Reply versions(Drive d, String itemId) throws IOException {
		// Graph lists every version of a file, with ids such as 1.0 and 2.0, where this stub gives
		// a single entry.
		for (Path p : walk(d.root))
			if (Files.isRegularFile(p) && itemId(d, rel(d.root, p)).equals(itemId)) {
				FileTime t = Files.getLastModifiedTime(p);
				return json(new JSONObject().put("value", new JSONArray().put(new JSONObject().put("id", Double.toString(t.toMillis() / 1e6))
						.put("lastModifiedDateTime", iso(t)).put("size", Files.size(p)))));
			}
		return error(404, "itemNotFound", "Item '" + itemId + "' not found");
	}

	// ---------------------------------------------------------------- SharePoint

	private Reply sites(List<String> s, String token, int size) throws IOException {
		Path site = child(data.resolve("sites"), s.get(1));
		if (site == null)
			return error(404, "itemNotFound", "Site '" + s.get(1) + "' not found");
		String base = "/sites/" + URLEncoder.encode(name(site), UTF_8).replace("+", "%20"), web = "https://pg.sharepoint.com/sites/" + name(site);
		if (is(s, "sites", "*"))
			return json(new JSONObject().put("id", name(site)).put("name", name(site)).put("displayName", name(site)).put("webUrl", web));
		if (is(s, "sites", "*", "lists")) {
			JSONArray a = new JSONArray();
			// Each folder is listed as a visible document library; Graph's lists for a site also
			// include lists that are not libraries.
			for (Path l : dirs(site))
				a.put(new JSONObject().put("id", listId(site, l)).put("name", name(l)).put("displayName", name(l)).put("webUrl", web + "/" + name(l))
						.put("list", new JSONObject().put("template", "documentLibrary").put("hidden", false)));
			return json(new JSONObject().put("value", a));
		}
		if (s.size() < 4 || !s.get(2).equalsIgnoreCase("lists"))
			return error(404, "itemNotFound", "Not found");
		Path lib = dirs(site).stream().filter(l -> listId(site, l).equalsIgnoreCase(s.get(3)) || name(l).equalsIgnoreCase(s.get(3))).findFirst().orElse(null);
		if (lib == null)
			return error(404, "itemNotFound", "List '" + s.get(3) + "' not found");
		Drive d = new Drive(id("drive", name(site) + "/" + name(lib)), lib, base + "/lists/" + listId(site, lib) + "/drive");
		if (is(s, "sites", "*", "lists", "*", "drive", "root", "delta"))
			return driveDelta(d, token, size);
		if (is(s, "sites", "*", "lists", "*", "drive", "items", "*", "versions"))
			return versions(d, s.get(6));
		return error(404, "itemNotFound", "Not found");
	}

	private static String listId(Path site, Path lib) {
		return id("list", name(site) + "/" + name(lib));
	}

	// ---------------------------------------------------------------- mail

	private Reply mail(Path u, List<String> s, String token, int size) throws IOException {
		Map<String, MailFolder> all = mailFolders(u);
		if (all == null)
			return error(404, "MailboxNotEnabledForRESTAPI", "The mailbox is either inactive, soft-deleted, or is hosted on-premise.");
		String uid = userId(u), root = id("mailfolder", key(u) + "/");
		if (is(s, "users", "*", "mailFolders", "delta")) {
			Map<String, JSONObject> now = new LinkedHashMap<>();
			all.values().stream().filter(f -> f.dir != null && !f.id.equals(root)).forEach(f -> now.put(f.id, f.json));
			String link = GRAPH + "/users/" + uid + "/mailFolders/microsoft.graph.delta?$";
			return deltaReply(delta("mailfolders:" + uid, now, token, size, true, false), link + "skiptoken=", link + "deltatoken=", this::removed);
		}
		String name = s.size() > 3 ? s.get(3) : "", lower = name.toLowerCase(Locale.ROOT);
		boolean recoverable = lower.equals("recoverableitemsdeletions") || lower.equals("recoverableitemspurges");
		MailFolder f = all.get(lower.equals("msgfolderroot") ? root : recoverable ? id("mailfolder", key(u) + "#" + lower) : name);
		if (f == null)
			return error(404, "ErrorItemNotFound", "The specified object was not found in the store.");
		if (is(s, "users", "*", "mailFolders", "*"))
			return json(f.json);
		if (is(s, "users", "*", "mailFolders", "*", "childFolders")) {
			JSONArray a = new JSONArray();
			all.values().stream().filter(c -> c.dir != null && f.id.equals(c.json.optString("parentFolderId"))).forEach(c -> a.put(c.json));
			return json(new JSONObject().put("value", a));
		}
		if (is(s, "users", "*", "mailFolders", "*", "messages", "delta")) {
			Map<String, JSONObject> now = new LinkedHashMap<>();
			if (f.dir != null)
				for (Path p : list(f.dir))
					if (Files.isRegularFile(p) && name(p).toLowerCase(Locale.ROOT).endsWith(".eml")) {
						String id = id("message", key(u) + "/" + rel(u, p));
						now.put(id, message(id, p));
					}
			String link = GRAPH + "/users/" + uid + "/mailFolders/" + f.id + "/messages/microsoft.graph.delta?$";
			return deltaReply(delta("messages:" + f.id, now, token, size, true, false), link + "skiptoken=", link + "deltatoken=", this::removed);
		}
		return error(404, "itemNotFound", "Not found");
	}

	private JSONObject removed(Change c) {
		return c.kind != 'd' ? c.item : new JSONObject().put("id", c.item.get("id")).put("@removed", new JSONObject().put("reason", "deleted"));
	}

	/** The mailbox's folders by id: the root (msgfolderroot), every folder under Mail, and the two empty recoverable folders; null without Mail. */
	private Map<String, MailFolder> mailFolders(Path u) throws IOException {
		Path mail = child(u, "Mail");
		if (mail == null)
			return null;
		Map<String, MailFolder> all = new LinkedHashMap<>();
		for (Path p : walk(mail))
			if (Files.isDirectory(p)) {
				String rel = rel(mail, p), id = id("mailfolder", key(u) + "/" + rel);
				String parent = p.equals(mail) ? id("mailfolder", key(u) + "#root-parent") : id("mailfolder", key(u) + "/" + rel(mail, p.getParent()));
				all.put(id, new MailFolder(id, p, folderJson(id, p.equals(mail) ? "Top of Information Store" : name(p), parent, dirs(p).size(),
						(int) list(p).stream().filter(f -> Files.isRegularFile(f) && name(f).toLowerCase(Locale.ROOT).endsWith(".eml")).count())));
			}
		for (String w : List.of("recoverableitemsdeletions", "recoverableitemspurges")) {
			String id = id("mailfolder", key(u) + "#" + w);
			// The two recoverable-items folders always exist and are always empty, whatever the
			// mailbox held.
			all.put(id, new MailFolder(id, null, folderJson(id, w.endsWith("deletions") ? "Deletions" : "Purges", id("mailfolder", key(u) + "#recoverableitemsroot"), 0, 0)));
		}
		return all;
	}

	private static JSONObject folderJson(String id, String displayName, String parent, int children, int items) {
		// unreadItemCount is always 0 and isHidden always false here, where Graph reports each
		// folder's own values.
		return new JSONObject().put("id", id).put("displayName", displayName).put("parentFolderId", parent).put("childFolderCount", children)
				.put("unreadItemCount", 0).put("totalItemCount", items).put("isHidden", false);
	}

	/** A message from an .eml file: Subject, From and To headers, the rest as a text body. */
	private static JSONObject message(String id, Path eml) throws IOException {
		String text = new String(Files.readAllBytes(eml), UTF_8).replace("\r\n", "\n");
		int end = text.indexOf("\n\n");
		String head = end < 0 ? text : text.substring(0, end), body = end < 0 ? "" : text.substring(end + 2);
		Map<String, String> h = new HashMap<>();
		for (String line : head.replaceAll("\n[ \t]+", " ").split("\n")) {
			int c = line.indexOf(':');
			if (c > 0)
				h.putIfAbsent(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
		}
		JSONArray to = new JSONArray();
		for (String a : h.getOrDefault("to", "").split(","))
			if (!a.isBlank())
				to.put(recipient(a));
		// The body is always plain text, while Graph returns HTML bodies unless the request
		// prefers text through outlook.body-content-type.
		JSONObject m = new JSONObject().put("id", id).put("subject", h.getOrDefault("subject", "")).put("toRecipients", to)
				.put("body", new JSONObject().put("contentType", "text").put("content", body));
		return h.containsKey("from") ? m.put("from", recipient(h.get("from"))) : m;
	}

	private static JSONObject recipient(String s) {
		Matcher m = ADDRESS.matcher(s);
		String address = m.matches() ? m.group(2).trim() : s.trim(), name = m.matches() && !m.group(1).isBlank() ? m.group(1).trim() : address;
		return new JSONObject().put("emailAddress", new JSONObject().put("name", name).put("address", address));
	}

	// ---------------------------------------------------------------- delta

	/**
	 * The changes to hand out for a scope whose items are now {@code now}, asked with {@code token}: the rest of a change
	 * list for a page token; what changed since the snapshot for a delta token; everything otherwise. Without changes the
	 * same delta token is handed back unless {@code renew} (EWS wants a new SyncState every time).
	 */
	private Delta delta(String scope, Map<String, JSONObject> now, String token, int size, boolean deletes, boolean renew) {
		Object old = token == null ? null : tokens.get(token);
		if (old instanceof Page p && p.scope.equals(scope))
			return page(scope, p.changes, p.from, size, p.last);
		List<Change> changes = new ArrayList<>();
		if (old instanceof Snap snap && snap.scope.equals(scope)) {
			now.forEach((id, o) -> {
				JSONObject was = snap.items.get(id);
				if (was == null || !was.similar(o))
					changes.add(new Change(was == null ? 'c' : 'u', o));
			});
			if (deletes)
				snap.items.forEach((id, o) -> {
					if (!now.containsKey(id))
						changes.add(new Change('d', o));
				});
			if (changes.isEmpty() && !renew)
				return new Delta(changes, null, token);
		} else
			now.values().forEach(o -> changes.add(new Change('c', o)));
		return page(scope, changes, 0, size, issue(new Snap(scope, now)));
	}

	private Delta page(String scope, List<Change> changes, int from, int size, String last) {
		int to = Math.min(changes.size(), from + Math.max(1, size));
		List<Change> value = changes.subList(from, to);
		return to < changes.size() ? new Delta(value, issue(new Page(scope, changes, to, last)), null) : new Delta(value, null, last);
	}

	private String issue(Object o) {
		String t = prefix + "." + seq.incrementAndGet();
		tokens.put(t, o);
		return t;
	}

	private static Reply deltaReply(Delta d, String nextLink, String deltaLink, Function<Change, JSONObject> out) {
		JSONArray a = new JSONArray();
		d.value.forEach(c -> a.put(out.apply(c)));
		JSONObject o = new JSONObject().put("value", a);
		return json(d.next != null ? o.put("@odata.nextLink", nextLink + d.next) : o.put("@odata.deltaLink", deltaLink + d.last));
	}

	// ---------------------------------------------------------------- EWS

	private Reply ews(String body, String anchor) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(UTF_8)));
		Element op = null;
		for (Node n = el(doc.getDocumentElement(), "Body").getFirstChild(); n != null && op == null; n = n.getNextSibling())
			op = n instanceof Element e ? e : null;
		String name = op == null ? "" : op.getLocalName();
		// Only SyncFolderItems and FindFolder are served; any other operation gets a SOAP fault
		// with HTTP 500, where Exchange would carry it out.
		if (!name.equals("SyncFolderItems") && !name.equals("FindFolder"))
			return new Reply(500, "text/xml; charset=utf-8",
					envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>No stand-in for " + esc(name) + "</faultstring></s:Fault>"));
		String mailbox = text(op, "EmailAddress") != null ? text(op, "EmailAddress") : text(doc.getDocumentElement(), "PrincipalName") != null
				? text(doc.getDocumentElement(), "PrincipalName") : anchor;
		Path u = mailbox == null ? null : user(mailbox);
		Element dist = el(op, "DistinguishedFolderId"), fid = el(op, "FolderId");
		// the folder asked for: a well-known one of the mailbox, or an archive folder by id
		Path dir = null;
		String kind = "Message";
		if (dist != null) {
			if (u == null)
				return ewsError(name, "ErrorNonExistentMailbox", "No mailbox for " + mailbox);
			String d = dist.getAttribute("Id").toLowerCase(Locale.ROOT);
			Map<String, String> wellKnown = Map.of("contacts", "Contact", "tasks", "Task", "calendar", "CalendarItem", "archivemsgfolderroot", "Message");
			if (!wellKnown.containsKey(d))
				return ewsError(name, "ErrorFolderNotFound", "No stand-in for folder " + d);
			kind = wellKnown.get(d);
			boolean archive = d.equals("archivemsgfolderroot");
			dir = u.resolve(archive ? "Archive" : d.substring(0, 1).toUpperCase(Locale.ROOT) + d.substring(1));
			Path found = child(u, name(dir));
			if (found == null && archive)
				return ewsError(name, "ErrorFolderNotFound", "The mailbox has no archive.");
			dir = found != null ? found : dir;
		} else if (fid != null) {
			String id = fid.getAttribute("Id");
			for (Path user : u != null ? List.of(u) : users())
				if (child(user, "Archive") != null)
					for (Path p : walk(child(user, "Archive")))
						if (Files.isDirectory(p) && ewsId(user, p).equals(id)) {
							u = user;
							dir = p;
						}
			if (dir == null)
				return ewsError(name, "ErrorFolderNotFound", "Folder " + id + " not found");
		}
		if (u == null || dir == null)
			return ewsError(name, "ErrorInvalidRequest", "No folder given");
		return name.equals("FindFolder") ? findFolder(u, dir) : syncFolderItems(u, dir, kind, text(op, "SyncState"), text(op, "MaxChangesReturned"));
	}

	private Reply syncFolderItems(Path u, Path dir, String kind, String state, String max) throws IOException {
		Map<String, JSONObject> now = new LinkedHashMap<>();
		if (Files.isDirectory(dir))
			for (Path p : list(dir))
				if (Files.isRegularFile(p)) {
					BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
					String changeKey = Long.toString(a.lastModifiedTime().toMillis(), 36) + "." + a.size();
					// Items carry only an id, a change key built from mtime and size, and the file
					// name as subject; Exchange items have many more properties.
					now.put(ewsId(u, p), new JSONObject().put("id", ewsId(u, p)).put("changeKey", changeKey).put("subject", name(p)));
				}
		// EWS requires MaxChangesReturned, but here a missing one means 512; an unknown SyncState
		// gives a full sync instead of an error from Exchange.
		Delta d = delta("ews:" + ewsId(u, dir), now, state == null || state.isBlank() ? null : state.trim(), max == null ? 512 : Integer.parseInt(max.trim()), true, true);
		StringBuilder c = new StringBuilder();
		for (Change ch : d.value) {
			String itemId = "<t:ItemId Id=\"" + ch.item.getString("id") + "\" ChangeKey=\"" + ch.item.getString("changeKey") + "\"/>";
			if (ch.kind == 'd')
				c.append("<t:Delete>").append(itemId).append("</t:Delete>");
			else {
				String tag = ch.kind == 'c' ? "Create" : "Update";
				c.append("<t:").append(tag).append("><t:").append(kind).append(">").append(itemId).append("<t:Subject>").append(esc(ch.item.getString("subject")))
						.append("</t:Subject></t:").append(kind).append("></t:").append(tag).append(">");
			}
		}
		return ewsReply("SyncFolderItems", "<m:SyncState>" + (d.next != null ? d.next : d.last) + "</m:SyncState><m:IncludesLastItemInRange>" + (d.next == null)
				+ "</m:IncludesLastItemInRange><m:Changes>" + c + "</m:Changes>");
	}

	private Reply findFolder(Path u, Path dir) throws IOException {
		StringBuilder f = new StringBuilder();
		List<Path> children = dirs(dir);
		// Every folder gets the same ChangeKey and FolderClass, where Exchange gives each folder
		// its own.
		for (Path p : children)
			f.append("<t:Folder><t:FolderId Id=\"").append(ewsId(u, p)).append("\" ChangeKey=\"AQAAAA==\"/><t:ParentFolderId Id=\"").append(ewsId(u, dir))
					.append("\" ChangeKey=\"AQAAAA==\"/><t:FolderClass>IPF.Note</t:FolderClass><t:DisplayName>").append(esc(name(p))).append("</t:DisplayName><t:TotalCount>")
					.append(list(p).stream().filter(Files::isRegularFile).count()).append("</t:TotalCount><t:ChildFolderCount>").append(dirs(p).size())
					.append("</t:ChildFolderCount><t:UnreadCount>0</t:UnreadCount></t:Folder>");
		// All child folders come back in one shallow page, whatever paging or traversal the
		// request asks for.
		return ewsReply("FindFolder", "<m:RootFolder IndexedPagingOffset=\"" + children.size() + "\" TotalItemsInView=\"" + children.size()
				+ "\" IncludesLastItemInRange=\"true\"><t:Folders>" + f + "</t:Folders></m:RootFolder>");
	}

	private static String ewsId(Path u, Path p) {
		return id("ews", key(u) + "/" + rel(u, p));
	}

	private static Reply ewsReply(String op, String inner) {
		return new Reply(200, "text/xml; charset=utf-8", envelope("<m:" + op + "Response><m:ResponseMessages><m:" + op + "ResponseMessage ResponseClass=\"Success\">"
				+ "<m:ResponseCode>NoError</m:ResponseCode>" + inner + "</m:" + op + "ResponseMessage></m:ResponseMessages></m:" + op + "Response>"));
	}

	private static Reply ewsError(String op, String code, String message) {
		return new Reply(200, "text/xml; charset=utf-8", envelope("<m:" + op + "Response><m:ResponseMessages><m:" + op + "ResponseMessage ResponseClass=\"Error\"><m:MessageText>"
				+ esc(message) + "</m:MessageText><m:ResponseCode>" + code + "</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:" + op
				+ "ResponseMessage></m:ResponseMessages></m:" + op + "Response>"));
	}

	private static String envelope(String body) {
		// The server version header is fixed, whatever version the request names.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">"
				+ "<s:Header><t:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"3\" MajorBuildNumber=\"123\" MinorBuildNumber=\"0\" Version=\"Exchange2010_SP2\"/></s:Header>"
				+ "<s:Body>" + body + "</s:Body></s:Envelope>";
	}

	private static Element el(Element in, String localName) {
		return (Element) in.getElementsByTagNameNS("*", localName).item(0);
	}

	private static String text(Element in, String localName) {
		Element e = el(in, localName);
		return e == null ? null : e.getTextContent().trim();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---------------------------------------------------------------- files and ids

	private static String id(String kind, String key) {
		return UUID.nameUUIDFromBytes((kind + ":" + key).getBytes(UTF_8)).toString();
	}

	private static String name(Path p) {
		return p.getFileName().toString();
	}

	private static String rel(Path root, Path p) {
		return root.relativize(p).toString().replace('\\', '/');
	}

	private static String iso(FileTime t) {
		return t.toInstant().truncatedTo(ChronoUnit.MILLIS).toString();
	}

	/** The folder's entries, sorted by name. */
	private static List<Path> list(Path dir) throws IOException {
		try (Stream<Path> s = Files.list(dir)) {
			return s.sorted().toList();
		}
	}

	/** The subfolders of dir sorted by name; none if dir is missing. */
	private static List<Path> dirs(Path dir) {
		try (Stream<Path> s = Files.list(dir)) {
			return s.filter(Files::isDirectory).sorted().toList();
		} catch (IOException e) {
			return List.of();
		}
	}

	/** The subfolder of dir named so, ignoring case; null if there is none. */
	private static Path child(Path dir, String name) {
		return dirs(dir).stream().filter(p -> name(p).equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	/** The tree under root, root first, each folder before what it holds. */
	private static List<Path> walk(Path root) throws IOException {
		try (Stream<Path> s = Files.walk(root)) {
			return s.sorted((a, b) -> rel(root, a).compareTo(rel(root, b))).toList();
		}
	}
}
