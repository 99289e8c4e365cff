/*
 * Checks static helpers of MatchGameCanvas inside the running host: findPath's joining rule,
 * toDigits, wrapText and the round trip of both save records. findPath gets a blank board with
 * only the listed cells filled, and a null result means no joining line. loadRecords is private
 * and is called by reflection, paired with saveRecords by record index 0 or 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
    /**
     * MatchGameCanvas needs the host to load: its font comes from the device.
     */
    @BeforeClass
    public static void start() {
        Game.start();
    }

    /**
     * findPath on a 14 x 16 board holding the given {column, row} tiles, from the first to the
     * second.
     */
    static int[] join(int[]... tiles) {
        // Every listed cell gets kind 1; cells after the first two serve only as obstacles.
        int[][] board = new int[14][16];
        for (int[] tile : tiles) {
            board[tile[0]][tile[1]] = 1;
        }
        return MatchGameCanvas.findPath(tiles[0][0], tiles[0][1], tiles[1][0], tiles[1][1], board, 14, 16);
    }

    @Test
    public void findPathJoinsWithUpToTwoTurnsAndRefusesMore() {
        int[] straight = join(new int[] {3, 3}, new int[] {3, 6});
        assertNotNull(straight);
        // The path is 12 ints, four points of three ints each, and the fourth point starts with
        // the end cell (3, 6).
        assertEquals(4 * 3, straight.length);
        assertArrayEquals(new int[] {3, 6}, new int[] {straight[9], straight[10]});
        assertNotNull("one turn", join(new int[] {3, 3}, new int[] {6, 6}));
        // Blocked between them on row 3, so the line turns twice round row 2.
        assertNotNull("two turns", join(new int[] {3, 3}, new int[] {6, 3}, new int[] {4, 3}));
        // Both on the inner edge, walled in below and between: only the empty outer ring joins them.
        assertNotNull("outer ring", join(new int[] {1, 1}, new int[] {12, 1}, new int[] {2, 1}, new int[] {1, 2},
                new int[] {12, 2}));
        // A checkerboard: each diagonal pair needs three turns.
        assertNull("three turns", join(new int[] {3, 3}, new int[] {4, 4}, new int[] {4, 3}, new int[] {3, 4}));
        // (3, 3) is walled in on all four sides, so no line can leave it.
        assertNull("blocked", join(new int[] {3, 3}, new int[] {8, 8}, new int[] {2, 3}, new int[] {4, 3},
                new int[] {3, 2}, new int[] {3, 4}));
    }

    @Test
    public void toDigitsPadsAndKeepsTheLowestDigits() {
        // The digits come most significant first: short numbers gain leading zeros, long ones keep
        // their last digits (1234567 gives 234567), and -5 gives 0 and 5.
        assertArrayEquals(new int[] {0, 0, 1, 2, 3, 4}, MatchGameCanvas.toDigits(1234, 6));
        assertArrayEquals(new int[] {2, 3, 4, 5, 6, 7}, MatchGameCanvas.toDigits(1234567, 6));
        assertArrayEquals(new int[] {0, 5}, MatchGameCanvas.toDigits(-5, 2));
    }

    @Test
    public void wrapTextBreaksBeforeTheWidthAndHoldsTwentyLines() {
        // System face, plain style, small size.
        Font font = Font.getFont(0, 0, 8);
        String text = "当先后点击相同图案的两个方块后，其方块产生连线并消失。";
        String[] lines = MatchGameCanvas.wrapText(text, font, 100);
        // Every line must be narrower than 100, and the lines joined must give back the text
        // unchanged.
        assertTrue(lines.length > 1);
        StringBuilder joined = new StringBuilder();
        for (String line : lines) {
            assertTrue(font.stringWidth(line) < 100);
            joined.append(line);
        }
        assertEquals(text, joined.toString());
        // Squeezed to two characters' width, the text needs more lines than wrapText holds, so it
        // throws ArrayIndexOutOfBoundsException.
        try {
            MatchGameCanvas.wrapText(text, font, 2 * font.charWidth('点'));
            throw new AssertionError("more than 20 lines");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void savesRoundTripThroughSave0AndSave1() throws Exception {
        MatchGameCanvas canvas = Game.canvas;
        Method load = MatchGameCanvas.class.getDeclaredMethod("loadRecords", int.class);
        load.setAccessible(true);
        // Saved values are overwritten and then loaded back; savedLevel, hintsOn and vibrateOn
        // return, but loadRecords(0) leaves musicOn as it was.
        MatchGameCanvas.savedLevel = 7;
        MatchGameCanvas.hintsOn = true;
        MatchGameCanvas.vibrateOn = false;
        MatchGameCanvas.musicOn = true;
        assertTrue(canvas.saveRecords(0));
        MatchGameCanvas.savedLevel = 0;
        MatchGameCanvas.hintsOn = false;
        MatchGameCanvas.vibrateOn = true;
        MatchGameCanvas.musicOn = false;
        assertEquals(true, load.invoke(canvas, 0));
        assertEquals(7, MatchGameCanvas.savedLevel);
        assertTrue(MatchGameCanvas.hintsOn);
        assertFalse(MatchGameCanvas.vibrateOn);
        assertFalse("music comes from the prompt", MatchGameCanvas.musicOn);

        // Before any saveRecords(1), loadRecords(1) reports false.
        assertEquals("no Save_1 yet", false, load.invoke(canvas, 1));
        // Save_1 holds the ten savedLevels entries; filling them with 0, 3, up to 27 and zeroing
        // them before loading shows that each one returns.
        for (int n = 0; n < 10; n++) {
            MatchGameCanvas.savedLevels[n] = n * 3;
        }
        assertTrue(canvas.saveRecords(1));
        int[] saved = MatchGameCanvas.savedLevels.clone();
        java.util.Arrays.fill(MatchGameCanvas.savedLevels, 0);
        assertEquals(true, load.invoke(canvas, 1));
        assertArrayEquals(saved, MatchGameCanvas.savedLevels);
    }
}
