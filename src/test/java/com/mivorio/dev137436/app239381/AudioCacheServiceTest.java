/*
 * Tests AudioCacheService through its binder and its start intents. Episode files come from
 * StandInServer, and odd responses come from a JDK HttpServer that the test runs itself. setUp
 * registers receivers for eight cache and downloader actions, so every broadcast a test causes
 * lands in broadcasts in arrival order. received filters that list by action suffix, and states
 * picks out the STATUS values for one uri. The connection switches the bound service to
 * "Podcast7039_cache.dat" as soon as it connects. Each test then starts downloads, idles the host,
 * and checks status, broadcasts and the file on disk.
 */
package com.mivorio.dev137436.app239381;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.StandInServer;

/**
 * AudioCacheService bound, switched to the podcast's cache and driven as the screens drive it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix for every extra key; for example, EXTRA + "FILE" names the file extra.
     */
    private static final String EXTRA = "com.mivorio.dev137436.app239381.extra.";
    /**
     * The episode used by the download, delete and save tests. Its downloaded length must equal
     * StandInServer.wav(6, 330).length.
     */
    private static final String EPISODE = "http://localhost:17039/podcast/episode1.wav";

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private List<Intent> broadcasts;
    private AudioCacheService cache;
    /**
     * Set by serve and stopped in tearDown; it stays null in tests that use only StandInServer.
     */
    private HttpServer ownServer;

    @Before
    public void setUp() throws Exception {
        StandInServer.start(StandInServer.PORT);
        String base = "com.mivorio.dev137436.app239381.";
        // The receivers are registered before the service is bound, so no broadcast sent while it
        // starts is missed.
        broadcasts = host.broadcasts(base + "AudioCache.broadcast.STATUS_CHANGE", base + "AudioCache.broadcast.DOWNLOADED",
                base + "AudioCache.broadcast.DELETED", base + "AudioCache.broadcast.ERROR", base + "AudioCache.broadcast.SAVED",
                base + "FileDownloader.broadcast.PROGRESS", base + "FileDownloader.broadcast.ERROR",
                base + "FileDownloader.broadcast.CANCELLED");
        context.bindService(new Intent("com.mivorio.dev137436.app239381.AudioCache.action.START", null, context,
                AudioCacheService.class), new ServiceConnection() {
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        cache = (AudioCacheService) ((ServiceBinder) binder).getService();
                        // The switch happens inside the callback, so cache is already switched
                        // once host.idle() below returns. aSavedCacheLoadsBackInANewService
                        // switches a second service to the same file name to read back what was
                        // saved.
                        cache.switchCache("Podcast7039_cache.dat");
                    }

                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        host.idle();
    }

    @After
    public void tearDown() {
        if (ownServer != null) {
            ownServer.stop(0);
        }
    }

    private List<Intent> received(String action) {
        List<Intent> result = new ArrayList<Intent>();
        for (Intent intent : broadcasts) {
            // Matching is by suffix, so the class part keeps the two error actions apart.
            // "AudioCache.broadcast.ERROR" does not match "FileDownloader.broadcast.ERROR", but a
            // bare "broadcast.ERROR" would match both.
            if (intent.getAction().endsWith(action)) {
                result.add(intent);
            }
        }
        return result;
    }

    private List<String> states(String uri) {
        List<String> states = new ArrayList<String>();
        for (Intent intent : received("AudioCache.broadcast.STATUS_CHANGE")) {
            // The uri is on the left of equals, so a broadcast without a FILE extra is simply not
            // matched.
            if (uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                states.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return states;
    }

    /**
     * Serves one path from a server of the test's own, on a free loopback port: a body said to be
     * of the given length that begins with head, and that sends head again once released.
     */
    private String serve(String type, byte[] head, long length, CountDownLatch release) throws Exception {
        // Port 0 lets the system pick a free loopback port, read back below. Each call replaces
        // ownServer, and tearDown stops only the last one.
        ownServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 4);
        ownServer.createContext("/audio", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The declared length can exceed what is written, which is how a body is made to break
            // off. For example, 1024 bytes written against 2048 declared leaves the client short.
            // For the page, the 13 bytes of "<html></html>" match the declared 13.
            exchange.sendResponseHeaders(200, length);
            OutputStream out = exchange.getResponseBody();
            out.write(head);
            out.flush();
            try {
                // With no latch, the handler closes after the head. With a latch, it waits up to
                // 30 s. If released, it writes head again, so 64 KiB twice fills the 128 KiB
                // declared.
                if (release != null && release.await(30, TimeUnit.SECONDS)) {
                    out.write(head);
                }
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        ownServer.start();
        // The URL uses "localhost" with the port the server actually bound.
        return "http://localhost:" + ownServer.getAddress().getPort() + "/audio";
    }

    @Test
    public void anEpisodeDownloadsIntoTheCache() {
        // The third argument comes back as the AUTOPLAY extra of the DOWNLOADED broadcast, checked
        // below as true.
        assertTrue(cache.startDownload(EPISODE, false, true));
        host.idle();

        // The uri must pass through exactly these three states, in this order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(EPISODE));
        assertFalse(received("FileDownloader.broadcast.PROGRESS").isEmpty());
        Intent downloaded = received("AudioCache.broadcast.DOWNLOADED").get(0);
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(StandInServer.wav(6, 330).length, file.length());
        assertTrue(file.getPath().startsWith(cache.getCacheDirectory()));
        assertTrue(cache.isItemDownloaded(EPISODE));
        assertEquals(file.getPath(), cache.getItemLocation(EPISODE));
    }

    @Test
    public void aPageOrAMissingFileEndsInErrorWithItsMessage() throws Exception {
        // A complete 13-byte body sent as text/html is still refused, because of its content type.
        String page = serve("text/html; charset=utf-8", "<html></html>".getBytes(), 13, null);
        String missing = "http://localhost:17039/podcast/episode9.wav";

        cache.startDownload(page, false, false);
        cache.startDownload(missing, false, false);
        host.idle();

        assertEquals(CacheState.ERROR, cache.getItemStatus(page));
        assertEquals(CacheState.ERROR, cache.getItemStatus(missing));
        List<Intent> errors = received("AudioCache.broadcast.ERROR");
        // Errors are read by position, so they arrive in the order the downloads were started: the
        // page first, the missing file second.
        assertEquals(page, errors.get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals("Unacceptable content-type.", errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("HTTP 404"));
        assertFalse(cache.isItemDownloaded(page));
    }

    @Test
    public void aCancelDuringTheDownloadEndsInCancelled() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        String slow = serve("audio/x-wav", new byte[64 * 1024], 128 * 1024, release);

        cache.startDownload(slow, false, false);
        // The test waits until the transfer is under way, while the handler holds back the second
        // half on the latch. The cancel therefore lands mid-download.
        host.idleUntil(() -> cache.getItemStatus(slow) == CacheState.DOWNLOADING);
        cache.cancelDownload(slow);
        // CANCELLED must be seen before the latch is released. Releasing earlier could let the
        // body finish. Releasing afterwards lets the handler end instead of waiting out its 30 s.
        host.idleUntil(() -> !received("FileDownloader.broadcast.CANCELLED").isEmpty());
        release.countDown();
        host.idle();

        assertEquals(CacheState.CANCELLED, cache.getItemStatus(slow));
        assertFalse(cache.isItemDownloaded(slow));
        assertTrue(received("AudioCache.broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void aBodyThatBreaksOffEndsInErrorAndLeavesNoFile() throws Exception {
        // No latch is given, so the handler closes after 1024 of the 2048 declared bytes. The
        // expected message quotes exactly these two numbers.
        String broken = serve("audio/x-wav", new byte[1024], 2048, null);

        cache.startDownload(broken, false, false);
        host.idle();

        assertEquals(CacheState.ERROR, cache.getItemStatus(broken));
        assertEquals("Connection closed after 1024 of 2048 bytes",
                received("AudioCache.broadcast.ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // getItemPath still yields the path for the failed item, and no file may exist there.
        assertFalse(new File(cache.getItemPath(broken)).exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        cache.startDownload(EPISODE, false, false);
        host.idle();
        File file = new File(cache.getItemPath(EPISODE));

        // Delete is driven by a start intent that carries the uri as FROM_URI, as the screens send
        // it. Afterwards the item goes back to READY.
        context.startService(new Intent("com.mivorio.dev137436.app239381.AudioCache.action.DELETE", null, context,
                AudioCacheService.class).putExtra(EXTRA + "FROM_URI", EPISODE));
        host.idle();

        assertFalse(file.exists());
        assertEquals(EPISODE, received("AudioCache.broadcast.DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(cache.isItemDownloaded(EPISODE));
        assertEquals(CacheState.READY, cache.getItemStatus(EPISODE));
    }

    @Test
    public void aSavedCacheLoadsBackInANewService() {
        cache.startDownload(EPISODE, false, false);
        host.idle();
        // Progress is stored on the downloaded item, and also with a PAUSED status on an uri that
        // was never downloaded. Both must survive the save.
        cache.setItemProgress(EPISODE, 4200);
        cache.setItemProgressStatus("http://localhost:17039/podcast/episode2.wav", 1500, CacheState.PAUSED);

        // The file name matches the cache the bound service switched to in setUp.
        context.startService(new Intent("com.mivorio.dev137436.app239381.AudioCache.action.SAVE_CACHE", null, context,
                AudioCacheService.class).putExtra(EXTRA + "FILENAME", "Podcast7039_cache.dat"));
        host.idle();
        assertEquals(1, received("AudioCache.broadcast.SAVED").size());

        // A second service, built directly and not bound, reads the saved file back through
        // switchCache.
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.switchCache("Podcast7039_cache.dat");
        host.idle();

        assertEquals(CacheState.DOWNLOADED, second.getItemStatus(EPISODE));
        assertEquals(cache.getItemPath(EPISODE), second.getItemPath(EPISODE));
        assertTrue(second.isItemDownloaded(EPISODE));
        assertEquals(4200, second.getItemProgress(EPISODE));
        assertEquals(CacheState.PAUSED, second.getItemStatus("http://localhost:17039/podcast/episode2.wav"));
        assertEquals(1500, second.getItemProgress("http://localhost:17039/podcast/episode2.wav"));
        // An uri the saved cache never held reports progress -1.
        assertEquals(-1, second.getItemProgress("http://localhost:17039/podcast/episode3.wav"));
    }
}
