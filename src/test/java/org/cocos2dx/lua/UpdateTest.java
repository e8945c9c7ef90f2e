/*
 * Tests the APK download started by downloadAppJNI against a local HTTP server. The server serves
 * 300 KiB of seeded random bytes at /game.apk and honours a single Range start offset. It counts
 * requests and records the last Range header, so tests can see whether and where a download
 * resumed. download() waits for the update service to stop itself and returns the text of
 * notification 0, which reports success or failure. The target file lives in a directory named
 * after the package plus ".apk" under external storage.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.dm.cyzz.pushdh.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.xy.util.MD5;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final byte[] apk = new byte[300 * 1024];
    private final AtomicInteger requests = new AtomicInteger();
    private volatile String range;
    private volatile boolean rangeIgnored;
    private String apkMd5;
    private HttpServer server;
    private String base;
    private AppHost host;
    private File apkFile;

    @Before
    public void startServerAndApp() throws Exception {
        // A fixed seed keeps the package bytes the same across runs. The MD5 is formatted as 32
        // zero-padded lowercase hex digits.
        new Random(7).nextBytes(apk);
        apkMd5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                if (!exchange.getRequestURI().getPath().equals("/game.apk")) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                // When rangeIgnored is set the header is treated as absent, so the whole file
                // comes back with status 200.
                range = rangeIgnored ? null : exchange.getRequestHeaders().getFirst("Range");
                // All non-digits are stripped, so "bytes=1000-" becomes a start of 1000.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                // A start at or past the end gets 416 with no body.
                if (from >= apk.length) {
                    exchange.sendResponseHeaders(416, -1);
                    exchange.close();
                    return;
                }
                // A ranged reply gets 206, and any other gets 200. The length is what remains from
                // the start: 307200 - 1000 = 306200 bytes for a 1000-byte resume.
                exchange.sendResponseHeaders(range == null ? 200 : 206, apk.length - from);
                OutputStream body = exchange.getResponseBody();
                body.write(apk, from, apk.length - from);
                body.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = AppHost.start(System.out);
        apkFile = new File(new File(Environment.getExternalStorageDirectory(), host.app.getPackageName() + ".apk"), "game.apk");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String download(String fileName, String path, String md5) throws Exception {
        AppJNIHelper.downloadAppJNI(fileName, base + path, md5);
        // Polls for up to about five seconds, ticking the host so service callbacks run, until the
        // service has stopped itself. updateService stays null until the service is created.
        for (int i = 0; i < 500 && (host.updateService == null || !shadowOf(host.updateService).isStoppedBySelf()); i++) {
            Thread.sleep(10);
            host.tick();
        }
        assertTrue(shadowOf(host.updateService).isStoppedBySelf());
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void downloadArrivesWholeAndFinishedNotificationOpensInstaller() throws Exception {
        String text = download("game.apk", "game.apk", apkMd5);

        // The success text is the file name, " : " and download_finish. The notification's tap
        // intent opens the file with the package-archive MIME type.
        assertEquals("game.apk : " + host.app.getString(R.string.download_finish), text);
        assertArrayEquals(apk, Files.readAllBytes(apkFile.toPath()));
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent install = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apkFile), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void completeFileWithSameMd5IsNotDownloadedAgain() throws Exception {
        apkFile.getParentFile().mkdirs();
        Files.write(apkFile.toPath(), apk);
        String md5 = MD5.getFileMD5String(apkFile);

        String text = download("game.apk", "game.apk", md5);
        // A complete file whose MD5 matches is reported finished without any request to the
        // server.
        assertEquals(0, requests.get());
        assertTrue(text.endsWith(host.app.getString(R.string.download_finish)));
    }

    @Test
    public void partialFileIsContinuedFromItsLength() throws Exception {
        apkFile.getParentFile().mkdirs();
        Files.write(apkFile.toPath(), Arrays.copyOf(apk, 1000));

        download("game.apk", "game.apk", apkMd5);
        // A 1000-byte prefix of the package is resumed with "bytes=1000-", and the result equals
        // the whole package.
        assertEquals("bytes=1000-", range);
        assertArrayEquals(apk, Files.readAllBytes(apkFile.toPath()));
    }

    @Test
    public void storedFileThatIsNoPartOfThePackageIsDownloadedAgainWhole() throws Exception {
        apkFile.getParentFile().mkdirs();
        byte[] older = Arrays.copyOf(apk, 2000);
        // Changing the first byte makes the stored prefix differ from the package, yet the
        // download still ends with the exact package.
        older[0]++;
        Files.write(apkFile.toPath(), older);
        assertTrue(download("game.apk", "game.apk", apkMd5).endsWith(host.app.getString(R.string.download_finish)));
        assertArrayEquals(apk, Files.readAllBytes(apkFile.toPath()));

        // Clearing updateService makes download() wait for the next service instance rather than
        // the already stopped one.
        host.updateService = null;
        // A file ten bytes longer than the package is also replaced by the exact package.
        Files.write(apkFile.toPath(), Arrays.copyOf(apk, apk.length + 10));
        assertTrue(download("game.apk", "game.apk", apkMd5).endsWith(host.app.getString(R.string.download_finish)));
        assertArrayEquals(apk, Files.readAllBytes(apkFile.toPath()));

        // a server that ignores the range sends the whole file, which is written from the start
        host.updateService = null;
        Files.write(apkFile.toPath(), Arrays.copyOf(apk, 1000));
        rangeIgnored = true;
        requests.set(0);
        assertTrue(download("game.apk", "game.apk", apkMd5).endsWith(host.app.getString(R.string.download_finish)));
        assertArrayEquals(apk, Files.readAllBytes(apkFile.toPath()));
        // One request only: the full 200 reply is written from the start rather than appended
        // after the 1000 stored bytes.
        assertEquals(1, requests.get());
    }

    @Test
    public void packageNotMatchingItsMd5IsNotOffered() throws Exception {
        // A downloaded package that fails its MD5 gives the network-failure text and leaves no
        // file.
        assertEquals(host.app.getString(R.string.download_network_faild), download("game.apk", "game.apk", MD5.getMd5("another package")));
        assertFalse(apkFile.exists());
    }

    @Test
    public void failuresGiveTheirNotificationAndStopTheService() throws Exception {
        // A 404 gives the network-failure text. A file name with "../" and unmounted storage both
        // give the create-failure text.
        assertEquals(host.app.getString(R.string.download_network_faild), download("x.apk", "missing.apk", ""));

        host.updateService = null;
        assertEquals(host.app.getString(R.string.download_craete_faild), download("../x.apk", "game.apk", ""));

        host.updateService = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(host.app.getString(R.string.download_craete_faild), download("game.apk", "game.apk", ""));
        // Only the 404 case reached the server; the two create failures made no request.
        assertEquals(1, requests.get());
    }
}
