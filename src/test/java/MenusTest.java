import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MenusTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    static void back() throws Exception {
        Phone.press(C.KEY_SOFTKEY2);
        assertEquals(Man.SC_MENU_MAIN, (int) Phone.on(() -> Man.iScene));
    }

    /** Job 2: the arrows slide through the items, skipping Continue both ways; Fire or soft key 1 chooses. */
    @Test
    public void mainMenuSlidesThroughItemsSkippingContinue() throws Exception {
        assertEquals(1 << Phone.CONTINUE, (int) Phone.on(() -> Menus.iDisableBits));
        Phone.pressUntil(() -> Man.arrMenuData[0][Menus.INDEX_CONTROL_CURRENTITEM] == Phone.NEW_GAME, C.KEY_LEFT);
        Phone.press(C.KEY_RIGHT);
        assertEquals(Phone.DEMO, Phone.item());
        Phone.press(C.KEY_DOWN);
        assertEquals(Phone.HISCORES, Phone.item());
        Phone.press(C.KEY_UP, C.KEY_LEFT);
        assertEquals(Phone.NEW_GAME, Phone.item());
        Phone.press(C.KEY_LEFT);
        assertEquals(Phone.EXIT, Phone.item());
        Phone.press(C.KEY_RIGHT);
        assertEquals(Phone.NEW_GAME, Phone.item());
        Phone.press(C.KEY_RIGHT, C.KEY_RIGHT, C.KEY_SOFTKEY1);
        assertEquals(Man.SC_MENU_HISCORES, (int) Phone.on(() -> Man.iScene));
        back();
        Phone.choose(Phone.ABOUT);
        assertEquals(Man.SC_MENU_ABOUT, (int) Phone.on(() -> Man.iScene));
        back();
    }

    /** Job 11: the ten names and scores, all on the screen; soft key 2 goes back. */
    @Test
    public void hiscoresShowTheTenEntries() throws Exception {
        Phone.choose(Phone.HISCORES);
        Phone.on(() -> {
            assertEquals(Man.SC_MENU_HISCORES, Man.iScene);
            assertEquals(10, Menus.iNumItems);
            assertFalse(Menus.bScrolling);
            return null;
        });
        back();
    }

    /** Job 13: the help text wrapped to the screen's width, with its picture, scrolled by Up and Down. */
    @Test
    public void helpIsWrappedAndScrolls() throws Exception {
        Phone.choose(Phone.HELP);
        int[] breaks = (int[]) Phone.field(Menus.class, "wrap_arrBreaks");
        Phone.on(() -> {
            assertEquals(Man.SC_MENU_HELP, Man.iScene);
            assertTrue(Menus.bScrolling);
            assertEquals(1, Phone.field(Menus.class, "wrap_iPicCount"));
            assertEquals(Dev._TextIndexes[D.T_HELP_TEXT], breaks[0]);
            for (int line = 0; line < Menus.iNumItems; line++) {
                assertTrue(Dev.textWidthTotal(0, Dev._Texts, breaks[line], breaks[line + 1] - 1) <= 220);
                if (line > 0) {
                    // a line starts after a space, a line break or the picture
                    assertTrue(Dev._Texts[breaks[line] - 1] < 0);
                }
            }
            return null;
        });
        Phone.press(C.KEY_DOWN);
        assertEquals(1, (int) Phone.on(() -> Menus.iTopItem));
        Phone.press(C.KEY_UP);
        assertEquals(0, (int) Phone.on(() -> Menus.iTopItem));
        back();
    }

    /** Job 14: the about text; soft key 2 goes back. */
    @Test
    public void aboutShowsItsText() throws Exception {
        Phone.choose(Phone.ABOUT);
        Phone.on(() -> {
            assertEquals(Man.SC_MENU_ABOUT, Man.iScene);
            assertEquals(Dev._TextIndexes[D.T_ABOUT_TEXT], Menus.wrap_iStartIndex);
            assertTrue(Menus.iNumItems > 1);
            return null;
        });
        back();
    }
}
