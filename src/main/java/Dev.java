/*
 * Drawing, resource-loading and storage helpers shared as statics by the game. Every draw call
 * goes through grActive, which switchToCanvas or switchToBuffer points at the screen graphics or
 * at the off-screen imgBuffer, so callers pick a target first and then draw. Images arrive in a
 * compact PNG form that loadImage rebuilds, and loadFrames fills parallel tables that drawFrame
 * walks to compose sprites from regions of those images. Texts and bitmap fonts are loaded into
 * tables read by the width and draw routines, which apply anchoring themselves, while the
 * record-store and thread helpers coordinate with C.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Dev {

	static public final int W = 240, H = 320;
	static public final int W2 = W >>> 1, H2 = H >>> 1;
	
	/**
	 * Anchor codes keep the horizontal choice in the low two bits (0 left, 1 center, 2 right) and
	 * the vertical choice above them (0 top, 4 middle, 8 bottom), so drawText splits them with
	 * anchor & 3 and anchor >>> 2.
	 */
	static public final int AA_TOPLEFT = 0, AA_LEFT = 4, AA_BOTTOMLEFT = 8;
	static public final int AA_TOP = 1, AA_CENTER = 5, AA_BOTTOM = 9;
	static public final int AA_TOPRIGHT = 2, AA_RIGHT = 6, AA_BOTTOMRIGHT = 10;
	
	static public final int ANC_TOPLEFT = Graphics.TOP | Graphics.LEFT;
	static public final int ANC_TOP = Graphics.TOP | Graphics.HCENTER;
	static public final int ANC_TOPRIGHT = Graphics.TOP | Graphics.RIGHT;
	
	static public final int ANC_LEFT = Graphics.VCENTER | Graphics.LEFT;
	static public final int ANC_CENTER = Graphics.VCENTER | Graphics.HCENTER;
	static public final int ANC_RIGHT = Graphics.VCENTER | Graphics.RIGHT;
	
	static public final int ANC_BOTTOMLEFT = Graphics.BOTTOM | Graphics.LEFT;
	static public final int ANC_BOTTOM = Graphics.BOTTOM | Graphics.HCENTER;
	static public final int ANC_BOTTOMRIGHT = Graphics.BOTTOM | Graphics.RIGHT;
	
	/**
	 * grScreen has to be set before switchToCanvas is called, because grActive then receives it
	 * and every draw helper here draws through grActive.
	 */
	static public Graphics grScreen, grActive;
	
	static public final int BUFW = W, BUFH = H;
	static public Image imgBuffer = Image.createImage(BUFW, BUFH);
	static public Graphics grBuffer = imgBuffer.getGraphics();	
	
	/**
	 * Parallel per-subimage tables give the source image index, source rectangle and transform for
	 * drawRegion; the byte tables hold values -128..127. frame_start gives each frame's first
	 * index into the part tables, where part_sub names a subimage, part_x and part_y give its
	 * offset, and a negative part_sub ends each frame's list.
	 */
	static public byte[] subimage_image, subimage_x, subimage_y, subimage_w, subimage_h;
	static public short[] subimage_flip, frame_start;
	static public byte[] part_x, part_y;
	static public short[] part_sub;
	
	static public final Image[] images = new Image[ D.IMG_COUNT ];
	
	/**
	 * Indexed by the caller's anchor code, 0..11, in drawSubimage to get the MIDP anchor passed to
	 * drawRegion.
	 */
	static private final int arrAkim2Midp[] = { 0, 16|4, 1, 8|2, 32, 1|2, 128, 2, 64, 4|8, 4, 1|16 };
	
	/**
	 * Shift per alignment index used by __anchorOffset: 31 turns any non-negative size into 0, 1
	 * halves it, and 0 keeps it whole.
	 */
	static private final int __anchorShift[] = new int[] { 31, 1, 0 };
	
	/**
	 * _TextIndexes holds start offsets into _Texts, and text i ends where text i+1 starts, so the
	 * table has one more entry than there are texts.
	 */
	static public short[] _TextIndexes;
	static public byte[] _Texts;
	
	static public final int CHAR_SPACE = -1, CHAR_CR = -2, CHAR_TAB = -3; // 'space', 'carriage return', 'tab' symbols
	static public final int CHAR_USER_0 = -4, CHAR_USER_1 = -5, CHAR_USER_2 = -6; // user defined symbols
	static public final int CHAR_USER_3 = -7, CHAR_USER_4 = -8, CHAR_USER_5 = -9;
	static public final int CHAR_USER_6 = -10, CHAR_USER_7 = -11, CHAR_USER_8 = -12;
	static public final int CHAR_USER_9 = -13;
	static public final int CHAR_LAST = CHAR_USER_9;
	
	/**
	 * Per-font glyph tables are filled by loadFont and indexed first by font id, then by glyph;
	 * _FontY is int because its entries are read unsigned.
	 */
	static private final byte _FontX[][] 					= new byte[ Fonts.FONT_COUNT ][],
														_FontW[][]		= new byte[ Fonts.FONT_COUNT ][];
	static private final int _FontY[][]						= new int[ Fonts.FONT_COUNT ][];
	static private final byte _FontH[]						= new byte[ Fonts.FONT_COUNT ],
														_FontSpace[]	= new byte[ Fonts.FONT_COUNT ],
														_FontInterChar[]= new byte[ Fonts.FONT_COUNT ];
	static private final Image	_FontImage[]	= new Image[ Fonts.FONT_COUNT ];

	/**
	 * The clip is reset to the full screen so that no clip left on this Graphics by earlier
	 * drawing limits what follows.
	 */
	static public final void switchToCanvas()
	{
		grActive = grScreen;
		setClip( 0, 0, W, H );
	}
	
	/**
	 * Garbage is collected first so a dropped buffer can be reclaimed before the new image is
	 * allocated. grBuffer is replaced, so a grActive still pointing at the old buffer keeps
	 * drawing there until switchToBuffer runs again.
	 */
	static public final void createBuffer()
	{
		System.gc();
		imgBuffer = Image.createImage( BUFW, BUFH );
		grBuffer = imgBuffer.getGraphics();
	}
	
	/**
	 * After this call switchToBuffer and drawBuffer have no buffer to use until createBuffer runs
	 * again.
	 */
	static public final void destroyBuffer()
	{
		imgBuffer = null;
		grBuffer = null;
		System.gc();
	}

	static public final void switchToBuffer()
	{
		grActive = grBuffer;
		setClip( 0, 0, BUFW, BUFH );
	}

	static public final void drawBuffer( int x, int y, int anc )
	{
		grActive.drawImage( imgBuffer, x, y, anc );
	}

	static public final void drawBuffer( int x, int y )
	{
		grActive.drawImage( imgBuffer, x, y, Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * Copies the w by h region at (xs, ys) of the buffer to (xd, yd) on the active target, without
	 * any transform.
	 */
	static public final void drawBuffer( int xd, int yd, int xs, int ys, int w, int h )
	{
		grActive.drawRegion( imgBuffer, xs, ys, w, h, 0, xd, yd, Graphics.TOP | Graphics.LEFT );
	}
	
	/**
	 * Stream layout: a short subimage count N, then N bytes each of image index, x, y, w and h,
	 * and N shorts of transforms; then a short frame count and that many frame_start shorts; then
	 * a short part count, that many part_sub shorts, and the part x and y bytes. Any read error is
	 * swallowed, leaving the tables assigned so far in place.
	 */
	static public final void loadFrames( DataInputStream dis )
	{
		try
		{
			int size;
			
			size = dis.readShort();
			subimage_image		= readByteArray( dis, size );
			
			subimage_x			= readByteArray( dis, size );
			subimage_y			= readByteArray( dis, size );
			
			subimage_w			= readByteArray( dis, size );
			subimage_h			= readByteArray( dis, size );
			
			subimage_flip		= readShortArray( dis, size );
			
			size = dis.readShort();
			frame_start			= readShortArray( dis, size );

			size = dis.readShort();
			part_sub			= readShortArray( dis, size );
			
			part_x				= readByteArray( dis, size );
			part_y				= readByteArray( dis, size );
		}
		catch (Exception _ex)
		{
		}
	}

	/**
	 * The resource name is the decimal id, so image 7 is read from resource "7". A failure is
	 * printed and leaves the slot unchanged.
	 */
	static public final void loadImage( int image_id )
	{
		try
		{
			DataInputStream dis = getFile( image_id + "" );
			images[ image_id ] = loadImage( dis );
			dis.close();
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reads one image from a stream that the caller positions and closes; an error leaves
	 * images[id] unchanged.
	 */
	static public final void loadImage( DataInputStream dis, int id )
	{
		try
		{
			images[ id ] = loadImage( dis );
		}
		catch ( Exception _ex )
		{
		}
	}
	
	/**
	 * Each chunk is stored as a short data length followed by the data and its 4-byte CRC, and is
	 * written back with an int length and the type the caller supplies. A length of -1 marks a
	 * chunk that is absent, which is skipped, so PLTE or tRNS can be left out.
	 */
	static private final void readChunk( DataInputStream dis, DataOutputStream dos, int chunkType ) throws Exception
	{
		short chunkSize = dis.readShort();
		if ( chunkSize == -1 )
			return;
		
		byte data[] = new byte[ chunkSize + 4 ];
		dis.readFully( data );
		
		dos.writeInt( chunkSize );
		dos.writeInt( chunkType );
		dos.write( data );
	}
	
	/**
	 * Rebuilds a whole PNG in memory: the signature, then IHDR, PLTE, tRNS and IDAT read from the
	 * compact stream in that fixed order, then a fixed empty IEND chunk, and decodes the result
	 * with Image.createImage.
	 */
	static private final Image loadImage(DataInputStream dis) throws Exception
	{
		ByteArrayOutputStream bos	= new ByteArrayOutputStream();
		DataOutputStream dos		= new DataOutputStream( bos );
	
		dos.writeInt( 0x89504E47 ); // PNG
		dos.writeInt( 0x0D0A1A0A );
		
		readChunk( dis, dos, 0x49484452 ); // IHDR
		readChunk( dis, dos, 0x504C5445 ); // PLTE
		readChunk( dis, dos, 0x74524E53 ); // tRNS
		readChunk( dis, dos, 0x49444154 ); // IDAT
		
		dos.writeInt( 0x00000000 ); // IEND
		dos.writeInt( 0x49454E44 );
		dos.writeInt( 0xAE426082 );
		
		return Image.createImage( bos.toByteArray(), 0, bos.size() );
	}

	/**
	 * Only drops the reference so the collector can reclaim the image; load the id again before
	 * drawing it.
	 */
	static public final void unloadImage( int image_id )
	{
		images[ image_id ] = null;
		System.gc();
	}
	
	static public final void drawImage( int image_id, int x, int y, int anchor )
	{
		grActive.drawImage( images[ image_id ], x, y, anchor );
	}
	
	static public final void drawImage( int image_id )
	{
		grActive.drawImage( images[ image_id ], 0, 0, Graphics.TOP | Graphics.LEFT );
	}
	
	/**
	 * Draws one subimage region with its stored transform, converting the anchor code through
	 * arrAkim2Midp.
	 */
	static public final void drawSubimage( int subimage_id, int dx, int dy, int anchor )
	{
		grActive.drawRegion( images[ subimage_image[ subimage_id ] ],
			subimage_x[ subimage_id ],
			subimage_y[ subimage_id ],
			subimage_w[ subimage_id ],
			subimage_h[ subimage_id ],
			subimage_flip[ subimage_id ],
			dx, dy,
			arrAkim2Midp[ anchor ] );
	}

	/**
	 * Returns the offset that moves a top or left position to the chosen alignment. For value 50
	 * it gives 0 for index 0, -25 for index 1 and -50 for index 2.
	 */
	static public final int __anchorOffset( int anc, int value )
	{
		return - ( value >>> __anchorShift[ anc ] );
	}
	
	/**
	 * Starts at frame_start and stops at the first negative part_sub, drawing each referenced
	 * subimage top-left anchored at (dx + part_x, dy + part_y).
	 */
	static public final void drawFrame( int frame_id, int dx, int dy )
	{
		for (int i = frame_start[ frame_id ]; part_sub[ i ] >= 0; i++)
		{
			grActive.drawRegion( images[ subimage_image[ part_sub[ i ] ] ],
				subimage_x[ part_sub[ i ] ],
				subimage_y[ part_sub[ i ] ],
				subimage_w[ part_sub[ i ] ],
				subimage_h[ part_sub[ i ] ],
				subimage_flip[ part_sub[ i ] ],
				dx + part_x[ i ],
				dy + part_y[ i ],
				Graphics.TOP | Graphics.LEFT );
		}
	}
	
	/**
	 * Mirrors the frame about dx: the transform's mirror bit is toggled with ^ 0x2 and each part
	 * is placed at dx - part_x - w. For dx 100, part_x 5 and w 10, the part spans 105..115
	 * unflipped and 85..95 flipped.
	 */
	static public final void drawFrameFlip( int frame_id, int dx, int dy, boolean flip )
	{
		if ( !flip )
		{
			drawFrame( frame_id, dx, dy );
		}
		else
		{
			for (int i = frame_start[ frame_id ]; part_sub[ i ] >= 0; i++)
			{
				grActive.drawRegion( images[ subimage_image[ part_sub[ i ] ] ],
					subimage_x[ part_sub[ i ] ],
					subimage_y[ part_sub[ i ] ],
					subimage_w[ part_sub[ i ] ],
					subimage_h[ part_sub[ i ] ],
					subimage_flip[ part_sub[ i ] ] ^ 0x2,
					dx - part_x[ i ] - subimage_w[ part_sub[ i ] ],
					dy + part_y[ i ],
					Graphics.TOP | Graphics.LEFT );
			}
		}
	}

	static public final void setClip( int x, int y, int w, int h )
	{
		grActive.setClip( x, y, w, h );
	}

	static public final void setColor( int color )
	{
		grActive.setColor( color );
	}

	static public final void setColor( int red, int green, int blue )
	{
		grActive.setColor( red, green, blue );
	}

	static public final void fillRect( int x, int y, int w, int h )
	{
		grActive.fillRect( x, y, w, h );
	}

	/**
	 * The stream holds an unsigned-short entry count and that many index shorts, then an
	 * unsigned-short byte count and the text bytes.
	 */
	static public final void loadTexts( DataInputStream dis ) throws Exception
	{
		_TextIndexes = readShortArray( dis, dis.readUnsignedShort() );
		_Texts = readByteArray( dis, dis.readUnsignedShort() );
	}

	/**
	 * index_id + 1 must still be inside the table, so the last index entry is only an end marker,
	 * not a text.
	 */
	static public final int textLength( int index_id )
	{
		return	_TextIndexes[ index_id + 1 ] - _TextIndexes[ index_id ];
	}

	/**
	 * dest needs room for textLength(index_id) bytes; the method returns the number of bytes
	 * copied.
	 */
	static public final int copyText( int index_id, byte[] dest )
	{
		int n = textLength( index_id );
		System.arraycopy( _Texts, _TextIndexes[ index_id ], dest, 0, n );
		return n;
	}

	/**
	 * Writes digit values 0..9 rather than character codes, so they index font glyphs directly.
	 * The first loop counts the digits and the second fills buf from the right: 305 gives {3,0,5}
	 * and returns 3, and 0 gives a single digit. Ten bytes hold every int's digits.
	 */
	static public final int copyNumber( byte[] buf, int number )
	{
		int value = number;
		int offset = 0;
		do
		{
			offset++;
		}
		while ( ( value /= 10 ) != 0 );
		int n, digit;
		n = offset;
		value = number;
		do
		{
			digit = value % 10;
			value /= 10;
			buf[--n] = (byte) digit;
		}
		while ( n > 0 );
		return offset;
	}

	/**
	 * Replaces only the first chr in buf[0..buflen) with rep[start..start+length), shifting the
	 * tail right by length - 1, so buf needs room for buflen + length - 1 bytes. For "A#B" and a
	 * length of 2, B moves to index 3, rep fills 1..2, and 4 is returned. With no match buflen is
	 * returned unchanged.
	 */
	static public final int replaceWithText( byte[] buf, int buflen, byte chr,
			byte[] rep, int start, int length )
	{
		for ( int i = 0; i < buflen; i++ )
		{
			if ( buf[i] == chr )
			{
				System.arraycopy( buf, i + 1, buf, i + length, buflen - 1 - i );
				System.arraycopy( rep, start, buf, i, length );
				buflen += length - 1;
				break;
			}
		}
		return buflen;
	}

	static public final int replaceWithText( byte[] buf, int buflen, byte chr,
			int index_id )
	{
		return replaceWithText( buf, buflen, chr, _Texts, _TextIndexes[index_id],
				_TextIndexes[index_id + 1] - _TextIndexes[index_id] );
	}

	static public final int replaceWithNumber( byte[] buf, int buflen,
			byte chr, int number )
	{
		byte num[] = new byte[ 10 ];
		return replaceWithText( buf, buflen, chr, num, 0, copyNumber( num,
				number ) );
	}

	/**
	 * Reads only when the font's image slot is empty, so a second call for a loaded font leaves
	 * dis unread. Layout: an unsigned-byte glyph count, then per-glyph x bytes, unsigned y bytes
	 * and width bytes, then the height, the space width, a byte stored as the gap 1 minus its
	 * value, and a compact PNG.
	 */
	static public final void loadFont( DataInputStream dis, int id )
			throws Exception
	{
		if ( _FontImage[id] == null )
		{
			int size = dis.readUnsignedByte();
			_FontX[id] = readByteArray( dis, size );
			_FontY[id] = readUnsignedByteArray( dis, size );
			_FontW[id] = readByteArray( dis, size );
			_FontH[id] = dis.readByte();
			_FontSpace[id] = dis.readByte();
			_FontInterChar[id] = (byte) ( 1 - dis.readByte() );
			_FontImage[id] = loadImage( dis );
		}
	}

	/**
	 * Clearing the image slot lets loadFont load this id again; the height, space and gap values
	 * are kept.
	 */
	static public final void unloadFont( int id )
	{
		_FontX[id] = null;
		_FontY[id] = null;
		_FontW[id] = null;
		_FontImage[id] = null;
		System.gc();
	}

	/**
	 * Values at or below CHAR_LAST are masked into glyph indices 128..243, so -20 becomes 236.
	 * Values -1..-12 stay negative and advance by the space width, and every result includes the
	 * inter-character gap.
	 */
	static public final int charWidthAdvance( int id, int chr )
	{
		if( chr <= CHAR_LAST )
			chr &= 0xff;
		return ( chr < 0 ? _FontSpace[id] : _FontW[id][chr] )
				+ _FontInterChar[id];
	}

	/**
	 * Returns the advance so callers can chain glyphs; negative control codes draw nothing but
	 * still advance. If drawing fails, the glyph data is printed and the advance is still
	 * returned.
	 */
	static private final int drawChar( int id, int chr, int x, int y )
	{
		if( chr <= CHAR_LAST )
			chr &= 0xff;
		if ( chr >= 0 )
			try
			{
				grActive.drawRegion( _FontImage[id], _FontX[id][chr],
						_FontY[id][chr], _FontW[id][chr], _FontH[id], 0, x, y,
						Graphics.TOP | Graphics.LEFT );
			}
			catch ( Exception ex )
			{
				System.out.println( "" + _FontImage[id] );
				System.out.println( "" + _FontX[id][chr] );
				System.out.println( "" + _FontY[id][chr] );
				System.out.println( "" + _FontW[id][chr] );
				System.out.println( "" + _FontH[id] );
				System.out.println( "" + x );
				System.out.println( "" + y );
				ex.printStackTrace();
			}
		return charWidthAdvance( id, chr );
	}

	/**
	 * Passes the text's end offset, so the range form treats n as an exclusive end index.
	 */
	static public final int textWidthAdvance( int id, int index_id )
	{
		return textWidthAdvance( id, _Texts, _TextIndexes[index_id],
				_TextIndexes[index_id + 1] );
	}

	/**
	 * n is an exclusive end index, not a count; for a range starting at 0 it equals the length.
	 */
	static public final int textWidthAdvance( int id, byte[] text, int ofs,
			int n )
	{
		int width = 0;
		for ( int i = ofs; i < n; i++ )
			width += charWidthAdvance( id, text[i] );
		return width;
	}

	/**
	 * Subtracts the gap added after the last glyph, which leaves the visible width.
	 */
	static public final int textWidthTotal( int id, byte[] text, int ofs,
			int n )
	{
		return textWidthAdvance( id, text, ofs, n ) - _FontInterChar[id];
	}

	static public final int textWidthTotal( int id, int index_id )
	{
		return textWidthTotal( id, _Texts, _TextIndexes[index_id],
				_TextIndexes[index_id + 1] );
	}

	static public final int textHeight( int id )
	{
		return _FontH[id];
	}

	static public final void drawText( int id, int index_id, int dx, int dy,
		int anchor )
	{
		drawText( id, _Texts, _TextIndexes[index_id],
			_TextIndexes[index_id + 1], dx, dy, anchor );
	}
	
	/**
	 * The horizontal code anchor & 3 shifts dx by part of the visible width, and the vertical code
	 * anchor >>> 2 shifts dy by part of the font height. With AA_CENTER, a width of 60 and a
	 * height of 12, the text starts 30 to the left and 6 above the point.
	 */
	static public final void drawText( int id, byte[] text, int ofs, int n,
			int dx, int dy, int anchor )
	{
		if ( ( anchor & 3 ) != 0 )
			dx += __anchorOffset( anchor & 3, textWidthTotal( id, text, ofs, n ) );
		
		if ( anchor > 3 )
			dy += __anchorOffset( anchor >>> 2, textHeight( id ) );

		for ( int i = ofs; i < n; i++ )
			dx += drawChar( id, text[i], dx, dy );
	}
	
	/**
	 * Treats the text and the digits of number as one run, anchoring by the sum of both visible
	 * widths and by the font height.
	 */
	public static void drawTextWithNumbers( int fontId, int textId, int number, int x, int y, int anchor )
	{
		byte num[] = new byte[ 10 ];
		int numLen = copyNumber( num, number );
		
		int w = textWidthTotal( fontId, _Texts, _TextIndexes[ textId ],
				_TextIndexes[ textId + 1 ] ) + textWidthTotal( fontId, num, 0, numLen );

		if ( ( anchor & 3 ) != 0 )
			x += __anchorOffset( anchor & 3, w );

		if ( anchor > 3 )
			y += __anchorOffset( anchor >>> 2, textHeight( fontId ) );

		for ( int i = _TextIndexes[ textId ] ; i < _TextIndexes[ textId + 1 ]; i++ )
			x += drawChar( fontId, _Texts[ i ], x, y );
		
		for( int i=0 ; i<numLen ; ++i )
			x += drawChar( fontId, num[ i ], x, y );
	}

	static public final void drawNumber( int font, int number, int dx, int dy,
			int anchor )
	{
		byte num[] = new byte[ 10 ];
		int numLen = copyNumber( num, number );

		drawText( font, num, 0, numLen, dx, dy, anchor );
	}

	/**
	 * Each digit is an 11 by 16 cell of the color-font image: the clip shows one cell and the
	 * image is shifted left by digit * 11, so digit 3 shows image columns 33..43. Afterwards the
	 * clip is reset to the full screen, not to the clip in force before.
	 */
	static public final void drawColorNumber( int number, int x, int y )
	{
		String num = String.valueOf( number );
		int shift = 0;
		
		final int w = 11;
		final int h = 16;
		
		for( int i=0 ; i<num.length() ; ++i )
		{		
			int digit = Integer.parseInt( num.substring( i , i + 1 ) );
			grActive.setClip( x + shift, y, w, h );
			grActive.drawImage( images[ D.IMAGE_COLOR_FONT ], x - ( digit * w ) + shift, y, 0 );	
			shift += w;
		}
		
		restoreClip();
	}
	
	/**
	 * Rows read by drawCubes: column 0 is the piece's x in the cube image and column 2 its width,
	 * while the height is CUBE_H.
	 */
	static public final char[][] CUBES =
	{
		{ 0, 26, 18, 30 },
		{ 18, 24, 25, 22 },
		{ 43, 24, 18, 23 },
	};
	
	static private final int ACTION_SYMBOL_X = 0;
	static private final int ACTION_SYMBOL_Y = 1;
	static private final int ACTION_SYMBOL_W = 2;
	static private final int ACTION_SYMBOL_H = 22;
	static private final int CUBE_H = 28;
	
	/**
	 * Shows one cube piece through a CUBE_H-high clip window at (x, y), shifting the image left by
	 * the piece's source x.
	 */
	static public final void drawCubes( int x, int y, int cube )
	{
		grActive.setClip( x, y, CUBES[ cube ][ ACTION_SYMBOL_W ], CUBE_H );
		grActive.drawImage( images[ D.IMAGE_CUBES ], x - ( CUBES[ cube ][ ACTION_SYMBOL_X ] ), y, 0 );
		restoreClip();
	}
	
	static public final void drawActionBanner()
	{
		int x, y;
		x = 30;
		y = 130;
		
		drawCubes( x - 28, y - 5, 0 );
		drawCubes( x - 7, y - 25, 1 );
		drawCubes( x + 18, y - 13, 2 );
		
		drawText( Fonts.FONT_BLACK, D.T_WINNER, 120, 160, AA_CENTER );
		
		x = 210;
		y = 175;
		
		drawCubes( x + 4, y - 7, 0 );
		drawCubes( x - 21, y + 11, 1 );
		drawCubes( x - 47, y, 2 );

		restoreClip();
	}
	
	/**
	 * Row 0 is the leading symbol and rows 1..10 are the digits 0..9, each given as source x,
	 * source y and width in the bomb font image.
	 */
	static final public char[][] BOMB_NUMBERS = new char[][]{ 

	{ 120, 0, 0 }, //x, y, w
	{ 1, 0, 7 },
	{ 17, 0, 10 },
	{ 0, 14, 9 },
	{ 16, 15, 10 },
	{ 33, 14, 10 },
	{ 50, 14, 10 },
	{ 67, 14, 9 },
	{ 83, 14, 10 },
	{ 99, 14, 10 },
	{ 116, 14, 10 }

	};
	
	/**
	 * Draws the leading symbol in a 13 by 13 clip, then draws each digit d through row d + 1 and
	 * advances by its width. Digit 2 uses {0, 14, 9}, a 9-wide window onto the image shifted up by
	 * 14.
	 */
	public static void drawBombNumber( int bombNumber, int x, int y )
	{
		String numb = String.valueOf( bombNumber );
		int numSize = String.valueOf( bombNumber ).length();
		
		int shift = x;
		grActive.setClip( shift, y, 13, 13 );	
		grActive.drawImage( images[ D.IMAGE_BOMB_SHRIFT ], shift, y, 0 );	
		shift += BOMB_NUMBERS[ 0 ][2];
		
		for( int i=0 ; i<numSize ; ++i )
		{
			int digit = Integer.parseInt( numb.substring( i , i + 1 ) );
			
			grActive.setClip( shift, y, BOMB_NUMBERS[ digit + 1 ][ 2 ], 13 );
			grActive.drawImage( images[ D.IMAGE_BOMB_SHRIFT ], shift - BOMB_NUMBERS[ digit + 1 ][ 0 ], y - BOMB_NUMBERS[ digit + 1 ][ 1 ], 0 );
			shift += BOMB_NUMBERS[ digit + 1][2];
		}
	}
	
	/**
	 * Two-digit levels push the cube groups 5 pixels further out to fit the wider text: level 12
	 * puts them at x 35 and 205, and level 5 at 40 and 200.
	 */
	public static void drawLevel( int level )
	{
		//x correction for banner
		int levelCorrection = level > 9 ? 85 : 80;
		
		int x, y;
		x = 120 - levelCorrection;
		y = 149;
		
		drawCubes( x - 28, y - 5, 0 );
		drawCubes( x - 15, y - 32, 1 );
		drawCubes( x + 14, y - 28, 2 );
		
		drawTextWithNumbers( Fonts.FONT_BLACK, D.T_LEVEL_N, level, 120, 160, AA_CENTER );
		
		x = 120 + levelCorrection;
		
		drawCubes( x + 4, y - 7, 0 );
		drawCubes( x - 4, y + 21, 1 );
		drawCubes( x - 32, y + 23, 2 );
		
		restoreClip();
	}
	
	static public final void restoreClip()
	{
		setClip( 0, 0, W, H );
	}
	
	/**
	 * Resolves the name as a resource relative to C's class.
	 */
	static public final DataInputStream getFile( String name )
	{
		return new DataInputStream(  C.instance.getClass().getResourceAsStream( name ) );
	}

	static public final DataInputStream getAmrStream( byte[] data )
	{
		return new DataInputStream( new ByteArrayInputStream( data ) );
	}
	
	static public final byte[] readByteArray( DataInputStream dis, int size ) throws Exception
	{
		byte[] array = new byte[size];
		dis.readFully( array );
		return array;
	}
	
	static public final int[] readUnsignedByteArray( DataInputStream dis, int size ) throws Exception
	{
		int[] array = new int[size];
		for(int i=0 ; i<size ; ++i)
		{
			array[ i ] = dis.readUnsignedByte();
		}
		return array;
	}
	
	static public final short[] readByteArrayAsShort( DataInputStream dis, int size ) throws Exception
	{
		short[] array = new short[size];
		for(int i=0 ; i<size ; ++i)
		{
			array[ i ] = (short)dis.readUnsignedByte();
		}
		return array;
	}
	
	static public final short[] readShortArray( DataInputStream dis, int size ) throws Exception
	{
		short[] array = new short[size];
		for(int i=0 ; i<size ; ++i)
		{
			array[ i ] = dis.readShort();
		}
		return array;
	}
	
	static public final boolean[] readBoolArray( DataInputStream dis, int size ) throws Exception
	{
		boolean[] array = new boolean[size];
		for( int i = 0; i < size; ++i )
		{
			array[ i ] = dis.readBoolean();
		}
		return array;
	}
	
	/**
	 * Reads record 1 of the named store and returns null on any failure, including a missing
	 * store, since the store is opened without being created.
	 */
	static public final DataInputStream storeGet( String name )
	{
		try
		{
			final RecordStore rs = RecordStore.openRecordStore( name, false );
			final byte[] data = rs.getRecord( 1 );
			rs.closeRecordStore();
			return new DataInputStream( new ByteArrayInputStream( data ) );
		}
		catch( Exception ex )
		{
		}
		return null;
	}

	/**
	 * Creates the store if needed and keeps a single record, overwriting record 1 when any record
	 * already exists.
	 */
	static public void storeSet( String name, ByteArrayOutputStream data )
	{
		RecordStore rs = null;
		try
		{
			// The record is replaced in place, so a store too full for the new one keeps the old.
			rs = RecordStore.openRecordStore( name, true );
			if ( rs.getNumRecords() > 0 )
				rs.setRecord( 1, data.toByteArray(), 0, data.size() );
			else
				rs.addRecord( data.toByteArray(), 0, data.size() );
			rs.closeRecordStore();
		}
		catch( Exception ex )
		{
			try
			{
				rs.closeRecordStore();
			}
			catch( Exception ex2 )
			{
			}
		}
	}

	static public void storeDelete( String name )
	{
		try
		{
			RecordStore.deleteRecordStore( name );
		}
		catch( Exception ex )
		{
		}
	}

	/**
	 * Makes the repaint synchronous: it clears C.bPaintOk, requests and services a repaint, then
	 * yields until C.bPaintOk is true again.
	 */
	static public final void Load_Repaint()
	{
		C.bPaintOk = false;
		C.instance.repaint();
		C.instance.serviceRepaints();
		while( !C.bPaintOk )
		{
			Thread.yield();
		}
	}
	
	/**
	 * Waits for C.iTaskId to return to 0 so that one task runs at a time, and sets the id before
	 * starting the thread so the new run sees it.
	 */
	static public final void newTask( int iTaskID )
	{
		while ( C.iTaskId != 0 )
			Thread.yield();
		C.iTaskId = iTaskID;
		new Thread( C.instance  ).start();

	}
	
	/**
	 * Sound is stopped before the midlet is destroyed; failures from destroyApp are ignored.
	 */
	static public final void terminate()
	{
		Snd.sndStop();
		try
		{
			M.instance.destroyApp( false );
		}
		catch ( Exception ex )
		{
		}
	}
	
}
