/*
 * Opens the options screen (10) and flips three toggles, checking each one's game flag and its
 * label. The first toggle switches between texts 22 and 21, tips invert the enabled flag, and the
 * crosshair toggle switches between texts 65661 and 65660. Picking the second entry of the
 * language list (screen 32) sets language 1, reloads text 4, and keeps the first toggle's label at
 * text 21 in the new language.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class OptionsTest extends GameHarness {
    @Test
    public void togglesFlipTheirLabelsAndTheLanguageListReloadsTheText() {
        toMainMenu();
        choose(link(10));
        awaitScreen(10);
        assertArrayEquals(TextResources.getString(22), label(64));
        choose(node(64));
        settle();
        assertEquals(true, game.isActive(1));
        assertArrayEquals(TextResources.getString(21), label(64));

        // Tips may start either way, so the flag is compared with its own inverse and the label
        // must change.
        boolean tips = game.enabled;
        char[] before = label(65);
        choose(node(65));
        settle();
        assertEquals(!tips, game.enabled);
        assertFalse(new String(before).equals(new String(label(65))));

        assertArrayEquals(TextResources.getString(65661), label(66));
        choose(node(66));
        settle();
        assertEquals(true, game.isCrosshairShown());
        assertArrayEquals(TextResources.getString(65660), label(66));

        // Kept in the first language to show that the texts are reloaded.
        String options = new String(TextResources.getString(4));
        choose(node(63));
        awaitScreen(32);
        press(DOWN);
        press(FIRE);
        awaitScreen(10);
        assertEquals(1, TextResources.getLanguage());
        assertFalse(options.equals(new String(TextResources.getString(4))));
        // The toggle keeps its state across the reload.
        assertArrayEquals(TextResources.getString(21), label(64));
    }

    static char[] label(int code) {
        return TextWidget.getText(nodes(), node(code));
    }
}
