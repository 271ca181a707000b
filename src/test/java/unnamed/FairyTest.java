/*
 * Checks that the fairy (effect[2] at 210) comes only after a successful payment. Declining the
 * purchase leaves sendStatus at -1, and accepting while unpaid sets it to 1 without the fairy.
 * Once SmsFeeApi is marked paid, the fairy appears and moves along with the player.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cv.sms.SmsFeeApi;

import org.junit.Test;

public class FairyTest {
    // # in the stage, then OK or back on the purchase screen, then resume from the pause
    private static void buyFairy(Game game, int answer) throws Exception {
        // KEY_POUND (35) opens the purchase screen during play.
        game.press(35);
        game.waitSoftKeys("确定", "返回");
        assertEquals(1, HintPanel.getState());
        game.press(answer);
        game.waitSoftKeys("继续", null);
    }

    @Test
    public void theFairyComesOnlyWhenPaid() throws Exception {
        Game game = Game.start();
        game.startLevel();
        AdventureGame canvas = game.canvas;

        buyFairy(game, Game.SOFT_RIGHT);
        assertEquals(-1, canvas.sendStatus);
        assertEquals(0, canvas.effect[2]);
        // The left soft key, labelled 继续, resumes play from the pause the purchase left.
        game.press(Game.SOFT_LEFT);

        buyFairy(game, Game.SOFT_LEFT);
        assertEquals(1, canvas.sendStatus);
        assertEquals(0, canvas.effect[2]);
        game.press(Game.SOFT_LEFT);

        SmsFeeApi.setPaid(true);
        buyFairy(game, Game.SOFT_LEFT);
        assertEquals(210, canvas.effect[2]);
        game.press(Game.SOFT_LEFT);
        game.waitSoftKeys("菜单", "暂停");
        int fairyX = canvas.effect[0];
        game.hold(Game.RIGHT, 800);
        // After 800 ms of walking right the fairy's x has grown by more than 20, and effect[2] is
        // still 210.
        assertTrue(canvas.effect[0] > fairyX + 20);
        assertEquals(210, canvas.effect[2]);
    }
}
