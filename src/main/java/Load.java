import java.io.DataInputStream;

public class Load {        
    public static long lLogoTime;
    public static long LOGO_TIME = 3000;

    public static final int LOGOSTATE_LOGO1 = 0;
    public static final int LOGOSTATE_LOGO1_WAIT = 1;
    public static final int LOGOSTATE_LOGO2 = 2;
    public static final int LOGOSTATE_LOGO2_WAIT = 3;
    public static final int LOGOSTATE_WHITE = 4;

    private static int iLogoState = LOGOSTATE_WHITE;

    public static int iLoadPhase = 0;
    public static int iFirstLogo2Phase = 0;

    public static final void doLoad() {
        startLoad();
        DataInputStream arrReader = Dev.getFile("/d");
        try {
            for (int i=0; i<2; i++) {
                Dev.loadFont(arrReader, i);
                nextLoadPhase();
            }
            Dev.loadTexts(arrReader); nextLoadPhase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when font or text loading has thrown.
        Dev.loadFrames(arrReader);
        arrReader = null; //clean up

        nextLoadPhase();
        Dev.loadImage(2);
        nextLoadPhase();

        Snd.load(); nextLoadPhase();
        G.init(); nextLoadPhase();
        G.loadTexture(); nextLoadPhase();
        G.initSizeDependent(); nextLoadPhase();
        Man.loadSettings(); nextLoadPhase();

        Man.bSavePresent = (Dev.storeGet("XX_SAVE") != null);
        finishLoad();        
        Man.iNextScene = Man.SC_MENU_MAIN;
    }

    //#################################################################

    private static final void startLoad() {
        Dev.loadImage(0); //logo1
        iLogoState = LOGOSTATE_LOGO1; 
        Dev.Load_Repaint();
        Dev.unloadImage(0);
        Dev.loadImage(1); //logo2
    }

    public static final void nextLoadPhase() {
        iLoadPhase++;
        if (iLogoState == LOGOSTATE_LOGO1_WAIT && System.currentTimeMillis() > lLogoTime) {
            // Phase 10 is the last one doLoad reaches; staying on logo 1 there keeps the divisor
            // 10 - iFirstLogo2Phase in paint above zero.
            if (iLoadPhase == 10) return;
            iLogoState = LOGOSTATE_LOGO2;
            // The bar is scaled from this phase, so it starts empty when logo 2 first appears.
            iFirstLogo2Phase = iLoadPhase;
            Dev.Load_Repaint();
        }
        else if (iLogoState == LOGOSTATE_LOGO2_WAIT) Dev.Load_Repaint();        
    }

    public static final void paint() {
        final long currenttime = System.currentTimeMillis();
        switch (iLogoState) {
            case LOGOSTATE_LOGO1: iLogoState = LOGOSTATE_LOGO1_WAIT;
                Dev.drawImage(0, 0, 0, 0x14);
                // Logo 1 stays at least LOGO_TIME ms from its first paint; nextLoadPhase and
                // finishLoad both wait for this deadline.
                lLogoTime = currenttime + LOGO_TIME;
                break;
            case LOGOSTATE_LOGO2: iLogoState = LOGOSTATE_LOGO2_WAIT;
                Dev.drawImage(1, 0, 0, 0x14);
                Dev.setColor(0);
                Dev.fillRect(4, 302, 232, 17);
                //falls through to draw the progress bar
            case LOGOSTATE_LOGO2_WAIT:
                Dev.setColor(0x00009933);
                // Width grows from 0 to 230 over the phases left, e.g. logo 2 from phase 4, now
                // phase 7: 230*3/6 = 115.
                Dev.fillRect(5, 303, 230 * (iLoadPhase - iFirstLogo2Phase) / (10 - iFirstLogo2Phase), 15);
                break;
        }
    }

    private static final void finishLoad() {
        // Busy-waits so logo 1 is shown the full time even when loading ends sooner.
        while (System.currentTimeMillis() <= lLogoTime) {
            Thread.yield();
        }
    }
}
