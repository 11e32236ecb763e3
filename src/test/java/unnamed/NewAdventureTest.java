/*
 * Opens the new-adventure screen (21) and enters names through the native text box. A name with
 * '!' brings up screen 22, and fire returns to 21. A name with letters, an underscore and a digit
 * makes start item 115 appear, shown in capitals. Choosing it loads the adventure map, and the
 * game then returns the same capitalised name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

public class NewAdventureTest extends GameHarness {
    @Test
    public void nameFieldOpensTextBoxRejectsBadNamesAndStartsTheAdventure() {
        toMainMenu();
        choose(node(25));
        awaitScreen(21);
        // The start item is absent until a valid name has been entered.
        assertEquals(-1, node(115));
        enterName("ab!");
        awaitScreen(22);
        press(FIRE);
        awaitScreen(21);
        enterName("kim_7");
        await("start item", 5000, () -> node(115) != -1);
        // The accepted name is stored and shown in capitals.
        assertEquals("KIM_7", new String(TextWidget.getText(nodes(), node(114))));
        choose(node(115));
        // Loading may be seen in any of states 11, 12 or 13.
        await("adventure map loading", 15000, () -> game.peek() == 11 || game.peek() == 13 || game.peek() == 12);
        assertEquals("KIM_7", new String(game.updateSelection()));
    }

    /** Fires the focused name field, types into the text box it opens and presses its OK. */
    static void enterName(String name) {
        choose(node(114));
        // The field replaces the canvas with a PromptBox displayable.
        await("text box", 5000, () -> Display.getDisplay(BaseMidlet.instance).getCurrent() instanceof PromptBox);
        PromptBox box = (PromptBox) Display.getDisplay(BaseMidlet.instance).getCurrent();
        box.setString(name);
        Command ok = null;
        // Searches the commands of the current UI for one of type OK; if several exist, the last
        // one is kept.
        for (Object ui : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrentUI().getCommandsUI())
            if (((CommandUI) ui).getCommand().getCommandType() == Command.OK)
                ok = ((CommandUI) ui).getCommand();
        assertTrue("OK command", ok != null);
        // Calls the box's own handler, as the host does when OK is pressed.
        box.commandAction(ok, box);
        await("back on the canvas", 5000, () -> Display.getDisplay(BaseMidlet.instance).getCurrent() == game);
    }
}
