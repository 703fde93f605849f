// Stand-in for the price site (SITE in Market.kt), which can't be reached here.
// Serves GET /api/prices on 127.0.0.1 from a data file reread on every request: one line per
// symbol, "SYMBOL,p1,p2,...,pn", oldest first. Run: java stubs/PriceServer.java PORT FILE
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.StringJoiner;

public class PriceServer {
    public static void main(String[] args) throws Exception {
        Path file = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/prices", ex -> {
            StringJoiner prices = new StringJoiner(",", "{", "}");
            StringJoiner sparks = new StringJoiner(",", "{", "}");
            for (String line : Files.readAllLines(file)) {
                String[] f = line.trim().split(",");
                if (f.length < 2) continue;
                double first = Double.parseDouble(f[1]);
                double last = Double.parseDouble(f[f.length - 1]);
                String sym = "\"" + f[0] + "\"";
                prices.add(sym + ":[" + last + "," + (last - first) / first * 100 + "]");
                sparks.add(sym + ":[" + String.join(",", java.util.Arrays.copyOfRange(f, 1, f.length)) + "]");
            }
            byte[] body = ("{\"prices\":" + prices + ",\"sparks\":" + sparks + ",\"time\":"
                + System.currentTimeMillis() + "}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.out.println("Price server on http://127.0.0.1:" + args[0] + "/api/prices from " + file);
    }
}
