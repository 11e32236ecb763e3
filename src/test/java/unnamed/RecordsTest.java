/*
 * Changes settings through the menus, stores a high score and best level, and starts a named
 * adventure. It then destroys the MIDlet and boots a fresh one on the same record stores. After
 * the restart it checks that the language, sound focus, option flags, name, score table and best
 * level come back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class RecordsTest extends GameHarness {
    @Test
    public void optionsNameScoresAndProgressSurviveARestart() throws Exception {
        toMainMenu();
        choose(link(10));
        awaitScreen(10);
        choose(node(64));
        choose(node(65));
        choose(node(66));
        choose(node(63));
        awaitScreen(32);
        press(DOWN);
        press(FIRE);
        awaitScreen(10);
        press(SOFT_RIGHT);
        awaitScreen(4);
        game.bestLevel = 3;
        game.addHighScore("KIM".toCharArray(), 160000);
        choose(node(25));
        awaitScreen(21);
        NewAdventureTest.enterName("kim");
        await("start item", 5000, () -> node(115) != -1);
        choose(node(115));
        await("adventure started", 15000, () -> game.peek() == 13);

        // Destroying the app must stop the worker thread and leave exactly one record in each of
        // stores "a" and "b", which the restart reads back.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        assertFalse(game.worker.isAlive());
        assertTrue(RecordStore.openRecordStore("a", false).getNumRecords() == 1);
        assertTrue(RecordStore.openRecordStore("b", false).getNumRecords() == 1);

        // A new MIDlet in the same host and record store; the language is static, so it is cleared
        // as a fresh VM would have it.
        MainCanvas old = game;
        TextResources.setLanguage(-1);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // initMIDlet builds the new canvas on its own, so the test waits until BaseMidlet.canvas
        // differs from the captured old one before rebinding game to it.
        await("new game", 10000, () -> BaseMidlet.canvas != old);
        game = (MainCanvas) BaseMidlet.canvas;
        awaitScreen(1);
        assertEquals(1, TextResources.getLanguage());
        await("focus on sound on", 5000, () -> ComponentTree.getFocusedNode() == 184);
        assertFalse(game.enabled);
        assertTrue(game.isCrosshairShown());
        assertEquals("KIM", new String(game.updateSelection()));
        assertEquals("KIM", new String(game.values[3]));
        assertEquals(3, game.bestLevel);
    }
}
