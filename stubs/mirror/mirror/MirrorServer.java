// Stand-in for the download mirror that the app reads, which can't be reached here. It serves FOLDER
// over HTTPS as the mirror does: a folder answers an HTML index with one link an entry, newest (highest
// name) first; a file answers its bytes; anything else 404. Its key and certificate, for the mirror's host
// name, are made at start by the JDK's keytool. 127.0.0.1:PORT is an HTTPS proxy: it takes the CONNECT
// that Java sends through -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT and tunnels it to the
// server, so the app reaches it with its mirror URL unchanged.
// Start: java stubs/mirror/mirror/MirrorServer.java FOLDER PORT
package mirror;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Comparator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class MirrorServer {

    private static final String HOST = "mirrors.kodi.tv";
    private static final String PASSWORD = "mirror";
    private static File keyStore;
    private static SSLContext tls;

    public static ServerSocket start(File folder, int port) throws IOException, GeneralSecurityException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", exchange -> serve(folder, exchange));
        server.start();
        ServerSocket proxy = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client, server.getAddress())).start();
                }
            } catch (IOException closed) {
                server.stop(0);
            }
        }).start();
        return proxy;
    }

    // Points this JVM's HTTPS at the stand-in on PORT, trusting its certificate.
    public static void useFromThisJvm(int port) throws IOException, GeneralSecurityException {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
    }

    /**
     * Unlike the real mirror's certificate, which chains to a public authority, this key pair is
     * self-signed and generated once per JVM. Only a JVM that ran useFromThisJvm, or a client
     * given the printed trust store, will accept it.
     */
    private static synchronized SSLContext tls() throws IOException, GeneralSecurityException {
        if (tls == null) {
            keyStore = File.createTempFile("mirror", ".p12");
            keyStore.delete();
            keyStore.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", HOST, "-keyalg", "RSA", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                    "-keystore", keyStore.getPath(), "-storepass", PASSWORD).inheritIO().start();
            try {
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            KeyStore keys = KeyStore.getInstance(keyStore, PASSWORD.toCharArray());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, PASSWORD.toCharArray());
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        }
        return tls;
    }

    // Reads the client's CONNECT request up to its blank line, answers that the tunnel stands, then passes
    // the bytes both ways between the client and the server until either side closes.
    private static void tunnel(Socket client, InetSocketAddress server) {
        try (client; Socket upstream = new Socket(server.getAddress(), server.getPort())) {
            InputStream in = client.getInputStream();
            for (int last = 0, c = 0; last != 0x0d0a0d0a; last = last << 8 | c) {
                if ((c = in.read()) < 0) {
                    return;
                }
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            new Thread(() -> pipe(in, upstream)).start();
            pipe(upstream.getInputStream(), client);
        } catch (IOException e) {
            // the other side is gone
        }
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side is gone
        }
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

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Mirror stand-in serving " + args[0] + " on 127.0.0.1:" + args[1] + "; trust store "
                + keyStore + ", password " + PASSWORD);
    }
}
