package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsThenShowsTheTitleMenuWithTheBestScore() throws Exception {
        Game game = Game.start();
        assertTrue(game.canvas.loadProgress > 0);
        assertEquals("确定|退出", game.softKeys());
        // the best score's first digit, right of its label at the top
        assertEquals(0x40D040, game.pixel(114, 45));
    }
}
