/*
 * Covers RingtoneDao storage and AppUtils.checkRingtoneRecord. Rows are read back per type in
 * title order, removed by id, and matched as duplicates only on path and type together. They are
 * also written from a worker thread while the main thread runs checks.
 */
package com.selbeto.randtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.RingtoneManager;

import com.selbeto.randtone.data.RingtoneDao;
import com.selbeto.randtone.data.RingtoneInfo;
import com.selbeto.randtone.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneDaoTest extends AppTestBase {
    private static final int CALL = RingtoneManager.TYPE_RINGTONE;
    private static final int MSG = RingtoneManager.TYPE_NOTIFICATION;

    static RingtoneInfo tone(String title, String path, int type) {
        RingtoneInfo info = new RingtoneInfo();
        info.setTitle(title);
        info.setPath(path);
        info.setUri("content://media/external/audio/media/" + title.length());
        info.setType(type);
        return info;
    }

    private static List<String> titles(ArrayList<RingtoneInfo> ringtones) {
        List<String> titles = new ArrayList<>();
        for (RingtoneInfo info : ringtones) {
            titles.add(info.getTitle());
        }
        return titles;
    }

    @Test
    public void storesListsByTitleAndDeletesByIdWithTypesApart() {
        RingtoneDao dao = RingtoneDao.getInstance(app);
        // Bravo goes in before Alpha, so reading Alpha first shows that getRingtones sorts by
        // title rather than by insert order.
        dao.insert(tone("Bravo", "/music/b.mp3", CALL));
        dao.insert(tone("Alpha", "/music/a.mp3", CALL));
        dao.insert(tone("Charlie", "/music/c.mp3", MSG));

        ArrayList<RingtoneInfo> calls = dao.getRingtones(CALL);
        assertEquals(List.of("Alpha", "Bravo"), titles(calls));
        assertEquals("/music/a.mp3", calls.get(0).getPath());
        assertEquals(CALL, calls.get(0).getType());

        // The id comes from the row read back, so remove gets the id the DAO assigned; only Bravo
        // remains, and the notification row is untouched.
        dao.remove(calls.get(0).getId());
        assertEquals(List.of("Bravo"), titles(dao.getRingtones(CALL)));
        assertEquals(List.of("Charlie"), titles(dao.getRingtones(MSG)));
    }

    @Test
    public void duplicateCheckMatchesPathAndType() {
        RingtoneDao.getInstance(app).insert(tone("Alpha", "/music/a.mp3", CALL));

        assertTrue(AppUtils.checkRingtoneRecord(app, CALL, "/music/a.mp3"));
        assertFalse(AppUtils.checkRingtoneRecord(app, MSG, "/music/a.mp3"));
        assertFalse(AppUtils.checkRingtoneRecord(app, CALL, "/music/b.mp3"));
    }

    @Test
    public void addingOnAWorkerWhileTheListChecksRowsKeepsTheDatabaseOpenForBoth() throws Exception {
        RingtoneDao dao = RingtoneDao.getInstance(app);
        // An exception on the worker would not fail the test by itself, so it is caught into this
        // one-element array and asserted after join.
        Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                for (int i = 0; i < 200; i++) {
                    dao.insert(tone("t" + i, "/music/" + i + ".mp3", CALL));
                }
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        worker.start();
        for (int i = 0; i < 200; i++) {
            AppUtils.checkRingtoneRecord(app, CALL, "/music/" + i + ".mp3");
        }
        worker.join();
        // join makes the worker's write to failure[0] and its inserts visible here; all 200 rows
        // must be present once both loops are done.
        assertEquals(null, failure[0]);
        assertEquals(200, dao.getRingtones(CALL).size());
    }
}
