/*
 * Loads one AMR player per sound from the /sound resource and plays them one at a time, with
 * optional vibration. load must run before sndPlay; a sound that fails to load stays null and
 * plays nothing, since every failure is caught. bSoundOn, bVibraOn and iLastSnd are shared by
 * sndPlay and sndStop.
 */
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Snd {
	
	public static boolean bSoundOn = true;
	public static boolean bVibraOn = true;
	
	private static final int[] arrVibraLength = { 0, 250, 0, 0, 0 };
	
	private static final Player[] plAmr = new Player[D.SND_COUNT];
	private static int iLastSnd  = -1;

	public static final void load() {
		DataInputStream dios = Dev.getFile("/sound");
		byte[] buffer;
		for (int i = 0; i < plAmr.length; i++) {
			try {
				// Each clip is read as an int length followed by that many bytes.
				buffer = new byte[dios.readInt()];
				dios.readFully(buffer);
				plAmr[i] = Manager.createPlayer(Dev.getAmrStream(buffer), "audio/amr");
				plAmr[i].realize();
				Load.nextLoadPhase();
			} catch (Exception e) {
				plAmr[i] = null;
			}
		}
		try {
			dios.close();
		} catch (Exception e) {
		}
		dios = null;
		System.gc();
	}
	public static final void reverse() {
		bSoundOn=!bSoundOn;
		sndStop(); }


	public static final void sndPlay(int num) { 
		if (num<0) {return;}
		if (num==D.SND_EXPLOSION) { 
			G._bStoneFallSnd = false; }

		if(bSoundOn) {
			sndStop();
			try 
			{
				plAmr[num].start();
			} 
			catch (Exception e) { }			
			iLastSnd = num;
		}
		if(bVibraOn) {
			try {
				// Only index 1 vibrates, for 250 ms; indices past 4 throw and are ignored.
				int iVibraLength = arrVibraLength[num];
				if (iVibraLength != 0) {
					M.display.vibrate(iVibraLength);
				}
			} catch (Exception e) { }
		}
	}

	public static final void sndStop() 
	{
		try 
		{
			plAmr[iLastSnd].stop();
			plAmr[iLastSnd].setMediaTime(0);
		} 
		catch (Exception e) { }
	}
	public static final void sndStop(int num) 
	{
		try 
		{
			plAmr[num].stop();
			plAmr[num].setMediaTime(0);		
		} 
		catch (Exception e) {  }
	}
}
