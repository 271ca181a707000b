/*
 * Covers leaving from the start screen. Choosing the menu's exit item and answering no goes back.
 * With no points stored, confirming the exit paints a screen whose corner pixel is 0x330099, and
 * its right soft key ends the MIDlet. After a restart with 5000 points set, confirming shows the
 * points alert instead, and its command ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitConfirmsThenShowsThePublisherOrThePoints() throws Exception {
        Game game = Game.start();
        game.press(Game.LEFT);
        game.press(Game.FIRE);
        game.waitSoftKeys("是", "否");
        game.press(Game.SOFT_RIGHT);
        game.waitSoftKeys("确定", "退出");

        game.press(Game.SOFT_RIGHT);
        game.waitSoftKeys("是", "否");
        game.press(Game.SOFT_LEFT);
        // The labels stay "确定|退出", the same as the start screen, so waitSoftKeys cannot tell the
        // screens apart and a fixed sleep is used instead.
        Thread.sleep(300);
        assertEquals(0x330099, game.pixel(5, 5));
        assertEquals("确定|退出", game.softKeys());
        game.press(Game.SOFT_RIGHT);
        game.waitDestroyed();
        assertFalse(game.running());

        game.restart();
        PlayerData.setPoints(5000);
        game.press(Game.SOFT_RIGHT);
        game.waitSoftKeys("是", "否");
        game.press(Game.SOFT_LEFT);
        // Leaderboard's message ends with the total, so ": 5000" shows that the stored points were
        // read.
        assertTrue(((Alert) game.waitScreen(Alert.class)).getString().endsWith(": 5000"));
        assertTrue(game.running());
        game.pressScreenCommand();
        game.waitDestroyed();
        assertFalse(game.running());
    }
}
