/*
 * Stand-in for Network Care's servers, for tests and tries on this machine only.
 * It answers the portal and service calls (https://portal.example, https://service.example,
 * port 443, TLS 1.2 with the RSA key in server.p12) and the promo pages (http://www.promo.example,
 * port 80) from the accounts, circuits, iAlert numbers and histories in data.txt; the lines that
 * accounts add and the devices that register are kept in memory while it runs.
 * Run: java stubs/StubServer.java stubs   (the names reach it through stubs/hosts).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final Map<String, String> apps = new HashMap<>();
    static final Map<String, String[]> cpms = new HashMap<>();
    static final Map<String, List<String[]>> circuits = new HashMap<>();
    static final Map<String, List<String>> ialerts = new HashMap<>();
    static final Map<String, List<String[]>> histories = new HashMap<>();
    /** per app account: LINE-IALERTNO -> label, in the order added */
    static final Map<String, Map<String, String>> lines = new HashMap<>();
    static final Set<String> devices = new HashSet<>();

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 0 ? args[0] : "stubs");
        for (String row : Files.readAllLines(dir.resolve("data.txt"))) {
            if (row.isBlank() || row.startsWith("#")) continue;
            String[] f = row.split("\\|");
            switch (f[0]) {
                case "app": apps.put(f[1], f[2]); break;
                case "cpm": cpms.put(f[1], f); break;
                case "circuit": circuits.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f); break;
                case "ialert": ialerts.put(f[1], List.of(f[2].split(","))); break;
                case "history": histories.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f); break;
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(dir.resolve("server.p12").toFile()), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLSv1.2");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                params.setProtocols(new String[] {"TLSv1.2"});
            }
        });
        https.createContext("/", StubServer::service);
        https.setExecutor(Executors.newCachedThreadPool());
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        http.createContext("/", StubServer::promo);
        http.setExecutor(Executors.newCachedThreadPool());
        https.start();
        http.start();
        System.out.println("stand-in servers listening on 127.0.0.1:443 and :80");
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void json(HttpExchange ex, String body) throws java.io.IOException {
        send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\');
            b.append(c);
        }
        return b.append('"').toString();
    }

    static boolean has(Map<String, String> q, String... keys) {
        for (String k : keys) {
            String v = q.get(k);
            if (v == null || v.isEmpty() || v.equals("null")) return false;
        }
        return true;
    }

    static synchronized void service(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex);
        String user = q.get("username"), pw = q.get("password");
        boolean appOk = user != null && pw != null && pw.equals(apps.get(user));
        String[] cpm = user == null ? null : cpms.get(user);
        boolean cpmOk = cpm != null && cpm[2].equals(pw);
        Map<String, String> mine = appOk ? lines.computeIfAbsent(user, k -> new LinkedHashMap<>()) : null;
        switch (path) {
            case "/whnma/s/app_login.jsp":
                json(ex, !has(q, "username", "password", "udid") ? "{\"status\":-1}" : "{\"status\":" + (appOk ? 0 : 1) + "}");
                return;
            case "/whnma/s/cpm_circuit.jsp": {
                if (!has(q, "username", "password")) { json(ex, "{\"status\":-1}"); return; }
                if (!cpmOk) { json(ex, "{\"status\":1}"); return; }
                StringBuilder b = new StringBuilder("{\"status\":0,\"passwordExpire\":" + cpm[3] + ",\"circuits\":[");
                for (String[] c : circuits.getOrDefault(user, List.of())) {
                    if (b.charAt(b.length() - 1) == '}') b.append(',');
                    b.append("{\"name\":").append(str(c[2])).append(",\"llId\":").append(str(c[3]))
                        .append(",\"objectId\":").append(str(c[4])).append(",\"health\":").append(c[5])
                        .append(",\"objectTypeId\":").append(c[6]).append('}');
                }
                json(ex, b.append("]}").toString());
                return;
            }
            case "/whnma/s/cpm_chart.jsp": {
                String[] circuit = null;
                for (String[] c : cpmOk ? circuits.getOrDefault(user, List.of()) : List.<String[]>of()) {
                    if (c[3].equals(q.get("llId")) && c[4].equals(q.get("objectId"))) circuit = c;
                }
                if (circuit == null) { send(ex, 403, "application/json", "{\"status\":1}".getBytes()); return; }
                send(ex, 200, "image/png", chart(circuit["2".equals(q.get("period")) ? 8 : 7].split(" ")));
                return;
            }
            case "/whnma/s/crms_line_list.jsp": {
                if (!appOk) { json(ex, "{\"status\":1}"); return; }
                if (mine.isEmpty()) { json(ex, "{\"status\":11,\"circuits\":[]}"); return; }
                StringBuilder b = new StringBuilder("{\"status\":0,\"circuits\":[");
                for (Map.Entry<String, String> e : mine.entrySet()) {
                    if (b.charAt(b.length() - 1) == '}') b.append(',');
                    b.append("{\"llId\":").append(str(e.getKey())).append(",\"label\":").append(str(e.getValue())).append('}');
                }
                json(ex, b.append("]}").toString());
                return;
            }
            case "/whnma/s/crms_line_history.jsp": {
                if (!appOk) { json(ex, "{\"status\":1}"); return; }
                if (mine.isEmpty()) { json(ex, "{\"status\":11,\"circuits\":{}}"); return; }
                StringBuilder b = new StringBuilder("{\"status\":0,\"circuits\":{");
                for (String llId : mine.keySet()) {
                    if (b.charAt(b.length() - 1) == ']') b.append(',');
                    b.append(str(llId)).append(":[");
                    for (String[] h : histories.getOrDefault(llId, List.of())) {
                        if (b.charAt(b.length() - 1) == '}') b.append(',');
                        b.append("{\"datetime\":").append(str(h[2])).append(",\"message\":").append(str(h[3])).append('}');
                    }
                    b.append(']');
                }
                json(ex, b.append("}}").toString());
                return;
            }
            case "/whnma/s/crms_line_add.jsp": {
                if (!appOk) { json(ex, "{\"status\":1}"); return; }
                String line = q.get("llId"), crmsno = q.get("crmsno");
                if (!ialerts.getOrDefault(crmsno, List.of()).contains(line)) { json(ex, "{\"status\":18}"); return; }
                String key = line + "-" + crmsno;
                if (mine.containsKey(key) && !"true".equals(q.get("update"))) { json(ex, "{\"status\":19}"); return; }
                mine.put(key, q.getOrDefault("label", ""));
                json(ex, "{\"status\":0}");
                return;
            }
            case "/whnma/s/crms_line_remove.jsp":
                if (!appOk) { json(ex, "{\"status\":1}"); return; }
                json(ex, "{\"status\":" + (mine.remove(q.get("llId") + "-" + q.get("crmsno")) != null ? 0 : 18) + "}");
                return;
            case "/nmins/s/whnma/register_device.jsp":
                if (!has(q, "appid", "devid", "regid", "platform")) { json(ex, "{\"status\":-1}"); return; }
                devices.add(q.get("appid") + "|" + q.get("devid") + "|" + q.get("platform"));
                json(ex, "{\"status\":0}");
                return;
            case "/nmins/s/whnma/remove_device.jsp":
                json(ex, "{\"status\":" + (devices.remove(q.get("appid") + "|" + q.get("devid") + "|" + q.get("platform")) ? 0 : 1) + "}");
                return;
            case "/nmins/s/whnma/receive_ack.jsp":
                if (!has(q, "appid", "devid", "platform")) { json(ex, "{\"status\":-1}"); return; }
                json(ex, "{\"status\":0}");
                return;
            default:
                send(ex, 404, "text/plain", "not found".getBytes());
        }
    }

    /** Bars of the period's utilisation, 0 to 100 %, one a slot, coloured by load. */
    static byte[] chart(String[] values) throws java.io.IOException {
        BufferedImage img = new BufferedImage(480, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 480, 240);
        g.setColor(Color.DARK_GRAY);
        g.drawLine(20, 220, 470, 220);
        g.drawLine(20, 20, 20, 220);
        int w = 450 / values.length;
        for (int i = 0; i < values.length; i++) {
            int v = Integer.parseInt(values[i]);
            g.setColor(v >= 60 ? Color.RED : v >= 30 ? Color.ORANGE : new Color(0, 150, 0));
            g.fillRect(22 + i * w, 220 - v * 2, w - 2, v * 2);
        }
        g.dispose();
        return png(img);
    }

    static byte[] png(BufferedImage img) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static final Color[] BANNERS = {Color.RED, Color.ORANGE, new Color(0, 150, 0), Color.BLUE, Color.MAGENTA};

    /** The promo site: /link/en|zh/iPhone_BannerN.html, each linking an offer around its image. */
    static void promo(HttpExchange ex) throws java.io.IOException {
        String path = URI.create(ex.getRequestURI().getPath()).normalize().getPath();
        java.util.regex.Matcher page = java.util.regex.Pattern.compile("/link/(en|zh)/iPhone_Banner([1-5])\\.html").matcher(path);
        java.util.regex.Matcher image = java.util.regex.Pattern.compile("/link/images/banner_(en|zh)_([1-5])\\.png").matcher(path);
        if (page.matches()) {
            String n = page.group(2), lang = page.group(1);
            String html = "<html><body><a href=\"http://www.promo.example/link/" + lang + "/offer" + n + ".html\">"
                + "<img src=\"../images/banner_" + lang + "_" + n + ".png\"></a></body></html>";
            send(ex, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
        } else if (image.matches()) {
            BufferedImage img = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            Color c = BANNERS[Integer.parseInt(image.group(2)) - 1];
            g.setColor(image.group(1).equals("zh") ? c.darker() : c);
            g.fillRect(0, 0, 320, 50);
            g.dispose();
            send(ex, 200, "image/png", png(img));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes());
        }
    }
}
