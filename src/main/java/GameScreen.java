/*
 * Abstract full-screen MIDP Canvas base that turns key presses and releases into a shared bitmask,
 * and offers single-thread start and stop, a show hook and three proportional fonts. keyPressed
 * sets bits in keyMask, except that codes -6 and -7 replace the whole mask. keyReleased clears
 * those bits, and once the mask reaches zero it also resets the press counter and the keyActive
 * flag. All key state is static, so every instance reads and writes the same values. Subclasses
 * supply run, paint and onShow; showNotify is final and only forwards to onShow.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class GameScreen extends Canvas implements Runnable {

    /**
     * Standard MIDP key codes for the digits 1 to 9, star, 0 and pound, in that order. keyPressed
     * and keyReleased use indexes 0 to 11 of this array, so its order must match their branches.
     */
    public int[] keyCodes = { 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35 };

    /**
     * Bits: 1 up, 2 down, 4 left, 8 right, 16 fire or key 5, 32 star, 64 zero, 128 pound, 256 for
     * code -6, 512 for code -7.
     */
    public static int keyMask;
    public static int keyPressCount;
    public static int keyActive;
    public static int lastKeyCode;
    public static int lastGameAction;

    public int viewHeight;
    public int viewWidth;
    public int currentState;
    public int fontScale;

    public Font largeFont;
    public int largeFontHeight;
    public Font mediumFont;
    public int mediumFontHeight;
    public Font smallFont;
    public int smallFontHeight;

    public Thread thread;
    private Font savedFont;

    public GameScreen() {
        // Resetting the static key state here means that creating a second screen clears keys
        // still held on the first.
        currentState = 0;
        fontScale = 0;
        thread = null;
        keyMask = 0;
        keyPressCount = 0;
        keyActive = 0;
        lastKeyCode = 0;
        lastGameAction = 0;
        setFullScreenMode(true);
    }

    public void run() {
    }

    public void paint(Graphics g) {
    }

    public final void startThread() {
        // Starts at most one thread per screen; while thread is non-null, a second call does
        // nothing.
        if (thread != null) {
            return;
        }
        thread = new Thread(this);
        thread.start();
        System.out.println("start thread");
    }

    public final void stopThread() {
        // Only drops the reference, so a later startThread can launch a new thread; it neither
        // interrupts nor joins the running one.
        thread = null;
    }

    public void onShow() {
    }

    public final void showNotify() {
        onShow();
    }

    public void hideNotify() {
    }

    public final int getScreenHeight() {
        return getHeight();
    }

    public final void keyPressed(int keyCode) {
        // The first matching branch wins. Testing each digit together with its game action lets
        // both keypad digits and direction keys drive the same bits.
        lastKeyCode = keyCode;
        try {
            lastGameAction = getGameAction(keyCode);
        } catch (Exception e) {
            lastGameAction = 0;
        }

        // Codes -6 and -7 replace the whole mask instead of adding to it, which drops any held
        // directions.
        if (lastKeyCode == -6) {
            keyMask = 256;
        } else if (lastKeyCode == -7) {
            keyMask = 512;
        } else if (lastKeyCode == keyCodes[4] || lastGameAction == 8) {
            keyMask = keyMask | 16;
        } else if (lastKeyCode == keyCodes[9]) {
            keyMask = keyMask | 32;
        } else if (lastKeyCode == keyCodes[10]) {
            keyMask = keyMask | 64;
        } else if (lastKeyCode == keyCodes[11]) {
            keyMask = keyMask | 128;
        } else if (lastKeyCode == keyCodes[1] || lastGameAction == 1) {
            // Each direction clears its opposite before setting its own bit, so up and down, or
            // left and right, are never set together; here 65533 clears bit 2 and then bit 1 is
            // set.
            keyMask = keyMask & 65533 | 1;
        } else if (lastKeyCode == keyCodes[7] || lastGameAction == 6) {
            keyMask = keyMask & 65534 | 2;
        } else if (lastKeyCode == keyCodes[3] || lastGameAction == 2) {
            keyMask = keyMask & 65527 | 4;
        } else if (lastKeyCode == keyCodes[5] || lastGameAction == 5) {
            keyMask = keyMask & 65531 | 8;
        } else if (lastKeyCode == keyCodes[0]) {
            // Diagonal digits clear both opposites and set two bits. Key 1 ANDs with 65525,
            // clearing 2 and 8, then sets 1 and 4, giving 5.
            keyMask = keyMask & 65525 | 5;
        } else if (lastKeyCode == keyCodes[2]) {
            keyMask = keyMask & 65529 | 9;
        } else if (lastKeyCode == keyCodes[6]) {
            keyMask = keyMask & 65526 | 6;
        } else if (lastKeyCode == keyCodes[8]) {
            keyMask = keyMask & 65530 | 10;
        }

        keyPressCount++;
        if (keyPressCount > 0x7fffffff) {
            keyPressCount = 0x7fffffff;
        }
        // keyActive is cleared only by keyReleased, once no bit remains in keyMask.
        keyActive = 1;
    }

    public final void keyRepeated(int keyCode) {
        // Repeats only raise the count and leave keyMask untouched.
        keyPressCount++;
        if (keyPressCount > 0x7fffffff) {
            keyPressCount = 0x7fffffff;
        }
    }

    public final void keyReleased(int keyCode) {
        try {
            // getGameAction can throw for codes with no action. Such a code has no action (0).
            if (keyCode != -6 && keyCode != -7) {
                lastGameAction = getGameAction(keyCode);
            }
        } catch (Exception e) {
            lastGameAction = 0;
        }

        // Each release clears exactly the bits its press sets; for a diagonal that means both
        // bits, so key 9 ANDs with 65525 and removes 2 and 8. For -6 and -7, lastGameAction may
        // still hold an earlier value, but their branches are tested first.
        if (keyCode == -6) {
            keyMask = keyMask & 65279;
        } else if (keyCode == -7) {
            keyMask = keyMask & 65023;
        } else if (keyCode == keyCodes[4] || lastGameAction == 8) {
            keyMask = keyMask & 65519;
        } else if (keyCode == keyCodes[9]) {
            keyMask = keyMask & 65503;
        } else if (keyCode == keyCodes[10]) {
            keyMask = keyMask & 65471;
        } else if (keyCode == keyCodes[11]) {
            keyMask = keyMask & 65407;
        } else if (keyCode == keyCodes[1] || lastGameAction == 1) {
            keyMask = keyMask & 65534;
        } else if (keyCode == keyCodes[7] || lastGameAction == 6) {
            keyMask = keyMask & 65533;
        } else if (keyCode == keyCodes[3] || lastGameAction == 2) {
            keyMask = keyMask & 65531;
        } else if (keyCode == keyCodes[5] || lastGameAction == 5) {
            keyMask = keyMask & 65527;
        } else if (keyCode == keyCodes[0]) {
            keyMask = keyMask & 65530;
        } else if (keyCode == keyCodes[2]) {
            keyMask = keyMask & 65526;
        } else if (keyCode == keyCodes[6]) {
            keyMask = keyMask & 65529;
        } else if (keyCode == keyCodes[8]) {
            keyMask = keyMask & 65525;
        }

        // soft keys are always released
        keyMask = keyMask & 65279;
        keyMask = keyMask & 65023;

        lastKeyCode = 0;
        lastGameAction = 0;

        // The counter and flag reset only when no bit is left, so releasing one of two held keys
        // keeps them.
        if (keyMask == 0) {
            keyPressCount = 0;
            keyActive = 0;
        }
    }

    public final void initFonts(int mode) {
        // mode is only stored in fontScale. The three fonts are always proportional and plain, at
        // large, medium and small size, and their heights are cached.
        fontScale = mode;
        largeFont = Font.getFont(64, 0, 16);
        largeFontHeight = largeFont.getHeight();
        mediumFont = Font.getFont(64, 0, 0);
        mediumFontHeight = mediumFont.getHeight();
        smallFont = Font.getFont(64, 0, 8);
        smallFontHeight = smallFont.getHeight();
    }

    public static void drawColoredText(Graphics g, String text, int x, int y, int color) {
        // MIDP treats anchor 0 as top-left, so (x, y) is the text's top-left corner.
        g.setColor(color);
        g.drawString(text, x, y, 0);
    }

    public final void setSmallFont(Graphics g) {
        g.setFont(smallFont);
    }

    public final void saveFont(Graphics g) {
        // There is one slot, so a second saveFont before restoreFont overwrites the first saved
        // font.
        savedFont = g.getFont();
    }

    public final void restoreFont(Graphics g) {
        g.setFont(savedFont);
    }
}
