import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit saves the settings in "RescuePrefs", and the next start reads them back (J15). */
public class PrefsTest {
    Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void exitSavesTheSettingsAndTheNextStartReadsThemBack() throws Exception {
        // a record store in files, under the tests' own user.home, so that it outlives the MIDlet
        phone = Phone.start("--rms", "file");
        RockGameCanvas game = phone.game;
        phone.toMenu();
        // Sound goes off and vibration on, the reverse of the defaults.
        phone.select(1);
        phone.select(2);
        game.bestTimes = new int[] {345, 125, 78};
        // Item 5 exits, which saves the settings.
        phone.select(5);
        phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        game.gameThread = null;  // the host ends only the threads of the classes its own loader loaded

        // false: opening fails rather than making the store, so this also checks Exit created it.
        RecordStore prefs = RecordStore.openRecordStore("RescuePrefs", false);
        assertEquals(1, prefs.getNumRecords());
        assertArrayEquals(new byte[] {0, 1, 34, 5, 12, 5, 7, 8}, prefs.getRecord(1));
        prefs.closeRecordStore();

        phone = Phone.start("--rms", "file");
        // A new canvas, so the values below come from the store.
        assertNotSame(game, phone.game);
        assertFalse(phone.game.soundOn);
        assertTrue(phone.game.vibrateOn);
        assertArrayEquals(new int[] {345, 125, 78}, phone.game.bestTimes);
    }
}
