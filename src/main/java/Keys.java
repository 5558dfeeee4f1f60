/*
 * Maps device key codes to the game's action codes, with a one-bit mask per action so several held
 * keys fit in one int. getAction checks a few specific keys first and passes everything else to
 * Canvas.getGameAction, returning 0 if that lookup throws.
 */
import javax.microedition.lcdui.Canvas;

public class Keys {

	static public final int ACT_UP		= Canvas.UP;
	static public final int ACT_DOWN	= Canvas.DOWN;
	static public final int ACT_LEFT	= Canvas.LEFT;
	static public final int ACT_RIGHT	= Canvas.RIGHT;
	static public final int ACT_FIRE	= Canvas.FIRE;
	/**
	 * 3, 20 and 21 lie outside the Canvas game action values, so their BIT_ masks do not overlap
	 * the directional ones; ACT_BACK shares 21 with ACT_MENU.
	 */
	static public final int ACT_PAUSE	= 20;
	static public final int ACT_MENU	= 21;
	static public final int ACT_BOMB	= 3;
	
	static public final int ACT_OK		= ACT_FIRE;
	static public final int ACT_BACK	= 21;
	
	static public final int BIT_UP		= 1 << ACT_UP;
	static public final int BIT_DOWN	= 1 << ACT_DOWN;
	static public final int BIT_LEFT	= 1 << ACT_LEFT;
	static public final int BIT_RIGHT	= 1 << ACT_RIGHT;
	static public final int BIT_FIRE	= 1 << ACT_FIRE;
	static public final int BIT_PAUSE	= 1 << ACT_PAUSE;
	static public final int BIT_MENU	= 1 << ACT_MENU;
	static public final int BIT_BOMB	= 1 << ACT_BOMB;
	
	static public final int ENTER_KEY_ERASE		= -6;
	static public final int ENTER_TEXT_SOFT1	= 24;
	
	public static final int getAction( int key )
	{
		try
		{
			switch( key )
			{
				//ACTUAL KEY
				case C.KEY_FIRE:
					return ACT_FIRE;
					
				case ENTER_KEY_ERASE:
					// The same key pauses only during play or on the exit confirmation; in every
					// other scene it acts as fire.
					return ( Man.iScene == Man.SC_GAME || Man.iScene == Man.SC_MENU_CONFIRM_EXIT ) ? ACT_PAUSE : ACT_FIRE;
					
				case C.KEY_SOFTKEY2:
					return ACT_MENU;
					
				case C.KEY_ONE:
					return ACT_BOMB;
					
	
				default:
					return C.instance.getGameAction(key);
			}
		}
		catch( Exception e )
		{
			return 0;
		}
	}
	
}
