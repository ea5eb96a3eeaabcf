/*
 * Stand-in for the Telnolor HTTP API server, which cannot be had here. It answers the three
 * requests that TelnolorRestApiClient sends, from the accounts and vhosts of a properties file
 * (telnolor-api.properties beside this file):
 *   GET /rest/user/        with the user's own Basic credentials: 200, or 401 for a wrong password;
 *   GET /rest/user/{jid}   with the admin's Basic credentials: 200, 404 for no such user, or 401;
 *   GET /rest/vhost/       with the admin's Basic credentials: the vhosts as XML, or 401.
 * Run: java telnolor.api.TelnolorHttpApiStandIn [port [data file]], port 8080 by default.
 */
package telnolor.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

public class TelnolorHttpApiStandIn {

    public static final String DEFAULT_DATA_FILE = "stubs/telnolor/api/telnolor-api.properties";

    private final Properties data = new Properties();

    private TelnolorHttpApiStandIn(Path dataFile) throws IOException {
        try (InputStream in = Files.newInputStream(dataFile)) {
            data.load(in);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port, Path.of(args.length > 1 ? args[1] : DEFAULT_DATA_FILE));
        System.out.println("Telnolor HTTP API stand-in listening on port " + port);
    }

    public static HttpServer start(int port, Path dataFile) throws IOException {
        TelnolorHttpApiStandIn standIn = new TelnolorHttpApiStandIn(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/rest/user/", standIn::user);
        server.createContext("/rest/vhost/", standIn::vhosts);
        server.start();
        return server;
    }

    private String password(String jid) {
        return data.getProperty("user." + jid);
    }

    /** The "user:password" pair of the Basic Authorization header, or null. */
    private static String[] credentials(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? null : new String[]{pair.substring(0, colon), pair.substring(colon + 1)};
    }

    private boolean authenticated(String[] credentials) {
        return credentials != null && credentials[1].equals(password(credentials[0]));
    }

    private boolean isAdmin(HttpExchange exchange) {
        String[] credentials = credentials(exchange);
        return authenticated(credentials) && credentials[0].equals(data.getProperty("admin"));
    }

    private void user(HttpExchange exchange) throws IOException {
        String jid = exchange.getRequestURI().getPath().substring("/rest/user/".length());
        if (jid.isEmpty()) {
            reply(exchange, authenticated(credentials(exchange)) ? 200 : 401, "");
        } else if (!isAdmin(exchange)) {
            reply(exchange, 401, "");
        } else {
            reply(exchange, password(jid) != null ? 200 : 404, "");
        }
    }

    private void vhosts(HttpExchange exchange) throws IOException {
        if (!isAdmin(exchange)) {
            reply(exchange, 401, "");
            return;
        }
        StringBuilder xml = new StringBuilder("<vhosts>");
        for (String vhost : data.getProperty("vhosts").split(",")) {
            xml.append("<item><vhost>").append(vhost.trim()).append("</vhost><default-virtual-host>")
                    .append(vhost.trim().equals(data.getProperty("default-vhost"))).append("</default-virtual-host></item>");
        }
        reply(exchange, 200, xml.append("</vhosts>").toString());
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
