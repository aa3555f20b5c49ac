/*
 * Checks ordering, capacity, rank lookup and the stored layout of HighScores, a best-first table
 * saved in a record store under a given name. Each test uses its own store name, so tables saved
 * by one test do not mix with another's.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class HighScoresTest {
    @BeforeClass
    public static void emulator() {
        Rules.canvas();
    }

    /**
     * Builds a table of capacity 3 and names the entries N0, N1, … in the order their scores are
     * added.
     */
    private static HighScores table(String store, int... scores) {
        HighScores table = new HighScores(store, 3);
        for (int i = 0; i < scores.length; i++) {
            table.add("N" + i, scores[i]);
        }
        return table;
    }

    @Test
    public void addKeepsTheBestFirstAndAnEqualScoreBelowTheOlderOne() {
        HighScores table = table("order", 10, 30, 10);
        // Ranks are 1-based: 30 comes first, then the two tens in the order they were added.
        assertEquals("N1", table.getName(1));
        assertEquals("N0", table.getName(2));
        assertEquals("N2", table.getName(3));
        assertEquals(10, table.getScore(3));
    }

    @Test
    public void aFullTablePushesOutItsLastAndDropsALowerScore() {
        HighScores table = table("full", 10, 30, 20);
        table.add("low", 5);
        // 5 is below the last entry of a full table, so nothing changes.
        assertEquals(10, table.getScore(3));
        // 25 goes in at rank 2 and the 10 at the bottom drops out, leaving 30, 25, 20.
        table.add("mid", 25);
        assertEquals(3, table.getCount());
        assertEquals("mid", table.getName(2));
        assertEquals(20, table.getScore(3));
    }

    @Test
    public void rankIsWhereTheScoreWouldGoOrZeroWhenItDoesNotFit() {
        HighScores table = table("rank", 30, 10);
        assertEquals(1, table.findRank(31));
        // An equal score ranks below the one already there, so 30 gives 2, and 10 gives 3 while a
        // slot is still free.
        assertEquals(2, table.findRank(30));
        assertEquals(3, table.findRank(10));
        table.add("N2", 10);
        // Once the table is full, 10 would land below the last 10, so the rank is 0.
        assertEquals(0, table.findRank(10));
        assertEquals(2, table.findRank(11));
    }

    @Test
    public void theStoredLayoutIsReadBackAndOnlyAChangeIsWritten() throws Exception {
        HighScores table = table("stored", 30, 10);
        table.save(true);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GraphicsUtil.loadRecord("stored")));
        // The record is a count byte, then for each entry a score int and a name in writeUTF form,
        // best first.
        assertEquals(2, in.readByte());
        assertEquals(30, in.readInt());
        assertEquals("N0", in.readUTF());
        // Reading back with capacity 1 keeps only the best entry.
        HighScores again = new HighScores("stored", 1);
        assertEquals(1, again.getCount());
        assertEquals("N0", again.getName(1));
        // Nothing was added to this table, so saving writes no record.
        new HighScores("unchanged", 3).save(true);
        assertNull(GraphicsUtil.loadRecord("unchanged"));
    }
}
