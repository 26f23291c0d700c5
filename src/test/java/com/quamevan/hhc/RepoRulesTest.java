/*
 * Checks `Repo`'s error paths and branches against a local update server started on a temporary
 * folder, whose "hhc/" subfolder is served under `URL`. A missing file must give null, 0 or false
 * and leave no file behind; a served file must be saved whole with no ".tmp" file remaining. Local
 * reads come from the doc dir, and a body larger than the caller's buffer gives 0.
 */
package com.quamevan.hhc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Repo's error paths and branches: 404, local reads, a body that does not fit. */
public class RepoRulesTest extends AppTest {

    /**
     * Names under this prefix are looked up in the server root's "hhc/" folder, as the `put` paths
     * below show.
     */
    private static final String URL = "http://updates.example/hhc/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void missingFileGivesNullZeroFalseAndNoFile() throws Exception {
        AppDriver.startServer(tmp.newFolder());
        // One missing name gives a different empty result from each call: null content, 0 bytes,
        // false from save.
        assertNull(Repo.getFileContent(URL + "nothing"));
        assertEquals(0, Repo.downloadFileContent(URL + "nothing", new byte[64]));
        File dest = new File(tmp.getRoot(), "docs/nothing");
        assertFalse(Repo.downloadFileAndSave(URL + "nothing", dest.getPath()));
        // A failed download must create neither the destination file nor its ".tmp" companion.
        assertFalse(dest.exists());
        assertFalse(new File(dest.getPath() + ".tmp").exists());
    }

    @Test
    public void downloadAndSaveWritesTheServedFile() throws Exception {
        File root = tmp.newFolder();
        ServerJobsTest.put(root, "hhc/userGuideEN.pdf", "%PDF guide".getBytes(StandardCharsets.UTF_8));
        AppDriver.startServer(root);
        File dest = new File(tmp.getRoot(), "docs/userGuideEN.pdf");
        assertTrue(Repo.downloadFileAndSave(URL + "userGuideEN.pdf", dest.getPath()));
        assertArrayEquals("%PDF guide".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(dest.toPath()));
        // After a successful save, the bytes match what was served and no ".tmp" file is left.
        assertFalse(new File(dest.getPath() + ".tmp").exists());
    }

    @Test
    public void localReadComesFromDocDir() throws Exception {
        ServerJobsTest.waitInit();
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("doc/verInfo");
        String bundled = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        in.close();
        // Once start-up work is done, a local read of verInfo equals the asset bundled under
        // "doc/", and a name not in the doc dir gives null.
        assertEquals(bundled, Repo.getFileContent(true, "verInfo"));
        assertNull(Repo.getFileContent(true, "nothing"));
    }

    @Test
    public void bodyLargerThanBufferGivesZero() throws Exception {
        File root = tmp.newFolder();
        ServerJobsTest.put(root, "hhc/blob", new byte[100]);
        AppDriver.startServer(root);
        // A 100-byte body does not fit a 99-byte buffer, so the call returns 0; an exact-size
        // buffer receives all 100 bytes.
        assertEquals(0, Repo.downloadFileContent(URL + "blob", new byte[99]));
        assertEquals(100, Repo.downloadFileContent(URL + "blob", new byte[100]));
    }
}
