/*
 * The MIDlet: it builds the game canvas once, runs the game on its own thread, and receives
 * purchase results through the SmsFeeApi callbacks, acting on them according to HintPanel's
 * purchase type.
 */
package unnamed;

import com.cv.sms.SmsFeeApi;

import javax.microedition.lcdui.Display;

// 游戏的 MIDlet：启动画布，接收短信计费的结果
public class Main extends SmsFeeApi {
    public static Display display;
    public static PlayerData playerData;
    public static Leaderboard leaderboard;

    private AdventureGame canvas;

    protected void startApp() {
        // startApp runs again after a pause; showing the existing canvas keeps a second game
        // thread from starting.
        if (canvas != null) {
            display.setCurrent(canvas);
            return;
        }

        display = Display.getDisplay(this);
        canvas = new AdventureGame(this);
        display.setCurrent(canvas);

        final Main midlet = this;
        // startGame runs on its own thread so that startApp returns while the game keeps going.
        new Thread() {
            public void run() {
                canvas.startGame(midlet);
            }
        }.start();
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.stopMusic();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.saveRecords();
        }
    }

    // HintPanel.getState(): 0 试用结束，1 无敌精灵，2 续关
    public void onFeeSuccess(int code) {
        switch (HintPanel.getState()) {
        case 0:
            canvas.idleTicks = 0;
            break;

        case 1:
            // Places the fairy at the player's position; effect[2] becomes 210, the value
            // FairyTest checks for after a paid purchase.
            canvas.effect[0] = canvas.scrollX;
            canvas.effect[1] = canvas.playerY;
            canvas.effect[2] = 210;
            canvas.effect[3] = 0;
            break;

        default:
            break;
        }
    }

    public void onFeeFailure(int code) {
        // Only a failed payment at the end of the trial closes the game; failed fairy or continue
        // purchases leave play as it was.
        if (HintPanel.getState() == 0) {
            destroyApp(false);
            notifyDestroyed();
        }
    }
}
