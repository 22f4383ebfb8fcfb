package quarivia;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The window as QuariVia.main starts it (needs a display, e.g. xvfb-run). */
public class WindowTest {
    private static File workdir;

    @BeforeClass
    public static void setUp() throws Exception {
        // The assumption skips every test in the class when there is no display. It does not fail
        // them.
        assumeFalse("no display", GraphicsEnvironment.isHeadless());
        workdir = TestSupport.newWorkdir();
    }

    /**
     * Returns the QuariVia panel that main placed as the first component of a JFrame.
     */
    private static QuariVia startWindow(String... args) throws Exception {
        int before = Frame.getFrames().length;
        QuariVia.main(args);
        Frame[] frames = Frame.getFrames();
        // Searches from the newest frame down, so a frame this call opened is found ahead of older
        // ones.
        for (int i = frames.length - 1; i >= before - 1 && i >= 0; i--) {
            if (frames[i] instanceof JFrame && ((JFrame) frames[i]).getContentPane().getComponentCount() > 0
                    && ((JFrame) frames[i]).getContentPane().getComponent(0) instanceof QuariVia) {
                return (QuariVia) ((JFrame) frames[i]).getContentPane().getComponent(0);
            }
        }
        throw new AssertionError("no window");
    }

    @Test
    public void showsTheGivenAccountOpensTheLogAndKeepsTypedSettings() throws Exception {
        // Settings are given as key=value arguments, as on a command line.
        final QuariVia panel = startWindow("serveraddress=127.0.0.1", "username=1001", "password=x", "loglevel=5");
        assertTrue(panel.isShowing());
        assertEquals("127.0.0.1", panel.GetFieldServer());
        assertEquals("1001", panel.GetFieldUsername());
        assertEquals("x", panel.GetFieldPwd());
        assertTrue(panel.jButton18.isShowing());
        assertTrue(panel.jButton19.isShowing());

        SwingUtilities.invokeAndWait(() -> panel.jButton16.doClick());
        // The log frame appears later than the click, so it is polled for up to 50 × 100 ms = 5 s.
        for (int i = 0; i < 50 && (panel.logframe == null || !panel.logframe.isShowing()); i++) {
            Thread.sleep(100);
        }
        assertTrue(panel.logframe.isShowing());
        assertTrue(panel.logframe.logarea.getText().contains("EVENT"));

        // After the field is cleared, a click on jButton5 is expected to leave exactly "5" in it.
        SwingUtilities.invokeAndWait(() -> {
            panel.field_callto.setText("");
            panel.jButton5.doClick();
            panel.jCheckBox1.setSelected(true);
            panel.field_displayname.setText("Front desk");
        });
        for (int i = 0; i < 50 && !panel.GetFieldCallto().equals("5"); i++) {
            Thread.sleep(100);
        }
        assertEquals("5", panel.GetFieldCallto());
        // DoStop writes the settings file before it returns, which is why the file is read
        // straight away.
        panel.DoStop(0);
        assertTrue(TestSupport.read(new File(workdir, PhoneCore.STORED_SETTINGS_FILE)).contains("displayname=Front desk"));

        // There are no arguments, so every value here must come from the stored settings.
        QuariVia again = startWindow();
        assertEquals("Front desk", again.GetFieldDisplayname());
        assertEquals("1001", again.GetFieldUsername());
        again.DoStop(0);
    }

    @Test
    public void anUntickedSaveSettingsStaysUnticked() throws Exception {
        workdir = TestSupport.newWorkdir();
        final QuariVia panel = startWindow("serveraddress=127.0.0.1", "username=1001", "password=x");
        // The box is ticked on a first start. The next start, without arguments, must keep the box
        // unticked.
        assertTrue(panel.jCheckBox1.isSelected());
        SwingUtilities.invokeAndWait(() -> panel.jCheckBox1.doClick());
        panel.DoStop(0);
        QuariVia again = startWindow();
        assertFalse(again.jCheckBox1.isSelected());
        again.DoStop(0);
    }
}
