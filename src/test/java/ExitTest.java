/*
 * Walks the exit box from the main menu: soft key 2 goes back to the main menu with New Game
 * current, and soft key 1 ends the MIDlet, seen as the emulator no longer reporting M as current.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ExitTest {
    /** Job 16: the exit box; No goes back to the menu, Yes ends the MIDlet. */
    @Test
    public void exitBoxNoReturnsYesEnds() throws Exception {
        Phone.start();
        Phone.choose(Phone.EXIT);
        assertEquals(Man.SC_MENU_CONFIRM_EXIT, (int) Phone.on(() -> Man.iScene));
        Phone.press(C.KEY_SOFTKEY2);
        assertEquals(Man.SC_MENU_MAIN, (int) Phone.on(() -> Man.iScene));
        assertEquals(Phone.NEW_GAME, Phone.item());
        Phone.choose(Phone.EXIT);
        assertTrue(MIDletBridge.getCurrentMIDlet() == M.instance);
        Phone.on(() -> {
            C.instance.keyPressed(C.KEY_SOFTKEY1);
            return null;
        });
        long end = System.currentTimeMillis() + 10000;
        // M was current before the press, so leaving this loop means the press ended it; polling
        // every 10 ms, the test fails after ten seconds.
        while (MIDletBridge.getCurrentMIDlet() == M.instance) {
            assertTrue("not ended", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
