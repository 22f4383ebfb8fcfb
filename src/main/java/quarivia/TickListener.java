package quarivia;

/**
 * Relays each timer event to QuariviaTick; frame must be set before ticks start.
 */
public class TickListener implements java.awt.event.ActionListener {
    QuariVia frame = null;

    public TickListener(QuariVia frame) {
        this.frame = frame;
    }

    public void actionPerformed(java.awt.event.ActionEvent e) {
        frame.QuariviaTick();
    }

}
