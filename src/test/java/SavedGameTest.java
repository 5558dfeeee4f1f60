import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class SavedGameTest {
    /** The phone's record stores, with no room left while full is set. */
    static class Storage extends FileRecordStoreManager {
        static boolean full;

        @Override
        public int getSizeAvailable(RecordStoreImpl store) {
            return full ? 0 : super.getSizeAvailable(store);
        }
    }

    /**
     * Job 8: a level change stores the progress; a save that the full storage refuses keeps the
     * last one; after a restart Continue loads it.
     */
    @Test
    public void levelChangeIsSavedAndContinueLoadsItAfterARestart() throws Exception {
        Phone.start();
        Storage storage = new Storage();
        storage.init(MIDletBridge.getMicroEmulator());
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(storage);
        Phone.newGame();
        nextLevel(2);
        Phone.on(() -> {
            assertNotNull(Dev.storeGet(D.FILE_SAVEGAME));
            assertEquals(2, G._iBombCount);
            return null;
        });
        Storage.full = true;
        nextLevel(3);
        Storage.full = false;

        ClassLoader next = Phone.restart();
        assertEquals(true, Phone.get(next, "Man", "bSavePresent"));
        assertEquals(0, Phone.get(next, "Menus", "iDisableBits"));
        Phone.press(next, C.KEY_FIRE);
        Phone.waitFor(() -> Phone.get(next, "Man", "iScene").equals(Man.SC_GAME));
        assertEquals(2, Phone.get(next, "G", "_iLevel"));
        assertEquals(30, Phone.get(next, "G", "iScore"));
        assertEquals(2, Phone.get(next, "G", "_iBombCount"));
    }

    /** Explodes the line that completes the level, then skips its banners until the next figure falls. */
    static void nextLevel(int level) throws Exception {
        Phone.on(() -> G._iExplosionForLevelCount = 19);
        Phone.stones(Phone.on(() -> G._curFigure[0]), 1, 2);
        Phone.press(C.KEY_FIRE);
        Phone.waitFor(() -> G._iLevel == level);
        // the level-complete effect, its banner and the level banner, each skipped by Fire
        Phone.pressUntil(() -> G._iLevelBanner == 0 && G._iLevelCompleted == 0 && G._iLevelCompletedEffect == 0
                && G._curFigure != null && G._colHeight[0] == 0, C.KEY_FIRE);
    }
}
