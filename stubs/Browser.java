/*
 * Stand-in for the browser page that hosts the applet: no browser with a Java
 * plug-in can be had here. It does the host's part and no more: the page's
 * <param> values come as name=value arguments, the current folder is code base
 * and document base; it creates the applet, hands it this stub, calls init(), shows
 * it in a window and calls start(); closing the window calls stop() and
 * destroy(), then exits.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class Browser extends Frame implements AppletStub {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> params = new HashMap<String, String>();
    private final URL base;
    final Applet applet = new UnityWebPlayer();

    public Browser(String[] args) throws MalformedURLException {
        super("UnityWebPlayer");
        for (String arg : args) {
            int eq = arg.indexOf('=');
            params.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        base = new File(".").getAbsoluteFile().getParentFile().toURI().toURL();
        applet.setStub(this);
        applet.setPreferredSize(new Dimension(400, 200));
        add(applet);
        applet.init();
        pack();
        setVisible(true);
        applet.start();
    }

    /** The page goes: what the browser does when its window closes. */
    public void close() {
        applet.stop();
        applet.destroy();
        dispose();
    }

    public static void main(String[] args) throws Exception {
        final Browser browser = new Browser(args);
        browser.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                browser.close();
                System.exit(0);
            }
        });
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return base;
    }

    public URL getCodeBase() {
        return base;
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
