/*
 * Stand-in for the QA report server that the goal xmltojson uploads to; the real one can't be had
 * here. It serves that one call, POST /api/v1/qa/reportUploadByApiKey?jenkinsBuildVersion=N, checks
 * the apiSecretKey header and stores each multipart part as DIR/<N>/<part name>/<filename>.
 *
 *   java stubs/ReportServer.java PORT API_KEY DIR
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each request under the upload path goes to handle, which rejects a wrong method, key, build
 * query or boundary before reading the body. It then walks the multipart body from delimiter to
 * delimiter, decoding part headers as UTF-8 and keeping only the last element of each filename. It
 * writes every part that has both a name and a filename, and answers 200 with the stored paths.
 */
public class ReportServer {

    private static final Pattern BUILD = Pattern.compile("(?:^|&)jenkinsBuildVersion=([^&]*)");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART = Pattern.compile("name=\"([^\"]*)\"; filename=\"([^\"]*)\"");

    public static void main(final String[] args) throws IOException {
        final int port = Integer.parseInt(args[0]);
        final String apiKey = args[1];
        final Path dir = Path.of(args[2]);
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/v1/qa/reportUploadByApiKey", exchange -> {
            try {
                handle(exchange, apiKey, dir);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("QA report server stand-in on http://localhost:" + port + ", storing under " + dir);
    }

    private static void handle(final HttpExchange exchange, final String apiKey, final Path dir) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "Only POST is served");
            return;
        }
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("apiSecretKey"))) {
            reply(exchange, 401, "Invalid apiSecretKey");
            return;
        }
        final String query = exchange.getRequestURI().getRawQuery();
        final Matcher build = BUILD.matcher(query == null ? "" : query);
        final Matcher boundary = BOUNDARY.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!build.find() || !boundary.find()) {
            reply(exchange, 400, "Needs jenkinsBuildVersion and a multipart/form-data boundary");
            return;
        }
        // ISO-8859-1 maps each byte to one char, so part contents keep their bytes.
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        final String delimiter = "--" + boundary.group(1);
        final List<String> stored = new ArrayList<>();
        int start = body.indexOf(delimiter);
        while (start >= 0 && !body.startsWith("--", start + delimiter.length())) {
            final int headersEnd = body.indexOf("\r\n\r\n", start);
            final int end = headersEnd < 0 ? -1 : body.indexOf("\r\n" + delimiter, headersEnd);
            if (end < 0) {
                reply(exchange, 400, "Malformed multipart body");
                return;
            }
            final String headers = new String(body.substring(start, headersEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            final Matcher part = PART.matcher(headers);
            if (part.find()) {
                final Path file = dir.resolve(build.group(1)).resolve(part.group(1)).resolve(Path.of(part.group(2)).getFileName());
                Files.createDirectories(file.getParent());
                Files.write(file, body.substring(headersEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1));
                stored.add(file.toString());
            }
            start = end + 2;
        }
        System.out.println("Build " + build.group(1) + ": stored " + stored);
        reply(exchange, 200, "Stored " + String.join(", ", stored));
    }

    private static void reply(final HttpExchange exchange, final int status, final String message) throws IOException {
        final byte[] bytes = (message + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
