/*
 * A plain stand-in for the home server (the VoIP portal), not the home server: it lets the
 * library's code run on this machine. It computes nothing; all it answers comes from DATA_DIR:
 *
 *   DATA_DIR/<user>/password               first line: the user's password
 *   DATA_DIR/<user>/Login/iphonelogin.json the answer to a bundled login
 *   DATA_DIR/<user>/<Name>/<verb>.json     the answer to /<Name>.action?<verb>... (application/json)
 *   DATA_DIR/<user>/<Name>/<verb>          the same as bytes (application/octet-stream)
 *
 * Run: java stubs/HomeServer.java PORT DATA_DIR
 * It listens on localhost only and prints one line a request: method, path with query, the
 * session's user and the request body as text.
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HomeServer {

    private static final String COOKIE = "JSESSIONID";

    private final Path dataDir;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private HomeServer(Path dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/HomeServer.java PORT DATA_DIR");
            System.exit(2);
        }
        HomeServer home = new HomeServer(Paths.get(args[1]).toAbsolutePath().normalize());
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", home::handle);
        server.start();
        System.out.println("Home server stand-in on localhost:" + args[0] + ", data in " + home.dataDir);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String session = sessionId(exchange);
            String user = session == null ? null : sessions.get(session);
            System.out.println(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                    + " user=" + (user == null ? "-" : user) + (body.isEmpty() ? "" : " body=" + body));

            Map<String, String> params = parse(query);
            String verb = query == null ? "" : query.split("[&=]", 2)[0];
            if (path.equals("/logout.jsp")) {
                if (session != null) {
                    sessions.remove(session);
                }
                send(exchange, 200, null, null);
            } else if (path.equals("/Login.action") && verb.equals("login")) {
                String name = params.get("username");
                boolean ok = passwordMatches(name, parse(body).get("password"));
                if (ok) {
                    newSession(exchange, name);
                }
                exchange.getResponseHeaders().add("X-TVX-LOGGED-IN", Boolean.toString(ok));
                send(exchange, 200, null, null);
            } else if (path.equals("/Login.action") && verb.equals("iphonelogin")) {
                String name = params.get("username");
                if (passwordMatches(name, parse(body).get("password"))) {
                    newSession(exchange, name);
                    send(exchange, 200, "application/json", Files.readAllBytes(file(name, "Login", "iphonelogin.json")));
                } else {
                    send(exchange, 200, "application/json", "{\"responsecode\":401,\"responsetext\":\"Wrong username or password\"}"
                            .getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.endsWith(".action") && user == null) {
                exchange.getResponseHeaders().add("Location", "/login.jsp");
                send(exchange, 302, null, null);
            } else if (path.endsWith(".action")) {
                String name = path.substring(1, path.length() - ".action".length());
                Path json = file(user, name, verb + ".json");
                Path bytes = file(user, name, verb);
                if (json != null && Files.isRegularFile(json)) {
                    send(exchange, 200, "application/json", Files.readAllBytes(json));
                } else if (bytes != null && Files.isRegularFile(bytes)) {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(bytes));
                } else {
                    send(exchange, 404, null, null);
                }
            } else {
                send(exchange, 404, null, null);
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            send(exchange, 500, null, null);
        }
    }

    /** A file of the user's folder; null when the parts lead outside it. */
    private Path file(String user, String... parts) {
        Path userDir = dataDir.resolve(user).normalize();
        Path file = Paths.get(userDir.toString(), parts).normalize();
        return userDir.getParent().equals(dataDir) && file.startsWith(userDir) ? file : null;
    }

    private boolean passwordMatches(String user, String password) throws IOException {
        if (user == null || password == null) {
            return false;
        }
        Path file = file(user, "password");
        if (file == null || !Files.isRegularFile(file)) {
            return false;
        }
        String[] lines = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).split("\r?\n", 2);
        return lines[0].equals(password);
    }

    private void newSession(HttpExchange exchange, String user) {
        String id = String.format("%032x", new java.math.BigInteger(128, random));
        sessions.put(id, user);
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
    }

    private static String sessionId(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    /** Name-value pairs of a query or a form body. */
    private static Map<String, String> parse(String encoded) {
        Map<String, String> result = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] nameValue = pair.split("=", 2);
                result.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length == 2 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().add("Content-Type", type);
        }
        boolean empty = body == null || exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
