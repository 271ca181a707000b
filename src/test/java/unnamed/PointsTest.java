/*
 * Checks the points alert from the menu: 0 points at first, and its command returns to the same
 * canvas. Finishing the first stage then adds score / 140 to this game's points, and the total
 * reads the same after a restart.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class PointsTest {
    @Test
    public void pointsShowGrowAfterALevelAndSurviveARestart() throws Exception {
        Game game = Game.start();
        game.press(Game.RIGHT);
        game.press(Game.FIRE);
        // A fresh store has no records, so the total is 0.
        assertTrue(((Alert) game.waitScreen(Alert.class)).getString().endsWith(": 0"));
        game.pressScreenCommand();
        assertSame(game.canvas, Main.display.getCurrent());
        Thread.sleep(1000);

        game.press(Game.LEFT);
        game.startLevel();
        game.moveTo(1980);
        game.canvas.keyPressed(Game.RIGHT);
        game.waitSoftKeys("确定", null);
        game.canvas.keyReleased(Game.RIGHT);
        // Integer division: a score of 700, for example, adds 5 points.
        int expected = PlayerData.getPoints() + game.canvas.score / 140;
        assertTrue(expected > 0);
        game.press(Game.SOFT_LEFT);
        game.waitSoftKeys("菜单", "暂停");
        assertEquals(expected, PlayerData.getPoints());

        game.restart();
        // The other records are the "0" padding that setPoints wrote, so the total equals this
        // game's points.
        assertEquals(expected, PlayerData.getTotalPoints());
    }
}
