/*
 * Stand-in for the radio stations and for the Last.fm API, for tests and the start example; not
 * part of the app. Run it from the project's root: java stubs/RadioServer.java [port] (8000 by
 * default, 0 for a free one); it prints the port it listens on, on loopback only.
 *
 * From stubs/data it serves:
 * - /NAME for each NAME.titles: an ICY stream of audio.wav's bytes at 8000 bytes a second, closing
 *   at the file's end. Asked with "Icy-MetaData: 1", and with titles in NAME.titles (one
 *   "Artist - Title" a line, each over an equal part of the file), a StreamTitle block follows
 *   every icy-metaint bytes of audio.
 * - playlist files (.pls, .m3u) as they are.
 * - /2.0/?method=track.getInfo, as Last.fm's API at ws.audioscrobbler.com: the track's
 *   album images from covers.tsv (artist, title, then the small, medium, large and extralarge
 *   image URLs), as Last.fm's JSON; error 6 for a track it doesn't know, error 10 without api_key.
 * - 404 for anything else.
 * It answers requests sent to it as an HTTP proxy (http.proxyHost and http.proxyPort) the same
 * way, by their path, so the app's URLs stay as they are.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class RadioServer {

    static final Path DATA = Path.of("stubs", "data");
    static final int BYTES_PER_SECOND = 8000;
    static final int META_INTERVAL = 1000;
    static final String[] IMAGE_SIZES = {"small", "medium", "large", "extralarge"};

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                args.length > 0 ? Integer.parseInt(args[0]) : 8000), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", RadioServer::handle);
        server.start();
        System.out.println("RadioServer listening on port " + server.getAddress().getPort());
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.equals("/2.0/")) {
                trackInfo(exchange);
            } else if (!name.isEmpty() && Files.isRegularFile(DATA.resolve(name + ".titles"))) {
                stream(exchange, Files.readAllLines(DATA.resolve(name + ".titles")));
            } else if ((name.endsWith(".pls") || name.endsWith(".m3u")) && Files.isRegularFile(DATA.resolve(name))) {
                send(exchange, 200, "audio/x-scpls", Files.readString(DATA.resolve(name)));
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } catch (IOException e) {
            // The player hung up: a stopped or released stream.
        } finally {
            exchange.close();
        }
    }

    static void stream(HttpExchange exchange, List<String> titles) throws IOException {
        byte[] audio = Files.readAllBytes(DATA.resolve("audio.wav"));
        boolean withMetadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData")) && !titles.isEmpty();
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        if (withMetadata) {
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INTERVAL));
        }
        exchange.sendResponseHeaders(200, 0);
        OutputStream output = exchange.getResponseBody();
        int chunk = BYTES_PER_SECOND / 10;
        for (int position = 0; position < audio.length; ) {
            int size = Math.min(chunk, audio.length - position);
            if (withMetadata) {
                size = Math.min(size, META_INTERVAL - position % META_INTERVAL);
            }
            output.write(audio, position, size);
            position += size;
            if (withMetadata && position % META_INTERVAL == 0) {
                String title = titles.get((int) ((long) (position - 1) * titles.size() / audio.length));
                output.write(metadataBlock("StreamTitle='" + title + "';"));
            }
            output.flush();
            sleep(size * 1000L / BYTES_PER_SECOND);
        }
    }

    /**
     * One length byte (in 16s), then the text padded with zeros to that length.
     */
    static byte[] metadataBlock(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int blocks = (bytes.length + 15) / 16;
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(bytes, 0, block, 1, bytes.length);
        return block;
    }

    static void trackInfo(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) {
                query.put(pair.substring(0, split), URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
            }
        }
        if (!"track.getInfo".equals(query.get("method"))) {
            send(exchange, 400, "application/json", error(3, "Invalid Method - No method with that name in this package"));
            return;
        }
        if (query.getOrDefault("api_key", "").isEmpty()) {
            send(exchange, 403, "application/json", error(10, "Invalid API key - You must be granted a valid key by last.fm"));
            return;
        }
        for (String line : Files.readAllLines(DATA.resolve("covers.tsv"))) {
            String[] fields = line.split("\t", -1);
            if (fields[0].equalsIgnoreCase(query.get("artist")) && fields[1].equalsIgnoreCase(query.get("track"))) {
                StringBuilder images = new StringBuilder();
                for (int i = 0; i < IMAGE_SIZES.length; i++) {
                    images.append(i == 0 ? "" : ",").append("{\"#text\":\"").append(fields[2 + i])
                            .append("\",\"size\":\"").append(IMAGE_SIZES[i]).append("\"}");
                }
                // Only the name, the artist and the album images are returned. Last.fm's
                // track.getInfo answer also carries other fields, such as url, listeners and
                // playcount.
                send(exchange, 200, "application/json", "{\"track\":{\"name\":\"" + fields[1] + "\",\"artist\":{\"name\":\""
                        + fields[0] + "\"},\"album\":{\"artist\":\"" + fields[0] + "\",\"image\":[" + images + "]}}}");
                return;
            }
        }
        send(exchange, 404, "application/json", error(6, "Track not found"));
    }

    static String error(int code, String message) {
        return "{\"error\":" + code + ",\"message\":\"" + message + "\"}";
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
