/*
 * Resolves one host name on its own background thread so the caller does not block on the lookup.
 * The thread registers itself with the shared PhoneCore, counts itself in dnsThreadCount while it
 * runs, and hands the name to resolveHost. Any failure is logged and the thread ends.
 */
package quarivia;

public class DnsResolver extends Thread {
   PhoneCore phone = null;
   String hostname = "";

   public DnsResolver(PhoneCore phone, String hostname) {
      this.setName("DNS");
      this.phone = phone;
      this.hostname = hostname;
   }

   @Override
   public void run() {
      try {
         this.phone.registerThread("DNS");
         // The counter is changed under the PhoneCore monitor because several resolver threads can
         // start and finish at the same time.
         synchronized (this.phone) {
            this.phone.dnsThreadCount++;
         }

         // The inner catch keeps a lookup failure from skipping the decrement below, so the count
         // returns to its earlier value.
         try {
            this.phone.resolveHost(this.hostname, false, true);
         } catch (Throwable e) {
            this.phone.logError(2, "DNSThread", e);
         }

         synchronized (this.phone) {
            this.phone.dnsThreadCount--;
         }
      } catch (Throwable e) {
         PhoneCore.logFatal("FATALCATCH: g4v43wrfcw");
      }

   }
}
