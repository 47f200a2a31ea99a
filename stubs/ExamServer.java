// Stand-in for the exam server's PHP upload endpoint, which can't be had here: not the real server.
// Run with the JDK alone: java stubs/ExamServer.java <folder>
// Listens on 127.0.0.1:8022 at /public_api/upload/upload.php, reads the multipart form that
// UploadFileController sends, stores the file part under <folder>/<student_id>/<exam_id>/<folderName>/<fileName>
// and answers upload_success; a request without a file part gets an error text.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes the body as ISO-8859-1 so string offsets equal byte offsets, splits it on the
 * quote-stripped boundary, keeps the part named file as raw bytes and decodes the others by their
 * charset or UTF-8. Every reply, errors included, goes out as status 200 plain text.
 */
public class ExamServer {
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern CHARSET = Pattern.compile("charset=([^;\\s]+)", Pattern.CASE_INSENSITIVE);

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8022), 0);
        server.createContext("/public_api/upload/upload.php", exchange -> {
            try {
                answer(exchange, upload(exchange, folder));
            } catch (Exception e) {
                answer(exchange, "upload_error: " + e);
            }
        });
        server.start();
        System.out.println("exam server stand-in listening on 127.0.0.1:8022, storing in " + folder.toAbsolutePath());
    }

    private static String upload(HttpExchange exchange, Path folder) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            return "upload_error: not a multipart form";
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String latin = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + contentType.substring(at + 9).replace("\"", "");
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        for (int start = latin.indexOf(delimiter); ; ) {
            int headersStart = start + delimiter.length() + 2;
            int next = latin.indexOf("\r\n" + delimiter, headersStart);
            if (latin.startsWith("--", start + delimiter.length()) || next < 0) {
                break;
            }
            int headersEnd = latin.indexOf("\r\n\r\n", headersStart);
            String headers = latin.substring(headersStart, headersEnd);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
            Matcher name = NAME.matcher(headers);
            Matcher charset = CHARSET.matcher(headers);
            String field = name.find() ? name.group(1) : "";
            if (field.equals("file")) {
                file = content;
            } else {
                fields.put(field, new String(content, charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8));
            }
            start = next + 2;
        }
        if (file == null) {
            return "upload_error: no file part";
        }
        Path target = folder.resolve(fields.get("student_id")).resolve(fields.get("exam_id"))
                .resolve(fields.get("folderName").replace('\\', '/')).resolve(fields.get("fileName"));
        Files.createDirectories(target.getParent());
        Files.write(target, file);
        System.out.println("stored " + target);
        return "upload_success";
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
