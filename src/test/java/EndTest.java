import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class EndTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** Ends a game with the given score, as LAC_GAMEOVER does after the tower's spin. */
    static void gameOver(int score) throws Exception {
        Phone.on(() -> {
            G.iScore = score;
            Man.iNextScene = Man.LAC_GAMEOVER;
            return null;
        });
        Phone.waitFor(() -> Man.iNextScene == 0 && Man.iLongAction == 0);
    }

    /** Sets the hiscore table: entry i scores first - step * i, and its name is glyph i. */
    static void table(int first, int step) throws Exception {
        Phone.on(() -> {
            for (int i = 0; i < Skin.HISC_COUNT; i++) {
                Menus.hisc_arrScore[i] = first - step * i;
                Menus.hisc_arrName[i][0] = (byte) i;
                Menus.hisc_arrLength[i] = 1;
            }
            return null;
        });
    }

    /** Job 9: a column that reaches the top ends the game; the tower spins, then the hiscore table. */
    @Test
    public void fullColumnEndsTheGame() throws Exception {
        Phone.newGame();
        Phone.on(() -> {
            Dev.storeSet(D.FILE_SAVEGAME, new ByteArrayOutputStream());
            for (int row = 0; row < G.ROW_COUNT - G.FIG_SIZE; row++) {
                G._cells[0][row] = G.BOXTYPE_NONE;
            }
            G._colHeight[0] = (byte) (G.ROW_COUNT - G.FIG_SIZE);
            return null;
        });
        Phone.press(C.KEY_FIRE);
        Phone.waitFor(() -> G._bEndGame);
        assertNull(Phone.on(() -> Dev.storeGet(D.FILE_SAVEGAME)));
        int angle = Phone.on(() -> G._rotAround);
        Phone.waitFor(() -> G._rotAround != angle);
        Phone.waitFor(() -> Man.iScene == Man.SC_MENU_HISCORES);
        assertEquals(false, Phone.on(() -> G.bGameInProgress));
        Phone.press(C.KEY_SOFTKEY2);
    }

    /** Job 10: a score above the last hiscore asks for a name, which goes into the table. */
    @Test
    public void nameEntryAddsEraseAndPutsTheScoreInTheTable() throws Exception {
        table(0, 0);
        gameOver(500);
        assertEquals(Man.SC_ENTER, (int) Phone.on(() -> Man.iScene));
        Phone.press(C.KEY_RIGHT, C.KEY_FIRE, C.KEY_FIRE, C.KEY_FIRE, C.KEY_SOFTKEY1);
        assertEquals(2, (int) Phone.on(() -> Menus.enter_iLength));
        Phone.pressUntil(() -> Menus.iTopItem == Menus.iNumItems, C.KEY_DOWN);
        Phone.press(C.KEY_FIRE);
        assertEquals(1, (int) Phone.on(() -> Menus.enter_iLength));
        Phone.press(C.KEY_SOFTKEY2);
        Phone.on(() -> {
            assertEquals(Man.SC_MENU_HISCORES, Man.iScene);
            assertEquals(500, Menus.hisc_arrScore[0]);
            assertEquals(1, Menus.hisc_arrLength[0]);
            assertEquals(Dev._Texts[Dev._TextIndexes[D.T_ABC] + 1], Menus.hisc_arrName[0][0]);
            assertNotNull(Dev.storeGet(D.FILE_SETTINGS));
            return null;
        });
        Phone.press(C.KEY_SOFTKEY2);
    }

    /** A new score goes below the older equal ones, and the last entry drops out. */
    @Test
    public void newScoreIsInsertedBelowEqualScores() throws Exception {
        table(1000, 100);
        gameOver(700);
        Phone.press(C.KEY_SOFTKEY2);
        Phone.on(() -> {
            int[] expected = {1000, 900, 800, 700, 700, 600, 500, 400, 300, 200};
            for (int i = 0; i < Skin.HISC_COUNT; i++) {
                assertEquals(expected[i], Menus.hisc_arrScore[i]);
            }
            assertEquals(3, Menus.hisc_arrName[3][0]);
            assertEquals(Menus.enter_iLength, Menus.hisc_arrLength[4]);
            assertEquals(8, Menus.hisc_arrName[9][0]);
            return null;
        });
        Phone.press(C.KEY_SOFTKEY2);
    }

    /** The name stays within 120 px: a character that passes it is taken back. */
    @Test
    public void nameStaysWithin120Pixels() throws Exception {
        gameOver(Integer.MAX_VALUE);
        Phone.press(C.KEY_DOWN, C.KEY_DOWN);
        for (int i = 0; i < Menus.ENTER_MAXLENGTH; i++) {
            Phone.press(C.KEY_FIRE);
        }
        Phone.on(() -> {
            int width = Dev.textWidthTotal(0, Menus.enter_arrText, 0, Menus.enter_iLength);
            assertTrue(width <= 120);
            assertTrue(width + Dev.charWidthAdvance(0, Menus.enter_arrText[0]) > 120);
            return null;
        });
        Phone.press(C.KEY_SOFTKEY2, C.KEY_SOFTKEY2);
    }
}
