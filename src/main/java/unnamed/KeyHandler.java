package unnamed;

public abstract class KeyHandler extends TouchCanvas {

    byte[] keyState;

    public byte[] prevKeyState;

    Object keyLock;

    public final void initKeyState() {
        keyState = new byte[23];
        prevKeyState = new byte[23];
        keyLock = new Object();
    }

    public final boolean isKeyPressed(int virtualKey) {
        // Bit 27 selects the live keyState table; without it the index reads prevKeyState.
        boolean isVirtual = (virtualKey & 134217728) != 0;
        if (isVirtual) {
            virtualKey &= -134217729;
        }

        byte[] targetState = isVirtual ? keyState : prevKeyState;

        // After clearing bit 27 this checks the same index in prevKeyState first.
        if (isVirtual && isKeyPressed(virtualKey)) {
            return true;
        }

        // True when the key is down (bit 1) and bit 4 is not set.
        boolean triggered = (targetState[virtualKey] & 1) != 0 && (targetState[virtualKey] & 4) == 0;

        if (isVirtual && triggered) {
            // Marks the key as consumed so later calls and frames can tell it was already handled.
            keyState[virtualKey] |= 4;
        }

        return triggered;
    }

    public final void keyPressed(int keyCode) {
        onKeyEvent(keyCode);
        PauseDetector.getElapsedTime();
        updateKeyState(keyCode, 1);
    }

    public final void keyReleased(int keyCode) {
        updateKeyState(keyCode, 2);
    }

    abstract void onKeyEvent(int keyCode);

    private void updateKeyState(int keyCode, int stateValue) {
        int mappedIndex;

        // Core mapping: turns the device key code into a game key index from 0 to 22
        if (keyCode >= 48 && keyCode <= 57) {
            // digit keys '0' to '9' map to 0 to 9
            mappedIndex = keyCode - 48;
        } else {
            // special keys
            switch (keyCode) {
                case -99:
                    mappedIndex = 20;
                    break;
                case -2:
                    mappedIndex = 16;
                    break;
                case -3:
                    mappedIndex = 17;
                    break;
                case -4:
                    mappedIndex = 18;
                    break;
                case -6:
                    mappedIndex = 21;
                    break;
                case -5:
                    mappedIndex = 14;
                    break;
                case -7:
                    mappedIndex = 22;
                    break;
                case -1:
                    mappedIndex = 15;
                    break;
                case -98:
                    mappedIndex = 19;
                    break;
                case 42:  // the '*' key
                    mappedIndex = 10;
                    break;
                case 35:  // the '#' key
                    mappedIndex = 11;
                    break;
                default:
                    mappedIndex = -1; // not a game key
            }
        }

        synchronized (keyLock) {
            if (mappedIndex != -1) {
                if (stateValue == 1) {
                    // a press resets the key's state
                    keyState[mappedIndex] = (byte) stateValue;
                } else if (keyState[mappedIndex] != 0) {
                    // release (2) is added only to a key that is down
                    keyState[mappedIndex] |= stateValue;
                }
            }
        }
    }

    // Adds state bit 2 to every key that is down
    public final void releaseHeldKeys() {
        // Run when the loop pauses, so keys held then count as released and clear on the next frame.
        synchronized (keyLock) {
            for (int i = 0; i < 23; i++) {
                if (keyState[i] != 0) {
                    keyState[i] |= 2;
                }
            }
        }
    }
}
