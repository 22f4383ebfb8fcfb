package quarivia;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Closes ffplay windows by their title where the system allows it: on Linux through xdotool
 * (when installed: `xdotool search --name TITLE windowclose`); elsewhere, or without xdotool, it
 * only logs (the stop tasks end the process anyway).
 */
public class WindowHelper {
    final PhoneCore core;

    public WindowHelper(PhoneCore core) {
        this.core = core;
    }

    public WindowHelper() {
        this(null);
    }

    /** Closes the windows titled title (mode is unused: one way to close). */
    public void closeWindow(String title, int mode) {
        if (title == null || title.length() < 1) {
            return;
        }
        // xdotool is only looked for on Linux, and without a DISPLAY it would have no X server to
        // close windows on.
        String xdotool = PhoneCore.isLinux() ? which("xdotool") : null;
        if (xdotool == null || System.getenv("DISPLAY") == null) {
            log("EVENT, window \"" + title + "\" is left to its process (no xdotool or display)");
            return;
        }
        try {
            // xdotool's --name takes a regular expression, so the title's regex characters are
            // escaped first: "a.b (1)" becomes "a\.b \(1\)".
            Process p = new ProcessBuilder(xdotool, "search", "--name", title.replaceAll("([\\\\.\\[\\](){}*+?^$|])", "\\\\$1"), "windowclose")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // At most 3 s, then the process is killed; if it is still alive just after the kill,
            // the log line says "timeout".
            if (!p.waitFor(3, TimeUnit.SECONDS)) {
                p.destroyForcibly();
            }
            log("EVENT, window \"" + title + "\" closed by xdotool (" + (p.isAlive() ? "timeout" : "exit " + p.exitValue()) + ")");
        } catch (Exception e) {
            log("WARNING, closing window \"" + title + "\": " + e);
        }
    }

    static String which(String name) {
        String path = System.getenv("PATH");
        for (String d : (path == null ? "" : path).split(File.pathSeparator)) {
            File f = new File(d, name);
            // Empty PATH entries are skipped rather than looked up as a bare file name.
            if (d.length() > 0 && f.isFile() && f.canExecute()) {
                return f.getPath();
            }
        }
        return null;
    }

    void log(String text) {
        if (core != null) {
            core.log(5, text);
        }
    }
}
