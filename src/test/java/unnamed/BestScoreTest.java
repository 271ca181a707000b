/*
 * Checks that eating the first fruit scores 100, that ending the game through the menu raises
 * bestScore to 100, and that the value is still there after the MIDlet restarts with its record
 * stores kept.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BestScoreTest {
    @Test
    public void theBestScoreSurvivesARestart() throws Exception {
        Game game = Game.start();
        assertEquals(0, game.canvas.bestScore);
        game.startLevel();
        game.moveTo(470);
        game.hold(Game.RIGHT, 600);
        assertEquals(100, game.canvas.score);
        game.press(Game.SOFT_LEFT);
        game.waitSoftKeys("是", "否");
        game.press(Game.SOFT_LEFT);
        game.waitSoftKeys("确定", null);
        assertEquals(100, game.canvas.bestScore);

        game.restart();
        assertEquals(100, game.canvas.bestScore);
    }
}
