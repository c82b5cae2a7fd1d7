// Stand-in for the app's conversion, feed, update and statistics server, which can't be had here.
// It listens on loopback only and does no real conversion: a download serves back what was
// uploaded for that key (several files as one zip), but the ID card upload (multifile/11) comes
// back as one image, the front above the back, and an upload with ?color=blue|red|white comes back
// with its plain background in that colour. Run by hand:
//   java stubs/server/standin/StandInServer.java PORT DIR [VERSION [APK]]
// DIR holds the feed's images; VERSION (default 1.0) and APK (default DIR/update.apk) answer the
// version check; statistics bodies are kept in memory and written under DIR/statistics/.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class StandInServer {
    /** Feed items per /contents3 answer. */
    public static final int PAGE_SIZE = 4;

    /** One uploaded file. */
    public static final class Part {
        public final String name;
        public final byte[] data;

        Part(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    /** Uploads by key, with the query of the upload URL (e.g. color=blue) and its path (e.g. multifile/11). */
    public final Map<String, List<Part>> uploads = new ConcurrentHashMap<>();
    public final Map<String, String> uploadQueries = new ConcurrentHashMap<>();
    private final Map<String, String> uploadPaths = new ConcurrentHashMap<>();
    /** Downloads served, by code. */
    public final Map<String, Integer> downloads = new ConcurrentHashMap<>();
    /** Statistics bodies in the order received. */
    public final List<byte[]> statistics = Collections.synchronizedList(new ArrayList<>());
    /** Answer of the version check. */
    public volatile String version;
    public volatile File apk;

    private final Map<String, Integer> statusAsked = new ConcurrentHashMap<>();
    private final File dir;
    private final HttpServer http;

    public StandInServer(int port, File dir, String version, File apk) throws IOException {
        this.dir = dir;
        this.version = version;
        this.apk = apk;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args[1]);
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), dir, args.length > 2 ? args[2] : "1.0",
                new File(args.length > 3 ? args[3] : new File(dir, "update.apk").getPath()));
        System.out.println("stand-in server on " + server.baseUrl() + ", folder " + dir.getAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            String first = path[0];
            if (exchange.getRequestMethod().equals("POST")) {
                byte[] body = readAll(exchange.getRequestBody());
                if (first.equals("statistics")) {
                    receiveStatistics(body);
                    send(exchange, 200, "application/json", "{\"code\":0}".getBytes(StandardCharsets.UTF_8));
                } else if (path.length == 3 && Arrays.asList("pdf2doc", "multifile", "phototocartoon").contains(first)) {
                    String key = path[2];
                    uploads.put(key, parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body));
                    String query = exchange.getRequestURI().getQuery();
                    uploadQueries.put(key, query == null ? "" : query);
                    uploadPaths.put(key, first + "/" + path[1]);
                    statusAsked.remove(key);
                    json(exchange, "{\"code\":0,\"type\":\"" + path[1] + "\",\"key\":\"" + key + "\"}");
                } else {
                    send(exchange, 404, "text/plain", new byte[0]);
                }
            } else if (first.equals("finishstatus") && path.length == 2) {
                json(exchange, status(path[1]));
            } else if (first.equals("downloadfile") && path.length == 2) {
                download(exchange, path[1]);
            } else if (first.equals("contents3") && path.length == 2) {
                json(exchange, contents(exchange, Integer.parseInt(path[1])));
            } else if (first.equals("images") && path.length == 2 && new File(dir, path[1]).isFile()) {
                send(exchange, 200, "image/" + path[1].replaceAll(".*\\.", ""), Files.readAllBytes(new File(dir, path[1]).toPath()));
            } else if (first.equals("version")) {
                json(exchange, "{\"version\":\"" + version + "\",\"url\":\"http://" + exchange.getRequestHeaders().getFirst("Host") + "/app.apk\"}");
            } else if (first.equals("app.apk") && apk.isFile()) {
                send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** "waiting" when first asked after an upload, then "success" with the download code (the key). */
    private String status(String key) {
        if (!uploads.containsKey(key)) {
            return "{\"status\":\"failed\",\"code\":\"\"}";
        }
        int asked = statusAsked.merge(key, 1, Integer::sum);
        return asked == 1 ? "{\"status\":\"waiting\",\"code\":\"\"}" : "{\"status\":\"success\",\"code\":\"" + key + "\"}";
    }

    private void download(HttpExchange exchange, String code) throws IOException {
        List<Part> parts = uploads.get(code);
        if (parts == null || parts.isEmpty()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        downloads.merge(code, 1, Integer::sum);
        String name = parts.get(0).name;
        byte[] data = parts.get(0).data;
        Matcher colour = Pattern.compile("color=(blue|red|white)").matcher(uploadQueries.get(code));
        if ("multifile/11".equals(uploadPaths.get(code))) {
            name = code + ".jpg";
            data = stacked(parts);
        } else if (colour.find()) {
            data = recoloured(name, data, colour.group(1));
        } else if (parts.size() > 1) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                for (Part part : parts) {
                    out.putNextEntry(new ZipEntry(part.name));
                    out.write(part.data);
                    out.closeEntry();
                }
            }
            name = code + ".zip";
            data = zip.toByteArray();
        }
        exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + name + "\"");
        send(exchange, 200, "application/octet-stream", data);
    }

    /** The ID card: one JPEG, the front (first part) above the back. */
    private static byte[] stacked(List<Part> parts) throws IOException {
        List<BufferedImage> sides = new ArrayList<>();
        int width = 0;
        int height = 0;
        for (Part part : parts) {
            BufferedImage side = ImageIO.read(new ByteArrayInputStream(part.data));
            sides.add(side);
            width = Math.max(width, side.getWidth());
            height += side.getHeight();
        }
        BufferedImage card = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = card.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        int top = 0;
        for (BufferedImage side : sides) {
            graphics.drawImage(side, 0, top, null);
            top += side.getHeight();
        }
        graphics.dispose();
        return encode(card, "jpg");
    }

    /** The photo with each pixel close to a corner's colour (its plain background) in the asked colour. */
    private static byte[] recoloured(String name, byte[] data, String colour) throws IOException {
        BufferedImage photo = ImageIO.read(new ByteArrayInputStream(data));
        int width = photo.getWidth();
        int height = photo.getHeight();
        String format = name.toLowerCase().endsWith(".png") ? "png" : "jpg";
        BufferedImage result = new BufferedImage(width, height, format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        int[] corners = {photo.getRGB(0, 0), photo.getRGB(width - 1, 0), photo.getRGB(0, height - 1), photo.getRGB(width - 1, height - 1)};
        int background = colour.equals("blue") ? 0xFF0000FF : colour.equals("red") ? 0xFFFF0000 : 0xFFFFFFFF;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = photo.getRGB(x, y);
                boolean plain = false;
                for (int corner : corners) {
                    plain |= Math.abs((pixel >> 16 & 0xFF) - (corner >> 16 & 0xFF)) + Math.abs((pixel >> 8 & 0xFF) - (corner >> 8 & 0xFF))
                            + Math.abs((pixel & 0xFF) - (corner & 0xFF)) < 60;
                }
                result.setRGB(x, y, plain ? background : pixel);
            }
        }
        return encode(result, format);
    }

    private static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** PAGE_SIZE items from item offset, taken round the folder's images. */
    private String contents(HttpExchange exchange, int offset) {
        String[] names = dir.list((d, n) -> n.matches("(?i).*\\.(png|jpe?g|gif|webp)"));
        names = names == null ? new String[0] : names;
        Arrays.sort(names);
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < PAGE_SIZE && names.length > 0; i++) {
            String name = names[Math.floorMod(offset + i, names.length)];
            json.append(json.length() > 1 ? "," : "").append("{\"url\":\"http://")
                    .append(exchange.getRequestHeaders().getFirst("Host")).append("/images/").append(name)
                    .append("\",\"info\":\"").append(name.replaceAll("\\.[^.]*$", "")).append("\"}");
        }
        return json.append("]").toString();
    }

    private void receiveStatistics(byte[] body) throws IOException {
        statistics.add(body);
        File folder = new File(dir, "statistics");
        if (folder.isDirectory() || folder.mkdirs()) {
            Files.write(new File(folder, System.currentTimeMillis() + "-" + statistics.size() + ".bin").toPath(), body);
        }
    }

    /** The file parts of a multipart/form-data body. */
    static List<Part> parseMultipart(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<>();
        if (contentType == null || !contentType.contains("boundary=")) {
            return parts;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int filename = headers.indexOf("filename=\"");
            if (filename >= 0) {
                String name = headers.substring(filename + 10, headers.indexOf('"', filename + 10));
                parts.add(new Part(name, Arrays.copyOfRange(body, headersEnd + 4, next - 2)));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void json(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
