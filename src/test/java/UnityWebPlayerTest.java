/*
 * Tests the UnityWebPlayer applet by hosting it in the Browser frame, with os.name and user.home
 * switched per test, against a loopback HttpServer that serves generated plug-in zips, a cut-off
 * executable and 404s. System.out is teed into a shared buffer, so told() can poll for the lines
 * that JSObject calls print. Each test hosts one or more browsers and waits for a javaInstallDone
 * line. It then checks painted pixels, the private message field or files under the temporary
 * home. After each test every hosted browser is closed on the event thread and both properties are
 * restored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Hosts the applet through the browser stand-in in stubs/ and reads what the
 * page was told from the lines its JavaScript bridge prints.
 */
public class UnityWebPlayerTest {

    /**
     * Holds everything printed since the last reset; writers and told() lock on it, because applet
     * threads print while the test thread reads.
     */
    private static final ByteArrayOutputStream page = new ByteArrayOutputStream();
    private static PrintStream console;
    private static HttpServer server;
    private static String url;
    /**
     * Released once the slow download has sent its chunk at offset 256 KiB, so the abort test
     * closes the window mid-transfer; with a count of 1, any later countDown does nothing.
     */
    private static final CountDownLatch slowStarted = new CountDownLatch(1);

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private final List<Browser> browsers = new ArrayList<>();
    private final String osName = System.getProperty("os.name");
    private final String userHome = System.getProperty("user.home");

    @BeforeClass
    public static void serve() throws Exception {
        console = System.out;
        // Each byte goes to the real console and to the buffer; autoflush makes each println reach
        // both at once.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                synchronized (page) {
                    page.write(b);
                }
            }
        }, true));
        // Loads the default AWT toolkit once, before any test builds a frame.
        Toolkit.getDefaultToolkit();
        // Port 0 lets the system pick a free port on loopback; url is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Declares 1000 bytes but sends 10, then throws outside the try below, so the client
            // sees the body end early.
            if (path.equals("/short.exe")) {
                exchange.sendResponseHeaders(200, 1000);
                exchange.getResponseBody().write(new byte[10]);
                exchange.getResponseBody().flush();
                throw new IOException("the connection drops before the body ends");
            }
            try (OutputStream body = exchange.getResponseBody()) {
                if (path.equals("/plugin.zip")) {
                    byte[] zip = pluginZip(16);
                    exchange.sendResponseHeaders(200, zip.length);
                    body.write(zip);
                } else if (path.equals("/slow.zip")) {
                    // Random bytes barely compress, so this zip is a little over 16 MiB; sent as
                    // 16 KiB chunks 20 ms apart, the transfer takes about 1024 × 20 ms ≈ 20 s,
                    // ample time to abort it.
                    byte[] zip = pluginZip(16 << 20);
                    exchange.sendResponseHeaders(200, zip.length);
                    for (int i = 0; i < zip.length; i += 16384) {
                        body.write(zip, i, Math.min(16384, zip.length - i));
                        body.flush();
                        // 256 × 1024 = 262144 is 16 × 16384, so the loop index hits it exactly
                        // after 16 chunks have been written.
                        if (i == 256 * 1024) {
                            slowStarted.countDown();
                        }
                        Thread.sleep(20);
                    }
                } else {
                    // A length of -1 sends the status with no body.
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (Exception e) {
                // Reached when a write fails, as when the applet aborts the slow download, and
                // closes the exchange.
                exchange.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopServing() {
        server.stop(0);
        System.setOut(console);
    }

    @Before
    public void clearPage() {
        synchronized (page) {
            // Cleared so that told() searches only the lines printed during this test.
            page.reset();
        }
    }

    @After
    public void closeAll() throws Exception {
        for (Browser browser : browsers) {
            // Runs on the event thread and waits, so stop and destroy have finished before the
            // properties are put back.
            EventQueue.invokeAndWait(browser::close);
        }
        System.setProperty("os.name", osName);
        System.setProperty("user.home", userHome);
    }

    /** A plug-in's Contents: Info.plist, and MacOS/ with the executable. */
    private static byte[] pluginZip(int executableSize) throws Exception {
        // Entry names are relative to the plug-in's Contents folder; seed 1 makes the executable
        // bytes the same on every call.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("Info.plist"));
            zip.write("<plist/>".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("MacOS/"));
            zip.putNextEntry(new ZipEntry("MacOS/Unity Web Player"));
            byte[] executable = new byte[executableSize];
            new Random(1).nextBytes(executable);
            zip.write(executable);
        }
        return bytes.toByteArray();
    }

    private Browser host(String os, String... params) throws Exception {
        // Both properties are set before construction, because the Browser constructor runs init()
        // and start() at once; installs then land in the temporary folder.
        System.setProperty("os.name", os);
        System.setProperty("user.home", home.getRoot().getPath());
        Browser browser = new Browser(params);
        browsers.add(browser);
        return browser;
    }

    /** Waits for the page to be told something that starts with the given text. */
    private static String told(String start) throws Exception {
        // Polls 200 times at 50 ms, about 10 s, rescanning the whole buffer each time and
        // returning the first matching line.
        for (int i = 0; i < 200; i++) {
            String lines;
            synchronized (page) {
                lines = page.toString("UTF-8");
            }
            for (String line : lines.split("\n")) {
                if (line.startsWith(start)) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the page was never told " + start);
    }

    private static BufferedImage paint(Browser browser) throws Exception {
        // 400 × 200 matches the preferred size that Browser gives the applet.
        BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(() -> browser.applet.paint(image.getGraphics()));
        return image;
    }

    private static String shown(Browser browser) throws Exception {
        // Reads the private message field by reflection to see the text the applet shows.
        Field message = UnityWebPlayer.class.getDeclaredField("message");
        message.setAccessible(true);
        return (String) message.get(browser.applet);
    }

    private File temp() {
        return new File(home.getRoot(), "Library/Caches/Temp");
    }

    @Test
    public void showsPageColoursAndFailureInTextColour() throws Exception {
        Browser failed = host("Linux", "context=show", "backgroundcolor=102030", "bordercolor=ff0000", "textcolor=00ff00");
        told("unityObject.javaInstallDone(show, false, ");
        BufferedImage image = paint(failed);
        // The mask drops alpha; pixel (0,0) lies on the border and (5,5) inside the background.
        assertEquals(0xff0000, image.getRGB(0, 0) & 0xffffff);
        assertEquals(0x102030, image.getRGB(5, 5) & 0xffffff);
        boolean text = false;
        // Passes if any one pixel has exactly the text colour.
        for (int x = 0; x < 400 && !text; x++) {
            for (int y = 0; y < 200 && !text; y++) {
                text = (image.getRGB(x, y) & 0xffffff) == 0x00ff00;
            }
        }
        assertTrue("the message is drawn in the text colour", text);

        // "zz0000" is not hex and "00000" has five digits; both colours are expected to fall back
        // to white.
        Browser malformed = host("Linux", "context=malformed", "backgroundcolor=zz0000", "bordercolor=00000");
        told("unityObject.javaInstallDone(malformed, false, ");
        image = paint(malformed);
        assertEquals(0xffffff, image.getRGB(5, 5) & 0xffffff);
        assertEquals(0xffffff, image.getRGB(0, 0) & 0xffffff);
    }

    @Test
    public void tellsThePageItStartedAndThatItWasAborted() throws Exception {
        Browser browser = host("Mac OS X", "context=abort", "installer=" + url + "slow.zip");
        told("unityObject.appletStarted(abort)");
        // Waits up to 10 s, so that the close comes while data is still arriving.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        // invokeLater leaves the test thread free to poll for the Aborted line while close runs.
        EventQueue.invokeLater(browser::close);
        assertEquals("unityObject.javaInstallDone(abort, false, Aborted)", told("unityObject.javaInstallDone(abort"));
        // An aborted download must not leave a plug-ins folder behind.
        assertFalse(new File(home.getRoot(), "Library/Internet Plug-ins").exists());
    }

    @Test
    public void installsThePlugInOnAMacAndCleansUpAFailedDownload() throws Exception {
        host("Mac OS X", "context=mac", "installer=" + url + "plugin.zip");
        assertEquals("unityObject.javaInstallDone(mac, true, )", told("unityObject.javaInstallDone(mac"));
        File contents = new File(home.getRoot(), "Library/Internet Plug-ins/Unity Web Player.plugin/Contents");
        assertEquals("<plist/>", new String(Files.readAllBytes(new File(contents, "Info.plist").toPath()), "UTF-8"));
        assertFalse(new File(contents, "Info.plist").canExecute());
        File executable = new File(contents, "MacOS/Unity Web Player");
        assertEquals(16, executable.length());
        assertTrue(executable.canExecute());
        // The cache Temp folder must be empty after a successful install.
        assertEquals(0, temp().list().length);

        // Overwriting Info.plist checks that a second install replaces an existing plug-in.
        Files.write(new File(contents, "Info.plist").toPath(), "old".getBytes("UTF-8"));
        host("Mac OS X", "context=again", "installer=" + url + "plugin.zip");
        assertEquals("unityObject.javaInstallDone(again, true, )", told("unityObject.javaInstallDone(again"));
        assertEquals("<plist/>", new String(Files.readAllBytes(new File(contents, "Info.plist").toPath()), "UTF-8"));
        assertEquals(0, temp().list().length);

        // On a Mac a 404 reports DownloadError and leaves nothing in Temp.
        host("Mac OS X", "context=mac404", "installer=" + url + "missing.zip");
        assertEquals("unityObject.javaInstallDone(mac404, false, DownloadError)", told("unityObject.javaInstallDone(mac404"));
        assertEquals(0, temp().list().length);
    }

    @Test
    public void failsAShortOrMissingWindowsDownload() throws Exception {
        Browser cut = host("Windows 10", "context=short", "installer=" + url + "short.exe");
        assertEquals("unityObject.javaInstallDone(short, false, DownloadError)", told("unityObject.javaInstallDone(short"));
        assertEquals("Download failed.", shown(cut));

        host("Windows 10", "context=win404", "installer=" + url + "missing.exe");
        // On Windows the same 404 reports AccessDenied, not DownloadError.
        assertEquals("unityObject.javaInstallDone(win404, false, AccessDenied)", told("unityObject.javaInstallDone(win404"));
    }

    @Test
    public void reportsAMissingInstaller() throws Exception {
        // No installer parameter at all reports InitError.
        Browser browser = host("Linux", "context=none");
        assertEquals("unityObject.javaInstallDone(none, false, InitError)", told("unityObject.javaInstallDone(none"));
        assertEquals("Installer not found.", shown(browser));
    }
}
