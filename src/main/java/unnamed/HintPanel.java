/*
 * Static state for the in-level hint box and the purchase it belongs to, plus a painter that wraps
 * text into a bordered box. setType records which purchase is under way, and Main reads it back
 * through getState when fee results arrive; reset returns to no purchase. Callers call open once
 * per frame while the box should show. The first call while the box is inactive starts it, and in
 * mode 1 later calls count frames until isClosed turns true.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 关卡中的提示框和正在进行的购买（0 试用结束，1 无敌精灵，2 续关）
public class HintPanel {
    public static String[][] messages = {
            {"试用已经结束,购买后可继续游戏."},
            {"按#键购买无敌精灵,保护您不受敌人攻击."},
            {"游戏结束", "是否续关?"}
    };

    // 模式 1 下提示框显示的帧数
    private static final int SHOWN_FRAMES = 100;

    private static byte state = -1;
    private static int mode;
    private static boolean active;
    private static boolean closed;
    private static int frames;

    public static void setType(byte type) {
        state = type;
    }

    public static int getState() {
        return state;
    }

    // 没有购买在进行，提示框等下一条命再显示
    public static void reset() {
        state = -1;
        mode = 0;
        closed = false;
        frames = 0;
    }

    public static void setMode(int newMode) {
        mode = newMode;
    }

    public static void setActive(boolean on) {
        active = on;
    }

    // 显示提示框；模式 1 下显示够帧数后自己关上
    public static void open() {
        if (!active) {
            active = true;
            frames = 0;
        } else if (mode == 1 && ++frames >= SHOWN_FRAMES) {
            closed = true;
        }
    }

    public static boolean isClosed() {
        return closed;
    }

    /**
     * Breaks text greedily by pixel width, keeping 4 pixels of padding on each side; every line
     * holds at least one character, so text.length() slots are always enough. With width 100 and
     * 12-pixel characters, at i = 7 the first eight characters measure 96 > 92, so the line is the
     * first seven. Empty text gives no lines and an 8-pixel-high empty box.
     */
    public static void draw(Graphics g, String text, int x, int y, int width) {
        Font font = g.getFont();
        int lineHeight = font.getHeight() + 2;

        String[] lines = new String[text.length()];
        int count = 0;
        int start = 0;
        for (int i = 1; i <= text.length(); i++) {
            if (i == text.length() || font.substringWidth(text, start, i + 1 - start) > width - 8) {
                lines[count++] = text.substring(start, i);
                start = i;
            }
        }

        g.setColor(0x000000);
        // The box is count * lineHeight + 8 high; the border uses width - 1 and height - 1 because
        // drawRect covers one pixel more than its arguments.
        g.fillRect(x, y, width, count * lineHeight + 8);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, width - 1, count * lineHeight + 7);

        for (int i = 0; i < count; i++) {
            g.drawString(lines[i], x + 4, y + 4 + i * lineHeight, Graphics.LEFT | Graphics.TOP);
        }
    }
}
