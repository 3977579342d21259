/*
 * Checks that DvrDatabaseHelper stores recordings per user and, given the server's current list,
 * returns only the stored ones the server no longer lists, each marked local and recorded, with
 * its start time, file path and download id intact. setUp mounts external storage, moves the
 * server clock an hour ahead and obtains the helper; tearDown resets the clock. The test adds two
 * recordings for one user, filters them against the server list, checks that a second user sees
 * nothing, then removes both one at a time.
 */
package com.calvezo.app.localrecordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvezo.app.api.model.Dvr;
import com.calvezo.app.api.model.Session;
import com.calvezo.app.api.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import host.ExternalStorage;

/** J9: the local database keeps a user's downloaded recordings the server no longer lists. */
@RunWith(RobolectricTestRunner.class)
public class DvrDatabaseHelperTest {
    /**
     * Obtained in setUp through getInstance for the test application, so each test uses whatever
     * instance that call returns.
     */
    private DvrDatabaseHelper mDatabase;

    @Before
    public void setUp() {
        // Mounted before the helper is obtained and before any recording's download file path is
        // built or compared.
        ExternalStorage.mount();
        // The server clock runs an hour ahead, so Dvr shifts its start times.
        new Session().setServerTime(Session.getUserTime() + 3600);
        mDatabase = DvrDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Puts the server clock back on the user clock so the hour's offset set in setUp does not
        // carry into later tests.
        new Session().setServerTime(Session.getUserTime());
    }

    @Test
    public void addsListsAndRemovesUsersRecordingAndFindsItsFileAgain() {
        User ann = new User("ann@example.com", "secret1", true);
        User bob = new User("bob@example.com", "secret2", true);
        Dvr kept = new Dvr(9301, 2, "Late Show", 1400003600L, "60 min", 3, null,
                "http://cdn.example/rec/9301.mp4");
        Dvr onServer = new Dvr(9302, 2, "Early Show", 1400000000L, "30 min", 3, null,
                "http://cdn.example/rec/9302.mp4");
        assertTrue(mDatabase.addDvr(ann, kept));
        assertTrue(mDatabase.addDvr(ann, onServer));

        // The server still lists 9302, so only 9301 comes back, as a local recorded one.
        List<Dvr> local = mDatabase.getDvrList(ann, new Dvr[] {onServer});
        assertEquals(1, local.size());
        Dvr found = local.get(0);
        assertEquals(9301, found.getId());
        assertTrue(found.isLocal());
        assertEquals(Dvr.Status.RECORDED, found.getStatus());
        assertEquals(kept.getStartTime(), found.getStartTime());
        assertEquals(kept.getDownloadFilePath(), found.getDownloadFilePath());
        // Matching download ids show that the local entry still points at the same download
        // record, so its file can be found again.
        assertEquals(kept.getDownloadInfo().getId(), found.getDownloadInfo().getId());

        // Rows belong to the user who added them: the second user has stored nothing, so even with
        // no server list the result is empty.
        assertEquals(0, mDatabase.getDvrList(bob, null).size());

        assertTrue(mDatabase.removeDvr(ann, found));
        // A null server list filters nothing out, so the one remaining stored recording, 9302, is
        // returned.
        assertEquals(1, mDatabase.getDvrList(ann, null).size());
        assertTrue(mDatabase.removeDvr(ann, onServer));
        assertEquals(0, mDatabase.getDvrList(ann, null).size());
    }
}
