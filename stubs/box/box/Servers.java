/*
 * STAND-IN for huibo's content server (api.provider.example) and the vendor's auth server (auth.vendor.example),
 * which can't be had here. One com.sun.net.httpserver handler on this machine answers both: the content server over
 * HTTP, the auth server over HTTPS only, with the certificate for auth.vendor.example that the build makes in
 * target/box-tls.p12 (the test JVM trusts it, see pom.xml). The app keeps its fixed URLs and reaches the servers
 * through the JVM's proxy settings, set by use(): http.proxyHost/Port to the HTTP server, https.proxyHost/Port to
 * a tunnel that answers CONNECT and passes the bytes on to the HTTPS server.
 * Everything it answers is made from a data file (stubs/data/huibo.txt, or -Dhuibo.data=<file>):
 *   /api/huibo/huibo.php          the channels (<m label list_src>)
 *   /api/huibo/list.php?ch&date   a channel's programmes of a date, the seven dates ending today, the base URLs
 *   /api/huibo/play.php?id        a programme's playlist in segments of the data's length (none: no recording)
 *   /api/huibo/seg.php?id&n       a segment: its length in ms stands for the stream the box's decoder reads
 *   /auth.php?pn&oemid&ver&mac    the version offered and the splash picture's push number
 *   /files/<name>                 the picture and the APK that the data names
 */
package box;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Servers {
    static final String CONTENT = "http://api.provider.example/api/huibo/";
    static final String AUTH = "https://auth.vendor.example/";
    private static final DateTimeFormatter VAL = DateTimeFormatter.BASIC_ISO_DATE;

    private static HttpServer server;
    private static ServerSocket tunnel;
    private static volatile Data data;
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private static volatile int busy;
    private static volatile long lastDone;

    /** What the data file holds. */
    static class Data {
        Path dir;
        int segmentMs;
        List<String> channels = new ArrayList<>();
        List<List<String[]>> programmes = new ArrayList<>(); // per channel: {time, title, minutes}
        String[] version; // {package, version, APK file, tip}
        String[] loadpic; // {push, picture file}
    }

    /** Starts the servers once, loads the data file and points the JVM's HTTP and HTTPS proxies at them. */
    public static synchronized void use(Path dataFile) throws Exception {
        data = read(dataFile);
        requests.clear();
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", Servers::handle);
            server.start();
            HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
            tls.createContext("/", Servers::handle);
            tls.start();
            tunnel = new ServerSocket(0, 50, tls.getAddress().getAddress());
            Thread t = new Thread(() -> tunnel(tls.getAddress().getPort()), "box-tunnel");
            t.setDaemon(true);
            t.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
    }

    /** The key and certificate of auth.vendor.example that the build made (pom.xml, keytool). */
    private static SSLContext tlsContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** The HTTPS proxy: takes each CONNECT request's head, answers it and joins the client to the HTTPS server. */
    private static void tunnel(int tlsPort) {
        while (true) {
            try {
                Socket client = tunnel.accept();
                InputStream in = client.getInputStream();
                for (int last = 0, c; last != 0x0d0a0d0a && (c = in.read()) != -1; ) {
                    last = last << 8 | c;
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Socket tls = new Socket(tunnel.getInetAddress(), tlsPort);
                pipe(client, tls);
                pipe(tls, client);
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        Thread t = new Thread(() -> {
            try (Socket a = from; Socket b = to) {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException e) {
                // the connection ended
            }
        }, "box-tunnel");
        t.setDaemon(true);
        t.start();
    }

    public static Path defaultData() {
        return Paths.get(System.getProperty("huibo.data", "stubs/data/huibo.txt"));
    }

    /** The URLs asked for since the data was loaded. */
    public static List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** True when no request is open and none ended in the last ms milliseconds. */
    static boolean quiet(long ms) {
        return busy == 0 && System.currentTimeMillis() - lastDone > ms;
    }

    static Data read(Path file) throws IOException {
        Data d = new Data();
        d.dir = file.toAbsolutePath().getParent();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", line.startsWith("version|") ? 5 : -1);
            switch (f[0]) {
                case "segment": d.segmentMs = Integer.parseInt(f[1]) * 1000; break;
                case "channel": d.channels.add(f[1]); d.programmes.add(new ArrayList<>()); break;
                case "programme": d.programmes.get(d.programmes.size() - 1).add(new String[] {f[1], f[2], f[3]}); break;
                case "version": d.version = new String[] {f[1], f[2], f[3], f[4]}; break;
                case "loadpic": d.loadpic = new String[] {f[1], f[2]}; break;
                default: throw new IOException("unknown line in " + file + ": " + line);
            }
        }
        return d;
    }

    private static void handle(HttpExchange ex) throws IOException {
        busy++;
        try {
            URI uri = ex.getRequestURI();
            boolean tls = ex instanceof HttpsExchange;
            String host = tls ? ex.getRequestHeaders().getFirst("Host") : uri.getHost() == null ? "" : uri.getHost();
            String url = tls ? "https://" + host + uri : uri.toString();
            requests.add(url);
            Map<String, String> q = query(uri.getRawQuery());
            String path = uri.getPath();
            Data d = data;
            Object body = null;
            if (!tls && host.equals("api.provider.example")) {
                switch (path) {
                    case "/api/huibo/huibo.php": body = channels(d); break;
                    case "/api/huibo/list.php": body = programmes(d, q.get("ch"), q.get("date")); break;
                    case "/api/huibo/play.php": body = playlist(d, q.get("id")); break;
                    case "/api/huibo/seg.php": body = segment(d, q.get("id"), q.get("n")); break;
                    default: break;
                }
            } else if (tls && host.equals("auth.vendor.example")) {
                if (path.equals("/auth.php") && q.get("pn") != null) {
                    body = auth(d);
                } else if (path.startsWith("/files/")) {
                    body = file(d, path.substring("/files/".length()));
                }
            }
            byte[] bytes = body instanceof byte[] ? (byte[]) body
                    : body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            lastDone = System.currentTimeMillis();
            busy--;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /** The seven dates ending today, today first. */
    static List<LocalDate> dates() {
        List<LocalDate> dates = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            dates.add(LocalDate.now().minusDays(i));
        }
        return dates;
    }

    /** True when val ("20261210") is one of the seven dates. */
    private static boolean listed(String val) {
        return dates().stream().anyMatch(day -> day.format(VAL).equals(val));
    }

    private static String channels(Data d) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<huibo>\n");
        for (int ch = 0; ch < d.channels.size(); ch++) {
            s.append("<m label=\"").append(xml(d.channels.get(ch))).append("\" list_src=\"")
                    .append(xml(CONTENT + "list.php?ch=" + ch + "&date=" + LocalDate.now().format(VAL))).append("\"/>\n");
        }
        return s.append("</huibo>\n").toString();
    }

    private static Integer channel(Data d, String ch) {
        try {
            int i = Integer.parseInt(ch);
            return i >= 0 && i < d.channels.size() ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String programmes(Data d, String ch, String date) {
        Integer c = channel(d, ch);
        if (c == null || !listed(date)) {
            return null;
        }
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<content>\n<datelist cur=\"")
                .append(LocalDate.now().format(VAL)).append("\">\n");
        for (LocalDate day : dates()) {
            s.append("<date name=\"").append(day.getMonthValue()).append("月").append(day.getDayOfMonth())
                    .append("日\" val=\"").append(day.format(VAL)).append("\"/>\n");
        }
        s.append("</datelist>\n<date_base_url>").append(xml(CONTENT + "list.php?ch=" + c + "&date="))
                .append("</date_base_url>\n<play_base_url>").append(xml(CONTENT + "play.php?id="))
                .append("</play_base_url>\n");
        List<String[]> day = d.programmes.get(c);
        for (int p = 0; p < day.size(); p++) {
            s.append("<huibo title=\"").append(xml(day.get(p)[1])).append("\" time=\"").append(day.get(p)[0])
                    .append("\" src=\"").append(c + "-" + date + "-" + p).append("\"/>\n");
        }
        return s.append("</content>\n").toString();
    }

    /** The programme's length in ms from its id "channel-date-index", or null when there is no such programme. */
    private static Integer length(Data d, String id) {
        String[] f = id == null ? new String[0] : id.split("-");
        Integer c = f.length == 3 ? channel(d, f[0]) : null;
        if (c == null || !listed(f[1])) {
            return null;
        }
        try {
            return Integer.parseInt(d.programmes.get(c).get(Integer.parseInt(f[2]))[2]) * 60000;
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    private static String playlist(Data d, String id) {
        Integer length = length(d, id);
        if (length == null) {
            return null;
        }
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<playlist duration=\"")
                .append(length).append("\">\n");
        for (int n = 0; n * d.segmentMs < length; n++) {
            s.append("<segment src=\"").append(xml(CONTENT + "seg.php?id=" + id + "&n=" + n)).append("\" duration=\"")
                    .append(Math.min(d.segmentMs, length - n * d.segmentMs)).append("\"/>\n");
        }
        return s.append("</playlist>\n").toString();
    }

    private static String segment(Data d, String id, String n) {
        Integer length = length(d, id);
        try {
            int start = Integer.parseInt(n) * d.segmentMs;
            return length == null || start < 0 || start >= length ? null
                    : String.valueOf(Math.min(d.segmentMs, length - start));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String auth(Data d) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<auth>\n");
        if (d.version != null) {
            s.append("<version pn=\"").append(xml(d.version[0])).append('"');
            if (!d.version[3].isEmpty()) {
                s.append(" tip=\"").append(xml(d.version[3])).append('"');
            }
            s.append('>').append(xml(d.version[1])).append("</version>\n<url>")
                    .append(xml(AUTH + "files/" + d.version[2])).append("</url>\n");
        }
        if (d.loadpic != null) {
            s.append("<loadpic push=\"").append(d.loadpic[0]).append("\">")
                    .append(xml(AUTH + "files/" + d.loadpic[1])).append("</loadpic>\n");
        }
        return s.append("</auth>\n").toString();
    }

    private static byte[] file(Data d, String name) throws IOException {
        boolean named = (d.version != null && d.version[2].equals(name)) || (d.loadpic != null && d.loadpic[1].equals(name));
        return named ? Files.readAllBytes(d.dir.resolve(name)) : null;
    }
}
