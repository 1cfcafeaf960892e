/*
 * Stand-in for the game's friend server (not rebuilt): a small HTTP server on loopback that
 * answers FriendNotification's getSnsFriend request with the name of the friend that its starter
 * gives for that user id, and an empty answer for a user it does not know.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class FriendServer {
    private static final String REQUEST = "/getSnsFriend&userid=";

    private final HttpServer server;

    public FriendServer(final Map<String, String> friendNames) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String name = path.startsWith(REQUEST) ? friendNames.get(path.substring(REQUEST.length())) : null;
                byte[] body = (name != null ? name : "").getBytes(StandardCharsets.UTF_8);
                exchange.getRequestBody().readAllBytes();
                exchange.sendResponseHeaders(path.startsWith(REQUEST) ? 200 : 404, body.length > 0 ? body.length : -1);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
    }

    /** The server's host and port, for FriendNotification's address setting. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
