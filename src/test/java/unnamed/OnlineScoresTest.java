/*
 * Runs a local score server and points the MIDlet at it through JAD properties. Each finished game
 * uploads its name and score, and the online table on screen 400 lists them highest first, with
 * "0" for empty rows. With the server stopped, screen 32 shows networkErrorText. With a socket
 * that accepts but never answers, screen 401 shows connectingText until the left soft key cancels.
 * The cancelled worker must then end without replacing the menu, screen 3, with an error.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;

import org.junit.Test;

import scoreserver.ScoreServer;

public class OnlineScoresTest {
    @Test
    public void uploadedScoresComeBackInOrderAndFailuresShowTheNetworkError() throws Exception {
        // Port 0 lets the server take any free port, which port() then reports.
        ScoreServer server = ScoreServer.start(0);
        File jad = File.createTempFile("koh", ".jad");
        try (FileWriter w = new FileWriter(jad)) {
            w.write("JAD_ALL_TIME_BEST_FEATURE: true\nJAD_SERVER: http://127.0.0.1:" + server.port() + "/\n");
        }
        // The properties JAD turns on the all-time-best feature and gives the server URL built
        // above.
        Phone phone = Phone.start("--propertiesjad", jad.getPath()).await(8);
        save(phone, 900);
        phone.skipIntro();
        finishGame(phone, "ANN");
        online(phone).await(400).shows("ANN 900 ---------- 0 ---------- 0 ---------- 0 ---------- 0 ----------");
        phone.press(Phone.FIRE).await(3);
        save(phone, 1200);
        finishGame(phone, "BOB");
        online(phone).await(400);
        assertTrue(phone.text().startsWith("BOB 1200 ---------- ANN 900 ----------"));
        phone.press(Phone.FIRE).await(3);

        server.stop();
        online(phone).await(32).shows(GameData.networkErrorText);
        phone.press(Phone.SOFT_RIGHT).await(3);

        // Binding the server's old port with a socket that never accepts leaves the connection
        // hanging, which holds screen 401 until the user cancels.
        try (ServerSocket silent = new ServerSocket(server.port())) {
            online(phone).await(401).shows(GameData.connectingText);
            phone.press(Phone.SOFT_LEFT).await(3);
            assertTrue(phone.midlet.cancelled);
        }
        // Waits up to 10 s for the worker field to clear, so the final check sees the state after
        // the worker has ended.
        for (long end = System.currentTimeMillis() + 10000; phone.midlet.worker != null; Thread.sleep(50)) {
            assertTrue("the cancelled worker ends", System.currentTimeMillis() < end);
        }
        assertEquals("no error after Exit", 3, phone.midlet.screenId);
    }

    /**
     * A fresh LevelScene saved with only totalScore set provides a saved game that Continue
     * resumes with that score.
     */
    private static void save(Phone phone, int score) {
        LevelScene saved = new LevelScene(phone.midlet);
        saved.totalScore = score;
        saved.saveProgress();
    }

    /** Continues the saved game, quits it and enters the name for its score. */
    private static void finishGame(Phone phone, String name) throws Exception {
        while (phone.midlet.gameCanvas.menuItemIndex() > 0) phone.press(Phone.LEFT);
        // Continue is main-menu item 0, which is why the cursor is first moved left to the start.
        phone.press(Phone.FIRE).await(34).ok();
        phone.press(Phone.SOFT_LEFT).await(24).press(Phone.DOWN).press(Phone.DOWN).press(Phone.FIRE).await(50);
        // Quitting on screen 50 and confirming leads to name entry, screen 20; the upload happens
        // on the way back to screen 3.
        phone.press(Phone.DOWN).press(Phone.FIRE).await(20).enterName(name).await(3);
    }

    /**
     * Moves the cursor to main-menu item 3 from either side, then selects it.
     */
    private static Phone online(Phone phone) throws Exception {
        while (phone.midlet.gameCanvas.menuItemIndex() > 3) phone.press(Phone.LEFT);
        while (phone.midlet.gameCanvas.menuItemIndex() < 3) phone.press(Phone.RIGHT);
        return phone.press(Phone.FIRE);
    }
}
