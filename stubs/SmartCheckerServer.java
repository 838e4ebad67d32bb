// Stand-in for the IoT smart checker's server (the update check, package download, update event
// and scan feedback endpoints that com.pelsavio.iotsmartchecker calls). Serves on 127.0.0.1 only.
//
//   java stubs/SmartCheckerServer.java <port> [package dir]
//
// The package dir holds script packages `<version>.tar.gz` (each with a manifest.json naming its
// version), or is a folder with a manifest.json that the server packs itself. Without one it packs
// a small package of version 1.0.0. The newest package is offered to clients whose posted
// script_version is older; POSTed events and feedbacks (gzip or plain) are printed to stdout as
// one JSON line each and kept: a GET on the same path lists them.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class SmartCheckerServer {
    static final Pattern VERSION = Pattern.compile("\"(?:script_)?version\"\\s*:\\s*\"([^\"]*)\"");
    static final Map<String, List<String>> kept = new ConcurrentHashMap<>();
    static Path packageFile;
    static String packageVersion;
    static byte[] packageBytes;
    static long plainSize;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/SmartCheckerServer.java <port> [package dir]");
            System.exit(2);
        }
        loadPackage(args.length > 1 ? Paths.get(args[1]) : null);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/v1/update/check", SmartCheckerServer::check);
        server.createContext("/packages/", SmartCheckerServer::download);
        server.createContext("/api/v1/update/event", SmartCheckerServer::keep);
        server.createContext("/api/v1/report/feedback/native", SmartCheckerServer::keep);
        server.start();
        System.out.println("SmartCheckerServer on http://127.0.0.1:" + server.getAddress().getPort()
                + ", package " + packageVersion + " (" + packageFile + ")");
    }

    /** Picks the newest <version>.tar.gz of dir, or packs dir (or a made-up package) into one. */
    static void loadPackage(Path dir) throws IOException {
        if (dir != null && !Files.isRegularFile(dir.resolve("manifest.json"))) {
            try (Stream<Path> files = Files.list(dir)) {
                for (Path p : files.filter(p -> p.toString().endsWith(".tar.gz")).collect(Collectors.toList())) {
                    byte[] tar = gunzip(Files.readAllBytes(p));
                    String version = manifestVersion(tar);
                    if (version != null && (packageVersion == null || compare(version, packageVersion) > 0)) {
                        packageFile = p;
                        packageVersion = version;
                        plainSize = tar.length;
                    }
                }
            }
            if (packageFile == null) {
                throw new IOException("no <version>.tar.gz with a manifest.json in " + dir);
            }
            packageBytes = Files.readAllBytes(packageFile);
            return;
        }
        Map<String, byte[]> entries = new TreeMap<>();
        if (dir == null) {
            entries.put("manifest.json", "{\"version\":\"1.0.0\"}\n".getBytes(StandardCharsets.UTF_8));
            entries.put("scripts/hello.nse", "-- script package made by SmartCheckerServer\n".getBytes(StandardCharsets.UTF_8));
        } else {
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path p : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    entries.put(dir.relativize(p).toString().replace('\\', '/'), Files.readAllBytes(p));
                }
            }
        }
        byte[] tar = tar(entries);
        packageVersion = manifestVersion(tar);
        plainSize = tar.length;
        packageBytes = gzip(tar);
        packageFile = Files.createTempDirectory("smartchecker").resolve(packageVersion + ".tar.gz");
        Files.write(packageFile, packageBytes);
    }

    static void check(HttpExchange ex) throws IOException {
        String body = new String(readBody(ex), StandardCharsets.UTF_8);
        System.out.println("{\"path\":\"" + ex.getRequestURI().getPath() + "\",\"body\":" + body + "}");
        Matcher m = VERSION.matcher(body);
        String posted = m.find() ? m.group(1) : "";
        if (compare(posted, packageVersion) >= 0) {
            send(ex, 204, null);
            return;
        }
        String host = "http://127.0.0.1:" + ex.getLocalAddress().getPort();
        send(ex, 200, "{\"app\":{\"source\":{\"url\":\"" + host + "/packages/" + packageFile.getFileName()
                + "\",\"fp\":\"" + sha256(packageBytes) + "\",\"size\":" + packageBytes.length
                + ",\"plainSize\":" + plainSize + "}},\"manifest\":{\"version\":\"" + packageVersion + "\"}}");
    }

    static void download(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/packages/" + packageFile.getFileName())) {
            send(ex, 404, "{}");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/gzip");
        ex.sendResponseHeaders(200, packageBytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(packageBytes);
        }
    }

    /** Keeps and prints a POSTed body; a GET lists the bodies kept for the path. */
    static void keep(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        List<String> list = kept.computeIfAbsent(path, k -> new ArrayList<>());
        if (ex.getRequestMethod().equals("GET")) {
            synchronized (list) {
                send(ex, 200, "[" + String.join(",", list) + "]");
            }
            return;
        }
        String body;
        try {
            body = new String(readBody(ex), StandardCharsets.UTF_8);
        } catch (IOException e) {
            send(ex, 400, "{\"error\":\"bad gzip body\"}");
            return;
        }
        synchronized (list) {
            list.add(body.isEmpty() ? "null" : body);
        }
        System.out.println("{\"path\":\"" + path + "\",\"body\":" + (body.isEmpty() ? "null" : body) + "}");
        send(ex, 200, "{}");
    }

    static byte[] readBody(HttpExchange ex) throws IOException {
        byte[] data = ex.getRequestBody().readAllBytes();
        String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
        return "gzip".equalsIgnoreCase(encoding) && data.length > 0 ? gunzip(data) : data;
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(code, -1);
            ex.close();
            return;
        }
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    /** Compares dotted versions number by number; a part that is no number counts as 0. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Long.compare(number(x, i), number(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    static long number(String[] parts, int i) {
        try {
            return i < parts.length ? Long.parseLong(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A ustar archive of the entries (path → content). */
    static byte[] tar(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            if (e.getKey().getBytes(StandardCharsets.UTF_8).length > 99) {
                throw new IOException("path too long for the archive: " + e.getKey());
            }
            byte[] h = new byte[512];
            put(h, 0, e.getKey());
            put(h, 100, "0000644");
            put(h, 108, "0000000");
            put(h, 116, "0000000");
            put(h, 124, String.format("%011o", e.getValue().length));
            put(h, 136, String.format("%011o", System.currentTimeMillis() / 1000));
            put(h, 148, "        ");
            h[156] = '0';
            put(h, 257, "ustar");
            put(h, 263, "00");
            int sum = 0;
            for (byte b : h) {
                sum += b & 0xff;
            }
            put(h, 148, String.format("%06o", sum));
            h[154] = 0;
            h[155] = ' ';
            out.writeBytes(h);
            out.writeBytes(e.getValue());
            out.writeBytes(new byte[(512 - e.getValue().length % 512) % 512]);
        }
        out.writeBytes(new byte[1024]);
        return out.toByteArray();
    }

    static void put(byte[] h, int at, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, h, at, b.length);
    }

    /** The version in the archive's manifest.json, or null. */
    static String manifestVersion(byte[] tar) {
        for (int at = 0; at + 512 <= tar.length && tar[at] != 0; ) {
            String name = new String(tar, at, 100, StandardCharsets.UTF_8).replaceAll("\0.*", "");
            int size = Integer.parseInt(new String(tar, at + 124, 12, StandardCharsets.US_ASCII).replaceAll("[\0 ]", "").trim(), 8);
            if (name.equals("manifest.json") || name.equals("./manifest.json")) {
                Matcher m = VERSION.matcher(new String(tar, at + 512, size, StandardCharsets.UTF_8));
                return m.find() ? m.group(1) : null;
            }
            at += 512 + (size + 511) / 512 * 512;
        }
        return null;
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }

    static byte[] gunzip(byte[] data) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
