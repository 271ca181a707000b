/*
 * Plays the first stage. It checks walking right, a jump that rises more than 20 pixels, the
 * energy bar dropping one cell, and eating a fruit that gives 100 points and refills the bar. It
 * then reaches the stage end, where reachedLevel becomes 1, and the next stage starts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    @Test
    public void walksJumpsEatsFruitAndFinishesTheStage() throws Exception {
        Game game = Game.start();
        game.startLevel();
        AdventureGame canvas = game.canvas;

        int x = canvas.scrollX;
        game.hold(Game.RIGHT, 500);
        assertTrue(canvas.scrollX > x);

        int ground = canvas.playerY;
        canvas.keyPressed(Game.UP);
        int top = ground;
        // Samples playerY every 25 ms for half a second while UP is held and keeps the smallest
        // value; y falls as the player rises.
        for (int i = 0; i < 20; i++) {
            top = Math.min(top, canvas.playerY);
            Thread.sleep(25);
        }
        canvas.keyReleased(Game.UP);
        assertTrue(top < ground - 20);

        // wait for the energy to run down one cell, then walk into the first fruit
        for (int i = 0; i < 100 && game.energy() == 8; i++) {
            Thread.sleep(50);
        }
        // Of the bar's 8 cells, one has run down by now.
        assertEquals(7, game.energy());
        assertEquals(0, canvas.score);
        game.moveTo(470);
        game.hold(Game.RIGHT, 600);
        assertEquals(100, canvas.score);
        // The fruit refills the bar to all 8 cells.
        assertEquals(8, game.energy());

        game.moveTo(1980);
        canvas.keyPressed(Game.RIGHT);
        game.waitSoftKeys("确定", null);
        canvas.keyReleased(Game.RIGHT);
        assertEquals(1, canvas.reachedLevel);
        // The score at the stage's end is more than the fruit's 100.
        assertTrue(canvas.score > 100);
        game.press(Game.SOFT_LEFT);
        // The soft keys go blank between stages, then show the play labels.
        game.waitSoftKeys(null, null);
        game.waitSoftKeys("菜单", "暂停");
    }
}
