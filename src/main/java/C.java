/*
 * Game canvas that runs the frame loop and turns key events into a bitmask of held actions in
 * Man.iPressCommand. The constructor asks Dev for the repaint task. run then loads resources and
 * repaints in an endless loop. Each paint drops actions whose hold time has run out, passes the
 * Graphics to Dev, lets Man draw, then clears keys released since the last frame. keyPressed sets
 * an action bit with a 450 ms deadline, keyRepeated refreshes that deadline, and keyReleased only
 * queues the clear in iReleaseKeys.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class C extends Canvas implements Runnable {
    public static C instance;

    public static boolean bPaintOk;

    public C() {
        instance = this;
        setFullScreenMode(true);
        Dev.newTask(TASK_REPAINT);
    }

    protected void paint(Graphics grScreen) {
        long uTime = System.currentTimeMillis();
        // Starts at bit 1, so bit 0 is never dropped by timeout.
        for (int i = 1; i < 32; i++) {
            if (uTime >= arrReleaseTime[i]) {
                Man.iPressCommand &= ~(1 << i);
            }
        }

        Dev.grScreen = grScreen;
        Dev.switchToCanvas();

        Man.paint();
        bPaintOk = true;

        // Runs after Man.paint, so a press and release within one frame is still seen by one
        // paint.
        Man.iPressCommand &= ~iReleaseKeys;
        iReleaseKeys = 0;
    }


    private static final int TASK_REPAINT = 1;
    public static int iTaskId = 0;
    public void run() {
        // Reading and zeroing the id keeps a second run call from starting the same task again.
        int iTask = iTaskId;
        iTaskId = 0;

        switch (iTask) {
        case TASK_REPAINT:
            Load.doLoad();
            // Endless repaint loop driving the game
            for (;;) {
                synchronized (this) {
                    System.gc();
                    repaint();
                    // serviceRepaints waits for the pending paint to finish, so each pass draws
                    // exactly one frame.
                    serviceRepaints();
                }
            }
        }
    }


    public static final int W = 240;
    public static final int H = 320;


    public static final int KEY_UP     = -1;
    public static final int KEY_DOWN   = -2;
    public static final int KEY_LEFT   = -3;
    public static final int KEY_RIGHT  = -4;
    public static final int KEY_FIRE   = -5;

    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;
    public static final int KEY_CLEAR  = -8;
    public static final int KEY_SIDE = -10;
    public static final int KEY_RETURN = -11;

    public static final int KEY_ONE    = 49;


    private static long[] arrReleaseTime = new long[32];
    private static final int RELEASE_DELAY = 450;
    public static int iReleaseKeys;

    protected void keyPressed(int iKeyCode) {
        int iAction = Keys.getAction(iKeyCode);

        Man.iPressCommand |= (1 << iAction);
        // For example, a press at t=1000 sets a deadline of 1450, and the first paint at or after
        // 1450 clears the bit even if no release arrives. iAction must be between 0 and 31.
        arrReleaseTime[iAction] = System.currentTimeMillis() + RELEASE_DELAY;

        Man.keyPress(iKeyCode, iAction);
    }

    protected void keyRepeated(int iKeyCode) {
        switch (iKeyCode) {
        case KEY_SOFTKEY1:
        case KEY_FIRE:
        // 53 is the MIDP Canvas.KEY_NUM5 code, so this key, fire and soft key 1 do not
        // auto-repeat.
        case 53:
            break;

        default:
            keyPressed(iKeyCode);
            G._bFirstRot = true;
        }
    }

    protected void keyReleased(int iKeyCode) {
        // The bit is only queued here. paint clears it after the current frame.
        iReleaseKeys |= (1 << Keys.getAction(iKeyCode));
        G._bFirstRot = false;
    }

    protected void hideNotify() {
        Man.incomingCall();
    }

}
