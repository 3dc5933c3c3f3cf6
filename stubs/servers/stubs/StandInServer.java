// Stand-in: the HTTPS server that the stand-in sign-in servers run on, on localhost with the
// self-signed certificate for localhost that the build makes (target/test-classes/localhost.p12).
// Starting one makes this JVM's HTTPS connections trust that certificate. It sends header names
// as given: the plugins read "Set-Cookie" under that exact name.
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Serves HTTPS on a free loopback port from one daemon thread, reading each request, passing it to
 * the subclass's answer and writing back its Response, or a 500 with the exception text if answer
 * throws. The constructor also installs its TLS context as the default for all HttpsURLConnections
 * in the JVM, so clients trust the localhost certificate.
 */
public abstract class StandInServer implements AutoCloseable {

    /** One request as it was read. Header names are lower case. */
    public static class Request {
        public String method;
        public String path;
        public String queryString = "";
        public final Map<String, String> query = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public final Map<String, String> form = new HashMap<>();
        public String body;

        /** The value of the named cookie in the Cookie header, or null. */
        public String cookie(String name) {
            for (String cookie : headers.getOrDefault("cookie", "").split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair[0].equals(name) && pair.length == 2) return pair[1];
            }
            return null;
        }
    }

    /** One answer: a status, a body and the headers in the order given. */
    public static class Response {
        final int status;
        final String body;
        final List<String> headers = new ArrayList<>();

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
            header("Content-Type", body.startsWith("{") ? "application/json" : "text/html");
        }

        public Response header(String name, String value) {
            headers.add(name + ": " + value);
            return this;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final ServerSocket serverSocket;

    protected StandInServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = StandInServer.class.getResourceAsStream("/localhost.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        serverSocket = tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    /** https://localhost:PORT */
    public String url() {
        return "https://localhost:" + serverSocket.getLocalPort();
    }

    /** A new random value. */
    protected static String random() {
        return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
    }

    /** A new random value, remembered in issued. */
    protected static String issue(Set<String> issued) {
        String value = random();
        issued.add(value);
        return value;
    }

    protected static Set<String> remembered() {
        return ConcurrentHashMap.newKeySet();
    }

    protected abstract Response answer(Request request) throws Exception;

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                Response response;
                try {
                    response = answer(read(new BufferedInputStream(socket.getInputStream())));
                } catch (Exception e) {
                    response = new Response(500, e.toString());
                }
                write(response, socket.getOutputStream());
            } catch (IOException e) {
                // closed, or the client went away: take the next connection
            }
        }
    }

    private static Request read(InputStream in) throws IOException {
        Request request = new Request();
        String[] line = readLine(in).split(" ");
        request.method = line[0];
        String[] target = line[1].split("\\?", 2);
        request.path = target[0];
        if (target.length == 2) decode(request.queryString = target[1], request.query);
        for (String header; !(header = readLine(in)).isEmpty(); ) {
            String[] pair = header.split(":", 2);
            request.headers.merge(pair[0].trim().toLowerCase(), pair[1].trim(), (a, b) -> a + "; " + b);
        }
        // The body length comes only from Content-Length, so a chunked request body, which an
        // HTTP/1.1 server must accept, is read here as empty.
        byte[] body = new byte[Integer.parseInt(request.headers.getOrDefault("content-length", "0"))];
        for (int read = 0; read < body.length; ) {
            int n = in.read(body, read, body.length - read);
            if (n < 0) throw new IOException("body cut short");
            read += n;
        }
        request.body = new String(body, StandardCharsets.UTF_8);
        if (request.headers.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded")) {
            decode(request.body, request.form);
        }
        return request;
    }

    private static void decode(String encoded, Map<String, String> into) {
        for (String pair : encoded.split("&")) {
            String[] nameValue = pair.split("=", 2);
            into.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length == 2 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException("connection closed");
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void write(Response response, OutputStream out) throws IOException {
        byte[] body = response.body.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 " + response.status + " Stand-in\r\n");
        for (String header : response.headers) head.append(header).append("\r\n");
        // Every response closes the connection after one request, whereas HTTP/1.1 keeps
        // connections open by default.
        head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
