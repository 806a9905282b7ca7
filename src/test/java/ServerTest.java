import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

/** The pack download on first start, the score upload and the online ranking, against the stand-in. */
public class ServerTest {
    private HttpServer http;

    @After
    public void stop() {
        GameDriver.rms = "memory";
        if (http != null) {
            http.stop(0);
        }
    }

    /** Starts the stand-in on a free port, serving the packs of the given folder; returns a JAD pointing at it. */
    private String serve(String packs) throws IOException {
        // Port 0 lets the system choose a free port, which jadFor reads back.
        http = server.GameServer.start(0, new File(packs));
        return GameDriver.jadFor(http);
    }

    /**
     * Children are deleted before their folder, since a folder that is not empty cannot be
     * removed. listFiles gives null for a plain file or a missing path, which ends the recursion.
     */
    private static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    private static int resourceRecords() throws Exception {
        // Opened with create set to true, so a store that is missing counts as zero records
        // instead of failing.
        RecordStore store = RecordStore.openRecordStore("SW40V1ResRMS", true);
        int count = store.getNumRecords();
        store.closeRecordStore();
        return count;
    }

    @Test
    public void theFirstStartDownloadsThePackAndLaterStartsReadTheStore() throws Exception {
        GameDriver.rms = "file";
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        String jad = serve("stubs/web");
        GameDriver d = GameDriver.start(jad);
        // State 10 shows list 3, the download offer. LEFT_SOFT accepts it, and the title (2)
        // follows once the pack is stored as seven records.
        assertTrue(d.runUntil(10, 200));
        assertSame(MainCanvas.menus[3], MainCanvas.menus[d.canvas.dialogList]);
        d.press(GameDriver.LEFT_SOFT);
        assertTrue(d.runUntil(2, 100));
        assertEquals(7, resourceRecords());

        // With the server stopped, the second start must read the stored records and reach the
        // title with no dialog.
        http.stop(0);
        http = null;
        d = GameDriver.start(jad);
        assertTrue(d.runUntil(2, 200));
        d.press(GameDriver.SELECT);
        d.runUntil(3, 3);
        d.selectItem(1);
        assertTrue(d.runUntil(5, 100));
        // After the new game's loading pass, 40 resources are counted, images 3, 4, 6 and 8 are
        // loaded, and image 5 stays null.
        assertEquals(40, d.canvas.resourceTotal);
        for (int image : new int[] {3, 4, 6, 8}) {
            assertNotNull(MainCanvas.images[image]);
        }
        assertNull(MainCanvas.images[5]);
    }

    @Test
    public void aRefusedOrUnreachableDownloadShowsTheFailureAndQuits() throws Exception {
        // A temporary file is replaced by an empty folder of the same name, so the server has no
        // pack to serve.
        File empty = File.createTempFile("packs", "");
        empty.delete();
        empty.mkdir();
        String unreachable = serve(empty.getPath()); // nothing listens on its port once stopped
        http.stop(0);
        // The first start reaches a live server that has no packs, the second a stopped one. Both
        // must end in the failure list 4.
        for (String jad : new String[] {serve(empty.getPath()), unreachable}) {
            GameDriver d = GameDriver.start(jad);
            assertTrue(d.runUntil(10, 200));
            d.press(GameDriver.LEFT_SOFT);
            assertTrue(d.runUntil(10, 10));
            assertEquals(4, d.canvas.dialogList);
            assertTrue(MainCanvas.menus[4].rows.length > 0);
            // RIGHT_SOFT in list 4 stops the canvas and destroys the MIDlet, so the bridge no
            // longer reports it as current.
            d.press(GameDriver.RIGHT_SOFT);
            assertFalse(d.canvas.running);
            assertNotSame(d.midlet, MIDletBridge.getCurrentMIDlet());
        }
    }

    @Test
    public void aDownloadCutShortShowsTheFailureKeepsNothingAndIsOfferedAgain() throws Exception {
        GameDriver.rms = "file";
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            // A response length of 0 means a chunked body. After 300 bytes of the pack, the
            // handler throws, so the body ends partway.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(Files.readAllBytes(new File("stubs/web/Res1.pak").toPath()), 0, 300);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost"); // the server drops the connection mid-pack
        });
        http.start();
        GameDriver d = GameDriver.start(GameDriver.jadFor(http));
        assertTrue(d.runUntil(10, 200));
        d.press(GameDriver.LEFT_SOFT);
        assertTrue(d.runUntil(10, 100));
        assertEquals(4, d.canvas.dialogList);
        // The cut-off download leaves no records, so the next start with a working server offers
        // the download again (list 3).
        assertEquals(0, resourceRecords());
        http.stop(0);

        d = GameDriver.start(serve("stubs/web"));
        assertTrue(d.runUntil(10, 200));
        assertEquals(3, d.canvas.dialogList);
    }

    /** From the rankings submenu: Upload; its notice is painted without waiting on the server, then the upload runs. */
    private static void upload(GameDriver d) {
        // Value 12 is Upload. SELECT is pressed and released in separate passes, and updateState
        // and paint are run by hand between them, so the notice (state 4, menuMode 2) is checked
        // before the release.
        d.moveTo(12);
        d.step(GameDriver.SELECT, 0);
        d.canvas.updateState();
        d.canvas.paint(d.screen.getGraphics());
        assertEquals(4, d.canvas.state);
        assertEquals(2, MainCanvas.menuMode);
        d.step(0, GameDriver.SELECT);
    }

    @Test
    public void uploadsRankTwoPlayersAndTheOnlineRankingKeepsThem() throws Exception {
        GameDriver d = GameDriver.toMenu(0, 0, serve("stubs/web"));
        d.openSubmenu(4);
        upload(d);
        // menuMode 4 shows the result. With the default table, the default name from strings[23]
        // ranks first.
        assertEquals(4, MainCanvas.menuMode);
        assertEquals("\u987a\u5229\u8fdb\u5165\u524d\u5341\u540d", MainCanvas.resultText);
        assertEquals(MainCanvas.strings[23], MainCanvas.rankNames[0]);
        // The first SELECT moves from the result to the ranking (menuMode 1); the second returns
        // to the main menu.
        d.press(GameDriver.SELECT);
        assertEquals(1, MainCanvas.menuMode);
        d.press(GameDriver.SELECT);
        assertTrue(d.runUntil(3, 3));

        // A score of 900 named ACE ranks above the earlier entry of 500, which the server keeps.
        MainCanvas.scoreNames[0] = "ACE";
        MainCanvas.scoreValues[0] = 900;
        upload(d);
        assertEquals("ACE", MainCanvas.rankNames[0]);
        assertEquals(900, MainCanvas.rankValues[0]);
        assertEquals(MainCanvas.strings[23], MainCanvas.rankNames[1]);
        assertEquals(500, MainCanvas.rankValues[1]);
        d.press(GameDriver.RIGHT_SOFT);
        d.press(GameDriver.RIGHT_SOFT);
        assertTrue(d.runUntil(3, 3));

        d.selectItem(11); // the online ranking, read back from record 2
        assertTrue(d.runUntil(4, 3));
        assertEquals(1, MainCanvas.menuMode);
        assertEquals("ACE", MainCanvas.rankNames[0]);
        // The ranking spans two pages, and two DOWN presses stop at page 1, the last.
        assertEquals(2, MainCanvas.pageCount);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.DOWN);
        assertEquals(1, MainCanvas.pageIndex);
        // Record 2 stores the online ranking as pairs of a long score and a UTF name.
        java.io.DataInputStream saved = GameDriver.scoreRecord(2);
        assertEquals(900, saved.readLong());
        assertEquals("ACE", saved.readUTF());
    }

    @Test
    public void anUploadWithoutANameOrWithoutAServerIsRefusedWithAMessage() throws Exception {
        GameDriver d = GameDriver.toMenu(0, 0, serve("stubs/web"));
        // An empty name is refused with menuMode 3 and its message.
        MainCanvas.scoreNames[0] = "";
        d.openSubmenu(4);
        upload(d);
        assertEquals(3, MainCanvas.menuMode);
        assertEquals("\u540d\u5b57\u4e0d\u80fd\u4e3a\u7a7a,\u4e0a\u4f20\u5931\u8d25\u3002", MainCanvas.resultText);
        d.press(GameDriver.SELECT);
        assertTrue(d.runUntil(3, 3));

        // With the server stopped, an upload with a name fails and shows strings[8].
        http.stop(0);
        MainCanvas.scoreNames[0] = "ACE";
        upload(d);
        assertEquals(3, MainCanvas.menuMode);
        assertEquals(MainCanvas.strings[8], MainCanvas.resultText); // the upload failed
        d.press(GameDriver.SELECT);
        assertTrue(d.runUntil(3, 3));
    }
}
