// Stand-in for the QuanoDor cape API, for tests, examples and tries: serves GET /api/cloaks/animated/{name}
// from a folder ({name}.gif, .webp or .png, the name matched without case), 404 when there is none.
// Run: java -cp target/classes capeapi.CapeApiServer FOLDER PORT
package capeapi;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;

public final class CapeApiServer {
    private static final String PREFIX = "/api/cloaks/animated/";
    private static final Map<String, String> TYPES = Map.of("gif", "image/gif", "webp", "image/webp", "png", "image/png");

    private CapeApiServer() {
    }

    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, exchange -> {
            Optional<Path> image = find(folder, exchange.getRequestURI().getPath().substring(PREFIX.length()));
            if (image.isEmpty()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = Files.readAllBytes(image.get());
                exchange.getResponseHeaders().set("Content-Type", TYPES.get(extension(image.get())));
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(bytes);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    private static Optional<Path> find(Path folder, String name) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(file -> TYPES.containsKey(extension(file)) && file.getFileName().toString()
                    .equalsIgnoreCase(name + '.' + extension(file))).findFirst();
        }
    }

    private static String extension(Path file) {
        String fileName = file.getFileName().toString();
        return fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    public static void main(String[] arguments) throws IOException {
        HttpServer server = start(Path.of(arguments[0]), Integer.parseInt(arguments[1]));
        System.out.println("Cape API stand-in: http://127.0.0.1:" + server.getAddress().getPort()
                + PREFIX + "{name} from " + Path.of(arguments[0]).toAbsolutePath());
    }
}
