/*
 * Checks the continue offer after the last life is lost. Declining goes back to the start screen
 * with sendStatus still 0. Accepting while unpaid sets sendStatus to 1, leaves livesLeft below 0
 * and also ends at the start screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {
    // loses the last life by falling into the first pit
    private static void loseLastLife(Game game) throws Exception {
        game.startLevel();
        // With no lives left, the fall into the pit ends the game and brings up the continue
        // question.
        game.canvas.livesLeft = 0;
        game.moveTo(440);
        game.waitSoftKeys("是", "否");
    }

    @Test
    public void offersAContinueThatFailsUnpaid() throws Exception {
        Game game = Game.start();
        loseLastLife(game);
        game.press(Game.SOFT_RIGHT);
        game.waitSoftKeys("确定", null);
        game.press(Game.SOFT_LEFT);
        game.waitSoftKeys("确定", "退出");
        assertEquals(0, game.canvas.sendStatus);

        loseLastLife(game);
        game.press(Game.SOFT_LEFT);
        game.waitSoftKeys("确定", "返回");
        assertEquals(2, HintPanel.getState());
        game.press(Game.SOFT_LEFT);
        game.waitSoftKeys("确定", null);
        assertEquals(1, game.canvas.sendStatus);
        assertTrue(game.canvas.livesLeft < 0);
        game.press(Game.SOFT_LEFT);
        game.waitSoftKeys("确定", "退出");
    }
}
