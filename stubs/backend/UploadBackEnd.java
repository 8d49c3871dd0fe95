// Stand-in for the back end that the plug-in uploads to, which can't be had here; JDK only.
// POST /token with JSON {refreshToken, userId} issues an access token. A POST to any other path is
// an upload: it needs "Authorization: Bearer <issued token>" and a "dedupe" header, saves the file
// parts of the multipart form in FOLDER and answers with the fields and the saved files' sizes.
// A dedupe key seen before gets its earlier answer. Run: java stubs/backend/UploadBackEnd.java PORT FOLDER
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class UploadBackEnd {
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Each stored upload's answer, by its dedupe key. */
    public final Map<String, String> answers = new ConcurrentHashMap<>();
    private final File folder;
    public final HttpServer server;

    public UploadBackEnd(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/token", this::token);
        server.createContext("/", this::upload);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new UploadBackEnd(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Back end stand-in on http://localhost:" + args[0] + ", saving in " + args[1]);
    }

    private void token(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        if (value(body, "refreshToken").isEmpty() || value(body, "userId").isEmpty()) {
            answer(exchange, 401, "{\"error\":\"refresh token refused\"}");
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        tokens.add(accessToken);
        answer(exchange, 200, "{\"accessToken\":" + quote(accessToken) + "}");
    }

    private synchronized void upload(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String dedupe = exchange.getRequestHeaders().getFirst("dedupe");
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
            answer(exchange, 401, "{\"error\":\"no valid access token\"}");
            return;
        }
        String boundary = "--" + contentType.replaceFirst(".*boundary=", "");
        if (dedupe == null || dedupe.isEmpty()
                || !contentType.startsWith("multipart/form-data") || !form.startsWith(boundary)) {
            answer(exchange, 400, "{\"error\":\"needs a dedupe header and a multipart form\"}");
            return;
        }
        if (!answers.containsKey(dedupe)) {
            StringBuilder fields = new StringBuilder(), files = new StringBuilder();
            for (String part : ("\r\n" + form).split(Pattern.quote("\r\n" + boundary))) {
                int end = part.indexOf("\r\n\r\n");
                if (end < 0)
                    continue;
                String head = part.substring(0, end), content = part.substring(end + 4);
                String name = value(head, "name"), fileName = value(head, "filename");
                if (head.contains("filename=")) {
                    File saved = new File(folder, new File(fileName).getName());
                    Files.write(saved.toPath(), content.getBytes(ISO_8859_1));
                    files.append(files.length() > 0 ? "," : "").append(quote(saved.getName())).append(':').append(saved.length());
                } else {
                    fields.append(fields.length() > 0 ? "," : "").append(quote(name)).append(':')
                            .append(quote(new String(content.getBytes(ISO_8859_1), UTF_8)));
                }
            }
            answers.put(dedupe, "{\"fields\":{" + fields + "},\"files\":{" + files + "}}");
        }
        answer(exchange, 200, answers.get(dedupe));
    }

    /** The string value of a JSON key or a header parameter: "name": "…" or name="…". */
    private static String value(String text, String name) {
        Matcher matcher = Pattern.compile("(?:^|[\\s;{,])\"?" + name + "\"?\\s*[:=]\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(text);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n") + "\"";
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
