// Stand-in for the game server's UC/login, which can't be had here: a JDK HttpServer on 127.0.0.1.
// It reads data.sid from the posted JSON and answers one stable user id per sid, or an error when
// the sid is missing or empty. Start: mvn compile exec:java -Dexec.args=PORT
package gameserver;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class UcLoginServer {
    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws Exception {
        Map<String, Integer> ids = new ConcurrentHashMap<>();
        AtomicInteger next = new AtomicInteger(1000);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/UC/login", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject answer = new JSONObject();
            try {
                JSONObject data = new JSONObject(body).optJSONObject("data");
                String sid = data == null ? "" : data.optString("sid");
                if (sid.isEmpty()) {
                    answer.put("ret", 1).put("error", new JSONObject().put("message", "no sid"));
                } else {
                    int id = ids.computeIfAbsent(sid, k -> next.incrementAndGet());
                    answer.put("ret", 0).put("data", new JSONObject().put("id", id).put("sid", sid));
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        return server;
    }
}
