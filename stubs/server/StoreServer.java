/*
 * Stand-in for the app's server, which cannot be had here: a small HTTP server for this machine
 * (127.0.0.1) that serves /app_manga/ from a folder. Start it with
 *   java stubs/server/StoreServer.java PORT DIR
 * or in-process from the tests.
 * - user_coin_setting.php?app_key=K&setting_coin=N registers an unknown key with N and replies K's balance.
 * - user_coin_use.php?app_key=K&coin=N takes N off K's balance (not below 0) and replies the balance.
 * Balances live in DIR/coins.properties (read at start, written on change); the server grants none.
 * Any other path is the file of that name in DIR (book info JSON, page images, pages), or 404.
 * Text (.json, .php, .html, .txt) is sent as UTF-8 and says so, as the app's server does.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class StoreServer {

    private static final String ROOT = "/app_manga/";

    private final HttpServer server;
    private final Path dir;
    private final Path coinFile;
    private final Properties coins = new Properties();

    public static void main(String[] args) throws IOException {
        StoreServer server = new StoreServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("serving " + args[1] + " at http://127.0.0.1:" + server.getPort() + ROOT);
    }

    public StoreServer(int port, Path dir) throws IOException {
        this.dir = dir.toAbsolutePath().normalize();
        coinFile = this.dir.resolve("coins.properties");
        if (Files.exists(coinFile)) {
            try (Reader reader = Files.newBufferedReader(coinFile, StandardCharsets.UTF_8)) {
                coins.load(reader);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(ROOT, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(ROOT.length());
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        int status = 200;
        byte[] body;
        if (name.equals("user_coin_setting.php")) {
            body = setting(query.getOrDefault("app_key", ""), number(query.get("setting_coin"))).getBytes(StandardCharsets.UTF_8);
        } else if (name.equals("user_coin_use.php")) {
            body = use(query.getOrDefault("app_key", ""), number(query.get("coin"))).getBytes(StandardCharsets.UTF_8);
        } else {
            Path file = dir.resolve(name).normalize();
            if (file.startsWith(dir) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            } else {
                status = 404;
                body = ("no such file: " + name).getBytes(StandardCharsets.UTF_8);
            }
        }
        if (name.matches(".*\\.(json|php|html|txt)")) {
            String type = name.endsWith(".json") ? "application/json" : name.endsWith(".txt") ? "text/plain" : "text/html";
            exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String setting(String appKey, int coin) throws IOException {
        if (!coins.containsKey(appKey)) {
            coins.setProperty(appKey, String.valueOf(coin));
            save();
        }
        return coins.getProperty(appKey);
    }

    private synchronized String use(String appKey, int coin) throws IOException {
        int left = Math.max(0, number(coins.getProperty(appKey)) - coin);
        coins.setProperty(appKey, String.valueOf(left));
        save();
        return String.valueOf(left);
    }

    private void save() throws IOException {
        try (Writer writer = Files.newBufferedWriter(coinFile, StandardCharsets.UTF_8)) {
            coins.store(writer, "coin balances by app key");
        }
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }
}
