/*
 * Runs a script-driven menu front end. Each screen is a flat short[] node buffer: a node's opcode
 * sits at offset+1 and its numeric argument at offset+8. loadCoreStep fills the shared images and
 * app-property strings at load state 5 and then registers this object with ComponentTree.
 * refreshText reads those fields whenever a node is built. handleOpcode, handleMenuOp,
 * handleAction and handleEvent respond to selections, ticks and events by switching screens
 * through ComponentTree.loadById, replaceTop or pop. selectedEntry, pendingState and pendingCode
 * carry a value from the handler that sets it to a later screen, so the setting call has to come
 * before that screen is refreshed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen2 extends ThresholdTextList
{
   /**
    * Full-screen image drawn once from setupSlots at load state 5; refreshText hands it to the
    * image nodes with opcodes 150, 124, 155, 160, 139, 135, 0 and 143.
    */
   private ImageHolder backBuffer;
   /**
    * Loaded from /splash.png at load state 5. handleEvent type 3 sets it to null and clears node
    * 63 when the event differs from pendingState.
    */
   private ImageHolder splashImage;
   /**
    * Version, vendor and name come from the MIDlet properties, with "?.?.?" or "??" when a
    * property is absent, and are formatted together into the opcode 102 node.
    */
   private char[] versionText;
   private char[] vendorText;
   private char[] appNameText;
   /**
    * Records only whether the UNITYGAMECATALOGURL property exists; the opcode 30 node is hidden
    * when it does not. handleMenuOp reads the property again itself.
    */
   private boolean hasCatalogUrl;
   /**
    * Argument of the last opcode 2 node chosen. Opcodes 58, 55, 57 and -4 on the next screen use
    * it to pick string 54+n, string 38+n and flagsBool[n].
    */
   private int selectedEntry = 0;
   /**
    * Holds screen id 3 or 1 from recordState, otherwise 0. handleEvent treats an event equal to it
    * as unchanged, and the opcode 15 node consumes it as its tag and resets it to 0.
    */
   private int pendingState;
   /**
    * Screen that opcode 119 loads. It is set to 21 when an entered name is rejected, before the
    * error screen 22 is shown.
    */
   private int pendingCode;
   public boolean[] flagsBool;

   static
   {
      String[] playerLabels = { "Player", "Jouer", "Giocatore", "Spieler", "Jugador" };
   }

   /**
    * True when two or more languages are available; refreshText uses it to show or hide the opcode
    * 63 node that opens the language menu.
    */
   public final boolean hasMultipleLanguages()
   {
      return TextResources.getLanguageCount() > 1;
   }

   /**
    * Returns true only for states 5 and 22, and any other state returns false with no side
    * effects. State 5 does all the loading and then falls through into case 22's return.
    */
   public final boolean loadCoreStep(int p_nState)
   {
      switch (p_nState)
      {
         case 5:
            // Garbage collection is requested around each large image so memory freed by earlier
            // steps can be reclaimed before the next allocation.
            System.gc();
            SpriteFrames sf = setupSlots();
            Image img = Image.createImage(width, height);
            // The frame set is drawn once into a width by height image at 0,0, so screens reuse
            // backBuffer instead of rendering the frames again.
            sf.render(img.getGraphics(), 0, -1, 0, 0);
            backBuffer = new ImageHolder(img);
            setSheet(null);
            System.gc();

            splashImage = new ImageHolder(ResourceLoader.loadImage("/splash.png"));
            System.gc();

            hasCatalogUrl = BaseMidlet.instance.getAppProperty("UNITYGAMECATALOGURL") != null;

            String versionStr = BaseMidlet.instance.getAppProperty("MIDlet-Version");
            if (versionStr == null)
               versionStr = "?.?.?";
            versionText = versionStr.toCharArray();

            String vendorStr = BaseMidlet.instance.getAppProperty("MIDlet-Vendor");
            if (vendorStr == null)
               vendorStr = "??";
            vendorText = vendorStr.toCharArray();

            String appNameStr = BaseMidlet.instance.getAppProperty("MIDlet-Name");
            if (appNameStr == null)
               appNameStr = "??";
            appNameText = appNameStr.toCharArray();

            // Runs only after every field that refreshText reads has been filled.
            ComponentTree.init(this, this, this, getSkFont(), 1);
         case 22:
            return true;
      }
      return false;
   }

   /**
    * Remembers only screens 3 and 1, then switches to screen 2. Any other loaded screen leaves
    * pendingState untouched and nothing is loaded.
    */
   public final void recordState()
   {
      int screenId = ComponentTree.getLoadedId();
      if ((screenId == 3) || (screenId == 1))
      {
         pendingState = screenId;
         ComponentTree.loadById(2);
      }
   }

   /**
    * Allocates timer slot 2 before loading the main menu graph.
    */
   public static void showMainMenu()
   {
      GameTimer.allocate(2);
      LevelLoader.loadLevels("/MainMenuGraph.twe");
   }

   public static void resetGame()
   {
      LevelLoader.unloadLevels();
      TextResources.unload(1);
   }

   /**
    * Resets the node's X to 0 unless the offset is -1. For an opcode 1 level node beyond bestLevel
    * it clears the label and refreshes titles. With bestLevel 4, for example, a node with argument
    * 7 loses its label, while argument 3 keeps it.
    */
   public final void executeScriptOp(short[] p_abScript, int p_nOffset)
   {
      if (p_nOffset != -1)
         ElementOps.setX(p_abScript, p_nOffset, 0);

      int paramOffset;
      switch (p_abScript[p_nOffset + 1])
      {
         case 1:
            paramOffset = p_nOffset;
            int levelIndex = p_abScript[paramOffset + 8];
            if (levelIndex <= bestLevel)
               break;
            ElementOps.setLabel(p_abScript, p_nOffset, null, 0);
            ComponentTree.refreshTitles();
        default:
            break;
      }
   }

   public abstract boolean isCrosshairShown();

   public abstract void setCrosshairShown(boolean visible);

   /**
    * Opcodes in this set get the small font in refreshText.
    */
   public static boolean isActionCode(int code)
   {
      return (code == 98) || (code == 102) || (code == 94) || (code == -40) || (code == 153) || (code == -115) || (code == 158) || (code == 106) || (code == 109) || (code == 71) || (code == 75) || (code == 137) || (code == 141);
   }

   /**
    * Single-opcode cases are handled first, each with an early return, and the remaining opcodes
    * fall through to the switch below.
    */
   public final void handleOpcode(short[] p_abScript, int p_nOffset)
   {
      if (p_abScript[p_nOffset + 1] == 119)
      {
         ComponentTree.loadById(pendingCode);
         return;
      }
      else if (p_abScript[p_nOffset + 1] == 115)
      {
         // Text for opcode 115 is taken from the fixed node 153, not from the selected node,
         // before screen 11 replaces the top.
         setText(TextWidget.getText(p_abScript, 153));
         replaceTop(11);
         return;
      }
      else if (p_abScript[p_nOffset + 1] == 114)
      {
         char[] textStr = TextResources.getString(65627);
         char[] editText = TextWidget.getText(p_abScript, p_nOffset);

         String str = new String(editText);
         // Only the text before the first '*' is offered for editing, so "AB*" becomes "AB".
         if (str.indexOf("*") != -1)
            str = str.substring(0, str.indexOf("*"));
         editText = str.toCharArray();

         PromptBox promptBox = new PromptBox(this,
                 textStr, editText, 8,
                 0,
                 TextResources.getString(65636),
                 TextResources.getString(65637));

         // The prompt is used synchronously: cancelled and getString are read as soon as the
         // constructor returns, and a cancel leaves the node as it was.
         if (promptBox.cancelled)
            return;
         else
         {
            char[] editedText = promptBox.getString().toCharArray();
            boolean valid = true;
            // Accepts only letters, digits and '_'. Lowercase letters are shifted in place by 'A'
            // - 'a' (-32), so "ab_1" is stored as "AB_1". The first other character, such as '-',
            // stops the scan and rejects the name.
            for (int i = 0; i < editedText.length; i++)
            {
               if (!(((editedText[i] >= 'a') && (editedText[i] <= 'z')) || ((editedText[i] >= 'A') && (editedText[i] <= 'Z')) || ((editedText[i] >= '0') && (editedText[i] <= '9')) || (editedText[i] == '_')))
               {
                  valid = false;
                  break;
               }
               else if ((editedText[i] >= 'a') && (editedText[i] <= 'z'))
                  editedText[i] += 'A' - 'a';
            }

            // A rejected name or one the menu font cannot draw shows screen 22, whose opcode 119
            // then loads pendingCode 21.
            if (!valid || !getMenuFont().canDisplay(editedText))
            {
               pendingCode = 21;
               ComponentTree.loadById(22);
               return;
            }

            TextWidget.setText(p_abScript, p_nOffset, editedText);
            // Node 183 is shown only when the name is non-empty, and root node 0 is measured again
            // so the layout fits the new text.
            ElementOps.setVisible(p_abScript, 183, editedText.length > 0);
            ComponentTree.measureNode(p_abScript, 0, width, height, height);
            return;
         }
      }
      else if (p_abScript[p_nOffset + 1] == 66)
      {
         // Opcode 66 flips the crosshair, stores it with savePrimary(-1), and refreshText rewrites
         // the label from string 65660 or 65661.
         setCrosshairShown(!isCrosshairShown());

         savePrimary(-1);
         refreshText(p_abScript, p_nOffset);
         ComponentTree.measureNode(p_abScript, 0, width, height, height);
         return;
      }
      else if ((p_abScript[p_nOffset + 1] == 19) || (p_abScript[p_nOffset + 1] == -1))
      {
         replaceTop(8);
         return;
      }
      else if (p_abScript[p_nOffset + 1] == 163)
      {
         pop(true);
         return;
      }
      else if (p_abScript[p_nOffset + 1] == -39)
      {
         ComponentTree.loadById(10);
         return;
      }

      int paramOffset;
      switch (p_abScript[p_nOffset + 1])
      {
         case 1:
            paramOffset = p_nOffset;
            int levelIndex = p_abScript[paramOffset + 8];
            // Only levels up to bestLevel start: level and levelProgress are set, onSelect(true)
            // runs and screen 8 replaces the top. A locked level does nothing.
            if (levelIndex <= bestLevel)
            {
               level = levelIndex;
               levelProgress = level;

               onSelect(true);
               replaceTop(8);
            }
            break;

         case 64:
         case 130:
            // Opcodes 64 and 130 share the isActive(1) toggle. When it ends up active, 130 calls
            // play(5, 0) and 64 calls play(0, 0).
            setActive(!isActive(1));
            savePrimary(-1);

            if ((int) p_abScript[p_nOffset + 1] == 130)
            {
               if (isActive(1))
                  play(5, 0);
            }
            else
            {
               if (isActive(1))
                  play(0, 0);
            }

            refreshText(p_abScript, p_nOffset);
            ComponentTree.measureNode(p_abScript, 0, width, height, height);
            return;
         case 65:
         case 131:
            // Opcodes 65 and 131 flip enabled, persist it and redraw the label from string 23 or
            // 24.
            enabled = !enabled;
            savePrimary(-1);

            refreshText(p_abScript, p_nOffset);
            ComponentTree.measureNode(p_abScript, 0, width, height, height);
            return;
         case 2:
            // The entry index must be stored before screen 9 loads, because that screen's nodes
            // read selectedEntry in refreshText.
            selectedEntry = p_abScript[p_nOffset + 8];
            ComponentTree.loadById(9);
            return;
         case 122:
            ComponentTree.loadById(3);
            return;
         case 128:
            pop(true);
            return;
         case 24:
            replaceTop(11);
            break;
         case 27:
         case 25:
            // Screen 20 when updateSelection returns text, screen 21 when it returns an empty
            // array.
            ComponentTree.loadById(updateSelection().length != 0 ? 20 : 21);
            break;
         case 39:
            // Opcodes 39, 40 and 38 map to navigate modes 1, 2 and 0.
            navigate(1);
            break;
         case 40:
            navigate(2);
            break;
         case 38:
            navigate(0);
            break;
         case 8:
            // The setting becomes active only if node 184 had focus; selectAction case 1 puts
            // focus back on 184 when active or on 214 otherwise.
            setActive(ComponentTree.getFocusedNode() == 184);
            ComponentTree.unload();
            break;
         case 63:
            // Builds the language menu fresh each time and loads it as screen 32.
            ComponentTree.load(32, buildMenuScreen(true));
            return;
         default:
            // On screens 31 and 32 the opcode minus 168 is taken as the language index.
            // buildMenuScreen passes 0xa8 + l (168 + l) to TextWidget.reset for language l, so 170
            // selects language 2. Screen 31 then goes to screen 10 and screen 32 to screen 9.
            if (ComponentTree.getLoadedId() == 31)
            {
               TextResources.setLanguage((int) p_abScript[p_nOffset + 1] - 168);
               savePrimary(-1);

               replaceTop(10);
               break;
            }
            else if (ComponentTree.getLoadedId() == 32)
            {
               TextResources.setLanguage((int) p_abScript[p_nOffset + 1] - 168);
               savePrimary(-1);

               replaceTop(9);
            }
      }
   }

   public abstract void paintItem(short[] p_abScript, int p_nOffset, Graphics g);

   public abstract int measureItem(short[] p_abScript, int p_nOffset, int width, int height, int maxY);

   public abstract void paintRegion(short[] p_abScript, int p_nOffset, Graphics g, int x, int y, int width, boolean isActive);

   public final void handleAction(short[] p_abScript, int p_nOffset)
   {
      switch (p_abScript[p_nOffset + 1])
      {
         // Opcode -46 has a label (string 10) and hint (string 9) only while its text is
         // non-empty; otherwise both are cleared with 0.
         case -46:
            char[] textData = TextWidget.getText(p_abScript, p_nOffset);
            boolean hasText= textData.length != 0;
            ElementOps.setLabel(p_abScript, p_nOffset, hasText ? TextResources.getString(10) : null, hasText ? -1 : 0);
            ElementOps.setHint(p_abScript, p_nOffset, hasText ? TextResources.getString(9) : null, hasText ? -1 : 0);
            ComponentTree.refreshTitles();
            return;
         case 9:
            return;
         case 16:
            // Timer 1 is started by onPauseEvent. After 10000 ms the tree moves to 16; before
            // that, node 90 is visible in the first 500 ms of each second. At 3400 ms, 400 < 500
            // so it shows; at 3700 ms it is hidden.
            long elapsed = GameTimer.elapsed(1);
            if (elapsed >= 10 * 1000)
               ComponentTree.navigate(16);
            else
            {
               ElementOps.setVisible(p_abScript, 90, (elapsed % 1000) < 500);
               return;
            }
            break;
      }
   }

   public abstract int scrollBarWidth();

   public static boolean hasType(int code)
   {
      return (code == 79);
   }

   public static boolean isCode56(int code)
   {
      return (code == 56);
   }

   public static boolean isCode58(int code)
   {
      return (code == 58);
   }

   /**
    * True for exactly the ten listed opcodes.
    */
   public static boolean isOtherKey(int code)
   {
      return (code == 23) || (code == 52) || (code == 62) || (code == 87) || (code == 37) || (code == 113) || (code == -8) || (code == 127) || (code == 146) || (code == 167);
   }

   public static boolean addType(int code)
   {
      // Every comparison is against 3, so only opcode 3 returns true.
      return (code == 3) || (code == 3) || (code == 3) || (code == 3) || (code == 3) || (code == 3) || (code == 3) || (code == 3) || (code == 3) || (code == 3);
   }

   /**
    * Common styling is applied first and the per-opcode switch after it. Nodes with flag 3 get the
    * menu font and fixed ints written at slots 4 and 2. The small-font check runs later, so its
    * font wins for nodes that match both.
    */
   public final void refreshText(short[] p_abScript, int p_nOffset)
   {
      int screenId = p_abScript[p_nOffset + 1];

      if (ElementOps.hasFlag(p_abScript, p_nOffset, 3))
      {
         TextWidget.setModel(p_abScript, p_nOffset, getMenuFont());
         ElementOps.setIntAt(p_abScript, p_nOffset, 0xFFE5EFFF, 4);
         ElementOps.setIntAt(p_abScript, p_nOffset, 0xFF000000, 2);
      }

      if (isActionCode(screenId) || isCode58(screenId) || addType(screenId))
         TextWidget.setModel(p_abScript, p_nOffset, getSmallFont());

      // Slots 24 and 23 are registered again on each refresh, passing the previous stored handle
      // back to registerObject.
      p_abScript[p_nOffset + 24] = ComponentTree.registerObject(scrollBarFrames(), p_abScript[p_nOffset + 24]);
      p_abScript[p_nOffset + 23] = ComponentTree.registerObject(OptionMenu.sharedFrames, p_abScript[p_nOffset + 23]);
      switch (screenId)
      {
         case -46:
            // The text is cleared before updateSelection is read, and the edit field is limited to
            // 8 characters with setDefaultMaxLength.
            setText("".toCharArray());

            char[] editStr = updateSelection();

            TextWidget.setText(p_abScript, p_nOffset, editStr);
            TextEditor.setDefaultMaxLength(p_abScript, p_nOffset, 8);
            return;
         case -45:
         case 114:
            setText("".toCharArray());

            char[] newText = updateSelection();
            TextWidget.setText(p_abScript, p_nOffset, newText);
            ElementOps.setVisible(p_abScript, 183, newText.length > 0);
            return;
         case -34:
            ElementOps.setVisible(p_abScript, p_nOffset, false);
            return;
         case 150:
         case 124:
         case 155:
         case 160:
         case 139:
         case 135:
         case 0:
         case 143:
            ImageElement.setSprite(p_abScript, p_nOffset, backBuffer);
            return;
         case 98:
         case 158:
            TextWidget.setText(p_abScript, p_nOffset, TextResources.formatArgs(TextResources.getString(35), MainCanvas.KEY_LABELS));
            return;
         case 2:
            // The node argument picks both string 38+n and flagsBool[n]; argument 3, for example,
            // shows string 41, with the marker if flagsBool[3] is false.
            screenId = p_abScript[p_nOffset + 8];
            String str = new String(TextResources.getString(38 + screenId));
            if (!flagsBool[screenId])
               str += " \u25a0";
            TextWidget.setText(p_abScript, p_nOffset, str.toCharArray());
            return;
         case 9:
            TextWidget.setText(p_abScript, p_nOffset, TextResources.formatArgs(TextResources.getString(isActive(1) ? 65625 : 65624), null));
            return;
         case 64:
         case 130:
            TextWidget.setText(p_abScript, p_nOffset, TextResources.getString(isActive(1) ? 21 : 22));
            return;
         case 65:
         case 131:
            TextWidget.setText(p_abScript, p_nOffset, TextResources.getString(enabled ? 23 : 24));
            return;
         case 122:
            TextWidget.setText(p_abScript, p_nOffset, TextResources.getString(65630));
            return;
         case 24:
            boolean exportEnabled = updateSelection().length != 0;
            ElementOps.setVisible(p_abScript, p_nOffset, exportEnabled);
            break;
         case 25:
            boolean importDisabled = updateSelection().length == 0;
            ElementOps.setVisible(p_abScript, p_nOffset, importDisabled);
            return;
         case 27:
            boolean checked = updateSelection().length != 0;
            ElementOps.setVisible(p_abScript, p_nOffset, checked);
            break;
         case 1:
            int levelIndex = p_abScript[p_nOffset + 8];
            boolean isLocked = false;
            // Labels are one-based. With bestLevel 4, argument 6 reads as level 7, gets the
            // marker, has bit 2 of its offset+2 word cleared and sets textBuffer to null.
            // Arguments of 45 and above are hidden whatever their lock state.
            String levelText = new String(TextResources.formatArgs(TextResources.getString(53), new char[][] { Integer.toString(levelIndex + 1).toCharArray() }));
            if (levelIndex > bestLevel)
            {
               levelText = levelText + " \u25a0";
               // locked levels lose flag bit 2
               p_abScript[p_nOffset + 2] &= ~2;
               isLocked = true;
            }
            TextWidget.setText(p_abScript, p_nOffset, levelText.toCharArray());
            if (isLocked)
               textBuffer = null;
            if (levelIndex >= 45)
               ElementOps.setVisible(p_abScript, p_nOffset, false);
            return;
         case 3:
            int r = p_abScript[p_nOffset + 8];
            // Row r shows r+1, values[r] and thresholds[r]. On screen 14 the row equal to
            // currentIndex also gets the value written at slot 0.
            char[] ts = TextResources.formatArgs(TextResources.getString(65656), new char[][] { Integer.toString(r + 1).toCharArray(), values[r], Integer.toString(thresholds[r]).toCharArray() });
            if ((ComponentTree.getLoadedId() == 14) && (currentIndex == r))
               ElementOps.setIntAt(p_abScript, p_nOffset, 0xFFE5EFFF, 0);
            TextWidget.setText(p_abScript, p_nOffset, ts);
            return;
      case 19:
      case -1:
         TextWidget.setText(p_abScript, p_nOffset, TextResources.formatArgs(TextResources.getString(1), MainCanvas.KEY_LABELS));
         if (isUpgraded())
            ElementOps.setTag(p_abScript, p_nOffset, -1);
         return;
      case 67:
         if (isUpgraded())
            ElementOps.setVisible(p_abScript, p_nOffset, false);
         return;
      case 58:
         TextWidget.setText(p_abScript, p_nOffset, TextResources.getString(54 + selectedEntry));
         return;
      case 57:
         // Ribbon frame 0 when the entry's flag is set, else frame 1, rendered into a new image on
         // every refresh.
         int frameIndex = flagsBool[selectedEntry]? 0 : 1;
         Image image = SpriteFrames.renderFrame(BoardBase.ribbonSheet, frameIndex);
         ImageElement.setSprite(p_abScript, p_nOffset, new ImageHolder(image));
         return;
      case 66:
         TextWidget.setText(p_abScript, p_nOffset, TextResources.getString(isCrosshairShown() ? 65660 : 65661));
         return;
      case 102:
         TextWidget.setText(p_abScript, p_nOffset, TextResources.formatArgs(TextResources.getString(65634), new char[][] { appNameText, versionText, vendorText }));
         return;
      case 63:
         ElementOps.setVisible(p_abScript, p_nOffset, hasMultipleLanguages());
         return;
      case 30:
         if (!hasCatalogUrl)
            ElementOps.setVisible(p_abScript, p_nOffset, false);
         return;
      case 29:
         return;
      case 18:
         ImageElement.setSprite(p_abScript, p_nOffset, splashImage);
         return;
      case 15:
         {
            // Only the first refresh after recordState sees the stored screen id, since it is
            // reset to 0 right after use.
            ElementOps.setTag(p_abScript, p_nOffset, pendingState);
            pendingState = 0;
            TextWidget.setText(p_abScript, p_nOffset, TextResources.formatArgs(TextResources.getString(1), MainCanvas.KEY_LABELS));
            return;
         }
      case -4:
         ElementOps.setVisible(p_abScript, p_nOffset, !flagsBool[selectedEntry]);
         return;
      case 31:
         return;
      case 55:
         TextWidget.setText(p_abScript, p_nOffset, TextResources.getString(38 + selectedEntry));
         return;
      case 163:
         TextWidget.setText(p_abScript, p_nOffset, TextResources.formatArgs(TextResources.getString(1), MainCanvas.KEY_LABELS));
         return;
      }
   }

   public final void handleEvent(int eventType, short[] p_abScript)
   {
      // An event is "changed" when its type differs from pendingState, which recordState may have
      // set to 3 or 1.
      boolean changed = eventType != pendingState;

      switch (eventType)
      {
         case 3:
            if (changed)
            {
               splashImage = null;
               ImageElement.setSprite(p_abScript, 63, null);
            }
            return;
         case 1:
            if (changed)
            {
               // Event 1 saves; screen 23 follows a failed save and screen 3 a successful one.
               if (!savePrimary(-1))
                  ComponentTree.loadById(23);
               else
                  ComponentTree.loadById(3);
            }
            return;
         case -24:
         case -25:
            play(0, 0);
            return;
      }
   }

   public final void selectAction(int actionId, short[] p_abScript)
   {
      int focusNode;
      switch (actionId)
      {
         case -6:
            // Case -6 searches for focus starting from levelProgress - 1, then calls
            // onPageChanged(false).
            focusNode = ElementOps.findFocus(p_abScript, -1, levelProgress - 1, 1, 3);
            onPageChanged(false);
            break;
         case 4:
            focusNode = ElementOps.findFirst(p_abScript, 3);
            if (isActive(1))
               play(0, 0);
            break;
         case 3:
            focusNode = 90;
            break;
         case 1:
            focusNode = isActive(1) ? 184 : 214;
            break;
         default:
            focusNode = ElementOps.findFirst(p_abScript, 3);
            break;
      }

      // Exactly one node gets focus; any unlisted action id falls back to findFirst.
      ComponentTree.setFocus(focusNode);
   }

   public final void handleMenuOp(short[] p_abScript, int p_nOffset)
   {
      if (p_abScript[p_nOffset + 1] == 127)
      {
         pop(true);
         return;
      }
      else if (p_abScript[p_nOffset + 1] == 73)
      {
         savePrimary(-1);
         saveSecondary(-1);

         String appProperty = BaseMidlet.instance.getAppProperty("UNITYGAMECATALOGURL");
         // Both save slots are written before the catalog URL is opened. stop(false) runs only
         // when platformRequest returns true, exceptions are ignored, and screen 4 loads either
         // way.
         try
         {
            if (BaseMidlet.instance.platformRequest(appProperty))
               stop(false);
         }
         catch (Exception e)
         {
         }
         ComponentTree.loadById(4);
         return;
      }
      else if (p_abScript[p_nOffset + 1] == 12)
      {
         ComponentTree.navigate(16);
         return;
      }

      if ((p_abScript[p_nOffset + 1] == 16) || (p_abScript[p_nOffset + 1] == 122) || (p_abScript[p_nOffset + 1] == 8))
      {
         stop(false);
         return;
      }
      else if (p_abScript[p_nOffset + 1] == 106)
      {
         stop(false);
         return;
      }
      else if (p_abScript[p_nOffset + 1] == 71)
      {
         checkTargets();
         ComponentTree.loadById(4);
         return;
      }
      else if (p_abScript[p_nOffset + 1] == 109)
      {
         // Screen 21 is loaded before the flags are reset and saved.
         ComponentTree.loadById(21);

         resetFlags();
         saveSecondary(-1);
         return;
      }
      else if (p_abScript[p_nOffset + 1] == 141)
      {
         // Opcodes 141 and 137 pop without the true argument and then replace the top with screen
         // 2 or 7; 137 also calls onSelect(false).
         pop(false);
         replaceTop(2);
         return;
      }
      else if (p_abScript[p_nOffset + 1] == 137)
      {
         pop(false);
         replaceTop(7);
         onSelect(false);
         return;
      }
      else if (p_abScript[p_nOffset + 1] == 2)
      {
         selectedEntry = p_abScript[p_nOffset + 8];
         ComponentTree.loadById(9);
         return;
      }

      int paramOffset;
      switch (p_abScript[p_nOffset + 1])
      {
         case 1:
            paramOffset = p_nOffset;
            int levelIndex = p_abScript[paramOffset + 8];
            // Same level start as in handleOpcode, but a locked level returns at once.
            if (levelIndex > bestLevel)
               return;
            level = levelIndex;
            levelProgress = level;

            onSelect(true);
            replaceTop(8);
            break;
      }
   }

   /**
    * Lays out L languages in L + 151 + 30L shorts: the root is at 0, an image at 32, a container
    * at 59 holding the title at 91 and the list at 121. Entries start at L + 151, each 30 shorts
    * long. With L = 3 the buffer is 244 long and entries sit at 154, 184 and 214, the last ending
    * exactly at 244.
    */
   protected static short[] buildMenuScreen(boolean drFlag)
   {
      GameTimer.allocate(2);

      int availableLanguages = TextResources.getLanguageCount();
      short[] screenBuffer = new short[availableLanguages + 30 + 121 + availableLanguages * 30];
      int i = 0;
      screenBuffer[i + 7] = -1;
      SpriteRenderer.initEntry(screenBuffer, i, 2, 0xa4, 0x3, 0x1, 2);
      ImageElement.reset(screenBuffer, i + 32, 4, 0x0, 0x1);
      SpriteRenderer.initEntry(screenBuffer, i + 59, 2, 0xa5, 0x23, 0x3, 2);
      SpriteRenderer.setSlot(screenBuffer, i + 0, 0, i + 32);
      SpriteRenderer.setSlot(screenBuffer, i + 0, 1, i + 59);

      TextWidget.reset(screenBuffer, i + 91, 3, 0xa6, 0x21);
      TextWidget.setText(screenBuffer, i + 91, TextResources.getString(65633));
      SpriteRenderer.initEntry(screenBuffer, i + 121, 2, 0xa7, 0x43, 0x2, availableLanguages);
      ElementOps.setLabel(screenBuffer, i + 121, TextResources.getString(10), -2);
      // Only the drFlag variant gets a hint on the list.
      if (drFlag)
         ElementOps.setHint(screenBuffer, i + 121, TextResources.getString(8), 10);

      SpriteRenderer.setSlot(screenBuffer, i + 59, 0, i + 91);
      SpriteRenderer.setSlot(screenBuffer, i + 59, 1, i + 121);
      // Moves i past the list node, whose room grows with the language count, to the first entry
      // slot.
      i += availableLanguages + 151;

      // one text entry per language, attached to the language list at 121
      for (int l = 0; l < availableLanguages; l++)
      {
         TextWidget.reset(screenBuffer, i + l * 30, 3, 0xa8 + l, 0xb);
         TextWidget.setText(screenBuffer, i + l * 30, TextResources.getLanguageName(l));
         SpriteRenderer.setSlot(screenBuffer, 121, l, i + l * 30);
         ElementOps.setTag(screenBuffer, i + l * 30, -1);
      }

      return screenBuffer;
   }

   private void navigate(int mode)
   {
      // Collects levels 0..bestLevel whose DataLoader.getSecondValue(i, 2) equals mode and picks
      // one with nextInt(matchCount). With bestLevel 3 and values 1, 0, 1, 2, mode 1 matches
      // levels 0 and 2. With no match, mode 2 loads screen 7, mode 1 loads screen 6 and mode 0
      // does nothing.
      onPageChanged(true);

      int matchCount = 0;
      int[] matchingLevels = new int[bestLevel + 1];
      for (int i = 0; i <= bestLevel; i++)
      {
         int rating = DataLoader.getSecondValue(i, 2);
         switch (mode)
         {
            case 0:
               if (rating == 0)
                  matchingLevels[matchCount++] = i;
               break;
            case 1:
               if (rating == 1)
                  matchingLevels[matchCount++] = i;
               break;
            case 2:
               if (rating == 2)
                  matchingLevels[matchCount++] = i;
               break;
         }
      }

      if (matchCount > 0)
      {
         level = matchingLevels[nextInt(matchCount)];
         replaceTop(8);
      }
      else if (mode == 2)
         ComponentTree.loadById(7);
      else if (mode == 1)
         ComponentTree.loadById(6);
   }

   /**
    * Starts timer 1 only for focus 1 or 3; handleAction opcode 16 measures its elapsed time.
    */
   public final void onPauseEvent(int focusIndex)
   {
      if ((focusIndex == 1) || (focusIndex == 3))
         GameTimer.start(1);
   }

   protected abstract void setText(char[] p_pcText);

   protected abstract void checkTargets();

   public abstract void resetFlags();
}
