/**
 * Holds the layout, color, font and menu-type constants for a 240 by 320 pixel layout, plus two
 * drawing helpers built on Dev. Derived constants are computed from earlier ones, so layout
 * numbers chain: box edges feed the content, enter-screen and high-score values. The MENU_TYPEINFO
 * tables are indexed by the MENUTYPE codes. drawBackground switches Dev to its buffer and paints
 * the whole screen, and drawBox then paints framed boxes onto whatever target Dev currently uses.
 */
public class Skin {
	//menubox colors
	public static final int COLOR_MENU_BACK = 0x996824;
	public static final int COLOR_MENU_BOX = 0xCB7D34;
	public static final int COLOR_MENU_LINES = 0x4E220E;
	public static final int COLOR_MENU_SELECTED = 0x000000;
	
	public static final int COLOR_MENU_SCROLLBAR = 0xB2101E;
	public static final int COLOR_MENU_SCROLLBAR_THUMB = 0x772719;

	//progress bar
	public static final int COLOR_PROGRESS_DARK = 0x000000;
	public static final int COLOR_PROGRESS_LIGHT = 0x009933;
	
	//colors for game menu lines (borders)
	public static final int COLOR_MENU_LINE_TOP = COLOR_MENU_LINES;
	public static final int COLOR_MENU_LINE_BOTTOM = COLOR_MENU_LINES;
	public static final int COLOR_MENU_LINE_LEFT = COLOR_MENU_LINES;
	public static final int COLOR_MENU_LINE_RIGHT = COLOR_MENU_LINES;
	
	//fonts
	public static final int FONT_HEADER = 0;
	public static final int FONT_SOFTKEYS = 0;
	public static final int FONT_MENU = 0;
	public static final int FONT_HELP = 0;
	public static final int FONT_GAME = 0;
	public static final int FONT_ENTER = 0;
	
	//progress bar
	public static final int PROGRESS_X0 = 5;
	public static final int PROGRESS_HEIGHT = 15;
	/**
	 * The bar's bottom edge, 303 plus 15, sits at 318, two pixels above the bottom of the
	 * 320-pixel height.
	 */
	public static final int PROGRESS_Y0 = 320-15-2;
	/**
	 * Equal 5-pixel margins on both sides: 240 minus 10 gives 230.
	 */
	public static final int PROGRESS_WIDTH = 240-PROGRESS_X0*2;
	
	//headers
	public static final int MENU_HEADER_Y = 2;

	//softkeys
	public static final int MENU_SOFTKEY_X1 = 8;
	public static final int MENU_SOFTKEY_X2 = 240-8;
	public static final int MENU_SOFTKEY_Y = 320-2;
	
	//boxes
	public static final int MENU_BOX_Y1 = 26;
	public static final int MENU_BOX_Y1_NOHEADER = 3 ;
	public static final int MENU_BOX_Y2 = 320-26;
	public static final int MENU_BOX_X1 = 3;
	public static final int MENU_BOX_X2 = 240-MENU_BOX_X1;
	
	public static final int MENU_Y_MARGIN_DOUBLE = 6; //top and bottom margin of the menubox, combined
	
	public static final int MENU_BAR_X1 = 8;
	public static final int MENU_BAR_WIDTH = 224;
	public static final int MENU_BAR_HEIGHT = 20;
	
	public static final int MENU_CONTENT_X1 = 12;
	public static final int MENU_CONTENT_X2 = 240-MENU_CONTENT_X1;
	
	public static final int MENU_SCROLLBAR_WIDTH = 5;
	public static final int MENU_SCROLLBAR_BOXSHRINK = 4; //shrinks the thumb
	public static final int MENU_SCROLLBAR_X = 234;
	
	public static final int MENU_BAR_WIDTH_SCROLLBAR = 221;
	
	public static final int MENU_ITEM_HEIGHT_SPARSE = MENU_BAR_HEIGHT+5;
	public static final int MENU_TEXTOFFSET_SPARSE = 2;

	public static final int MENU_ITEM_HEIGHT_DENSE = MENU_BAR_HEIGHT+2;
	public static final int MENU_TEXTOFFSET_DENSE = 0;

	public static final int MENU_ITEM_HEIGHT_PRESSED = MENU_BAR_HEIGHT+5;
	public static final int MENU_TEXTOFFSET_PRESSED = -1;

	/**
	 * Two bar heights plus 10 gives 50; item heights go into the byte table
	 * MENU_TYPEINFO_ITEM_HEIGHT, so they must stay at or below 127.
	 */
	public static final int MENU_ITEM_HEIGHT_FREE = MENU_BAR_HEIGHT*2+10;
	public static final int MENU_TEXTOFFSET_FREE = 0;
		
	public static final int MENU_VIEWER_WIDTH = 220;

	public static final int HISC_BOX_Y1 = 26;
	public static final int HISC_ITEM_HEIGHT = MENU_BAR_HEIGHT+5;
	public static final int HISC_TEXTOFFSET = 2;
	/**
	 * Integer division truncates: (294 minus 26 minus 6) / 25 is 262 / 25, which gives 10, so the
	 * fit and the cap of 10 agree; a taller item or a shorter box lowers the count.
	 */
	public static final int HISC_COUNT = Math.min(10,getNumFitting(HISC_BOX_Y1,MENU_BOX_Y2,HISC_ITEM_HEIGHT));
	public static final int HISC_LASTENTRY = HISC_COUNT-1;
		
	public static final int GRAPHIC_Y = 320-15;
	public static final int GRAPHIC_ARROW_X1 = 15;
	public static final int GRAPHIC_ARROW_X2 = 240-GRAPHIC_ARROW_X1;
	public static final int GRAPHIC_TEXT_X1 = 18;
	public static final int GRAPHIC_TEXT_X2 = 240-GRAPHIC_TEXT_X1;
		public static final int GRAPHIC_TEXT_WIDTH = GRAPHIC_TEXT_X2-GRAPHIC_TEXT_X1;
	public static final int GRAPHIC_PRESSTIME = 300;
	public static final int GRAPHIC_SCROLLTIME = 400;
	public static final int GRAPHIC_FONT = 0;
	
	public static final int ENTER_HEADER_TEXT = MENU_BOX_Y1;
	public static final int ENTER_CONTENT_X1 = MENU_BOX_X1;
	public static final int ENTER_CONTENT_X2 = MENU_BOX_X2;
	public static final int ENTER_CONTENT_Y1 = MENU_BOX_Y1;
	public static final int ENTER_CONTENT_Y2 = MENU_BOX_Y2;
	
	public static final int CONFIRM_EXIT_W = 99;
	public static final int CONFIRM_EXIT_H = 36;
	public static final int CONFIRM_EXIT_CENTER = 160;
	public static final int CONFIRM_EXIT_BORDER = 4;


	public static final int ENTER_LINE_HEIGHT = 31;
	public static final int ENTER_BOX_SPACING = 15;
	
	//matrix
	public static final int ENTER_BAR_HEIGHT = 18;
	public static final int ENTER_BAR_COR_X = 7;
	public static final int ENTER_BAR_COR_Y = -2;
	public static final int ENTER_BAR_TEXTOFFSET = 0;
	public static final int ENTER_MATRIX_REQUEST_ROWS = 6;
	public static final int ENTER_MATRIX_REQUEST_ROWHEIGHT = 35;
	
	public static final int ENTER_ABC_WIDTH = 224;
	public static final int ENTER_MAXWIDTH = 240/2;
	public static final int ENTER_CONTENT_HEIGHT = ENTER_CONTENT_Y2-ENTER_CONTENT_Y1;
	public static final int ENTER_MATRIX_REQUEST_HEIGHT = 216;
	/**
	 * (294 minus 26) minus 31 minus 15 gives 222, but ENTER_MATRIX_HEIGHT below uses the fixed
	 * requested 216 instead.
	 */
	public static final int ENTER_MATRIX_GIVEN_HEIGHT = ENTER_CONTENT_HEIGHT-ENTER_LINE_HEIGHT-ENTER_BOX_SPACING;
	public static final int ENTER_MATRIX_HEIGHT = ENTER_MATRIX_REQUEST_HEIGHT;
	public static final int ENTER_LINE_Y1 = MENU_BOX_Y1+3;
	/**
	 * Uses the literals 31 and 15 rather than ENTER_LINE_HEIGHT and ENTER_BOX_SPACING, so editing
	 * those constants does not move these positions; currently the line spans y 29 to 60 and the
	 * matrix y 75 to 291.
	 */
	public static final int ENTER_LINE_Y2 = ENTER_LINE_Y1+31;
	public static final int ENTER_MATRIX_Y1 = ENTER_LINE_Y2+15;
	public static final int ENTER_MATRIX_Y2 = ENTER_MATRIX_Y1+ENTER_MATRIX_HEIGHT;
	
	public static final int ENTER_LINE_TEXT_Y = ENTER_LINE_Y1+15;

	//menus
	public static final byte MENUTYPE_MENU = 0;
	public static final byte MENUTYPE_MENU_SETTINGS = 1;
	public static final byte MENUTYPE_HELP = 2;
	public static final byte MENUTYPE_MESSAGE = 3;
	public static final byte MENUTYPE_HISCORES = 4;
	public static final byte MENUTYPE_ABOUT = 5;
	
	public static final byte DATASOURCE_ARRAY = 0;
	public static final byte DATASOURCE_ARRAY_CONTROLLABLE = 1;
	public static final byte DATASOURCE_TEXT = 2;
	public static final byte DATASOURCE_HISCORES = 3;
	
	/**
	 * Each MENU_TYPEINFO table has six entries, one per MENUTYPE code 0 to 5 in that order; adding
	 * a menu type means extending every table.
	 */
	public static final byte MENU_TYPEINFO_DATASOURCE[] = { DATASOURCE_ARRAY_CONTROLLABLE, DATASOURCE_ARRAY_CONTROLLABLE, DATASOURCE_TEXT, DATASOURCE_TEXT, DATASOURCE_HISCORES, DATASOURCE_TEXT };
	public static final byte MENU_TYPEINFO_ALIGNMENT_X[] = { 1, 0, 0, 1, 0, 1 };
	public static final byte MENU_TYPEINFO_FONT[] = { Skin.FONT_MENU, Skin.FONT_MENU, Skin.FONT_HELP, Skin.FONT_HELP, Skin.FONT_GAME, Skin.FONT_HELP };
	public static final byte MENU_TYPEINFO_ITEM_HEIGHT[] = { MENU_ITEM_HEIGHT_SPARSE, MENU_ITEM_HEIGHT_FREE, MENU_ITEM_HEIGHT_DENSE, MENU_ITEM_HEIGHT_SPARSE, HISC_ITEM_HEIGHT, MENU_ITEM_HEIGHT_SPARSE};
	public static final byte MENU_TYPEINFO_TEXTOFFSET_Y[] = { MENU_TEXTOFFSET_SPARSE, MENU_TEXTOFFSET_FREE, MENU_TEXTOFFSET_DENSE, MENU_TEXTOFFSET_SPARSE, HISC_TEXTOFFSET, MENU_TEXTOFFSET_PRESSED};
	
	/**
	 * Counts whole items of itemHeight fitting between y1 and y2 after removing the combined
	 * margin; a zero itemHeight throws ArithmeticException, and a span smaller than the margin
	 * gives zero or a negative count.
	 */
	public static final int getNumFitting(int y1,int y2,int itemHeight) {
		return (y2-y1-Skin.MENU_Y_MARGIN_DOUBLE)/itemHeight;
	}
	
	public static final void drawBackground(int textHeader,int textSoftLeft,int textSoftRight) {
		// The buffer switch comes first so the fill and all three texts land in the same target;
		// the fill covers all 240 by 320 pixels, erasing earlier drawing.
		Dev.switchToBuffer();
		Dev.setColor(Skin.COLOR_MENU_BACK);
		Dev.fillRect(0, 0, 240, 320);
		// The header is centered at x 120 with its top at y 2; the soft keys are bottom-anchored
		// at y 318, left at x 8 and right at x 232.
		Dev.drawText(FONT_HEADER, textHeader, 240 / 2, MENU_HEADER_Y, Dev.AA_TOP);
		Dev.drawText(FONT_SOFTKEYS, textSoftLeft, MENU_SOFTKEY_X1, MENU_SOFTKEY_Y, Dev.AA_BOTTOMLEFT);
		Dev.drawText(FONT_SOFTKEYS, textSoftRight, MENU_SOFTKEY_X2, MENU_SOFTKEY_Y, Dev.AA_BOTTOMRIGHT);
	}
	
	/**
	 * x2 and y2 are exclusive: drawBox(3, 26, 237, 294) fills 234 by 268 pixels with border lines
	 * at x 3, x 236, y 26 and y 293.
	 */
	public static final void drawBox(int x1,int y1,int x2,int y2) {
		Dev.setColor(Skin.COLOR_MENU_BOX);
		int width = x2-x1;
		int height = y2-y1;
		Dev.fillRect(x1,y1,width,height);
		// All four edges use the top-line color, which the other side constants equal; the lines
		// come after the fill so it does not cover them.
		Dev.setColor(COLOR_MENU_LINE_TOP);
		Dev.fillRect(x1,y1,width,1);
		Dev.fillRect(x1,y2-1,width,1);
		Dev.fillRect(x1,y1,1,height);
		Dev.fillRect(x2-1,y1,1,height);
		//corner frames: top left, top right, bottom left, bottom right
		Dev.drawFrame(D.FR_MENU_TOPLEFT,x1,y1);
		// Corners go last, over the border lines, with x2 and y2 passed unchanged.
		Dev.drawFrame(D.FR_MENU_TOPRIGHT,x2,y1);
		Dev.drawFrame(D.FR_MENU_BOTTOMLEFT,x1,y2);
		Dev.drawFrame(D.FR_MENU_BOTTOMRIGHT,x2,y2);
	}
	
}
