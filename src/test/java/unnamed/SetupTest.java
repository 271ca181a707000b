/*
 * Opens the settings screen from the Chinese title menu, edits each row with key presses, leaves
 * without saving, and checks the settings are back at 35; then switches the language to English.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SetupTest {
    @Test
    public void changesTheSettingsBackRestoresThemAndEnglishReloadsTheTexts() throws Exception {
        Game game = Game.start();
        AdventureGame canvas = game.canvas;
        game.press(Game.RIGHT, 2);
        game.press(Game.FIRE);
        game.waitSoftKeys("确定", "返回");

        game.press(Game.LEFT);
        // Left steps bits 4 and 5 down, from 0 round to 2.
        assertEquals(0, canvas.settings >> 4 & 3);
        game.press(Game.LEFT);
        assertEquals(2, canvas.settings >> 4 & 3);
        // Rows 0x100, 0x200 and 0x400 are each turned on by left.
        for (int option = 0x100; option <= 0x400; option <<= 1) {
            game.press(Game.DOWN);
            game.press(Game.LEFT);
            assertEquals(option, canvas.settings & option);
        }
        game.press(Game.DOWN);
        game.press(Game.LEFT, 2);
        assertEquals(1, canvas.settings & 0xF);
        game.press(Game.DOWN);
        game.press(Game.RIGHT);
        assertEquals(1, canvas.settings >> 14);

        // Leaving by the right soft key drops the edits: settings reads 35 and the language stays
        // cn.
        game.press(Game.SOFT_RIGHT);
        game.waitSoftKeys("确定", "退出");
        assertEquals(35, canvas.settings);
        assertEquals("cn", canvas.lang);

        game.press(Game.FIRE);
        game.waitSoftKeys("确定", "返回");
        // Up wraps to the language row; right and fire switch it to English.
        game.press(Game.UP);
        game.press(Game.RIGHT);
        game.press(Game.FIRE);
        game.waitSoftKeys("OK", "Quit");
        assertEquals("en", canvas.lang);
    }
}
