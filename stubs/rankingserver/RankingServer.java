/*
 * Stand-in for the game's ranking server, which cannot be had: a small HTTP server on this machine
 * that answers the game's protocol (PageFetcher) from what it is sent. It keeps each player's
 * registered name, best points and best time per championship in memory, and answers the order
 * link as unpaid, like any billing stand-in.
 *
 * Start: java -cp target/game.jar rankingserver.RankingServer [port]   (default 8765)
 */
package rankingserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class RankingServer {

    /** Rows of each table before the asking player's own row. */
    static final int TOP_ROWS = 10;
    static final int ZEDID_LENGTH = 35;

    /** What the server holds of one player, keyed by zedid. */
    public static class Player {
        public String name;
        public String code = "   ";
        public int points = -1;
        public int[] times = new int[3];
        public int messageId;
    }

    public final Map<String, Player> players = new HashMap<String, Player>();
    private HttpServer server;

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/pg/mi", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] reply;
                try {
                    reply = answer(readAll(exchange.getRequestBody()));
                } catch (IOException e) {
                    reply = new byte[] {6, 1};
                }
                send(exchange, 200, frame(reply));
            }
        });
        server.createContext("/pg/gw", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 402, "UNPAID".getBytes("UTF-8"));
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** 5, 5, 5, the length, then the reply. */
    static byte[] frame(byte[] reply) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {5, 5, 5});
        out.writeInt(reply.length);
        out.write(reply);
        return bytes.toByteArray();
    }

    /** Answers one request: a status byte and its payload. */
    synchronized byte[] answer(byte[] request) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(request));
        if (in.readByte() != 5 || in.readByte() != 5 || in.readByte() != 5 || in.readInt() != request.length - 7) {
            return new byte[] {6, 2};
        }
        int type = in.readByte();
        in.readByte();
        byte[] id = new byte[ZEDID_LENGTH];
        in.readFully(id);
        String zedid = new String(id, "US-ASCII");
        Player player = players.get(zedid);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        switch (type) {
            case 3:
                // Asked before registering: a name already held for this phone is handed back.
                if (player != null && player.name != null) {
                    out.writeByte(4);
                    writeString(out, player.name);
                } else {
                    out.writeByte(0);
                }
                break;
            case 1:
                register(zedid, new String(readAll(in), "US-ASCII").toUpperCase(), out);
                break;
            case 62:
                in.readByte();
                int subtype = in.readByte();
                if (subtype == 1) {
                    if (player == null || player.name == null) {
                        out.writeByte(7);
                        break;
                    }
                    int messageId = in.readByte();
                    upload(player, in);
                    player.messageId = (messageId + 1) & 0x7F;
                    out.writeByte(0);
                    out.writeByte(player.messageId);
                    writeTables(out, player);
                } else if (subtype == 2) {
                    int table = in.readByte();
                    if (table != 1 && table != 2) {
                        out.writeByte(6);
                        out.writeByte(3);
                        break;
                    }
                    out.writeByte(0);
                    writeTables(out, table == 2 ? player : null);
                } else {
                    out.writeByte(6);
                    out.writeByte(4);
                }
                break;
            default:
                out.writeByte(6);
                out.writeByte(5);
        }
        return bytes.toByteArray();
    }

    /** 0 when the name is stored; 2 when it is not 3 to 8 letters or digits; 3 and a free name when taken. */
    private void register(String zedid, String name, DataOutputStream out) throws IOException {
        if (!validName(name)) {
            out.writeByte(2);
            return;
        }
        if (taken(name, zedid)) {
            String base = name.length() > 7 ? name.substring(0, 7) : name;
            int n = 1;
            while (taken(base + n, zedid)) {
                n++;
            }
            out.writeByte(3);
            writeString(out, base + n);
            return;
        }
        Player player = players.get(zedid);
        if (player == null) {
            player = new Player();
            players.put(zedid, player);
        }
        player.name = name;
        out.writeByte(0);
    }

    private static boolean validName(String name) {
        if (name.length() < 3 || name.length() > 8) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            if (!Character.isLetterOrDigit(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private boolean taken(String name, String zedid) {
        for (Map.Entry<String, Player> entry : players.entrySet()) {
            if (name.equals(entry.getValue().name) && !entry.getKey().equals(zedid)) {
                return true;
            }
        }
        return false;
    }

    /** The code, the points (-1 brings nothing), three times (0 and Integer.MAX_VALUE bring nothing). */
    private static void upload(Player player, DataInputStream in) throws IOException {
        byte[] code = new byte[in.readUnsignedByte()];
        in.readFully(code);
        player.code = (new String(code, "US-ASCII") + "   ").substring(0, 3);
        int points = in.readInt();
        if (points != -1 && points > player.points) {
            player.points = points;
        }
        for (int i = 0; i < 3; i++) {
            int time = in.readInt();
            if (time != 0 && time != Integer.MAX_VALUE && (player.times[i] == 0 || time < player.times[i])) {
                player.times[i] = time;
            }
        }
    }

    /** Points highest first, then the times of each championship fastest first. */
    private void writeTables(DataOutputStream out, Player asking) throws IOException {
        for (int table = 0; table < 4; table++) {
            List<Player> ranked = new ArrayList<Player>();
            for (Player player : players.values()) {
                if (player.name != null && (table == 0 ? player.points >= 0 : player.times[table - 1] > 0)) {
                    ranked.add(player);
                }
            }
            final int t = table;
            Collections.sort(ranked, new Comparator<Player>() {
                public int compare(Player a, Player b) {
                    int order = t == 0 ? score(b, t) - score(a, t) : score(a, t) - score(b, t);
                    return order != 0 ? order : a.name.compareTo(b.name);
                }
            });
            List<Player> rows = new ArrayList<Player>(ranked.subList(0, Math.min(TOP_ROWS, ranked.size())));
            int total = rows.size();
            int rank = ranked.indexOf(asking) + 1;
            if (asking != null && rank > rows.size()) {
                rows.add(asking);
                total = rank;
            }
            out.writeByte(rows.size());
            if (rows.isEmpty()) {
                continue;
            }
            out.writeInt(total);
            for (Player player : rows) {
                writeString(out, player.name);
                out.write(player.code.getBytes("US-ASCII"));
                out.writeInt(score(player, table));
            }
        }
    }

    /** The points for table 0, the championship's time for the others. */
    private static int score(Player player, int table) {
        return table == 0 ? player.points : player.times[table - 1];
    }

    private static void writeString(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes("US-ASCII");
        out.writeByte(bytes.length);
        out.write(bytes);
    }

    public static void main(String[] args) throws IOException {
        int port = new RankingServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Ranking server stand-in on 127.0.0.1:" + port);
    }
}
