/**
 * Font ids index the per-font tables in Dev, and FONT_COUNT sizes those tables.
 */
public class Fonts {
	static public final int FONT_STANDARD	= 0;
	static public final int FONT_BLACK		= 1;
	static public final int FONT_COUNT		= 2;
}
