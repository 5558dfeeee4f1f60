/*
 * Shows two logo screens while fonts, texts, frames, images, sound, settings and game data are
 * loaded, then hands over to the main menu. doLoad runs each loading step and calls nextLoadPhase
 * after each one. nextLoadPhase counts the steps and, once the first logo has been visible for
 * LOGO_TIME milliseconds, switches to the second logo with a progress bar. paint, reached through
 * repaints, draws whichever state is current and advances it. finishLoad holds the loader until
 * the first logo's deadline has passed.
 */
import java.io.DataInputStream;

public class Load {        
    public static long lLogoTime;
    /**
     * Minimum display time of the first logo in milliseconds; lLogoTime is set from it when logo 1
     * is first painted, not when loading starts.
     */
    public static long LOGO_TIME = 3000;

    public static final int LOGOSTATE_LOGO1 = 0;
    public static final int LOGOSTATE_LOGO1_WAIT = 1;
    public static final int LOGOSTATE_LOGO2 = 2;
    public static final int LOGOSTATE_LOGO2_WAIT = 3;
    public static final int LOGOSTATE_WHITE = 4;

    /**
     * Starts in the white state, for which paint draws nothing, until startLoad selects logo 1.
     */
    private static int iLogoState = LOGOSTATE_WHITE;

    public static int iLoadPhase = 0;
    /**
     * Phase count at the moment logo 2 appeared, so its progress bar starts empty rather than
     * part-filled.
     */
    public static int iFirstLogo2Phase = 0;

    public static final void doLoad() {
        startLoad();
        DataInputStream arrReader = Dev.getFile("/d");
        try {
            // An exception while reading fonts or texts is printed, the rest of the try block is
            // skipped, and loading continues with the frames.
            for (int i=0; i<Fonts.FONT_COUNT; i++) {
                Dev.loadFont(arrReader, i);
                nextLoadPhase();
            }
            Dev.loadTexts(arrReader); nextLoadPhase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Dev.loadFrames(arrReader);
        arrReader = null; //clean up

        nextLoadPhase();
        Dev.loadImage(D.IMAGE_TOOL);
        nextLoadPhase();

        Snd.load(); nextLoadPhase();
        G.init(); nextLoadPhase();
        G.loadTexture(); nextLoadPhase();
        G.initSizeDependent(); nextLoadPhase();
        Man.loadSettings(); nextLoadPhase();

        // A save game counts as present whenever the store returns a non-null reader for it.
        Man.bSavePresent = (Dev.storeGet(D.FILE_SAVEGAME) != null);
        // Runs after every loading step so that a fast load still keeps the first logo up for its
        // full time.
        finishLoad();        
        Man.iNextScene = Man.SC_MENU_MAIN;
    }

    //#################################################################

    private static final void startLoad() {
        // The logo image must be loaded before the repaint that draws it, and it is unloaded right
        // after that repaint because logo 1 is drawn only once.
        Dev.loadImage(D.IMG_LOGO1);
        iLogoState = LOGOSTATE_LOGO1; 
        Dev.Load_Repaint();
        Dev.unloadImage(D.IMG_LOGO1);
        Dev.loadImage(D.IMG_LOGO2_1);
    }

    public static final void nextLoadPhase() {
        iLoadPhase++;
        // Logo 1 is kept until its deadline passes; the switch can only happen between two loading
        // steps.
        if (iLogoState == LOGOSTATE_LOGO1_WAIT && System.currentTimeMillis() > lLogoTime) {
            // Phase LOAD_MAXPHASE is the last one doLoad reaches; staying on logo 1 there keeps
            // the divisor LOAD_MAXPHASE - iFirstLogo2Phase in paint above zero.
            if (iLoadPhase == D.LOAD_MAXPHASE) return;
            iLogoState = LOGOSTATE_LOGO2;
            iFirstLogo2Phase = iLoadPhase;
            Dev.Load_Repaint();
        }
        else if (iLogoState == LOGOSTATE_LOGO2_WAIT) Dev.Load_Repaint();        
    }

    public static final void paint() {
        final long currenttime = System.currentTimeMillis();
        switch (iLogoState) {
            // The deadline is taken at this first paint of logo 1, so LOGO_TIME counts from when
            // the logo is actually on screen.
            case LOGOSTATE_LOGO1: iLogoState = LOGOSTATE_LOGO1_WAIT;
                Dev.drawImage(D.IMG_LOGO1, 0, 0, Dev.ANC_TOPLEFT);
                lLogoTime = currenttime + LOGO_TIME;
                break;
            case LOGOSTATE_LOGO2: iLogoState = LOGOSTATE_LOGO2_WAIT;
                Dev.drawImage(D.IMG_LOGO2_1, 0, 0, Dev.ANC_TOPLEFT);
                Dev.setColor(Skin.COLOR_PROGRESS_DARK);
                Dev.fillRect(4, 302, 232, 17);
                //falls through to draw the progress bar
            case LOGOSTATE_LOGO2_WAIT:
                Dev.setColor(Skin.COLOR_PROGRESS_LIGHT);
                // Width is multiplied before dividing to avoid integer truncation; for example,
                // with LOAD_MAXPHASE 12, iFirstLogo2Phase 4 and iLoadPhase 8, the bar is
                // PROGRESS_WIDTH * 4 / 8, half full.
                Dev.fillRect(Skin.PROGRESS_X0, Skin.PROGRESS_Y0, Skin.PROGRESS_WIDTH * (iLoadPhase - iFirstLogo2Phase) / (D.LOAD_MAXPHASE - iFirstLogo2Phase), Skin.PROGRESS_HEIGHT);
                break;
        }
    }

    private static final void finishLoad() {
        // Busy-waits with yields; if the deadline has already passed, it returns at once.
        while (System.currentTimeMillis() <= lLogoTime) {
            Thread.yield();
        }
    }
}
