/*
 * End-to-end Robolectric tests of effect installation driven through the real screens: each test
 * walks through Splash, Home and the carousel, taps the effect named by FREE_EFFECT, and polls the
 * main looper while the download runs. A Python server, started once per class on a free loopback
 * port, serves the packages; tests point EffectDownloader.baseUrl at it, at a path it lacks, or at
 * an in-process HttpServer that sends a truncated zip. Free space is set through ShadowStatFs
 * before each tap. The last tests call ZipExtractor directly on temporary zips and check that
 * bitmap loading releases its file descriptors.
 */
package com.lorvelin.superpowerfx.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kujo.superpower.R;
import com.lorvelin.superpowerfx.HostMedia;
import com.lorvelin.superpowerfx.media.assets.EffectFiles;
import com.lorvelin.superpowerfx.request.Effect;
import com.lorvelin.superpowerfx.request.EffectCategory;
import com.lorvelin.superpowerfx.util.EffectManager;
import com.lorvelin.superpowerfx.util2.ZipExtractor;
import com.lorvelin.superpowerfx.view.HomeActivity;
import com.lorvelin.superpowerfx.view.SplashActivity;
import com.lorvelin.superpowerfx.view.carousel_activity.EffectsCarouselActivity;
import com.lorvelin.superpowerfx.view.record_video_activity.RecordVideoActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Installing an effect from the carousel, against the effects server stand-in (stubs/cdn) on
 * loopback, and the download's error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectDownloadTest {
    /** Unlocked for every user and not premium, so the carousel fetches it from the server. */
    private static final String FREE_EFFECT = "Oreo dunk";
    /**
     * Shared by every test in the class and set only in startServer.
     */
    private static Process server;
    private static String serverUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        // Port 0 makes the OS pick a free port; the socket is closed at once so the Python server
        // can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The script path is relative, so tests run from the project root; output is discarded so
        // an unread pipe cannot fill and block the server.
        server = new ProcessBuilder("python3", "stubs/cdn/server.py", "--port", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        serverUrl = "http://127.0.0.1:" + port + "/effect/android/";
        // Tries to connect every 50 ms for up to 15 s; after the deadline the last connection
        // error is rethrown and the whole class fails.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                if (System.currentTimeMillis() > deadline) throw notYet;
                Thread.sleep(50);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        // Ends the Python process so it does not outlive the test run.
        server.destroy();
    }

    @Before
    public void setUp() {
        HostMedia.allowPlayback();
        // baseUrl is static, so tests that change it rely on this line to reset it for the next
        // test.
        EffectDownloader.baseUrl = serverUrl;
        // 1,000,000 blocks of 4 KB is about 4 GB, far above StorageChecker's 50 MB.
        roomToStore(1_000_000);
    }

    @Test
    public void tappingAnUninstalledEffectInstallsItFromTheServerAndOpensIt() {
        EffectsCarouselActivity carousel = openCarousel();
        Effect effect = tap(carousel, FREE_EFFECT);
        // Checked before the looper is idled, so the progress layout must appear as part of the
        // click itself.
        assertEquals(View.VISIBLE, carousel.findViewById(R.id.progressLayout).getVisibility());

        // peek leaves the intent in place for getNextStartedActivity to take; on timeout opened is
        // null and the next line throws.
        Intent opened = waitFor(() -> shadowOf(carousel).peekNextStartedActivity() != null)
                ? shadowOf(carousel).getNextStartedActivity() : null;
        assertEquals(RecordVideoActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(EffectFiles.isEffectReady(effect));
        // The downloaded zip, kept as the effect's name plus .zip in its token folder, is gone
        // after extraction.
        assertFalse(new File(effect.token, effect.name + ".zip").exists());
        ProgressBar bar = carousel.findViewById(R.id.progress_bar);
        // The bar ends full: a positive max with progress equal to it.
        assertTrue(bar.getMax() > 0);
        assertEquals(bar.getMax(), bar.getProgress());
        assertEquals(View.GONE, carousel.findViewById(R.id.progressLayout).getVisibility());
    }

    @Test
    public void failedResponseShowsTheDownloadErrorDialog() {
        // Requests go to a path under which the server has no files, so the download gets a failed
        // response.
        EffectDownloader.baseUrl = serverUrl + "missing/";
        EffectsCarouselActivity carousel = openCarousel();
        Effect effect = tap(carousel, FREE_EFFECT);

        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        assertDialog(carousel, R.string.download_error_message);
        assertEquals(View.GONE, carousel.findViewById(R.id.progressLayout).getVisibility());
        // No screen started and the effect not ready: a failed download leaves nothing installed.
        assertNull(shadowOf(carousel).getNextStartedActivity());
        assertFalse(EffectFiles.isEffectReady(effect));
    }

    @Test
    public void packageThatFailsToExtractShowsOnlyTheErrorDialog() throws Exception {
        // The server's package, cut off just after the header of an entry added at its end.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        int size;
        try (ZipInputStream in = new ZipInputStream(new URL(serverUrl + "effects/oreodunk_android.zip").openStream());
             ZipOutputStream out = new ZipOutputStream(zip)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(e.getName()));
                // readAllBytes reads only the current entry; entries are copied by name alone, so
                // they are compressed again.
                out.write(in.readAllBytes());
            }
            out.putNextEntry(new ZipEntry("extra.png"));
            // The size is taken after the new entry's header is written but before its 100 bytes
            // of data, which the cut below drops along with the closing directory.
            size = zip.size();
            out.write(new byte[100]);
        }
        // The copy keeps only the bytes up to the header, so no end-of-archive record remains.
        byte[] body = Arrays.copyOf(zip.toByteArray(), size);
        // Answers every path with the cut bytes and a matching length, so the HTTP exchange
        // succeeds and only the zip is broken.
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cut.createContext("/", x -> {
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        cut.start();
        // The trailing slash puts the downloader's paths under the context registered at "/".
        EffectDownloader.baseUrl = "http://127.0.0.1:" + cut.getAddress().getPort() + "/";
        try {
            EffectsCarouselActivity carousel = openCarousel();
            Effect effect = tap(carousel, FREE_EFFECT);
            assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
            assertDialog(carousel, R.string.download_error_message);
            // The partly written zip is removed when extraction fails, too.
            assertFalse(new File(effect.token, effect.name + ".zip").exists());
            // A success reported after the error would open the effect within this time.
            assertFalse(waitFor(() -> shadowOf(carousel).peekNextStartedActivity() != null, 2000));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            cut.stop(0);
        }
    }

    @Test
    public void backDuringDownloadCancelsItAndStaysOnTheCarousel() {
        EffectsCarouselActivity carousel = openCarousel();
        tap(carousel, FREE_EFFECT);
        // Back is pressed straight after the tap, before the looper has run, so the download is
        // still in progress.
        carousel.onBackPressed();

        assertFalse(carousel.isFinishing());
        assertEquals(View.GONE, carousel.findViewById(R.id.progressLayout).getVisibility());
        // The list is enabled again, so the click handler accepts taps once more.
        assertTrue(carousel.findViewById(R.id.carousel_recyclerView).isEnabled());
        // A download that kept going would open the effect or show a dialog within this time.
        assertFalse(waitFor(() -> shadowOf(carousel).peekNextStartedActivity() != null
                || ShadowDialog.getLatestDialog() != null, 2000));
    }

    @Test
    public void tooLittleSpaceStopsTheDownloadWithADialog() {
        EffectsCarouselActivity carousel = openCarousel();
        // Below StorageChecker's threshold the download does not start.
        roomToStore(1000);
        tap(carousel, FREE_EFFECT);
        // Checked without idling: with too little space nothing starts, and the dialog is already
        // up.
        assertEquals(View.GONE, carousel.findViewById(R.id.progressLayout).getVisibility());
        assertTrue(carousel.findViewById(R.id.carousel_recyclerView).isEnabled());
        assertDialog(carousel, R.string.space_error_message);
        // Dismissing and resetting means the next wait sees only a dialog raised by the second
        // attempt.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();

        // Room that passes StorageChecker but is gone by the time the package arrives: the
        // downloader's own check shows the no-space dialog.
        roomToStore(1_000_000);
        Effect effect = tap(carousel, FREE_EFFECT);
        // Space drops to one 4 KB block as soon as the tap returns, after StorageChecker has
        // passed it.
        roomToStore(1);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        assertDialog(carousel, R.string.space_error_message);
        assertEquals(View.GONE, carousel.findViewById(R.id.progressLayout).getVisibility());
        assertNull(shadowOf(carousel).getNextStartedActivity());
        assertFalse(EffectFiles.isEffectReady(effect));
    }

    @Test
    public void zipExtractorRefusesEntriesOutsideTheTargetFolder() throws Exception {
        // Each test works in its own temporary folder.
        File dir = Files.createTempDirectory("zipslip").toFile();
        // A plain "../" escape, and a sibling folder whose name starts with the target's.
        for (String entry : new String[]{"../evil.txt", "../out2/evil.txt"}) {
            // The same zip path is rewritten for each entry.
            File zip = new File(dir, "package.zip");
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                out.putNextEntry(new ZipEntry(entry));
                out.write("x".getBytes());
                out.closeEntry();
            }
            try {
                // With target dir/out/, the second entry resolves to dir/out2/evil.txt, which
                // starts with dir/out but not with dir/out/, so only a check that includes the
                // separator refuses it.
                new ZipExtractor(zip.getPath(), new File(dir, "out").getPath() + "/").extract();
                // fail throws AssertionError, which is not a RuntimeException, so the catch below
                // does not swallow it.
                fail("extracted " + entry);
            } catch (RuntimeException expected) {
            }
            // Resolving the entry under out gives the spot an escape would have written to, such
            // as dir/evil.txt.
            assertFalse(entry, new File(new File(dir, "out"), entry).exists());
        }
    }

    @Test
    public void zipExtractorWritesNestedEntriesWithoutAFolderEntry() throws Exception {
        File dir = Files.createTempDirectory("nested").toFile();
        File zip = new File(dir, "package.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Only the file entry is written, with no entry for its folder, so the extractor must
            // create parent folders itself.
            out.putNextEntry(new ZipEntry("effectFrames_A/frame_0.png"));
            out.write("x".getBytes());
        }
        new ZipExtractor(zip.getPath(), dir.getPath() + "/out/").extract();
        // The target holds only the folder made for the nested entry.
        assertEquals("[effectFrames_A]", Arrays.toString(new File(dir, "out").list()));
        assertTrue(new File(dir, "out/effectFrames_A/frame_0.png").exists());
    }

    @Test
    public void loadingAFrameClosesItsFile() {
        // A relative path, like the server script, resolved from the project root.
        File frame = new File("stubs/cdn/frame.png");
        // One load before counting, so anything opened once and kept does not count against the
        // limit.
        assertNotNull(EffectFiles.loadBitmap(frame));
        // Few loads, so that a garbage collection seldom closes leaked files in between.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            EffectFiles.loadBitmap(frame);
        }
        // Leaking a file per load would add about 20 descriptors, well past the allowance of 10;
        // /proc/self/fd exists only on Linux.
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    /** Free space that StatFs reports for the data folder, in 4 KB blocks. */
    private static void roomToStore(int blocks) {
        // The same count is registered as total, free and available blocks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
    }

    /** SplashActivity, then the intents the app starts, up to the carousel. */
    private static EffectsCarouselActivity openCarousel() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        // Home moves on to the carousel when its root layout is clicked.
        home.findViewById(R.id.root_layout).performClick();
        EffectsCarouselActivity carousel = Robolectric.buildActivity(EffectsCarouselActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Idling lets the carousel lay out its items before any tap.
        shadowOf(Looper.getMainLooper()).idle();
        return carousel;
    }

    /** Taps the carousel entry holding the single effect of that name. */
    private static Effect tap(EffectsCarouselActivity carousel, String effectName) {
        List<EffectCategory> entries = EffectManager.getInstance().getOrderedEffectCategories();
        for (int i = 0; i < entries.size(); i++) {
            // Entries with a second effect hold a pair and are skipped.
            if (entries.get(i).second == null && effectName.equals(entries.get(i).first.effectName)) {
                RecyclerView list = carousel.findViewById(R.id.carousel_recyclerView);
                // Scrolling and idling first makes sure a view holder exists for position i; for
                // items not laid out the lookup returns null.
                list.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                // The click goes through the listener that CarouselClickHandler attaches to each
                // item.
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                return entries.get(i).first;
            }
        }
        throw new AssertionError(effectName + " is not on the carousel");
    }

    private static void assertDialog(EffectsCarouselActivity carousel, int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Compares the text in the dialog's android.R.id.message view, where an AlertDialog shows
        // its message.
        assertEquals(carousel.getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    private static boolean waitFor(BooleanSupplier condition) {
        // 20 s default, long enough for a loopback download and extraction.
        return waitFor(condition, 20000);
    }

    /** Idles the main looper until the condition holds or the time is up. */
    private static boolean waitFor(BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            // Each round idles the looper so callbacks posted by the download threads run, then
            // sleeps 10 ms; negative checks thus wait the full time before returning false.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }
}
