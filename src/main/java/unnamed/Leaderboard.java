/*
 * Shows the player's point total in an alert that waits for the player. It either goes back to the
 * game canvas or, once confirmed, destroys the MIDlet. The constructor stores itself in a static
 * field, so the static methods work only after an instance exists, and they use the last one
 * built. commandAction is registered only on the exit alert.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

// 乐玩积分的界面
public class Leaderboard implements CommandListener {
    private static Leaderboard instance;

    private final Display display;
    private final PlayerData playerData;
    private final AdventureGame canvas;

    public Leaderboard(Display display, PlayerData playerData, AdventureGame canvas) {
        this.display = display;
        this.playerData = playerData;
        this.canvas = canvas;
        instance = this;
    }

    /**
     * The total is read from the record store on each call, so the alert shows the latest
     * setPoints.
     */
    private static Alert pointsScreen() {
        Alert alert = new Alert("乐玩积分", "您的乐玩积分: " + PlayerData.getTotalPoints(), null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        return alert;
    }

    // 显示积分，确定后回到游戏画面
    public static void showPoints() {
        // The two-argument setCurrent makes the display switch to the canvas once the alert is
        // dismissed.
        instance.display.setCurrent(pointsScreen(), instance.canvas);
    }

    // 显示积分，确定后结束游戏
    public static void exitWithPoints() {
        Alert alert = pointsScreen();
        alert.addCommand(new Command("确定", Command.OK, 1));
        alert.setCommandListener(instance);
        instance.display.setCurrent(alert);
    }

    public void commandAction(Command command, Displayable screen) {
        playerData.midlet.destroyApp(false);
        playerData.midlet.notifyDestroyed();
    }
}
