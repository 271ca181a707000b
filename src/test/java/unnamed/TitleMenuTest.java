package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleMenuTest {
    @Test
    public void entriesWrapAndACheatSetsSpeedMode() throws Exception {
        Game game = Game.start();
        game.press(Game.DOWN, 2);
        game.press(Game.UP);
        game.press(Game.DOWN, 2);
        game.press(Game.UP, 2);
        game.press(Game.DOWN);
        assertFalse(game.canvas.speedMode);
        game.press(Game.LEFT);
        game.press(Game.RIGHT);
        assertTrue(game.canvas.speedMode);
        assertFalse(game.canvas.fireMode);

        // left from the first entry wraps to the last: exit
        game.press(Game.LEFT);
        game.press(Game.FIRE);
        game.waitSoftKeys("是", "否");
        game.press(Game.SOFT_RIGHT);
        game.waitSoftKeys("确定", "退出");
        // right from the last wraps to the first: start
        game.press(Game.RIGHT);
        game.startLevel();
        assertTrue(game.canvas.speedMode);
    }
}
