/*
 * Runs a thread named "daemonthread" that only sleeps in one-second steps and never exits
 * normally; anything thrown ends the loop and is logged through PhoneCore's static logger with its
 * stack trace.
 */
package quarivia;

public class DaemonThread extends Thread {
    QuariVia quariViaRef = null;
    PhoneCore phone = null;

    @Override
    public void run() {
        try {
            setName("daemonthread");
            while (true) {
                Thread.sleep(1000L);
            }
        } catch (Throwable thr) {
            try {
                if (thr != null) {
                    PhoneCore.logStatic(1, "ERROR, daemon thread exception " + thr.getMessage());
                } else {
                    PhoneCore.logStatic(1, "ERROR, daemon thread exception");
                }
                thr.printStackTrace();
            } catch (Throwable ignored) {}
        }
    }
}
