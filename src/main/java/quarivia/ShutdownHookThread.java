/*
 * Stops the QuariVia instance from its own thread: it raises modulestatus to at least 8, records 2
 * as the stop source, then calls DoStop(1), ignoring any error.
 */
package quarivia;

public class ShutdownHookThread extends Thread {
    QuariVia quariVia = null;

    public ShutdownHookThread(QuariVia quariVia) {
        this.quariVia = quariVia;
    }

@Override
public void run()
{
  try
  {
    PhoneCore.staticThreadStarted("ShutDownHook");
    setName("ShutDownHook");
    if (this.quariVia.modulestatus < 8) {
      this.quariVia.modulestatus = 8;
    }
    QuariVia.stopfromapi = 2;
    this.quariVia.DoStop(1);
  }
  catch (Throwable e) {}
}
}
