// Stand-in for the download mirror that the app reads, which can't be reached here. It serves FOLDER
// on 127.0.0.1:PORT as the mirror does: a folder answers an HTML index with one link an entry, newest
// (highest name) first; a file answers its bytes; anything else 404. It takes the absolute-URL request
// lines that Java sends to an HTTP proxy, so the app reaches it through -Dhttp.proxyHost=127.0.0.1
// -Dhttp.proxyPort=PORT with its mirror URL unchanged.
// Start: java stubs/mirror/mirror/MirrorServer.java FOLDER PORT
package mirror;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

public class MirrorServer {

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(folder, exchange));
        server.start();
        return server;
    }

    private static void serve(File folder, HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        byte[] body;
        if (!file.exists()) {
            body = "Not found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
        } else if (file.isDirectory()) {
            StringBuilder page = new StringBuilder("<html><body>\n");
            File[] entries = file.listFiles();
            Arrays.sort(entries, Comparator.comparing(File::getName).reversed());
            for (File entry : entries) {
                String name = entry.getName() + (entry.isDirectory() ? "/" : "");
                page.append("<a href=\"").append(name).append("\">").append(name).append("</a><br>\n");
            }
            body = page.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
        } else {
            body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Mirror stand-in serving " + args[0] + " on 127.0.0.1:" + args[1]);
    }
}
