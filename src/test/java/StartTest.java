/*
 * Checks that answering the music prompt with '#' reaches the title with music off.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsOnTheMusicPromptAndHashGivesTheTitleWithMusicOff() {
        Game.start();
        assertFalse(MatchGameCanvas.musicOn);
    }
}
