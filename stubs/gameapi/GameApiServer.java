// Stand-in for the game's server (not rebuilt here): answers POST /v1/getGameUrl on 127.0.0.1 from a table of
// games that it is handed (game_id=game_url, as in stubs/games.properties).
package gameapi;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class GameApiServer {
    private final HttpServer server;

    public GameApiServer(Properties games) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/getGameUrl", exchange -> {
            Map<String, String> params = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2) {
                    params.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
                }
            }
            String msg = null;
            for (String key : new String[]{"game_id", "channel_id", "game_channel_id"}) {
                if (msg == null && !params.containsKey(key)) {
                    msg = "missing " + key;
                }
            }
            String gameUrl = games.getProperty(params.getOrDefault("game_id", ""));
            if (msg == null && gameUrl == null) {
                msg = "unknown game_id " + params.get("game_id");
            }
            Map<String, Object> answer = new HashMap<>();
            answer.put("ret", msg == null ? 1 : 2);
            answer.put("msg", msg == null ? "ok" : msg);
            if (msg == null) {
                answer.put("content", Map.of("game_url", gameUrl));
            }
            byte[] body = new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The table of games in stubs/games.properties. */
    public static Properties games() throws IOException {
        Properties games = new Properties();
        try (FileReader reader = new FileReader("stubs/games.properties")) {
            games.load(reader);
        }
        return games;
    }

    public String getBase() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
