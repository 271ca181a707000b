/*
 * Checks that the right soft key pauses play: paused is true, holding right does not move scrollX,
 * and the left soft key resumes. Then it checks that answering no to the menu's question returns
 * to play, which moves again, and that answering yes leads through a 确定 screen back to the start
 * screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pausesResumesAndGoesBackToTheTitle() throws Exception {
        Game game = Game.start();
        game.startLevel();
        AdventureGame canvas = game.canvas;

        game.press(Game.SOFT_RIGHT);
        game.waitSoftKeys("继续", null);
        assertTrue(canvas.paused);
        int x = canvas.scrollX;
        // A 400 ms hold while paused must leave scrollX unchanged.
        game.hold(Game.RIGHT, 400);
        assertEquals(x, canvas.scrollX);
        game.press(Game.SOFT_LEFT);
        game.waitSoftKeys("菜单", "暂停");
        assertFalse(canvas.paused);

        game.press(Game.SOFT_LEFT);
        game.waitSoftKeys("是", "否");
        game.press(Game.SOFT_RIGHT);
        game.waitSoftKeys("菜单", "暂停");
        game.hold(Game.RIGHT, 400);
        assertTrue(canvas.scrollX > x);

        game.press(Game.SOFT_LEFT);
        game.waitSoftKeys("是", "否");
        game.press(Game.SOFT_LEFT);
        game.waitSoftKeys("确定", null);
        game.press(Game.SOFT_LEFT);
        game.waitSoftKeys("确定", "退出");
    }
}
