/*
 * Full-screen canvas that games draw into a fixed 240x320 off-screen image; paint only copies that
 * image to the screen. Key events arrive on the event thread and set bits in keyBits and
 * tappedBits under the object's lock. The game loop reads them with getKeyBits, which ORs the two
 * sets, so a key pressed and released between two polls still shows once, and then forgets the
 * taps. Screens set the two soft key labels and the bits those keys report. paintSoftKeys draws
 * the labels over the bottom corners of whatever Graphics it is given and puts that Graphics back
 * as it found it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 全屏画布：240x320 离屏缓冲、按键位和软键栏
public abstract class BaseGameCanvas extends Canvas {
    /**
     * Static, and set by every constructor to the font height plus 4; with a 16-pixel font the bar
     * is 20 pixels high, from y 300 to 320.
     */
    public static int softKeyHeight;

    private static final int SOFT_KEY_WIDTH = 72;

    public Font font;
    public int fontHeight;

    // 按下的键：数字 0-9 为位 0-9，* 为 10，# 为 11，方向 16-19，确认 20，左右软键 21/22
    public int keyBits;

    public boolean overlayEnabled;
    public boolean skipLevel;
    public boolean showCredits;

    /**
     * The size is fixed whatever the real screen is; paint draws it at the origin, so the game
     * always lays out for 240x320.
     */
    final Image buffer = Image.createImage(240, 320);
    private final Graphics bufferGraphics = buffer.getGraphics();

    // 两帧之间按下又松开的键，留到下一次 getKeyBits
    private int tappedBits;

    final String[] softKeyLabels = new String[2];
    /**
     * Holds bit positions, not masks, so setSoftKeyCode(0, 20) makes the left soft key report the
     * same bit as FIRE.
     */
    private final int[] softKeyBits = {21, 22};

    protected BaseGameCanvas() {
        setFullScreenMode(true);

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        softKeyHeight = fontHeight + 4;

        bufferGraphics.setFont(font);
    }

    public Graphics getBufferGraphics() {
        return bufferGraphics;
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Reading and clearing under the lock means a keyPressed cannot slip in between them, which
     * would lose its tap.
     */
    public synchronized int getKeyBits() {
        int bits = keyBits | tappedBits;
        tappedBits = 0;
        return bits;
    }

    public synchronized void clearKeys() {
        keyBits = 0;
        tappedBits = 0;
    }

    /**
     * Sets both masks; keyReleased clears only keyBits, so a tap shorter than one frame survives
     * in tappedBits.
     */
    protected synchronized void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        keyBits |= bit;
        tappedBits |= bit;
    }

    protected synchronized void keyReleased(int keyCode) {
        keyBits &= ~keyBit(keyCode);
    }

    /**
     * Digits are tested first, so KEY_NUM5 gives 1 << 5 = 32. The codes -6 and -7 are matched
     * before getGameAction, so the soft keys never turn into a game action. A key with no mapping
     * gives 0, which leaves both masks unchanged.
     */
    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }

        switch (keyCode) {
        case KEY_STAR:
            return 1 << 10;
        case KEY_POUND:
            return 1 << 11;
        case -6:
            return 1 << softKeyBits[0];
        case -7:
            return 1 << softKeyBits[1];
        default:
            break;
        }

        switch (getGameAction(keyCode)) {
        case LEFT:
            return 1 << 16;
        case UP:
            return 1 << 17;
        case RIGHT:
            return 1 << 18;
        case DOWN:
            return 1 << 19;
        case FIRE:
            return 1 << 20;
        default:
            return 0;
        }
    }

    public void setSoftKey(int index, String label) {
        softKeyLabels[index] = label;
    }

    public void setSoftKeyCode(int index, int bit) {
        softKeyBits[index] = bit;
    }

    /**
     * The translation is undone so the bar always lands at the buffer's bottom edge, even when the
     * caller drew through a translated Graphics. Each black box is 72 pixels wide, so a wider
     * label runs into the middle of the bar. Labels sit 3 pixels in from each side, with their
     * bottoms at y 318.
     */
    public void paintSoftKeys(Graphics g) {
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        int color = g.getColor();
        Font oldFont = g.getFont();

        // the bar is cleared under the two labels; its middle keeps what the screen drew there
        g.translate(-tx, -ty);
        g.setColor(0x000000);
        g.fillRect(0, 320 - softKeyHeight, SOFT_KEY_WIDTH, softKeyHeight);
        g.fillRect(240 - SOFT_KEY_WIDTH, 320 - softKeyHeight, SOFT_KEY_WIDTH, softKeyHeight);
        g.setColor(0xFFFFFF);
        g.setFont(font);

        if (softKeyLabels[0] != null) {
            g.drawString(softKeyLabels[0], 3, 318, Graphics.LEFT | Graphics.BOTTOM);
        }

        if (softKeyLabels[1] != null) {
            g.drawString(softKeyLabels[1], 237, 318, Graphics.RIGHT | Graphics.BOTTOM);
        }

        g.setFont(oldFont);
        g.setColor(color);
        g.translate(tx, ty);
    }

    /**
     * Packs channels from 0 to 255 into 0xRRGGBB; for example (0x33, 0x00, 0x99) gives 0x330099.
     */
    public int toColor(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }
}
