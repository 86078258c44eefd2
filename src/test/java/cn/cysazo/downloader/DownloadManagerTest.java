/*
 * Drives DownloadManager end to end against a MockWebServer on loopback and saves into a temporary
 * folder. Each test queues replies, then calls start, pause, resume, removeTask, recoverTask,
 * delete or pauseAll. It polls find until the row leaves DOWNLOADING and checks the row's status,
 * stored fields, file bytes, Range headers or observer callbacks. setUp opens the database with
 * Model.init before any manager call, because rows are read and saved through it. The server hands
 * out replies in queue order, so each test enqueues a reply before the request that takes it.
 */
package cn.cysazo.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import cn.cysazo.injectdb.library.Model;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    /**
     * Each test gets a fresh folder that is removed afterwards, so a file left by one test can't
     * pass another test's length or existence check.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    private final DownloadManager manager = DownloadManager.getInstance();
    private String path;

    @Before
    public void setUp() throws Exception {
        Model.init(RuntimeEnvironment.getApplication());
        // Port 0 takes a free port, and the tests build URLs with server.url so those URLs carry
        // it.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        path = folder.getRoot().getPath();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeatable: bytes(500) gives the same array on
        // each call, while bytes(3000) differs from bytes(1000 * 1024).
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private static MockResponse body(byte[] bytes) {
        return new MockResponse().setBody(new Buffer().write(bytes));
    }

    private static List<Object> fields(DownloadEntity entity) {
        // Lets a single assertEquals check status, title and json together.
        return Arrays.asList(entity.status, entity.title, entity.json);
    }

    private DownloadEntity finish(String url) throws InterruptedException {
        // Polls at most 400 times at 50 ms, about 20 seconds, then returns the row whatever its
        // status; the caller's assertion catches a download that never ended.
        for (int i = 0; i < 400 && manager.find(url).status == DownloadStatus.DOWNLOADING; i++) {
            Thread.sleep(50);
        }
        return manager.find(url);
    }

    /** Returns once the slow download's first bytes are on disk. */
    private String startSlowly(byte[] bytes) throws InterruptedException {
        // At 16 KiB per 50 ms, a 256 KiB body takes 16 chunks, about 800 ms, which leaves time to
        // act in the middle of the transfer.
        server.enqueue(body(bytes).throttleBody(16 * 1024, 50, TimeUnit.MILLISECONDS));
        String url = server.url("/slow.bin").toString();
        manager.start(url, null, null, path);
        // Waits up to 4 seconds (400 × 10 ms) for bytes to reach the disk, so the next operation
        // meets a transfer that is already under way.
        for (int i = 0; i < 400 && new File(path, "slow.bin").length() == 0; i++) {
            Thread.sleep(10);
        }
        return url;
    }

    private void assertContinues(String url, Runnable operation, byte[] bytes, long offset) throws Exception {
        // The 206 reply carries only the tail from offset on: an offset of 65536 into 262144 bytes
        // sends 196608. It is queued before operation runs so the continuation request finds it.
        server.enqueue(new MockResponse().setResponseCode(206).setBody(new Buffer().write(bytes, (int) offset, bytes.length - (int) offset)));
        operation.run();
        assertEquals(DownloadStatus.COMPLETED, finish(url).status);
        // Discards the first, interrupted request; the next request is the continuation, and its
        // Range must start at the saved offset.
        server.takeRequest();
        assertEquals("bytes=" + offset + "-", server.takeRequest().getHeader("RANGE"));
        // Equality of the whole file shows the head and the tail were joined with no gap or
        // overlap.
        assertArrayEquals(bytes, Files.readAllBytes(new File(path, "slow.bin").toPath()));
    }

    @Test
    public void startSavesIntoTheDefaultFolderUnderTheUrlsFileName() throws Exception {
        // With no path, the file is expected under /sdcard/Daisy, named by the URL's last segment
        // without its query, so b.apk?v=2 saves as b.apk. The finally block deletes both files
        // because they lie outside the temporary folder.
        File plain = new File("/sdcard/Daisy/b.apk");
        File titled = new File("/sdcard/Daisy/c.apk");
        byte[] bytes = bytes(1000);
        server.enqueue(body(bytes));
        server.enqueue(body(bytes));
        String url = server.url("/b.apk?v=2").toString();
        String titledUrl = server.url("/c.apk").toString();
        try {
            manager.start(url);
            manager.start(titledUrl, "Title", "{}");
            assertEquals(DownloadStatus.COMPLETED, finish(url).status);
            assertEquals(Arrays.asList(DownloadStatus.COMPLETED, "Title", "{}"), fields(finish(titledUrl)));
            assertArrayEquals(bytes, Files.readAllBytes(plain.toPath()));
        } finally {
            plain.delete();
            titled.delete();
        }
    }

    @Test
    public void startIntoAPathSavesEachFileAndLeavesACompletedRowAloneUntilItsFileIsGone() throws Exception {
        byte[] first = bytes(1000 * 1024);
        byte[] second = bytes(3000);
        server.enqueue(body(first));
        server.enqueue(body(second));
        server.enqueue(body(second));
        String a = server.url("/a.bin").toString();
        String b = server.url("/b.bin").toString();
        manager.start(a, "first", "1", path);
        assertEquals(Arrays.asList(DownloadStatus.COMPLETED, "first", "1"), fields(finish(a)));
        // Fills b.bin with the 1000 KB body first; the assertion below expects the 3000-byte
        // download to replace it, not append to it or keep it.
        Files.write(new File(path, "b.bin").toPath(), first);
        manager.start(b, "second", "2", path);
        assertEquals(Arrays.asList(DownloadStatus.COMPLETED, "second", "2"), fields(finish(b)));
        assertArrayEquals(first, Files.readAllBytes(new File(path, "a.bin").toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(path, "b.bin").toPath()));
        // A COMPLETED row whose file still exists is left alone, so the request count stays at 2
        // (a and b) and the third queued reply waits.
        manager.start(b, "second", "2", path);
        assertEquals(2, server.getRequestCount());

        new File(path, "b.bin").delete();
        // With the file gone, start downloads again and takes that third reply.
        manager.start(b, "second", "2", path);
        assertEquals(DownloadStatus.COMPLETED, finish(b).status);
        assertArrayEquals(second, Files.readAllBytes(new File(path, "b.bin").toPath()));

        // a row left DOWNLOADING by an ended process
        String c = server.url("/c.bin").toString();
        DownloadEntity stale = new DownloadEntity();
        // Keyed by the URL's MD5, as the manager's rows are expected to be; start must still fetch
        // the file despite the DOWNLOADING status and the empty file.
        stale.url_md5 = Md5.md5String(c);
        stale.savePath = path + "/c.bin";
        stale.status = DownloadStatus.DOWNLOADING;
        stale.save();
        new File(stale.savePath).createNewFile();
        server.enqueue(body(second));
        manager.start(c, null, null, path);
        assertEquals(DownloadStatus.COMPLETED, finish(c).status);
    }

    @Test
    public void pauseKeepsTheOffsetAndResumeContinuesFromIt() throws Exception {
        byte[] bytes = bytes(256 * 1024);
        String url = startSlowly(bytes);
        manager.pause(url);
        DownloadEntity entity = finish(url);
        assertEquals(DownloadStatus.PAUSE, entity.status);
        // The stored offset must match the bytes on disk, or the resumed Range would skip or
        // repeat data.
        assertEquals(entity.download_length, new File(entity.savePath).length());
        assertContinues(url, () -> manager.resume(url), bytes, entity.download_length);
    }

    @Test
    public void removeTaskCancelsAndRecoverTaskLetsStartContinue() throws Exception {
        byte[] bytes = bytes(256 * 1024);
        String url = startSlowly(bytes);
        // removeTask is expected to end in CANCEL and recoverTask to turn that into PAUSE; after
        // that, start itself, not resume, continues from the kept offset.
        manager.removeTask(url);
        DownloadEntity entity = finish(url);
        assertEquals(DownloadStatus.CANCEL, entity.status);
        manager.recoverTask(url);
        assertEquals(DownloadStatus.PAUSE, manager.find(url).status);
        assertContinues(url, () -> manager.start(url, null, null, path), bytes, entity.download_length);
    }

    @Test
    public void deleteRemovesTheRowAndTheFile() throws Exception {
        String url = startSlowly(bytes(256 * 1024));
        manager.delete(url);
        // Uses a fixed wait instead of finish, since a deleted row has no status left to poll.
        Thread.sleep(500);
        assertNull(manager.find(url));
        assertFalse(new File(path, "slow.bin").exists());
    }

    @Test
    public void pauseAllPausesEveryRow() throws Exception {
        server.enqueue(body(bytes(100)));
        String done = server.url("/d.bin").toString();
        String failed = server.url("/e.bin").toString();
        manager.start(done, null, null, path);
        assertEquals(DownloadStatus.COMPLETED, finish(done).status);
        server.enqueue(new MockResponse().setResponseCode(404));
        manager.start(failed, null, null, path);
        assertEquals(DownloadStatus.ERROR, finish(failed).status);
        // pauseAll is expected to set PAUSE even on COMPLETED and ERROR rows; the 404 reply
        // produces the ERROR row.
        manager.pauseAll();
        assertEquals(DownloadStatus.PAUSE, manager.find(done).status);
        assertEquals(DownloadStatus.PAUSE, manager.find(failed).status);
    }

    @Test
    public void anUnreachableUrlEndsInErrorAndTellsItsObserver() throws Exception {
        // Port 1 on loopback is expected to refuse the connection, which gives ERROR without any
        // queued reply.
        String url = "http://127.0.0.1:1/f.bin";
        List<String> heard = record(url);
        manager.start(url);
        assertEquals(DownloadStatus.ERROR, finish(url).status);
        // Expects only onStart and then onError, because awaitHeard compares the whole list.
        awaitHeard(heard, Arrays.asList("onStart", "onError"));
    }

    @Test
    public void anObserverHearsEachOperationAndCompletion() throws Exception {
        server.enqueue(body(bytes(500)));
        // The second reply serves resume after recoverTask; the file staying at 500 bytes shows
        // the second transfer did not append.
        server.enqueue(body(bytes(500)));
        String url = server.url("/g.bin").toString();
        List<String> heard = record(url);
        manager.start(url, null, null, path);
        awaitHeard(heard, Arrays.asList("onStart", "onComplete"));
        manager.pause(url);
        manager.removeTask(url);
        manager.recoverTask(url);
        manager.resume(url);
        awaitHeard(heard, Arrays.asList("onStart", "onComplete", "onPause", "onRemoveTask", "onRecoverTask", "onResume", "onComplete"));
        assertEquals(500, new File(path, "g.bin").length());
        manager.delete(url);
        // Read straight after delete with no wait, so onDelete is expected as the eighth callback
        // before delete returns.
        assertEquals("onDelete", heard.get(7));
    }

    private List<String> record(String url) {
        // Reuses the example's observer, which prints each callback and records it in a
        // synchronized list that this thread reads while callbacks add to it.
        DownloadExample.PrintingObserver observer = new DownloadExample.PrintingObserver(url);
        manager.setObserver(url, observer);
        return observer.heard;
    }

    private static void awaitHeard(List<String> heard, List<String> expected) throws InterruptedException {
        // Waits up to 10 seconds (200 × 50 ms) for enough callbacks, then compares the full list,
        // so a missing, extra or misordered callback fails.
        for (int i = 0; i < 200 && heard.size() < expected.size(); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, heard);
    }
}
