/*
 * Stand-in for the picture service that New game fetches from
 * (http://images.example/img/getpng.php?q=WORD&w=SIZE). That service can't be had, so this small
 * server answers the same path with a PNG picture, SIZE by SIZE pixels, made from WORD: colours
 * derived from the word, with the word drawn over them. The game reaches it through the JVM
 * properties http.proxyHost and http.proxyPort, so it sees the absolute URL and routes by path.
 *
 * Run: java stubs/PictureService.java [port]   (port 0 picks a free one; the port is printed)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class PictureService {

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/img/getpng.php", PictureService::answer);
        server.start();
        System.out.println("port " + server.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String word = query.getOrDefault("q", "");
        int size;
        try {
            size = Integer.parseInt(query.get("w"));
        } catch (NumberFormatException e) {
            send(exchange, 400, "w must be a number of pixels".getBytes("UTF-8"));
            return;
        }
        send(exchange, 200, picture(word, size));
    }

    /** Four bands of colour from the word's hash, a disc, and the word itself. */
    private static byte[] picture(String word, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int hash = word.hashCode();
        for (int band = 0; band < 4; band++) {
            g.setColor(Color.getHSBColor(((hash >>> (band * 8)) & 0xff) / 255f, 0.6f, 0.9f - band * 0.15f));
            g.fillRect(0, band * size / 4, size, size / 4 + 1);
        }
        g.setColor(new Color(hash & 0xffffff).brighter());
        g.fillOval(size / 4, size / 4, size / 2, size / 2);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, size / 8)));
        g.drawString(word, (size - g.getFontMetrics().stringWidth(word)) / 2, size / 2 + size / 16);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "image/png" : "text/plain");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
