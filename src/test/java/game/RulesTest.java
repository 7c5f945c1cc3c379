package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.*;

import org.junit.Test;

public class RulesTest {
    // Opens every case but closedCases (numbers 1-26) and reveals every prize but prizesInPlay.
    static void board(Phone phone, int[] closedCases, int[] prizesInPlay) throws Exception {
        boolean[] opened = (boolean[]) phone.get("caseOpened");
        boolean[] revealed = (boolean[]) phone.get("valueRevealed");
        Arrays.fill(opened, true);
        Arrays.fill(revealed, true);
        for (int c : closedCases) {
            opened[c - 1] = false;
        }
        for (int p : prizesInPlay) {
            revealed[p] = false;
        }
    }

    @Test
    public void bankerOfferIsTheScaledAverageRoundedDownAndTheBestIsKept() throws Exception {
        Phone phone = new Phone();
        phone.set("bestOffer", 0);
        // own case £100 (index 6), still in play £1000 and £5000 in two closed cases: the
        // average is £2033.33, in pence 3333 + 33333 + 166666 = 203332; factor 150 gives 30499
        phone.set("ownCase", 6);
        board(phone, new int[] {4, 8}, new int[] {9, 11});
        phone.set("offerRound", 1);
        assertEquals(30400, phone.call("computeOffer"));
        assertEquals(30400, phone.num("bestOffer"));
        // £100 and £1000 left, factor 250: (5000 + 50000) * 250 / 1000 = 13750
        board(phone, new int[] {4}, new int[] {9});
        assertEquals(13700, phone.call("computeOffer"));
        assertEquals("a lower offer keeps the best", 30400, phone.num("bestOffer"));
        assertEquals("one factor further per offer", 3, phone.num("offerRound"));
        // only the own £2 case, factor 400: 80 pence, not rounded
        phone.set("ownCase", 1);
        board(phone, new int[0], new int[0]);
        assertEquals(80, phone.call("computeOffer"));
        // £1 over 27 cases is 3 pence, factor 75 gives 0, which becomes 1
        phone.set("ownCase", 0);
        Arrays.fill((boolean[]) phone.get("caseOpened"), false);
        phone.set("offerRound", 0);
        assertEquals(1, phone.call("computeOffer"));
    }

    @Test
    public void amountsAreShownInPoundsWithDotsAndCommaPence() throws Exception {
        Phone phone = new Phone();
        // offers are in pence: below 100 pence, else whole pounds
        assertEquals("99P", phone.call("formatAmount", 99));
        assertEquals("1\u00a3", phone.call("formatAmount", 100));
        assertEquals("123\u00a3", phone.call("formatAmount", 12345));
        // a dot every three digits from the right, either pound sign kept
        assertEquals("999\u00a3", phone.call("formatWithSeparators", "999\u00a3"));
        assertEquals("1.000\u00a3", phone.call("formatWithSeparators", "1000\u00a3"));
        assertEquals("\u00a32.500.000", phone.call("formatWithSeparators", "\u00a32500000"));
        // pence become "0,NN£", a leading pound sign moves to the end
        assertEquals("0,05\u00a3", phone.call("formatCurrency", "5P"));
        assertEquals("0,50\u00a3", phone.call("formatCurrency", "50P"));
        assertEquals("750.000\u00a3", phone.call("formatCurrency", "\u00a3750.000"));
        assertEquals("1.000\u00a3", phone.call("formatCurrency", "1.000\u00a3"));
        // the case reveal shows millions from the amount formatted last
        phone.call("formatWithSeparators", "2500000\u00a3");
        assertEquals("2.5 M\u00a3", phone.call("formatCurrency", "1M\u00a3"));
        phone.call("formatWithSeparators", "5000000\u00a3");
        assertEquals("5 M\u00a3", phone.call("formatCurrency", "1M\u00a3"));
    }

    @Test(timeout = 30000)
    public void replaceAllReplacesEveryOccurrenceOnce() throws Exception {
        Phone phone = new Phone();
        assertEquals("ROUND 3 OF 3", phone.call("replaceAll", "ROUND %N OF %N", "%N", "3"));
        assertEquals("HI %S%S!", phone.call("replaceAll", "HI %S!", "%S", "%S%S"));
        assertEquals("NO CASES", phone.call("replaceAll", "NO CASES", "%N", "3"));
    }

    // moves the cursor as handleBoardKey does
    static void move(Phone phone, String method, int step) throws Exception {
        phone.set("prevRow", phone.num("curRow"));
        phone.set("prevCol", phone.num("colIndex"));
        phone.call(method, step);
    }

    @Test
    public void cursorSkipsOpenedCasesAndEmptyRowsAndWraps() throws Exception {
        Phone phone = new Phone();
        phone.call("initTiles");
        boolean[] opened = (boolean[]) phone.get("caseOpened");
        // bottom row holds cases 1-4; rows 0-4 run from the top
        phone.set("curRow", 4);
        phone.set("colIndex", 0);
        opened[1] = true;
        move(phone, "moveColumn", 1);
        assertEquals("skips opened case 2", 2, phone.num("colIndex"));
        move(phone, "moveColumn", 1);
        move(phone, "moveColumn", 1);
        assertEquals("wraps to the row start", 0, phone.num("colIndex"));
        move(phone, "moveColumn", -1);
        assertEquals("wraps to the row end", 3, phone.num("colIndex"));
        // case 3 is the row's only closed case: moving on goes down, wrapping to the top row
        // (cases 21-26), to the case above it
        opened[0] = true;
        opened[3] = true;
        phone.set("colIndex", 2);
        move(phone, "moveColumn", 1);
        assertEquals(Arrays.asList(0, 3), Arrays.asList(phone.num("curRow"), phone.num("colIndex")));
        move(phone, "moveRow", -1);
        assertEquals(Arrays.asList(4, 2), Arrays.asList(phone.num("curRow"), phone.num("colIndex")));
        // row 3 (cases 5-9) all opened: up goes on to row 2, to case 13 above case 3
        Arrays.fill(opened, 4, 9, true);
        move(phone, "moveRow", -1);
        assertEquals(Arrays.asList(2, 3), Arrays.asList(phone.num("curRow"), phone.num("colIndex")));
    }

    @Test
    public void roundsOpenSixFiveFourThreeTwoThenOneCase() throws Exception {
        Phone phone = new Phone().toMenu();
        phone.call("startNewGame");
        phone.call("initTiles");
        String[] strings = (String[]) phone.get("strings");
        List<Integer> quotas = new ArrayList<Integer>();
        List<String> countdown = new ArrayList<String>();
        int picks = 0;
        // the rows run from cases 1-4 at the bottom to 21-26 at the top: case 1 becomes the own
        // case, cases 2 to 25 are opened and case 26 stays closed
        int[][] grid = (int[][]) phone.get("caseGrid");
        for (int row = grid.length - 1; row >= 0; row--) {
            for (int col = 0; col < grid[row].length && grid[row][col] < 26; col++) {
                phone.set("curRow", row);
                phone.set("colIndex", col);
                phone.call("selectCase");
                if (grid[row][col] == 1) {
                    continue;
                }
                picks++;
                if ((Boolean) phone.get("bankerCallDue")) {
                    quotas.add(picks);
                    picks = 0;
                } else if (quotas.isEmpty()) {
                    countdown.add((String) phone.get("casesLeftText"));
                }
            }
        }
        assertEquals(Arrays.asList(6, 5, 4, 3, 2, 1, 1, 1, 1), quotas);
        assertEquals("the own case and one other remain", 1, phone.call("countClosed"));
        // texts 77, 78, 79 for 1, 2 to 4, 5 and more cases still to open
        String open = strings[76] + " ";
        assertEquals(Arrays.asList(open + 5 + strings[79], open + 4 + strings[78], open + 3 + strings[78],
                open + 2 + strings[78], open + 1 + strings[77]), countdown);
    }

    @Test
    public void shuffleDealsEachPrizeOnceToClosedCases() throws Exception {
        Phone phone = new Phone();
        Set<String> deals = new HashSet<String>();
        for (int run = 0; run < 4; run++) {
            Arrays.fill((boolean[]) phone.get("caseOpened"), true);
            Arrays.fill((boolean[]) phone.get("valueRevealed"), true);
            phone.call("shuffleValues");
            int[] levels = (int[]) phone.get("caseValues");
            deals.add(Arrays.toString(levels));
            BitSet prizes = new BitSet();
            for (int prize : levels) {
                prizes.set(prize);
            }
            assertEquals("each of the 26 prizes once", 26, prizes.nextClearBit(0));
            assertArrayEquals(new boolean[26], (boolean[]) phone.get("caseOpened"));
            assertArrayEquals(new boolean[26], (boolean[]) phone.get("valueRevealed"));
        }
        assertTrue("the deals differ", deals.size() > 1);
    }
}
