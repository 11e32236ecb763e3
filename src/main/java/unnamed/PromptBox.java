/*
 * Shows a text box and blocks the constructing thread until a command is chosen. It then restores
 * the previous screen and reports through cancelled whether OK was chosen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class PromptBox extends TextBox implements CommandListener {
	private Displayable returnScreen;
	private Command okCommand;
	public boolean cancelled = false;
	private boolean active = true;

	public PromptBox(Displayable returnScreen, char[] title, char[] text, int numChars, int constraints, char[] okString, char[] cancelString) {
		super(new String(title), new String(text), 8, 0);

		if (okString != null) {
			this.okCommand = new Command(new String(okString), Command.OK, 0);
			addCommand(okCommand);
		}
		
		if (cancelString != null)
			addCommand(new Command(new String(cancelString), Command.CANCEL, 0));

		setCommandListener(this);
		this.returnScreen = returnScreen;
		// The box is shown and waited on under the same monitor that commandAction holds, so its
		// notifyAll wakes this wait.
		synchronized(this) {
			Display.getDisplay(BaseMidlet.instance).setCurrent(this);
			try {
				wait();
			} catch(Exception e) { System.out.println("asdfsaadsfsagdsagdsag"); }
		}
	}

	public synchronized final void commandAction(Command c, Displayable d) {
		// Only the first command counts, and later ones are ignored.
		if (active)
		{
			// Any command other than OK cancels, and with no OK command every command does.
			cancelled = c != okCommand;
			Display.getDisplay(BaseMidlet.instance).setCurrent(returnScreen);
			active = false;
			notifyAll();
		}
	}
}
