/*
 * Opens help (three steps right in the menu) and about (one more step) and compares the 220x240
 * region at (10, 10) of the screen buffer. Help does not move on UP from its first page, changes
 * on DOWN and returns on UP. About looks different from help and does not scroll on DOWN.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class HelpTest {
    // the text box of the help and about screens
    private static int[] box(Game game) {
        int[] rgb = new int[220 * 240];
        // Passing 220 as the scan length packs the region row after row into the array, so whole
        // boxes compare with one array equality.
        game.canvas.buffer.getRGB(rgb, 0, 220, 10, 10, 220, 240);
        return rgb;
    }

    @Test
    public void helpScrollsItsLinesAndAboutFitsTheBox() throws Exception {
        Game game = Game.start();
        game.press(Game.RIGHT, 3);
        game.press(Game.FIRE);
        game.waitSoftKeys("确定", null);
        int[] first = box(game);
        game.press(Game.UP);
        assertArrayEquals(first, box(game));
        game.press(Game.DOWN);
        assertFalse(Arrays.equals(first, box(game)));
        game.press(Game.UP);
        assertArrayEquals(first, box(game));
        game.press(Game.SOFT_LEFT);
        game.waitSoftKeys("确定", "退出");

        game.press(Game.RIGHT);
        game.press(Game.FIRE);
        game.waitSoftKeys("确定", null);
        int[] about = box(game);
        assertFalse(Arrays.equals(first, about));
        game.press(Game.DOWN);
        assertArrayEquals(about, box(game));
        // About is closed with FIRE, while help was closed with the left soft key.
        game.press(Game.FIRE);
        game.waitSoftKeys("确定", "退出");
    }
}
