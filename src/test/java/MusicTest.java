import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Follows musicPlayer with music turned on in settings: the title, a level, the won result, the
 * next level, the lost result and the title again each start a new player, and turning music off
 * again leaves no player.
 */
public class MusicTest {
    static Player track;

    /**
     * Waits for a player other than the last one to be started.
     */
    static void waitNewTrack(String screen) {
        // Only a different Player object in the STARTED state counts, so a restarted old player
        // does not end the wait.
        Player last = track;
        Game.waitFor("the " + screen + " track", () -> MatchGameCanvas.musicPlayer != null
                && MatchGameCanvas.musicPlayer != last
                && MatchGameCanvas.musicPlayer.getState() == Player.STARTED);
        track = MatchGameCanvas.musicPlayer;
    }

    @Test
    public void eachScreenStartsItsTrackAndMusicOffClosesThePlayer() {
        Game.start();
        // The prompt left music off, so the title has no player yet.
        assertNull(MatchGameCanvas.musicPlayer);
        Game.choose(4);
        Game.waitFor("the settings", () -> MatchGameCanvas.screenState == 4);
        Game.key(Game.SELECT);
        Game.key(Game.HASH);
        waitNewTrack("title");
        Game.play(0);
        Game.waitPlaying();
        waitNewTrack("level");
        Game.win();
        waitNewTrack("won");
        Game.key(Game.STAR);
        Game.waitFor("the next level", () -> !MatchGameCanvas.loadingScreen);
        Game.waitPlaying();
        waitNewTrack("level");
        MatchGameCanvas.timeElapsed = MatchGameCanvas.timeLimit - 6;
        waitNewTrack("lost");
        Game.key(Game.HASH);
        waitNewTrack("title");
        Game.choose(4);
        Game.waitFor("the settings", () -> MatchGameCanvas.screenState == 4);
        Game.key(Game.SELECT);
        Game.waitFor("the player to close", () -> MatchGameCanvas.musicPlayer == null);
    }
}
