/*
 * Exercises low-level rules on the live game: key codes and the key-state table, code entry, the
 * state and options records, high-score order, string ids and argument filling, sprite-pack
 * rendering and font metrics. Tests that inspect the key table hold game.keyLock, so the game loop
 * cannot consume a press between the calls and the assertions.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, checked on the running game while it shows the language list. */
public class RulesTest extends GameHarness {
    @Before
    public void booted() {
        awaitScreen(31);
    }

    @Test
    public void keysMapToTheirIndexesAndAPressActsOnceHowLongItIsHeld() {
        // Pairs of {key code, keyState index}: digits, * and # map to 0-11 and the negative codes
        // to 14-22.
        int[][] map = {{'0', 0}, {'9', 9}, {'*', 10}, {'#', 11}, {-5, 14}, {-1, 15}, {-2, 16}, {-3, 17}, {-4, 18},
                {-98, 19}, {-99, 20}, {-6, 21}, {-7, 22}};
        synchronized (game.keyLock) {
            for (int[] m : map) {
                // Under the lock, a press leaves the entry at 1 and its release leaves it at 3.
                game.keyPressed(m[0]);
                assertEquals(1, game.keyState[m[1]]);
                game.keyReleased(m[0]);
                assertEquals(3, game.keyState[m[1]]);
            }
            Arrays.fill(game.keyState, (byte) 0);
            // A code with no index must leave all 23 entries at zero.
            game.keyPressed(100);
            game.keyReleased(100);
            assertArrayEquals(new byte[23], game.keyState);
        }
        int start = ComponentTree.getFocusedNode(), moves = 0, last = start;
        game.keyPressed(DOWN);
        // DOWN is held for a second while focus is polled every 5 ms; it must move only once, so
        // holding a key does not repeat it.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; sleep(5))
            if (ComponentTree.getFocusedNode() != last) {
                moves++;
                last = ComponentTree.getFocusedNode();
            }
        game.keyReleased(DOWN);
        assertEquals(1, moves);
        // Press and release inside one lock both land before any frame reads the table, yet the
        // press must still act and bring focus back.
        synchronized (game.keyLock) {
            game.keyPressed(UP);
            game.keyReleased(UP);
        }
        await("a press and release within one frame", 2000, () -> ComponentTree.getFocusedNode() == start);
    }

    @Test
    public void aKeyTakenFromTheLiveTableIsTakenOnce() {
        // Bit 27 makes isKeyPressed read the live table; the first read takes the press, so the
        // second sees nothing while the key is still down.
        int live = 1 << 27;
        synchronized (game.keyLock) {
            game.keyPressed('0');
            assertTrue(game.isKeyPressed(0 | live));
            assertFalse(game.isKeyPressed(0 | live));
            game.keyReleased('0');
        }
        settle();
    }

    @Test
    public void codesStartWithHashRestartOnHashAndAnyOtherKeyDropsThem() {
        int row = game.getMenuFont().getHeight() + 1;
        // The second # starts the code over, so only #7377 counts and switches the overlay on.
        for (char c : "#73#7377".toCharArray())
            game.onKeyEvent(c);
        await("restarted code", 2000, () -> CodesTest.overlay(0, row));
        // The -2 drops the code, so the following 77 completes nothing; the # with six zeros and
        // 7377 forms no code either, so the overlay stays on.
        for (int c : new int[] {'#', '7', '3', -2, '7', '7', '#', '0', '0', '0', '0', '0', '0', '7', '3', '7', '7'})
            game.onKeyEvent(c);
        sleep(300);
        assertTrue(CodesTest.overlay(0, row));
        for (char c : "#7377".toCharArray())
            game.onKeyEvent(c);
        await("code toggles off", 2000, () -> !CodesTest.overlay(0, row));
    }

    @Test
    public void gameAndOptionRecordsReadBackWhatWasWritten() throws Exception {
        // Each field gets a value unlike its reset value below, so a field the records do not
        // carry fails an assertion.
        game.setText("ZED".toCharArray());
        game.level = 45;
        game.bestLevel = 7;
        game.levelProgress = 6;
        game.score = 1234;
        game.done = true;
        game.slotUsed[3] = true;
        game.flagsBool[2] = true;
        game.values[0] = "TOP".toCharArray();
        game.thresholds[0] = 999999;
        assertTrue(game.savePrimary(-1));
        game.setActive(true);
        game.enabled = false;
        game.setCrosshairShown(true);
        assertTrue(game.saveSecondary(-1));

        // values[0] gets a different name, so only the read can bring TOP back.
        game.setText(new char[0]);
        game.bestLevel = game.levelProgress = game.score = 0;
        game.done = game.slotUsed[3] = game.flagsBool[2] = false;
        game.values[0] = "ACE".toCharArray();
        game.setActive(false);
        game.enabled = true;
        game.setCrosshairShown(false);
        game.readState(new DataInputStream(new ByteArrayInputStream(PersistentRecord.readRecord("a"))));
        game.readOptions(new DataInputStream(new ByteArrayInputStream(PersistentRecord.readRecord("b"))));
        assertEquals("ZED", new String(game.updateSelection()));
        // readState leaves level at 0 even though 45 was set before saving and never cleared.
        assertEquals(0, game.level);
        assertEquals(7, game.bestLevel);
        assertEquals(6, game.levelProgress);
        assertEquals(1234, game.score);
        assertTrue(game.done && game.slotUsed[3] && game.flagsBool[2]);
        assertEquals("TOP", new String(game.values[0]));
        assertEquals(999999, game.thresholds[0]);
        assertTrue(game.isActive(1) && !game.enabled && game.isCrosshairShown());
        // Clears the active flag again so later tests on the shared game do not inherit it.
        game.setActive(false);
    }

    @Test
    public void scoresGoInOrderThePlayersOwnRowMovesUpAndALowScoreIsNotKept() {
        game.checkTargets();
        game.addHighScore("KIM".toCharArray(), 160000);
        assertEquals(3, game.currentIndex);
        assertEquals("KIM DAX", new String(game.values[3]) + " " + new String(game.values[9]));
        // A better score under the same name moves KIM's row up to 1 instead of adding a second
        // row; REX, NOVA and JAX now fill rows 2-4.
        game.addHighScore("KIM".toCharArray(), 210000);
        assertEquals(1, game.currentIndex);
        assertEquals("REX NOVA JAX", new String(game.values[2]) + " " + new String(game.values[3]) + " " + new String(game.values[4]));
        for (int i = 1; i < 10; i++)
            assertTrue(game.thresholds[i - 1] >= game.thresholds[i]);
        // A score of 100 does not make the table, so currentIndex stays -1 and record "a" must be
        // byte-for-byte unchanged.
        game.writeIndex = -1;
        byte[] saved = PersistentRecord.readRecord("a");
        game.addHighScore(new char[0], 100);
        assertEquals(-1, game.currentIndex);
        assertArrayEquals(saved, PersistentRecord.readRecord("a"));
        // An empty name with a score that makes the table is stored as DEFAULT, here at row 8.
        game.addHighScore(new char[0], 60000);
        assertEquals("DEFAULT", new String(game.values[8]));
    }

    @Test
    public void stringIdsCarryTheirTableAndArgumentsAreFilledIn() {
        // An id is (table << 16) | global number; 65656 is table 1, number 120, which that table
        // holds. Number 120 in table 0, or number 0 in table 2, lies outside the table and gives
        // null.
        assertTrue(TextResources.getString(65656) != null);
        assertNull(TextResources.getString(65656 & 0xFFFF));
        assertNull(TextResources.getString(2 << 16));
        char[] plain = "no markers".toCharArray();
        // Text with no $ marker comes back as the same array; "$$" yields one $ and "$1" the
        // second argument, so X goes unused.
        assertSame(plain, TextResources.formatArgs(plain, new char[][] {"x".toCharArray()}));
        assertEquals("a$b Y!", new String(TextResources.formatArgs("a$$b $1!".toCharArray(),
                new char[][] {"X".toCharArray(), "Y".toCharArray()})));
    }

    @Test
    public void spritePackFramesRenderWholeAtTheirSizeWhateverTheirOrigin() {
        SpriteFrames ribbon = SpriteFrames.loadFrames("/ribbon.uspac", "/ribbon.png", null, 0, null);
        int[] colour = new int[1];
        // ribbon.png is one flat colour, so its top-left pixel is the colour every pixel of a
        // fully drawn frame must have.
        ResourceStore.loadImage("/ribbon.png").getRGB(colour, 0, 1, 0, 0, 1, 1);
        assertEquals(16, ribbon.getData()[1]);
        // The frames have negative origins, e.g. -20,-20 for the 40x40 one, so each must be
        // shifted by its origin to fill its own image exactly.
        for (int f = 0; f < 16; f++) {
            Image frame = SpriteFrames.renderFrame(ribbon, f);
            assertEquals(ribbon.getWidth(f), frame.getWidth());
            assertEquals(ribbon.getHeight(f), frame.getHeight());
            int[] px = new int[frame.getWidth() * frame.getHeight()];
            frame.getRGB(px, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
            for (int p : px)
                assertEquals("frame " + f, Integer.toHexString(colour[0]), Integer.toHexString(p));
        }
    }

    @Test
    public void aSpriteOnPackedSlot240IsSkipped() throws Exception {
        // Written into the root of the test class path so loadFrames can open it as
        // /slot240.uspac.
        java.io.File f = new java.io.File(new java.io.File(RulesTest.class.getResource("/").toURI()), "slot240.uspac");
        f.deleteOnExit();
        // one sprite on slot 240 (u and v in one int), one frame with no parent showing it
        java.io.FileOutputStream out = new java.io.FileOutputStream(f);
        out.write(new byte[] {0, 40, 0, (byte) 0x80, 1, 1, 0, 0, (byte) 240, 0, 0, 0, 0, 4, 4, 1, 0, 0, 4, 4, -1, 0, 0, 0, 0});
        out.close();
        SpriteFrames pack = SpriteFrames.loadFrames("/slot240.uspac", "/ribbon.png", null, 0, null);
        assertEquals(240, pack.getData()[SpriteFrames.frameSize(pack.getData())]);
        // Rendering frame 0, whose one sprite sits on slot 240, into an 8x8 image must return 0.
        assertEquals(0, pack.render(Image.createImage(8, 8).getGraphics(), 0, -1, 0, 0));
    }

    @Test
    public void fontWidthsComeFromTheFontFile() throws Exception {
        // Reads the header as the tool writes it: a skipped byte, height, a skipped byte, space
        // width, signed gap and the character list, then one width byte per character.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceStore.loadBytes("/menufont.font")));
        in.readUnsignedByte();
        int height = in.readUnsignedByte();
        in.readUnsignedByte();
        int space = in.readUnsignedByte(), gap = in.readByte();
        String chars = in.readUTF();
        GraphicalFont font = game.getMenuFont();
        assertEquals(height, font.getHeight());
        for (int i = 0; i < chars.length(); i++)
            assertEquals("width of " + chars.charAt(i), in.readUnsignedByte(), font.charsWidth(new char[] {chars.charAt(i)}, 0, 1));
        // A character missing from the list takes the space width, and canDisplay rejects it.
        assertEquals(space, font.charsWidth(new char[] {'\u4e00'}, 0, 1));
        // The gap is added once between glyphs: with gap 1 and A and B each 7 wide, AB measures
        // 15.
        assertEquals(width(font, "A") + gap + width(font, "B"), width(font, "AB"));
        assertTrue(font.canDisplay("AZ09_".toCharArray()));
        assertFalse(font.canDisplay("A\u4e00".toCharArray()));
    }

    static int width(GraphicalFont font, String s) {
        return font.charsWidth(s.toCharArray(), 0, s.length());
    }
}
