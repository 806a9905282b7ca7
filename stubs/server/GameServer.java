// Stand-in for the game's server, which cannot be had here: one small program on the JDK's own
// HTTP server, listening on localhost. It serves the web packs (GET of <resource path>/ResN.pak
// from a folder) and takes score uploads (POST of /serv/upScoreEx), keeping the ranking in memory.
package server;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class GameServer {

    private static final int SHOWN = 10;

    private final File packs;
    private final List<String> names = new ArrayList<String>();
    private final List<Integer> scores = new ArrayList<Integer>();

    private GameServer(File packs) {
        this.packs = packs;
    }

    /** Starts the stand-in on localhost at the given port (0: any free one). */
    public static HttpServer start(int port, File packs) throws IOException {
        final GameServer game = new GameServer(packs);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/serv/upScoreEx", exchange -> game.upload(exchange));
        http.createContext("/", exchange -> game.pack(exchange));
        http.start();
        return http;
    }

    /** Usage: GameServer PORT PACK_FOLDER */
    public static void main(String[] args) throws IOException {
        HttpServer http = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("game server on http://localhost:" + http.getAddress().getPort());
    }

    private void pack(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(packs, path.substring(path.lastIndexOf('/') + 1));
        if (!"GET".equals(exchange.getRequestMethod()) || !file.getName().matches("Res\\d+\\.pak") || !file.isFile()) {
            reply(exchange, 404, "not found".getBytes("US-ASCII"));
            return;
        }
        reply(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    /** Reads game id, name and score; answers the result code, the rank and the ten best. */
    private synchronized void upload(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        in.readUTF();
        String name = in.readUTF().trim();
        int score = in.readInt();
        StringBuilder text = new StringBuilder();
        if (name.length() == 0) {
            text.append("result=2\n").append("\u540d\u5b57\u4e0d\u80fd\u4e3a\u7a7a,\u4e0a\u4f20\u5931\u8d25\u3002");
        } else {
            int at = names.indexOf(name);
            if (at >= 0 && scores.get(at) < score) {
                names.remove(at);
                scores.remove(at);
                at = -1;
            }
            if (at < 0) {
                at = 0;
                while (at < scores.size() && scores.get(at) >= score) {
                    at++;
                }
                names.add(at, name);
                scores.add(at, score);
            }
            text.append("result=1\n").append("pos=").append(names.indexOf(name) + 1).append('\n');
            for (int i = 0; i < SHOWN; i++) {
                text.append(i < names.size() ? names.get(i) : "---").append(':')
                        .append(i < scores.size() ? scores.get(i) : 0).append('\n');
            }
        }
        reply(exchange, 200, references(text.toString()).getBytes("UTF-8"));
    }

    /** Writes every character past ASCII as a numeric character reference. */
    private static String references(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c < 128) {
                out.append(c);
            } else {
                out.append("&#").append((int) c).append(';');
            }
        }
        return out.toString();
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
