/*
 * Checks the rules of the game by calling G directly on the event thread while the main menu
 * shows: line finding in analize, scoring and level change in gamePlay, the end of the game,
 * figure cycling, column wrap and canMoveTo. Each case lays its board from strings with board,
 * which resets every cell and height. Counters such as score, level and explosion count are set by
 * hand before the calls that read them, since all tests share the one loaded game.
 */
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The rules the game rests on, run on the loaded game while the main menu shows. */
public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        // One phone is started for the whole class, so every test works on the same static game
        // state.
        Phone.start();
    }

    /**
     * Lays out the board, one string a row from the bottom, one character a column: '.' empty,
     * a digit a stone type, '*' an "any" stone, 'x' a "none" stone.
     */
    static void board(String... rows) {
        // Rows past the given strings are filled as empty, so the whole board is rewritten; each
        // string needs at least COL_COUNT characters, or charAt throws.
        for (int c = 0; c < G.COL_COUNT; c++) {
            G._colHeight[c] = 0;
            for (int r = 0; r < G.ROW_COUNT; r++) {
                char ch = r < rows.length ? rows[r].charAt(c) : '.';
                G._cells[c][r] = (short) (ch == '.' ? G.BOXTYPE_EMPTY : ch == '*' ? G.BOXTYPE_ANY
                        : ch == 'x' ? G.BOXTYPE_NONE : ch - '0');
                if (ch != '.') {
                    // The height ends one past the highest non-empty cell, even with gaps below
                    // it: rows "1", "." and "x" in a column give height 3.
                    G._colHeight[c] = (byte) (r + 1);
                }
            }
        }
    }

    /** The board's explosion marks in the same layout: 'M' for a marked cell. */
    static String marks(int rows) {
        StringBuilder s = new StringBuilder();
        for (int r = 0; r < rows; r++) {
            // Rows are joined with '/' from the bottom up, in the order board takes them.
            s.append(r == 0 ? "" : "/");
            for (int c = 0; c < G.COL_COUNT; c++) {
                // A cell counts as marked when any bit of its high byte is set.
                s.append((G._cells[c][r] & 0xff00) != 0 ? 'M' : '.');
            }
        }
        return s.toString();
    }

    /** The lines analize counts (count, then one slot a length from 3) and the cells it marks. */
    static String analize(String... rows) throws Exception {
        return Phone.on(() -> {
            board(rows);
            // Five slots are read: the number of lines, then the lines of length 3, 4, 5 and 6.
            int[] counter = G.analize();
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < 5; i++) {
                s.append(counter[i]).append(' ');
            }
            // For one line of three in columns 1 to 3 this gives "1 1 0 0 0 .MMM......".
            return s + marks(rows.length);
        });
    }

    @Test
    public void linesOfThreeInEveryDirection() throws Exception {
        assertEquals("1 1 0 0 0 .MMM......", analize(".111......"));
        // Columns wrap: the pair in columns 0 and 1 and the stone in column 9 make one line of
        // three.
        assertEquals("1 1 0 0 0 MM.......M", analize("11.......1"));
        assertEquals("1 1 0 0 0 M........./M........./M.........",
                analize("1.........", "1.........", "1........."));
        // up to the right, and across the ring from column 9 to column 1
        assertEquals("1 1 0 0 0 .........M/M........./.M........",
                analize("2........1", "1........2", "21.......3"));
        // up to the left
        assertEquals("1 1 0 0 0 ..M......./.M......../M.........",
                analize("..1.......", ".12.......", "123......."));
    }

    @Test
    public void longerLinesCountInTheirSlot() throws Exception {
        assertEquals("1 0 1 0 0 MMMM......", analize("1111......"));
        assertEquals("1 0 0 1 0 .MMMMM....", analize(".11111...."));
        // one line of four across the ring, not two lines
        assertEquals("1 0 1 0 0 MM......MM", analize("11......11"));
        // Two separate lines give 2 in total and 2 in the slot for length 3.
        assertEquals("2 2 0 0 0 MMM.MMM...", analize("111.222..."));
    }

    @Test
    public void anyStonesJoinLinesAndNoneStonesBreakThem() throws Exception {
        assertEquals("1 1 0 0 0 MMM.......", analize("1*1......."));
        // The any stone joins both pairs, so it is marked once but counted in two lines.
        assertEquals("2 2 0 0 0 MMMMM.....", analize("11*22....."));
        assertEquals("1 1 0 0 0 M........./M........./M.........",
                analize("1.........", "*.........", "1........."));
        assertEquals("0 0 0 0 0 ..........", analize("1x1......."));
        // None stones never make a line, even three in a row.
        assertEquals("0 0 0 0 0 ..........", analize("xxx......."));
        assertEquals("0 0 0 0 0 ........../........../..........",
                analize("1.........", "x.........", "1........."));
        // an "any" stone in column 9 joins a pair in columns 0 and 1, but not two empty
        // cells or two "none" stones
        assertEquals("1 1 0 0 0 MM.......M", analize("11.....2.*"));
        assertEquals("0 0 0 0 0 ..........", analize("........2*"));
        assertEquals("0 0 0 0 0 ..........", analize("xx......2*"));
    }

    @Test
    public void diagonalsEndingInAnAnyStoneOnTheTopRow() throws Exception {
        // Rows 9 to 11 hold two diagonals of 1, in columns 0, 1 and 2 going up right and in
        // columns 5, 4 and 3 going up left, each ending in an any stone; only the counts are
        // checked.
        String[] rows = {"2323232323", "4545454545", "6767676767", "2323232323", "4545454545",
            "6767676767", "2323232323", "4545454545", "6767676767", "1xxxx1....", ".1xx1.....", "..**......"};
        assertTrue(analize(rows).startsWith("2 2 0 0 0 "));
    }

    /** Lands nothing: the board is analysed and gamePlay acts on what it finds. */
    static <T> T play(Callable<T> after, String... rows) throws Exception {
        return Phone.on(() -> {
            board(rows);
            // gamePlay takes the counter analize returned, so it acts on the lines just marked.
            G.gamePlay(G.analize());
            return after.call();
        });
    }

    @Test
    public void eachLineScoresTenAStoneTimesTheChainStep() throws Exception {
        Phone.on(() -> {
            // From zero score and zero explosion count, the sums below can be read straight off.
            G.iScore = 0;
            G._iFastRotate = 0;
            G._iExplosionForLevelCount = 0;
            return null;
        });
        // One line of three scores 10 a stone: 30.
        assertEquals(30, (int) play(() -> G.iScore, "111......."));
        // the second step of the chain: (30 + 40) * 2
        assertEquals(170, (int) play(() -> G.iScore, "111.2222.."));
        // After the two plays the multiplier stands at 2 and one explosion is counted towards the
        // level.
        Phone.on(() -> {
            assertEquals(2, G._iMultiplyScores);
            assertEquals(1, G._iExplosionForLevelCount);
            return null;
        });
    }

    @Test
    public void levelChangeGivesABombAndEveryThirdLevelAStoneType() throws Exception {
        Phone.on(() -> {
            // The saved game is deleted first, so finding it afterwards shows that the level
            // change wrote it.
            Dev.storeDelete(D.FILE_SAVEGAME);
            G._iLevel = 2;
            G._iBombCount = -1;
            G._iBoxTypeCount = 3;
            G._iForNextLevelCount = 1;
            G._iFastRotate = 0;
            G._iExplosionForLevelCount = 20;
            return null;
        });
        // The board holds no line, so the change of level rests on the counters set above.
        play(() -> null, "1.........");
        Phone.on(() -> {
            // Level 3 takes the bomb count from -1 to 1, keeps three stone types, turns on none
            // stones, shows the level banner and resets the explosion count.
            assertEquals(3, G._iLevel);
            assertEquals(1, G._iBombCount);
            assertEquals(3, G._iBoxTypeCount);
            assertTrue(G._bBoxtypeNone);
            assertEquals(G.BANNER_LEVEL, G._iLevelCompletedEffect);
            assertEquals(0, G._iExplosionForLevelCount);
            assertNotNull(Dev.storeGet(D.FILE_SAVEGAME));
            // Twenty explosions again pass the level; level 4 adds a fourth stone type, turns on
            // any stones and turns off none stones.
            G._iExplosionForLevelCount = 20;
            return null;
        });
        // the third level of a cycle adds a stone type, which asks for more explosions
        play(() -> null, "1.........");
        Phone.on(() -> {
            assertEquals(4, G._iLevel);
            assertEquals(2, G._iBombCount);
            assertEquals(4, G._iBoxTypeCount);
            assertTrue(G._bBoxtypeAny);
            assertFalse(G._bBoxtypeNone);
            // With four stone types, 34 explosions are not enough, so the level stays at 4.
            G._iExplosionForLevelCount = 34;
            return null;
        });
        assertEquals(4, (int) play(() -> G._iLevel, "1........."));
        Phone.on(() -> {
            // One level before LAST_LEVEL, 35 explosions bring the winning banner.
            G._iLevel = G.LAST_LEVEL - 1;
            G._iExplosionForLevelCount = 35;
            return null;
        });
        assertEquals(G.BANNER_YOU_WIN, (int) play(() -> G._iYouWin, "1........."));
    }

    @Test
    public void gameEndsOnlyWhenTheColumnIsPastTheFigureStart() throws Exception {
        // Column 0 is filled with none stones under the figure's column, one row too few to end
        // the game.
        String[] nine = new String[G.ROW_COUNT - G.FIG_SIZE];
        Arrays.fill(nine, "x.........");
        Phone.on(() -> {
            G._iCurCol = 0;
            G._bEndGame = false;
            G._iExplosionForLevelCount = 0;
            return null;
        });
        assertFalse(play(() -> G._bEndGame, nine));
        String[] ten = new String[G.ROW_COUNT - G.FIG_SIZE + 1];
        Arrays.fill(ten, "x.........");
        // One more stone, past ROW_COUNT - FIG_SIZE, ends it.
        assertTrue(play(() -> G._bEndGame, ten));
        // Cleared so later tests do not start with the game ended.
        Phone.on(() -> G._bEndGame = false);
    }

    @Test
    public void figureCyclesBothWaysColumnsWrapAndFiguresRestOnTheStack() throws Exception {
        Phone.on(() -> {
            G._curFigure = new byte[] {1, 2, 3};
            // Up moves each stone one place forward, {1, 2, 3} becoming {2, 3, 1}; two downs from
            // there give {3, 1, 2}.
            G.rotateFigureUp();
            assertArrayEquals(new byte[] {2, 3, 1}, G._curFigure);
            G.rotateFigureDown();
            G.rotateFigureDown();
            assertArrayEquals(new byte[] {3, 1, 2}, G._curFigure);

            // col wraps an index round the ring: -1 becomes COL_COUNT - 1 and COL_COUNT becomes 0.
            assertEquals(G.COL_COUNT - 1, G.col(-1));
            assertEquals(0, G.col(G.COL_COUNT));
            assertEquals(4, G.col(4));

            // With column 0 two stones high, row 2 is free and row 1 is not, so a figure rests on
            // the stack; the empty column 1 is free from row 0.
            board("1.........", "1.........");
            assertTrue(G.canMoveTo(0, 2));
            assertFalse(G.canMoveTo(0, 1));
            assertTrue(G.canMoveTo(1, 0));
            return null;
        });
    }
}
