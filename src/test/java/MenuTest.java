/*
 * Walks the title menu and the screens it opens, reading MatchGameCanvas's static fields and the
 * strings one paint draws. The five title items wrap both ways, and '#' from a screen returns the
 * title to that screen's position, which menuOrder maps to an item id that can differ from the
 * position. Also covers loading with and without a save, the music toggle in settings and help
 * scrolling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MenuTest {
    /**
     * The selection is the 1-based position on the title, not the item id from menuOrder.
     */
    static void waitTitle(int selection) {
        Game.waitFor("the title on item " + selection, () -> MatchGameCanvas.screenState == 0
                && MatchGameCanvas.menuSelection == selection);
    }

    @Test
    public void titleCyclesItsFiveItemsAndOpensEachScreen() {
        Game.start();
        Game.choose(1);
        Game.waitFor("the level select", () -> MatchGameCanvas.screenState == 2);
        Game.key(Game.HASH);
        waitTitle(1);
        assertTrue(Game.texts().contains("开始游戏"));
        Game.key(Game.LEFT);
        waitTitle(5);
        assertTrue(Game.texts().contains("退出游戏"));
        Game.key(Game.RIGHT);
        waitTitle(1);
        // Starting from the first position, each RIGHT paints the next label, and after the fifth
        // it wraps back to the first.
        String[] labels = {"读取游戏", "游戏设置", "帮助关于", "退出游戏", "开始游戏"};
        for (String label : labels) {
            Game.key(Game.RIGHT);
            Game.waitFor(label, () -> Game.texts().contains(label));
        }
        // Rows are {item id, screenState it opens, title position on return}: load opens 3 and
        // returns to 2, settings opens 4 and returns to 3, help opens 5 and returns to 4.
        int[][] screens = {{2, 3, 2}, {4, 4, 3}, {3, 5, 4}};
        for (int[] screen : screens) {
            Game.choose(screen[0]);
            Game.waitFor("screen " + screen[1], () -> MatchGameCanvas.screenState == screen[1]);
            Game.key(Game.HASH);
            waitTitle(screen[2]);
        }
    }

    @Test
    public void loadGameResumesTheSavedLevelOrSaysThereIsNoSave() throws Exception {
        Game.start();
        Game.choose(2);
        Game.waitFor("the load screen", () -> MatchGameCanvas.screenState == 3);
        // With no save the screen shows 无可读存档, and SELECT returns to the load item.
        assertTrue(Game.texts().contains("无可读存档"));
        Game.key(Game.SELECT);
        waitTitle(2);

        Game.play(0);
        Game.waitPlaying();
        Game.win();
        Game.key(Game.STAR);
        Game.waitFor("level 2", () -> !MatchGameCanvas.loadingScreen);
        // One DOWN in the level menu saves level 2 into Save_1 before quitting.
        Game.key(Game.HASH);
        Game.key(Game.DOWN);
        Game.key(Game.SELECT);
        Game.quit();
        // As after a new start: only Save_1 holds the level.
        Arrays.fill(MatchGameCanvas.savedLevels, 0);
        Game.choose(2);
        // With a save, the first SELECT opens the level select (state 2) and the second loads
        // level 2.
        Game.waitFor("the load screen", () -> Game.texts().contains("按任意键继续"));
        Game.key(Game.SELECT);
        assertEquals(2, MatchGameCanvas.screenState);
        Game.key(Game.SELECT);
        assertEquals(2, MatchGameCanvas.levelNumber);
        Game.waitFor("the level", () -> !MatchGameCanvas.loadingScreen);
        Game.quit();
    }

    @Test
    public void settingsToggleMusicAndGoBackToTheirItem() {
        Game.start();
        Game.choose(4);
        Game.waitFor("the settings", () -> MatchGameCanvas.screenState == 4);
        boolean music = MatchGameCanvas.musicOn;
        // SELECT and LEFT each flip music, so two flips restore it.
        Game.key(Game.SELECT);
        assertEquals(!music, MatchGameCanvas.musicOn);
        Game.key(Game.LEFT);
        assertEquals(music, MatchGameCanvas.musicOn);
        Game.key(Game.HASH);
        waitTitle(3);
        assertEquals(4, MatchGameCanvas.menuOrder[MatchGameCanvas.menuSelection - 1]);
    }

    @Test
    public void helpShowsItsLinesAndScrollsOnlyWhileTheyDoNotFit() {
        Game.start();
        Game.choose(3);
        Game.waitFor("the help", () -> MatchGameCanvas.screenState == 5);
        assertTrue(Game.texts().containsAll(Arrays.asList(MatchGameCanvas.infoLines)));
        assertTrue(MatchGameCanvas.infoLines[0].startsWith("当先后点击"));
        // The help text fits the screen: holding up does not scroll it.
        Game.canvas.keyPressed(Game.UP);
        // frameTick moving by more than 3 either way shows that frames passed while UP was held.
        int ticks = MatchGameCanvas.frameTick;
        Game.waitFor("some frames", () -> Math.abs(MatchGameCanvas.frameTick - ticks) > 3);
        assertEquals(0, MatchGameCanvas.infoScrollOffset);
        Game.canvas.keyReleased(Game.UP);

        // Thirteen lines of 22 pixels overflow by 31, and each step moves 4: 8 steps up.
        String[] lines = MatchGameCanvas.infoLines;
        MatchGameCanvas.infoLines = new String[13];
        Arrays.fill(MatchGameCanvas.infoLines, "行");
        Game.hold(Game.UP, "the scroll to stop", () -> MatchGameCanvas.infoScrollOffset == -8);
        // At -8 the scroll stops, even with UP held again.
        Game.canvas.keyPressed(Game.UP);
        int held = MatchGameCanvas.frameTick;
        Game.waitFor("some frames", () -> Math.abs(MatchGameCanvas.frameTick - held) > 3);
        assertEquals(-8, MatchGameCanvas.infoScrollOffset);
        Game.canvas.keyReleased(Game.UP);
        assertEquals(0, MatchGameCanvas.scrollDirection);
        Game.hold(Game.DOWN, "the scroll back", () -> MatchGameCanvas.infoScrollOffset == 0);
        MatchGameCanvas.infoLines = lines;
        Game.key(Game.HASH);
        waitTitle(4);
    }
}
