/*
 * Plays through the trial's end twice on one game: unpaid, the left soft key ends the MIDlet;
 * after setPaid(true) the fee request succeeds, the purchase is stored and play continues.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cv.sms.SmsFeeApi;

import org.junit.Test;

public class TrialTest {
    // finishes world 1 stage 1 and waits in stage 2 for the end of the trial
    private static void reachTrialEnd(Game game) throws Exception {
        game.startLevel();
        game.finishStage();
        game.waitSoftKeys("确定", "返回");
        // Hint state 0 is the state expected at the trial end.
        assertEquals(0, HintPanel.getState());
    }

    @Test
    public void theTrialEndsUnpaidAndGoesOnPaid() throws Exception {
        Game game = Game.start();
        reachTrialEnd(game);
        // The fee request fails, so the MIDlet is destroyed and purchased stays false.
        game.press(Game.SOFT_LEFT);
        game.waitDestroyed();
        assertFalse(game.running());
        assertFalse(game.canvas.purchased);

        game.restart();
        reachTrialEnd(game);
        SmsFeeApi.setPaid(true);
        game.press(Game.SOFT_LEFT);
        game.waitSoftKeys("继续", null);
        assertTrue(game.canvas.purchased);
        SaveStore store = new SaveStore();
        store.open("buy");
        // Record 1 of the buy store holds "1" once the purchase goes through.
        assertEquals("1", store.getRecord(1));
        store.close();

        game.press(Game.SOFT_LEFT);
        game.waitSoftKeys("菜单", "暂停");
        int x = game.canvas.scrollX;
        // The view scrolling right shows play goes on past the trial.
        game.hold(Game.RIGHT, 400);
        assertTrue(game.canvas.scrollX > x);
        assertTrue(game.running());
    }
}
