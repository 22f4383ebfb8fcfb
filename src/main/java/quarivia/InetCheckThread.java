/*
 * Polls internet connectivity in the background for a PhoneCore engine. After a start-up delay it
 * runs checkInternet(true), then loops until a stop is requested or the engine is stopping: it
 * runs testConnectivity unless a recent success makes it redundant, stores the result in state,
 * then waits through up to ten pauses. The engine's inetCheckWake, stopping, lastInetOkTime and
 * networkChangeState fields are read and written across threads.
 */
package quarivia;

public class InetCheckThread extends Thread {
    PhoneCore engine = null;
    boolean immediate = false;
    /**
     * Volatile because requestStop is called from another thread while the loops below read it.
     */
    volatile boolean stopRequested = false;
    /**
     * Holds the last testConnectivity result and is -1 before the first test. Value 2 lets checks
     * be skipped, and value 1 keeps a network change from cutting the wait short.
     */
    int state = -1;

    public InetCheckThread(PhoneCore engine) {
        this.engine = engine;
    }

    public InetCheckThread(PhoneCore engine, boolean immediate) {
        this.engine = engine;
        this.immediate = immediate;
    }


    public void requestStop()
    {
        try
        {
            this.stopRequested = true;
        }
        catch (Throwable e)
        {
        }
    }

    // Sleeps in 200 ms steps; false means the thread should stop, true that the time is up or a wake-up was requested
    boolean waitMillis(long delta)
    {
        try
        {
            if (this.stopRequested) {
                return false;
            }
            if (this.engine == null) {
                return false;
            }
            if (this.engine.stopping) {
                return false;
            }
            int stepMs = 200;
            // Example: a delta of 8000 gives 40 steps. A delta under 200 gives no steps and
            // returns true at once, and any remainder of a delta that is not a multiple of 200 is
            // dropped.
            long stepCount = delta / stepMs;
            int j = 0;
            while (j < stepCount)
            {
                sleep(stepMs);
                if (this.engine.inetCheckWake)
                {
                    // Clearing the flag makes one wake request end only one wait.
                    this.engine.inetCheckWake = false;
                    return true;
                }
                if (this.stopRequested) {
                    return false;
                }
                if (this.engine == null) {
                    return false;
                }
                if (this.engine.stopping) {
                    return false;
                }
                j++;
            }
            return true;
        }
        catch (Throwable e)
        {
        }
        // An exception, such as an interrupt during sleep, is treated like a stop.
        return false;
    }

    /**
     * Skips the check when state is 2 and the last success was under 8 s ago (a negative age, as
     * after a clock jump, is not recent), when checks are disabled, when the engine is busy, or
     * when a connection exists and state is 2.
     */
    boolean isCheckNeeded()
    {
        if ((this.state == 2) && (this.engine.lastInetOkTime != 0L) && (PhoneCore.now() - this.engine.lastInetOkTime < 8000L) && (PhoneCore.now() - this.engine.lastInetOkTime >= 0L)) {
            return false;
        }
        if (!this.engine.inetCheckEnabled) {
            return false;
        }
        if (this.engine.isBusy()) {
            return false;
        }
        if ((this.engine.hasConnection()) && (this.state == 2)) {
            return false;
        }
        return true;
    }

    @Override
    public void run()
    {
        try
        {
            this.engine.threadStarted("inetcheck");
            this.engine.threadCheckpoint("inetcheck1");

            this.stopRequested = false;

            // The pause is chosen once per run, either 8 s or a random value from 5 to 17 s.
            long pauseMs = 8000L;
            if (this.engine.randomInetCheckDelay) {
                pauseMs = this.engine.randomBetween(5000, 17000);
            }
            if (this.engine.randomInetCheckDelay) {
                waitMillis(this.engine.randomBetween(200, 10000));
            } else {
                waitMillis(3000L);
            }

            this.engine.checkInternet(true);
            int quickCheckAgain = 0;
            while ((!this.stopRequested) && (!this.engine.stopping))
            {
                if (this.engine.inetCheckEnabled) {
                    // A success within 8 s skips the test, but a forced recheck (quickCheckAgain)
                    // always runs it.
                    if ((quickCheckAgain == 0) && (this.state == 2) && (this.engine.lastInetOkTime != 0L) && (PhoneCore.now() - this.engine.lastInetOkTime < 8000L) && (PhoneCore.now() - this.engine.lastInetOkTime >= 0L) && (this.engine.isInternetOk()))
                    {
                    }
                    else
                    {
                        this.state = this.engine.testConnectivity(false, (this.immediate) || (quickCheckAgain != 0));
                    }
                }
                quickCheckAgain = 0;
                int loops = 0;
                // Each pass waits one pause, and a busy engine adds ten more pauses. Example: with
                // 8 s pauses and an idle engine, up to 80 s pass before the next test. A false
                // return from a wait ends the inner loop so the outer loop can see the stop.
                while ((loops < 10) && (waitMillis(pauseMs)) && ((!this.engine.isBusy()) || (waitMillis(pauseMs * 10L))))
                {
                    loops++;
                    // Marking a change in states 1 or 2 as 3 handles it once. Unless state is 1,
                    // the loop breaks to retest at once.
                    if ((this.engine.networkChangeState > 0) && (this.engine.networkChangeState < 3))
                    {
                        this.engine.networkChangeState = 3;
                        if (this.state != 1) {
                            break;
                        }
                    }
                    if (isCheckNeeded()) {
                        if (this.engine.checkInternet(false))
                        {
                            quickCheckAgain = 1;
                            break;
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
        }
    }
}
