/*
 * Runs a complete side-scrolling platform game on a fixed 240x320 off-screen buffer. startGame
 * loads the saved records, the language texts and two image packs, starts a thread that advances
 * frameCount, and then hands control to runLevels. runLevels loops over the title menu, loading
 * each map and running it through playLevel. Every screen is a blocking loop on the calling
 * thread: it draws through screenGraphics, calls flushScreen, then reads pollKeys, whose hold
 * counters make a value of 1 mean a fresh press. Settings, score, lives, modes and the current
 * song live in shared fields that all screens read and change. Paid features go through
 * showMessage, which starts a background sender thread and waits for it to report through
 * sendStatus.
 */
package unnamed;

import com.cv.sms.SmsFeeApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// 游戏主逻辑 Canvas
public class AdventureGame extends BaseGameCanvas {
    /**
     * Holds -1 while a send is pending (set by startSend, and again when showMessage is
     * cancelled), 0 once the last message of the batch has gone out, and 1 if the fee call threw.
     * Callers check it after showMessage and treat only 0 as success.
     */
    public int sendStatus;

    /**
     * Number of fee messages still to send in the current batch. startSend sets it, and each
     * successful sendSms decrements it; the batch counts as done when it reaches zero.
     */
    public int sendCount = 1;

    //计费参数
    public int feeType = 3;

    //  显示于界面的实际费用
    public String feePrice;

    public int difficulty = 1;

    /**
     * Order code passed with feeType to the fee call. Each purchase prompt assigns its own code
     * just before it calls showMessage.
     */
    public String smsCode = "";

    //  游戏引用 -- 用户计费
    public Main game;

    /**
     * Local copy of the player's point total from PlayerData. loadScore and addScore refresh it
     * after they query or change the stored value.
     */
    private int points = 0;

    /**
     * Image for title menu entry 1. It is loaded from /jf.png the first time that entry is shown
     * and kept from then on.
     */
    public Image jfImage = null;

    /**
     * Lines of the about screen that ends the app. showAboutScreen centres them as one block,
     * using the width of the widest line.
     */
    private static final String[] aboutLines = {
            "更多精彩游戏请",
            "访问乐玩网：",
            "wap.publisher.example",
            "WEB请访问：",
            "www.publisher.example"
    };

    public final int frameW = 40;
    public final int frameH = 30;
    public final int tileSize = 60;
    public final int gravity = 15;
    public final int moveSpeed = 40;
    /**
     * Marks an empty slot in imageMap and smallImageMap. buildTiles compares against it to fall
     * back to the base tile when a variant image is not mapped.
     */
    public final int noneValue = -1;
    public final int defaultLevel = 1;

    /**
     * Graphics of the off-screen buffer, taken in startGame. Every screen draws through it and
     * flushScreen shows it, so nothing drawn before startGame sets it appears; the draw helpers
     * skip a null Graphics.
     */
    private Graphics screenGraphics;

    /**
     * Replaced by showSetupMenu when the language changes, so lookups made after that use the new
     * bundle.
     */
    private TextBundle texts; // 多语言

    /**
     * One cached Player per song id, indexed by the ids playTrack accepts. stopMusic closes and
     * nulls only the slot of currentSong, so the next playTrack of that id builds a fresh player.
     */
    public Player[] players = new Player[13];

    /**
     * Signed fixed-point lookup table of 32 entries, indexed 0..31. It rises from 0 to 32767 at
     * index 8, falls back to 0 at index 16, and mirrors that shape with negative values on 17..31.
     * It is read by the closing iris (rows 0..15), by the ending animation, and by bobbing enemies
     * through index % 32.
     */
    public int[] sineTable;

    {
        // Entries 0 and 16 are never assigned, so they keep Java's default of 0, which gives the
        // two zero crossings of the table.
        sineTable = new int[32];
        sineTable[1] = 6392;
        sineTable[2] = 12539;
        sineTable[3] = 18204;
        sineTable[4] = 23170;
        sineTable[5] = 27245;
        sineTable[6] = 30273;
        sineTable[7] = 32138;
        sineTable[8] = 32767;
        sineTable[9] = 32138;
        sineTable[10] = 30273;
        sineTable[11] = 27245;
        sineTable[12] = 23170;
        sineTable[13] = 18204;
        sineTable[14] = 12539;
        sineTable[15] = 6392;
        sineTable[17] = -6392;
        sineTable[18] = -12539;
        sineTable[19] = -18204;
        sineTable[20] = -23170;
        sineTable[21] = -27245;
        sineTable[22] = -30273;
        sineTable[23] = -32138;
        sineTable[24] = -32767;
        sineTable[25] = -32138;
        sineTable[26] = -30273;
        sineTable[27] = -27245;
        sineTable[28] = -23170;
        sineTable[29] = -18204;
        sineTable[30] = -12539;
        sineTable[31] = -6392;
    }

    /**
     * While true, the level loop shows the pause overlay and waits for a key. The purchase prompts
     * and the credits screen also set it. flushScreen leaves overlayEnabled off while it is set.
     */
    public boolean paused = false;
    /**
     * Set during play by key 4. The level loop then shows the return-to-title question, where yes
     * sets gameOver and no resumes play.
     */
    public boolean showBackMenu = false;
    /**
     * Set by the "no" answer on the prompt that follows the final level. It ends the level
     * do-while in runLevels, which resets it right after.
     */
    public boolean continueGame = false;

    /**
     * Makes new bullets arc: they start with vertical speed -6 and half their horizontal speed.
     * The second title sequence sets it, and so does beating the last stage of world 3; every pass
     * through the title menu clears it.
     */
    public boolean fireMode = false;
    /**
     * Selects sprite set 40 instead of 20 in playLevel and swaps the mode icon shown on the HUD
     * and the intro card (image 223 instead of 222).
     */
    public boolean speedMode = false;
    /**
     * While set, the player runs right on their own. The next hit is absorbed at the cost of one
     * energy, which ends the mode, and bullets always fly right. It is set by the 214 item or by
     * the pause sequence, and cleared when the boss fight starts.
     */
    public boolean starMode;

    public int lastInput = -1;

    /**
     * Loaded and saved by loadRecords and saveRecords. It is raised when a run ends, when the
     * player quits to the title, or on game over, and drawn as eight digits on the title screen.
     */
    public int bestScore = 0;
    /**
     * One past the highest level index completed, capped at maxLevels. The first title key
     * sequence plays its sound only while this is below the cap.
     */
    public int reachedLevel = 0;
    /**
     * Index of the final level. Clearing level index 15 (when level == maxLevels) shows the ending
     * animation instead of going straight to the next map.
     */
    public int maxLevels = 15;

    /**
     * Packed option bits. Bits 0-3 hold the starting lives, bits 4-5 the audio mode, 0x100 removes
     * hazard 117, 0x200 removes hazards 113/114, 0x400 stops turrets firing, and bits 14-15 hold
     * the language (0 auto, 1 English, 2 Chinese). The start value 35 is 0x23: lives nibble 3 and
     * audio mode 2.
     */
    public int settings = 35;
    /**
     * Spare lives; a run starts with the settings nibble minus one, so 3 gives 2. The HUD draws it
     * as image 240 + livesLeft. Going below zero on a death leads to the continue prompt.
     */
    public int livesLeft;
    public int score;
    /**
     * 0 means no gun, 1 or 2 selects the bullet kind. Bullet speed is 4 + 2 * powerLevel, so level
     * 2 gives 8 pixels a frame.
     */
    public int powerLevel;
    /**
     * The setup menu's audio choice cycles through maxOption + 1 values, here 0, 1 and 2.
     */
    public int maxOption = 2;
    /**
     * Set by startGame and later passed to TextBundle when the setup menu reloads the texts for a
     * new language.
     */
    public MIDlet midlet;

    /**
     * One bit mask per logical key index. pollKeys tests each mask against getKeyBits, and the
     * screens give each index its role: 0 jump or up, 1 down, 2 left, 3 right, 4 confirm, 5 back
     * or pause, 6 second confirm or auto-fire toggle, 7 buy invincibility.
     */
    public int[] keyMasks = new int[] {131076, 524544, 65552, 262208, 2097152, 4194304, 1048608, 2048};
    /**
     * How many polls in a row each key index has been down, capped at 5. A value of 1 marks a
     * fresh press and any value above 0 means held. pollKeys returns this very array, so each
     * caller reads it before the next poll.
     */
    public int[] keyHold;

    /**
     * Breaks the inner key-wait loops of the menus. In playLevel, true also means the soft key
     * labels must be set again on the next drawn frame.
     */
    public boolean exitLoop;
    /**
     * Advanced by the ticker thread about every 40 ms. Loops wait until it changes so that each
     * game step and animation frame happens once per tick.
     */
    public int frameCount;

    /**
     * Vertical offset of the title art and playfield below the top HUD strip. Many y values add it
     * to the 40-pixel origin.
     */
    public int topOffset = 30;

    /**
     * Maps a logical image id (0..273) to an index into the image array from /img.dat.
     * loadIndexedImages fills it, with noneValue for ids that have no image.
     */
    public int[] imageMap = null;
    /**
     * Same mapping as imageMap for the sprite array from /img2.dat, with 60 slots.
     */
    public int[] smallImageMap = null;

    /**
     * True only while playLevel runs. flushScreen and setSpecialKey check it.
     */
    public static boolean inGame = false;
    /**
     * Drawn on the loading screen and the title menu. It is reloaded when the language setting
     * changes.
     */
    public Image titleImage = null;
    public Image publisherLogo = null;
    /**
     * startTicker's thread runs while this is true. stopTicker clears it and waits for threadDone.
     */
    public boolean running = true;
    public boolean threadDone = false;

    /**
     * Id of the song started last. stopMusic stops this slot, resumeMusic restarts it, and the
     * player listener compares it to see whether the song changed during its wait.
     */
    public int currentSong = 0;
    /**
     * Stored with bestScore in the record store. It is also one of the conditions for the timed
     * purchase prompt in playLevel.
     */
    public boolean soundOn = true;

    /**
     * While true, the level loop runs the hint panel timer. It is cleared on death and during the
     * closing iris.
     */
    public boolean repaintFlag = true;
    /**
     * While set, the helper fairy's age counter effect[3] stops advancing; playLevel clears it at
     * the start of each life.
     */
    public boolean bonusHit;
    /**
     * continuePrompt keeps the game-over prompt loop running, and continueAvailable lets its keys
     * act; both are reset to true at the start of each life.
     */
    public boolean continuePrompt = true;
    public boolean continueAvailable = true;

    /**
     * Counts frames only in world 0 stage 1 while the game is not purchased. At 200 the purchase
     * prompt appears, and the pause screen resumes on key 4 only while it is below 200.
     */
    public int idleTicks;

    /**
     * Frames counted toward opening the hint panel, which opens at 80. It resets when the panel
     * reports itself closed.
     */
    public int hintTimer;

    /**
     * Record store wrapper used for the "buy" record, which holds the purchase flag in record 1.
     */
    public SaveStore saveStore;

    /**
     * Once true, the timed purchase prompt no longer appears. It is read from the "buy" record at
     * start-up and written back by savePurchase.
     */
    public boolean purchased = false;

    /**
     * Base y of 42 shared by the setup menu rows and the auto-fire and score positions on the HUD.
     */
    private int fieldY = 22 + 20;

    /**
     * Attached only to the looping songs 0, 5 and 6. When the device becomes unavailable, it waits
     * one second and restarts the player only if currentSong is still the same, so a song switch
     * during the wait is not overridden.
     */
    public PlayerListener playerListener = new PlayerListener() {
        public void playerUpdate(Player player, String event, Object eventData) {
            if (event == PlayerListener.DEVICE_UNAVAILABLE) {
                try {
                    int i = currentSong;
                    Thread.sleep(1000L);

                    if (i == currentSong) {
                        player.start();
                    }
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Fixed y positions for the best-score line, the title image and the selected menu entry on
     * the title screen.
     */
    private int hudY = 10;
    private int titleY = 70;
    private int menuY = 160;

    /**
     * Set when the player confirms the return to the title. It ends the current frame loop, and
     * playLevel then returns false.
     */
    public boolean gameOver = false;

    /**
     * Helper fairy state: x, y, image id and age. An image id of 0 means there is no fairy. Id 210
     * destroys whatever the player touches, and id 212 halves the energy drain delay.
     */
    public int[] effect = new int[4];
    /**
     * The player's x in world pixels, starting at 32. Ground, wall and contact tests sample it at
     * +2, +7 and +13 pixels.
     */
    public int scrollX;
    /**
     * Top of the player sprite in playfield coordinates, with the feet at playerY + 32. The
     * playfield is 96 pixels high, so feet at 96 or lower mean the player fell out.
     */
    public int playerY;

    /**
     * Either "cn" or "en". It selects the title image, the text bundle and the language image
     * pack.
     */
    public String lang;

    /**
     * Counts calls to drawLoading. The bar fills 2 pixels per 5 calls up to its 90-pixel width,
     * which it reaches after 225 calls.
     */
    public int loadProgress = 0;

    /**
     * Creates the PlayerData and Leaderboard instances held in Main's static fields. The
     * constructor calls this before anything reads points.
     */
    public void initApp() {
        Main.playerData = new PlayerData(game);
        PlayerData.init(1, 1);
        Main.leaderboard = new Leaderboard(Main.display, Main.playerData, this);
    }

    /**
     * Used by title entry 1: it refreshes the cached total and asks Leaderboard to show the
     * points.
     */
    private void loadScore() {
        points = PlayerData.getTotalPoints();
        Leaderboard.showPoints();
    }

    /**
     * Adds the earned amount to the stored points, then re-reads the total into the cache. For
     * example, a level score of 14000 reaches here through submitScore as 100.
     */
    private void addScore(int earned) {
        points = PlayerData.getPoints();
        PlayerData.setPoints(earned + points);
        points = PlayerData.getTotalPoints();
    }

    /**
     * Sends one fee message on the sender thread by casting game to SmsFeeApi. On success it
     * decrements sendCount and marks the batch done when none remain; any exception marks failure
     * with 1. The short sleep afterwards spaces out consecutive sends.
     */
    private void sendSms() {
        try {
            ((SmsFeeApi) game).a(smsCode, feeType);
            sendCount--;
            if (sendCount <= 0) {
                sendStatus = 0;
            }
            sleepFor(10);
        } catch (Exception e) {
            sendStatus = 1;
        }
    }

    /**
     * Marks the send as pending, stores the batch size and starts a thread that calls runSendSms
     * once per message. It returns at once and makes this canvas current again, so the caller must
     * poll sendStatus to learn the outcome.
     */
    private void startSend(int sendCount) {
        sendStatus = -1;

        final AdventureGame theCanvas = this;
        this.sendCount = sendCount;
        Thread t = new Thread() {
                public void run() {
                    for (int i = 0; i < theCanvas.sendCount; i++) {
                        runSendSms(theCanvas);
                    }
                }
            };
        t.start();

        System.out.println("send end");
        Main.display.setCurrent(this);
    }

    /**
     * Runs the MIDlet's destroy step, then tells the platform the app has ended.
     */
    private void exitGame() {
        game.destroyApp(false);
        game.notifyDestroyed();
    }

    /**
     * Asks the platform to open a web page, then shuts the app down. Each step has its own catch,
     * so a refused page request still lets the exit run.
     */
    private void exitWithWebsite() {
        try {
            game.platformRequest("http://wap.publisher.example");
        } catch (Exception e) {
        }

        try {
            game.destroyApp(false);
            game.notifyDestroyed();

            game.notifyAll();
        } catch (Exception e1) {
        }
    }

    /**
     * Shows the level score and the points it converts to (score / 140, so 7000 gives 50), redrawn
     * about every 120 ms until a fresh confirm press.
     */
    private void showScoreScreen(Graphics g) {
        Font font = Font.getFont(0, 0, 8);

        g.setFont(font);

        while (true) {
            sleepFor(100);

            setOrigin(screenGraphics, 0, 0);

            screenGraphics.setColor(0x330099);
            fillArea(screenGraphics, 0, 0, 240, 320);

            screenGraphics.setColor(0xFFFFFF);

            int y = 120;

            g.drawString("游戏积分:", 120, y, Graphics.HCENTER | Graphics.TOP);
            y += 20;
            g.drawString(new StringBuffer().append(score).toString(), 120, y, Graphics.LEFT | Graphics.TOP);

            y += 20;

            g.drawString("乐玩积分:", 120, y, Graphics.HCENTER | Graphics.TOP);
            y += 20;
            g.drawString(new StringBuffer().append(score / 140).toString(), 120, y,
                         Graphics.HCENTER | Graphics.TOP);

            y += 20;

            setSoftKey(0, "确定");
            setSoftKey(1, null);

            flushScreen();

            if (pollKeys()[4] == 1) {
                return;
            }

            sleepFor(20);
        }
    }

    /**
     * Shows a purchase text with confirm and back soft keys. Confirm starts sending smsCount
     * messages and shows a sending screen until sendStatus is no longer -1 or back is pressed;
     * back on the text itself sets sendStatus to -1. Callers read sendStatus after it returns.
     */
    private void showMessage(Graphics g, String[] msg, int smsCount) {
        int tempWidth = 0;
        Font font = Font.getFont(0, 0, 8);
        g.setFont(font);

        for (int i = 0; i < msg.length; i++) {
            if (tempWidth < font.stringWidth(msg[i])) {
                tempWidth = font.stringWidth(msg[i]);
            }
        }

        // Centres the block by its widest line with a 5-pixel nudge right: a widest line of 150
        // gives x = 50.
        int x = (240 - tempWidth) / 2 + 5;

        while (true) {
            sleepFor(100);

            setOrigin(screenGraphics, 0, 0);

            screenGraphics.setColor(0x330099);
            fillArea(screenGraphics, 0, 0, 240, 320);

            screenGraphics.setColor(0xFFFFFF);

            // Centres the block vertically, with each line taking font height + 1, and the next
            // line lifts it 20 pixels.
            int y = (320 - msg.length * (font.getHeight() + 1)) / 2;

            y -= 20;

            for (int i = 0; i < msg.length; i++) {
                g.drawString(msg[i], x, y, Graphics.LEFT | Graphics.TOP);

                y += font.getHeight() + 1;
            }

            setSoftKey(0, "确定");
            setSoftKey(1, "返回");

            flushScreen();

            int[] keys = pollKeys();

            if (keys[4] == 1) {
                // The send runs on its own thread; clearing the keys and the short sleep keep the
                // confirm press that started it from counting on the sending screen.
                startSend(smsCount);

                clearKeys();

                sleepFor(200);

                while (true) {
                    int[] sendKeys = pollKeys();
                    flushScreen();

                    screenGraphics.setColor(0x330099);
                    fillArea(screenGraphics, 0, 0, 240, 320);
                    screenGraphics.setColor(0xFFFFFF);
                    screenGraphics.drawString("信息发送中", 120, 160, Graphics.HCENTER | Graphics.TOP);

                    // Leaves once the sender has reported 0 or 1, or when back is pressed; after
                    // back, sendStatus may still be -1, which callers treat as not successful.
                    if (sendStatus >= 0 || sendKeys[5] == 1) {
                        return;
                    }

                    sleepFor(40);
                }
            }

            if (keys[5] == 1) {
                sendStatus = -1;
                return;
            }

            sleepFor(20);
        }
    }

    /**
     * Shows aboutLines centred on screen. Confirm opens the web page and exits, back just exits,
     * so both choices end the app.
     */
    private void showAboutScreen(Graphics g) {
        int stringW = 0;
        Font font = Font.getFont(0, 0, 8);
        g.setFont(font);

        for (int i = 0; i < aboutLines.length; i++) {
            if (stringW < font.stringWidth(aboutLines[i])) {
                stringW = font.stringWidth(aboutLines[i]);
            }
        }

        int x = (240 - stringW) / 2;

        while (true) {
            sleepFor(100);

            setOrigin(screenGraphics, 0, 0);

            screenGraphics.setColor(0x330099);
            fillArea(screenGraphics, 0, 0, 240, 320);

            screenGraphics.setColor(0xFFFFFF);

            int y = (320 - aboutLines.length * (font.getHeight() + 1)) / 2;

            for (int i = 0; i < aboutLines.length; i++) {
                g.drawString(aboutLines[i], x, y, Graphics.LEFT | Graphics.TOP);

                y += font.getHeight() + 1;
            }

            setSoftKey(0, "确定");
            setSoftKey(1, "退出");

            flushScreen();

            int[] keys = pollKeys();

            if (keys[4] == 1) {
                exitWithWebsite();
                return;
            }

            if (keys[5] == 1) {
                exitGame();
                return;
            }

            sleepFor(10);
        }
    }

    /**
     * Order matters: initApp sets up the player data first, keyHold is sized to match keyMasks
     * before any poll, and the purchase flag is loaded before any level can check it.
     */
    public AdventureGame(Main midlet) {
        game = midlet;

        initApp();

        keyHold = new int[keyMasks.length];

        saveStore = new SaveStore();
        loadPurchase();
    }

    /**
     * Record 1 equal to "1" marks the game as purchased. Any other stored value is rewritten as
     * "0", and a missing record leaves purchased false. Errors are printed and ignored.
     */
    private void loadPurchase() {
        try {
            saveStore.open("buy");

            if (saveStore.hasRecord(1)) {
                if (saveStore.getRecord(1).equals("1")) {
                    purchased = true;
                } else {
                    saveStore.setRecord(1, "0");

                    purchased = false;
                }
            }

            saveStore.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append(e).toString());
        }
    }

    /**
     * Stores "1" in record 1 of the "buy" store so that loadPurchase finds the game purchased on
     * the next start. Failures are ignored.
     */
    private void savePurchase() {
        try {
            saveStore.open("buy");
            saveStore.setRecord(1, "1");
            saveStore.close();
        } catch (Exception e) {
        }
    }

    /**
     * Updates each hold counter from the current key bits. Holding a key for three polls returns
     * 1, 2, 3 at its index; holding it longer stays at 5, and a release resets it to 0.
     */
    public int[] pollKeys() {
        int keysState = getKeyBits();

        for (int i = 0; i < keyMasks.length; i++) {
            if ((keysState & keyMasks[i]) != 0) {
                if (++keyHold[i] > 5) {
                    keyHold[i] = 5;
                }
            } else {
                keyHold[i] = 0;
            }
        }

        return keyHold;
    }

    /**
     * Sleeps, then yields so the ticker and sender threads get time. An interrupt simply ends the
     * sleep early.
     */
    public void sleepFor(int ms) {
        try {
            Thread.sleep(ms);

            Thread.yield();
        } catch (Exception e) {
        }
    }

    /**
     * Options screen with six rows: audio, three hazard switches, lives and language. Keys 2 and 3
     * change the selected value and redraw at once through continue menu, keys 0 and 1 move the
     * cursor, and key 4 or 6 confirms. Back restores the settings saved on entry. Only a confirmed
     * change of language reloads resources.
     */
    public void showSetupMenu(Image[] fontImages) throws Throwable {
        int cursor = 0;
        int savedSettings = settings;

        menu:
        while (true) {
            setSoftKey(0, texts.getText("softkey.ok"));
            setSoftKey(1, texts.getText("softkey.back"));
            setOrigin(screenGraphics, 0, 20);
            screenGraphics.setColor(0x000000);
            fillArea(screenGraphics, 0, -20, 240, 50);
            screenGraphics.setColor(0xFFFFFF);
            drawText(screenGraphics, texts.getText("game.setup"), (240 - textWidth(font, texts.getText("game.setup"))) / 2, 15);
            setOrigin(screenGraphics, 0, 40);
            screenGraphics.setColor(0x330099);
            fillArea(screenGraphics, 0, 10, 240, 320);

            int optionHeight = 20;
            int start;

            // Finds the first row to draw so the cursor row fits above the soft keys. With rows of
            // 20 pixels and cursor at most 5, start stays 0 unless softKeyHeight exceeds 180.
            for (start = 0; (cursor - start) * optionHeight > 320 - BaseGameCanvas.softKeyHeight - 40; start++) {
            }

            for (int i = start; i < 1; i++) {
                drawImage(screenGraphics, fontImages[imageMap[260 + i]], 35, (i - start) * optionHeight + fieldY - 2);
            }

            drawImage(screenGraphics, fontImages[imageMap[252]], 70 - fontImages[imageMap[252]].getWidth() + 30, (0 - start) * optionHeight + fieldY);
            drawImage(screenGraphics, fontImages[imageMap[251]], 140, (0 - start) * optionHeight + fieldY);
            screenGraphics.setColor(0x000000);
            fillArea(screenGraphics, 0, 280, 240, 20);

            screenGraphics.setColor(0xFFFFFF);

            if (start == 0) {
                // Only the audio row shows a value: "no" for mode 0 and "yes" for modes 1 and 2.
                switch (settings >> 4 & 3) {
                case 0:
                    drawText(screenGraphics, texts.getText("game.no"), 120 - textWidth(font, texts.getText("game.no")) / 2, 0 * optionHeight + fontHeight + fieldY - 5);

                    break;

                default:
                    drawText(screenGraphics, texts.getText("game.yes"), 120 - textWidth(font, texts.getText("game.yes")) / 2, 0 * optionHeight + fontHeight + fieldY - 5);

                    break;
                }
            }

            // Draws the name of the selected option in the bar at the bottom.
            switch (cursor) {
            case 0:
                drawText(screenGraphics, texts.getText("game.tone"), 120 - textWidth(font, texts.getText("game.tone")) / 2, 235);

                break;

            case 1:
                drawText(screenGraphics, texts.getText("game.fire"), 120 - textWidth(font, texts.getText("game.fire")) / 2, 260 + fontHeight);

                break;

            case 2:
                drawText(screenGraphics, texts.getText("game.stone"), 120 - textWidth(font, texts.getText("game.stone")) / 2, 260 + fontHeight);

                break;

            case 3:
                drawText(screenGraphics, texts.getText("game.snake"), 120 - textWidth(font, texts.getText("game.snake")) / 2, 260 + fontHeight);

                break;

            case 4:
                drawText(screenGraphics, texts.getText("game.life"), 120 - textWidth(font, texts.getText("game.life")) / 2, 260 + fontHeight);

                break;

            case 5:
                drawText(screenGraphics, texts.getText("game.language"), 120 - textWidth(font, texts.getText("game.language")) / 2, 260 + fontHeight);

                break;

            default:
                break;
            }

            exitLoop = false;

            flushScreen();

            while (!exitLoop) {
                int[] keyState = pollKeys();

                if ((keyState[2] == 1) || (keyState[3] == 1)) {
                    switch (cursor) {
                    //  软件音频设置
                    case 0:
                        if (keyState[2] == 1) {
                            settings = (settings & 0xFF0F) +
                                       (((settings >> 4 & 0xF) + 1) % (maxOption + 1) << 4) +
                                       (((settings >> 4 & 0xF) + 1) % (maxOption + 1) << 4);
                        }

                        if (keyState[3] == 1) {
                            settings = (settings & 0xFF0F) +
                                       (((settings >> 4 & 0xF) + 1) % (maxOption + 1) << 4) +
                                       (((settings >> 4 & 0xF) + 1) % (maxOption + 1) << 4);
                        }

                        continue menu;

                    case 1:
                        // Bit 0x100 makes extractHazards drop hazard 117. The next two cases do
                        // the same with bit 0x200 for hazards 113/114 and bit 0x400, which stops
                        // turrets firing. All take effect from the next life's extraction.
                        settings ^= 0x100;

                        continue menu;

                    case 2:
                        settings ^= 0x200;

                        continue menu;

                    case 3:
                        settings ^= 0x400;

                        continue menu;

                    // lives
                    case 4:
                        if (keyState[2] == 1) {
                            // Lives cycle through 0..9. Adding 9 mod 10 steps back one, so 0 goes
                            // to 9, and the right key's +1 mod 10 takes 9 to 0.
                            settings = (settings & 0xFFF0) + ((settings & 0xF) + 9) % 10;
                        }

                        if (keyState[3] == 1) {
                            settings = (settings & 0xFFF0) + ((settings & 0xF) + 1) % 10;
                        }

                        continue menu;

                    // language: auto / English / Chinese
                    case 5:
                        if (keyState[2] == 1) {
                            // The language value in bits 14-15 cycles through 0, 1, 2. Left adds 2
                            // mod 3, which is one step back (0 goes to 2), and right adds 1.
                            settings = (settings & 0xFFF) + ((((settings & 0xF000) >> 14 & 0xF) + 2) % 3 << 14);
                        }

                        if (keyState[3] == 1) {
                            settings = (settings & 0xFFF) + ((((settings & 0xF000) >> 14 & 0xF) + 1) % 3 << 14);
                        }

                        continue menu;

                    default:
                        continue menu;
                    }
                }

                if (keyState[0] == 1) {
                    // Adding 5 mod 6 moves up one row with wrap-around, so row 0 goes to 5.
                    cursor = (cursor + 5) % 6;

                    break;
                }

                if (keyState[1] == 1) {
                    cursor = (cursor + 1) % 6;
                    break;
                }

                // Without a confirm key, back restores the saved settings and leaves; otherwise
                // the loop waits 10 ms for the next poll.
                if ((keyState[4] != 1) && (keyState[6] != 1)) {
                    if (keyState[5] == 1) {
                        settings = savedSettings;
                        return;
                    }

                    sleepFor(10);
                    continue;
                }

                //  语言选择
                if ((settings & 0xf000) >> 14 != (savedSettings & 0xf000) >> 14) {
                    // Auto mode reads the device locale: a value starting with "en" picks English,
                    // "zh" picks Chinese, and anything else keeps the current lang. If reading it
                    // throws, Chinese is used.
                    if ((settings & 0xf000) >> 14 == 0) {
                        try {
                            String locale = System.getProperty("microedition.locale").toLowerCase();
                            if (locale.startsWith("en")) {
                                lang = "en";
                            } else if (locale.startsWith("zh")) {
                                lang = "cn";
                            }
                        } catch (Exception e) {
                            lang = "cn";
                        }
                    } else if ((settings & 0xf000) >> 14 == 1) {
                        lang = "en";
                    } else {
                        lang = "cn";
                    }

                    titleImage = lang.equals("cn")
                                 ? Image.createImage("/t_cn.png")
                                 : Image.createImage("/t_en.png");
                    texts = new TextBundle(midlet, "/text__" + lang + ".txt");

                    // Reads the language image pack in file order into fixed slots of fontImages.
                    // If a read fails, the remaining slots keep their old images.
                    DataInputStream in1 = null;
                    try {
                        in1 = new DataInputStream(getClass().getResourceAsStream("/" + lang + "_img.dat"));
                        fontImages[139] = readImage(in1);
                        fontImages[140] = readImage(in1);
                        fontImages[141] = readImage(in1);
                        fontImages[144] = readImage(in1);
                        fontImages[145] = readImage(in1);
                        fontImages[146] = readImage(in1);
                        fontImages[147] = readImage(in1);
                        fontImages[149] = readImage(in1);
                        fontImages[165] = readImage(in1);
                        fontImages[174] = readImage(in1);
                        fontImages[175] = readImage(in1);
                        fontImages[176] = readImage(in1);
                        fontImages[177] = readImage(in1);
                        fontImages[178] = readImage(in1);
                        fontImages[179] = readImage(in1);

                        in1.close();
                    } catch (Exception e) {
                        try {
                            in1.close();
                        } catch (Exception e2) {
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Scrollable text box for help or about. The text is wrapped to the box width once, and top is
     * the first visible line: up scrolls back, down scrolls while there is more, and key 4 or 6
     * closes. The array is treated as holding help.length - 1 lines throughout.
     */
    public void showHelpOrAbout(boolean showHelp) {
        int top = 0;

        int screenW = 240;
        int screenH = 290;
        int boxY = 10;
        int boxX = 10;
        int padding = 10;
        // Lines that fit inside the box. For example, with fontHeight 14 and softKeyHeight 20:
        // (290 - 20 - 20 - 20) / 16 = 14.
        int visibleLines = (screenH - BaseGameCanvas.softKeyHeight - boxY * 2 - padding * 2) / (fontHeight + 2);
        int boxW = screenW - boxX * 2;
        int boxH = padding * 2 + (fontHeight + 2) * visibleLines;

        String[] help = showHelp
                        ? texts.getLines("help", 0, font, screenW - boxX * 2 - 2)
                        : texts.getLines("about", 0, font, screenW - boxX * 2 - 2);

        while (true) {
            setSoftKey(0, texts.getText("softkey.ok"));
            setSoftKey(1, null);

            setOrigin(screenGraphics, 0, 0);
            screenGraphics.setColor(0x000000);
            fillArea(screenGraphics, 0, 0, 240, 320);
            screenGraphics.setColor(0x000000);

            fillArea(screenGraphics, boxX - 2, boxY - 2, boxW + 4, boxH + 4);
            screenGraphics.setColor(0xFFFFFF);
            fillArea(screenGraphics, boxX - 1, boxY - 1, boxW + 2, boxH + 2);
            screenGraphics.setColor(0xFFD700);
            fillArea(screenGraphics, boxX, boxY, boxW, boxH);
            screenGraphics.setColor(0x000000);

            for (int i = 0; i < visibleLines; i++) {
                if (top + i < help.length - 1) {
                    drawText(screenGraphics, help[top + i], boxX + 3, boxY + padding + i * (fontHeight + 2) + 1 + font.getHeight());
                }
            }

            // scroll arrows
            if (top != 0 && help.length - 1 > visibleLines) {
                // Three lines narrowing upward form an up arrow. It is shown only when the text is
                // scrolled down and is longer than the box.
                screenGraphics.drawLine(screenW / 2 - 2, boxY + padding / 2 - 2, screenW / 2 + 3, boxY + padding / 2 - 2);
                screenGraphics.drawLine(screenW / 2 - 1, boxY + padding / 2 - 3, screenW / 2 + 2, boxY + padding / 2 - 3);
                screenGraphics.drawLine(screenW / 2, boxY + padding / 2 - 4, screenW / 2 + 1, boxY + padding / 2 - 4);
            }

            // The down arrow is shown while lines remain below the last visible one.
            if (top < help.length - 1 - visibleLines) {
                screenGraphics.drawLine(screenW / 2 - 2, boxY + boxH - padding / 2 + 2, screenW / 2 + 3, boxY + boxH - padding / 2 + 2);
                screenGraphics.drawLine(screenW / 2 - 1, boxY + boxH - padding / 2 + 3, screenW / 2 + 2, boxY + boxH - padding / 2 + 3);
                screenGraphics.drawLine(screenW / 2, boxY + boxH - padding / 2 + 4, screenW / 2 + 1, boxY + boxH - padding / 2 + 4);
            }

            exitLoop = false;

            flushScreen();

            while (!exitLoop) {
                int[] keyState = pollKeys();

                if (keyState[0] == 1) {
                    if (--top < 0) {
                        top = 0;
                    }

                    break;
                }

                // Scrolling down clamps top to the last full page: with 21 entries and 14 visible
                // lines, top stops at 6.
                if ((keyState[1] == 1) && (help.length > visibleLines)) {
                    top++;

                    if (top > help.length - 1 - visibleLines) {
                        top = help.length - 1 - visibleLines;
                    }

                    break;
                }

                if (keyState[4] == 1) {
                    return;
                }

                if (keyState[6] == 1) {
                    return;
                }

                sleepFor(10);
            }
        }
    }

    /**
     * When the canvas is shown again, it clears stale keys and restarts the current song, unless
     * no song is set, the game is paused, or the hint panel reports state 0 or 2.
     */
    @Override
    public void showNotify() {
        clearKeys();

        if ((currentSong != 0) && (!paused) &&
                (HintPanel.getState() != 0) &&
                (HintPanel.getState() != 2)) {
            resumeMusic();
        }

        flushScreen();
    }

    /**
     * When the canvas is hidden, it clears keys and stops music, so nothing plays in the
     * background.
     */
    @Override
    public void hideNotify() {
        clearKeys();

        stopMusic();
    }

    /**
     * Loads /<id>.mid as MIDI, then realizes and prefetches it so start() begins without delay.
     * Only the looping songs get the listener. Any failure returns null, and playTrack then skips
     * playing.
     */
    public Player createPlayer(int songID) {
        try {
            Player p = Manager.createPlayer(getClass().getResourceAsStream("/" + songID + ".mid"),
                                            "audio/midi");
            p.realize();
            p.prefetch();

            if ((songID == 0) || (songID == 5) || (songID == 6)) {
                p.addPlayerListener(playerListener);
            }

            return p;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Restarts currentSong. stopMusic keeps that id, so this works right after a stop.
     */
    public void resumeMusic() {
        playTrack(currentSong);
    }

    /**
     * Only ids 0..7 play. Songs 0, 5 and 6 loop forever and need bit 1 of the audio mode (mode 2);
     * the others play once whenever the mode is not 0. The current song is stopped first, and
     * errors are swallowed.
     */
    public void playTrack(int songID) {
        try {
            if (songID <= 7) {
                if ((songID != 0) && (songID != 5) && (songID != 6)) {
                    if ((settings >> 4 & 3) != 0) {
                        stopMusic();

                        if (players[songID] == null) {
                            players[songID] = createPlayer(songID);
                        }

                        if (players[songID] != null) {
                            currentSong = songID;

                            players[songID].setLoopCount(1);
                            players[songID].start();
                        }
                    }
                } else if ((settings >> 4 & 2) != 0) {
                    stopMusic();

                    if (players[songID] == null) {
                        players[songID] = createPlayer(songID);
                    }

                    if (players[songID] != null) {
                        currentSong = songID;

                        players[songID].setLoopCount(-1);
                        players[songID].start();
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Stops and fully releases the current player and empties its slot, so the next play of that
     * id reloads it. currentSong is left as it is so resumeMusic can find it.
     */
    public void stopMusic() {
        try {
            if ((players != null) && (players[currentSong] != null)) {
                players[currentSong].stop();
                players[currentSong].deallocate();
                players[currentSong].close();

                players[currentSong] = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each pass of the outer loop resets score and modes, runs the title menu, then plays levels
     * in order. A failed level goes back to the title, and the method returns only from the exit
     * confirmation.
     */
    public void runLevels(Image[] fontImages, Image[] spriteImages) throws Throwable {
        restart:
        while (true) {
            score = 0;
            starMode = false;
            powerLevel = 0;

            playTrack(7);

            boolean showMenu = true;
            // cheat key sequences entered on the title menu
            int[][] cheatKeys = {
                    {2, 2, 3, 3, 0, 0, 1, 1},
                    {0, 2, 1, 3, 0, 2, 1, 3, 0, 2, 1, 3, 0, 2, 1, 3},
                    {1, 1, 0, 1, 1, 0, 0, 1, 2, 3}};

            // Progress through each of the three key sequences. It starts at 0 on every visit to
            // the title, so each sequence can fire once per visit.
            int[] cheatPos = new int[3];
            speedMode = false;
            fireMode = false;

            int cursor = 0;

            menu:
            while (showMenu) {
                setSoftKey(0, texts.getText("softkey.ok"));
                setSoftKey(1, texts.getText("softkey.quit"));
                screenGraphics.setColor(0x330099);
                fillArea(screenGraphics, 0, 0, 240, 320);

                setOrigin(screenGraphics, 0, topOffset);
                drawImage(screenGraphics, titleImage, 120 - titleImage.getWidth() / 2, titleY);

                screenGraphics.setColor(0x000000);
                fillArea(screenGraphics, 0, -topOffset, 240, topOffset + 50);
                fillArea(screenGraphics, 0, 131, 240, 224);

                // Centres the best-score label plus eight 7-pixel digits (56) and a 10-pixel gap,
                // clamped to 0 when the label is too wide.
                int hOffset = (240 - fontImages[imageMap[239]].getWidth() - 56 - 10) / 2;

                drawImage(screenGraphics, fontImages[imageMap[239]], hOffset < 0 ? 0 : hOffset, hudY);
                drawImage(screenGraphics, fontImages[imageMap[221]], 120 - fontImages[imageMap[221]].getWidth() / 2, menuY + 30);

                hOffset = hOffset + fontImages[imageMap[239]].getWidth() + 10;

                // Draws eight digits from the ten-millions down, each advancing 8 pixels, so 1234
                // shows as 00001234.
                for (int digit = 10000000; digit > 0; digit /= 10) {
                    drawImage(screenGraphics, fontImages[imageMap[240 + bestScore / digit % 10]], hOffset, hudY);
                    hOffset += 8;
                }

                switch (cursor) {
                case 0:
                    drawImage(screenGraphics, fontImages[imageMap[235]], 120 - fontImages[imageMap[235]].getWidth() / 2, menuY);

                    break;

                case 1:
                    if (jfImage == null) {
                        try {
                            jfImage = Image.createImage("/jf.png");
                        } catch (Exception e) {
                        }
                    }

                    screenGraphics.setColor(255, 255, 255);
                    drawImage(screenGraphics, jfImage, 120 - jfImage.getWidth() / 2, menuY);

                    break;

                case 2:
                    drawImage(screenGraphics, fontImages[imageMap[268]], 120 - fontImages[imageMap[268]].getWidth() / 2, menuY);

                    break;

                case 3:
                    drawImage(screenGraphics, fontImages[imageMap[269]], 120 - fontImages[imageMap[269]].getWidth() / 2, menuY);

                    break;

                case 4:
                    drawImage(screenGraphics, fontImages[imageMap[270]], 120 - fontImages[imageMap[270]].getWidth() / 2, menuY);

                    break;

                case 5:
                    drawImage(screenGraphics, fontImages[imageMap[271]], 120 - fontImages[imageMap[271]].getWidth() / 2, menuY);

                    break;

                default:
                    break;
                }

                if (cursor == 4 && lang.equals("VVV")) {
                    drawImage(screenGraphics, fontImages[imageMap[251]], 120 - fontImages[imageMap[235]].getWidth() / 2 + fontImages[imageMap[235]].getWidth() + 28, menuY);
                    drawImage(screenGraphics, fontImages[imageMap[252]], 120 - fontImages[imageMap[235]].getWidth() / 2 - 28 - fontImages[imageMap[252]].getWidth(), menuY);
                } else {
                    // The arrow images sit 6 pixels outside the width of entry 235, with 12 more
                    // for entry 1, whose image is wider.
                    int extraGap = 0;

                    if (cursor == 1) {
                        extraGap = 12;
                    }

                    drawImage(screenGraphics, fontImages[imageMap[251]], 120 - fontImages[imageMap[235]].getWidth() / 2 + fontImages[imageMap[235]].getWidth() + 6 + extraGap, menuY);
                    drawImage(screenGraphics, fontImages[imageMap[252]], 120 - fontImages[imageMap[235]].getWidth() / 2 - 6 - fontImages[imageMap[252]].getWidth() - extraGap, menuY);
                }

                exitLoop = false;

                flushScreen();
                // Clears keys after drawing so a press still held from the last screen does not
                // act on this one.
                clearKeys();

                while (!exitLoop) {
                    int[] state = pollKeys();

                    // For each sequence not yet complete, a fresh press of any other key resets
                    // its progress to 0, and the expected key then advances it. Since the reset
                    // runs first, a wrong key that matches the first element starts the sequence
                    // over at 1.
                    for (int opt = 0; opt < 3; opt++) {
                        if (cheatKeys[opt].length > cheatPos[opt]) {
                            for (int i = 0; i < state.length; i++) {
                                if ((state[i] == 1) && (i != cheatKeys[opt][cheatPos[opt]])) {
                                    cheatPos[opt] = 0;
                                }
                            }

                            if (state[cheatKeys[opt][cheatPos[opt]]] == 1) {
                                cheatPos[opt]++;

                                if (cheatKeys[opt].length <= cheatPos[opt]) {
                                    // The first sequence only plays a sound here and changes no
                                    // flag. The second sets fireMode, and the third sets
                                    // speedMode.
                                    if ((opt == 0) && (reachedLevel < maxLevels)) {
                                        playTrack(12);
                                    }

                                    if (opt == 1) {
                                        playTrack(12);

                                        fireMode = true;
                                    }

                                    if (opt == 2) {
                                        playTrack(12);

                                        speedMode = true;
                                    }

                                    exitLoop = true;
                                }
                            }
                        }
                    }

                    // Back stops the music and asks whether to exit. Yes goes to Leaderboard when
                    // the total points reach 5000, otherwise to the about screen, and then returns
                    // from runLevels; no goes back to the menu.
                    if (state[5] == 1) {
                        if ((settings >> 4 & 3) != 0) {
                            try {
                                stopMusic();
                            } catch (Throwable e) {
                            }
                        }

                        while (true) {
                            try {
                                sleepFor(100);
                            } catch (Exception e) {
                            }

                            setOrigin(screenGraphics, 0, 0);
                            screenGraphics.setColor(0x330099);
                            fillArea(screenGraphics, 0, 0, 240, 320);
                            screenGraphics.setColor(0xFFFFFF);
                            drawText(screenGraphics, texts.getText("game.exit"), (240 - textWidth(font, texts.getText("game.exit"))) / 2, (320 - fontHeight) / 2 + fontHeight);

                            setSoftKey(0, texts.getText("game.yes"));
                            setSoftKey(1, texts.getText("game.no"));

                            flushScreen();

                            int[] keys = pollKeys();

                            if (keys[4] == 1) {
                                if (PlayerData.getTotalPoints() >= 5000) {
                                    Leaderboard.exitWithPoints();
                                } else {
                                    showAboutScreen(screenGraphics);
                                }

                                return;
                            }

                            if (keys[5] == 1) {
                                continue menu;
                            }

                            sleepFor(10);
                        }
                    }

                    // Left and right move through the six entries with wrap-around, and break
                    // redraws the menu.
                    if (state[2] == 1) {
                        cursor = (cursor + 5) % 6;
                        break;
                    }

                    if (state[3] == 1) {
                        cursor = (cursor + 1) % 6;
                        break;
                    }

                    // Entry 0 starts the game by leaving the menu loop; entries 1 to 4 open their
                    // screens and return here; entry 5 asks to exit in the same way as the back
                    // key.
                    if ((state[4] == 1) || (state[6] == 1)) {
                        switch (cursor) {
                        case 0:
                            showMenu = false;

                            continue menu;

                        case 1:
                            // Shows the points, then waits a second before drawing the menu again.
                            loadScore();
                            sleepFor(1000);

                            continue menu;

                        case 2:
                            showSetupMenu(fontImages);

                            continue menu;

                        case 3:
                            showHelpOrAbout(true);

                            continue menu;

                        case 4:
                            showHelpOrAbout(false);

                            continue menu;

                        case 5:
                            if ((settings >> 4 & 3) != 0) {
                                try {
                                    stopMusic();
                                } catch (Throwable e) {
                                }
                            }

                            while (true) {
                                sleepFor(100);
                                setOrigin(screenGraphics, 0, 0);
                                screenGraphics.setColor(0x330099);
                                fillArea(screenGraphics, 0, 0, 240, 320);
                                screenGraphics.setColor(0xFFFFFF);
                                drawText(screenGraphics, texts.getText("game.exit"), (240 - textWidth(font, texts.getText("game.exit"))) / 2, (320 - fontHeight) / 2 + fontHeight);

                                setSoftKey(0, texts.getText("game.yes"));
                                setSoftKey(1, texts.getText("game.no"));

                                flushScreen();

                                int[] keys = pollKeys();

                                if (keys[4] == 1) {
                                    if (PlayerData.getTotalPoints() >= 5000) {
                                        Leaderboard.exitWithPoints();
                                    } else {
                                        showAboutScreen(screenGraphics);
                                    }

                                    return;
                                }

                                if (keys[5] == 1) {
                                    continue menu;
                                }

                                sleepFor(10);
                            }

                        default:
                            continue menu;
                        }
                    }

                    sleepFor(10);
                }
            }

            int blankStart = 0;
            // Spare lives for the run: the settings nibble minus one.
            livesLeft = (settings & 0xF) - 1;

            int level = 0;

            setSoftKey(0, null);
            setSoftKey(1, null);

            if (blankStart != 0) {
                screenGraphics.setColor(0x330099);
                fillArea(screenGraphics, 0, 0, 240, 320);
            } else {
                do {
                    byte[] backTiles = new byte[132];
                    byte[] backColors = new byte[16];
                    int[] trapsBlocksItems;

                    // Levels 0..15 come from their own map file: 132 ground heights, 16 colour
                    // bytes, an unsigned record count, then that many 6-short object records.
                    if (level < 16) {
                        DataInputStream in = new DataInputStream(
                                getClass().getResourceAsStream("/map" + level + ".dat"));
                        in.readFully(backTiles);
                        in.readFully(backColors);

                        // The count byte is masked to 0..255, and each record takes 6 ints.
                        trapsBlocksItems = new int[(in.readByte() & 0xFF) * 6];

                        for (int i = 0; i < trapsBlocksItems.length; i += 6) {
                            trapsBlocksItems[i + 0] = in.readShort();
                            trapsBlocksItems[i + 1] = in.readShort();
                            trapsBlocksItems[i + 2] = in.readShort();
                            trapsBlocksItems[i + 3] = in.readShort();
                            trapsBlocksItems[i + 4] = in.readShort();
                            trapsBlocksItems[i + 5] = in.readShort();
                        }

                        in.close();
                    } else {
                        // endless mode: a map made of four quarters of random maps
                        Random generator = new Random(System.currentTimeMillis());

                        // Map ids for the four quarters. The first three may be any of the 16
                        // maps. The last comes from maps whose index mod 4 is 3 every fourth
                        // level, and otherwise from maps whose index mod 4 is 0..2: if (level & 3)
                        // == 3, rec[3] is one of 3, 7, 11 or 15.
                        int[] rec = new int[4];
                        int[][] part = new int[4][];

                        do {
                            for (int i = 0; i < 4; i++) {
                                part[i] = null;
                            }
                            rec[0] = generator.nextInt() & 0xF;
                            rec[1] = generator.nextInt() & 0xF;
                            rec[2] = generator.nextInt() & 0xF;

                            if ((level & 3) == 3) {
                                rec[3] = (generator.nextInt() & 3) * 4 + 3;
                            } else {
                                rec[3] = (generator.nextInt() & 3) * 4 + (generator.nextInt() & 0xFF) % 3;
                            }

                            DataInputStream in = new DataInputStream(getClass()
                                    .getResourceAsStream("/map" + rec[0] + ".dat"));
                            // Quarter 0 takes heights 0..33 and colours 0..3. The skips of 98 and
                            // 12 bring the stream to byte 148, so the count byte is read next.
                            // Each later quarter uses skips that also add up to 148.
                            in.readFully(backTiles, 0, 34);
                            in.skip(98L);
                            in.readFully(backColors, 0, 4);
                            in.skip(12L);

                            part[0] = new int[(in.readByte() & 0xFF) * 6];

                            for (int i = 0; i < part[0].length; i += 6) {
                                part[0][i + 0] = in.readShort();
                                part[0][i + 1] = in.readShort();
                                part[0][i + 2] = in.readShort();
                                part[0][i + 3] = in.readShort();
                                part[0][i + 4] = in.readShort();
                                part[0][i + 5] = in.readShort();
                            }

                            in.close();
                            System.gc();

                            DataInputStream in1 = new DataInputStream(getClass()
                                    .getResourceAsStream("/map" + rec[1] + ".dat"));
                            in1.skip(34L);
                            in1.readFully(backTiles, 34, 32);
                            in1.skip(70L);
                            in1.readFully(backColors, 4, 4);
                            in1.skip(8L);

                            part[1] = new int[(in1.readByte() & 0xFF) * 6];

                            for (int i = 0; i < part[1].length; i += 6) {
                                part[1][i + 0] = in1.readShort();
                                part[1][i + 1] = in1.readShort();
                                part[1][i + 2] = in1.readShort();
                                part[1][i + 3] = in1.readShort();
                                part[1][i + 4] = in1.readShort();
                                part[1][i + 5] = in1.readShort();
                            }

                            in1.close();
                            System.gc();

                            DataInputStream in2 = new DataInputStream(getClass()
                                    .getResourceAsStream("/map" + rec[2] + ".dat"));
                            in2.skip(66L);
                            in2.readFully(backTiles, 66, 32);
                            in2.skip(42L);
                            in2.readFully(backColors, 8, 4);
                            in2.skip(4L);

                            part[2] = new int[(in2.readByte() & 0xFF) * 6];

                            for (int i = 0; i < part[2].length; i += 6) {
                                part[2][i + 0] = in2.readShort();
                                part[2][i + 1] = in2.readShort();
                                part[2][i + 2] = in2.readShort();
                                part[2][i + 3] = in2.readShort();
                                part[2][i + 4] = in2.readShort();
                                part[2][i + 5] = in2.readShort();
                            }

                            in2.close();
                            System.gc();

                            DataInputStream in3 = new DataInputStream(getClass()
                                    .getResourceAsStream("/map" + rec[3] + ".dat"));
                            in3.skip(98L);
                            in3.readFully(backTiles, 98, 34);
                            in3.skip(12L);
                            in3.readFully(backColors, 12, 4);

                            part[3] = new int[(in3.readByte() & 0xFF) * 6];

                            for (int i = 0; i < part[3].length; i += 6) {
                                part[3][i + 0] = in3.readShort();
                                part[3][i + 1] = in3.readShort();
                                part[3][i + 2] = in3.readShort();
                                part[3][i + 3] = in3.readShort();
                                part[3][i + 4] = in3.readShort();
                                part[3][i + 5] = in3.readShort();
                            }

                            in3.close();
                            System.gc();
                        } while ((Math.abs(backTiles[33] - backTiles[34]) > 36) ||
                                 (Math.abs(backTiles[65] - backTiles[66]) > 36) ||
                                 (Math.abs(backTiles[97] - backTiles[98]) > 36));

                        // Keeps only the objects that lie in their own map's quarter, where x /
                        // 512 equals the quarter index. An object at x = 700 survives only when it
                        // comes from rec[1].
                        int count = 0;

                        for (int j = 0; j < 4; j++) {
                            for (int i = 0; i < part[j].length; i += 6) {
                                if (part[j][i + 0] / 512 == j) {
                                    count++;
                                }
                            }
                        }

                        trapsBlocksItems = new int[count * 6];

                        int i = 0;
                        for (int j = 0; j < 4; j++) {
                            for (int j0 = 0; j0 < part[j].length; j0 += 6) {
                                if (part[j][j0 + 0] / 512 == j) {
                                    trapsBlocksItems[i + 0] = part[j][j0 + 0];
                                    trapsBlocksItems[i + 1] = part[j][j0 + 1];
                                    trapsBlocksItems[i + 2] = part[j][j0 + 2];
                                    trapsBlocksItems[i + 3] = part[j][j0 + 3];
                                    trapsBlocksItems[i + 4] = part[j][j0 + 4];
                                    trapsBlocksItems[i + 5] = part[j][j0 + 5];
                                    i += 6;
                                }
                            }
                        }

                        for (int j = 0; j < 4; j++) {
                            part[j] = null;
                        }

                        System.gc();
                    }

                    System.gc();

                    clearKeys();

                    // Four stages per world: level 17 runs as world 4, stage 1.
                    boolean result = playLevel(fontImages, spriteImages, backTiles,
                                               backColors, trapsBlocksItems, level / 4, level % 4);

                    inGame = false;

                    System.gc();

                    // On a first clear of this level, progress is stored, capped at maxLevels.
                    // Clearing the final level index shows the ending before the score screen.
                    if (result && level + 1 > reachedLevel) {
                        setSoftKey(0, null);
                        setSoftKey(1, null);

                        if ((reachedLevel = level + 1) > maxLevels) {
                            reachedLevel = maxLevels;
                        }

                        // The ending animation steps once per tick. y counts from 90 down to -38,
                        // then wraps and shows the OK key. Image 230 is drawn only while bit 5 of
                        // y + 38 is clear, so it blinks 32 frames on, 32 off.
                        if (level == maxLevels) {
                            int lastTurn = -1;
                            int y = 90;
                            playTrack(2);

                            while (true) {
                                if (lastTurn != frameCount) {
                                    lastTurn = frameCount;

                                    setOrigin(screenGraphics, 0, 0);
                                    screenGraphics.setColor(0x000000);
                                    fillArea(screenGraphics, 0, 0, 240, 320);

                                    int y2 = (320 - BaseGameCanvas.softKeyHeight - fontImages[imageMap[266]].getHeight() - fontImages[imageMap[230]].getHeight() - 5) / 2;

                                    drawImage(screenGraphics, fontImages[imageMap[266]], 120 - fontImages[imageMap[266]].getWidth() / 2, y2);

                                    if (y >= 0) {
                                        // Swings sideways along the table: at y = 45, index 31 *
                                        // 45 / 90 = 15 gives 45 * 6392 / 131072 = 2 pixels.
                                        int tempX = (90 - y) * sineTable[31 * (90 - y) / 90] / 131072;
                                        drawImage(screenGraphics, fontImages[imageMap[267]], 120 + tempX,
                                                  96 - fontImages[imageMap[267]].getHeight() / 2 + 60 + y - 90);
                                    }

                                    if ((y + 38 & 0x20) == 0) {
                                        drawImage(screenGraphics, fontImages[imageMap[230]], 120 - fontImages[imageMap[230]].getWidth() / 2, y2 + fontImages[imageMap[266]].getHeight() + 5);
                                    }

                                    flushScreen();

                                    if (--y <= -38) {
                                        setSoftKey(0, texts.getText("softkey.ok"));
                                        setSoftKey(1, null);
                                        y = 90;
                                    }

                                    int[] keys = pollKeys();
                                    // Once the ending is confirmed, a continue question follows:
                                    // yes (4 or 6) plays on into the next levels, and no (5) sets
                                    // continueGame, which ends the level loop.
                                    if ((keys[4] != 1) && (keys[6] != 1)) {
                                        continue;
                                    }

                                    while (true) {
                                        try {
                                            sleepFor(100);
                                        } catch (Exception e) {
                                        }

                                        setOrigin(screenGraphics, 0, 0);
                                        screenGraphics.setColor(51, 0, 153);
                                        fillArea(screenGraphics, 0, 30 + topOffset, 240, 20);
                                        screenGraphics.setColor(0xFFFFFF);

                                        drawText(screenGraphics, texts.getText("game.continue"), (240 - textWidth(font, texts.getText("game.continue"))) / 2, 30 + topOffset + (20 - fontHeight) / 2 + fontHeight);
                                        setSoftKey(0, texts.getText("game.yes"));
                                        setSoftKey(1, texts.getText("game.no"));

                                        flushScreen();

                                        int[] answer = pollKeys();

                                        if ((answer[4] == 1) || (answer[6] == 1)) {
                                            break;
                                        }

                                        if (answer[5] == 1) {
                                            continueGame = true;
                                            break;
                                        }

                                        sleepFor(10);
                                    }

                                    break;
                                }

                                sleepFor(10);
                            }
                        }
                    }

                    // Every level, won or lost, ends on the score screen. submitScore then
                    // converts the score to points and sets score back to 0.
                    showScoreScreen(screenGraphics);

                    submitScore();

                    System.gc();

                    // A lost level restarts everything from the title menu.
                    if (!result) {
                        continue restart;
                    }

                    level++;
                } while (!continueGame);

                // Reached when the player declines to go on after the ending; the best score is
                // kept before the title reappears.
                if (bestScore < score) {
                    bestScore = score;
                }

                continueGame = false;
            }
        }
    }

    /**
     * Resets the per-life hint panel state and timer, and turns the hint timer back on.
     */
    public void resetLevelState() {
        repaintFlag = true;

        HintPanel.reset();
        HintPanel.setActive(false);

        hintTimer = 0;
    }

    /**
     * Plays one stage. It builds the tiles, then runs lives: an intro card, then a frame loop that
     * waits one tick per step. It returns true when the results tally ends, and false on quitting
     * to the title or declining a continue. A lost life with lives left replays from the start of
     * the current quarter, with all objects extracted fresh.
     */
    public boolean playLevel(Image[] fontImages, Image[] spriteImages, byte[] backTiles, byte[] backColors,
                             int[] trapsBlocksItems, int worldID, int levelID) {
        inGame = true;

        // One tile slot per height column; landscape holds four ground samples per column, one for
        // every 4 pixels.
        byte[] tiles = new byte[backTiles.length];
        byte[] landscape = new byte[backTiles.length * 4];

        // worlds after the fourth are endless repeats
        int loopCount = worldID - 3;

        // Worlds from 4 on reuse world 0's numbering and lose energy as they go: world 5 gives
        // loopCount 2 and starting energy 8 - 3 / 2 = 7.
        if (loopCount <= 0) {
            loopCount = 0;
        } else {
            worldID = 0;
        }

        System.gc();
        buildTiles(fontImages, tiles, landscape, backTiles, backColors);

        // Starting x of 32; the restart snap below keeps that offset.
        scrollX = 32;

        // key sequence on the pause screen
        int[] pauseKeys = {2, 2, 3, 3, 0, 0, 1, 1};

        while (true) {
            gameOver = false;
            resetLevelState();

            int maxEnergy = 8;
            int autoFire = 1;
            int[] bullets = new int[12];
            int onGround = 0;
            int spriteBase = 20;

            if (speedMode) {
                spriteBase = 40;
            }

            // Starting energy drops by one for every two loops, but never below 2.
            int energy = maxEnergy - (loopCount + 1) / 2;

            if (energy < 2) {
                energy = 2;
            }

            // A new life snaps to the start of the current 512-pixel quarter, at most quarter 3:
            // scrollX 1300 gives (1268 / 512) = 2, so 1056.
            scrollX = Math.min((scrollX - 32) / 512, 3) * 512 + 32;

            playerY = -32;

            int speedX = 0;
            int speedY = 0;
            int facing = 1;
            int cameraX = scrollX;
            int frameOld = -1;
            int animFrame = 0;
            int energyTimer = 0;
            int fireCooldown = 0;
            int pose = 0;
            int deflectCount = 0;

            // Current sky colour, taken from entries 1..3 of the quarter's colour group. Entry 0
            // of each group is the tile type buildTiles uses.
            int r1 = backColors[(scrollX - 32) / 512 * 4 + 1] & 0xFF;
            int r2 = backColors[(scrollX - 32) / 512 * 4 + 2] & 0xFF;
            int r3 = backColors[(scrollX - 32) / 512 * 4 + 3] & 0xFF;

            // Playable width in columns, leaving out the last two; the pixel limit used below is
            // mapWidth * 16.
            int mapWidth = backTiles.length - 2;
            // Each object kind gets its own array, rebuilt for every life, so objects destroyed or
            // moved in a lost life come back. Each drawing pass keeps its own start index (the
            // ...Pos values).
            int[] platforms = extractPlatforms(trapsBlocksItems);
            int platformsLength = platforms.length;
            int platformsPos = 0;
            int[] blocks = extractBlocks(trapsBlocksItems);
            int blocksLength = blocks.length;
            int blocksPos = 0;
            int[] springs = extractSprings(trapsBlocksItems);
            int springsLength = springs.length;
            int springsPos = 0;
            int[] pickups = extractPickups(trapsBlocksItems);
            int pickupsLength = pickups.length;
            int pickupsPos = 0;
            int[] hazards = extractHazards(trapsBlocksItems);
            int hazardsLength = hazards.length;
            int hazardsPos = 0;
            int[] enemies = extractEnemies(trapsBlocksItems);
            int enemiesLength = enemies.length;
            int enemiesPos = 0;
            // enemy projectile: x, y, image, frame, drop
            int[] shot = new int[5];

            // Stage state: bossStarted once the boss appears, dying during the death jump,
            // finishing once the stage is won, fireRequested when a target is on screen, refilling
            // while energy refills, fadeStep for the iris, and resultTicks for the results tally.
            int bossStarted = 0;
            int dying = 0;
            int finishing = 0;
            int fireRequested = 0;
            int refilling = 0;
            int fadeStep = 0;
            int resultTicks = 0;
            int pickupCount = 0;

            int w = 240;

            setSoftKey(0, null);
            setSoftKey(1, null);

            // The intro card shows world, stage, score, mode and lives for 40 frames, each waiting
            // for a new tick: about 1.6 seconds at 40 ms per tick.
            int sx = 60;

            for (int k = 0; k < 40; k++) {
                setOrigin(screenGraphics, 0, 0);
                screenGraphics.setColor(0x330099);
                fillArea(screenGraphics, 0, 0, 240, 320);
                setOrigin(screenGraphics, 0, -5);

                drawImage(screenGraphics, fontImages[imageMap[224]], 120 - sx, 130);

                if (loopCount == 0) {
                    drawImage(screenGraphics, fontImages[imageMap[241 + worldID]], 120 - sx + 35, 130);
                } else {
                    drawImage(screenGraphics, fontImages[imageMap[250]], 120 - sx + 35, 130);
                }

                drawImage(screenGraphics, fontImages[imageMap[226]], 124, 130);
                drawImage(screenGraphics, fontImages[imageMap[241 + levelID]], 155, 130);
                drawImage(screenGraphics, fontImages[imageMap[225]], 120 - sx, 160);

                int digitX = 172;

                // Score digits are drawn from the ones place leftward, 7 pixels apart, starting at
                // x = 172.
                for (int digit = 1; digit <= 10000000; digit *= 10) {
                    drawImage(screenGraphics, fontImages[imageMap[240 + score / digit % 10]], digitX, 160);
                    digitX -= 7;
                }

                if (speedMode) {
                    drawImage(screenGraphics, fontImages[imageMap[223]], 95, 190);
                } else {
                    drawImage(screenGraphics, fontImages[imageMap[222]], 95, 190);
                }

                drawImage(screenGraphics, fontImages[imageMap[250]], 120, 193);

                drawImage(screenGraphics, fontImages[imageMap[240 + livesLeft]], 135, 193);

                setOrigin(screenGraphics, 0, 0);
                flushScreen();

                try {
                    sleepFor(10);
                } catch (Exception e) {
                }

                while (frameOld == frameCount) {
                    sleepFor(10);
                }

                frameOld = frameCount;
            }

            // Makes the first drawn frame set the in-game soft key labels.
            exitLoop = true;

            // The boss stage (stage 3) plays song 0, stage 1 plays song 6, and the rest play song
            // 5; all three loop.
            if (levelID == 3) {
                playTrack(0);
            } else if (levelID == 1) {
                playTrack(6);
            } else {
                playTrack(5);
            }

            System.gc();

            paused = false;

            clearKeys();
            idleTicks = 0;
            bonusHit = false;

            // Clears any helper fairy left from the previous life.
            effect[2] = 0;

            continuePrompt = true;
            continueAvailable = true;

            while (!gameOver) {
                // the trial ends after a while in the second stage of the first world
                if (!purchased && soundOn && worldID == 0 && levelID == 1 && ++idleTicks >= 200) {
                    // Pausing first makes the pause screen appear once the prompt closes. A
                    // sendStatus of 0 marks the game purchased, both in memory and in the store;
                    // any other value is reported to the MIDlet as a failure.
                    paused = true;
                    stopMusic();

                    HintPanel.setType((byte) 0);
                    HintPanel.setType((byte) 0);

                    smsCode = "0001";
                    feeType = 6;

                    feePrice = SmsFeeApi.c(feeType);

                    if (feePrice == "") {
                        feePrice = "3";
                    }

                    showMessage(screenGraphics,
                                new String[] {
                                        "敬爱的用户,本游戏试",
                                        "用已经结束,请按确认",
                                        "继续,本次收费" + feePrice + "元.中途",
                                        "取消无效，无其他费用."
                                }, 1);

                    if (sendStatus == 0) {
                        purchased = true;

                        savePurchase();
                        game.onFeeSuccess(0);
                    } else {
                        game.onFeeFailure(1);
                    }
                }

                // Progress through pauseKeys, reset each time play resumes.
                int pauseKeyPos = 0;

                while (paused) {
                    // Once the iris has fully closed (fadeStep at 256 or more), the pause ends at
                    // once so the stage can finish.
                    if (256 - fadeStep <= 0) {
                        paused = false;
                        break;
                    }

                    setOrigin(screenGraphics, 0, 40);

                    screenGraphics.setColor(51, 0, 153);
                    fillArea(screenGraphics, 0, 30 + topOffset, 240, 25);

                    screenGraphics.setColor(0xFFFFFF);

                    drawText(screenGraphics, texts.getText("game.pause"), (240 - textWidth(font, texts.getText("game.pause"))) / 2, 30 + topOffset + (20 - fontHeight) / 2 + fontHeight + 1);

                    exitLoop = false;

                    setSoftKey(0, texts.getText("softkey.continue"));
                    setSoftKey(1, null);

                    flushScreen();

                    while (!exitLoop) {
                        int[] keys = pollKeys();
                        // Entering pauseKeys while paused costs 1000 points (never below 0),
                        // raises powerLevel to 2 and starts star mode if the boss has not
                        // appeared.
                        if ((pauseKeys.length > pauseKeyPos) && (keys[pauseKeys[pauseKeyPos]] == 1)) {
                            pauseKeyPos++;

                            if (pauseKeys.length <= pauseKeyPos) {
                                if ((score -= 1000) < 0) {
                                    score = 0;
                                }

                                powerLevel = 2;

                                if (bossStarted == 0) {
                                    starMode = true;
                                }

                                playTrack(12);

                                break;
                            }
                        }

                        // Confirm resumes play; the looping song restarts only when the audio mode
                        // allows looping songs.
                        if ((keys[4] == 1) && (idleTicks < 200)) {
                            try {
                                if ((settings >> 4 & 2) != 0) {
                                    resumeMusic();
                                }
                            } catch (Exception e) {
                            }

                            paused = false;

                            exitLoop = true;

                            break;
                        }

                        flushScreen();
                        sleepFor(10);
                    }
                }

                // Return-to-title question. Yes stops the music and sets gameOver; no restarts the
                // looping song if allowed and resumes play.
                while (showBackMenu) {
                    try {
                        sleepFor(100);
                    } catch (Exception e) {
                    }

                    setOrigin(screenGraphics, 0, 40);

                    screenGraphics.setColor(51, 0, 153);

                    fillArea(screenGraphics, 0, 30 + topOffset, 240, 49);

                    screenGraphics.setColor(0xFFFFFF);

                    drawText(screenGraphics, texts.getText("game.title"), (240 - textWidth(font, texts.getText("game.title"))) / 2, 30 + topOffset + (20 - fontHeight) / 2 + fontHeight + 1);

                    drawText(screenGraphics, texts.getText("game.backmenu"), (240 - textWidth(font, texts.getText("game.backmenu"))) / 2, 30 + topOffset + (20 - fontHeight) / 2 + fontHeight * 2 + 2);

                    setSoftKey(0, texts.getText("game.yes"));
                    setSoftKey(1, texts.getText("game.no"));

                    flushScreen();

                    int[] keys = pollKeys();

                    if (keys[4] == 1) {
                        try {
                            stopMusic();
                        } catch (Exception e) {
                        }

                        gameOver = true;
                        showBackMenu = false;

                        break;
                    }

                    if (keys[5] != 1) {
                        sleepFor(10);
                        continue;
                    }

                    try {
                        if ((settings >> 4 & 2) != 0) {
                            resumeMusic();
                        }
                    } catch (Exception e) {
                    }

                    exitLoop = true;
                    showBackMenu = false;

                    break;
                }

                // Waits for the ticker, so one game step runs per tick.
                while (frameOld == frameCount) {
                    sleepFor(10);
                }

                frameOld = frameCount;

                // The camera never moves left: the player cannot walk back past cameraX, and the
                // camera follows once the player is more than 48 pixels ahead. For example,
                // cameraX 100 and scrollX 160 move cameraX to 112. It also stops at the map's end.
                scrollX += speedX;

                effect[0] += speedX;

                if (scrollX < cameraX) {
                    scrollX = cameraX;
                }

                if (scrollX - cameraX > 48) {
                    cameraX = scrollX - 48;
                }

                if (cameraX + w > mapWidth * 16) {
                    cameraX = mapWidth * 16 - w;
                }

                // Left and right sample points inside the 16-pixel sprite for wall and ground
                // tests, each read from landscape at x / 4.
                int tileX1 = scrollX + 2;
                int tileX2 = scrollX + 13;

                if (speedX != 0) {
                    int front;

                    if (speedX < 0) {
                        front = tileX1;
                    } else {
                        front = tileX2;
                    }

                    // blocked by a wall; climbs small steps when standing
                    if (landscape[front / 4] + 5 <= playerY + 32) {
                        if ((onGround != 0) && (landscape[front / 4] + 20 >= playerY + 32)) {
                            speedY = -10;

                            playTrack(9);
                        }

                        scrollX -= speedX;
                        tileX1 = scrollX + 2;
                        tileX2 = scrollX + 13;

                        speedX = 0;
                    }
                }

                playerY += speedY;

                onGround = 0;

                // Lands on the higher of the two ground samples as soon as either is reached:
                // groundY1 40 and groundY2 48 put playerY at 40.
                if (dying == 0) {
                    int groundY1 = landscape[tileX1 / 4] - 32;
                    int groundY2 = landscape[tileX2 / 4] - 32;

                    if ((playerY >= groundY1) || (playerY >= groundY2)) {
                        if (groundY1 < groundY2) {
                            playerY = groundY1;
                        } else {
                            playerY = groundY2;
                        }

                        speedY = 0;
                        onGround = 1;

                        if (pose != 4) {
                            pose = 0;
                        }
                    }

                    // A spring counts only when the player comes down onto it from above (the
                    // previous y was above springY). An unused spring sits 7 pixels lower and
                    // launches at -18, then stays compressed as a solid step.
                    for (int i = springsPos; i < springsLength; i += 3) {
                        int springX = springs[i + 0] + 32;
                        int springY = springs[i + 1] - 32;

                        if (springs[i + 2] == 0) {
                            springY += 7;
                        }

                        // Stopping at the first object past the right edge relies on the records
                        // being in rising x order, as they are in the map data.
                        if (springX - cameraX >= w) {
                            break;
                        }

                        if ((springX - cameraX >= -48) && (tileX2 >= springX) && (tileX1 < springX + 16) &&
                                (playerY - speedY <= springY) && (playerY >= springY)) {
                            playerY = springY;

                            if (springs[i + 2] == 0) {
                                playTrack(9);

                                springs[i + 2] = 1;

                                speedY = -18;

                                pose = 3;

                                animFrame = 0;
                            } else {
                                speedY = 0;
                                onGround = 1;

                                if (pose != 4) {
                                    pose = 0;
                                }
                            }
                        }
                    }

                    // Each platform holds 8 ints: x, y, image, motion (0 none, 1 horizontal, 2
                    // vertical), range min, range max, an unused slot, and step direction.
                    for (int i = platformsPos; i < platformsLength; i += 8) {
                        int platformX = platforms[i + 0] + 32;
                        int platformY = platforms[i + 1] - 32;
                        int newType = platforms[i + 2];

                        if (platformX - cameraX >= w) {
                            break;
                        }

                        if (platformX - cameraX >= -48) {
                            int onThis = 0;
                            int landPart = 64;

                            // Landing widths are 64 pixels for image ids up to 100, 32 for 101-102
                            // and 48 for 103 and up.
                            if (newType > 100) {
                                landPart = 32;
                            }

                            if (newType > 102) {
                                landPart = 48;
                            }

                            if ((tileX2 >= platformX) && (tileX1 < platformX + landPart) &&
                                    (playerY - speedY <= platformY) && (playerY >= platformY)) {
                                playerY = platformY;

                                speedY = 0;

                                onThis = 1;

                                onGround = 1;

                                if (pose != 4) {
                                    pose = 0;
                                }
                            }

                            // horizontally moving platform carries the player
                            if (platforms[i + 3] == 1) {
                                platforms[i + 0] += platforms[i + 7];

                                if (onThis != 0) {
                                    scrollX += platforms[i + 7];
                                }

                                if (platforms[i + 0] <= platforms[i + 4]) {
                                    platforms[i + 7] = 1;
                                }

                                if (platforms[i + 0] >= platforms[i + 5]) {
                                    platforms[i + 7] = -1;
                                }
                            }

                            // vertically moving platform
                            if (platforms[i + 3] == 2) {
                                platforms[i + 1] += platforms[i + 7];

                                if (onThis != 0) {
                                    playerY += platforms[i + 7];
                                }

                                if (platforms[i + 1] <= platforms[i + 4]) {
                                    platforms[i + 7] = 1;
                                }

                                if (platforms[i + 1] >= platforms[i + 5]) {
                                    platforms[i + 7] = -1;
                                }
                            }
                        }
                    }
                }

                // Gravity adds 2 to the fall speed each frame. Friction brings speedX one step
                // toward 0, except during knockback (pose 5).
                speedY += 2;

                if (pose != 5) {
                    if (speedX < 0) {
                        speedX++;
                    }

                    if (speedX > 0) {
                        speedX--;
                    }
                }

                // A skip request ends the stage as a win: the iris starts closed at once and the
                // player walks right. Skipping the last stage of world 3 unlocks both modes, just
                // as beating its boss does.
                if (skipLevel) {
                    setSoftKey(0, null);
                    setSoftKey(1, null);

                    stopMusic();

                    finishing = 1;

                    fadeStep = 256;

                    speedX = 4;

                    facing = 1;

                    skipLevel = false;

                    if ((worldID == 3) && (levelID == 3)) {
                        speedMode = true;
                        fireMode = true;
                    }
                }

                // Shows the credits until key 4 or 5. paused stays true afterwards, so the pause
                // screen follows.
                if (showCredits) {
                    showCredits = false;

                    paused = true;

                    stopMusic();
                    setSoftKey(0, "\u6769\u65bf\u6d16\u951f\u65a4\u62f7\u951f\u65a4\u62f7");
                    setSoftKey(1, null);

                    int[] keys;
                    do {
                        screenGraphics.setColor(0x330099);
                        fillArea(screenGraphics, 0, 0, 240, 320);
                        screenGraphics.setColor(0xFFFFFF);
                        drawText(screenGraphics,
                                 "－－－－－－－－",
                                 (240 - font.stringWidth("－－－－－－－－")) / 2,
                                 160 - 2 * (fontHeight + 2));
                        drawText(screenGraphics,
                                 "陈立 祝您 ",
                                 (240 - font.stringWidth("陈立 祝您")) / 2,
                                 160 - (fontHeight + 2));
                        drawText(screenGraphics,
                                 "        玩的愉快！",
                                 (240 - font.stringWidth("        玩的愉快！")) / 2, 160);
                        drawText(screenGraphics,
                                 "author@mail.example",
                                 (240 - font.stringWidth("author@mail.example")) / 2,
                                 160 + (fontHeight + 2));
                        drawText(screenGraphics,
                                 "－－－－－－－－",
                                 (240 - font.stringWidth("－－－－－－－－")) / 2,
                                 160 + 2 * (fontHeight + 2));
                        flushScreen();

                        keys = pollKeys();
                    } while ((keys[4] != 1) && (keys[5] != 1));
                }

                // Normal stages are won four columns before the map's end, where the player starts
                // walking right on their own; with mapWidth 130 that is scrollX 2016.
                if (levelID < 3) {
                    if (scrollX >= (mapWidth - 4) * 16) {
                        if (finishing == 0) {
                            playTrack(1);
                        }

                        finishing = 1;
                        speedX = 4;
                        facing = 1;
                    }

                    if (scrollX >= mapWidth * 16) {
                        scrollX = mapWidth * 16;
                    }
                } else if ((scrollX >= (mapWidth - 8) * 16) || (bossStarted != 0)) {
                    // boss stage: the camera scrolls on by itself
                    cameraX += 3;

                    if (scrollX >= mapWidth * 16) {
                        scrollX = mapWidth * 16;
                    }

                    if (cameraX + w > mapWidth * 16) {
                        cameraX = mapWidth * 16 - w;
                    }

                    // On the first boss frame, star mode ends with a knockback, energy refills,
                    // and the enemy list is replaced by one boss record: x two columns from the
                    // end, image 170 + 2 * world and 4 + 2 * world hits. World 1 gets image 172
                    // and 6 hits.
                    if (bossStarted == 0) {
                        if (starMode) {
                            starMode = false;

                            animFrame = 0;

                            pose = 5;

                            speedY = -10;

                            speedX = facing * 4;

                            playTrack(12);

                            energy--;
                        }

                        refilling = 1;
                        bossStarted = 1;

                        enemies = new int[16];
                        enemiesLength = enemies.length;
                        enemiesPos = 0;

                        enemies[0] = (mapWidth - 2) * 16;
                        enemies[1] = 24;
                        enemies[2] = 170 + worldID * 2;
                        enemies[3] = 4 + worldID * 2;
                        enemies[5] = -1;
                    }
                }

                // While refilling, energy rises by 1 per frame until it reaches the maximum.
                // Otherwise it drops by 1 every 80 frames, or every 40 with fairy 212; full energy
                // of 8 lasts about 640 frames.
                if (finishing == 0) {
                    if (refilling != 0) {
                        if (++energy > maxEnergy) {
                            energy = maxEnergy;
                            refilling = 0;
                        }

                        System.gc();
                    } else {
                        int energyDelay = 80;

                        if (effect[2] == 212) {
                            energyDelay = 40;
                        }

                        if (++energyTimer > energyDelay) {
                            energyTimer = 0;
                            energy--;
                        }
                    }

                    // Below zero energy, the death jump starts once: pose 16 and an upward speed
                    // of -12, with the player falling off the bottom.
                    if (energy < 0) {
                        repaintFlag = false;

                        if ((dying == 0) && (finishing == 0)) {
                            pose = 16;

                            facing = 1;

                            animFrame = 0;

                            dying = 1;

                            speedX = 0;

                            speedY = -12;
                        }

                        animFrame = animFrame + 1 & 1;
                    }

                    if (starMode) {
                        facing = 1;

                        speedX = 3;
                    }

                    int[] keys = pollKeys();

                    // Key 5 pauses and key 4 opens the return-to-title question. The continue
                    // skips the rest of the frame until that screen is done.
                    if (keys[5] == 1) {
                        try {
                            stopMusic();
                        } catch (Exception e) {
                        }

                        paused = true;
                        continue;
                    }

                    if (keys[4] == 1) {
                        try {
                            stopMusic();
                        } catch (Exception e) {
                        }

                        showBackMenu = true;
                        continue;
                    }

                    // Facing changes only on the ground. In star mode left still sets speed 2 to
                    // the right, and right sets 4; otherwise each press adds 2 in its direction,
                    // capped at 3.
                    if ((pose != 5) && (dying == 0)) {
                        if (keys[2] > 0) {
                            if (onGround != 0) {
                                facing = -1;
                            }

                            if (starMode) {
                                speedX = 2;
                            } else {
                                speedX -= 2;

                                if (speedX < -3) {
                                    speedX = -3;
                                }
                            }
                        }

                        if (keys[3] > 0) {
                            if (onGround != 0) {
                                facing = 1;
                            }

                            if (starMode) {
                                speedX = 4;
                            } else {
                                speedX += 2;

                                if (speedX > 3) {
                                    speedX = 3;
                                }
                            }
                        }

                        if ((keys[0] == 1) && (onGround != 0)) {
                            playTrack(9);

                            speedY = -12;

                            pose = 3;

                            animFrame = 0;
                        }

                        // Key 6 toggles auto-fire, which lets visible targets request a shot every
                        // frame.
                        if (keys[6] == 1) {
                            autoFire = (autoFire != 0) ? 0 : 1;
                        }

                        // Key 7 pauses and shows the invincibility purchase. The result is only
                        // reported to the MIDlet here.
                        if (keys[7] == 1) {
                            paused = true;
                            stopMusic();
                            HintPanel.setType((byte) 1);

                            smsCode = "0002";
                            feeType = 3;
                            feePrice = SmsFeeApi.c(feeType);
                            showMessage(screenGraphics,
                                        new String[] {
                                                "无敌精灵保护您不受任",
                                                "何敌人攻击.购买" + feePrice + "元",
                                                "中途取消无效,无其他费用."
                                        }, 1);

                            if (sendStatus == 0) {
                                game.onFeeSuccess(0);
                            } else {
                                game.onFeeFailure(1);
                            }
                        }
                    }

                    if (dying == 0) {
                        if (fireCooldown > 0) {
                            fireCooldown--;
                        }

                        // A shot needs a gun (powerLevel), a request from a visible target, and no
                        // cooldown. It uses the first free of two bullet slots: x, y, dx, dy,
                        // kind, frame. Kind 1 or 2 follows powerLevel, 3 is an explosion and 4 a
                        // deflected bullet. The cooldown of 5 frames and pose 4 set the firing
                        // animation.
                        if ((powerLevel != 0) && (fireRequested != 0) && (fireCooldown == 0) && (pose != 5)) {
                            for (int i = 0; i < 12; i += 6) {
                                if (bullets[i + 4] == 0) {
                                    bullets[i + 0] = scrollX;
                                    bullets[i + 1] = playerY + 8;

                                    if (starMode) {
                                        bullets[i + 2] = 4 + powerLevel * 2;
                                    } else {
                                        bullets[i + 2] = facing * (4 + powerLevel * 2);
                                    }

                                    bullets[i + 3] = 0;
                                    bullets[i + 4] = powerLevel;
                                    bullets[i + 5] = 0;

                                    fireCooldown = 5;

                                    pose = 4;

                                    animFrame = 0;
                                    fireRequested = 0;

                                    if (fireMode) {
                                        bullets[i + 3] = -6;

                                        bullets[i + 2] /= 2;
                                    }

                                    break;
                                }
                            }
                        }
                    }
                }

                int tabi;

                // Each sky channel moves one step per frame toward the current quarter's colour,
                // so the colour shifts gradually across a quarter change.
                if ((tabi = (scrollX - 32) / 512 * 4) < backColors.length) {
                    int tr1 = backColors[tabi + 1] & 0xFF;
                    int tr2 = backColors[tabi + 2] & 0xFF;
                    int tr3 = backColors[tabi + 3] & 0xFF;

                    if (r1 > tr1) {
                        r1--;
                    } else if (r1 < tr1) {
                        r1++;
                    }

                    if (r2 > tr2) {
                        r2--;
                    } else if (r2 < tr2) {
                        r2++;
                    }

                    if (r3 > tr3) {
                        r3--;
                    } else if (r3 < tr3) {
                        r3++;
                    }
                }

                setOrigin(screenGraphics, 0, topOffset + 40);

                screenGraphics.setColor(toColor(r1, r2, r3));
                fillArea(screenGraphics, 0, 0, w, 96);

                // The world is drawn only while the iris is open; each drawing pass below
                // remembers the lowest index it drew as the next frame's starting point.
                int iris = 256 - fadeStep;

                if (iris > 0) {
                    // If nothing is visible, the start index falls back to 0, so the next frame
                    // scans from the beginning.
                    int first = blocksLength;
                    int i = blocksPos;
                    blocksPos = 0;

                    for (; i < blocksLength; i += 3) {
                        int sprX = blocks[i + 0] + 32 - cameraX;

                        if (sprX > w) {
                            break;
                        }

                        if (sprX >= -48) {
                            drawImage(screenGraphics, fontImages[imageMap[blocks[i + 2]]], sprX, blocks[i + 1]);

                            if (first > i) {
                                first = i;
                            }
                        }
                    }

                    if (first < blocksLength) {
                        blocksPos = first;
                    }

                    first = platformsLength;
                    i = platformsPos;
                    platformsPos = 0;

                    for (; i < platformsLength; i += 8) {
                        int sprX = platforms[i + 0] + 32 - cameraX;

                        if (sprX > w) {
                            break;
                        }

                        if ((sprX >= -48) && (sprX < w)) {
                            drawImage(screenGraphics, fontImages[imageMap[platforms[i + 2]]], sprX, platforms[i + 1]);

                            if (first > i) {
                                first = i;
                            }
                        }
                    }

                    if (first < platformsLength) {
                        platformsPos = first;
                    }

                    first = springsLength;
                    i = springsPos;
                    springsPos = 0;

                    for (; i < springsLength; i += 3) {
                        int sprX = springs[i + 0] + 32 - cameraX;

                        if (sprX > w) {
                            break;
                        }

                        if (sprX >= -48) {
                            if (springs[i + 2] > 0) {
                                drawImage(screenGraphics, fontImages[imageMap[116]], sprX, springs[i + 1]);
                            } else {
                                drawImage(screenGraphics, fontImages[imageMap[115]], sprX, springs[i + 1]);
                            }

                            if (first > i) {
                                first = i;
                            }
                        }
                    }

                    if (first < springsLength) {
                        springsPos = first;
                    }

                    first = pickupsLength;
                    i = pickupsPos;
                    pickupsPos = 0;

                    for (; i < pickupsLength; i += 3) {
                        int sprX = pickups[i + 0] + 32 - cameraX;
                        int sprY = pickups[i + 1];
                        int newType = pickups[i + 2];

                        if (sprX > w) {
                            break;
                        }

                        if (sprX >= -48) {
                            // A pickup is taken when the point (scrollX + 7, playerY + 18) lies
                            // inside its 16-pixel box. Ids below 108 give 1 energy and others give
                            // 2, capped at the maximum, plus 100 points. Setting x to -128 removes
                            // it from view.
                            if ((sprX < scrollX + 7 - cameraX) && (sprX + 16 > scrollX + 7 - cameraX) &&
                                    (sprY < playerY + 18) && (sprY + 16 > playerY + 18) && (dying == 0)) {
                                pickups[i + 0] = -128;

                                if (newType < 108) {
                                    energy++;
                                } else {
                                    energy += 2;
                                }

                                if (energy > maxEnergy) {
                                    energy = maxEnergy;
                                }

                                score += 100;

                                pickupCount++;

                                playTrack(10);

                                energyTimer = 0;
                            } else {
                                drawImage(screenGraphics, fontImages[imageMap[newType]], sprX, sprY);

                                if (first > i) {
                                    first = i;
                                }
                            }
                        }
                    }

                    if (first < pickupsLength) {
                        pickupsPos = first;
                    }

                    first = hazardsLength;
                    i = hazardsPos;
                    hazardsPos = 0;

                    // Each hazard holds 4 ints: x, y, image and animation counter.
                    for (; i < hazardsLength; i += 4) {
                        int hazardX = hazards[i + 0] + 32;
                        int hazardY = hazards[i + 1] - 32;
                        int newType = hazards[i + 2];

                        if (hazardX - cameraX > w) {
                            break;
                        }

                        if (hazardX - cameraX >= -48) {
                            if (hazards[i + 2] >= 215) {
                                // explosion frames
                                if (++hazards[i + 2] > 217) {
                                    hazards[i + 0] = -127;
                                } else {
                                    drawImage(screenGraphics, fontImages[imageMap[hazards[i + 2]]], hazardX - cameraX, hazardY + 32);
                                }
                            } else {
                                // Contact means the player stands over the hazard's 16 pixels with
                                // the hazard above the body. Fairy 210 blows it up; id 117 and
                                // above kills unless in star mode; otherwise there is a knockback
                                // costing one energy, and star mode is used up to blow up the
                                // hazard.
                                if ((hazardX < scrollX + 7) && (hazardX + 16 > scrollX + 7) &&
                                        (hazardY < playerY - 15) && (dying == 0)) {
                                    if (effect[2] == 210) {
                                        hazards[i + 2] = 215;
                                    } else if ((hazards[i + 2] >= 117) && !starMode) {
                                        pose = 18;

                                        facing = 1;

                                        animFrame = 0;

                                        dying = 1;

                                        speedX = 0;

                                        speedY = -12;
                                    } else {
                                        if (starMode) {
                                            hazards[i + 2] = 215;
                                            starMode = false;
                                        }

                                        playTrack(12);

                                        animFrame = 0;
                                        pose = 5;

                                        speedY = -10;

                                        speedX = facing * 4;

                                        energy--;
                                    }
                                }

                                // Hazards 113 and 114 can be shot. A power-1 bullet bounces back
                                // at half speed and is counted for turrets; a power-2 bullet
                                // destroys the hazard for 100 points.
                                if ((newType == 113) || (newType == 114)) {
                                    if (autoFire != 0) {
                                        fireRequested = 1;
                                    }

                                    for (int b = 0; b < 12; b += 6) {
                                        if ((bullets[b + 4] == 1 || bullets[b + 4] == 2) &&
                                                (bullets[b + 0] + 7 >= hazardX) &&
                                                (bullets[b + 0] + 7 <= hazardX + 16) &&
                                                (bullets[b + 1] + 7 >= hazardY + 32) &&
                                                (bullets[b + 1] + 7 <= hazardY + 48)) {
                                            if (bullets[b + 4] == 1) {
                                                deflectCount++;

                                                playTrack(11);

                                                bullets[b + 4] = 4;
                                                bullets[b + 2] = -bullets[b + 2] / 2;
                                            } else {
                                                score += 100;

                                                hazards[i + 0] = -128;
                                                bullets[b + 4] = 3;
                                                bullets[b + 5] = 0;

                                                playTrack(8);
                                            }
                                        }
                                    }
                                }

                                // Only hazard 117 advances its counter, so it alone alternates
                                // between two images every 4 frames.
                                drawImage(screenGraphics,
                                          fontImages[imageMap[hazards[i + 2] + (hazards[i + 3] / 4 & 1)]],
                                          hazardX - cameraX, hazardY + 32);

                                if (hazards[i + 2] == 117) {
                                    hazards[i + 3]++;
                                }
                            }

                            if (first > i) {
                                first = i;
                            }
                        }
                    }

                    if (first < hazardsLength) {
                        hazardsPos = first;
                    }

                    // Ground tiles are drawn from two columns left of the camera to its right
                    // edge. Each tile's y is the height rounded down to 16, and tiles 4 and 7 are
                    // drawn 16 pixels higher. With cameraX 100, drawing starts at tileX -36 and
                    // column 4.
                    int tileX = -(cameraX % 16) - 32;
                    int etile = cameraX / 16 - 2;

                    for (; tileX <= w; tileX += 16) {
                        if (tiles[etile] >= 0) {
                            int offs;

                            try {
                                if ((imageMap[tiles[etile]] != 4) && (imageMap[tiles[etile]] != 7)) {
                                    offs = 0;
                                } else {
                                    offs = 16;
                                }
                            } catch (Exception e) {
                                offs = 0;
                            }

                            drawImage(screenGraphics, fontImages[imageMap[tiles[etile]]], tileX, (backTiles[etile] & 0xF0) - offs);
                        }

                        etile++;
                    }

                    first = enemiesLength;
                    i = enemiesPos;
                    enemiesPos = 0;

                    // Each enemy holds 8 ints: x, y, image, then four counters whose meaning
                    // depends on the type, and a spare.
                    for (; i < enemiesLength; i += 8) {
                        int sprX = enemies[i + 0] + 32;
                        int sprY = enemies[i + 1];
                        int tileType = enemies[i + 2];
                        // point the player collides with
                        int contactX = -1;
                        int contactY = -1;
                        // box the bullets hit
                        int hitX = -1;
                        int hitY = -1;
                        int hitWidth = 0;
                        // Each type below sets these values, and the shared bullet and contact
                        // checks after the type branches use them; -1 or 0 turns a check off.
                        int addPoints = 0;
                        int hitType = 0;
                        int bounces = 0;
                        int stompPoints = 0;

                        if (sprX - cameraX > w) {
                            break;
                        }

                        if (sprX - cameraX >= -48) {
                            // Ids 111 and 112 are item boxes, handled in the last branch.
                            if ((tileType != 111) && (tileType != 112)) {
                                // A 119 drops once the player is within 4 pixels or it is already
                                // falling. It turns into puff 120 on landing or when shot, and
                                // touching it kills unless a fairy or star mode absorbs the hit.
                                if (tileType == 119) {
                                    stompPoints = 20;
                                    contactX = sprX + 7;
                                    contactY = sprY + 7;

                                    if (enemies[i + 1] < 80) {
                                        drawImage(screenGraphics, fontImages[imageMap[tileType]], sprX - cameraX, sprY);

                                        for (int b = 0; b < 12; b += 6) {
                                            if ((bullets[b + 4] == 1 || bullets[b + 4] == 2) &&
                                                    (bullets[b + 0] + 7 >= sprX) &&
                                                    (bullets[b + 0] + 7 <= sprX + 16) &&
                                                    (bullets[b + 1] + 7 >= sprY) &&
                                                    (bullets[b + 1] + 7 <= sprY + 16)) {
                                                score += 20;
                                                enemies[i + 2] = 120;
                                                enemies[i + 3] = 0;
                                                bullets[b + 4] = 3;
                                                bullets[b + 5] = 0;
                                                playTrack(8);
                                            }
                                        }

                                        if ((enemies[i + 4] > 0) || (enemies[i + 0] + 32 - scrollX < 4)) {
                                            enemies[i + 4] += 2;
                                            enemies[i + 1] += enemies[i + 4];

                                            if (enemies[i + 1] >= landscape[(enemies[i + 0] + 7 + 32) / 4] - 16) {
                                                enemies[i + 1] = landscape[(enemies[i + 0] + 7 + 32) / 4] - 16;

                                                enemies[i + 2] = 120;
                                                enemies[i + 3] = 0;
                                            }
                                        }

                                        if (autoFire != 0) {
                                            fireRequested = 1;
                                        }
                                    } else {
                                        enemies[i + 0] = -128;
                                    }
                                } else if (tileType == 120) {
                                    drawImage(screenGraphics, fontImages[imageMap[tileType]], sprX - cameraX, sprY);

                                    if (++enemies[i + 3] > 5) {
                                        enemies[i + 0] = -128;
                                    }
                                } else if ((tileType >= 121) && (tileType <= 122)) {
                                    stompPoints = 100;

                                    if (++enemies[i + 3] > 2) {
                                        enemies[i + 3] = 0;

                                        if (enemies[i + 2] == 121) {
                                            enemies[i + 2] = 122;
                                        } else {
                                            enemies[i + 2] = 121;
                                        }
                                    }

                                    contactX = sprX + 15;
                                    contactY = sprY + 15;

                                    drawImage(screenGraphics, fontImages[imageMap[tileType]], sprX - cameraX, sprY);

                                    for (int b = 0; b < 12; b += 6) {
                                        if ((bullets[b + 4] == 1 || bullets[b + 4] == 2) &&
                                                (bullets[b + 0] + 7 >= sprX - 15) &&
                                                (bullets[b + 0] + 7 <= sprX + 15) &&
                                                (bullets[b + 1] + 7 >= sprY - 15) &&
                                                (bullets[b + 1] + 7 <= sprY + 15)) {
                                            if (bullets[b + 4] == 1) {
                                                deflectCount++;

                                                playTrack(11);

                                                bullets[b + 4] = 4;
                                                bullets[b + 2] = -bullets[b + 2] / 2;
                                            } else {
                                                score += 100;

                                                enemies[i + 0] = -128;
                                                bullets[b + 4] = 3;
                                                bullets[b + 5] = 0;

                                                playTrack(8);
                                            }
                                        }
                                    }

                                    if (enemies[i + 0] > 0) {
                                        enemies[i + 0] -= 2;
                                        enemies[i + 1] = landscape[(enemies[i + 0] + 7 + 32) / 4] - 26;

                                        if (enemies[i + 1] >= 64) {
                                            enemies[i + 0] = -128;
                                        }
                                    }

                                    if (autoFire != 0) {
                                        fireRequested = 1;
                                    }
                                } else if ((tileType >= 130) && (tileType <= 131)) {
                                    stompPoints = 100;

                                    int openY = sprY + sineTable[enemies[i + 4] % 32] / 1365;

                                    if (++enemies[i + 3] > 2) {
                                        enemies[i + 3] = 0;

                                        if (enemies[i + 2] == 130) {
                                            enemies[i + 2] = 131;
                                        } else {
                                            enemies[i + 2] = 130;
                                        }
                                    }

                                    contactX = sprX + 7;
                                    contactY = openY + 7;

                                    drawImage(screenGraphics, fontImages[imageMap[tileType]], sprX - cameraX, openY);

                                    hitX = sprX;
                                    hitY = openY;
                                    hitWidth = 16;
                                    addPoints = 200;
                                    hitType = 132;
                                    bounces = 1;
                                    enemies[i + 4]++;
                                    enemies[i + 0]--;

                                    if (autoFire != 0) {
                                        fireRequested = 1;
                                    }
                                } else if ((tileType >= 133) && (tileType <= 134)) {
                                    stompPoints = 10;

                                    if (++enemies[i + 3] > 8) {
                                        enemies[i + 3] = 0;

                                        if (enemies[i + 2] == 133) {
                                            enemies[i + 2] = 134;
                                        } else {
                                            enemies[i + 2] = 133;
                                        }
                                    }

                                    contactX = sprX + 7;
                                    contactY = sprY + 7;

                                    hitX = sprX;
                                    hitY = sprY;
                                    hitWidth = 16;
                                    addPoints = 20;
                                    hitType = 135;
                                    bounces = 1;

                                    drawImage(screenGraphics, fontImages[imageMap[tileType]], sprX - cameraX, sprY);

                                    if (autoFire != 0) {
                                        fireRequested = 1;
                                    }

                                    if (enemies[i + 3] == 0) {
                                        enemies[i + 0]--;
                                    }

                                    enemies[i + 1] += (enemies[i + 4] += 2);

                                    if (enemies[i + 1] > landscape[(enemies[i + 0] + 7 + 32) / 4] - 16) {
                                        enemies[i + 1] = landscape[(enemies[i + 0] + 7 + 32) / 4] - 16;

                                        enemies[i + 4] = 0;
                                    }

                                    if (enemies[i + 1] >= 80) {
                                        enemies[i + 0] = -127;
                                    }
                                } else if (tileType == 136) {
                                    // turret: fires once bullets have been deflected
                                    stompPoints = 100;

                                    // A turret fires only while deflected bullets are counted, at
                                    // most one shot at a time and one deflection used per shot, no
                                    // sooner than 9 frames apart, and never when option 0x400 is
                                    // set.
                                    if ((++enemies[i + 3] > 8) && (deflectCount > 0) && (shot[2] == 0) && ((settings & 0x400) == 0)) {
                                        deflectCount--;

                                        shot[0] = enemies[i + 0];
                                        shot[1] = enemies[i + 1];
                                        shot[2] = 138;
                                        shot[3] = 0;
                                        shot[4] = 6;
                                        enemies[i + 3] = 0;
                                    }

                                    contactX = sprX + 7;
                                    contactY = sprY + 7;

                                    drawImage(screenGraphics, fontImages[imageMap[136]], sprX - cameraX, sprY);

                                    hitX = sprX;
                                    hitY = sprY;
                                    hitWidth = 16;
                                    addPoints = 100;
                                    hitType = 137;
                                    bounces = 1;

                                    if (autoFire != 0) {
                                        fireRequested = 1;
                                    }
                                } else if ((tileType >= 140) && (tileType < 144)) {
                                    // A 140-143 jumper walks left along the ground and jumps (-10)
                                    // when the player comes within 48 pixels. Ids up to 141 turn
                                    // into 142 when shot without bouncing; the others turn into
                                    // 144.
                                    stompPoints = 200;

                                    if (enemies[i + 1] < 80) {
                                        if (landscape[(enemies[i + 0] + 7 + 32) / 4] - 16 <= enemies[i + 1]) {
                                            enemies[i + 4] = 0;

                                            enemies[i + 1] = landscape[(enemies[i + 0] + 32 + 7) / 4] - 16;

                                            if (enemies[i + 0] + 32 - scrollX < 48) {
                                                enemies[i + 4] = -10;

                                                enemies[i + 1] -= 12;
                                            }
                                        } else {
                                            enemies[i + 0] -= 2;

                                            if (landscape[(enemies[i + 0] + 32 + 7) / 4] - 16 <= enemies[i + 1]) {
                                                enemies[i + 0] += 2;
                                            }

                                            enemies[i + 1] += enemies[i + 4];

                                            enemies[i + 4] += 2;
                                        }

                                        contactX = enemies[i + 0] + 32 + 7;

                                        contactY = enemies[i + 1] + 7;

                                        if (enemies[i + 1] < 80) {
                                            if (enemies[i + 4] == 0) {
                                                drawImage(screenGraphics, fontImages[imageMap[tileType]], sprX - cameraX, sprY);
                                            } else {
                                                drawImage(screenGraphics, fontImages[imageMap[tileType + 1]], sprX - cameraX, sprY);
                                            }
                                        }

                                        hitX = sprX;
                                        hitY = sprY;
                                        hitWidth = 16;
                                        addPoints = 100;

                                        if (tileType <= 141) {
                                            hitType = 142;
                                            bounces = 0;
                                        } else {
                                            hitType = 144;
                                            bounces = 1;
                                        }

                                        if (autoFire != 0) {
                                            fireRequested = 1;
                                        }
                                    }
                                } else if ((tileType != 145) && (tileType != 147)) {
                                    if ((tileType >= 149) && (tileType <= 151)) {
                                        // A 149-151 walker cycles three images every 5 frames (151
                                        // goes back to 149) and walks left 2 pixels a frame.
                                        stompPoints = 100;

                                        if (++enemies[i + 3] > 4) {
                                            enemies[i + 3] = 0;

                                            enemies[i + 2] = 149 + (enemies[i + 2] - 149 + 1) % 3;
                                        }

                                        enemies[i + 0] -= 2;

                                        contactX = sprX + 7 - 1;

                                        contactY = sprY + 7;

                                        drawImage(screenGraphics, fontImages[imageMap[tileType]], sprX - cameraX, sprY);

                                        hitX = sprX;
                                        hitY = sprY;
                                        hitWidth = 16;
                                        addPoints = 100;
                                        hitType = 152;
                                        bounces = 1;

                                        if (autoFire != 0) {
                                            fireRequested = 1;
                                        }
                                    } else if ((tileType >= 153) && (tileType <= 155)) {
                                        // A 153-155 enemy stays in place and cycles its three
                                        // images every other frame; it is worth only 10 points
                                        // when shot.
                                        stompPoints = 100;

                                        if (++enemies[i + 3] > 1) {
                                            enemies[i + 3] = 0;

                                            enemies[i + 2] = 153 + (enemies[i + 2] - 153 + 1) % 3;
                                        }

                                        contactX = sprX + 7 - 1;

                                        contactY = sprY + 7;

                                        drawImage(screenGraphics, fontImages[imageMap[tileType]], sprX - cameraX, sprY);

                                        hitX = sprX;
                                        hitY = sprY;
                                        hitWidth = 16;
                                        addPoints = 10;
                                        hitType = 156;
                                        bounces = 1;

                                        if (autoFire != 0) {
                                            fireRequested = 1;
                                        }
                                    } else if ((tileType >= 157) && (tileType <= 158)) {
                                        // hanging on a thread, moves up and down
                                        stompPoints = 50;

                                        if (++enemies[i + 5] > 1) {
                                            enemies[i + 5] = 0;

                                            enemies[i + 2] = 157 + (enemies[i + 2] - 157 + 1) % 2;
                                        }

                                        contactX = sprX + 7;
                                        contactY = sprY + 7;

                                        screenGraphics.setColor(0xFFFFFF);
                                        drawFrame(screenGraphics, sprX + 7 - cameraX, 0, 0, sprY + 3);

                                        drawImage(screenGraphics, fontImages[imageMap[tileType]], sprX - cameraX, sprY);

                                        hitX = sprX;
                                        hitY = sprY;
                                        hitWidth = 16;
                                        addPoints = 50;
                                        hitType = 159;
                                        bounces = 1;

                                        if (enemies[i + 6] == 0) {
                                            enemies[i + 1]++;
                                        } else {
                                            enemies[i + 1]--;
                                        }

                                        if (enemies[i + 1] <= enemies[i + 3]) {
                                            enemies[i + 6] = 0;
                                        }

                                        if (enemies[i + 1] >= enemies[i + 4]) {
                                            enemies[i + 6] = 1;
                                        }

                                        if (autoFire != 0) {
                                            fireRequested = 1;
                                        }
                                    } else if ((tileType >= 160) && (tileType <= 163)) {
                                        // charges in from behind once passed
                                        stompPoints = 500;

                                        // A 160-163 charger is hidden until it has scrolled 16
                                        // pixels off the left edge. It then runs right at 7 pixels
                                        // a frame along the ground behind the player and leaves at
                                        // the right edge.
                                        if (enemies[i + 4] == 0) {
                                            if (sprX - cameraX <= -16) {
                                                enemies[i + 4] = 1;
                                            }
                                        } else {
                                            if (++enemies[i + 3] > 2) {
                                                enemies[i + 3] = 0;

                                                enemies[i + 2] ^= 1;
                                            }

                                            contactX = sprX + 7;
                                            contactY = sprY + 7;

                                            drawImage(screenGraphics, fontImages[imageMap[tileType]], sprX - cameraX, sprY);

                                            hitX = sprX;
                                            hitY = sprY;
                                            hitWidth = 32;
                                            addPoints = 250;

                                            if (tileType <= 161) {
                                                hitType = 162;
                                                bounces = 0;
                                            } else {
                                                hitType = 164;
                                                bounces = 1;
                                            }

                                            enemies[i + 0] += 7;

                                            enemies[i + 1] = landscape[(enemies[i + 0] + 7 + 32) / 4] - 15;

                                            if (enemies[i + 0] + 32 - cameraX >= w) {
                                                enemies[i + 0] = -128;
                                            }

                                            if (enemies[i + 1] >= 80) {
                                                enemies[i + 0] = -128;
                                            }

                                            if (autoFire != 0) {
                                                fireRequested = 1;
                                            }
                                        }
                                    } else if ((tileType >= 165) && (tileType <= 166)) {
                                        stompPoints = 50;

                                        // A 165/166 bobs up to ±8 pixels (32767 / 4096). Unless
                                        // its counter starts at 1, it drifts left and down; with
                                        // 1, it waits until the player is within 64 pixels.
                                        int openY = sprY + sineTable[enemies[i + 4] % 32] / 4096;

                                        if (++enemies[i + 3] > 2) {
                                            enemies[i + 3] = 0;

                                            enemies[i + 2] = 165 + (enemies[i + 2] - 165 + 1) % 2;
                                        }

                                        contactX = sprX + 7;
                                        contactY = openY + 7;

                                        drawImage(screenGraphics, fontImages[imageMap[tileType]], sprX - cameraX, openY);

                                        hitX = sprX;
                                        hitY = openY;
                                        hitWidth = 16;
                                        addPoints = 50;
                                        hitType = 167;
                                        bounces = 1;

                                        if ((enemies[i + 4] != 1) || (enemies[i + 0] + 32 - scrollX < 64)) {
                                            enemies[i + 4]++;

                                            enemies[i + 0]--;

                                            enemies[i + 1]++;

                                            if (enemies[i + 1] > 64) {
                                                enemies[i + 1] = 64;
                                            }
                                        }

                                        if (autoFire != 0) {
                                            fireRequested = 1;
                                        }
                                    } else if (tileType == 168) {
                                        // A 168 is thrown with sideways speed in slot 3 and falls
                                        // under gravity; after dropping below the playfield, its
                                        // fall speed resets from slot 4, so it is launched again.
                                        stompPoints = 100;

                                        enemies[i + 6] += 2;

                                        enemies[i + 0] += enemies[i + 3];

                                        enemies[i + 1] += enemies[i + 6];

                                        contactX = sprX + 7;
                                        contactY = sprY + 15;

                                        if (enemies[i + 1] >= 80) {
                                            enemies[i + 6] = enemies[i + 4];
                                        } else {
                                            drawImage(screenGraphics, fontImages[imageMap[tileType]], enemies[i + 0] + 32 - cameraX, enemies[i + 1]);
                                        }

                                        hitX = sprX;
                                        hitY = sprY;
                                        hitWidth = 32;
                                        addPoints = 100;
                                        hitType = 169;
                                        bounces = 1;

                                        if (autoFire != 0) {
                                            fireRequested = 1;
                                        }
                                    } else if ((tileType >= 170) && (tileType < 178)) {
                                        // boss
                                        if (finishing != 0) {
                                            if (enemies[i + 1] < 72) {
                                                drawImage(screenGraphics, fontImages[imageMap[tileType + 1]], sprX - cameraX + enemies[i + 5], enemies[i + 1]);

                                                drawImage(screenGraphics, fontImages[imageMap[180]], sprX - cameraX, 26);

                                                enemies[i + 1] += enemies[i + 3];

                                                enemies[i + 3] += 2;
                                                enemies[i + 5]++;

                                                fadeStep = -1;

                                                if (enemies[i + 1] >= 72) {
                                                    enemies[i + 3] = 0;
                                                    enemies[i + 4] = 0;
                                                    enemies[i + 5] = 0;
                                                    enemies[i + 6] = 0;
                                                }
                                            } else {
                                                if (enemies[i + 4] < 80) {
                                                    score += 100;

                                                    if ((enemies[i + 3] & enemies[i + 3] / 10) == 0) {
                                                        drawImage(screenGraphics, fontImages[imageMap[180]], sprX - cameraX, 26);
                                                    }
                                                }

                                                enemies[i + 3]++;
                                                enemies[i + 4]++;

                                                if (enemies[i + 4] == 90) {
                                                    fadeStep = 0;

                                                    playTrack(1);
                                                }
                                            }
                                        } else {
                                            // The boss steps 4 pixels every 4 frames, turning
                                            // between four and two columns from the end. At the
                                            // right end it fires a shot if none is out and stops
                                            // for 10 frames.
                                            if (enemies[i + 7] == 0) {
                                                int oldStep = enemies[i + 4] / 4;

                                                enemies[i + 4] = enemies[i + 4] + 1 & 7;

                                                if (oldStep != enemies[i + 4] / 4) {
                                                    sprX += enemies[i + 5] * 4;

                                                    if (sprX <= (mapWidth - 4) * 16) {
                                                        enemies[i + 5] = 1;
                                                    }

                                                    if (sprX >= (mapWidth - 2) * 16) {
                                                        enemies[i + 5] = -1;

                                                        if (shot[2] == 0) {
                                                            enemies[i + 7] = 10;

                                                            shot[0] = enemies[i + 0] - 8;
                                                            shot[1] = enemies[i + 1] + 20;
                                                            shot[2] = 181;
                                                            shot[3] = 0;
                                                            shot[4] = 8;
                                                        }
                                                    }

                                                    enemies[i + 0] = sprX - 32;
                                                }
                                            } else {
                                                enemies[i + 7]--;
                                            }

                                            // Touching the boss while it still has hits left costs
                                            // all energy.
                                            if ((enemies[3] > 0) && (scrollX + 7 >= sprX) && (scrollX + 7 <= sprX + 24) &&
                                                    (playerY + 16 >= 24)) {
                                                energy = -1;
                                            }

                                            // A bullet hitting the head band (y 18..38) takes one
                                            // hit and flashes the hit image for 16 frames, during
                                            // which no further hits count. Other bullets bounce
                                            // back (power 1) or explode. At zero hits the boss is
                                            // beaten, and beating world 3 unlocks both modes.
                                            if (enemies[i + 6] == 0) {
                                                for (int b = 0; b < 12; b += 6) {
                                                    if ((bullets[b + 4] == 1) || (bullets[b + 4] == 2)) {
                                                        if ((bullets[b + 0] + 7 >= sprX) && (bullets[b + 0] + 7 <= sprX + 24)) {
                                                            if ((bullets[b + 1] + 7 >= 18) && (bullets[b + 1] + 7 <= 38)) {
                                                                enemies[i + 6] = 16;

                                                                enemies[i + 4] = 0;
                                                                enemies[3]--;

                                                                bullets[b + 4] = 0;
                                                                bullets[b + 5] = 0;

                                                                playTrack(8);
                                                            } else {
                                                                if (bullets[b + 4] == 1) {
                                                                    bullets[b + 4] = 4;

                                                                    bullets[b + 2] = -bullets[b + 2] / 2;

                                                                    playTrack(11);
                                                                } else {
                                                                    bullets[b + 4] = 3;
                                                                }

                                                                bullets[b + 5] = 0;

                                                                playTrack(8);
                                                            }
                                                        }

                                                        if (enemies[3] <= 0) {
                                                            System.gc();

                                                            enemies[i + 1] = 26;

                                                            enemies[i + 3] = -10;

                                                            enemies[i + 4] = 0;

                                                            enemies[i + 5] = 0;

                                                            finishing = 1;
                                                            fadeStep = -1;

                                                            speedX = 4;
                                                            facing = 1;

                                                            if (worldID == 3) {
                                                                speedMode = true;

                                                                fireMode = true;
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                enemies[i + 6]--;
                                            }

                                            if (enemies[i + 6] > 0) {
                                                drawImage(screenGraphics, fontImages[imageMap[tileType + 1]], sprX - cameraX, 18);
                                            } else {
                                                drawImage(screenGraphics, fontImages[imageMap[tileType + 0]], sprX - cameraX, 18);
                                            }

                                            if (enemies[i + 7] == 0) {
                                                drawImage(screenGraphics, fontImages[imageMap[178 + enemies[i + 4] / 4]], sprX - cameraX, 26);
                                            } else {
                                                drawImage(screenGraphics, fontImages[imageMap[180]], sprX - cameraX, 26);
                                            }

                                            if (autoFire != 0) {
                                                fireRequested = 1;
                                            }
                                        }
                                    } else if ((tileType != 200) && (tileType != 204) && (tileType != 214)) {
                                        // Explosion frames 215-217 are shown, then the record is
                                        // removed. Other ids fall under gravity until they leave
                                        // the playfield.
                                        if ((tileType >= 215) && (tileType <= 217)) {
                                            drawImage(screenGraphics, fontImages[imageMap[tileType]], sprX - cameraX, 26);

                                            if (++enemies[i + 2] > 217) {
                                                enemies[i + 0] = -127;
                                            }
                                        } else if (enemies[i + 1] < 80) {
                                            drawImage(screenGraphics, fontImages[imageMap[tileType]], sprX - cameraX, sprY);

                                            enemies[i + 1] += enemies[i + 3];

                                            enemies[i + 3] += 2;
                                        } else {
                                            enemies[i + 0] = -128;
                                        }
                                    } else if (sprY < 80) {
                                        // power-up items
                                        drawImage(screenGraphics, fontImages[imageMap[tileType]], sprX - cameraX, sprY);
                                        contactX = sprX + 7;
                                        contactY = sprY + 7;
                                    }
                                } else {
                                    // Ids 145 and 147 are thrown enemies under gravity; their fall
                                    // speed resets from slot 3 after leaving the bottom. Shooting
                                    // a 145 turns it into 147 without a bounce, and anything else
                                    // turns into 148.
                                    stompPoints = 200;

                                    enemies[i + 6] += 2;

                                    enemies[i + 1] += enemies[i + 6];

                                    contactX = sprX + 7;
                                    contactY = sprY + 7;

                                    if (enemies[i + 1] >= 80) {
                                        enemies[i + 6] = enemies[i + 3];
                                    } else {
                                        drawImage(screenGraphics, fontImages[imageMap[tileType]], enemies[i + 0] + 32 - cameraX, enemies[i + 1]);
                                    }

                                    hitX = sprX;
                                    hitY = sprY;
                                    hitWidth = 32;
                                    addPoints = 100;

                                    if (tileType == 145) {
                                        hitType = 147;
                                        bounces = 0;
                                    } else {
                                        hitType = 148;
                                        bounces = 1;
                                    }

                                    if (autoFire != 0) {
                                        fireRequested = 1;
                                    }
                                }
                            } else if (sprY < 80) {
                                // item box: kicked or shot open
                                int opened = 0;

                                drawImage(screenGraphics, fontImages[imageMap[tileType]], sprX - cameraX, sprY);

                                contactX = sprX + 7;
                                contactY = sprY + 7;

                                for (int b = 0; b < 12; b += 6) {
                                    if ((bullets[b + 4] == 1 || bullets[b + 4] == 2) &&
                                            (bullets[b + 0] + 7 >= sprX) &&
                                            (bullets[b + 0] + 7 <= sprX + 16) &&
                                            (bullets[b + 1] + 7 >= sprY) &&
                                            (bullets[b + 1] + 7 <= sprY + 16)) {
                                        bullets[b + 4] = 3;
                                        bullets[b + 5] = 0;
                                        playTrack(12);
                                        opened = 1;
                                    }
                                }

                                if (enemies[i + 6] != 0) {
                                    contactX = -1;

                                    enemies[i + 0] += enemies[i + 4];
                                    enemies[i + 1] += enemies[i + 5];
                                    enemies[i + 5] += 2;

                                    if (enemies[i + 1] > landscape[(enemies[i + 0] + 7 + 32) / 4] - 16) {
                                        opened = 1;

                                        enemies[i + 1] = landscape[(enemies[i + 0] + 7 + 32) / 4] - 16;
                                    }
                                }

                                // An opened 111 becomes 112. Otherwise the box gives item 200 when
                                // the player has no gun; if the player has one, slot 3 picks item
                                // 204, item 214, fairy 210, fairy 212, or nothing.
                                if (opened != 0) {
                                    if (tileType == 111) {
                                        enemies[i + 2] = 112;
                                    } else if (powerLevel == 0) {
                                        enemies[i + 2] = 200;
                                    } else if (enemies[i + 3] == 1) {
                                        enemies[i + 2] = 204;
                                    } else if (enemies[i + 3] == 2) {
                                        enemies[i + 2] = 214;
                                    } else if (enemies[i + 3] == 3) {
                                        effect[0] = enemies[i + 0];
                                        effect[1] = enemies[i + 1];
                                        effect[2] = 210;
                                        effect[3] = 0;

                                        enemies[i + 0] = -127;
                                    } else if (enemies[i + 3] == 4) {
                                        effect[0] = enemies[i + 0];
                                        effect[1] = enemies[i + 1];
                                        effect[2] = 212;
                                        effect[3] = 0;

                                        enemies[i + 0] = -127;
                                    } else {
                                        enemies[i + 0] = -128;
                                    }
                                }

                                if (autoFire != 0) {
                                    fireRequested = 1;
                                }
                            }

                            // Shared bullet hit: it adds the type's points, switches to its hit
                            // image, and for bouncing types sets an upward speed of -6 in slot 3.
                            if ((hitX >= 0) && (hitY >= 0)) {
                                for (int b = 0; b < 12; b += 6) {
                                    if ((bullets[b + 4] == 1 || bullets[b + 4] == 2) &&
                                            (bullets[b + 0] + 7 >= hitX) &&
                                            (bullets[b + 0] + 7 <= hitX + hitWidth) &&
                                            (bullets[b + 1] + 7 >= hitY) &&
                                            (bullets[b + 1] + 7 <= hitY + 16)) {
                                        score += addPoints;

                                        enemies[i + 2] = hitType;

                                        if (bounces != 0) {
                                            enemies[i + 3] = -6;
                                        }

                                        bullets[b + 4] = 3;
                                        bullets[b + 5] = 0;

                                        playTrack(8);
                                    }
                                }
                            }

                            // Shared player contact: the player's point at x + 7 within ±6 pixels,
                            // and the body from y + 8 to y + 24 overlapping ±6 around the contact
                            // point.
                            if ((contactX >= 0) && (contactY >= 0) &&
                                    (scrollX + 7 >= contactX - 6) && (scrollX + 7 <= contactX + 6) &&
                                    (playerY + 24 >= contactY - 6) && (playerY + 8 <= contactY + 6)) {
                                System.gc();

                                // For anything other than an item box, the items 200, 204 and 214
                                // give their power-up, the falling 119 is handled on its own, and
                                // every other type is blown up by fairy 210, absorbed by star
                                // mode, or costs all energy.
                                if ((tileType != 111) && (tileType != 112)) {
                                    if (tileType == 200) {
                                        playTrack(10);

                                        if (powerLevel != 2) {
                                            powerLevel = 1;
                                        }

                                        enemies[i + 0] = -128;
                                    } else if (tileType == 204) {
                                        playTrack(10);

                                        powerLevel = 2;

                                        enemies[i + 0] = -128;
                                    } else if (tileType == 214) {
                                        playTrack(10);

                                        starMode = true;

                                        enemies[i + 0] = -128;
                                    } else if (tileType == 119) {
                                        if (effect[2] == 210) {
                                            enemies[i + 2] = 215;
                                            enemies[i + 3] = 0;
                                        } else if (starMode) {
                                            starMode = false;

                                            animFrame = 0;

                                            pose = 5;

                                            speedY = -10;

                                            speedX = facing * 4;

                                            playTrack(12);

                                            energy--;
                                        } else if (dying == 0) {
                                            pose = 19;

                                            facing = 1;

                                            animFrame = 0;

                                            dying = 1;

                                            speedX = 0;

                                            speedY = -12;
                                        }
                                    } else if (effect[2] == 210) {
                                        score += stompPoints;

                                        enemies[i + 2] = 215;
                                        enemies[i + 3] = 0;
                                    } else if (starMode) {
                                        starMode = false;

                                        animFrame = 0;

                                        pose = 5;

                                        speedY = -10;

                                        speedX = facing * 4;

                                        playTrack(12);

                                        energy--;

                                        enemies[i + 2] = 215;
                                        enemies[i + 3] = 0;
                                    } else {
                                        energy = -1;
                                    }
                                } else {
                                    // Kicking a box hands it the player's speed and an upward pop
                                    // of -6; slot 6 then keeps it moving.
                                    enemies[i + 4] = speedX;
                                    enemies[i + 5] = -6;
                                    enemies[i + 6] = 1;
                                }
                            }

                            if (first > i) {
                                first = i;
                            }
                        }
                    }

                    if (first < enemiesLength) {
                        enemiesPos = first;
                    }

                    // The enemy shot moves 3 pixels left each frame and drops 1 pixel for its
                    // first few frames, cycling 2 images every 4 frames. It disappears 64 pixels
                    // behind the camera. Hitting the player is absorbed by fairy 210 or star mode,
                    // and otherwise costs all energy.
                    if (shot[2] != 0) {
                        if (shot[2] != 215) {
                            shot[0] -= 3;

                            if (shot[4] > 0) {
                                shot[4]--;

                                shot[1]++;
                            }

                            drawImage(screenGraphics, fontImages[imageMap[shot[2] + shot[3] / 4]], shot[0] + 32 - cameraX, shot[1]);

                            shot[3] = (shot[3] + 1) % 8;

                            if (shot[0] + 32 < cameraX - 64) {
                                shot[2] = 0;
                            }

                            if ((dying == 0) && (finishing == 0) &&
                                    (scrollX + 7 - 32 >= shot[0]) && (scrollX + 7 - 32 <= shot[0] + 16) &&
                                    (playerY + 24 >= shot[1]) && (playerY + 8 <= shot[1] + 16)) {
                                System.gc();

                                if (effect[2] == 210) {
                                    shot[2] = 0;
                                } else if (starMode) {
                                    starMode = false;

                                    animFrame = 0;

                                    pose = 5;

                                    speedY = -10;

                                    speedX = facing * 4;

                                    playTrack(12);

                                    energy--;

                                    shot[2] = 215;
                                    shot[3] = 0;
                                } else {
                                    energy = -1;
                                }
                            }
                        } else {
                            drawImage(screenGraphics, fontImages[imageMap[215 + shot[3]]], shot[0] + 32 - cameraX, shot[1]);

                            if (++shot[3] > 2) {
                                shot[2] = 0;
                            }
                        }
                    }

                    // The player, fairy, bullets and energy bar are drawn during normal play and
                    // while the iris is held (fadeStep -1).
                    if ((finishing == 0) || (fadeStep < 0)) {
                        if ((playerY + 32 < 96) && (scrollX - cameraX + 16 < w)) {
                            // Star mode uses its own two running images for each direction;
                            // otherwise the image is spriteBase + direction offset + pose +
                            // animFrame / 4.
                            if (starMode) {
                                animFrame = (animFrame + 1) % 8;

                                if (facing < 0) {
                                    drawImage(screenGraphics, spriteImages[smallImageMap[spriteBase + 8 + animFrame / 4]], scrollX - cameraX, playerY);
                                } else {
                                    drawImage(screenGraphics, spriteImages[smallImageMap[spriteBase + 6 + animFrame / 4]], scrollX - cameraX, playerY);
                                }
                            } else {
                                if (pose == 0) {
                                    animFrame = (animFrame + 2) % 12;
                                }

                                if ((pose == 4) && (++animFrame > 3)) {
                                    pose = 0;
                                }

                                if (pose >= 5) {
                                    animFrame = 0;
                                }

                                if (facing == 1) {
                                    drawImage(screenGraphics, spriteImages[smallImageMap[spriteBase + 0 + pose + animFrame / 4]], scrollX - cameraX, playerY);
                                } else {
                                    drawImage(screenGraphics, spriteImages[smallImageMap[spriteBase + 10 + pose + animFrame / 4]], scrollX - cameraX, playerY);
                                }
                            }
                        }

                        // helper fairy following the player
                        if (effect[2] != 0) {
                            // The fairy trails 16 pixels behind and 4 pixels above the player,
                            // moving 2 pixels a frame. After 200 frames of age it flies off up and
                            // to the left and disappears.
                            if (!bonusHit) {
                                effect[3]++;
                            }

                            if (effect[3] >= 200) {
                                effect[0] -= 5;
                                effect[1] -= 5;

                                if (effect[1] < 0) {
                                    effect[2] = 0;
                                } else {
                                    drawImage(screenGraphics, fontImages[imageMap[effect[2] + (effect[3] & 1)]], effect[0] + 32 - cameraX, effect[1]);
                                }
                            } else {
                                if (effect[0] + 32 < scrollX - 16) {
                                    effect[0] += 2;
                                }

                                if (effect[0] + 32 > scrollX - 16) {
                                    effect[0] -= 2;
                                }

                                if (effect[1] < playerY - 4) {
                                    effect[1] += 2;
                                }

                                if (effect[1] > playerY - 4) {
                                    effect[1] -= 2;
                                }

                                drawImage(screenGraphics, fontImages[imageMap[effect[2] + (effect[3] & 1)]], effect[0] + 32 - cameraX, effect[1]);
                            }
                        }

                        // Bullets move by dx and by half their growing dy, so fireMode shots arc.
                        // A bullet is removed when it leaves the view, drops below the playfield
                        // or meets the ground.
                        for (int b = 0; b < 12; b += 6) {
                            if (bullets[b + 4] != 0) {
                                bullets[b + 0] += bullets[b + 2];
                                bullets[b + 1] += bullets[b + 3] / 2;
                                bullets[b + 3]++;

                                if ((bullets[b + 0] + 16 >= cameraX) && (bullets[b + 0] <= cameraX + w) &&
                                        (bullets[b + 1] < 80) &&
                                        (landscape[(bullets[b + 0] + 8) / 4] >= bullets[b + 1] + 8)) {
                                    if (bullets[b + 4] == 1) {
                                        bullets[b + 5] = bullets[b + 5] + 1 & 3;

                                        drawImage(screenGraphics, fontImages[imageMap[200 + bullets[b + 5]]], bullets[b + 0] - cameraX, bullets[b + 1]);
                                    } else if (bullets[b + 4] == 2) {
                                        bullets[b + 5] = (bullets[b + 5] + 1) % 3;

                                        drawImage(screenGraphics, fontImages[imageMap[204 + bullets[b + 5]]], bullets[b + 0] - cameraX, bullets[b + 1]);
                                    } else if (bullets[b + 4] == 3) {
                                        drawImage(screenGraphics, fontImages[imageMap[215 + bullets[b + 5]]], bullets[b + 0] - cameraX, bullets[b + 1]);

                                        if (++bullets[b + 5] >= 3) {
                                            bullets[b + 4] = 0;
                                        }
                                    } else if (bullets[b + 4] == 4) {
                                        bullets[b + 5] = bullets[b + 5] + 1 & 3;

                                        drawImage(screenGraphics, fontImages[imageMap[200 + bullets[b + 5]]], bullets[b + 0] - cameraX, bullets[b + 1]);
                                    }
                                } else {
                                    bullets[b + 4] = 0;
                                }
                            }
                        }

                        // energy bar
                        for (int n = 0; n < maxEnergy; n++) {
                            if (n < energy) {
                                drawImage(screenGraphics, fontImages[imageMap[253]], w - 42 + n * 5, 2);
                            } else {
                                drawImage(screenGraphics, fontImages[imageMap[254]], w - 42 + n * 5, 2);
                            }
                        }
                    }

                    setOrigin(screenGraphics, 0, 40);

                    // Position on the progress bar: column 66 (scrollX 1056) on a 132-column map
                    // gives 224 * 66 / 132 = 112.
                    int tx = (w - 16) * (scrollX / 16) / backTiles.length;

                    screenGraphics.setColor(0x000000);
                    fillArea(screenGraphics, 0, topOffset + 96, 240, 320 - (topOffset + 96));

                    drawImage(screenGraphics, fontImages[imageMap[60]], 0, topOffset + 144);
                    drawImage(screenGraphics, fontImages[imageMap[64]], w - 16, topOffset + 144);
                    drawImage(screenGraphics, spriteImages[smallImageMap[spriteBase]], tx, topOffset + 128);
                    setOrigin(screenGraphics, 0, 40);

                    // While the iris is closing, the soft keys are blank; otherwise they are set
                    // again only when exitLoop asks for it.
                    if ((finishing != 0) && (fadeStep >= 0)) {
                        setSoftKey(0, null);
                        setSoftKey(1, null);
                    } else if (exitLoop) {
                        System.gc();

                        setSoftKey(1, texts.getText("softkey.pause"));
                        setSoftKey(0, texts.getText("softkey.title"));
                    }

                    int s = 90;
                    int gap = 25;

                    screenGraphics.setColor(0, 0, 0);
                    fillArea(screenGraphics, 0, -40, 240, topOffset + 40);

                    setOrigin(screenGraphics, 0, 40);

                    if (speedMode) {
                        drawImage(screenGraphics, fontImages[imageMap[223]], 5, 95 - s - gap - 5);
                    } else {
                        drawImage(screenGraphics, fontImages[imageMap[222]], 5, 95 - s - gap - 5);
                    }

                    drawImage(screenGraphics, fontImages[imageMap[250]], 25, 95 - s - gap);

                    drawImage(screenGraphics, fontImages[imageMap[240 + livesLeft]], 32, 95 - s - gap);

                    int levelX = 230 - fontImages[imageMap[241 + levelID]].getWidth();

                    drawImage(screenGraphics, fontImages[imageMap[241 + levelID]], levelX - 5, 95 - s - gap);

                    int dashX = levelX - (fontImages[imageMap[226]].getWidth() + 5);

                    drawImage(screenGraphics, fontImages[imageMap[226]], dashX - 5, 95 - s - gap);

                    int worldX;

                    if (loopCount == 0) {
                        worldX = dashX - (fontImages[imageMap[241 + worldID]].getWidth() + 5);
                        drawImage(screenGraphics, fontImages[imageMap[241 + worldID]], worldX - 5, 95 - s - gap);
                    } else {
                        worldX = dashX - (fontImages[imageMap[250]].getWidth() + 5);
                        drawImage(screenGraphics, fontImages[imageMap[250]], worldX - 5, 95 - s - gap);
                    }

                    drawImage(screenGraphics, fontImages[imageMap[224]], worldX - (fontImages[imageMap[224]].getWidth() + 3) - 5, 95 - s - gap);

                    int showAutoFire = 1;
                    int showScore = 1;

                    if (showAutoFire != 0) {
                        setOrigin(screenGraphics, 0, 40);

                        if (autoFire != 0) {
                            drawImage(screenGraphics, fontImages[imageMap[229]], 5, 111 - s - fieldY + 25);
                        } else {
                            drawImage(screenGraphics, fontImages[imageMap[228]], 5, 111 - s - fieldY + 25);
                        }
                    }

                    if (showScore != 0) {
                        setOrigin(screenGraphics, 0, 40);
                        drawImage(screenGraphics, fontImages[imageMap[225]], 185 - fontImages[imageMap[225]].getWidth() - 5, 107 - s - fieldY + 25);

                        int digit = 1;
                        int digitX = 125;

                        while (digit <= 10000000) {
                            drawImage(screenGraphics, fontImages[imageMap[240 + score / digit % 10]], 105 + digitX, 107 - s - fieldY + 25);
                            digit *= 10;
                            digitX -= 7;
                        }
                    }

                    setOrigin(screenGraphics, 0, 40);

                    // closing iris around the player at the end of the level
                    if ((finishing != 0) && (fadeStep >= 0)) {
                        // The closing iris fills everything outside an ellipse around the player's
                        // middle. Sixteen bands take their half-width from table rows 0..15 scaled
                        // by the iris size, so with iris 128, row 8 is 32767 * 128 / 65536 = 63
                        // pixels wide on each side. The areas above and below are filled as well.
                        repaintFlag = false;

                        screenGraphics.setColor(0x330099);

                        for (int row = 0; row < 16; row++) {
                            int half = sineTable[row] * iris / 65536;
                            int leftEdge = scrollX + 7 - cameraX - half;
                            int rightEdge = scrollX + 7 - cameraX + half;
                            int yy = playerY + 16 - iris / 2 + (row + 0) * iris / 16;
                            int yy2 = playerY + 16 - iris / 2 + (row + 1) * iris / 16;

                            if (yy < 0) {
                                yy = 0;
                            }

                            if (yy2 < 0) {
                                yy2 = 0;
                            }

                            if (yy2 - yy > 0) {
                                if (leftEdge > 0) {
                                    fillArea(screenGraphics, 0, yy - 40, leftEdge, yy2 - yy);
                                }

                                if (rightEdge < 240) {
                                    fillArea(screenGraphics, rightEdge, yy - 40, 240 - rightEdge, yy2 - yy);
                                }
                            }
                        }

                        if (playerY + 16 - iris / 2 > 0) {
                            fillArea(screenGraphics, 0, -40, 240, playerY + 16 - iris / 2);
                        }

                        fillArea(screenGraphics, 0, playerY + 16 + iris / 2 - 40, 240, 320 - (playerY + 16 - iris / 2));

                        // fadeStep grows by half itself plus one: 0, 1, 2, 4, 7, 11, 17, 26, 40,
                        // 61, 92, 139, 209, 314. The iris therefore closes 13 frames after it
                        // starts.
                        fadeStep += fadeStep / 2 + 1;

                        if ((playerY + 32 < 96) && (scrollX - cameraX + 16 < w)) {
                            if (starMode) {
                                animFrame = (animFrame + 1) % 8;

                                drawImage(screenGraphics, spriteImages[smallImageMap[spriteBase + 6 + animFrame / 4]], scrollX - cameraX, playerY + topOffset);
                            } else {
                                animFrame = (animFrame + 2) % 12;

                                drawImage(screenGraphics, spriteImages[smallImageMap[spriteBase + animFrame / 4]], scrollX - cameraX, playerY + topOffset);
                            }
                        }
                    }
                } else {
                    // level results
                    setOrigin(screenGraphics, 0, 40);

                    // The tally rises from 0 to 16 over 16 frames, counting the bonus up on
                    // screen; on boss stages it also slides the player sprite to (16, 80).
                    int tally = resultTicks;

                    System.gc();

                    if (tally > 16) {
                        tally = 16;
                    }

                    // For example, 3 energy left with all 10 of 10 pickups collected gives 1500 +
                    // 500 + 5000 = 7000.
                    int bonus = Math.max(energy, 0) * 500 + pickupCount * 50;

                    if (pickupCount == pickupsLength / 3) {
                        bonus += 5000;
                    }

                    screenGraphics.setColor(0x330099);
                    fillArea(screenGraphics, 0, -40, 240, 320);

                    int tarx;
                    int tary;

                    if (levelID == 3) {
                        tarx = 16 * tally / 16 + (scrollX - cameraX) * (16 - tally) / 16;

                        tary = 80 * tally / 16 + playerY * (16 - tally) / 16;
                    } else {
                        tarx = 16;
                        tary = 80;
                    }

                    int centerX = 120;
                    int digitsOffset = 40;

                    animFrame = (animFrame + 2) % 12;
                    drawImage(screenGraphics, spriteImages[smallImageMap[spriteBase + animFrame / 4]], tarx, tary);

                    drawImage(screenGraphics, fontImages[imageMap[226]], 70, 100);
                    drawImage(screenGraphics, fontImages[imageMap[225]], 96, 100);

                    int digit = 1;
                    int digitX = centerX + 9;

                    while (digit <= 10000000) {
                        drawImage(screenGraphics, fontImages[imageMap[240 + bonus * tally / 16 / digit % 10]], 15 + digitX + digitsOffset, 101);
                        digit *= 10;
                        digitX -= 7;
                    }

                    drawImage(screenGraphics, fontImages[imageMap[273]], 70, 145);
                    drawImage(screenGraphics, fontImages[imageMap[225]], 96, 145);

                    digit = 1;
                    digitX = centerX + 9;

                    while (digit <= 10000000) {
                        drawImage(screenGraphics, fontImages[imageMap[240 + (score + bonus * tally / 16) / digit % 10]], 15 + digitX + digitsOffset, 146);
                        digit *= 10;
                        digitX -= 7;
                    }

                    // After 33 result frames the bonus is added to the score and the stage counts
                    // as won.
                    if (resultTicks > 32) {
                        System.gc();

                        score += bonus;

                        return true;
                    }

                    resultTicks++;
                }

                if (repaintFlag) {
                    // After 80 frames of play the hint panel opens with its first message. The
                    // timer resets once the panel reports itself closed.
                    if (!HintPanel.isClosed() && ++hintTimer >= 80) {
                        HintPanel.draw(screenGraphics, HintPanel.messages[1][0], 60, 220, 120);

                        HintPanel.open();

                        HintPanel.setMode(1);
                    }

                    if (HintPanel.isClosed()) {
                        HintPanel.setActive(false);

                        hintTimer = 0;
                    }
                }

                exitLoop = false;

                flushScreen();

                // fell off the screen or died
                if (((finishing == 0) || (dying != 0)) && (playerY + 32 >= 96)) {
                    // Dying or falling into a pit ends the life once the feet pass the bottom of
                    // the playfield; after a win this check is skipped.
                    System.gc();
                    break;
                }
            }

            System.gc();

            // Quitting to the title ends the stage at once without using a life.
            if (gameOver) {
                if (bestScore < score) {
                    bestScore = score;
                }

                return false;
            }

            // Losing a life also loses star mode and the gun.
            starMode = false;
            powerLevel = 0;

            // When no spare lives are left, the game-over text asks whether to continue. Confirm
            // shows the continue purchase: success restores the starting lives, and failure
            // returns false. Back, or failure, ends the run.
            if (--livesLeft < 0) {
                playTrack(4);

                setOrigin(screenGraphics, 0, topOffset + 40);

                screenGraphics.setColor(0x000000);
                fillArea(screenGraphics, 0, 96, w, 224);

                if (bestScore < score) {
                    drawImage(screenGraphics, fontImages[imageMap[233]], 120 - fontImages[imageMap[233]].getWidth() / 2, 117);
                    bestScore = score;
                }

                screenGraphics.setColor(0xFFFFFF);
                drawText(screenGraphics, HintPanel.messages[2][0], 120 - font.stringWidth(HintPanel.messages[2][0]) / 2, 40 + fontHeight - 8);

                drawText(screenGraphics, HintPanel.messages[2][1], 120 - font.stringWidth(HintPanel.messages[2][1]) / 2, 55 + fontHeight);

                setSoftKey(0, "是");
                setSoftKey(1, "否");

                flushScreen();

                while (continuePrompt) {
                    int[] keys = pollKeys();
                    if ((keys[4] == 1) && continueAvailable) {
                        continueAvailable = false;

                        HintPanel.setType((byte) 2);
                        HintPanel.setType((byte) 2);
                        smsCode = "0003";
                        feeType = 3;
                        feePrice = SmsFeeApi.c(feeType);

                        showMessage(screenGraphics, new String[] {
                                    "游戏结束,是否续关?",
                                    "按确定可拥有2命继续",
                                    "本次游戏. 购买" + feePrice + "元",
                                    "中途取消无效, 无其他费用."
                        }, 1);

                        if (sendStatus != 0) {
                            game.onFeeFailure(1);
                            return false;
                        }

                        game.onFeeSuccess(0);

                        livesLeft = (settings & 0xF) - 1;

                        continuePrompt = false;
                    }

                    if ((keys[5] == 1) && continueAvailable) {
                        return false;
                    }

                    flushScreen();

                    sleepFor(100);
                }
            } else {
                // With lives left, a one-second pause plays before the life restarts from the
                // current quarter.
                playTrack(3);

                sleepFor(1000);
            }
        }
    }

    /**
     * Converts column heights into drawable tiles and a walkable ground line. Heights of 96 or
     * more mark pits, which become 127 in landscape so nothing lands there. Tiles are chosen left
     * to right from the quarter's base type plus a variant: +4 rising slope, +3 falling slope, +0
     * and +2 for edges, +1 flat. A variant without an image falls back to the base type.
     */
    public void buildTiles(Image[] fontImages, byte[] tile, byte[] landscape, byte[] heights, byte[] palette) {
        int i;

        for (i = 0; i < tile.length; i++) {
            tile[i] = -1;
        }

        // ground height for every 4 pixels
        for (i = 0; i < landscape.length; i++) {
            landscape[i] = heights[i / 4];

            if (landscape[i] >= 96) {
                landscape[i] = 127;
            }
        }

        tile[0] = 1;

        for (i = 2; i < tile.length;) {
            // Each 32-column quarter has its own base type: column 40 gives (38 / 32) = 1, so
            // entry 4 of the palette.
            byte type = palette[((i - 2) / 32 & 3) * 4 + 0];

            if (heights[i] >= 96) {
                i += 1;
            } else if (i + 2 >= tile.length) {
                tile[i] = (byte) (1 + type);

                if (imageMap[tile[i]] == noneValue) {
                    tile[i] = type;
                }

                i += 2;
            } else if (heights[i + 1] - heights[i] >= 4) {
                tile[i] = (byte) (4 + type);

                if (imageMap[tile[i]] == noneValue) {
                    tile[i] = type;
                }

                for (int j = 0; j < 12; j++) {
                    // A slope covers three columns and gets 12 ground samples that climb 16 pixels
                    // in all: from height 48, sample 3 is 48 + 3 * 16 / 12 = 52.
                    landscape[j + i * 4] = (byte) (heights[i] + j * 16 / 12);
                }

                i += 3;
            } else if (heights[i] - heights[i + 1] >= 4) {
                tile[i] = (byte) (3 + type);

                if (imageMap[tile[i]] == noneValue) {
                    tile[i] = type;
                }

                for (int j = 0; j < 12; j++) {
                    landscape[j + i * 4] = (byte) (heights[i] - j * 16 / 12);
                }

                i += 3;
            } else if (heights[i - 1] / 16 > heights[i] / 16) {
                tile[i] = (byte) (0 + type);

                if (imageMap[tile[i]] == noneValue) {
                    tile[i] = type;
                }

                i += 2;
            } else if (heights[i + 2] / 16 > heights[i + 1] / 16) {
                tile[i] = (byte) (2 + type);

                if (imageMap[tile[i]] == noneValue) {
                    tile[i] = type;
                }

                i += 2;
            } else {
                tile[i] = (byte) (1 + type);

                if (imageMap[tile[i]] == noneValue) {
                    tile[i] = type;
                }

                i += 2;
            }
        }
    }

    /**
     * Collects records with image ids 105..110 as pickups (x, y, image). It counts first so the
     * array is exactly sized, and keeps map order, which the drawing pass relies on.
     */
    public int[] extractPickups(int[] allObjects) {
        int count = 0;
        int i = 0;

        for (i = 0; i < allObjects.length; i += 6) {
            if ((allObjects[i + 2] >= 105) &&
                    (allObjects[i + 2] < 111)) {
                count++;
            }
        }

        int[] traps = new int[count * 3];
        int place = 0;

        for (i = 0; i < allObjects.length; i += 6) {
            if ((allObjects[i + 2] >= 105) &&
                    (allObjects[i + 2] < 111)) {
                traps[place * 3 + 0] = allObjects[i + 0];
                traps[place * 3 + 1] = allObjects[i + 1];
                traps[place * 3 + 2] = allObjects[i + 2];
                place++;
            }
        }

        return traps;
    }

    /**
     * Collects scenery records with image ids 1..92 as (x, y, image) in map order.
     */
    public int[] extractBlocks(int[] allObjects) {
        int count = 0;
        int i = 0;

        for (i = 0; i < allObjects.length; i += 6) {
            if ((allObjects[i + 2] > 0) &&
                    (allObjects[i + 2] < 93)) {
                count++;
            }
        }

        int[] traps = new int[count * 3];
        int place = 0;

        for (i = 0; i < allObjects.length; i += 6) {
            if ((allObjects[i + 2] > 0) &&
                    (allObjects[i + 2] < 93)) {
                traps[place * 3 + 0] = allObjects[i + 0];
                traps[place * 3 + 1] = allObjects[i + 1];
                traps[place * 3 + 2] = allObjects[i + 2];
                place++;
            }
        }

        return traps;
    }

    /**
     * Collects platforms, ids 100..104, as 8 ints each. A record with a range becomes a moving
     * platform: motion 0 becomes vertical (type 2) with the range taken relative to y, and motion
     * 1 stays horizontal with the range taken relative to x. Its direction starts at +1. With y 40
     * and a range of -16..16, the platform moves between 24 and 56.
     */
    public int[] extractPlatforms(int[] allObjects) {
        int count = 0;
        int i = 0;

        for (i = 0; i < allObjects.length; i += 6) {
            if ((allObjects[i + 2] >= 100) &&
                    (allObjects[i + 2] < 105)) {
                count++;
            }
        }

        int[] traps = new int[count * 8];
        int place = 0;

        for (i = 0; i < allObjects.length; i += 6) {
            if ((allObjects[i + 2] >= 100) &&
                    (allObjects[i + 2] < 105)) {
                traps[place * 8 + 0] = allObjects[i + 0];
                traps[place * 8 + 1] = allObjects[i + 1];
                traps[place * 8 + 2] = allObjects[i + 2];
                traps[place * 8 + 3] = allObjects[i + 3];
                traps[place * 8 + 4] = allObjects[i + 4];
                traps[place * 8 + 5] = allObjects[i + 5];

                // moving platform: turn the range into absolute positions
                if ((traps[place * 8 + 4] != 0) ||
                        (traps[place * 8 + 5] != 0)) {
                    if (traps[place * 8 + 3] == 0) {
                        traps[place * 8 + 3] = 2;
                        traps[place * 8 + 4] += traps[place * 8 + 1];

                        traps[place * 8 + 5] += traps[place * 8 + 1];
                    } else if (traps[place * 8 + 3] == 1) {
                        traps[place * 8 + 3] = 1;
                        traps[place * 8 + 4] += traps[place * 8 + 0];

                        traps[place * 8 + 5] += traps[place * 8 + 0];
                    }

                    traps[place * 8 + 7] = 1;
                }

                place++;
            }
        }

        return traps;
    }

    /**
     * Collects item boxes (111) and enemies (119..169) as 8 ints each, copying the first six
     * values and leaving the last two at 0.
     */
    public int[] extractEnemies(int[] allObjects) {
        int count = 0;
        int i = 0;

        for (i = 0; i < allObjects.length; i += 6) {
            if ((allObjects[i + 2] == 111) ||
                    ((allObjects[i + 2] >= 119) && (allObjects[i + 2] < 170))) {
                count++;
            }
        }

        int[] traps = new int[count * 8];
        int place = 0;

        for (i = 0; i < allObjects.length; i += 6) {
            if ((allObjects[i + 2] == 111) ||
                    ((allObjects[i + 2] >= 119) && (allObjects[i + 2] < 170))) {
                traps[place * 8 + 0] = allObjects[i + 0];
                traps[place * 8 + 1] = allObjects[i + 1];
                traps[place * 8 + 2] = allObjects[i + 2];
                traps[place * 8 + 3] = allObjects[i + 3];
                traps[place * 8 + 4] = allObjects[i + 4];
                traps[place * 8 + 5] = allObjects[i + 5];
                place++;
            }
        }

        return traps;
    }

    /**
     * Collects springs (id 115) as (x, y, state); the state starts at 0, meaning not yet used.
     */
    public int[] extractSprings(int[] allObjects) {
        int count = 0;
        int i = 0;

        for (i = 0; i < allObjects.length; i += 6) {
            if (allObjects[i + 2] == 115) {
                count++;
            }
        }

        int[] traps = new int[count * 3];
        int place = 0;

        for (i = 0; i < allObjects.length; i += 6) {
            if (allObjects[i + 2] == 115) {
                traps[place * 3 + 0] = allObjects[i + 0];
                traps[place * 3 + 1] = allObjects[i + 1];
                place++;
            }
        }

        return traps;
    }

    /**
     * Collects hazards 113, 114 and 117 as 4 ints each. Option 0x100 removes 117 and option 0x200
     * removes 113 and 114, and the counter slot starts at 0.
     */
    public int[] extractHazards(int[] allObjects) {
        int count = 0;

        for (int i = 0; i < allObjects.length; i += 6) {
            if (((allObjects[i + 2] == 113) || (allObjects[i + 2] == 114) ||
                 (allObjects[i + 2] == 117)) &&
                    ((allObjects[i + 2] != 117) || ((settings & 0x100) == 0)) &&
                    ((allObjects[i + 2] > 114) || ((settings & 0x200) == 0))) {
                count++;
            }
        }

        int[] traps = new int[count * 4];
        int place = 0;

        for (int i = 0; i < allObjects.length; i += 6) {
            if (((allObjects[i + 2] == 113) || (allObjects[i + 2] == 114) ||
                 (allObjects[i + 2] == 117)) &&
                    ((allObjects[i + 2] != 117) || ((settings & 0x100) == 0)) &&
                    ((allObjects[i + 2] > 114) || ((settings & 0x200) == 0))) {
                traps[place * 4 + 0] = allObjects[i + 0];
                traps[place * 4 + 1] = allObjects[i + 1];
                traps[place * 4 + 2] = allObjects[i + 2];
                place++;
            }
        }

        return traps;
    }

    /**
     * Startup order matters: the buffer graphics come first, the title and logo images must exist
     * before drawLoading uses them, and the ticker must run before runLevels because every screen
     * waits on frameCount. When runLevels returns, the last score is converted to points; any
     * error is printed.
     */
    public void startGame(MIDlet midlet) {
        try {
            this.midlet = midlet;

            screenGraphics = getBufferGraphics();

            screenGraphics.setColor(0x000000);
            fillArea(screenGraphics, 0, 0, 240, 320);

            loadRecords();

            try {
                lang = "cn";

                titleImage = lang.equals("cn")
                             ? Image.createImage("/t_cn.png")
                             : Image.createImage("/t_en.png");
                // Load the publisher logo
                publisherLogo = Image.createImage("/hudsonsoft.png");

                drawLoading();
                texts = new TextBundle(midlet, "/text__" + lang + ".txt");
            } catch (Exception e) {
            }

            drawLoading();

            // Load the images and image maps
            Image[] spriteImages = loadImages("/img2.dat");
            Image[] fontImages = loadIndexedImages("/img.dat", spriteImages);

            startTicker();

            repaint();
            serviceRepaints();

            runLevels(fontImages, spriteImages);

            submitScore();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the score at 140 to 1 (2800 gives 20), adds it to the stored points, and clears the
     * score.
     */
    public void submitScore() {
        addScore(score / 140);
        score = 0;
    }

    /**
     * Record 1 holds an int best score followed by a boolean sound flag. A store whose next id is
     * 1 has no records, and the defaults stay. Errors are ignored.
     */
    public void loadRecords() {
        try {
            RecordStore rs = RecordStore.openRecordStore("adventure", true);

            if (rs.getNextRecordID() != 1) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));

                bestScore = in.readInt();
                soundOn = in.readBoolean();

                in.close();
            }

            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the best score and sound flag in the same layout loadRecords reads, adding record 1
     * the first time and overwriting it after that.
     */
    public void saveRecords() {
        try {
            RecordStore rs = RecordStore.openRecordStore("adventure", true);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(bestScore);
            out.writeBoolean(soundOn);
            out.close();

            byte[] data = bytes.toByteArray();

            if (rs.getNextRecordID() == 1) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }

            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Starts the thread that counts frames about every 40 ms until running is cleared, then sets
     * threadDone.
     */
    public void startTicker() {
        new Thread() {
                public void run() {
                    while (running) {
                        frameCount++;

                        try {
                            sleepFor(40);
                        } catch (Exception e) {
                        }
                    }

                    threadDone = true;
                }
            }.start();
    }

    /**
     * Clears running and waits until the ticker thread has finished.
     */
    public void stopTicker() {
        running = false;

        while (!threadDone) {
            try {
                sleepFor(10);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads an image count, then that many length-prefixed images, updating the loading bar after
     * each. The .index file then supplies 45 pairs of (logical id, array index) for the 60-slot
     * smallImageMap. Any error returns null.
     */
    public Image[] loadImages(String name) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
            Image[] images = new Image[in.readInt()];

            for (int i = 0; i < images.length; i++) {
                byte[] img = new byte[in.readInt()];
                in.readFully(img);

                images[i] = Image.createImage(img, 0, img.length);
                drawLoading();
            }

            in.close();

            DataInputStream in2 = new DataInputStream(getClass().getResourceAsStream(name + ".index"));
            smallImageMap = new int[60];

            for (int id = 0; id < smallImageMap.length; id++) {
                smallImageMap[id] = noneValue;
            }

            for (int i = 0; i < 45; i++) {
                smallImageMap[in2.readShort()] = in2.readShort();
            }

            in2.close();

            return images;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same format as loadImages, except that zero-length entries are skipped and their slots stay
     * null. The index file holds one pair per image into the 274-slot imageMap.
     */
    public Image[] loadIndexedImages(String name, Image[] fontImages) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
            Image[] images = new Image[in.readInt()];

            for (int i = 0; i < images.length; i++) {
                byte[] img = new byte[in.readInt()];

                if (img.length > 0) {
                    in.readFully(img);

                    images[i] = Image.createImage(img, 0, img.length);
                    drawLoading();
                }
            }

            in.close();

            DataInputStream in2 = new DataInputStream(getClass().getResourceAsStream(name + ".index"));

            imageMap = new int[52 + 222];

            for (int id = 0; id < imageMap.length; id++) {
                imageMap[id] = noneValue;
            }

            for (int i = 0; i < images.length; i++) {
                imageMap[in2.readShort()] = in2.readShort();
            }

            in2.close();

            return images;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void drawLoading() {
        screenGraphics.setColor(0x000000);
        fillArea(screenGraphics, 0, 0, 240, 320);

        // The logo sits 10 pixels below the centred title image, and the title is lifted 20 pixels
        // above centre.
        drawImage(screenGraphics, publisherLogo, 120 - publisherLogo.getWidth() / 2, (320 - titleImage.getHeight()) / 2 + titleImage.getHeight() + 10);
        drawImage(screenGraphics, titleImage, (240 - titleImage.getWidth()) / 2, (320 - titleImage.getHeight()) / 2 - 20);

        screenGraphics.setColor(0xFFFFFF);

        // Each call advances the bar: after 100 calls progress is 20, which draws 40 of the 90
        // pixels.
        int progress = loadProgress++ / 5;
        if (progress > 45) {
            progress = 45;
        }
        int y = 305 - BaseGameCanvas.softKeyHeight - 40;
        drawFrame(screenGraphics, 75, y, 90, 5);
        fillArea(screenGraphics, 75, y, progress * 2, 5);

        flushScreen();
    }

    /**
     * Anchored at the bottom-left, so callers pass the text's bottom edge and add fontHeight to a
     * top position.
     */
    public void drawText(Graphics graphics, String txt, int x, int y) {
        if (graphics != null && txt != null) {
            graphics.drawString(txt, x, y, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    public void drawImage(Graphics graphics, Image img, int x, int y) {
        if (graphics != null && img != null) {
            graphics.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        if (graphics != null) {
            graphics.drawRect(x, y, width, height);
        }
    }

    public void fillArea(Graphics graphics, int x, int y, int width, int height) {
        if (graphics != null) {
            graphics.fillRect(x, y, width, height);
        }
    }

    /**
     * Sets an absolute origin by undoing the current translation: going from a translate of 40 to
     * 0 translates by -40.
     */
    public void setOrigin(Graphics graphics, int x, int y) {
        if (graphics != null) {
            graphics.translate(x - graphics.getTranslateX(), y - graphics.getTranslateY());
        }
    }

    /**
     * Width of the text in the given font, or 0 when either is null, so centring math still works.
     */
    public int textWidth(Font font, String txt) {
        if (font != null && txt != null) {
            return font.stringWidth(txt);
        }

        return 0;
    }

    /**
     * Paints the soft keys into the buffer, then repaints with overlayEnabled off. The overlay is
     * enabled again only while a level runs and is not paused.
     */
    public void flushScreen() {
        try {
            paintSoftKeys(screenGraphics);

            overlayEnabled = false;

            repaint();
            serviceRepaints();
        } catch (Exception e) {
        }

        if (inGame && !paused) {
            overlayEnabled = true;
        }
    }

    /**
     * Reads one length-prefixed image from the stream; a length of 0 reads nothing more and
     * returns null.
     */
    public Image readImage(DataInputStream in) throws IOException {
        byte[] img = new byte[in.readInt()];

        if (img.length > 0) {
            in.readFully(img);
            return Image.createImage(img, 0, img.length);
        }

        return null;
    }

    /**
     * Acts only during a level. On sets key bit 0x200000, which equals keyMasks[4], so pollKeys
     * reports key 4 as pressed; off clears it. The soft key codes are updated as well.
     */
    public void setSpecialKey(boolean isOn) {
        if (inGame) {
            if (isOn) {
                keyBits |= 0x200000;
                setSoftKeyCode(0, 21);
            } else {
                keyBits &= ~0x200000;
                setSoftKeyCode(1, 21);
            }
        }
    }

    /**
     * Static bridge that the sender thread calls to run sendSms on the canvas it was given.
     */
    public static void runSendSms(AdventureGame canvas) {
        canvas.sendSms();
    }
}
