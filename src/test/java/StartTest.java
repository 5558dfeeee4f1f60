/*
 * Checks that the game starts up and loads its resources. The first test times Phone.start against
 * Load.LOGO_TIME, then checks the canvas, the main menu scene and that each loaded table and image
 * is present with the size its constants require. The second starts twice, reading whole and byte
 * by byte, and compares the two loaders' results.
 */
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StartTest {
    /**
     * These are the image ids both tests expect to be loaded, and ids not listed are not checked.
     */
    static final int[] IMAGES = {1, 2, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17};

    /** Job 1: M shows C full screen, Load.doLoad reads every file, and the main menu opens. */
    @Test
    public void startsThroughTheLogosToTheMainMenu() throws Exception {
        long start = System.currentTimeMillis();
        Phone.start();
        // Start must last at least the logo time, so the logos were not skipped.
        assertTrue(System.currentTimeMillis() - start >= Load.LOGO_TIME);
        assertSame(C.instance, M.display.getCurrent());
        assertEquals(C.W, C.instance.getWidth());
        assertEquals(C.H, C.instance.getHeight());
        assertEquals(Man.SC_MENU_MAIN, Man.iScene);
        // the intro clip, with sound on; MicroEmulator has no player for it, but Snd keeps going
        assertEquals(D.SND_INTRO, Phone.field(Snd.class, "iLastSnd"));

        for (int id : IMAGES) {
            assertNotNull("image " + id, Dev.images[id]);
        }
        // Each table's length is the last id it must index, plus one or two.
        assertEquals(D.T_MUL + 2, Dev._TextIndexes.length);
        assertTrue(Dev.textHeight(Fonts.FONT_STANDARD) > 0 && Dev.textHeight(Fonts.FONT_BLACK) > 0);
        assertTrue(Dev.textWidthTotal(Fonts.FONT_STANDARD, D.T_NEWGAME) > 0);
        assertEquals(D.FR_ILLUSTR_TEST + 1, Dev.frame_start.length);
        assertNotNull(G._texBox[G.BOX_TYPE_COUNT - 1]);
        assertNotNull(G._actModelUp);
        assertEquals(Skin.HISC_COUNT, Menus.hisc_arrScore.length);
        assertEquals(Dev.textLength(D.T_DEFAULTNAME), Menus.hisc_arrLength[Skin.HISC_LASTENTRY]);
    }

    /** Where each read hands over a single byte, the game still takes every file whole. */
    @Test
    public void loadsEveryFileWholeFromStreamsThatHandOverAByteAtATime() throws Exception {
        // A fresh user.home gives both starts the same empty record stores.
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        // With restart(true) each read returns one byte, so a loader that expects one read to fill
        // its buffer would load different data.
        ClassLoader whole = Phone.restart(false);
        ClassLoader byByte = Phone.restart(true);
        for (String array : new String[] {"_Texts", "subimage_x", "part_x"}) {
            assertArrayEquals(array, (byte[]) Phone.get(whole, "Dev", array), (byte[]) Phone.get(byByte, "Dev", array));
        }
        Object[] images = (Object[]) Phone.get(whole, "Dev", "images");
        Object[] imagesByByte = (Object[]) Phone.get(byByte, "Dev", "images");
        for (int id : IMAGES) {
            assertNotNull("image " + id, imagesByByte[id]);
            for (String size : new String[] {"getWidth", "getHeight"}) {
                // The images come from different class loaders, so their widths and heights are
                // compared through reflection.
                assertEquals(images[id].getClass().getMethod(size).invoke(images[id]),
                    imagesByByte[id].getClass().getMethod(size).invoke(imagesByByte[id]));
            }
        }
        // the five clips, each behind its length
        assertEquals((int) new File(StartTest.class.getResource("/sound").toURI()).length(), (int) Phone.taken.get("sound"));
    }
}
