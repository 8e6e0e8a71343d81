/*
 * Checks that GameScreen persistence round-trips: settings and the ten best scores written by save
 * come back through loadSave, and a store holding an unreadable record is rewritten from the
 * current in-memory values. Both tests share static fields and the record store named all.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {

    @BeforeClass
    public static void emulator() {
        Host.emulator();
    }

    @Test
    public void savedSettingsAndScoresComeBack() throws Exception {
        GameScreen.difficulty = 2;
        GameScreen.highestUnlocked = 7;
        Sprites.muted = true;
        for (int i = 0; i < 10; i++) {
            GameScreen.bestScores[i] = 1000 - i;
        }
        GameScreen.save();
        long[] saved = GameScreen.bestScores.clone();

        GameScreen.difficulty = 0;
        GameScreen.highestUnlocked = 1;
        Sprites.muted = false;
        // A fresh zeroed array means loadSave must refill the field itself for the comparison to
        // pass.
        GameScreen.bestScores = new long[10];
        GameScreen.loadSave();

        assertEquals(2, GameScreen.difficulty);
        assertEquals(7, GameScreen.highestUnlocked);
        assertTrue(Sprites.muted);
        assertArrayEquals(saved, GameScreen.bestScores);
    }

    @Test
    public void brokenStoreIsRewrittenWithCurrentValues() throws Exception {
        // Saving first makes sure the store exists, so deleting it cannot fail whichever test runs
        // first.
        GameScreen.save();
        RecordStore.deleteRecordStore("all");
        RecordStore store = RecordStore.openRecordStore("all", true);
        // Plant a single one-byte record that loadSave cannot read as a full save.
        store.addRecord(new byte[] {1}, 0, 1);
        store.closeRecordStore();
        GameScreen.difficulty = 1;
        GameScreen.highestUnlocked = 3;
        Sprites.muted = false;

        GameScreen.loadSave();

        store = RecordStore.openRecordStore("all", false);
        assertEquals(2, store.getNumRecords());
        store.closeRecordStore();
        // Clear the fields so this load proves the rewritten store holds 1, 3 and unmuted.
        GameScreen.difficulty = 0;
        GameScreen.highestUnlocked = 1;
        GameScreen.loadSave();
        assertEquals(1, GameScreen.difficulty);
        assertEquals(3, GameScreen.highestUnlocked);
        assertFalse(Sprites.muted);
    }
}
