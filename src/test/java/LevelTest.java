/*
 * Drives whole levels through the Game helper and checks the rules through MatchGameCanvas's
 * static fields: level-select moves, the 14 x 16 deal with an empty outer ring, cursor wrap, which
 * picks clear a pair, hint redeals, winning, losing on time, the level menu and pausing on hide.
 * The emulator starts once per JVM, so each test calls Game.start and ends back on the title for
 * the next one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LevelTest {
    /**
     * Counts each kind by using the tile value as an index, so kinds must lie in 0 to 18; every
     * kind from 1 up must occur an even number of times, while kind 0, an empty cell, is not
     * checked.
     */
    static void assertDealtInPairs(int[][] board) {
        int[] kinds = new int[19];
        for (int[] column : board) {
            for (int tile : column) {
                kinds[tile]++;
            }
        }
        for (int kind = 1; kind < kinds.length; kind++) {
            assertEquals("kind " + kind, 0, kinds[kind] % 2);
        }
    }

    @Test
    public void levelSelectMovesWrapsGoesBackAndDeals() {
        Game.start();
        Game.choose(1);
        Game.waitFor("the level select", () -> MatchGameCanvas.screenState == 2);
        while (MatchGameCanvas.levelIndex != 0) {
            Game.key(Game.RIGHT);
        }
        // Each pair is a key and the icon expected after it: LEFT from 0 wraps to 9, and UP and
        // DOWN shift by five with wrap (0 to 5, 2 to 7), as on two rows of five.
        int[][] moves = {{Game.LEFT, 9}, {Game.RIGHT, 0}, {Game.UP, 5}, {Game.DOWN, 0},
            {Game.RIGHT, 1}, {Game.RIGHT, 2}, {Game.UP, 7}, {Game.DOWN, 2}, {Game.LEFT, 1}, {Game.LEFT, 0}};
        for (int[] move : moves) {
            Game.key(move[0]);
            assertEquals(move[1], MatchGameCanvas.levelIndex);
        }
        // '#' leaves the level select for the title with the first item selected.
        Game.key(Game.HASH);
        assertEquals(0, MatchGameCanvas.screenState);
        assertEquals(1, MatchGameCanvas.menuSelection);

        Game.play(0);
        int[][] board = MatchGameCanvas.board;
        assertEquals(14, board.length);
        assertEquals(16, board[0].length);
        // 84 pairs fill 168 cells, which is exactly the 12 x 14 interior: 14 x 16 = 224 minus the
        // 56 cells of the ring.
        assertEquals(84, MatchGameCanvas.pairsRemaining);
        assertEquals(168, Game.occupied());
        // The ring stays empty: top and bottom rows here, first and last columns below.
        for (int col = 0; col < 14; col++) {
            assertEquals(0, board[col][0] + board[col][15]);
        }
        for (int row = 0; row < 16; row++) {
            assertEquals(0, board[0][row] + board[13][row]);
        }
        assertDealtInPairs(board);
        Game.quit();
    }

    @Test
    public void playingMovesTheCursorAndRemovesOnlyJoinablePairs() {
        Game.start();
        Game.play(0);
        Game.waitPlaying();
        int[] cursor = MatchGameCanvas.cursorCell;
        // A held key repeats moves, and the cursor wraps inside the interior: left past column 1
        // to 12, up past row 1 to 14, then right and down wrap back to 1.
        Game.hold(Game.LEFT, "the cursor to wrap left", () -> cursor[0] == 12);
        Game.hold(Game.UP, "the cursor to wrap up", () -> cursor[1] == 14);
        Game.hold(Game.RIGHT, "the cursor to wrap right", () -> cursor[0] == 1);
        Game.hold(Game.DOWN, "the cursor to wrap down", () -> cursor[1] == 1);

        // A joinable pair of 1, a pair of 4 that needs three turns, and 5 beside them.
        Game.deal(new int[] {2, 2, 1}, new int[] {2, 4, 1}, new int[] {9, 9, 4}, new int[] {10, 10, 4},
                new int[] {10, 9, 5}, new int[] {9, 10, 5});
        int[] state = MatchGameCanvas.selectionState;
        Game.pick(3, 3);
        assertEquals("an empty cell is not picked", 0, state[0]);
        // Each row holds two picks that must not clear: the same cell twice, kinds 1 and 5, and
        // the boxed-in 4s; the first pick sets selectionState[0] to 1 and the refused second
        // resets it to 0.
        int[][] dropped = {{2, 2, 2, 2}, {2, 2, 10, 9}, {9, 9, 10, 10}};
        for (int[] picks : dropped) {
            Game.pick(picks[0], picks[1]);
            assertEquals(1, state[0]);
            Game.pick(picks[2], picks[3]);
            assertEquals(0, state[0]);
        }
        int score = MatchGameCanvas.totalScore;
        // A joinable pair sets the state to 2; once it clears, the score rises by 10 and 2 of the
        // 3 dealt pairs remain.
        Game.pick(2, 2);
        Game.pick(2, 4);
        assertEquals(2, state[0]);
        Game.waitFor("the pair to clear", () -> MatchGameCanvas.totalScore == score + 10);
        assertEquals(0, MatchGameCanvas.board[2][2] + MatchGameCanvas.board[2][4]);
        assertEquals(2, MatchGameCanvas.pairsRemaining);
        Game.quit();
    }

    @Test
    public void starSpendsAHintOnARedealOfTheSameCells() {
        Game.start();
        Game.play(0);
        Game.waitPlaying();
        // Hints start at 3, and each '*' spends one: the same cells stay filled, only the kinds
        // are shuffled, still in pairs.
        for (int hints = 2; hints >= 0; hints--) {
            // Columns are copied so the snapshot holds even if the redeal writes into the same
            // arrays.
            int[][] before = new int[14][];
            for (int col = 0; col < 14; col++) {
                before[col] = MatchGameCanvas.board[col].clone();
            }
            Game.key(Game.STAR);
            assertEquals(hints, MatchGameCanvas.hintCount);
            Game.waitFor("the redeal", () -> MatchGameCanvas.redealing && MatchGameCanvas.animPhase < 6);
            for (int col = 0; col < 14; col++) {
                for (int row = 0; row < 16; row++) {
                    assertEquals(before[col][row] == 0, MatchGameCanvas.board[col][row] == 0);
                }
            }
            assertDealtInPairs(MatchGameCanvas.board);
            Game.waitFor("the wipe", () -> !MatchGameCanvas.redealing);
        }
        // With no hints left, '*' neither lowers the count nor starts a redeal.
        Game.key(Game.STAR);
        assertEquals(0, MatchGameCanvas.hintCount);
        assertFalse(MatchGameCanvas.redealing);
        Game.quit();
    }

    @Test
    public void winningGoesOnToTheNextLevelOrBackToTheTitle() {
        Game.start();
        Game.play(0);
        Game.waitPlaying();
        assertEquals(1, MatchGameCanvas.levelNumber);
        Game.win();
        // After a win, '*' goes on to level 2 and closes the result.
        Game.key(Game.STAR);
        assertEquals(2, MatchGameCanvas.levelNumber);
        assertFalse(MatchGameCanvas.showResult);

        Game.waitFor("the next level", () -> !MatchGameCanvas.loadingScreen);
        Game.waitPlaying();
        Game.win();
        assertTrue(MatchGameCanvas.totalScore > 0);
        // After a win, '#' returns to the title and resets both scores to 0.
        Game.key(Game.HASH);
        Game.waitFor("the title", () -> MatchGameCanvas.screenMode == 0 && !MatchGameCanvas.loadingScreen);
        assertEquals(0, MatchGameCanvas.totalScore);
        assertEquals(0, MatchGameCanvas.levelScore);

        Game.play(0);
        Game.waitPlaying();
        // At level 25, '*' after a win returns to the title (screenMode 0) and does not go on to a
        // further level.
        MatchGameCanvas.levelNumber = 25;
        Game.win();
        Game.key(Game.STAR);
        assertEquals(0, MatchGameCanvas.screenMode);
        Game.waitFor("the title", () -> !MatchGameCanvas.loadingScreen && MatchGameCanvas.screenState == 0);
    }

    @Test
    public void losingOnTimeAndStarRestartsTheLevel() {
        Game.start();
        Game.play(0);
        Game.waitPlaying();
        // Six short of the limit, the clock runs out within a few ticks and the lost result shows.
        MatchGameCanvas.timeElapsed = MatchGameCanvas.timeLimit - 6;
        Game.waitFor("the lost result", () -> MatchGameCanvas.showResult && !MatchGameCanvas.won);
        int level = MatchGameCanvas.levelNumber;
        // '*' after a loss replays the same level with the clock at 0 and all 84 pairs dealt
        // again.
        Game.key(Game.STAR);
        assertFalse(MatchGameCanvas.showResult);
        assertEquals(0, MatchGameCanvas.timeElapsed);
        assertEquals(level, MatchGameCanvas.levelNumber);
        assertEquals(84, MatchGameCanvas.pairsRemaining);
        Game.waitFor("the level", () -> !MatchGameCanvas.loadingScreen);
        Game.quit();
    }

    @Test
    public void levelMenuContinuesSavesSetsMusicAndQuits() throws Exception {
        Game.start();
        Game.play(0);
        Game.waitPlaying();
        // Each '#' opens the level menu on its first item, continue, so DOWN counts from there.
        Game.key(Game.HASH);
        assertTrue(MatchGameCanvas.showLevelMenu);
        Game.key(Game.SELECT);
        assertFalse("continue", MatchGameCanvas.showLevelMenu);

        Game.key(Game.HASH);
        Game.key(Game.DOWN);
        Game.key(Game.SELECT);
        assertFalse("saved", MatchGameCanvas.showLevelMenu);
        // The record's first big-endian int is the current level number.
        byte[] save = RecordStore.openRecordStore("Save_1", false).getRecord(1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(save));
        assertEquals(MatchGameCanvas.levelNumber, in.readInt());

        // Two DOWNs reach options, where each SELECT flips music and '#' returns to the level
        // menu.
        Game.key(Game.HASH);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.SELECT);
        assertTrue(MatchGameCanvas.showOptions);
        boolean music = MatchGameCanvas.musicOn;
        Game.key(Game.SELECT);
        assertEquals(!music, MatchGameCanvas.musicOn);
        Game.key(Game.SELECT);
        assertEquals(music, MatchGameCanvas.musicOn);
        Game.key(Game.HASH);
        assertTrue(MatchGameCanvas.showLevelMenu);
        assertFalse(MatchGameCanvas.showOptions);
        Game.quit();
    }

    @Test
    public void hidingTheCanvasPausesTheLevelAndAKeyResumes() {
        Game.start();
        Game.play(0);
        Game.waitPlaying();
        // hideNotify pauses the level; the paused frame draws 按任意键继续, and any key, here RIGHT,
        // resumes.
        Game.canvas.hideNotify();
        assertTrue(MatchGameCanvas.paused);
        Game.waitFor("the paused frame", () -> Game.texts().contains("按任意键继续"));
        Game.key(Game.RIGHT);
        assertFalse(MatchGameCanvas.paused);
        Game.quit();
    }
}
