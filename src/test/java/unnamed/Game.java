package unnamed;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

// Test helper: runs unnamed.Main in MicroEmulator in-process (headless, record stores in
// memory, the system class loader) and drives the game canvas through its key handler.
class Game {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    AdventureGame canvas;

    static Game start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "unnamed.Main"});
        Game game = new Game();
        game.attach();
        return game;
    }

    // destroys the MIDlet and starts it again in the same emulator (the record stores stay)
    Game restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
        return this;
    }

    private void attach() throws Exception {
        AdventureGame old = canvas;
        for (int i = 0; i < 200; i++) {
            Displayable current = Main.display == null ? null : Main.display.getCurrent();
            if (current instanceof AdventureGame && current != old) {
                canvas = (AdventureGame) current;
                waitSoftKeys("确定", "退出");
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the game canvas did not show");
    }

    void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        Thread.sleep(200);
    }

    void press(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    void hold(int keyCode, int ms) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(ms);
        canvas.keyReleased(keyCode);
    }

    String softKeys() {
        return canvas.softKeyLabels[0] + "|" + canvas.softKeyLabels[1];
    }

    void waitSoftKeys(String left, String right) throws InterruptedException {
        String expected = left + "|" + right;
        for (int i = 0; i < 400 && !expected.equals(softKeys()); i++) {
            Thread.sleep(50);
        }
        if (!expected.equals(softKeys())) {
            throw new AssertionError("soft keys " + softKeys() + ", expected " + expected);
        }
        // the screen may still clear the keys after it has set its soft keys
        Thread.sleep(300);
    }

    // from the title menu into the first stage's play
    void startLevel() throws InterruptedException {
        press(FIRE);
        waitSoftKeys("菜单", "暂停");
    }

    // walks off the end of the stage, then leaves its results for the next stage
    void finishStage() throws InterruptedException {
        moveTo(1980);
        canvas.keyPressed(RIGHT);
        waitSoftKeys("确定", null);
        canvas.keyReleased(RIGHT);
        press(SOFT_LEFT);
        waitSoftKeys("菜单", "暂停");
    }

    // puts the player at x in the stage, retrying while the game thread moves it
    void moveTo(int x) throws InterruptedException {
        for (int i = 0; i < 20 && Math.abs(canvas.scrollX - x) > 30; i++) {
            canvas.scrollX = x;
            Thread.sleep(60);
        }
    }

    // the pixel's colour in the game's screen buffer
    int pixel(int x, int y) {
        int[] rgb = new int[1];
        canvas.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    // full cells of the energy bar (drawn at the top right of the field)
    int energy() throws InterruptedException {
        int most = 0;
        for (int read = 0; read < 8; read++) {
            int cells = 0;
            for (int n = 0; n < 8; n++) {
                if (pixel(198 + n * 5 + 1, 77) == 0x40D040) {
                    cells++;
                }
            }
            most = Math.max(most, cells);
            Thread.sleep(15);
        }
        return most;
    }

    // presses the emulator's soft key that holds a command of the screen shown (an Alert)
    void pressScreenCommand() throws InterruptedException {
        for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
            if (((SoftButton) button).getCommand() != null) {
                J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
                input.buttonPressed((J2SEButton) button, '\0');
                input.buttonReleased((J2SEButton) button, '\0');
                Thread.sleep(300);
                return;
            }
        }
        throw new AssertionError("no soft key holds a command");
    }

    Displayable waitScreen(Class type) throws InterruptedException {
        for (int i = 0; i < 100 && !type.isInstance(Main.display.getCurrent()); i++) {
            Thread.sleep(50);
        }
        return Main.display.getCurrent();
    }

    boolean running() {
        return MIDletBridge.getCurrentMIDlet() instanceof Main;
    }

    void waitDestroyed() throws InterruptedException {
        for (int i = 0; i < 40 && running(); i++) {
            Thread.sleep(50);
        }
    }
}
