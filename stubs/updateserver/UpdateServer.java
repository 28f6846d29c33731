/*
 * Stand-in for the game's update server, on this machine's loopback: not the real server. For each channel
 * folder under its root (fj_release_version, fj_debug_version) it offers the libraries laid out as
 * <root>/<channel>/<game version>/libFireJudge.so:
 *   GET /<channel>/update.xml                         the update description, each MD5 computed from its library
 *   GET /<channel>/<game version>/libFireJudge.zip    that library, zipped as libFireJudge.so
 * Start: java -cp target/classes updateserver.UpdateServer <port> <root>
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer implements HttpHandler {
    public final HttpServer http;
    private final File root;

    public UpdateServer(int port, File root) throws IOException {
        this.root = root;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        new UpdateServer(Integer.parseInt(args[0]), new File(args[1]));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println("UpdateServer: GET " + path);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            if (path.endsWith("/update.xml")) {
                String channelPath = path.substring(0, path.length() - "/update.xml".length());
                File channel = new File(root, channelPath);
                StringBuilder desc = new StringBuilder("<update>");
                for (File ver : channel.listFiles()) {
                    File lib = new File(ver, "libFireJudge.so");
                    if (lib.exists()) {
                        String md5 = String.format("%032x", new BigInteger(1,
                                MessageDigest.getInstance("MD5").digest(Files.readAllBytes(lib.toPath()))));
                        desc.append(String.format("<so ver=\"%s\" url=\"http://%s%s/%s/libFireJudge.zip\" md5=\"%s\"/>",
                                ver.getName(), exchange.getRequestHeaders().getFirst("Host"), channelPath, ver.getName(), md5));
                    }
                }
                body.write(desc.append("</update>").toString().getBytes("UTF-8"));
            } else {
                File lib = new File(root, path.replaceFirst("\\.zip$", ".so"));
                ZipOutputStream zip = new ZipOutputStream(body);
                zip.putNextEntry(new ZipEntry("libFireJudge.so"));
                zip.write(Files.readAllBytes(lib.toPath()));
                zip.close();
            }
            exchange.sendResponseHeaders(200, body.size());
        } catch (Exception e) {
            body.reset();
            exchange.sendResponseHeaders(404, -1);
        }
        OutputStream out = exchange.getResponseBody();
        body.writeTo(out);
        out.close();
    }
}
