package quarivia;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.Document;

/**
 * Log window; closing only hides it, so the text is kept when it is shown again.
 */
public class LogFrame extends javax.swing.JFrame {
    PhoneCore core = null;

    public LogFrame(PhoneCore core) {
        this.core = core;
        setTitle("Logs");
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        logarea.setEditable(false);
        logarea.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 12));
        getContentPane().add(logscroll, java.awt.BorderLayout.CENTER);
        setSize(640, 480);
        if (core != null) {
            // Starts with the engine's recent log, trimmed at once in case it is already over the
            // limit.
            logarea.setText(core.recentLog());
            if (logarea.getText().length() > 0) {
                logarea.append("\n");
            }
            trim();
        }
    }



    /** The window keeps at most this many characters; the oldest lines go first. */
    static final int MAX_CHARS = 500000;

    JTextArea logarea = new JTextArea();
    JScrollPane logscroll = new JScrollPane(logarea);

    /** Adds one log line; may be called from any thread (the text changes on the event thread). */
    public void addLine(final String line) {
        if (line == null) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                logarea.append(line);
                logarea.append("\n");
                trim();
                // Keeps the caret at the end so the view follows the newest line.
                logarea.setCaretPosition(logarea.getDocument().getLength());
            }
        });
    }

    /** Drops whole lines from the start until the text is within MAX_CHARS again (to 3/4 of it). */
    private void trim() {
        try {
            Document doc = logarea.getDocument();
            int len = doc.getLength();
            if (len <= MAX_CHARS) {
                return;
            }
            // For 600000 chars, cut is 600000 - 375000 = 225000. Removing up to the first newline
            // at or after it leaves at most 375000 chars and no partial first line.
            int cut = len - MAX_CHARS * 3 / 4;
            String text = doc.getText(0, len);
            int nl = text.indexOf('\n', cut);
            // With no newline after cut, exactly cut chars go, which may split a line.
            doc.remove(0, nl >= 0 ? nl + 1 : cut);
        } catch (Throwable t) {
        }
    }

}
