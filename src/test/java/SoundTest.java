import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SoundTest {
    final List<String> heard = new ArrayList<String>();

    /**
     * MicroEmulator plays no AMR, so Snd's slots stay empty there: here they hold players that
     * note what they are told, as a phone's would play it, and the device notes its vibrations.
     */
    void listen() throws Exception {
        Player[] players = (Player[]) Phone.field(Snd.class, "plAmr");
        for (int i = 0; i < players.length; i++) {
            final int clip = i;
            players[i] = (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> {
                    heard.add(method.getName() + " " + clip);
                    return method.getReturnType() == long.class ? 0L : null;
                });
        }
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Device.class},
            (proxy, method, args) -> {
                if (method.getName().equals("vibrate")) {
                    heard.add("vibrate " + args[0]);
                }
                return method.invoke(device, args);
            }));
    }

    /** Job 17: one clip at a time (start, then explosion), and vibration on an explosion when on. */
    @Test
    public void clipsPlayOneAtATimeAndExplosionsVibrate() throws Exception {
        Phone.start();
        listen();
        Phone.newGame();
        assertTrue(heard.toString(), heard.contains("start 4"));
        Phone.stones(Phone.on(() -> G._curFigure[0]), 1, 2);
        heard.clear();
        Phone.press(C.KEY_FIRE);
        Phone.waitFor(() -> G.iScore > 0);
        assertEquals(Arrays.asList("stop 4", "setMediaTime 4", "start 1", "vibrate 250"), heard);

        heard.clear();
        Phone.on(() -> {
            Snd.bSoundOn = false;
            Snd.bVibraOn = false;
            Snd.sndPlay(D.SND_EXPLOSION);
            return null;
        });
        assertEquals(Arrays.asList(), heard);
    }
}
