// Stand-in for the portal http://portal.example, which can't be had here; test code, not the app's.
// On 127.0.0.1 it serves /login/GetToken (the session's token string: the one in the query if it
// issued it, else a new one that it keeps) and /app/version (newest versionCode, then its APK address).
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PortalStub {

    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public PortalStub(int versionCode, String apkUrl) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/login/GetToken", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String token = query != null && tokens.contains(query) ? query : "token=" + UUID.randomUUID();
            tokens.add(token);
            answer(exchange, token);
        });
        server.createContext("/app/version", exchange -> answer(exchange, versionCode + "\n" + apkUrl));
        server.start();
    }

    // the app's requests for http://portal.example reach this stand-in through the JVM's proxy settings
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
