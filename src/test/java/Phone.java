import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet M under MicroEmulator's headless host, as the README starts it in the window,
 * and drives it as the phone does: key presses and state reads run on the host's event thread,
 * between two paints. Each test class runs in a JVM of its own (see pom.xml), so each starts a
 * new phone; record stores are files in a new home folder.
 */
public final class Phone {
    static final String[] ARGS = {"--rms", "file", "--appclassloader", "system",
        "--resizableDevice", "240", "320", "M"};

    // the main menu's items
    static final int CONTINUE = 0, NEW_GAME = 1, DEMO = 2, HISCORES = 3, SETTINGS = 4, HELP = 5, ABOUT = 6, EXIT = 7;

    static void start() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        org.microemu.app.Headless.main(ARGS);
        waitFor(() -> M.display != null);
        waitFor(() -> Man.iScene == Man.SC_MENU_MAIN && Man.iNextScene == 0);
    }

    /** Runs on the phone's event thread, as key events and paints do, and returns the result. */
    static <T> T on(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        M.display.callSerially(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    static void press(final int... keys) throws Exception {
        for (final int key : keys) {
            on(() -> {
                C.instance.keyPressed(key);
                C.instance.keyReleased(key);
                return null;
            });
            // Man.keyPress drops keys while a scene switch or a long action is pending.
            waitFor(() -> Man.iNextScene == 0 && Man.iLongAction == 0);
            frames(1);
        }
    }

    /** Puts a stone of the given type on top of each given column. */
    static void stones(int type, int... columns) throws Exception {
        on(() -> {
            for (int c : columns) {
                G._cells[c][G._colHeight[c]++] = (short) type;
            }
            return null;
        });
        frames(1);
    }

    /** Presses the key until the condition holds, as a player repeats a press the game let pass. */
    static void pressUntil(Callable<Boolean> condition, int key) throws Exception {
        for (int i = 0; i < 50 && !on(condition); i++) {
            press(key);
            Thread.sleep(100);
        }
        assertTrue("no effect", on(condition));
    }

    static int item() throws Exception {
        return on(() -> (int) Man.arrMenuData[0][Menus.INDEX_CONTROL_CURRENTITEM]);
    }

    /** Chooses an item of the main menu, as a player does: Right until it shows, then Fire. */
    static void choose(int item) throws Exception {
        pressUntil(() -> Man.arrMenuData[0][Menus.INDEX_CONTROL_CURRENTITEM] == item, C.KEY_RIGHT);
        press(C.KEY_FIRE);
    }

    /** From the main menu or a game: a new game, once its first figure can move. */
    static void newGame() throws Exception {
        if (on(() -> Man.iScene == Man.SC_GAME)) {
            press(C.KEY_SOFTKEY2);
        }
        choose(NEW_GAME);
        waitFor(() -> Man.iScene == Man.SC_GAME && G._lGameTime > 500);
    }

    /** Waits until the canvas has painted n more whole frames. */
    static void frames(int n) throws Exception {
        for (int i = 0; i <= n; i++) {
            on(() -> C.bPaintOk = false);
            waitFor(() -> C.bPaintOk);
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 30000);
    }

    static void waitFor(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!(M.display != null ? on(condition) : condition.call())) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** A private field of the game, read as the program keeps it. */
    static Object field(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * A new start of the program on the same phone: the host and the game loaded afresh, in a
     * class loader of their own, with the record stores the first start left.
     */
    static ClassLoader restart() throws Exception {
        return restart(false);
    }

    /** The bytes the game took from each of its own files, in a start with byteByByte. */
    static final Map<String, Integer> taken = new ConcurrentHashMap<String, Integer>();

    /**
     * With byteByByte, the game's own files (named with neither '/' nor '.') hand over one byte per
     * read, as a phone's resource streams may hand over less than was asked for.
     */
    static ClassLoader restart(final boolean byteByByte) throws Exception {
        String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[path.length];
        for (int i = 0; i < path.length; i++) {
            urls[i] = new File(path[i]).toURI().toURL();
        }
        ClassLoader loader = new URLClassLoader(urls, null) {
            @Override
            public InputStream getResourceAsStream(final String name) {
                InputStream in = super.getResourceAsStream(name);
                if (!byteByByte || in == null || name.contains("/") || name.contains(".")) {
                    return in;
                }
                return new FilterInputStream(in) {
                    @Override
                    public int read() throws IOException {
                        int b = super.read();
                        taken.merge(name, b < 0 ? 0 : 1, Integer::sum);
                        return b;
                    }

                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        int n = super.read(b, off, Math.min(len, 1));
                        taken.merge(name, Math.max(n, 0), Integer::sum);
                        return n;
                    }
                };
            }
        };
        loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null, (Object) ARGS);
        waitFor(() -> get(loader, "Man", "iScene").equals(Man.SC_MENU_MAIN) && get(loader, "Man", "iNextScene").equals(0));
        return loader;
    }

    static Object get(ClassLoader loader, String cls, String name) throws Exception {
        Field f = loader.loadClass(cls).getField(name);
        return f.get(null);
    }

    /** Presses a key on the restarted program, on its event thread. */
    static void press(final ClassLoader loader, final int key) throws Exception {
        final Object canvas = get(loader, "C", "instance");
        final Method pressed = loader.loadClass("C").getDeclaredMethod("keyPressed", int.class);
        final Method released = loader.loadClass("C").getDeclaredMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        Object display = get(loader, "M", "display");
        FutureTask<Object> task = new FutureTask<Object>(() -> {
            pressed.invoke(canvas, key);
            return released.invoke(canvas, key);
        });
        display.getClass().getMethod("callSerially", Runnable.class).invoke(display, task);
        task.get(10, TimeUnit.SECONDS);
    }
}
