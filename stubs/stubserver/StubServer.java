/*
 * Stand-in for the app's own server (and, later, the other servers the app fetches from): a small
 * local HTTP server for runs and tests on this machine. It serves the files of a folder under "/",
 * and answers the app's HR interface (cmd=getPasswordComplexity) from the password rules the folder
 * holds in password-rules.properties.
 * Start it with: java -cp target/classes stubserver.StubServer <folder> [port]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class StubServer {

    private final HttpServer server;
    private final File folder;

    /** Starts serving folder on 127.0.0.1; port 0 takes a free port. */
    public StubServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serveFile);
        server.createContext("/mobile/plugin/hrm/hrminterface.jsp", this::hrmInterface);
        server.start();
    }

    /** The server's address, such as http://127.0.0.1:8080, without a trailing slash. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes());
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }

    private void hrmInterface(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        if (query == null || !Arrays.asList(query.split("&")).contains("cmd=getPasswordComplexity")) {
            send(exchange, 404, "text/plain", "unknown cmd".getBytes());
            return;
        }
        String json = "{\"result\": \"" + passwordComplexity() + "\"}";
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** The folder's password rules in words, such as 密码长度不少于8位，须包含字母、数字; "" without rules. */
    private String passwordComplexity() throws IOException {
        File file = new File(folder, "password-rules.properties");
        if (!file.isFile()) {
            return "";
        }
        Properties rules = new Properties();
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            rules.load(in);
        }
        List<String> kinds = new ArrayList<>();
        String[][] names = {{"letter", "字母"}, {"digit", "数字"}, {"symbol", "特殊字符"}};
        for (String[] kind : names) {
            if (Boolean.parseBoolean(rules.getProperty(kind[0]))) {
                kinds.add(kind[1]);
            }
        }
        String text = "密码长度不少于" + rules.getProperty("minLength", "1") + "位";
        return kinds.isEmpty() ? text : text + "，须包含" + String.join("、", kinds);
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : ".");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        StubServer stub = new StubServer(folder, port);
        System.out.println("Serving " + folder.getAbsolutePath() + " at " + stub.getUrl());
    }
}
