/*
 * Local replacement (stand-in) for the publisher's servers, for running the app and its tests on
 * this machine. It serves, from its own data files in stubs/localserver/data/, every host the app
 * calls (names mapped to 127.0.0.1 by stubs/localserver/hosts through -Djdk.net.hosts.file):
 * product catalogue, SOA users and usage tokens, WORDsearch users and books, annotations, the
 * ePublican content API with book downloads, the store JSON with its banners, and cover images.
 * Sign-in is a plain stand-in: users register while it runs and log in when username and password
 * match. Users, tokens and annotations live in memory only.
 *
 * Start it in a JVM with localserver.LocalServers.start(), or alone with main(). HTTPS is served
 * on 127.0.0.1:443 with a self-signed key in target/localserver/keystore.p12 (made with keytool
 * when missing; clients trust it as -Djavax.net.ssl.trustStore), plain HTTP on 127.0.0.1:80.
 * The API credentials are read from the app's encrypted build properties, never written out.
 */
package localserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixnonia.android.common.Utils;
import com.ixnonia.android.epublican.epub.cfi.CFI;
import com.ixnonia.android.epublican.epub.cfi.CFIParser;
import com.ixnonia.android.epublican.epub.cfi.CFIPoint;
import com.ixnonia.android.epublican.epub.cfi.CFIRange;
import com.ixnonia.android.epublican.epub.cfi.ElementNode;
import com.ixnonia.android.epublican.epub.cfi.Step;
import com.ixnonia.android.epublican.epub.cfi.Steps;
import com.ixnonia.android.epublican.epub.sfi.SFI;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class LocalServers implements HttpHandler {
    private static final String CONTENT = "content-epublicanapi.publisher.example";
    private static final String ANNOTATIONS = "content-annotationsapi.publisher.example";
    private static final String CATALOGUE = "content-catalog.publisher.example";
    private static final String SOA = "api.publisher.example";
    private static final String WORDSEARCH = "www.bibleapp.example";
    private static final String STORE = "store.publisher.example";
    private static final String COVERS = "s7d9.scene7.com";
    private static final String[] HTTPS_HOSTS = {CONTENT, ANNOTATIONS, CATALOGUE, SOA, WORDSEARCH, STORE};

    private static final Path DATA = Paths.get("stubs", "localserver", "data");
    private static final Path BUILD_PROPERTIES = Paths.get("src", "main", "res", "raw", "build");
    private static final Path KEYSTORE = Paths.get("target", "localserver", "keystore.p12");
    private static final String KEYSTORE_PASSWORD = "localserver";
    private static final String TOKEN_NS = "http://www.vendor.example/easervices/datatypes/1";
    private static final String XML = "application/xml";
    private static final String JSON = "application/json; charset=UTF-8";
    private static final String HTML = "text/html; charset=UTF-8";
    private static final String CONTENT_BASE = "/epublican/v1/api/";
    private static final String ANNOTATION_BASE = "/annotation/v2/api/";
    /** License elements of a usage token, with the value given when a token has none. */
    private static final String[][] LICENSE_FIELDS = {{"IxnoniaItemNumber", ""}, {"LicenseType", "Purchase"}, {"OrderID", ""},
            {"Channel", "LC"}, {"Quantity", "1"}, {"ContentType", "Book"}, {"AvailableAccesses", "0"}, {"StartDate", ""}};
    private static final String[] ANNOTATION_FIELDS =
            {"id", "lastModified", "dateCreated", "location", "userId", "asset", "title", "color", "content", "response"};
    private static final Set<String> ANNOTATION_TYPES =
            Set.of("bookmark", "note", "highlight", "workbookResponse", "genericAnnotation");
    private static final Set<String> VOID_ELEMENTS = Set.of("br", "hr", "img", "meta", "link", "input", "source", "col");
    private static final Gson GSON = new Gson();

    private static boolean started;

    private final Properties credentials;
    private final JsonArray catalogue;
    private final List<JsonObject> users = new ArrayList<>();
    private final Map<String, String> wordsearchTokens = new HashMap<>();
    private final Map<String, String> downloadTokens = new HashMap<>();
    private final Map<Long, Map<String, String>> annotations = new TreeMap<>();
    private long nextAnnotationId = 1;
    private int nextUserNumber;

    private LocalServers() throws IOException {
        try (InputStream in = Files.newInputStream(BUILD_PROPERTIES)) {
            credentials = Utils.decryptedProperties(in, "BUILD_PROPERTIES_KEY");
        }
        if (credentials.isEmpty()) {
            System.err.println("localserver: no credentials read from " + BUILD_PROPERTIES + "; every API call will get 401");
        }
        catalogue = GSON.fromJson(read("catalogue.json"), JsonArray.class);
        for (JsonElement user : GSON.fromJson(read("users.json"), JsonArray.class)) {
            users.add(user.getAsJsonObject());
        }
        nextUserNumber = 1000 + users.size() + 1;
    }

    /** Starts the servers once per JVM and returns when they listen; a port already taken is left to its owner. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        final Exception[] failure = new Exception[1];
        // The servers' dispatcher threads inherit daemon status from this thread, so they never keep a JVM alive.
        Thread starter = new Thread(() -> {
            try {
                LocalServers handler = new LocalServers();
                ExecutorService pool = Executors.newFixedThreadPool(16, runnable -> {
                    Thread thread = new Thread(runnable, "localserver");
                    thread.setDaemon(true);
                    return thread;
                });
                InetAddress loopback = InetAddress.getByName("127.0.0.1");
                try {
                    HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 64);
                    https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                    https.createContext("/", handler);
                    https.setExecutor(pool);
                    https.start();
                } catch (BindException e) {
                    System.err.println("localserver: 127.0.0.1:443 is taken already; assuming a local server runs there");
                }
                try {
                    HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 64);
                    http.createContext("/", handler);
                    http.setExecutor(pool);
                    http.start();
                } catch (BindException e) {
                    System.err.println("localserver: 127.0.0.1:80 is taken already; assuming a local server runs there");
                }
            } catch (Exception e) {
                failure[0] = e;
            }
        }, "localserver-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            throw new IllegalStateException("localserver could not start", failure[0]);
        }
        started = true;
    }

    /** Runs the replacement alone (working directory: the project root) until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("localserver: listening on 127.0.0.1:443 (https) and 127.0.0.1:80 (http)");
        Thread.currentThread().join();
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = KEYSTORE_PASSWORD.toCharArray();
        if (!Files.exists(KEYSTORE)) {
            Files.createDirectories(KEYSTORE.getParent());
            String san = Stream.of(HTTPS_HOSTS).map(host -> "dns:" + host).collect(Collectors.joining(","));
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "localserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localserver", "-ext", "SAN=" + san, "-storetype", "PKCS12",
                    "-keystore", KEYSTORE.toString(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        }
        // The JDK's own providers, so that security providers a test runtime adds are not involved.
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = Files.newInputStream(KEYSTORE)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        // Robolectric puts Conscrypt first among the security providers, and the JDK's TLS classes
        // fail to initialize against it: let them initialize once with the JDK's own providers.
        Provider first = Security.getProviders()[0];
        ClassLoader loader = first.getClass().getClassLoader();
        boolean foreign = loader != null && loader != ClassLoader.getPlatformClassLoader();
        if (foreign) {
            Security.removeProvider(first.getName());
        }
        try {
            context.createSSLEngine();
        } finally {
            if (foreign) {
                Security.insertProviderAt(first, 1);
            }
        }
        return context;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getRawPath();
            if (COVERS.equals(host) == (ex instanceof HttpsExchange)) {
                reply(ex, 404, "text/plain", "Host " + host + " is not served over this scheme");
                return;
            }
            switch (host) {
                case COVERS:
                    // Every image path under /is/image/ gets the same cover.png, whatever image or
                    // size parameters it names, while the real image service returns the image the
                    // path names.
                    replyFile(ex, path.startsWith("/is/image/") ? DATA.resolve("cover.png") : null);
                    break;
                case STORE:
                    store(ex, path);
                    break;
                case CATALOGUE:
                    if (authorized(ex, "content_platform")) {
                        catalogue(ex, path);
                    }
                    break;
                case SOA:
                    if (authorized(ex, "ixnonia_api_login")) {
                        soa(ex, path);
                    }
                    break;
                case WORDSEARCH:
                    if (authorized(ex, "wordsearch_api_login")) {
                        wordsearch(ex, path);
                    }
                    break;
                case ANNOTATIONS:
                    if (authorized(ex, "content_platform")) {
                        annotations(ex, path);
                    }
                    break;
                case CONTENT:
                    // The download target is protected by its one-time token, as its client sends no credentials.
                    if (path.startsWith(CONTENT_BASE + "library/download/")) {
                        download(ex, path.substring((CONTENT_BASE + "library/download/").length()));
                    } else if (authorized(ex, "content_platform")) {
                        content(ex, path.substring(Math.min(path.length(), CONTENT_BASE.length())), host);
                    }
                    break;
                default:
                    reply(ex, 404, "text/plain", "Unknown host " + host);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (ex.getResponseCode() == -1) {
                reply(ex, 500, "text/plain", String.valueOf(e));
            }
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- store, catalogue

    private void store(HttpExchange ex, String path) throws IOException {
        if (path.equals("/mobile/store.json")) {
            replyFile(ex, DATA.resolve("store.json"));
            return;
        }
        // A banner is any image URL that the store JSON names.
        String url = "https://" + STORE + path;
        boolean named = false;
        for (JsonElement category : GSON.fromJson(read("store.json"), JsonObject.class).getAsJsonArray("categories")) {
            JsonObject images = category.getAsJsonObject().getAsJsonObject("imageSource");
            for (String key : images == null ? Set.<String>of() : images.keySet()) {
                named |= url.equals(images.get(key).getAsString());
            }
        }
        replyFile(ex, named ? DATA.resolve("banner.png") : null);
    }

    private void catalogue(HttpExchange ex, String path) throws IOException {
        if (!path.equals("/v2/products") || !ex.getRequestMethod().equals("POST")) {
            reply(ex, 404, JSON, "{\"message\":\"Not found\"}");
            return;
        }
        JsonObject query = GSON.fromJson(new String(body(ex), StandardCharsets.UTF_8), JsonObject.class);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : catalogue) {
            JsonObject product = element.getAsJsonObject();
            if (inFilter(query, "linFilter", product, "lin") && inFilter(query, "crossIdFilter", product, "crossId")) {
                found.add(product);
            }
        }
        int size = query.has("pageSize") && query.get("pageSize").getAsInt() > 0 ? query.get("pageSize").getAsInt() : 20;
        int page = query.has("pageNum") && query.get("pageNum").getAsInt() > 0 ? query.get("pageNum").getAsInt() : 1;
        List<String> properties = strings(query, "returnProperties", List.of());
        JsonArray products = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
            JsonObject product = found.get(i).deepCopy();
            if (!properties.isEmpty()) {
                product.keySet().removeIf(key -> !properties.contains(key));
            }
            products.add(product);
        }
        reply(ex, 200, JSON, GSON.toJson(Map.of("products", products,
                "paging", Map.of("page", page, "pageSize", size, "total", found.size()))));
    }

    private static boolean inFilter(JsonObject query, String filter, JsonObject product, String field) {
        return !query.has(filter) || query.get(filter).isJsonNull() || strings(query, filter, null).contains(text(product, field));
    }

    // ---------------------------------------------------------------- SOA users and usage tokens

    private synchronized void soa(HttpExchange ex, String path) throws Exception {
        String method = ex.getRequestMethod();
        if (method.equals("POST") && path.matches("/v1/users/auth/?")) {
            Element request = xml(body(ex));
            JsonObject user = userNamed(text(request, "username"));
            if (user == null || !text(user, "password").equals(text(request, "password"))) {
                reply(ex, 401, XML, apiError(401, "Unauthorized", new String[][]{{"username", "", "Username or password is incorrect"}}));
            } else {
                reply(ex, 200, XML, "<users>" + userXml(user) + "</users>");
            }
        } else if (method.equals("POST") && path.matches("/v1/users/?")) {
            register(ex, xml(body(ex)));
        } else if (method.equals("GET") && path.startsWith("/v2/digitalassets/usageTokens/consumers/")) {
            JsonObject user = userWithId(decode(path.substring("/v2/digitalassets/usageTokens/consumers/".length())));
            if (user == null) {
                reply(ex, 404, XML, apiError(404, "Not Found", new String[][]{{"uuid", "", "Unknown consumer"}}));
                return;
            }
            StringBuilder out = new StringBuilder("<UsageTokens xmlns=\"" + TOKEN_NS + "\"><Tokens>");
            for (JsonElement token : user.getAsJsonArray("tokens")) {
                out.append(tokenXml(text(user, "id"), token.getAsJsonObject()));
            }
            reply(ex, 200, XML, out.append("</Tokens></UsageTokens>").toString());
        } else if (method.equals("POST") && path.matches("/v2/digitalassets/usageTokens/?")) {
            addUsageToken(ex, xml(body(ex)));
        } else {
            reply(ex, 404, XML, apiError(404, "Not Found", new String[0][]));
        }
    }

    private void register(HttpExchange ex, Element request) throws IOException {
        String email = text(request, "email", "emailAddress");
        String username = text(request, "login", "username");
        String password = text(request, "login", "password");
        List<String[]> errors = new ArrayList<>();
        if (text(request, "firstName").isEmpty()) {
            errors.add(new String[]{"firstName", "", "First name is required"});
        }
        if (text(request, "lastName").isEmpty()) {
            errors.add(new String[]{"lastName", "", "Last name is required"});
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.add(new String[]{"email", email, "Email address is invalid"});
        }
        if (username.isEmpty()) {
            errors.add(new String[]{"username", "", "Username is required"});
        }
        if (password.length() < 6) {
            errors.add(new String[]{"password", "", "Password must be at least 6 characters long"});
        }
        if (!errors.isEmpty()) {
            reply(ex, 406, XML, apiError(406, "Not Acceptable", errors.toArray(new String[0][])));
        } else if (userNamed(username) != null) {
            reply(ex, 409, XML, apiError(409, "Conflict", new String[][]{{"username", username, "Username already exists"}}));
        } else {
            JsonObject user = GSON.toJsonTree(Map.of("id", "U-" + nextUserNumber++, "username", username, "password", password,
                    "firstName", text(request, "firstName"), "lastName", text(request, "lastName"), "email", email,
                    "displayName", text(request, "login", "displayName"), "tokens", List.of(), "wordsearchCrossIds", List.of()))
                    .getAsJsonObject();
            users.add(user);
            reply(ex, 201, XML, "<users>" + userXml(user) + "</users>");
        }
    }

    private void addUsageToken(HttpExchange ex, Element request) throws IOException {
        List<JsonObject> consumers = new ArrayList<>();
        for (Element uuid : elements(request, "uuid")) {
            JsonObject user = userWithId(uuid.getTextContent().trim());
            if (user == null) {
                reply(ex, 404, XML, apiError(404, "Not Found", new String[][]{{"uuid", uuid.getTextContent().trim(), "Unknown consumer"}}));
                return;
            }
            consumers.add(user);
        }
        List<JsonObject> licenses = new ArrayList<>();
        for (Element license : elements(request, "License")) {
            JsonObject token = new JsonObject();
            for (String[] field : LICENSE_FIELDS) {
                token.addProperty(field[0], text(license, field[0]));
            }
            token.addProperty("StartDate", or(text(license, "StartDate"), now()));
            if (text(token, "IxnoniaItemNumber").isEmpty()) {
                reply(ex, 400, XML, apiError(400, "Bad Request", new String[][]{{"IxnoniaItemNumber", "", "Item number is required"}}));
                return;
            }
            licenses.add(token);
        }
        if (consumers.isEmpty() || licenses.isEmpty()) {
            reply(ex, 400, XML, apiError(400, "Bad Request", new String[][]{{"AddUsageToken", "", "A consumer and a license are required"}}));
            return;
        }
        for (JsonObject user : consumers) {
            licenses.forEach(user.getAsJsonArray("tokens")::add);
        }
        reply(ex, 201, XML, tokenXml(text(consumers.get(0), "id"), licenses.get(0)).replaceFirst("<UsageToken>", "<UsageToken xmlns=\"" + TOKEN_NS + "\">"));
    }

    private static String userXml(JsonObject user) {
        return "<user><email><emailAddress>" + esc(text(user, "email")) + "</emailAddress></email>"
                + "<firstName>" + esc(text(user, "firstName")) + "</firstName><id>" + esc(text(user, "id")) + "</id>"
                + "<lastName>" + esc(text(user, "lastName")) + "</lastName><login><username>" + esc(text(user, "username"))
                + "</username><displayName>" + esc(text(user, "displayName").isEmpty() ? text(user, "email") : text(user, "displayName"))
                + "</displayName><password>" + esc(text(user, "password")) + "</password></login></user>";
    }

    private static String tokenXml(String uuid, JsonObject token) {
        StringBuilder out = new StringBuilder("<UsageToken><Consumer><uuid>" + esc(uuid) + "</uuid><OrganizationID>1</OrganizationID></Consumer><License>");
        for (String[] field : LICENSE_FIELDS) {
            out.append('<').append(field[0]).append('>').append(esc(or(text(token, field[0]), field[1]))).append("</").append(field[0]).append('>');
        }
        return out.append("</License></UsageToken>").toString();
    }

    private static String apiError(int code, String reason, String[][] errors) {
        StringBuilder out = new StringBuilder("<apiError><returnCode>" + code + "</returnCode><reason>" + reason + "</reason><errors>");
        for (String[] error : errors) {
            out.append("<error><field>").append(esc(error[0])).append("</field><value>").append(esc(error[1]))
                    .append("</value><message>").append(esc(error[2])).append("</message></error>");
        }
        return out.append("</errors></apiError>").toString();
    }

    private JsonObject userNamed(String username) {
        return users.stream().filter(user -> text(user, "username").equalsIgnoreCase(username)).findFirst().orElse(null);
    }

    private JsonObject userWithId(String id) {
        return users.stream().filter(user -> text(user, "id").equals(id)).findFirst().orElse(null);
    }

    // ---------------------------------------------------------------- WORDsearch users and books

    private synchronized void wordsearch(HttpExchange ex, String path) throws IOException {
        String base = "/api/v1/users/";
        if (path.equals(base + "authentication") && ex.getRequestMethod().equals("POST")) {
            JsonObject request = GSON.fromJson(new String(body(ex), StandardCharsets.UTF_8), JsonObject.class);
            JsonObject user = userNamed(text(request, "email"));
            if (user == null || !text(user, "password").equals(text(request, "password"))) {
                reply(ex, 401, JSON, "{\"message\":\"Invalid email or password\"}");
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            wordsearchTokens.put(token, text(user, "id"));
            reply(ex, 200, JSON, GSON.toJson(Map.of("id", text(user, "id"), "token", token, "firstName", text(user, "firstName"),
                    "lastName", text(user, "lastName"), "login", Map.of("username", text(user, "username")),
                    "email", List.of(Map.of("emailAddress", text(user, "email"), "type", "primary")))));
        } else if (path.matches(base + "[^/]+/books") && ex.getRequestMethod().equals("GET")) {
            JsonObject user = userWithId(wordsearchTokens.get(decode(path.substring(base.length(), path.length() - "/books".length()))));
            if (user == null) {
                reply(ex, 401, JSON, "{\"message\":\"Unknown or expired token\"}");
                return;
            }
            List<Map<String, Object>> books = new ArrayList<>();
            user.getAsJsonArray("wordsearchCrossIds").forEach(crossId -> books.add(Map.of("cross_id", crossId.getAsString(), "expires", "", "unreg", false)));
            reply(ex, 200, JSON, GSON.toJson(Map.of("books", books)));
        } else {
            reply(ex, 404, JSON, "{\"message\":\"Not found\"}");
        }
    }

    // ---------------------------------------------------------------- annotations

    private synchronized void annotations(HttpExchange ex, String path) throws Exception {
        String method = ex.getRequestMethod();
        if (path.equals(ANNOTATION_BASE + "annotations.xml") && method.equals("GET")) {
            String userId = query(ex).get("userid");
            if (userId == null) {
                reply(ex, 400, XML, "<error>userid is required</error>");
                return;
            }
            StringBuilder out = new StringBuilder("<annotations>");
            for (Map<String, String> annotation : annotations.values()) {
                if (userId.equals(annotation.get("userId"))) {
                    out.append(annotationXml(annotation));
                }
            }
            reply(ex, 200, XML, out.append("</annotations>").toString());
        } else if (path.equals(ANNOTATION_BASE + "annotation.xml") && (method.equals("POST") || method.equals("PUT"))) {
            Element request = xml(body(ex));
            if (!ANNOTATION_TYPES.contains(request.getLocalName())) {
                reply(ex, 400, XML, "<error>Unknown annotation type " + esc(request.getLocalName()) + "</error>");
                return;
            }
            Map<String, String> annotation = new LinkedHashMap<>();
            annotation.put("type", request.getLocalName());
            for (Node child = request.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element) {
                    annotation.put(child.getLocalName(), child.getTextContent());
                }
            }
            annotation.putIfAbsent("dateCreated", now());
            annotation.putIfAbsent("lastModified", now());
            long id;
            if (method.equals("POST")) {
                id = nextAnnotationId++;
            } else {
                id = annotation.containsKey("id") && annotation.get("id").trim().matches("\\d+") ? Long.parseLong(annotation.get("id").trim()) : -1;
                if (!annotations.containsKey(id)) {
                    reply(ex, 404, XML, "<error>No annotation with id " + esc(String.valueOf(annotation.get("id"))) + "</error>");
                    return;
                }
            }
            annotation.put("id", String.valueOf(id));
            annotations.put(id, annotation);
            reply(ex, method.equals("POST") ? 201 : 200, XML, annotationXml(annotation));
        } else if (path.startsWith(ANNOTATION_BASE + "annotation.xml/") && method.equals("DELETE")) {
            String id = path.substring((ANNOTATION_BASE + "annotation.xml/").length());
            boolean removed = id.matches("\\d+") && annotations.remove(Long.parseLong(id)) != null;
            if (removed) {
                // Said outright: without it the app's client reads the empty 204 as a document and fails.
                ex.getResponseHeaders().set("Content-Length", "0");
            }
            reply(ex, removed ? 204 : 404, XML, removed ? "" : "<error>No annotation with id " + esc(id) + "</error>");
        } else {
            reply(ex, 404, XML, "<error>Not found</error>");
        }
    }

    private static String annotationXml(Map<String, String> annotation) {
        StringBuilder out = new StringBuilder("<" + annotation.get("type") + ">");
        for (String field : ANNOTATION_FIELDS) {
            if (annotation.containsKey(field)) {
                out.append('<').append(field).append('>').append(esc(annotation.get(field))).append("</").append(field).append('>');
            }
        }
        return out.append("</").append(annotation.get("type")).append('>').toString();
    }

    // ---------------------------------------------------------------- ePublican content API and downloads

    private void content(HttpExchange ex, String path, String host) throws Exception {
        String[] parts = path.split("/", 5);
        if (parts.length >= 4 && path.startsWith("library/redirect/zipped/") && parts[3].endsWith(".epub")) {
            String contentId = parts[3].substring(0, parts[3].length() - ".epub".length());
            if (book(contentId) == null) {
                reply(ex, 404, "text/plain", "No book " + contentId);
                return;
            }
            String token = UUID.randomUUID().toString();
            synchronized (this) {
                downloadTokens.put(token, contentId);
            }
            String port = ex.getLocalAddress().getPort() == 443 ? "" : ":" + ex.getLocalAddress().getPort();
            ex.getResponseHeaders().set("Location", "https://" + host + port + CONTENT_BASE + "library/download/" + token + "/" + contentId + ".epub");
            reply(ex, 307, null, "");
            return;
        }
        Path book = parts.length >= 4 && parts[0].equals("content") && parts[1].equals("library")
                && (parts[2].equals("library_decorated") || parts[2].equals("library")) ? book(parts[3]) : null;
        if (book == null || !ex.getRequestMethod().equals("GET")) {
            reply(ex, 404, "text/plain", "Not found");
            return;
        }
        String rest = parts.length == 5 ? parts[4] : "";
        Path opfPath = book.resolve(attribute(xml(Files.readAllBytes(book.resolve("META-INF/container.xml"))), "rootfile", "full-path"));
        Element opf = xml(Files.readAllBytes(opfPath));
        Path opfDir = opfPath.getParent();
        Map<String, String> hrefs = new HashMap<>();
        String nav = null;
        for (Element item : elements(opf, "item")) {
            hrefs.put(item.getAttribute("id"), item.getAttribute("href"));
            nav = List.of(item.getAttribute("properties").split("\\s+")).contains("nav") ? item.getAttribute("href") : nav;
        }
        List<String> spine = new ArrayList<>();
        StringBuilder out = new StringBuilder();
        for (Element itemref : elements(opf, "itemref")) {
            spine.add(hrefs.get(itemref.getAttribute("idref")));
            out.append("<itemref idref=\"").append(esc(itemref.getAttribute("idref"))).append("\" href=\"")
                    .append(esc(hrefs.get(itemref.getAttribute("idref")))).append("\"/>");
        }
        if (rest.equals("spine")) {
            reply(ex, 200, XML, "<spine>" + out + "</spine>");
        } else if (rest.equals("navigation")) {
            replyFile(ex, nav == null ? null : opfDir.resolve(nav));
        } else if (rest.equals("meta-data")) {
            reply(ex, 200, XML, serialize(elements(opf, "metadata")));
        } else if (rest.equals("indexes")) {
            out.setLength(0);
            Path indexes = opfDir.resolve("cp_index");
            if (Files.isDirectory(indexes)) {
                try (Stream<Path> files = Files.list(indexes)) {
                    files.map(file -> file.getFileName().toString()).sorted().forEach(name -> out.append("<index>").append(esc(name)).append("</index>"));
                }
            }
            reply(ex, 200, XML, "<indexes>" + out + "</indexes>");
        } else if (rest.startsWith("epubcfi(")) {
            CFI cfi;
            try {
                cfi = CFIParser.parse(decode(rest));
            } catch (Exception e) {
                reply(ex, 400, "text/plain", "Bad CFI: " + e.getMessage());
                return;
            }
            List<Node> nodes = new ArrayList<>();
            String shown = select(opfDir, spine, cfi, nodes);
            reply(ex, shown == null ? 404 : 200, HTML, shown == null ? "No content at " + esc(cfi.toSpec()) : wrap(shown, nodes));
        } else if (rest.startsWith("scripture/")) {
            scripture(ex, opfDir, spine, decode(rest.substring("scripture/".length())));
        } else {
            Path file = opfDir.resolve(decode(rest)).normalize();
            replyFile(ex, file.startsWith(book) ? file : null);
        }
    }

    /** Answers the verses the SFI names, found through the Bible's scripture index. */
    private void scripture(HttpExchange ex, Path opfDir, List<String> spine, String sfi) throws Exception {
        Path index = opfDir.resolve("cp_index/scripture-index.xhtml");
        SFI wanted;
        try {
            wanted = SFI.parse(sfi);
        } catch (RuntimeException e) {
            reply(ex, 404, HTML, "Unknown passage " + esc(sfi));
            return;
        }
        List<String> cfis = new ArrayList<>();
        String exact = null;
        for (Element a : Files.exists(index) ? elements(xml(Files.readAllBytes(index)), "a") : List.<Element>of()) {
            if (a.hasAttribute("data-key")) {
                SFI key = SFI.parse(a.getAttribute("data-key"));
                if (key.depth() == 3 && wanted.contains(key)) {
                    cfis.add(a.getAttribute("data-value"));
                } else if (key.equals(wanted)) {
                    exact = a.getAttribute("data-value");
                }
            }
        }
        if (cfis.isEmpty() && exact != null) {
            cfis.add(exact);
        }
        if (cfis.isEmpty()) {
            reply(ex, 404, HTML, "No passage " + esc(sfi) + " in this book");
            return;
        }
        List<Node> nodes = new ArrayList<>();
        for (String cfi : cfis) {
            if (select(opfDir, spine, CFIParser.parse(cfi), nodes) == null) {
                throw new IllegalStateException("Scripture index value " + cfi + " names no content");
            }
        }
        CFI first = CFIParser.parse(cfis.get(0));
        String shown = cfis.size() == 1 ? first.toSpec()
                : CFIRange.createRangeFromPoints(first.asStartingPoint(), CFIParser.parse(cfis.get(cfis.size() - 1)).asEndingPoint()).toSpec();
        reply(ex, 200, HTML, wrap(shown, nodes));
    }

    /**
     * Adds the elements a spine-rooted CFI names to nodes: a point gives the element it ends in (text
     * and offset steps stop at their element), a range the sibling elements from its start to its end
     * under its common element. Returns the CFI of what was added, or null if it names nothing here.
     */
    private static String select(Path opfDir, List<String> spine, CFI cfi, List<Node> nodes) throws Exception {
        CFIPoint point = cfi instanceof CFIRange ? ((CFIRange) cfi).getCommon() : (CFIPoint) cfi;
        Steps steps = point.getSteps();
        if (!point.isIndirect() || !point.isDecendedFromSpine()) {
            return null;
        }
        int spineIndex = steps.get(1).getValue() / 2 - 1;
        if (spineIndex < 0 || spineIndex >= spine.size() || steps.get(1).getValue() % 2 != 0) {
            return null;
        }
        Element element = xml(Files.readAllBytes(opfDir.resolve(spine.get(spineIndex))));
        int depth = 3;
        for (; depth < steps.size() && steps.get(depth) instanceof ElementNode; depth++) {
            element = child(element, steps.get(depth).getValue() / 2);
            if (element == null) {
                return null;
            }
        }
        if (cfi instanceof CFIRange) {
            if (depth < steps.size()) {
                return null;
            }
            int from = childIndex(((CFIRange) cfi).getStart(), depth, true);
            int to = childIndex(((CFIRange) cfi).getEnd(), depth, false);
            for (int i = from; i <= to && child(element, i) != null; i++) {
                nodes.add(child(element, i));
            }
            return cfi.toSpec();
        }
        if (depth == 3) {
            // A whole spine document: its body.
            element = elements(element, "body").get(0);
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                nodes.add(child);
            }
        } else {
            nodes.add(element);
        }
        return point.toDepth(depth).toSpec();
    }

    /** The 1-based element index a range end takes at the given depth (a text step lies between elements). */
    private static int childIndex(CFIPoint end, int depth, boolean start) {
        if (end.getSteps().size() <= depth) {
            return start ? 1 : Integer.MAX_VALUE;
        }
        Step step = end.getSteps().get(depth);
        int value = step.getValue();
        return step instanceof ElementNode ? value / 2 : (start ? (value + 1) / 2 : (value - 1) / 2);
    }

    private static Element child(Element parent, int index) {
        int count = 0;
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && ++count == index) {
                return (Element) child;
            }
        }
        return null;
    }

    private static String wrap(String cfi, List<Node> nodes) {
        return "<div xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\" data-cfi=\""
                + esc(cfi) + "\">" + serialize(nodes) + "</div>";
    }

    private void download(HttpExchange ex, String path) throws IOException {
        String contentId;
        synchronized (this) {
            contentId = downloadTokens.remove(path.split("/")[0]);
        }
        Path book = contentId == null ? null : book(contentId);
        if (book == null) {
            reply(ex, 404, "text/plain", "Unknown or used download link");
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(book)) {
            byte[] mimetype = Files.readAllBytes(book.resolve("mimetype"));
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            ZipEntry entry = new ZipEntry("mimetype");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(mimetype.length);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(mimetype);
            for (Path file : walk.sorted().collect(Collectors.toList())) {
                String name = book.relativize(file).toString().replace('\\', '/');
                if (!name.isEmpty() && !name.equals("mimetype")) {
                    zip.putNextEntry(new ZipEntry(Files.isDirectory(file) ? name + "/" : name));
                    if (!Files.isDirectory(file)) {
                        Files.copy(file, zip);
                    }
                }
            }
        }
        reply(ex, 200, "application/epub+zip", bytes.toByteArray());
    }

    private static Path book(String contentId) {
        Path book = DATA.resolve("books").resolve(contentId);
        return contentId.matches("[A-Za-z0-9-]+") && Files.isDirectory(book) ? book : null;
    }

    // ---------------------------------------------------------------- helpers

    private boolean authorized(HttpExchange ex, String api) throws IOException {
        String user = credentials.getProperty(api + "_user");
        String password = credentials.getProperty(api + "_password");
        String given = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).trim();
        boolean ok = false;
        if (user != null && password != null && given.startsWith("Basic ")) {
            try {
                ok = new String(Base64.getMimeDecoder().decode(given.substring(6).trim()), StandardCharsets.UTF_8).equals(user + ":" + password);
            } catch (IllegalArgumentException e) {
                ok = false;
            }
        }
        if (!ok) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + ex.getRequestHeaders().getFirst("Host") + "\"");
            reply(ex, 401, "text/plain", "Unauthorized");
        }
        return ok;
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        reply(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    private static void replyFile(HttpExchange ex, Path file) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            reply(ex, 404, "text/plain", "Not found");
            return;
        }
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        String extension = name.substring(name.lastIndexOf('.') + 1);
        Map<String, String> types = Map.of("xhtml", "application/xhtml+xml; charset=UTF-8", "html", HTML, "css", "text/css",
                "js", "application/javascript", "png", "image/png", "jpg", "image/jpeg", "svg", "image/svg+xml",
                "mp4", "video/mp4", "json", JSON, "xml", XML);
        reply(ex, 200, types.getOrDefault(extension, "application/octet-stream"), Files.readAllBytes(file));
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** Percent-decoding of a path part ('+' stays '+'). */
    private static String decode(String raw) {
        return URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String read(String dataFile) throws IOException {
        return Files.readString(DATA.resolve(dataFile));
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String or(String value, String fallback) {
        return value.isEmpty() ? fallback : value;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static List<String> strings(JsonObject object, String key, List<String> fallback) {
        if (!object.has(key) || !object.get(key).isJsonArray()) {
            return fallback;
        }
        List<String> strings = new ArrayList<>();
        object.getAsJsonArray(key).forEach(element -> strings.add(element.getAsString()));
        return strings;
    }

    private static Element xml(byte[] bytes) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document document = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(bytes));
        return document.getDocumentElement();
    }

    /** The elements below root (root included) with the given local name, in document order. */
    private static List<Element> elements(Element root, String localName) {
        List<Element> found = new ArrayList<>();
        if (localName.equals(root.getLocalName())) {
            found.add(root);
        }
        NodeList list = root.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < list.getLength(); i++) {
            found.add((Element) list.item(i));
        }
        return found;
    }

    /** Text of the first element reached by following the local names down from root; "" if there is none. */
    private static String text(Element root, String... path) {
        Element element = root;
        for (String name : path) {
            NodeList list = element.getElementsByTagNameNS("*", name);
            if (list.getLength() == 0) {
                return "";
            }
            element = (Element) list.item(0);
        }
        return element.getTextContent().trim();
    }

    private static String attribute(Element root, String element, String attribute) {
        return elements(root, element).get(0).getAttribute(attribute);
    }

    /** Markup of the nodes that both an HTML and an XML parser read alike (empty elements keep an end tag). */
    private static String serialize(List<? extends Node> nodes) {
        StringBuilder out = new StringBuilder();
        for (Node node : nodes) {
            serialize(node, out);
        }
        return out.toString();
    }

    private static void serialize(Node node, StringBuilder out) {
        if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            out.append(esc(node.getNodeValue()));
        } else if (node instanceof Element) {
            out.append('<').append(node.getNodeName());
            NamedNodeMap attributes = node.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                out.append(' ').append(attributes.item(i).getNodeName()).append("=\"").append(esc(attributes.item(i).getNodeValue())).append('"');
            }
            if (!node.hasChildNodes() && VOID_ELEMENTS.contains(node.getLocalName())) {
                out.append("/>");
                return;
            }
            out.append('>');
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                serialize(child, out);
            }
            out.append("</").append(node.getNodeName()).append('>');
        }
    }

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
