/*
 * Starts the Poker MIDlet once in headless MicroEmulator, waits for its GameCanvas, then drives
 * every test only through keyPressed while reading and overwriting the table's private fields by
 * reflection. The canvas, table and starting values are static and shared, so game state carries
 * over from test to test; each test therefore begins with key code -7, which
 * rightSoftKeyStartsANewGame shows restores the 500-chip bankroll. The press helper turns game
 * actions into key codes, ante and settle build on it, and settle swaps in fixed hands between the
 * deal and the raise so that hand ranking can be checked exactly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the game as MicroEmulator runs it: the Poker MIDlet started headless, keys pressed on its
 * GameCanvas, and the table's private state read by reflection.
 */
public class PokerTableTest
{
    /**
     * Set once by startMIDlet and used by every test, since the MIDlet is started only once.
     */
    private static GameCanvas       canvas;
    private static PokerTable       table;
    /**
     * Captured before any test presses a key, so later tests cannot change what
     * startShowsBankrollAndAsksForAnte checks.
     */
    private static int              startChips;
    private static String           startStatus;

    @BeforeClass
    public static void startMIDlet() throws Exception
    {
        Headless.main(new String[] { "--usesystemclassloader", "--device",
                "org/microemu/device/large/device.xml", "Poker" });
        // Polls up to 100 times at 100 ms, about ten seconds, until the MIDlet shows a displayable
        // and its status text is non-empty.
        for (int i = 0; i < 100 && startStatus == null; i++)
        {
            Thread.sleep(100);
            if (MIDletBridge.getCurrentMIDlet() != null
                    && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null)
            {
                canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
                table = (PokerTable) get(canvas, "table");
                // Forces any pending paint to run before the status text is read.
                canvas.serviceRepaints();
                startStatus = (String) get(table, "statusText");
                // An empty status counts as not ready, so the loop keeps polling.
                startStatus = "".equals(startStatus) ? null : startStatus;
            }
        }
        startChips = table.chips;
    }

    @Before
    public void newGame()
    {
        canvas.keyPressed(-7);
    }

    /**
     * getDeclaredField finds only fields declared on the owner's own class, not inherited ones,
     * and throws NoSuchFieldException for any other name.
     */
    private static Object get(Object owner, String name) throws Exception
    {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void set(String name, Object value) throws Exception
    {
        Field field = PokerTable.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(table, value);
    }

    private static Object get(String name) throws Exception
    {
        return get(table, name);
    }

    private static void press(int gameAction)
    {
        // The fire action is sent as the digit 5 key; every other action goes through the device's
        // key code for it.
        canvas.keyPressed(gameAction == Canvas.FIRE ? Canvas.KEY_NUM5 : canvas.getKeyCode(gameAction));
    }

    /** Places an ante of count chips worth $5 each and goes back to Deal. */
    private static void ante(int count)
    {
        // Two RIGHT presses choose the $5 unit, as arrowsChooseTheBetUnit shows, and the two LEFT
        // presses return to the Deal choice.
        press(Canvas.RIGHT);
        press(Canvas.RIGHT);
        for (int i = 0; i < count; i++)
        {
            press(Canvas.FIRE);
        }
        press(Canvas.LEFT);
        press(Canvas.LEFT);
    }

    private static int[] cards(String owner) throws Exception
    {
        // Cloned so that later moves on the table cannot change the snapshot a test compares
        // against.
        return ((int[]) get(owner + "Cards")).clone();
    }

    /** Card ids from "A1 K1 T2 ...": rank 2..9, T, J, Q, K, A and suit 1..4. */
    private static int[] hand(String text)
    {
        String[] names = text.split(" ");
        int[] ids = new int[5];
        for (int i = 0; i < 5; i++)
        {
            // The index in the rank string plus 2 gives 2 for '2' up to 14 for 'A'.
            int rank = "23456789TJQKA".indexOf(names[i].charAt(0)) + 2;
            // An ace is stored as rank 1, and each suit adds 13, so "K3" gives 13 + 26 = 39 and
            // ids run 1..52.
            ids[i] = (rank == 14 ? 1 : rank) + 13 * (names[i].charAt(1) - '1');
        }
        return ids;
    }

    /** In a new game, deals with a $10 ante, puts the two hands down, raises and returns the result. */
    private static String settle(String player, String dealer) throws Exception
    {
        // A new game with 500 chips; the $10 ante then leaves 490.
        canvas.keyPressed(-7);
        ante(2);
        // a fixed deal, so that no wheel from the deal leaves an ace ranked 1
        set("rand", new Random(0));
        // FIRE deals, and DOWN moves the choice from fold to raise.
        press(Canvas.FIRE);
        press(Canvas.DOWN);
        set("playerCards", hand(player));
        set("dealerCards", hand(dealer));
        // The hands were overwritten after the deal, so this raise settles the fixed hands.
        press(Canvas.FIRE);
        return (String) get("statusText");
    }

    @Test
    public void startShowsBankrollAndAsksForAnte()
    {
        assertEquals(500, startChips);
        assertEquals("Place Ante Bet!", startStatus);
    }

    @Test
    public void arrowsChooseTheBetUnit() throws Exception
    {
        String[] seen = new String[5];
        int[] keys = { Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.LEFT, Canvas.LEFT };
        for (int i = 0; i < keys.length; i++)
        {
            press(keys[i]);
            seen[i] = (String) get("statusText");
        }
        assertArrayEquals(new String[] { "BET $1", "BET $5", "BET $25", "BET $5", "BET $1" }, seen);
        // LEFT from the $1 unit returns to stage 0.
        press(Canvas.LEFT);
        assertEquals(0, get("stage"));
    }

    @Test
    public void anteMovesChipsUpToTheCap() throws Exception
    {
        press(Canvas.RIGHT);
        press(Canvas.RIGHT);
        press(Canvas.RIGHT);
        press(Canvas.FIRE);
        assertEquals(475, table.chips);
        assertEquals(25, get("ante"));
        // Two more $25 presses add only one more unit, so the ante stops at 50.
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        assertEquals(450, table.chips);
        assertEquals(50, get("ante"));
    }

    @Test
    public void clearGivesTheAnteBack() throws Exception
    {
        ante(3);
        // DOWN then FIRE clears the ante and returns all $15.
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals(500, table.chips);
        assertEquals(0, get("ante"));
        press(Canvas.UP);
        assertEquals(0, get("stage"));
    }

    @Test
    public void dealNeedsFiveAndGivesTenDistinctCards() throws Exception
    {
        // A $1 ante is below five, so the deal is refused and no cards appear.
        press(Canvas.RIGHT);
        press(Canvas.FIRE);
        press(Canvas.LEFT);
        press(Canvas.FIRE);
        assertArrayEquals(new int[5], cards("player"));
        assertEquals(0, get("stage"));

        // The $1 left on the table plus four more presses makes the $5 needed to deal.
        press(Canvas.RIGHT);
        for (int i = 0; i < 4; i++)
        {
            press(Canvas.FIRE);
        }
        press(Canvas.LEFT);
        set("rand", new Random()
        {
            private boolean first = true;

            public int nextInt()
            {
                boolean wasFirst = first;
                first = false;
                // Integer.MIN_VALUE is the one int whose negation overflows to itself; the checks
                // below require ids in 1..52 and no repeats even so.
                return wasFirst ? Integer.MIN_VALUE : super.nextInt();
            }
        });
        press(Canvas.FIRE);
        int[] dealt = new int[10];
        System.arraycopy(cards("player"), 0, dealt, 0, 5);
        System.arraycopy(cards("dealer"), 0, dealt, 5, 5);
        Arrays.sort(dealt);
        for (int i = 0; i < 10; i++)
        {
            assertTrue(Arrays.toString(dealt), dealt[i] >= 1 && dealt[i] <= 52);
            assertTrue(Arrays.toString(dealt), i == 0 || dealt[i] != dealt[i - 1]);
        }
        assertEquals(5, get("stage"));
    }

    @Test
    public void foldLosesTheAnteAndEmptiesTheTable() throws Exception
    {
        ante(1);
        // The first FIRE deals and the second folds, losing the $5 ante.
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        assertEquals(495, table.chips);
        assertEquals(0, get("ante"));
        assertArrayEquals(new int[5], cards("player"));
        assertArrayEquals(new int[5], cards("dealer"));
    }

    @Test
    public void changeReplacesTheChosenCardOnce() throws Exception
    {
        ante(1);
        press(Canvas.FIRE);
        // Two DOWN presses choose a card change, which costs another $5 and brings the chips to
        // 490.
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals(490, table.chips);
        // RIGHT moves the card cursor from the first card to the second, so before[1] is the card
        // replaced.
        press(Canvas.RIGHT);
        int[] before = cards("player");
        press(Canvas.FIRE);
        int[] after = cards("player");
        Arrays.sort(after);
        int kept = 0;
        for (int i = 0; i < 5; i++)
        {
            assertFalse(after[i] == before[1]);
            kept += Arrays.binarySearch(after, before[i]) >= 0 ? 1 : 0;
        }
        assertEquals(4, kept);
        assertEquals(6, get("stage"));
        // DOWN leaves the stage at 6 once the change is used.
        press(Canvas.DOWN);
        assertEquals(6, get("stage"));
    }

    @Test
    public void raiseIsTwiceTheAnteAndSettles() throws Exception
    {
        ante(1);
        press(Canvas.FIRE);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals(10, get("raiseBet"));
        String status = (String) get("statusText");
        // A dealer win returns nothing, a tie returns the $5 ante and $10 raise, and a player win
        // returns both plus the payout.
        int back = status.equals("Dealer Wins!") ? 0 : status.equals("TIE") ? 15 : 15 + (Integer) get("payout");
        // 485 is 500 less the $5 ante and $10 raise.
        assertEquals(status, 485 + back, table.chips);
        assertEquals(Boolean.TRUE, get("roundFinished"));
    }

    @Test
    public void firstKeyAfterARoundOnlyClearsTheTable() throws Exception
    {
        // The dealer holds queen high with no ace-king, so this round ends with "Dealer folds".
        settle("A1 K1 92 52 33", "Q2 J2 93 53 34");
        int chips = table.chips;
        press(Canvas.RIGHT);
        assertEquals(chips, table.chips);
        assertEquals(0, get("stage"));
        assertEquals(0, get("raiseBet"));
        assertArrayEquals(new int[5], cards("player"));
        assertArrayEquals(new int[5], cards("dealer"));
        assertEquals("Place Ante Bet!", get("statusText"));
    }

    @Test
    public void rightSoftKeyStartsANewGame() throws Exception
    {
        ante(3);
        canvas.keyPressed(-7);
        canvas.serviceRepaints();
        assertEquals(500, table.chips);
        assertEquals(0, get("ante"));
        assertEquals("Place Ante Bet!", get("statusText"));
    }

    @Test
    public void handCategoriesAndTieBreaks() throws Exception
    {
        // each player hand beats the dealer's through the category's own rule
        assertEquals("Royal Flush: $2010", settle("A1 K1 Q1 J1 T1", "A2 K3 92 53 34"));
        // 490 after the ante, less the $20 raise, then the ante, raise and 2010 payout come back.
        assertEquals(490 - 20 + 10 + 20 + 2010, table.chips);
        assertEquals("Straight Flush", label(settle("92 82 72 62 52", "83 73 63 53 43")));
        assertEquals("4 of a Kind", label(settle("91 92 93 94 21", "81 82 83 84 A1")));
        assertEquals("Full House", label(settle("51 52 53 31 32", "K1 K2 41 42 43")));
        assertEquals("Flush", label(settle("K1 J1 91 71 31", "K2 J2 82 72 32")));
        // The dealer's ace-to-five straight loses to the six-high one.
        assertEquals("Straight", label(settle("61 52 43 34 21", "A1 51 42 33 24")));
        assertEquals("3 of a Kind", label(settle("K1 71 72 73 21", "A2 K2 61 62 63")));
        assertEquals("Pair", label(settle("K1 K2 51 41 31", "A1 Q1 Q2 J1 T2")));
        // the same pair: the side cards, highest first
        assertEquals("Pair", label(settle("A1 K1 K2 41 31", "K3 K4 Q1 J1 T2")));
        // Same kings and same seven; the dealer's five beats the player's four.
        assertEquals("Dealer Wins!", settle("K1 K2 71 41 31", "K3 K4 72 52 42"));
        // two pairs: the high pair, then the low pair, then the kicker
        assertEquals("2 pairs", label(settle("Q1 Q2 51 52 31", "A1 J1 J2 91 92")));
        assertEquals("2 pairs", label(settle("Q1 Q2 61 62 21", "Q3 Q4 51 52 A1")));
        // Queens and sixes match, so the dealer's three kicker beats the two.
        assertEquals("Dealer Wins!", settle("Q1 Q2 61 62 21", "Q3 Q4 63 64 31"));
    }

    private static String label(String status)
    {
        return status.substring(0, status.indexOf(':'));
    }

    @Test
    public void dealerQualifiesWithAceKing() throws Exception
    {
        // Identical ranks tie, so the ante and raise both come back and the bankroll is 500 again.
        assertEquals("TIE", settle("A1 K1 92 52 33", "A2 K2 93 53 34"));
        assertEquals(500, table.chips);
        // ace-king each: the lower cards decide, highest first
        settle("A1 K1 92 52 33", "A2 K2 83 63 24");
        // Ace-king each, so the nine beats the eight; the total traces a $10 payout.
        assertEquals(490 - 20 + 10 + 20 + 10, table.chips);
        assertEquals("Dealer Wins!", settle("A1 K1 92 42 33", "A2 K2 93 53 24"));
        // Queen-jack does not qualify, and the chips end as after the win at 452.
        assertEquals("Dealer folds", settle("A1 K1 92 52 33", "Q2 J2 93 53 34"));
        assertEquals(490 - 20 + 10 + 20 + 10, table.chips);
        assertEquals("Dealer Wins!", settle("Q2 J2 93 53 34", "A1 K1 92 52 33"));
        // The player loses the $10 ante and $20 raise: 500 - 30 = 470.
        assertEquals(470, table.chips);
    }
}
