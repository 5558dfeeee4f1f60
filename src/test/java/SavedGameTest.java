import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class SavedGameTest {
    /** Job 8: a level change stores the progress; after a restart Continue loads it. */
    @Test
    public void levelChangeIsSavedAndContinueLoadsItAfterARestart() throws Exception {
        Phone.start();
        Phone.newGame();
        // the explosion still needed for level 2
        Phone.on(() -> G._iExplosionForLevelCount = 19);
        Phone.stones(Phone.on(() -> G._curFigure[0]), 1, 2);
        Phone.press(C.KEY_FIRE);
        Phone.waitFor(() -> G._iLevel == 2);
        Phone.on(() -> {
            assertNotNull(Dev.storeGet(D.FILE_SAVEGAME));
            assertEquals(2, G._iBombCount);
            return null;
        });
        // the level-complete effect, its banner and the level banner, each skipped by Fire
        Phone.pressUntil(() -> G._iLevelBanner == 0 && G._iLevelCompleted == 0 && G._iLevelCompletedEffect == 0
                && G._curFigure != null && G._colHeight[0] == 0, C.KEY_FIRE);

        ClassLoader next = Phone.restart();
        assertEquals(true, Phone.get(next, "Man", "bSavePresent"));
        assertEquals(0, Phone.get(next, "Menus", "iDisableBits"));
        Phone.press(next, C.KEY_FIRE);
        Phone.waitFor(() -> Phone.get(next, "Man", "iScene").equals(Man.SC_GAME));
        assertEquals(2, Phone.get(next, "G", "_iLevel"));
        assertEquals(30, Phone.get(next, "G", "iScore"));
        assertEquals(2, Phone.get(next, "G", "_iBombCount"));
    }
}
