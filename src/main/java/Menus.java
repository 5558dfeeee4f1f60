/**
 * Builds, draws and drives list menus, a main-menu carousel, a character grid for entering a
 * high-score name and a wrapped text viewer, all through shared static fields. constructMenu picks
 * the menu's short array using Man.iNextScene, works out the layout and draws the background, box
 * and visible rows. paint then copies the buffer to the canvas each frame, scrolling as keys or
 * the current item require. operateMenu turns key actions into selection moves or scene changes
 * through doAction. The Enter_ methods reuse the same layout fields for the grid (column count in
 * iNumFitting, cursor in iTopItem), and wrapText fills the line breaks that text menus draw from.
 */
public class Menus {
    public static final int INDEX_MENUTYPE = 0;
    public static final int INDEX_TEXT_HEADER = 1;
    public static final int INDEX_TEXT_SOFT1 = 2;
    public static final int INDEX_TEXT_SOFT2 = 3;
    public static final int INDEX_CONTROL_CURRENTITEM = 4;
    public static final int INDEX_UNCONTR_SOFT1SCENE = 4;
    public static final int INDEX_SOFT2SCENE = 5;
    public static final int INDEX_MENU_FIRSTITEM = 6;
    public static final int INDEX_VIEWER_TEXT = 6;

    public static int iMenuType;
    public static boolean bScrolling;
    public static boolean bControllable;
    public static int iDataSource;
    public static int iItemHeight;
    public static int iTextOffset;
    public static int iContentX1;
    public static int iContentX2;
    public static int iBarWidth;
    public static int iAnchorX;
    public static int iAnchorConstant;
    public static int iTopY;
    public static int iFont;
    public static short[] arrMenuData;
    public static int iDisableBits;
    public static int iNumItems;
    public static int iTopItem;
    public static int iNumFitting;
    public static int iRequestedCurrentItem = -1;

    private static final int TYPEMATIC_DELAY = 400;
    private static final int TYPEMATIC_REPEAT = 160;

    private static long lTypematic;
    private static long graphic_lStart;

    public static final void constructMenu() {
        // The menu is looked up by the scene about to start, so this must run while Man.iNextScene
        // still names the menu scene.
        arrMenuData = Man.arrMenuData[Man.iNextScene - Man.SC_MENU_MIN];
        short typeIndex = arrMenuData[INDEX_MENUTYPE];
        iFont = Skin.MENU_TYPEINFO_FONT[typeIndex];
        bControllable = false;
        iContentX1 = Skin.MENU_CONTENT_X1;
        switch (iDataSource = Skin.MENU_TYPEINFO_DATASOURCE[typeIndex]) {
            // Controllable menus fall through and use the same text list as DATASOURCE_ARRAY.
            case Skin.DATASOURCE_ARRAY_CONTROLLABLE:
                bControllable = true;
                iDataSource = Skin.DATASOURCE_ARRAY;
            case Skin.DATASOURCE_ARRAY:
                // The array holds six header entries followed by one text per item and then one
                // scene or action per item, so the item count is half of what remains. For
                // example, a length of 14 gives (14 - 6) >> 1 = 4 items: texts at 6..9 and actions
                // at 10..13.
                iNumItems = arrMenuData.length - INDEX_MENU_FIRSTITEM >> 1;
                break;
            case Skin.DATASOURCE_TEXT:
                short textIndex = arrMenuData[INDEX_VIEWER_TEXT];
                wrap_arrText = Dev._Texts;
                wrap_iStartIndex = Dev._TextIndexes[textIndex];
                wrap_iEndIndex = Dev._TextIndexes[textIndex + 1];
                iContentX1 = 8;
                wrapText();
                break;
            case Skin.DATASOURCE_HISCORES:
                iNumItems = Skin.HISC_COUNT;
                break;
        }
        // A requested item overrides the stored selection for this construction only, and then the
        // request is cleared.
        if (iRequestedCurrentItem >= 0) {
            arrMenuData[INDEX_CONTROL_CURRENTITEM] = (short) iRequestedCurrentItem;
            iRequestedCurrentItem = -1;
        }
        // skip disabled items
        while ((iDisableBits & 1 << arrMenuData[INDEX_CONTROL_CURRENTITEM]) != 0) {
            arrMenuData[INDEX_CONTROL_CURRENTITEM]++;
            if (arrMenuData[INDEX_CONTROL_CURRENTITEM] >= iNumItems) {
                arrMenuData[INDEX_CONTROL_CURRENTITEM] = 0;
            }
        }
        // The main menu is drawn entirely by paint as a carousel. Zeroing graphic_lStart makes the
        // elapsed time large, so no slide or pressed arrow shows at first.
        if (Man.iNextScene == Man.SC_MENU_MAIN) {
            iNumFitting = 0;
            graphic_lStart = 0L;
            return;
        }
        int headerHeight;
        if (arrMenuData[INDEX_TEXT_HEADER] == 0) {
            headerHeight = Skin.MENU_BOX_Y1_NOHEADER;
        } else {
            headerHeight = Skin.MENU_BOX_Y1;
        }
        iNumFitting = Skin.getNumFitting(headerHeight, Skin.MENU_BOX_Y2, iItemHeight = Skin.MENU_TYPEINFO_ITEM_HEIGHT[typeIndex]);
        // Controllable menus start with the selection centred in the window, clamped to the list.
        // With 10 items, 4 fitting and item 7 selected, the result is max(0, min(6, 7 - 2)) = 5.
        iTopItem = bControllable ?  Math.max(0, Math.min(iNumItems - iNumFitting, arrMenuData[INDEX_CONTROL_CURRENTITEM] - (iNumFitting >> 1))) : 0;
        bScrolling = iNumItems > iNumFitting;
        int visibleCount = Math.min(iNumItems, iNumFitting);
        // Centres the visible rows between the header and the box bottom. With a header of 40, a
        // box bottom of 280 and 5 rows of 30, (40 + 280 - 150) >> 1 = 85, so the rows span 85..235
        // around the midpoint 160.
        iTopY = headerHeight + Skin.MENU_BOX_Y2 - visibleCount * iItemHeight >> 1;
        iAnchorConstant = Skin.MENU_TYPEINFO_ALIGNMENT_X[typeIndex];
        iTextOffset = Skin.MENU_TYPEINFO_TEXTOFFSET_Y[typeIndex];
        iContentX2 = 240 - iContentX1;
        iBarWidth = Skin.MENU_BAR_WIDTH;
        int boxRight = Skin.MENU_BOX_X2;
        // leave room for the scrollbar
        if (bScrolling) {
            iBarWidth -= 4;
            boxRight -= 4;
            iContentX2 -= 4;
        }
        // An alignment of 0 anchors text at the left content edge. Any other value uses the
        // midpoint (iContentX1 + iContentX2) >> 1.
        iAnchorX = iAnchorConstant == 0 ? iContentX1 : iContentX1 + iContentX2 >> 1;
        Skin.drawBackground(arrMenuData[INDEX_TEXT_HEADER], arrMenuData[INDEX_TEXT_SOFT1], arrMenuData[INDEX_TEXT_SOFT2]);
        Skin.drawBox(Skin.MENU_BOX_X1, headerHeight, boxRight, Skin.MENU_BOX_Y2);
        for (int item = iTopItem; item < iTopItem + visibleCount; item++) {
            // Passing wrapped=true puts item i into buffer slot i % iNumFitting, which is the ring
            // layout paint relies on. Only the freshly inserted high score is drawn selected.
            drawMenuItem(item, true, false, iDataSource == Skin.DATASOURCE_HISCORES && item == hisc_iCurrent);
        }
        // The new-score highlight is shown for a single construction only.
        hisc_iCurrent = -1;
    }

    /**
     * Redraws only the newly revealed item into the ring slot it takes over. highlight=true
     * repaints the row background first so the old slot content is erased.
     */
    private static final void scrollUp() {
        if (iTopItem > 0) {
            Dev.switchToBuffer();
            drawMenuItem(--iTopItem, true, true, false);
        }
    }

    private static final void scrollDown() {
        // Scrolls only while items remain below the window, and draws the item that enters at the
        // bottom.
        if (iTopItem + iNumFitting < iNumItems) {
            Dev.switchToBuffer();
            drawMenuItem(iTopItem++ + iNumFitting, true, true, false);
        }
    }

    // key repeat: initial delay, then a fixed repeat interval
    private static final boolean checkTypematic() {
        // lTypematic is 0 while no key is held. The first call fires and sets the next time to now
        // + 400. Later calls fire when that time is reached and add 160 to the stored time, not to
        // now, so repeats do not drift: a press at 1000 fires at 1000, 1400, 1560, 1720 and so on.
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis < lTypematic) {
            return false;
        }
        lTypematic = lTypematic == 0 ? currentTimeMillis + TYPEMATIC_DELAY : lTypematic + TYPEMATIC_REPEAT;
        return true;
    }

    public static final void paint() {
        if (Man.iScene == Man.SC_MENU_MAIN) {
            // In the main menu, iAnchorX holds the slide distance and direction, and iNumFitting
            // holds the previously selected item, both set by operateMenu.
            long elapsed = System.currentTimeMillis() - graphic_lStart;
            Dev.drawImage(D.IMG_LOGO2_1);
            int blink;
            // While elapsed is under GRAPHIC_PRESSTIME, the arrow on the side of the move is drawn
            // in its pressed frame: left when iAnchorX < 0, right when iAnchorX > 0.
            Dev.drawFrame((blink = (elapsed < Skin.GRAPHIC_PRESSTIME) ? 1 : 0) != 0 && iAnchorX < 0 ? D.FR_MENU_LEFT_1 : D.FR_MENU_LEFT_0, Skin.GRAPHIC_ARROW_X1, Skin.GRAPHIC_Y);
            Dev.drawFrame(blink != 0 && iAnchorX > 0 ? D.FR_MENU_RIGHT_1 : D.FR_MENU_RIGHT_0, Skin.GRAPHIC_ARROW_X2, Skin.GRAPHIC_Y);
            Dev.setClip(Skin.GRAPHIC_TEXT_X1, 0, Skin.GRAPHIC_TEXT_WIDTH, 320);
            // Moves linearly from iAnchorX to 0. The new item slides in from the side while the
            // old one is drawn iAnchorX further along, sliding out. With iAnchorX = W, the new
            // text starts at 120 + W with the old at 120, and ends at 120 with the old at 120 - W.
            int animation = getAnimation(iAnchorX, 0, Skin.GRAPHIC_SCROLLTIME, elapsed);
            Dev.drawText(Skin.GRAPHIC_FONT, arrMenuData[arrMenuData[INDEX_CONTROL_CURRENTITEM] + INDEX_MENU_FIRSTITEM], 120 + animation, Skin.GRAPHIC_Y, Dev.AA_CENTER);
            if (animation != 0) {
                Dev.drawText(Skin.GRAPHIC_FONT, arrMenuData[iNumFitting + INDEX_MENU_FIRSTITEM], 120 + animation - iAnchorX, Skin.GRAPHIC_Y, Dev.AA_CENTER);
            }
            Dev.setClip(0, 0, 240, 320);
            return;
        }
        // Text and high-score lists have no selection, so up and down scroll the view directly,
        // paced by checkTypematic. When a held key is not yet due, paint returns before drawing
        // anything this frame.
        if (!bControllable) {
            if ((Man.iPressCommand & Keys.BIT_UP) != 0) {
                if (!checkTypematic()) {
                    return;
                }
                scrollUp();
            } else if ((Man.iPressCommand & Keys.BIT_DOWN) != 0) {
                if (!checkTypematic()) {
                    return;
                }
                scrollDown();
            } else {
                lTypematic = 0;
            }
        } else {
            // Scrolls one row at a time until the selection is inside the window. Each step
            // redraws only one ring slot in the buffer.
            while (arrMenuData[INDEX_CONTROL_CURRENTITEM] < iTopItem) {
                scrollUp();
            }
            while (arrMenuData[INDEX_CONTROL_CURRENTITEM] >= iTopItem + iNumFitting) {
                scrollDown();
            }
        }
        Dev.switchToCanvas();
        Dev.drawBuffer(0, 0);
        int pixelOffset;
        // the buffer is used as a ring of rows; draw it in two parts
        if (bScrolling && (pixelOffset = iTopItem % iNumFitting * iItemHeight) != 0) {
            int lowerHeight = iNumFitting * iItemHeight - pixelOffset;
            Dev.setClip(Skin.MENU_BAR_X1, iTopY, iBarWidth, lowerHeight);
            Dev.drawBuffer(0, -pixelOffset);
            Dev.setClip(Skin.MENU_BAR_X1, iTopY + lowerHeight, iBarWidth, pixelOffset);
            Dev.drawBuffer(0, lowerHeight);
            // Restores the full 240 by 320 clip.
            Dev.setClip(0, 0, 240, 320);
        }
        if (bControllable) {
            // The selection bar is drawn straight on the canvas at its on-screen row
            // (wrapped=false), so it never stays in the buffer.
            drawMenuItem(arrMenuData[INDEX_CONTROL_CURRENTITEM], false, false, true);
        }
        Man.onDrawValues();
        if (bScrolling) {
            int listHeight = iNumFitting * iItemHeight;
            if (iTopItem > 0) {
                Dev.drawFrame(D.FR_MENU_SCROLL_UP, Skin.MENU_SCROLLBAR_X, iTopY);
            }
            if (iTopItem + iNumFitting< iNumItems) {
                Dev.drawFrame(D.FR_MENU_SCROLL_DOWN, Skin.MENU_SCROLLBAR_X, iTopY + listHeight);
            }
            Dev.setColor(Skin.COLOR_MENU_SCROLLBAR);
            Dev.fillRect(Skin.MENU_SCROLLBAR_X, iTopY, Skin.MENU_SCROLLBAR_WIDTH, listHeight);
            // The thumb is a quarter of the list height and moves in proportion to iTopItem /
            // (iNumItems - iNumFitting), which is above zero whenever bScrolling is set. With a
            // list of 120, 10 items, 4 fitting and top 3, the thumb sits at 90 * 3 / 6 = 45.
            int thumbHeight = listHeight >> 2;
            Dev.setColor(Skin.COLOR_MENU_SCROLLBAR_THUMB);
            Dev.fillRect(Skin.MENU_SCROLLBAR_X, iTopY + (listHeight - thumbHeight) * iTopItem / (iNumItems - iNumFitting), Skin.MENU_SCROLLBAR_WIDTH, thumbHeight);
        }
        if (iDataSource == Skin.DATASOURCE_TEXT) {
            // Pictures are placed by the line that follows their marker, relative to the top line.
            // The clip hides any part outside the list band.
            Dev.setClip(0, iTopY, 240, iNumFitting * iItemHeight);
            for (int picIndex = 0; picIndex < wrap_iPicCount; ++picIndex) {
                Dev.drawFrame(D.HELP_ILLUSTRATIONS[picIndex], Skin.MENU_CONTENT_X1, iTopY + (wrap_arrPicLine[picIndex] - iTopItem) * iItemHeight);
            }
        }
    }

    public static final void operateMenu(int action) {
        if (Man.iScene == Man.SC_MENU_MAIN) {
            // The previous selection is kept in iNumFitting before it changes, so paint can slide
            // it out.
            iNumFitting = arrMenuData[INDEX_CONTROL_CURRENTITEM];
            graphic_lStart = System.currentTimeMillis();
            switch (action) {
                case Keys.ACT_UP:
                    iAnchorX = -Skin.GRAPHIC_TEXT_WIDTH;
                    break;
                case Keys.ACT_LEFT:
                    // Left is treated like up and right like down, so the controllable switch
                    // below only needs up and down.
                    action = Keys.ACT_UP;
                    iAnchorX = -Skin.GRAPHIC_TEXT_WIDTH;
                    break;
                case Keys.ACT_RIGHT:
                    action = Keys.ACT_DOWN;
                case Keys.ACT_DOWN:
                    iAnchorX = Skin.GRAPHIC_TEXT_WIDTH;
                    break;
                default:
                    // Any other action cancels the slide animation by making the elapsed time
                    // large.
                    graphic_lStart = 0;
                    break;
            }
        }
        if (action == Keys.ACT_BACK) {
            // Back runs the scene or action stored in the second soft-key slot.
            doAction(arrMenuData[INDEX_SOFT2SCENE]);
        }
        if (bControllable) {
            switch (action) {
                case Keys.ACT_UP:
                    // Moves with wraparound in both directions and skips disabled items. As with
                    // constructMenu, at least one item must be enabled for the loop to end.
                    do {
                        if (--arrMenuData[INDEX_CONTROL_CURRENTITEM] < 0) {
                            arrMenuData[INDEX_CONTROL_CURRENTITEM] = (short) (iNumItems - 1);
                        }
                    } while ((iDisableBits & 1 << arrMenuData[INDEX_CONTROL_CURRENTITEM]) != 0);
                    break;
                case Keys.ACT_DOWN:
                    do {
                        if (++arrMenuData[INDEX_CONTROL_CURRENTITEM] >= iNumItems) {
                            arrMenuData[INDEX_CONTROL_CURRENTITEM] = 0;
                        }
                    } while ((iDisableBits & 1 << arrMenuData[INDEX_CONTROL_CURRENTITEM]) != 0);
                    break;
                case Keys.ACT_OK:
                    // Runs the action stored for the selected item in the second half of the
                    // array.
                    doAction(arrMenuData[INDEX_MENU_FIRSTITEM + iNumItems + arrMenuData[INDEX_CONTROL_CURRENTITEM]]);
                    break;
            }
        }
    }

    private static final void drawMenuItem(int index, boolean wrapped, boolean highlight, boolean selected) {
        // wrapped gives the ring slot in the buffer. Otherwise the row is taken relative to
        // iTopItem on screen.
        int rowY = iTopY + (wrapped ? index % iNumFitting : index - iTopItem) * iItemHeight;
        if (highlight) {
            Dev.setColor(Skin.COLOR_MENU_BOX);
            // The fill spans the scrollbar width as well, so a slot drawn during scrolling fully
            // replaces the old row.
            Dev.fillRect(Skin.MENU_BAR_X1, rowY, Skin.MENU_BAR_WIDTH_SCROLLBAR, iItemHeight);
        }
        // A disabled item keeps only its cleared background.
        if ((iDisableBits & 1 << index) != 0) {
            return;
        }
        if (selected) {
            Dev.setColor(Skin.COLOR_MENU_SELECTED);
            Dev.fillRect(Skin.MENU_BAR_X1, rowY + 2, iBarWidth, Skin.MENU_BAR_HEIGHT);
        }
        int textY = rowY + iTextOffset;
        switch (iDataSource) {
            case Skin.DATASOURCE_ARRAY:
                Dev.drawText(iFont, arrMenuData[INDEX_MENU_FIRSTITEM + index], iAnchorX, textY, iAnchorConstant);
                break;
            case Skin.DATASOURCE_TEXT:
                // The line runs from its break to one before the next break, which leaves out the
                // separator or line-ending character. The final break is end + 1, so the last line
                // ends at the text end.
                Dev.drawText(iFont, Dev._Texts, wrap_arrBreaks[index], wrap_arrBreaks[index + 1] - 1, iAnchorX, textY, iAnchorConstant);
                break;
            case Skin.DATASOURCE_HISCORES:
                Dev.drawText(iFont, hisc_arrName[index], 0, hisc_arrLength[index], iAnchorX, textY, iAnchorConstant);
                Dev.drawNumber(iFont, hisc_arrScore[index], Skin.MENU_CONTENT_X2, textY, Dev.AA_TOPRIGHT);
                break;
        }
    }

    public static final void drawOnOff(int index, boolean on) {
        drawValue(index, on ? D.T_ON : D.T_OFF);
    }

    public static final void drawHideShow(int index, boolean shown) {
        drawValue(index, shown ? D.T_SHOW : D.T_HIDE);
    }

    public static final void drawValue(int index, int textIndex) {
        if ((iDisableBits & 1 << index) != 0) {
            return;
        }
        // Values are drawn only for rows inside the window, right-aligned at iContentX2.
        if (index < iTopItem || index >= iTopItem + iNumFitting) {
            return;
        }
        int rowTextY = iTopY + (index - iTopItem) % iNumFitting * iItemHeight + iTextOffset;
        Dev.drawText(iFont, textIndex, iContentX2, rowTextY, Dev.AA_TOPRIGHT);
    }

    public static final void doAction(int iNextScene) {
        // Values at or above Man.SC_MIN are scene ids for the next scene. Smaller values are
        // action codes handled by Man.onAction.
        if (iNextScene >= Man.SC_MIN) {
            Man.iNextScene = iNextScene;
        } else {
            Man.onAction(iNextScene);
        }
    }

    public static final int ENTER_MAXLENGTH = 31;
    public static byte[] enter_arrText = new byte[ENTER_MAXLENGTH];
    public static int enter_iLength;
    public static final int HISC_LASTENTRY = Skin.HISC_COUNT - 1;
    public static int hisc_iCurrent = -1;
    public static final byte[][] hisc_arrName = new byte[Skin.HISC_COUNT][ENTER_MAXLENGTH];
    public static final byte[] hisc_arrLength = new byte[Skin.HISC_COUNT];
    public static final int[] hisc_arrScore = new int[Skin.HISC_COUNT];

    public static final void Enter_construct() {
        // the first two bytes of text 22 hold the grid's column and row counts
        short textStart = Dev._TextIndexes[D.T_ABC_DIMENSIONS];
        iNumFitting = Dev._Texts[textStart];
        byte numRows = Dev._Texts[textStart + 1];
        // iNumItems is the index of the last grid character, which acts as erase. iNumFitting is
        // the column count, iAnchorX the column spacing and iItemHeight the row spacing.
        iNumItems = Dev.textLength(D.T_ABC) - 1;
        iAnchorX = Skin.ENTER_ABC_WIDTH / iNumFitting;
        iItemHeight = Skin.ENTER_MATRIX_HEIGHT / (numRows + 1);
        // Centres the columns: with 8 columns and an ENTER_ABC_WIDTH of 200, the spacing is 25 and
        // (240 - 7 * 25) >> 1 = 32.
        iContentX1 = 240 - (iNumFitting - 1) * iAnchorX >> 1;
        iTopY = 346 - (numRows - 1) * iItemHeight >> 1;
        iTopItem = 0;
        Dev.switchToBuffer();
        Skin.drawBackground(D.T_ENTER_HEADER, D.T_ERASE, D.T_OK);
        Skin.drawBox(Skin.ENTER_CONTENT_X1, Skin.ENTER_LINE_Y1, Skin.ENTER_CONTENT_X2, Skin.ENTER_LINE_Y2);
        Skin.drawBox(Skin.ENTER_CONTENT_X1, Skin.ENTER_MATRIX_Y1, Skin.ENTER_CONTENT_X2, Skin.ENTER_MATRIX_Y2);
        short itemsStart = Dev._TextIndexes[D.T_ABC];
        // Uses <= so the final erase character is drawn too.
        for (int itemIndex = 0; itemIndex <= iNumItems; ++itemIndex) {
            int rowIndex = itemIndex / iNumFitting;
            int colIndex = itemIndex % iNumFitting;
            int itemX = iContentX1 + colIndex * iAnchorX;
            int itemY = iTopY + rowIndex * iItemHeight;
            Dev.drawText(Skin.FONT_ENTER, Dev._Texts, itemsStart + itemIndex, itemsStart + itemIndex + 1, itemX, itemY, Dev.AA_TOP);
        }
    }

    public static final void Enter_KeyPress(int keyCode, int action) {
        if (keyCode == Keys.ENTER_KEY_ERASE) {
            if (enter_iLength> 0) {
                --enter_iLength;
            }
        } else {
            switch (action) {
                case Keys.ACT_UP:
                    // Up and down move by one row, and left and right by one cell, clamped to the
                    // grid ends without wrapping.
                    iTopItem = Math.max(iTopItem - iNumFitting, 0);
                    break;
                case Keys.ACT_LEFT:
                    iTopItem = Math.max(iTopItem - 1, 0);
                    break;
                case Keys.ACT_RIGHT:
                    iTopItem = Math.min(iTopItem + 1, iNumItems);
                    break;
                case Keys.ACT_DOWN:
                    iTopItem = Math.min(iTopItem + iNumFitting, iNumItems);
                    break;
                case Keys.ACT_OK:
                    // the last grid item acts as backspace
                    if (iTopItem == iNumItems) {
                        if (enter_iLength > 0) {
                            --enter_iLength;
                        }
                    } else {
                        // Appends the chosen character, then takes it back if the name would
                        // exceed ENTER_MAXWIDTH in pixels.
                        enter_arrText[enter_iLength++] = Dev._Texts[Dev._TextIndexes[D.T_ABC] + iTopItem];
                        if (Dev.textWidthTotal(Skin.FONT_ENTER, enter_arrText, 0, enter_iLength) > Skin.ENTER_MAXWIDTH) {
                            --enter_iLength;
                        }
                    }
                    break;
                case Keys.ACT_BACK:
                    // insert the new score, shifting lower entries down
                    hisc_iCurrent = Skin.HISC_COUNT - 1;
                    while (hisc_iCurrent > 0 && hisc_arrScore[hisc_iCurrent - 1] < G.iScore) {
                        int lower = hisc_iCurrent--;
                        byte[] name = hisc_arrName[lower];
                        hisc_arrName[lower] = hisc_arrName[hisc_iCurrent];
                        hisc_arrName[hisc_iCurrent] = name;
                        hisc_arrLength[lower] = hisc_arrLength[hisc_iCurrent];
                        hisc_arrScore[lower] = hisc_arrScore[hisc_iCurrent];
                    }
                    // hisc_iCurrent keeps the insertion slot so constructMenu can highlight it in
                    // the high-score list.
                    hisc_arrLength[hisc_iCurrent] = (byte) enter_iLength;
                    System.arraycopy(enter_arrText, 0, hisc_arrName[hisc_iCurrent], 0, enter_iLength);
                    hisc_arrScore[hisc_iCurrent] = G.iScore;
                    Man.iNextScene = Man.LAC_SAVEHISCORES;
                    break;
            }
        }
    }

    public static final void Enter_paint() {
        Dev.drawBuffer(0, 0);
        int col = iTopItem % iNumFitting;
        int row = iTopItem / iNumFitting;
        int x = iContentX1 + col * iAnchorX;
        int y = iTopY + row * iItemHeight;
        Dev.setColor(Skin.COLOR_MENU_SELECTED);
        // An 18 by 18 highlight is placed behind the cursor cell, and the cell's character is
        // redrawn over it.
        Dev.fillRect(x - (iAnchorX >> 1) + 7, y + 2, 18, 18);
        int textIndex = Dev._TextIndexes[D.T_ABC] + iTopItem;
        Dev.drawText(Skin.FONT_ENTER, Dev._Texts, textIndex, textIndex + 1, x, y, Dev.AA_TOP);
        // The name typed so far is centred on the entry line.
        Dev.drawText(Skin.FONT_ENTER, enter_arrText, 0, enter_iLength, 120, Skin.ENTER_LINE_TEXT_Y, Dev.AA_CENTER);
    }

    public static byte[] wrap_arrText;
    public static int wrap_iStartIndex;
    public static int wrap_iEndIndex;
    /**
     * wrap_arrBreaks holds the start index of each line plus a final end marker, so it can
     * describe at most 99 lines. wrap_arrPicLine holds up to 10 picture lines.
     */
    private static final int[] wrap_arrBreaks = new int[100];
    private static final int[] wrap_arrPicLine = new int[10];
    private static int wrap_iPicCount;

    // splits the text into lines; CHAR_USER_1 marks a picture line, CHAR_CR a line break,
    // CHAR_SPACE a space
    public static final void wrapText() {
        int lineWidth = 0;
        int widthAtSpace = 0;
        int lastSpace = -1;
        iNumItems = 0;
        wrap_iPicCount = 0;
        // The first line starts at the text start, and iNumItems ends up as the line count.
        for (int pos = wrap_arrBreaks[0] = wrap_iStartIndex; pos < wrap_iEndIndex; ++pos) {
            byte ch;
            switch (ch = wrap_arrText[pos]) {
                case Dev.CHAR_USER_1:
                    // The marker falls through to a line break, and the picture is tied to the
                    // line that starts after it.
                    wrap_arrPicLine[wrap_iPicCount++] = iNumItems + 1;
                case Dev.CHAR_CR:
                    wrap_arrBreaks[++iNumItems] = pos + 1;
                    lastSpace = -1;
                    lineWidth = 0;
                    widthAtSpace = 0;
                    break;
                case Dev.CHAR_SPACE:
                    lastSpace = pos;
                    lineWidth += Dev.charWidthAdvance(iFont, ch);
                    widthAtSpace = lineWidth;
                    break;
                default:
                    // Breaks after the last space once a character overflows the width, and
                    // carries only the width after that space onto the new line. With 10-pixel
                    // letters, a 5-pixel space and a limit of 100, "aaaaa bbbbbb" reaches 115 at
                    // the sixth b, then breaks with 115 - 55 = 60 left. A word with no earlier
                    // space is never broken.
                    if ((lineWidth += Dev.charWidthAdvance(iFont, ch)) > Skin.MENU_VIEWER_WIDTH && lastSpace >= 0) {
                        wrap_arrBreaks[++iNumItems] = lastSpace + 1;
                        lastSpace = -1;
                        lineWidth -= widthAtSpace;
                    }
                    break;
            }
        }
        wrap_arrBreaks[++iNumItems] = wrap_iEndIndex + 1;
    }

    public static final int getAnimation(int from, int to, int duration, long elapsed) {
        // Interpolates linearly and clamps to to once duration has passed. The long arithmetic
        // keeps the product from overflowing an int: from 200 to 0 over 300 at elapsed 150 gives
        // 100.
        return elapsed >= duration ? to : (int)((long)from + (long)(to - from) * elapsed / (long)duration);
    }
}
