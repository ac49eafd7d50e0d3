// Stand-in for the maker's servers, which can't be had here: the list server
// (lists.example/appsrc/einkaufszettel/appdata/selis.php, gelis.php, get_qr.php) and the purchase check
// (devsite.example/api/tools/is_purchase_allowed.php). One HTTPS server on 127.0.0.1:443; stubs/hosts
// points those names here and the build's self-signed certificate (target/stub-server.p12) is trusted.
package server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ListServer {

    private static final String APPDATA = "/appsrc/einkaufszettel/appdata/";
    private static final Map<Integer, String> lists = new HashMap<>();
    private static HttpsServer server;

    /** Starts the server once; a copy that already holds the port (another class loader) is kept. */
    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/stub-server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException alreadyRunning) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(APPDATA + "selis.php", ListServer::saveList);
        server.createContext(APPDATA + "gelis.php", ListServer::getList);
        server.createContext(APPDATA + "get_qr.php", ListServer::getQr);
        server.createContext("/api/tools/is_purchase_allowed.php", exchange -> answer(exchange, 200, "1".getBytes()));
        server.start();
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text != null)
            for (String pair : text.split("&")) {
                String[] parts = pair.split("=", 2);
                fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        return fields;
    }

    /** Keeps the posted list under a new id and answers the id. */
    private static void saveList(HttpExchange exchange) throws IOException {
        String list = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("list");
        int id;
        synchronized (lists) {
            id = lists.size() + 1;
            lists.put(id, list);
        }
        answer(exchange, 200, String.valueOf(id).getBytes());
    }

    /** Answers a kept list: records amount||unit||name||bought, each ended by |-|. */
    private static void getList(HttpExchange exchange) throws IOException {
        Integer id = id(exchange);
        String list;
        synchronized (lists) {
            list = lists.get(id);
        }
        if (list == null) {
            answer(exchange, 404, new byte[0]);
            return;
        }
        JSONObject json = new JSONObject();
        try {
            int n = 0;
            for (String record : list.split("\\|-\\|")) {
                if (record.isEmpty())
                    continue;
                String[] fields = record.split("\\|\\|", -1);
                JSONObject item = new JSONObject();
                item.put("anzahl", fields[0]);
                item.put("einheit", fields[1]);
                item.put("artikel", fields[2]);
                item.put("gekauft", Boolean.parseBoolean(fields[3]));
                json.put(String.valueOf(++n), item);
            }
            json.put("id", id);
        } catch (Exception e) {
            throw new IOException(e);
        }
        answer(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Answers a PNG QR code of the list's share link. */
    private static void getQr(HttpExchange exchange) throws IOException {
        try {
            BitMatrix matrix = new QRCodeWriter().encode("www.lists.example/einkaufsliste/#" + id(exchange), BarcodeFormat.QR_CODE, 200, 200);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++)
                for (int y = 0; y < matrix.getHeight(); y++)
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            answer(exchange, 200, png.toByteArray());
        } catch (Exception e) {
            answer(exchange, 400, new byte[0]);
        }
    }

    private static Integer id(HttpExchange exchange) {
        try {
            return Integer.valueOf(form(exchange.getRequestURI().getRawQuery()).get("id"));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
