/*
 * A plain stand-in for the score server, which can't be reached from here; not the real service.
 * Run: java stubs/GoServer.java [port] (127.0.0.1, port 8089 by default). It knows none of the
 * real paths or field names: it reads the single form field of each POST and tells the requests
 * apart by what they carry, writing one line a request to standard output.
 *   - "01" + the hex of the body block of a session it issued: a check-in, 201
 *   - longer than 514 characters and of no session it issued: a stale check-in, 404
 *   - empty: 200 with [null], no session
 *   - anything else is a game id: 200 with a JSON array holding the hex of a fresh session,
 *     laid out as SessionParser.parseSession reads it
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GoServer {

    private static final SecureRandom random = new SecureRandom();
    private static final Set<String> issuedBodies = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", GoServer::handle);
        server.start();
        System.out.println("GoServer stand-in listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
        int equals = form.indexOf('=');
        String value = URLDecoder.decode(equals < 0 ? "" : form.substring(equals + 1), StandardCharsets.UTF_8);

        if (value.length() >= 514 && value.startsWith("01") && issuedBodies.contains(value.substring(2, 514))) {
            reply(exchange, 201, "", "check-in accepted (" + value.length() + " characters)");
        } else if (value.length() > 514) {
            reply(exchange, 404, "", "stale check-in refused");
        } else if (value.isEmpty()) {
            reply(exchange, 200, "[null]", "no game id: no session");
        } else {
            byte[] session = new byte[1044];
            random.nextBytes(session);
            session[0] = 1;
            session[1041] = (byte) (1 + random.nextInt(4));
            String hex = HexFormat.of().formatHex(session);
            issuedBodies.add(hex.substring(2, 514));
            reply(exchange, 200, "[\"" + hex + "\"]", "session issued for game id " + value);
        }
    }

    private static void reply(HttpExchange exchange, int status, String body, String line) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + status + ": " + line);
        byte[] bytes = body.getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
