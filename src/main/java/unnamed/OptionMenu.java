/*
 * Picks the next slot of a 28-slot message list to show. checkAndSelect walks the slots in index
 * order and skips those marked in slotUsed. It tests each remaining slot's condition against
 * DataLoader's frame table or the skipIndex argument, then pushes the first slot that passes as a
 * pair of text resources through the inherited push. If MessageBox.isEmpty() then reports true,
 * slot 27's texts are pushed as well, and selectedIndex keeps the chosen slot.
 */
package unnamed;

public abstract class OptionMenu extends TileSelector {

    public static SpriteFrames sharedFrames = null;

    SpriteFrames frames;

    int frameIndex;

    public int selectedIndex;
    /**
     * Indexed 0 to 27 by checkAndSelect, so it must hold at least 28 entries; a true entry makes
     * that slot ineligible. This method only reads it, so marking a slot as shown is left to
     * callers.
     */
    public boolean[] slotUsed;
    boolean enabled = true;

    /**
     * Finds the first unused slot whose condition holds, selects it and shows its text.
     */
    public final boolean checkAndSelect(int skipIndex) {
        // Slots are tried in ascending order and the first eligible one wins, so lower indices
        // take priority when several conditions hold. Slots 1 to 7, 22, 23 and 25 have no case and
        // keep enable false, so they are never chosen here.
        for (int i = 0; i < 28; i++) {
            if (slotUsed[i]) continue;

            boolean enable = false;
            // The frame scans below stop at this count, so with zero frames every scanning case
            // stays false.
            int totalFrames = DataLoader.getFrameCount();
            switch (i) {
                case 0:
                    // Slots 0 and 27 share this test: they are eligible only when skipIndex is 0.
                    enable = skipIndex == 0;
                    break;
                case 8:
                    // Slots 8 and 9 split on the value getSecondValue returns for skipIndex and
                    // column 2: 1 or 3 enables slot 8, 2 or 4 enables slot 9, and any other value
                    // enables neither.
                    enable = DataLoader.getSecondValue(skipIndex, 2) == 1 ||
                             DataLoader.getSecondValue(skipIndex, 2) == 3;
                    break;
                case 9:
                    enable = DataLoader.getSecondValue(skipIndex, 2) == 2 ||
                             DataLoader.getSecondValue(skipIndex, 2) == 4;
                    break;
                case 11: {
                    enable = false;
                    // Eligible when some frame row has 2 in column 1 and a column-0 creature index
                    // that Creature.isSpecial rejects; slots 12 and 14 repeat this test with 6 and
                    // 5.
                    for (int j = 0; j < totalFrames; j++) {
                        int monIdx = DataLoader.getFrameValue(j, 0);
                        int frameType = DataLoader.getFrameValue(j, 1);
                        if (frameType == 2 && !Creature.isSpecial(monIdx)) {
                            enable = true;
                            break;
                        }
                    }
                    break;
                }
                case 12: {
                    enable = false;
                    for (int j = 0; j < totalFrames; j++) {
                        int monIdx = DataLoader.getFrameValue(j, 0);
                        int frameType = DataLoader.getFrameValue(j, 1);
                        if (frameType == 6 && !Creature.isSpecial(monIdx)) {
                            enable = true;
                            break;
                        }
                    }
                    break;
                }
                case 10:
                    enable = false;
                    // Unlike slots 11, 12 and 14, only column 1 is checked here, with no
                    // Creature.isSpecial filter.
                    for (int j = 0; j < totalFrames; j++) {
                        int frameType;
                        if ((frameType = DataLoader.getFrameValue(j, 1)) == 11) {
                            enable = true;
                            break;
                        }
                    }
                    break;
                case 13:
                    enable = false;
                    // Slots 13, 15 to 21, 24 and 26 each look for one fixed value in column 0 of
                    // any frame row; for example slot 15 needs a row whose column 0 is 22.
                    for (int j = 0; j < totalFrames; j++) {
                        if (DataLoader.getFrameValue(j, 0) == 10) {
                            enable = true;
                            break;
                        }
                    }
                    break;
                case 14: {
                    enable = false;
                    for (int j = 0; j < totalFrames; j++) {
                        int monIdx = DataLoader.getFrameValue(j, 0);
                        int frameType = DataLoader.getFrameValue(j, 1);
                        if (frameType == 5 && !Creature.isSpecial(monIdx)) {
                            enable = true;
                            break;
                        }
                    }
                    break;
                }
                case 15:
                    enable = false;
                    for (int j = 0; j < totalFrames; j++) {
                        if (DataLoader.getFrameValue(j, 0) == 22) {
                            enable = true;
                            break;
                        }
                    }
                    break;
                case 16:
                    enable = false;
                    for (int j = 0; j < totalFrames; j++) {
                        if (DataLoader.getFrameValue(j, 0) == 18) {
                            enable = true;
                            break;
                        }
                    }
                    break;
                case 17:
                    enable = false;
                    for (int j = 0; j < totalFrames; j++) {
                        if (DataLoader.getFrameValue(j, 0) == 23) {
                            enable = true;
                            break;
                        }
                    }
                    break;
                case 18:
                    enable = false;
                    for (int j = 0; j < totalFrames; j++) {
                        if (DataLoader.getFrameValue(j, 0) == 17) {
                            enable = true;
                            break;
                        }
                    }
                    break;
                case 19:
                    enable = false;
                    for (int j = 0; j < totalFrames; j++) {
                        if (DataLoader.getFrameValue(j, 0) == 20) {
                            enable = true;
                            break;
                        }
                    }
                    break;
                case 20:
                    enable = false;
                    for (int j = 0; j < totalFrames; j++) {
                        if (DataLoader.getFrameValue(j, 0) == 24) {
                            enable = true;
                            break;
                        }
                    }
                    break;
                case 21:
                    enable = false;
                    for (int j = 0; j < totalFrames; j++) {
                        if (DataLoader.getFrameValue(j, 0) == 25) {
                            enable = true;
                            break;
                        }
                    }
                    break;
                case 24:
                    enable = false;
                    for (int j = 0; j < totalFrames; j++) {
                        if (DataLoader.getFrameValue(j, 0) == 15) {
                            enable = true;
                            break;
                        }
                    }
                    break;
                case 26:
                    enable = false;
                    for (int j = 0; j < totalFrames; j++) {
                        if (DataLoader.getFrameValue(j, 0) == 14) {
                            enable = true;
                            break;
                        }
                    }
                    break;

                case 27:
                    enable = skipIndex == 0;
                    break;
            }

            if (enable) {
                selectedIndex = i;
                // Both text ids are fixed bases plus the slot number, so slot 8 pushes strings
                // 131240 and 131212.
                push(TextResources.getString(131232 + selectedIndex),
                                TextResources.getString(131204 + selectedIndex), null, -1, 2, selectedIndex);
                // The fallback ids equal the bases plus 27, so this pushes exactly the texts slot
                // 27 would; selectedIndex still holds the slot chosen above.
                if (MessageBox.isEmpty()) {
                    push(TextResources.getString(131259),
                                    TextResources.getString(131231), null, -1, 2, 27);
                }
                // Stops at the first match, so one call pushes at most one slot plus the fallback.
                return true;
            }
        }
        // Reached when every slot is used or fails its test; nothing is pushed and selectedIndex
        // keeps its old value.
        return false;
    }
}
