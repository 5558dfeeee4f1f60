import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class DemoTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** Starts a game with a mark on its board, leaves it, and starts the demo. */
    static byte[] leaveGameForDemo() throws Exception {
        Phone.newGame();
        Phone.stones(3, 4);
        byte[] figure = Phone.on(() -> G._curFigure);
        Phone.press(C.KEY_SOFTKEY2);
        Phone.choose(Phone.DEMO);
        Phone.on(() -> {
            assertEquals(Man.SC_GAME, Man.iScene);
            assertTrue(G._iDemo != 0);
            assertArrayEquals(G.firstDemo, G._curFigure);
            return null;
        });
        return figure;
    }

    /** Continue after the demo brings back the game that was in progress, paused. */
    static void continueGame(byte[] figure) throws Exception {
        assertEquals(0, (int) Phone.on(() -> Menus.iDisableBits));
        Phone.choose(Phone.CONTINUE);
        Phone.waitFor(() -> Man.iScene == Man.SC_GAME);
        Phone.on(() -> {
            assertEquals(0, G._iDemo);
            assertTrue(G.bPaused);
            assertSame(figure, G._curFigure);
            assertEquals(3, G._cells[4][0]);
            assertEquals(1, G._colHeight[4]);
            return null;
        });
    }

    /** Job 15: the scripted game plays itself, bomb and hammer included, and returns to the menu. */
    @Test
    public void demoPlaysItsScriptAndReturnsToTheMenu() throws Exception {
        byte[] figure = leaveGameForDemo();
        Phone.waitFor(() -> G._iBallMove > G.BALL_DOWN_POINT, 60000);
        Phone.waitFor(() -> G._bHummerAction, 30000);
        Phone.waitFor(() -> Man.iScene == Man.SC_MENU_MAIN, 30000);
        assertTrue(Phone.on(() -> G.iScore) > 0);
        continueGame(figure);
    }

    /** Job 15: soft key 2 leaves the demo. */
    @Test
    public void softKeyTwoLeavesTheDemo() throws Exception {
        byte[] figure = leaveGameForDemo();
        Phone.press(C.KEY_SOFTKEY2);
        assertEquals(Man.SC_MENU_MAIN, (int) Phone.on(() -> Man.iScene));
        continueGame(figure);
    }
}
