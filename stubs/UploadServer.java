// Stand-in for the incident upload server that BadDriverApiUploader posts to
// (https://incident-upload.example/php/api-uploadfile.php), which can't be had here.
// It serves HTTPS on port 443 of this machine's loopback address with a self-signed certificate
// that the JDK's keytool makes at each start, saves the part "file" of each multipart POST into
// the given folder under the name it came with, and answers as the uploader expects:
// {"success": true, "file": {"saved_name": ..., "file_path": ...}}, or "success": false when the
// request holds no file part. stubs/hosts points incident-upload.example at it. The app checks
// certificates, so a client trusts this one through the store whose path is printed at start.
//
//   java stubs/UploadServer.java [folder]     (as root, for port 443; folder: uploads)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UploadServer {

    private static final char[] PASSWORD = "stand-in".toCharArray();

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "uploads");
        folder.mkdirs();

        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
        server.createContext("/php/api-uploadfile.php", exchange -> {
            try {
                answer(exchange, save(exchange, folder));
            } catch (Exception e) {
                e.printStackTrace();
                answer(exchange, null);
            }
        });
        server.start();
        System.out.println("Upload stand-in listening on https://incident-upload.example:443, saving to "
                + folder.getAbsolutePath());
    }

    /** A TLS context whose key and certificate keytool makes now, valid for two days. */
    private static SSLContext selfSigned() throws Exception {
        File store = File.createTempFile("upload-stand-in", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-validity", "2",
                "-dname", "CN=incident-upload.example", "-ext", "SAN=dns:incident-upload.example",
                "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", new String(PASSWORD))
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) { keys.load(in, PASSWORD); }
        System.out.println("Certificate store (PKCS12, password " + new String(PASSWORD) + "): "
                + store.getPath());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** Saves the request's file part and returns the saved file, or null when there is none. */
    private static File save(HttpExchange exchange, File folder) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=(.+)").matcher(type);
        if (!"POST".equals(exchange.getRequestMethod()) || !boundary.find()) return null;
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);

        // Each part runs from the end of one delimiter line to the CRLF before the next one.
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int headersStart = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) return null;
            String headers = new String(body, headersStart, headersEnd - headersStart,
                    StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"file\"; filename=\"([^\"]+)\"").matcher(headers);
            if (name.find()) {
                File saved = new File(folder, new File(name.group(1)).getName());
                int contentStart = headersEnd + 4;
                Files.write(saved.toPath(), java.util.Arrays.copyOfRange(body, contentStart, next - 2));
                System.out.println("Saved " + saved.getPath());
                return saved;
            }
            at = next;
        }
        return null;
    }

    private static void answer(HttpExchange exchange, File saved) throws IOException {
        String json = saved == null
                ? "{\"success\": false, \"error\": \"no file part\"}"
                : "{\"success\": true, \"file\": {\"saved_name\": \"" + saved.getName()
                        + "\", \"file_path\": \"" + saved.getAbsolutePath() + "\"}}";
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(saved == null ? 400 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) j++;
            if (j == pattern.length) return i;
        }
        return -1;
    }
}
