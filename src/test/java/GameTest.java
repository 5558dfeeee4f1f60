import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class GameTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * Job 3: a new game at level 1, with the skill and preview of the settings, drops the saved game;
     * its first figures have the first three stone types, whatever level the last game reached.
     */
    @Test
    public void newGameTakesTheSettingsAndDropsTheSavedGame() throws Exception {
        Phone.on(() -> {
            Man.iSkill = 2;
            Man.bNextFigure = false;
            Dev.storeSet(D.FILE_SAVEGAME, new ByteArrayOutputStream());
            G._iBoxTypeCount = G.STONE_TYPE_COUNT;
            G._iForNextLevelCount = 2;
            return null;
        });
        Phone.newGame();
        Phone.on(() -> {
            assertEquals(1, G._iLevel);
            assertEquals(2, G.iSkill);
            assertFalse(G.bNextFigure);
            assertEquals(0, G.iScore);
            assertNotNull(G._curFigure);
            assertNull(Dev.storeGet(D.FILE_SAVEGAME));
            for (int i = 0; i < G.FIG_SIZE; i++) {
                assertTrue(G._curFigure[i] < G.START_BOX_COUNT && G._nextFigure[i] < G.START_BOX_COUNT);
            }
            return null;
        });
        int row = Phone.on(() -> G._iCurRow);
        Phone.waitFor(() -> G._iCurRow < row);
        // skill 2: one row per 500 ms
        assertTrue(Phone.on(() -> G._lNextStepTime - G._lGameTime <= 500));
        Phone.on(() -> Man.iSkill = 1);
    }

    /** Job 4: the figure falls, turns with the tower, cycles its stones, drops, and a line scores. */
    @Test
    public void figureFallsTurnsCyclesDropsAndALineExplodes() throws Exception {
        Phone.newGame();
        int row = Phone.on(() -> G._iCurRow);
        Phone.waitFor(() -> G._iCurRow < row);
        Phone.pressUntil(() -> G._iCurCol == 1, C.KEY_RIGHT);
        Phone.pressUntil(() -> G._iCurCol == 0, C.KEY_LEFT);
        byte[] figure = Phone.on(() -> G._curFigure.clone());
        Phone.pressUntil(() -> !Arrays.equals(G._curFigure, figure), C.KEY_UP);
        assertArrayEquals(new byte[] {figure[1], figure[2], figure[0]}, Phone.on(() -> G._curFigure));

        Phone.stones(figure[1], 1, 2);
        Phone.press(C.KEY_FIRE);
        Phone.waitFor(() -> G.iScore == 30);
        Phone.waitFor(() -> G._colHeight[1] == 0 && G._colHeight[2] == 0 && G._curFigure != null);
        Phone.on(() -> {
            assertEquals(2, G._colHeight[0]);
            assertEquals(1, G._iExplosionForLevelCount);
            return null;
        });
    }

    /** Job 4: a hammer figure eats the column it lands on. */
    @Test
    public void hammerEatsItsColumn() throws Exception {
        Phone.newGame();
        Phone.stones(G.BOXTYPE_NONE, 0, 0, 0);
        Phone.on(() -> {
            G._curFigure = G.hummerFigure.clone();
            G.updateFallingFigureTextures();
            return null;
        });
        Phone.press(C.KEY_FIRE);
        Phone.waitFor(() -> G._colHeight[0] == 0 && G._curFigure != null);
        assertFalse(Phone.on(() -> G._bHummerAction));
    }

    /** Job 5: key 1 throws a bomb, which blows up the bottom row; the last bomb leaves none. */
    @Test
    public void bombBlowsUpTheRowItReaches() throws Exception {
        Phone.newGame();
        Phone.stones(0, 5);
        Phone.stones(1, 5);
        assertEquals(1, (int) Phone.on(() -> G._iBombCount));
        Phone.press(C.KEY_ONE);
        assertEquals(-1, (int) Phone.on(() -> G._iBombCount));
        Phone.waitFor(() -> G._colHeight[5] == 1 && G._iExplosureLoopAction == 0);
        assertEquals(1, (int) Phone.on(() -> G._cells[5][0] & 0xff));
    }

    /** Fire stops a falling bomb at its height, and the row there goes instead of the bottom one. */
    @Test
    public void fireStopsTheBombAtItsHeight() throws Exception {
        Phone.newGame();
        for (int type = 0; type < 6; type++) {
            Phone.stones(type % 3, 5);
        }
        Phone.press(C.KEY_ONE);
        // over row 5, about half way down
        Phone.waitFor(() -> G._iBallMove < (G.BALL_UP_POINT + G.BALL_DOWN_POINT) / 2);
        Phone.press(C.KEY_FIRE);
        Phone.waitFor(() -> G._colHeight[5] == 5 && G._iExplosureLoopAction == 0);
        assertEquals(0, (int) Phone.on(() -> G._cells[5][0] & 0xff));
    }

    /** Job 6: soft key 1 pauses and resumes; paused, Left and Right turn the view; a call pauses. */
    @Test
    public void softKeyOnePausesAndACallPauses() throws Exception {
        Phone.newGame();
        Phone.press(C.KEY_SOFTKEY1);
        assertTrue(Phone.on(() -> G.bPaused));
        long time = Phone.on(() -> G._lGameTime);
        Phone.press(C.KEY_LEFT);
        Phone.on(() -> {
            assertEquals(G.ROT_WHEN_PAUSED_INCREMENT, G.iPauseRot);
            assertEquals(time, G._lGameTime);
            return null;
        });
        Phone.press(C.KEY_SOFTKEY1);
        assertFalse(Phone.on(() -> G.bPaused));
        Phone.on(() -> {
            C.instance.hideNotify();
            return null;
        });
        assertTrue(Phone.on(() -> G.bPaused));
        Phone.press(C.KEY_SOFTKEY1);
    }

    /** Job 7: soft key 2 leaves to the menu, where Continue resumes the same game, paused. */
    @Test
    public void leaveAndContinueResumesTheGamePaused() throws Exception {
        Phone.newGame();
        Phone.stones(3, 4);
        byte[] figure = Phone.on(() -> G._curFigure);
        Phone.press(C.KEY_SOFTKEY2);
        Phone.on(() -> {
            assertEquals(Man.SC_MENU_MAIN, Man.iScene);
            assertEquals(0, Menus.iDisableBits);
            return null;
        });
        assertEquals(Phone.CONTINUE, Phone.item());
        Phone.press(C.KEY_FIRE);
        Phone.waitFor(() -> Man.iScene == Man.SC_GAME);
        Phone.on(() -> {
            assertTrue(G.bPaused);
            assertEquals(figure, G._curFigure);
            assertEquals(3, G._cells[4][0]);
            return null;
        });
        Phone.press(C.KEY_SOFTKEY1);
        assertFalse(Phone.on(() -> G.bPaused));
    }
}
