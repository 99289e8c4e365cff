/*
 * Plays level 0 and checks every image set the level draws: each of the five arrays is non-empty
 * with no null entry, there are at least 39 item pictures, and the big map is loaded.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ImagesTest {
    @Test
    public void levelZeroLoadsEveryImageSetItDraws() {
        Game.start();
        Game.play(0);
        assertTrue(MatchGameCanvas.itemImages.length >= 39);
        Image[][] sets = {MatchGameCanvas.itemImages, MatchGameCanvas.cursorImages,
            MatchGameCanvas.tileOverlayImages, MatchGameCanvas.effectImages, MatchGameCanvas.timeBarImages};
        for (Image[] set : sets) {
            assertTrue(set.length > 0);
            for (Image image : set) {
                assertNotNull(image);
            }
        }
        assertNotNull(MatchGameCanvas.bigMapImage);
    }
}
