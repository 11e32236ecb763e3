/*
 * Launches with a catalogue descriptor value and listens to the emulator's messages. It chooses
 * node 30 on the main menu (screen 17) and confirms with the left soft key, then waits for a
 * message carrying that value. Back on the main menu, records "a" and "b" must both exist, whereas
 * "b" was absent before.
 */
package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreGamesTest extends GameHarness {
    @BeforeClass
    public static void startGame() {
        launch(jad("UNITYGAMECATALOGURL: http://example.com/catalog"));
    }

    @Test
    public void moreGamesSavesBothRecordsAndHandsTheAddressToTheHost() {
        final StringBuffer asked = new StringBuffer();
        // The emulator reports the platform request as a message, whose text is gathered in asked.
        Message.addListener((level, title, text, thrown) -> asked.append(text));
        toMainMenu();
        // Record "b" must not exist before the more-games screen is used.
        assertNull(PersistentRecord.readRecord("b"));
        choose(node(30));
        awaitScreen(17);
        press(SOFT_LEFT);
        await("platform request", 5000, () -> asked.indexOf("http://example.com/catalog") != -1);
        awaitScreen(4);
        assertTrue(PersistentRecord.readRecord("a") != null && PersistentRecord.readRecord("b") != null);
    }
}
