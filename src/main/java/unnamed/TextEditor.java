/*
 * Provides multi-tap text entry for keypad fields stored in a short[] node table. onKey maps keys
 * 0-9 and 11 to letter cycles, 10 to shift and 17 to delete, then edits the field's text and lays
 * it out again. tickCursor ends a pending letter after its timeout and blinks the '*' cursor that
 * measure appends. handleFocus resets the state when focus moves between fields. All state is
 * static, so one field is edited at a time.
 */
package unnamed;

public abstract class TextEditor extends TextWidget {

   private static int charIndex;
   private static int lastKey;
   /**
    * Countdown that tickCursor lowers by 50 per call.
    */
   private static int timeout;
   private static boolean shiftState = true;
   /**
    * -1 means no field is active, 0 full with no cursor, 1 letter pending, 3 cursor shown and 4
    * cursor hidden.
    */
   private static int mode;
   // Multi-tap characters of keys 0-9 and 11; key 10 is the shift and has none.
   private static final String[] KEY_CHARS = {"0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", "", "_"};

   // The characters of the last key, in upper case while shift is on.
   private static char[] keyChars() {
      return (shiftState ? KEY_CHARS[lastKey].toUpperCase() : KEY_CHARS[lastKey]).toCharArray();
   }

   private static char[] resizeChars(char[] chars, int delta) {
      char[] resized = new char[chars.length + delta];
      // Copies the shorter length: "ab" with +1 becomes "ab" plus a zero char, and with -1 becomes
      // "a".
      System.arraycopy(chars, 0, resized, 0, delta < 0?resized.length:chars.length);
      return resized;
   }

   public static void setDefaultMaxLength(short[] node, int index, int value) {
      // Offset 32 holds the field's maximum text length, read by onKey and the focus and tick
      // handlers.
      node[index + 32] = 8;
   }

   public static int measure(short[] node, int index, int width, int x, int y) {
      char[] text = getText(node, index);
      // show the cursor while the focused field is in cursor mode
      if(ComponentTree.getFocusedNode() == index && mode == 3) {
         text = resizeChars(text, 1);
         text[text.length - 1] = '*';
      }

      return layoutText(node, index, x, y, width, false, text);
   }

   public static boolean onKey(short[] node, int index, int key) {
      boolean passOn = true;
      boolean changed = false;
      char[] text = getText(node, index);
      if(key == 10) {
         passOn = false;
         shiftState = !shiftState;
         // A pending letter is re-cased in place, e.g. 'b' becomes 'B'.
         if(mode == 1) {
            char ch = keyChars()[charIndex];
            text[text.length - 1] = ch;
            changed = true;
         }
      } else if(key == 17) {
         if(text.length > 0) {
            passOn = false;
            text = resizeChars(text, -1);
            changed = true;
            mode = 3;
            timeout = 500;
         }
      } else if(key >= 0 && key <= 11) {
         // Repeating the pending key cycles its characters: key 2 gives a, b, c, 2, then a again.
         if(lastKey == key && mode == 1) {
            passOn = false;
            charIndex = (charIndex + 1) % keyChars().length;
            char ch = keyChars()[charIndex];
            text[text.length - 1] = ch;
            timeout = 1000;
            changed = true;
         } else if(text.length < node[index + 32]) {
            lastKey = key;
            charIndex = 0;
            passOn = false;
            changed = true;
            text = resizeChars(text, 1);
            char ch = keyChars()[charIndex];
            text[text.length - 1] = ch;
            // Single-character keys (0, 1, 11) commit at once; the cursor shows only if room
            // remains.
            if(keyChars().length > 1) {
               mode = 1;
               timeout = 1000;
            } else if(text.length < node[index + 32]) {
               mode = 3;
               timeout = 500;
            } else {
               mode = 0;
            }
         } else {
            mode = 0;
         }
      }

      setText(node, index, text);
      if(changed) {
         remeasure(node, index);
      }

      // Keys not consumed here go to TextWidget.onKey, whose result is returned.
      if(passOn) {
         passOn = TextWidget.onKey(node, index, key);
      }

      return passOn;
   }

   private static void remeasure(short[] node, int index) {
      short size = node[index + 6];
      measure(node, index, node[index + 5], size, size);
   }

   public static void handleFocus(short[] node, int focused, int previous) {
      if(previous != -1 && ElementOps.hasFlag(node, previous, 25)) {
         int oldMode = mode;
         // Leaving a field with flag 25 drops any pending letter, and the field is laid out again
         // without the cursor if it was shown.
         mode = -1;
         if(oldMode == 3) {
            remeasure(node, previous);
         }
      }

      if(mode == -1 && focused != -1 && ElementOps.hasFlag(node, focused, 25)) {
         // lastKey is -1 so the first key press never counts as a repeat.
         lastKey = -1;
         int length = getText(node, focused).length;
         if(length < node[focused + 32]) {
            mode = 3;
            timeout = 500;
            remeasure(node, focused);
         } else {
            mode = 0;
         }
      }

   }

   public static void tickCursor(short[] node, int index) {
      // Only the focused field in mode 1, 3 or 4 counts down.
      if(ComponentTree.getFocusedNode() == index && mode > 0) {
         timeout -= 50;
         if(timeout < 0) {
            // 3 ^ 7 == 4: toggles the cursor blink state
            if(mode == 3 || mode == 4) {
               mode ^= 7;
               timeout = 500;
            } else {
               // When mode 1 times out, the pending letter stays, and the cursor shows if room
               // remains.
               int length = getText(node, index).length;
               if(length < node[index + 32]) {
                  mode = 3;
                  timeout = 500;
               } else {
                  mode = 0;
               }
            }

            remeasure(node, index);
         }

      }
   }

}
