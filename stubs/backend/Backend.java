/*
 * Stand-in for the SDK's backend, which can't be had here: a small working replacement for the
 * paths that ApiClient calls, on 127.0.0.1 only. It keeps what it is sent in memory and prints
 * one line for each request it takes.
 *
 * java stubs/backend/Backend.java PORT APP_ID KEY_ID KEY_SECRET DATA_DIR
 *
 * DATA_DIR/messages/ID.json is the setting that GET /message?id=ID answers;
 * DATA_DIR/countries.properties maps a caller's address to the country code of GET /ip-to-country.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class Backend {
    private final String appId;
    private final String keyId;
    private final String keySecret;
    private final Path dataDir;
    private final HttpServer server;

    /** Each request taken, as "METHOD /path status". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Each entry of the logs received. */
    public final List<Element> entries = Collections.synchronizedList(new ArrayList<>());
    /** The form of each token registration received: type, token. */
    public final List<Map<String, String>> tokens = Collections.synchronizedList(new ArrayList<>());
    /** The form of each real-time location received: geoloc, toffset. */
    public final List<Map<String, String>> locations = Collections.synchronizedList(new ArrayList<>());

    private Backend(int port, String appId, String keyId, String keySecret, Path dataDir) throws IOException {
        this.appId = appId;
        this.keyId = keyId;
        this.keySecret = keySecret;
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static Backend start(int port, String appId, String keyId, String keySecret, Path dataDir) throws IOException {
        Backend backend = new Backend(port, appId, keyId, keySecret, dataDir);
        backend.server.start();
        return backend;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Backend backend = start(Integer.parseInt(args[0]), args[1], args[2], args[3], Paths.get(args[4]));
        System.out.println("Backend listening on 127.0.0.1:" + backend.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String detail = "";
        int status;
        byte[] body = new byte[0];
        try {
            byte[] received = exchange.getRequestBody().readAllBytes();
            status = authorize(exchange.getRequestHeaders().getFirst("Authorization"));
            if (status == 200) {
                switch (request) {
                    case "POST /log":
                        List<Element> log = readLog(received);
                        entries.addAll(log);
                        detail = " entries=" + log.size();
                        break;
                    case "POST /token":
                        tokens.add(readForm(new String(received, StandardCharsets.UTF_8)));
                        detail = " " + tokens.get(tokens.size() - 1);
                        break;
                    case "POST /rtloc":
                        locations.add(readForm(new String(received, StandardCharsets.UTF_8)));
                        detail = " " + locations.get(locations.size() - 1);
                        break;
                    case "GET /message":
                        String id = readForm(exchange.getRequestURI().getRawQuery()).get("id");
                        detail = " id=" + id;
                        Path message = dataDir.resolve("messages").resolve(id + ".json");
                        if (Files.isRegularFile(message)) {
                            body = Files.readAllBytes(message);
                        } else {
                            status = 404;
                        }
                        break;
                    case "GET /ip-to-country":
                        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
                        Properties countries = new Properties();
                        try (Reader in = Files.newBufferedReader(dataDir.resolve("countries.properties"))) {
                            countries.load(in);
                        }
                        String country = countries.getProperty(address);
                        detail = " address=" + address;
                        if (country != null) {
                            body = ("{\"countrycode\": \"" + country + "\"}").getBytes(StandardCharsets.UTF_8);
                        } else {
                            status = 404;
                        }
                        break;
                    default:
                        status = 404;
                }
            }
        } catch (Exception e) {
            status = 400;
            detail = " " + e;
        }
        requests.add(request + " " + status);
        System.out.println(request + " " + status + detail);
        if (status != 200) {
            // an error carries a body, as HttpURLConnection gives no error stream without one
            body = ("error " + status).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** 200 for this app's key, 410 for another app, 401 for a wrong or missing key. */
    private int authorize(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return 401;
        }
        String credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        if (!credentials.startsWith(appId + ".")) {
            return 410;
        }
        return credentials.equals(appId + "." + keyId + ":" + keySecret) ? 200 : 401;
    }

    private static List<Element> readLog(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element log = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
        if (!"log".equals(log.getLocalName())) {
            throw new IllegalArgumentException("not a log: " + log.getLocalName());
        }
        List<Element> result = new ArrayList<>();
        for (Node child = log.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                result.add((Element) child);
            }
        }
        return result;
    }

    private static Map<String, String> readForm(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
