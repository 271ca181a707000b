/*
 * Checks low-level game rules against one game started once for the whole class: key bits latched
 * by BaseGameCanvas, line wrapping by TextBundle for English and Chinese texts, string records
 * kept by SaveStore across close and reopen, and the readers that split the shipped map0.dat into
 * objects and terrain tiles. All tests share the static game and its canvas, and the map test puts
 * back the canvas settings it changes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.InvalidRecordIDException;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
    /**
     * Set once by startGame before any test runs; the tests read its canvas and midlet.
     */
    private static Game game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = Game.start();
    }

    @Test
    public void keysSetTheirBitsAndAShortTapIsSeenOnce() {
        BaseGameCanvas keys = new BaseGameCanvas() {
        };
        // Each pair is a key code and the bit it must set, e.g. KEY_STAR sets 1 << 10 = 1024.
        int[][] codes = {{Canvas.KEY_NUM0, 0}, {Canvas.KEY_NUM9, 9}, {Canvas.KEY_STAR, 10}, {Canvas.KEY_POUND, 11},
                {Game.LEFT, 16}, {Game.UP, 17}, {Game.RIGHT, 18}, {Game.DOWN, 19}, {Game.FIRE, 20},
                {Game.SOFT_LEFT, 21}, {Game.SOFT_RIGHT, 22}};
        for (int[] code : codes) {
            keys.keyPressed(code[0]);
            keys.keyReleased(code[0]);
            assertEquals(1 << code[1], keys.getKeyBits());
            // A tap released before the read is still reported once, then cleared by that read.
            assertEquals(0, keys.getKeyBits());
        }

        keys.keyPressed(Game.RIGHT);
        assertEquals(1 << 18, keys.getKeyBits());
        // A key still held stays set across reads; only clearKeys drops it.
        assertEquals(1 << 18, keys.getKeyBits());
        keys.clearKeys();
        assertEquals(0, keys.getKeyBits());

        // After remapping, SOFT_RIGHT reports bit 21 instead of 22.
        keys.setSoftKeyCode(1, 21);
        keys.keyPressed(Game.SOFT_RIGHT);
        assertEquals(1 << 21, keys.getKeyBits());
    }

    @Test
    public void textsWrapToTheWidth() throws Exception {
        Font font = game.canvas.font;
        TextBundle english = new TextBundle(midlet(), "/text__en.txt");
        assertEquals("OK", english.getText("softkey.ok"));
        // The result ends with one empty line, which the loops below skip.
        String[] lines = english.getLines("help", 0, font, 120);
        assertEquals("", lines[lines.length - 1]);
        assertEquals("Keys:", lines[0]);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length - 1; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 120);
            assertFalse(lines[i], lines[i].startsWith(" ") || lines[i].endsWith(" "));
            joined.append(lines[i]).append(' ');
        }
        // Breaks fall at spaces, which are dropped, so rejoining with one space each rebuilds the
        // text with newlines turned into spaces.
        assertEquals(english.getText("help").replace('\n', ' ') + " ", joined.toString());

        TextBundle chinese = new TextBundle(midlet(), "/text__cn.txt");
        lines = chinese.getLines("about", 0, font, 100);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length - 1; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 100);
            // Chinese text has no spaces, so each line before the last must be filled past 80 of
            // 100 pixels or end at a period.
            assertTrue(lines[i], i == lines.length - 2 || font.stringWidth(lines[i]) > 80 || lines[i].endsWith("."));
            text.append(lines[i]);
        }
        assertEquals(chinese.getText("about").replace("\n", ""), text.toString());
    }

    private static Main midlet() {
        return (Main) game.canvas.game;
    }

    @Test
    public void saveStoreKeepsStringRecords() throws Exception {
        SaveStore store = new SaveStore();
        store.open("rules");
        assertFalse(store.hasRecord(1));
        try {
            store.getRecord(1);
            fail("a missing record was read");
        } catch (InvalidRecordIDException e) {
            // the callers check hasRecord or catch this
        }
        store.setRecord(1, "0");
        store.setRecord(1, "1");
        store.close();

        store.open("rules");
        assertTrue(store.hasRecord(1));
        assertEquals("1", store.getRecord(1));
        assertFalse(store.hasRecord(2));
        store.close();
    }

    @Test
    public void mapReadersSplitTheShippedMap() throws Exception {
        // Layout as read here: 132 height bytes, 16 palette bytes, a count byte, then count
        // objects of six shorts.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/map0.dat"));
        byte[] heights = new byte[132];
        byte[] palette = new byte[16];
        in.readFully(heights);
        in.readFully(palette);
        // The mask keeps counts from 128 to 255 positive.
        int[] objects = new int[(in.readByte() & 0xFF) * 6];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = in.readShort();
        }
        in.close();
        AdventureGame canvas = game.canvas;

        int[] platforms = canvas.extractPlatforms(objects);
        // Two platforms of eight ints each; the second starts at index 8.
        assertEquals(16, platforms.length);
        // the moving one: its range made absolute, moving right
        assertEquals(1, platforms[8 + 3]);
        assertEquals(platforms[8] - 16, platforms[8 + 4]);
        assertEquals(platforms[8] + 16, platforms[8 + 5]);
        assertEquals(1, platforms[8 + 7]);
        assertEquals(0, platforms[7]);

        assertEquals(6 * 3, canvas.extractPickups(objects).length);
        assertEquals(3, canvas.extractSprings(objects).length);
        assertEquals(0, canvas.extractBlocks(objects).length);
        int[] enemies = canvas.extractEnemies(objects);
        assertEquals(3 * 8, enemies.length);
        assertEquals(111, enemies[2]);

        // Saved so the changes below are undone before the shared canvas is used again.
        int settings = canvas.settings;
        assertEquals(2 * 4, canvas.extractHazards(objects).length);
        canvas.settings = settings | 0x100;
        // With 0x100 set, the first hazard's third value becomes 113; with 0x300 no hazard is
        // extracted at all.
        assertEquals(113, canvas.extractHazards(objects)[2]);
        canvas.settings = settings | 0x300;
        assertEquals(0, canvas.extractHazards(objects).length);
        canvas.settings = settings;

        byte[] tiles = new byte[132];
        byte[] landscape = new byte[132 * 4];
        // Fills one tile per column and four landscape bytes per column.
        canvas.buildTiles(null, tiles, landscape, heights, palette);
        assertEquals(1, tiles[0]);
        // stage 1: a step up at column 19 makes a slope over three columns, then a pit at 27 and 28
        assertEquals(13, tiles[18]);
        assertArrayEquals(new byte[] {64, 63, 62, 60}, Arrays.copyOfRange(landscape, 18 * 4, 18 * 4 + 4));
        // 18 * 4 + 11 = 83 = 20 * 4 + 3, the last byte of column 20.
        assertEquals(50, landscape[18 * 4 + 11]);
        assertEquals(12, tiles[25]);
        // Column 27 holds no tile, and column 28's first landscape byte is 127.
        assertEquals(-1, tiles[27]);
        assertEquals(127, landscape[28 * 4]);
        assertEquals(10, tiles[29]);
    }
}
