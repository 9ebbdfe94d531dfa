/*
 * Downloads an installer named by an applet parameter and installs it, drawing a logo with a
 * progress bar or a text message, and reporting the outcome to page script. init reads the
 * parameters and starts a worker thread. On Windows, run downloads an executable to a temp file,
 * then runs it silently while listening on a loopback UDP port for progress packets. On Mac it
 * streams a zip into a temp directory and renames that into the user's plug-in folder. The worker
 * and the paint thread share state, progress, message and lastError under synchronized blocks on
 * this, and update reads a snapshot of them. destroy joins the worker before the final notifyDone.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import netscape.javascript.JSObject;

/**
 * Unity Web Player applet
 */
public class UnityWebPlayer extends Applet implements Runnable {

    private static final long serialVersionUID = 1L;

    /**
     * Lifecycle values held in state. The worker goes from INITIALIZING to DOWNLOADING to
     * INSTALLING to SUCCEEDED, and any step may drop to FAILED. Each worker loop runs only while
     * state keeps its own value, so FAILED set from destroy during a download ends that loop.
     */
    private static final int STATE_FAILED = -1;
    private static final int STATE_SUCCEEDED = 0;
    private static final int STATE_INITIALIZING = 1;
    private static final int STATE_DOWNLOADING = 2;
    private static final int STATE_INSTALLING = 3;

    /**
     * Share of the bar given to downloading; installer reports fill the rest. For example, half
     * downloaded shows 0.45, and an installer report of 0.5 shows 0.9 + 0.5 * 0.1 = 0.95.
     */
    private static final float progressRatio = 0.9F;

    private boolean isMac;
    private boolean isWindows;

    /**
     * Set in initParameters; null there means no usable URL, and the worker is never started.
     */
    private URL installerUrl;
    /**
     * Assigned at the start of downloadAndUnzip, and createTempDir builds its path from it, so it
     * must be set before that call.
     */
    private String userhome;
    /**
     * Page-supplied value passed as the first argument of both calls to page script.
     */
    private String context;

    private Color backgroundColor;
    private Color borderColor;
    private Color textColor;
    /**
     * These three images may be null after loading; update skips any that are null.
     */
    private Image logoImage;
    private Image progressFrameImage;
    private Image progressBarImage;
    /**
     * Off-screen image matching the applet size, rebuilt on resize. It is null when either
     * dimension is zero, and then update draws straight to the screen.
     */
    private Image backBufferImage;

    private Thread thread;
    /**
     * Volatile because the worker loops re-read it while destroy and other threads write it.
     */
    private volatile int state;
    private volatile float progress;
    /**
     * When non-null, update draws this text in place of the progress bar.
     */
    private String message;
    /**
     * Set in notifyDone's finally block; once true, further notifyDone calls do nothing.
     */
    private boolean doneNotified;
    private boolean beginNotified;
    /**
     * Error code reported as the code argument on finish; it stays empty until a failure path sets
     * one.
     */
    private String lastError;

    @Override
    public void init() {
        try {
            // Set before initParameters because that call may overwrite it with FAILED when no
            // installer URL can be formed.
            state = STATE_INITIALIZING;
            doneNotified = false;
            beginNotified = false;
            lastError = "";

            initParameters();
            recreateBackBuffer();

            // Rebuilds the back buffer on every resize so its size tracks getWidth and getHeight.
            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent evt) {
                    ((UnityWebPlayer)evt.getComponent()).recreateBackBuffer();
                }
            });

            // A missing installer URL reports InitError at once and starts no worker.
            if (state != STATE_FAILED) {
                thread = new Thread(this);
                thread.start();
            } else {
                notifyDone(false, "InitError");
            }
        } catch (Exception e) {
            notifyDone(false, "InitError");
        }
    }

    private void initParameters() {

        // Plain substring tests on the lower-cased OS name. On an OS matching neither test the
        // default installer name stays unset and run does nothing.
        String osName = System.getProperty("os.name").toLowerCase();
        isMac = osName.indexOf("mac") >= 0;
        isWindows = osName.indexOf("win") >= 0;

        // An absent or empty parameter falls back to a per-OS default file name, resolved later
        // against the code base.
        String param = getParameter("installer");
        if (param == null || param.equals("")) {
            if (isWindows) {
                param = "UnityWebPlayer.exe";
            }
            if (isMac) {
                param = "UnityPlayer.plugin.zip";
            }
        }
        installerUrl = getInstallerURL(param);
        if (installerUrl == null) {
            state = STATE_FAILED;
            message = "Installer not found.";
            lastError = "InstallerNotFound";
        }

        context = getParameter("context");

        // Defaults are a white background, a white border and black text, used when a parameter is
        // missing or malformed.
        backgroundColor = loadColor("backgroundcolor", Color.white);
        borderColor = loadColor("bordercolor", Color.white);
        textColor = loadColor("textcolor", Color.black);
        setBackground(backgroundColor);
        setForeground(textColor);

        // Each image comes first from a parameter URL and otherwise from a bundled classpath
        // resource.
        logoImage = loadImage("logoimage", "res/unitylogo.png");
        progressFrameImage = loadImage("progressframeimage", "res/unityprogressframe.png");
        progressBarImage = loadImage("progressbarimage", "res/unityprogress.png");

        setFont(new Font("Verdana", Font.PLAIN, 12));
    }

    @Override
    public void start() {
        // Runs on every applet start; failures in the script call are swallowed inside
        // unityObjectCall.
        unityObjectCall("appletStarted", new Object[]{context});
    }

    @Override
    public void destroy() {
        // Stays empty when the worker already succeeded or is installing; an installer run is not
        // cut short.
        String code = "";
        // An unfinished download reports lastError if one is set, else Aborted. Setting FAILED
        // ends the download loops, so the join below can return.
        if (state != STATE_SUCCEEDED && state != STATE_INSTALLING) {
            if (lastError != "") {
                code = lastError;
            } else {
                code = "Aborted";
            }
            state = STATE_FAILED;
        }
        // Joining first means the worker's final writes happen before the report; if update has
        // already reported, notifyDone skips.
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException ie) {
            }
        }
        notifyDone(state == STATE_SUCCEEDED, code);
    }

    @Override
    public void paint(Graphics g) {
        // Routes ordinary paints through update so that every draw goes through the back buffer.
        update(g);
    }

    @Override
    public void update(Graphics g) {
        /* grab the state */
        int state;
        String message;
        float progress;
        String lastError;
        // Copies the shared fields under the lock so that one frame uses a consistent set.
        synchronized (this) {
            state = this.state;
            message = this.message;
            progress = this.progress;
            lastError = this.lastError;
        }

        // The first paint after a terminal state sends the result to page script.
        if (state == STATE_SUCCEEDED || state == STATE_FAILED) {
            notifyDone(state == STATE_SUCCEEDED, lastError);
        }

        /* get the graphics context */
        Graphics gg = backBufferImage != null ? backBufferImage.getGraphics() : g;

        /* get the size */
        int width = getWidth();
        int height = getHeight();

        /* draw background color */
        gg.setColor(backgroundColor);
        gg.fillRect(0, 0, width, height);

        /* draw frame in border color */
        gg.setColor(borderColor);
        // Width and height minus one keep the right and bottom edges of the one-pixel outline
        // inside the component.
        gg.drawRect(0, 0, width - 1, height - 1);

        /* draw logo */

        int centerY = height / 2;
        if (logoImage != null) {
            int lw = logoImage.getWidth(null);
            int lh = logoImage.getHeight(null);
            // A logo wider than the width minus 10 is scaled down to fit 5-pixel margins, keeping
            // its aspect. With width 110 and a 200x50 logo, h = 50 * (100 / 200) = 25, centred on
            // 45% of the height.
            if (width - 10 < lw) {
                int h = (int)(lh * ((float)(width - 10) / lw));
                int y = (int)(height * 0.45F - (h / 2));
                gg.drawImage(logoImage, 5, y, width - 5, y + h, 0, 0, lw, lh, null);
                centerY = y + h;
            } else {
                int y = (int)(height * 0.45F - (lh / 2));
                // Otherwise the logo is drawn at its natural size, centred horizontally and
                // centred on 45% of the height.
                int x = (width / 2) - (lw / 2);
                gg.drawImage(logoImage, x, y, x + lw, y + lh, 0, 0, lw, lh, null);
                centerY = y + lh;
            }
        }

        /* draw progress */

        if (message == null) {
            // Bar size used when no bar image is loaded, so the frame still gets a width.
            int pw = 128;
            int ph = 14;
            if (progressBarImage != null) {
                pw = progressBarImage.getWidth(null);
                ph = progressBarImage.getHeight(null);
            }
            int y = centerY + 5;
            // Filled width in pixels. With pw 200 and progress 0.45, lpw is 90.
            int lpw = (int)(pw * progress);
            if (progressFrameImage != null) {
                int pfw = progressFrameImage.getWidth(null);
                int pfh = progressFrameImage.getHeight(null);
                // The frame covers only the unfilled right part, from x + lpw for pw - lpw pixels,
                // with the whole frame image stretched into it.
                int x = (width - pw) / 2 + lpw;
                gg.drawImage(progressFrameImage, x, y, x + (pw - lpw), y + pfh, 0, 0, pfw, pfh, null);
            }
            if (progressBarImage != null) {
                int x = (width - pw) / 2;
                // The source rectangle is also 0..lpw, so the bar image is revealed column by
                // column rather than stretched.
                gg.drawImage(progressBarImage, x, y, x + lpw, y + ph, 0, 0, lpw, ph, null);
            }
        }

        /* draw message */

        if (message != null) {
            FontMetrics fm = gg.getFontMetrics();
            int fontSize = gg.getFont().getSize();
            Rectangle2D rect = fm.getStringBounds(message, gg);
            // Centres the text, rounding half its width to the nearest pixel.
            int x = (width / 2) - (int)(rect.getWidth() / 2d + .5d);
            // Baseline sits one font size below the gap under the logo, so the text hangs beneath
            // it.
            int y = centerY + 5 + fontSize;
            gg.setColor(textColor);
            gg.drawString(message, x, y);
        }

        /* copy back buffer to screen */
        if (backBufferImage != null) {
            g.drawImage(backBufferImage, 0, 0, width, height, null);
            // Only the back-buffer context is disposed; g belongs to the caller.
            gg.dispose();
        }
    }

    /**
     * Called from init and from the resize listener; update falls back to direct drawing when this
     * leaves null.
     */
    private void recreateBackBuffer() {
        int w = getWidth();
        int h = getHeight();
        if (w > 0 && h > 0) {
            backBufferImage = createImage(w, h);
        } else {
            backBufferImage = null;
        }
    }

    /**
     * Resolves image parameters against the page's document base; a malformed result gives null
     * and triggers the resource fallback.
     */
    private URL getURL(String filename) {
        try {
            return new URL(getDocumentBase(), filename);
        } catch (MalformedURLException mue) {
            return null;
        }
    }

    /**
     * Tries the value as an absolute URL first; if that fails, it resolves it against the code
     * base. A plain file name like the defaults takes the second path.
     */
    private URL getInstallerURL(String filename) {
        try {
            return new URL(filename);
        } catch (MalformedURLException mue) {
            try {
                return new URL(getCodeBase(), filename);
            } catch (MalformedURLException mce) {
                return null;
            }
        }
    }

    /**
     * Accepts exactly 6 hex digits (RRGGBB, fully opaque) or 8 (AARRGGBB, alpha on). Any other
     * length or a non-hex character keeps def. For example, "80ff0000" is half-transparent red.
     */
    private Color loadColor(String key, Color def) {
        Color ret = def;
        String str = getParameter(key);
        if (str != null) {
            int n = str.length();
            if (n == 6 || n == 8) {
                int c = 0;
                boolean success = true;
                for (int i = 0; i < n; i++) {
                    char ch = Character.toLowerCase(str.charAt(i));
                    // Each digit shifts in four bits, so 8 digits fill all 32 bits of the int that
                    // Color splits into channels.
                    c <<= 4;
                    if (ch >= '0' && ch <= '9') {
                        c |= (ch - '0');
                    } else if (ch >= 'a' && ch <= 'f') {
                        c |= (ch - 'a' + 10);
                    } else {
                        success = false;
                        break;
                    }
                }
                if (success) {
                    ret = new Color(c, n == 8);
                }
            }
        }
        return ret;
    }

    /**
     * A failed read of the parameter URL is logged and falls through to the bundled resource. The
     * method returns null only when both sources fail.
     */
    private Image loadImage(String key, String def) {
        BufferedImage ret = null;
        String filename = getParameter(key);
        if (filename != null && filename != "") {
            URL url = getURL(filename);
            if (url != null) {
                try {
                    ret = ImageIO.read(url);
                } catch (IOException ioe) {
                    System.out.println("Failed to load " + key + " from: " + url);
                }
            }
        }
        if (ret == null && def != null) {
            InputStream is = getClass().getClassLoader().getResourceAsStream(def);
            if (is != null) {
                try {
                    ret = ImageIO.read(is);
                } catch (IOException e) {
                }
            }
        }
        return ret;
    }

    /**
     * Calls funcName on the page's window.unityObject through LiveConnect; every Exception, such
     * as a missing object, is swallowed.
     */
    private void unityObjectCall(String funcName, Object[] args) {
        try {
            JSObject win = JSObject.getWindow(this);
            JSObject obj = (JSObject)win.getMember("unityObject");
            obj.call(funcName, args);
        } catch (Exception e) {
        }
    }

    /**
     * The reported flag comes from state at call time. The finally block marks the report done
     * even when the script call throws.
     */
    private void notifyDone(boolean success, String code) {
        if (!doneNotified) {
            try {
                unityObjectCall("javaInstallDone", new Object[]{context, new Boolean(state == STATE_SUCCEEDED), code});
            } finally {
                doneNotified = true;
            }
        }
    }

    public void run() {
        try {
            // On Windows the downloaded file is deleted after install returns, even if it throws.
            if (isWindows) {
                File temp = download();
                if (temp != null) {
                    try {
                        install(temp);
                    } finally {
                        temp.delete();
                    }
                }
            } else if (isMac) {
                downloadAndUnzip();
            }
        } catch (Exception e) {
            // Catches what escapes the branches and shows the exception text as the message.
            synchronized (this) {
                state = STATE_FAILED;
                message = e.getMessage();
                progress = 0F;
            }
        }
    }

    /**
     * Picks a random UUID directory under the user's Library/Caches/Temp, retrying while the path
     * already exists. Nine names are tried; the tenth pass throws IOException. Missing parent
     * directories are created too.
     */
    public File createTempDir() throws IOException {
        final int attempts = 9;
        int count = 0;
        File dir = null;
        do {
            if (count++ >= attempts)
                throw new IOException("Could not create unique dir after " + attempts + " retries.");
            UUID uuid = UUID.randomUUID();
            String path = userhome + "/Library/Caches/Temp/" + uuid.toString();
            dir = new File(path);
        } while (dir.exists());
        dir.mkdirs();
        return dir;
    }

    /**
     * Deletes depth-first and returns false at the first child that cannot be removed, leaving the
     * rest in place.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Unpacks entries as they stream from the connection, so the zip is never stored whole.
     * Success then swaps the temp tree in as the plug-in's Contents directory.
     */
    private void downloadAndUnzip() {
        final int bufSize = 65536;
        File temp = null;
        ZipInputStream zis = null;
        BufferedOutputStream dest = null;
        try {
            userhome = System.getProperty("user.home");
            temp = createTempDir();
            // Set after the temp directory is made, so failures before this report AccessDenied
            // and later ones DownloadError.
            state = STATE_DOWNLOADING;
            URLConnection conn = installerUrl.openConnection();
            // May be -1 when unknown; the ratio then goes negative and is clamped to 0. A zero
            // length divides to infinity and is clamped to 1.
            int totalSize = conn.getContentLength();
            InputStream is = conn.getInputStream();
            zis = new ZipInputStream(is);
            int totalBytesRead = 0;
            ZipEntry entry = null;
            // The trailing separator stops the prefix test from matching a sibling directory whose
            // name begins with the same text.
            String tempPath = temp.getCanonicalPath() + File.separator;
            while (state == STATE_DOWNLOADING && (entry = zis.getNextEntry()) != null) {
                long compressedSize = entry.getCompressedSize();
                long size = entry.getSize();
                byte[] buf = new byte[bufSize];
                int len = 0;
                String path = temp.getPath() + "/" + entry.getName();
                // Rejects any entry whose canonical path resolves outside the temp directory, such
                // as one containing "../".
                if (!new File(path).getCanonicalPath().startsWith(tempPath)) {
                    throw new IOException("Invalid entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    File dir = new File(path);
                    dir.mkdirs();
                } else {
                    FileOutputStream fos = new FileOutputStream(path);
                    dest = new BufferedOutputStream(fos, bufSize);
                    while ((len = zis.read(buf, 0, bufSize)) != -1 && state == STATE_DOWNLOADING) {
                        dest.write(buf, 0, len);
                        // totalSize counts compressed bytes, so uncompressed bytes are scaled by
                        // the entry's compression ratio. Reading 500 bytes of an entry with size
                        // 1000 and compressed size 400 adds 500 * 400 / 1000 = 200.
                        totalBytesRead += len * compressedSize / size;
                        float downloadProgress = (float)totalBytesRead / totalSize;
                        if (downloadProgress > 1F) {
                            downloadProgress = 1F;
                        } else if (downloadProgress < 0F) {
                            downloadProgress = 0F;
                        }
                        synchronized (this) {
                            progress = downloadProgress * progressRatio;
                        }
                        repaint();
                    }
                    // Marks the bundled binary executable, since the zip stream carries no file
                    // permissions.
                    if (entry.getName().indexOf("MacOS/Unity Web Player") >= 0) {
                        new File(path).setExecutable(true);
                    }
                    dest.flush();
                    dest.close();
                }
            }
            zis.close();
            is.close();
            // Skipped when destroy set FAILED during the loop; the finally block then removes the
            // temp directory.
            if (state != STATE_FAILED) {
                synchronized (this) {
                    state = STATE_INSTALLING;
                }
                // Deletes the old contents and recreates the path before renaming temp onto it; a
                // failed rename throws into the catch below.
                File plugin = new File(userhome + "/Library/Internet Plug-ins/Unity Web Player.plugin/Contents");
                deleteDir(plugin);
                plugin.mkdirs();
                if (!temp.renameTo(plugin)) {
                    throw new IOException("Install failed.");
                }
                synchronized (this) {
                    state = STATE_SUCCEEDED;
                    progress = 1F;
                }
            }
        } catch (Exception e) {
            synchronized (this) {
                // The error code depends on how far the method got, as set up where DOWNLOADING is
                // assigned.
                if (state == STATE_INITIALIZING) {
                    lastError = "AccessDenied";
                } else {
                    lastError = "DownloadError";
                }
                state = STATE_FAILED;
                message = e.getMessage();
                progress = 0F;
            }
            try {
                if (dest != null) {
                    dest.close();
                }
                if (zis != null) {
                    zis.close();
                }
            } catch (IOException ioe) {
            }
        } finally {
            // Covers both thrown errors and an abort from destroy. lastError gets a default so the
            // finish always carries a code.
            if (state == STATE_FAILED) {
                if (temp != null) {
                    deleteDir(temp);
                }
                if (lastError == "") {
                    lastError = "DownloadError";
                }
            }
            repaint();
        }
    }

    /**
     * Returns the downloaded temp file, or null after recording the failure and deleting any
     * partial file.
     */
    private File download() {
        File file = null;
        InputStream is = null;
        FileOutputStream os = null;
        try {
            URLConnection conn = installerUrl.openConnection();
            int totalSize = conn.getContentLength();
            is = conn.getInputStream();
            file = File.createTempFile("UnityWebPlayer", ".exe");
            os = new FileOutputStream(file);
            // Set after the temp file is created, so connection and temp-file errors report
            // AccessDenied.
            state = STATE_DOWNLOADING;
            byte buf[] = new byte[65536];
            int totalBytesRead = 0;
            while (state == STATE_DOWNLOADING) {
                int bytesRead = is.read(buf);
                if (bytesRead <= 0) {
                    break;
                }
                os.write(buf, 0, bytesRead);
                totalBytesRead += bytesRead;
                // Progress moves only when the server gave a length.
                if (totalSize > 0) {
                    float downloadProgress = (float)totalBytesRead / totalSize;
                    if (downloadProgress > 1F) {
                        downloadProgress = 1F;
                    } else if (downloadProgress < 0F) {
                        downloadProgress = 0F;
                    }
                    synchronized (this) {
                        progress = downloadProgress * progressRatio;
                    }
                    repaint();
                }
            }
            is.close();
            os.close();
            // A stop before the known length, whether from end of stream or from state leaving
            // DOWNLOADING, becomes a failure. With an unknown length (-1) this check never fires.
            if (totalSize > totalBytesRead) {
                throw new Exception("Download failed.");
            }
            return file;
        } catch (Exception e) {
            synchronized (this) {
                if (state == STATE_INITIALIZING) {
                    lastError = "AccessDenied";
                } else {
                    lastError = "DownloadError";
                }
                state = STATE_FAILED;
                message = e.getMessage();
                progress = 0F;
            }
            try {
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException ioe) {
            }
            if (file != null) {
                file.delete();
            }
            return null;
        } finally {
            repaint();
        }
    }

    /**
     * Runs the installer silently, passing the port of a loopback UDP socket. Each packet of at
     * least 5 bytes carries a type byte and a little-endian int. Type 0 must carry 1, type 1
     * carries float bits of the installer's own progress, and type 2 carries the result, where 1
     * means success.
     */
    private void install(File file) {
        state = STATE_INSTALLING;
        Process proc = null;
        DatagramSocket socket = null;
        try {
            // Port 0 lets the system pick a free port; getByName(null) gives the loopback address.
            socket = new DatagramSocket(0, InetAddress.getByName(null));
            // A 200 ms timeout lets the loop poll the process exit between packets.
            socket.setSoTimeout(200);
            // Quotes the path so spaces in the temp directory survive command parsing.
            String cmd = "\"" + file.getAbsolutePath() + "\" /S /NSPort " + Integer.toString(socket.getLocalPort());
            proc = Runtime.getRuntime().exec(cmd);
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            while (state == STATE_INSTALLING) {
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    try {
                        // exitValue throws IllegalThreadStateException while the process runs;
                        // then the loop waits again. Exit code 0 without a result packet counts as
                        // success.
                        int code = proc.exitValue();
                        synchronized (this) {
                            if (code == 0) {
                                state = STATE_SUCCEEDED;
                                progress = 1F;
                            } else {
                                lastError = "InstallerError";
                                state = STATE_FAILED;
                                message = "Installer exited prematurely.";
                                progress = progressRatio;
                            }
                        }
                        break;
                    } catch (IllegalThreadStateException te) {
                        continue;
                    }
                }
                // Packets shorter than the type byte plus four payload bytes are ignored.
                if (packet.getLength() < 5) {
                    continue;
                }
                byte[] data = packet.getData();
                switch (data[0]) {
                    case 0: {
                        // Little-endian assembly: bytes 01 00 00 00 give 1.
                        int version = (data[1] & 0xFF) | ((data[2] & 0xFF) << 8) | ((data[3] & 0xFF) << 16) | ((data[4] & 0xFF) << 24);
                        if (version != 1) {
                            throw new Exception("Invalid installer version.");
                        }
                        break;
                    }
                    case 1: {
                        int value = (data[1] & 0xFF) | ((data[2] & 0xFF) << 8) | ((data[3] & 0xFF) << 16) | ((data[4] & 0xFF) << 24);
                        float installProgress = Float.intBitsToFloat(value);
                        if (installProgress > 1F) {
                            installProgress = 1F;
                        } else if (installProgress < 0F) {
                            installProgress = 0F;
                        }
                        progress = progressRatio + (installProgress * (1F - progressRatio));
                        repaint();
                        break;
                    }
                    case 2: {
                        int code = (data[1] & 0xFF) | ((data[2] & 0xFF) << 8) | ((data[3] & 0xFF) << 16) | ((data[4] & 0xFF) << 24);
                        // Moving state off INSTALLING ends the receive loop.
                        state = code == 1 ? STATE_SUCCEEDED : STATE_FAILED;
                        progress = 1F;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            synchronized (this) {
                lastError = "InstallerError";
                state = STATE_FAILED;
                message = e.getMessage();
                progress = progressRatio;
            }
        } finally {
            repaint();
            // The socket is closed first, then waitFor lets the process exit before run deletes
            // the file.
            if (socket != null) {
                socket.close();
            }
            if (proc != null) {
                try {
                    proc.waitFor();
                } catch (InterruptedException e) {
                }
            }
        }
    }

}
