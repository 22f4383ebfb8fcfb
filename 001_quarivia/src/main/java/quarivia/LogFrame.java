package quarivia;

public class LogFrame extends javax.swing.JFrame {
    PhoneCore core = null;

    public LogFrame(PhoneCore core) {
        this.core = core;
    }

    // GEN-BEGIN LogFrame

    // GEN-END LogFrame

}
