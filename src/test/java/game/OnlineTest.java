/*
 * Drives the game's online jobs through the Emulator against a RankingServer on a loopback port,
 * with JUnit running the tests in name order because each one builds on what the last left behind:
 * the registered name, the uploaded score and the stopped server. startWithServer starts the
 * emulator on every call, but creates and seeds the server only once, and it always points
 * PageFetcher.serverUrl at that server. The last test does not use the ranking server. It starts a
 * bare HttpServer for each request that returns fixed bytes, and checks how PageFetcher picks the
 * status and payload out of a reply.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import rankingserver.RankingServer;

/**
 * The online jobs against the ranking-server stand-in on a free loopback port, in order: register,
 * upload a championship, view the rankings, the server down, the order link. Then PageFetcher's
 * reading of the replies.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {

    /**
     * Shared by all tests and built only while null; d_ stops it and sets it back to null, so a
     * later startWithServer would build and seed a new one.
     */
    private static RankingServer server;
    private static int port;

    private static String[] online() {
        return GameMIDlet.onlineTexts;
    }

    private static void startWithServer() throws IOException {
        Emulator.start();
        if (server == null) {
            server = new RankingServer();
            // Port 0 lets the system pick a free port, and the returned port is kept for building
            // the URL.
            port = server.start(0);
            // Twelve players ahead of everyone; BOB is taken.
            for (int i = 0; i < 12; i++) {
                RankingServer.Player player = new RankingServer.Player();
                // Player 0 is BOB, so that a_ finds the name taken; the rest are P plus a letter
                // plus X, so i = 1 gives PBX. Their points run from 100 down to 89, all above the
                // 30 that b_ uploads.
                player.name = i == 0 ? "BOB" : "P" + (char) ('A' + i) + "X";
                player.points = 100 - i;
                player.times[0] = 60000 + i;
                // The "other" keys keep these entries apart from the one the game registers under
                // PageFetcher.zedId.
                server.players.put("other" + i, player);
            }
        }
        // This is set on every call because f_'s fetch points serverUrl at its own short-lived
        // servers.
        PageFetcher.serverUrl = "http://127.0.0.1:" + port + "/pg/mi";
    }

    /** Types a letter: its key pressed count times. */
    private static void type(int key, int count) {
        // One letter is count presses of the same key; a_ keys BOB as 2 twice, 6 three times and 2
        // twice, with the pause after each group keeping the letters apart.
        for (int i = 0; i < count; i++) {
            Emulator.press(key);
        }
        Emulator.sleep(600);
    }

    private static RankingServer.Player me() {
        return server.players.get(PageFetcher.zedId);
    }

    @Test
    public void a_registerANameAfterAnEmptyOneAndATakenOne() throws IOException {
        startWithServer();
        // First pass: the online dialog and then the name dialog, left with -7 and no letters
        // typed; the test expects the main menu and a still-empty name.
        Emulator.choose(GameMIDlet.texts[3]);
        Emulator.waitForDialog(online()[2]);
        Emulator.press(Canvas.FIRE);
        Emulator.waitForDialog(online()[5]);
        Emulator.press(-7);
        Emulator.waitForMenu(0);
        assertEquals("", GameMIDlet.hiScoreName.toString());

        Emulator.choose(GameMIDlet.texts[3]);
        Emulator.waitForDialog(online()[2]);
        Emulator.press(Canvas.FIRE);
        Emulator.waitForDialog(online()[5]);
        type(Canvas.KEY_NUM2, 2);
        type(Canvas.KEY_NUM6, 3);
        type(Canvas.KEY_NUM2, 2);
        Emulator.press(Canvas.FIRE);
        // The server already holds BOB, so the dialog offers BOB1 instead, and accepting it with
        // FIRE leads to menu 4.
        Emulator.waitForDialog(online()[11] + " BOB1");
        Emulator.press(Canvas.FIRE);
        Emulator.waitForMenu(4);
        assertEquals("BOB1", GameMIDlet.hiScoreName.toString());
        assertEquals("BOB1", me().name);
        // Clearing the name in memory and reloading it from the store proves it was saved, not
        // just kept in the buffer.
        GameMIDlet.hiScoreName.delete(0, 4);
        GameMIDlet.loadHiScores();
        assertEquals("the name is saved", "BOB1", GameMIDlet.hiScoreName.toString());
    }

    @Test
    public void b_aFinishedChampionshipIsUploadedAndRanked() throws IOException {
        startWithServer();
        Emulator.press(-7);
        Emulator.waitForMenu(0);
        // A championship ends as state 11 leaves it: the player (flag 3) with 30 points.
        GameMIDlet.playerKey = 3;
        GameMIDlet.records[6] = 3;
        GameMIDlet.records[7] = 30;
        GameMIDlet.championshipTime = 250000;
        GameMIDlet.championship = 1;
        // Screen 5 with the game screen stopped; the wait ends once the screen is running again in
        // state 5.
        GameMIDlet.gameState = 5;
        GameScreen.running = false;
        Emulator.waitFor("the lose screen", new Emulator.Condition() {
            public boolean holds() {
                return GameMIDlet.gameState == 5 && GameScreen.running;
            }
        });
        Emulator.press(Canvas.FIRE);
        Emulator.waitForMenu(15);
        assertEquals(30, me().points);
        assertEquals(250000, me().times[1]);
        // A bestPoints of -1 after the upload is what the test takes to mean the score is sent
        // only once.
        assertEquals("uploaded once", -1, GameMIDlet.bestPoints);
        Settings menu = GameScreen.instance.controller;
        Settings.Entry last = menu.entries[0][menu.entries[0].length - 1];
        assertEquals("BOB1", last.name);
        assertEquals("EUR", last.code);
        // The player's row comes after the top rows, with rank 13, because all 12 seeded players
        // have more than 30 points.
        assertEquals(13, last.rank);
        assertEquals(1, menu.entries[2].length);
        assertEquals(250000, menu.entries[2][0].score);
    }

    @Test
    public void c_bothRequestsShowTheTables() throws IOException {
        startWithServer();
        Emulator.press(-7);
        Emulator.waitForMenu(4);
        Emulator.choose(GameMIDlet.texts[49]);
        Emulator.waitForMenu(15);
        Settings menu = GameScreen.instance.controller;
        // texts[49] asks for the plain top table: ten rows led by BOB at 100, the tenth ranked 10.
        assertEquals(10, menu.entries[0].length);
        assertEquals("BOB", menu.entries[0][0].name);
        assertEquals(100, menu.entries[0][0].score);
        assertEquals(10, menu.entries[0][9].rank);
        // RIGHT moves the selection from table 0 to table 1.
        Emulator.press(Canvas.RIGHT);
        assertEquals("the second table", 1, menu.selected);
        Emulator.press(-7);
        Emulator.waitForMenu(4);
        Emulator.choose(GameMIDlet.texts[50]);
        Emulator.waitForMenu(15);
        menu = GameScreen.instance.controller;
        // texts[50] gives the top ten plus the player's own row, with rank 13, as the eleventh.
        assertEquals(11, menu.entries[0].length);
        assertEquals(13, menu.entries[0][10].rank);
        Emulator.press(-7);
        Emulator.waitForMenu(4);
    }

    @Test
    public void d_withTheServerDownARequestEndsInTheErrorDialog() throws IOException {
        startWithServer();
        server.stop();
        Emulator.choose(GameMIDlet.texts[49]);
        // With the server stopped the request fails, and the dialog shows the code -5 before
        // online()[7].
        Emulator.waitForDialog("-5: " + online()[7]);
        Emulator.press(-7);
        Emulator.waitForMenu(0);
        server = null;
    }

    @Test
    public void e_theOrderLinkIsHandedToThePlatformAndTheGameCloses() throws IOException {
        startWithServer();
        // texts[70] leads to the dialog texts[71]; confirming it leaves gameState 0 with the game
        // screen stopped.
        Emulator.choose(GameMIDlet.texts[70]);
        Emulator.waitForDialog(GameMIDlet.texts[71]);
        Emulator.press(Canvas.FIRE);
        Emulator.waitFor("the game to close", new Emulator.Condition() {
            public boolean holds() {
                return GameMIDlet.gameState == 0 && !GameScreen.running;
            }
        });
    }

    /** Serves one fixed reply to every request. */
    private static byte[] reply;
    /**
     * The handler reads reply and replyStatus when a request arrives, so the test sets them before
     * each fetch.
     */
    private static int replyStatus;

    private static PageFetcher fetch(byte[] body) throws IOException {
        // A new server on a free loopback port for each fetch, stopped in the finally block even
        // when the fetch throws.
        HttpServer raw = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        raw.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // reply.length is sent as the content length, and the whole reply is written at
                // once.
                exchange.sendResponseHeaders(replyStatus, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        raw.start();
        try {
            PageFetcher.serverUrl = "http://127.0.0.1:" + raw.getAddress().getPort() + "/pg/mi";
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            request.write(body);
            PageFetcher fetcher = new PageFetcher(1, request);
            // run() is called on the test thread, so the reply has been read by the time it
            // returns.
            fetcher.run();
            return fetcher;
        } finally {
            raw.stop(0);
        }
    }

    @Test
    public void f_repliesAreFoundAfterTheHeaderAndReadByTheirStatus() throws IOException {
        Emulator.start();
        replyStatus = 200;
        // Noise before the header, a lone 5 among it; the payload after the status byte.
        reply = new byte[] {9, 5, 9, 5, 5, 5, 0, 0, 0, 3, 0, 42, 43, 99};
        PageFetcher fetcher = fetch(new byte[] {1, 10});
        assertEquals(0, fetcher.responseState);
        assertEquals(2, fetcher.responseStream.available());
        assertEquals(42, fetcher.responseStream.read());
        // A reply shorter than its length: only what arrived is read.
        reply = new byte[] {5, 5, 5, 0, 0, 0, 9, 3, 3, 'A', 'B'};
        fetcher = fetch(new byte[] {1, 10});
        assertEquals(3, fetcher.responseState);
        assertNull(PageFetcher.readString(fetcher.responseStream));
        reply = new byte[] {5, 5, 5, 0, 0, 0, 2, 6, 17};
        fetcher = fetch(new byte[] {1, 10});
        assertEquals(6, fetcher.responseState);
        assertEquals(17, fetcher.responseStream.read());
        reply = new byte[] {5, 5, 5, 0, 0, 0, 1, 7};
        assertEquals(7, fetch(new byte[] {1, 10}).responseState);
        // An HTTP 500 reply ends in state 6, with -8 as the payload byte.
        replyStatus = 500;
        fetcher = fetch(new byte[] {1, 10});
        assertEquals(6, fetcher.responseState);
        assertEquals("the HTTP error's code", -8, (byte) fetcher.responseStream.read());
    }
}
