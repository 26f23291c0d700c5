// Stand-in for the update / licence / statistics server (updates.example), on loopback only.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the files of a folder by the request's path (GET /hhc/verInfo -> root/hhc/verInfo),
 * stores statistics posts (POST /hhc/statistics) and refuses every licence request (403).
 * The app reaches it as its HTTP proxy, so request lines carry absolute URIs; only the path
 * is used.
 */
public class UpdateServer {

    private final File mRoot;
    private final HttpServer mServer;
    private final List<String> mStatistics = new ArrayList<String>();
    private final List<String> mLicenseRequests = new ArrayList<String>();

    private UpdateServer(File root, int port) throws IOException {
        mRoot = root.getCanonicalFile();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
    }

    public static UpdateServer start(File root) throws IOException {
        return new UpdateServer(root, 0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    // The statistics lines posted so far.
    public List<String> statistics() {
        synchronized (mStatistics) {
            return new ArrayList<String>(mStatistics);
        }
    }

    // The licence paths asked for so far, each refused.
    public List<String> licenseRequests() {
        synchronized (mLicenseRequests) {
            return new ArrayList<String>(mLicenseRequests);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (path == null) {
            path = "/";
        }
        byte[] body = readAll(exchange.getRequestBody());

        if (path.startsWith("/hhc/license")) {
            synchronized (mLicenseRequests) {
                mLicenseRequests.add(path);
            }
            answer(exchange, 403, "license refused");
        } else if ("POST".equals(method) && path.equals("/hhc/statistics")) {
            String line = new String(body, StandardCharsets.UTF_8).replace('\n', ' ').replace('\r', ' ');
            synchronized (mStatistics) {
                mStatistics.add(line);
                OutputStream log = new FileOutputStream(new File(mRoot, "statistics.log"), true);
                try {
                    log.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                } finally {
                    log.close();
                }
            }
            answer(exchange, 200, "ok");
        } else if ("GET".equals(method)) {
            File file = new File(mRoot, path).getCanonicalFile();
            // Only files inside the root folder are served.
            if (!file.isFile() || !file.getPath().startsWith(mRoot.getPath() + File.separator)) {
                answer(exchange, 404, "not found");
            } else {
                byte[] data = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, data.length);
                exchange.getResponseBody().write(data);
            }
        } else {
            answer(exchange, 405, "method not allowed");
        }
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, data.length);
        exchange.getResponseBody().write(data);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int len;
        while ((len = in.read(b)) != -1) {
            out.write(b, 0, len);
        }
        return out.toByteArray();
    }

    // Manual run: UpdateServer <folder> [port]
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: UpdateServer <folder> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        UpdateServer server = new UpdateServer(new File(args[0]), port);
        System.out.println("UpdateServer on 127.0.0.1:" + server.getPort() + " serving " + server.mRoot);
    }
}
