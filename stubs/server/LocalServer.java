/*
 * Replacement for the app's two servers, which can't be reached here: the update server (the
 * version file and the APK, served from files it is given) and a plain stand-in for the account
 * link service (link_user.php, unlink_user.php). JDK HTTP server on 127.0.0.1; point the app at it
 * with the system property copilot.server=http://127.0.0.1:PORT.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LocalServer {
    private final HttpServer http;
    /** Link codes and the user id each one links. */
    private final Map<String, Integer> codes;
    private final Set<Integer> linked = new HashSet<>();

    public LocalServer(int port, final File versionFile, final File apkFile, Map<String, Integer> codes) throws IOException {
        this.codes = codes;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/app_update/getVersion.txt", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, Files.readAllBytes(versionFile.toPath()));
            }
        });
        http.createContext("/app_update/copilot.apk", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, Files.readAllBytes(apkFile.toPath()));
            }
        });
        http.createContext("/hooks/link_user.php", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Integer userid = LocalServer.this.codes.get(form(exchange).get("code"));
                if (userid == null) {
                    send(exchange, "{\"success\":false,\"code\":\"This code is not valid.\"}".getBytes("UTF-8"));
                } else {
                    synchronized (linked) {
                        linked.add(userid);
                    }
                    send(exchange, ("{\"success\":true,\"code\":" + userid + "}").getBytes("UTF-8"));
                }
            }
        });
        http.createContext("/hooks/unlink_user.php", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                boolean removed;
                try {
                    synchronized (linked) {
                        removed = linked.remove(Integer.valueOf(form(exchange).get("userid")));
                    }
                } catch (NumberFormatException e) {
                    removed = false;
                }
                send(exchange, (removed ? "{\"success\":true}" : "{\"success\":false,\"code\":\"Not linked.\"}").getBytes("UTF-8"));
            }
        });
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        }
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** java server.LocalServer PORT VERSION_FILE APK_FILE [CODE=USERID ...] */
    public static void main(String[] args) throws IOException {
        Map<String, Integer> codes = new HashMap<>();
        for (int i = 3; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            codes.put(pair[0], Integer.valueOf(pair[1]));
        }
        LocalServer server = new LocalServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]), codes);
        System.out.println("serving on http://127.0.0.1:" + server.getPort());
    }
}
