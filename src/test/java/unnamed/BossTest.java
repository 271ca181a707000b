/*
 * Marks payment as done and clears three stages to reach the boss stage. It then keeps the player
 * at the map's right edge until the boss costs a life, and checks the restart point of 3 * 512 +
 * 32 = 1568. Finally it buys the fairy, walks past the boss to the edge at 2080 and checks that no
 * further life is lost.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.cv.sms.SmsFeeApi;

import org.junit.Test;

public class BossTest {
    @Test
    public void theBossStageEndsAtTheMapsEdgeAndALifeLostThereStartsAgainInItsLastQuarter() throws Exception {
        Game game = Game.start();
        SmsFeeApi.setPaid(true);
        game.startLevel();
        game.finishStage();
        game.waitSoftKeys("确定", "返回");
        game.press(Game.SOFT_LEFT);
        game.waitSoftKeys("继续", null);
        game.press(Game.SOFT_LEFT);
        game.waitSoftKeys("菜单", "暂停");
        game.finishStage();
        game.finishStage();
        AdventureGame canvas = game.canvas;

        // the boss comes out on the player at the right edge of the map
        int lives = canvas.livesLeft;
        // Polls up to 40 times, 50 ms apart (about 2 seconds), pushing scrollX back to 2080
        // whenever the game moves the player below 2070.
        for (int i = 0; i < 40 && canvas.livesLeft == lives; i++) {
            if (canvas.scrollX < 2070) {
                canvas.scrollX = 2080;
            }
            Thread.sleep(50);
        }
        assertEquals(lives - 1, canvas.livesLeft);
        // The soft keys go blank while the life is lost, then return to the play labels.
        game.waitSoftKeys(null, null);
        game.waitSoftKeys("菜单", "暂停");
        assertEquals(3 * 512 + 32, canvas.scrollX);

        // with the fairy against the boss's shots, past the boss and on to the right
        game.press(35);
        game.waitSoftKeys("确定", "返回");
        game.press(Game.SOFT_LEFT);
        game.waitSoftKeys("继续", null);
        game.press(Game.SOFT_LEFT);
        game.waitSoftKeys("菜单", "暂停");
        game.moveTo(1960);
        Thread.sleep(1500);
        game.moveTo(2075);
        game.hold(Game.RIGHT, 600);
        assertEquals(2080, canvas.scrollX);
        assertEquals(lives - 1, canvas.livesLeft);
    }
}
