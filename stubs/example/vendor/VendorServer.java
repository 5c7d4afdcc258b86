/*
 * Stand-in for the vendor's server api.vendor.example, which can't be had here. It serves HTTPS
 * on port 443 with the certificate that the build makes (stubs/hosts points the name at this
 * machine): the config that its starter stores for each package, at the pace that it is set to,
 * and answers requests side by side. It prints the bodies posted to
 * it and keeps each once it has answered it.
 */
package example.vendor;

import com.gardavan.PayloadCodec;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLContext;

public final class VendorServer {
    /** Config served for each package name. */
    public final Map<String, String> configs = new ConcurrentHashMap<String, String>();
    /** Package names whose config was asked for. */
    public final BlockingQueue<String> configRequests = new LinkedBlockingQueue<String>();
    /** Bodies posted to /api/v2/advertiser and to /api/v2/click, decoded. */
    public final BlockingQueue<String> advertiserPosts = new LinkedBlockingQueue<String>();
    public final BlockingQueue<String> clickPosts = new LinkedBlockingQueue<String>();
    /** Status that click posts are answered with. */
    public volatile int clickStatus = 200;
    /** Pause before each kilobyte of an answer, as a slow network would take. */
    public volatile int millisPerKilobyte;

    private final HttpsServer server;

    public VendorServer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/api/v2/config", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String packageName = exchange.getRequestURI().getQuery().substring("package=".length());
                String config = configs.get(packageName);
                System.out.println("vendor server: config for " + packageName + ": " + config);
                answer(exchange, config == null ? 404 : 200, config == null ? "" : config);
                configRequests.add(packageName);
            }
        });
        HttpHandler keeper = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getHttpContext().getPath();
                String body = PayloadCodec.decode(readAll(exchange.getRequestBody()));
                boolean click = path.endsWith("/click");
                System.out.println("vendor server: POST " + path + " " + body);
                answer(exchange, click ? clickStatus : 200, "");
                (click ? clickPosts : advertiserPosts).add(body);
            }
        };
        server.createContext("/api/v2/advertiser", keeper);
        server.createContext("/api/v2/click", keeper);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] data = PayloadCodec.encode(body);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        for (int i = 0; i < data.length; i += 1024) {
            try {
                Thread.sleep(millisPerKilobyte);
            } catch (InterruptedException ex) {
                throw new IOException(ex);
            }
            out.write(data, i, Math.min(1024, data.length - i));
            out.flush();
        }
        exchange.close();
    }
}
