/*
 * Checks that the settings menu stores its record only after a change, and that a new start loads
 * the settings and hiscores again. Keys drive the game, state is set and read through Phone.on,
 * and after Phone.restart it is read through Phone.get on the new class loader.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class SettingsTest {
    /** Job 12: each setting cycles; soft key 2 stores them only when changed; the next start loads them and the hiscores. */
    @Test
    public void changedSettingsAreStoredAndLoadAtTheNextStart() throws Exception {
        Phone.start();
        Phone.choose(Phone.SETTINGS);
        Phone.press(C.KEY_SOFTKEY2);
        // Leaving with soft key 2 before any change must leave no settings record.
        assertNull(Phone.on(() -> Dev.storeGet(D.FILE_SETTINGS)));

        // The hiscores are written directly here so the restart can show that they load too.
        Phone.on(() -> {
            Menus.hisc_arrScore[0] = 900;
            Menus.hisc_arrName[0][0] = 11;
            Menus.hisc_arrLength[0] = 1;
            return null;
        });
        Phone.choose(Phone.SETTINGS);
        assertEquals(Man.SC_MENU_SETTINGS, (int) Phone.on(() -> Man.iScene));
        // Two Fire presses on the first row bring the skill to 0, and each Down then Fire flips
        // the next row: sound, vibration, next figure.
        Phone.press(C.KEY_FIRE, C.KEY_FIRE, C.KEY_DOWN, C.KEY_FIRE, C.KEY_DOWN, C.KEY_FIRE, C.KEY_DOWN, C.KEY_FIRE);
        Phone.on(() -> {
            assertEquals(0, Man.iSkill);
            assertEquals(false, Snd.bSoundOn);
            assertEquals(false, Snd.bVibraOn);
            assertEquals(false, Man.bNextFigure);
            return null;
        });
        Phone.press(C.KEY_SOFTKEY2);
        Phone.on(() -> {
            assertEquals(Man.SC_MENU_MAIN, Man.iScene);
            assertNotNull(Dev.storeGet(D.FILE_SETTINGS));
            return null;
        });

        // The restarted game's classes are separate from the ones used above, so every read goes
        // through its loader.
        ClassLoader next = Phone.restart();
        assertEquals(0, Phone.get(next, "Man", "iSkill"));
        assertEquals(false, Phone.get(next, "Snd", "bSoundOn"));
        assertEquals(false, Phone.get(next, "Snd", "bVibraOn"));
        assertEquals(false, Phone.get(next, "Man", "bNextFigure"));
        assertEquals(900, ((int[]) Phone.get(next, "Menus", "hisc_arrScore"))[0]);
        assertEquals(11, ((byte[][]) Phone.get(next, "Menus", "hisc_arrName"))[0][0]);
        assertEquals(1, ((byte[]) Phone.get(next, "Menus", "hisc_arrLength"))[0]);
    }
}
