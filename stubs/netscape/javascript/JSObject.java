/*
 * Stand-in for the browser's JavaScript bridge (netscape.javascript.JSObject,
 * once supplied by the browser's Java plug-in). It holds only what the applet
 * calls: the page's window, its members by name, and calls on them. A call
 * prints one line, e.g. "unityObject.javaInstallDone(demo, true, )", which is
 * how a run, and a test, see what the page was told.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

    private final String name;

    private JSObject(String name) {
        this.name = name;
    }

    public static JSObject getWindow(Applet applet) {
        return new JSObject("window");
    }

    public Object getMember(String name) {
        return new JSObject(name);
    }

    public Object call(String methodName, Object[] args) {
        StringBuilder line = new StringBuilder(name).append('.').append(methodName).append('(');
        for (int i = 0; i < args.length; i++) {
            line.append(i > 0 ? ", " : "").append(args[i]);
        }
        System.out.println(line.append(')'));
        return null;
    }
}
