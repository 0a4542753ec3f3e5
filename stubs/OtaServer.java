// Stand-in for the OTA server, which can't be had here. It answers the module's update query from a
// folder of releases, DIR/<updateType>/<versionCode>.apk: the highest version above the caller's,
// its url on this server and the md5 of the file, or a null result; and it serves those files.
// Run: java stubs/OtaServer.java PORT DIR
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OtaServer {

    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/ota/update", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = find(body, "\"updateType\"\\s*:\\s*\"([^\"]*)\"");
            int current = Integer.parseInt(find(body, "\"currentVersion\"\\s*:\\s*\"?(-?\\d+)"));
            int newest = current;
            File[] files = new File(dir.toFile(), String.valueOf(type)).listFiles();
            for (File file : null == files ? new File[0] : files) {
                String version = find(file.getName(), "^(\\d+)\\.apk$");
                if (null != version) {
                    newest = Math.max(newest, Integer.parseInt(version));
                }
            }
            String result = "null";
            if (newest > current) {
                String path = type + "/" + newest + ".apk";
                result = String.format("{\"updateVersion\":%d,\"url\":\"http://%s/%s\",\"md5\":\"%s\"}", newest,
                        exchange.getRequestHeaders().getFirst("Host"), path, md5(dir.resolve(path)));
            }
            send(exchange, 200, ("{\"result\":" + result + "}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/", exchange -> {
            Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1));
            boolean found = Files.isRegularFile(file);
            send(exchange, found ? 200 : 404, found ? Files.readAllBytes(file) : new byte[0]);
        });
        server.start();
        System.out.println("OTA stand-in on port " + args[0] + ", releases in " + dir.toAbsolutePath());
    }

    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String md5(Path file) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
