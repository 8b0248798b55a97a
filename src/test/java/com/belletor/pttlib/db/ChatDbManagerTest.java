/*
 * Checks ChatDbManager against a Robolectric database that is refilled before every test with 45
 * chat rows over two channels. The tests cover paging within one channel, rollback of a failed
 * transaction, and deletion by age and then by channel. fill opens the shared helper and close
 * shuts its connections, so no rows carry over from one test to the next.
 */
package com.belletor.pttlib.db;

import static org.junit.Assert.assertEquals;

import com.belletor.pttlib.db.base.BaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatDbManagerTest {

    private ChatDbManager db;

    /** Channel 7 gets uids 0..24, channel 8 uids 100..119, interleaved; time is 1000 + i. */
    @Before
    public void fill() {
        // The shared open helper is set up from the Robolectric application before the manager is
        // built and used.
        BaseManager.initOpenHelper(RuntimeEnvironment.getApplication());
        db = new ChatDbManager();
        // Channel 7 gets one row for every i from 0 to 24, which is 25 rows. Channel 8 gets rows
        // only while i < 20, which is 20 rows. Rows of both channels with the same i share a time,
        // so times 1000..1019 occur twice.
        for (int i = 0; i < 25; i++) {
            insert(7, i, 1000 + i);
            if (i < 20) insert(8, 100 + i, 1000 + i);
        }
    }

    @After
    public void close() {
        BaseManager.closeDbConnections();
    }

    private void insert(int cid, int uid, long time) {
        ChatMessageBean bean = new ChatMessageBean();
        bean.setCid(cid);
        bean.setUid(uid);
        bean.setNick("u" + uid);
        bean.setTime(time);
        bean.setText("t" + uid);
        // A failed insert stops the fixture here, before any test body runs.
        assertEquals(true, db.insert(bean));
    }

    /**
     * Compares whole lists, so the order of the returned rows is checked as well as their uids.
     */
    private static void assertUids(List<ChatMessageBean> beans, int from, int to) {
        List<Integer> got = new ArrayList<>();
        for (ChatMessageBean b : beans) got.add(b.getUid());
        List<Integer> want = new ArrayList<>();
        for (int u = from; u <= to; u++) want.add(u);
        assertEquals(want, got);
    }

    @Test
    public void pagesHoldOneChannelInInsertOrder() {
        // The expectations read the result as the index of the last zero-based page. 25 rows at 10
        // a page end on page 2 (uids 20..24), 20 rows end on page 1, and a channel with no rows
        // gives 0.
        assertEquals(2, db.getPages(10, 7));
        assertEquals(1, db.getPages(10, 8));
        assertEquals(0, db.getPages(10, 9));
        // Channel 8's rows were inserted between these, so page 0 holding uids 0..9 shows that the
        // channel filter applies before the page offset.
        assertUids(db.loadPages(0, 10, 7), 0, 9);
        assertUids(db.loadPages(2, 10, 7), 20, 24);
        assertUids(db.loadPages(1, 10, 8), 110, 119);
    }

    @Test
    public void failedTransactionReportsFailureAndKeepsNothing() {
        final ChatMessageBean stored = db.loadAll().get(0);
        String text = stored.getText();
        // The update succeeds, but inserting the same bean again fails on its existing id. runInTx
        // must then report false and undo the update that came before it.
        assertEquals(false, db.runInTx(() -> {
            stored.setText("changed");
            db.getAbstractDao().update(stored);
            db.getAbstractDao().insert(stored); // its id is taken
        }));
        // The bean in memory still says "changed", but the row read back by primary key has the
        // old text, which proves the rollback.
        assertEquals(text, db.selectByPrimaryKey(stored.getId()).getText());
        // The same update on its own commits and reports true.
        assertEquals(true, db.runInTx(() -> db.getAbstractDao().update(stored)));
        assertEquals("changed", db.selectByPrimaryKey(stored.getId()).getText());
    }

    @Test
    public void deletesOlderRowsThenOneChannel() {
        // Removes times 1000..1009 in both channels, 20 rows in all. The row at exactly 1010
        // stays, so channel 7 keeps uids 10..24 and channel 8 keeps uids 110..119.
        db.deleteDataOlderThanMillis(1010);
        assertUids(db.loadPages(0, 100, 7), 10, 24);
        assertUids(db.loadPages(0, 100, 8), 110, 119);

        db.deleteChannelDB(8);
        assertEquals(0, db.loadPages(0, 100, 8).size());
        // Dropping channel 8's 10 remaining rows leaves only channel 7's 15.
        assertEquals(15, db.loadAll().size());
    }
}
