/*
 * Exits from the title the way a player would, then checks that the MIDlet has ended and that
 * exiting wrote Save_0 as a 20-byte record.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitSavesTheSettingsThenEndsTheMidlet() throws Exception {
        Game.start();
        // LEFT from the first of the five title items wraps round to the fifth.
        Game.key(Game.LEFT);
        Game.waitFor("退出游戏", () -> MatchGameCanvas.menuSelection == 5);
        Game.key(Game.SELECT);
        Game.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Diamonds.instance) == null);
        // savedLevel, music, hints, the extra option and vibrate, as five ints.
        assertEquals(20, RecordStore.openRecordStore("Save_0", false).getRecord(1).length);
    }
}
