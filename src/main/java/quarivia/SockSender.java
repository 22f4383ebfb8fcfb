/*
 * Sends packets over one SocketConnection on a dedicated thread so producers never block on the
 * network. enqueue appends to a synchronized queue and wakes the thread. run waits on that queue,
 * moves everything into batch while holding the queue lock, then sends the batch outside the lock.
 * Sent or skipped packets have length set to 0, which is how getCacheSize and getCacheCount tell
 * pending work from finished work. flush asks the loop to drain what remains and exit, and stopped
 * blocks further enqueues.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

class SockSender extends Thread {
    public List queue = null;
    public List batch = null;
    boolean running = false;
    /**
     * Volatile because producers set it while the sender thread reads it in its loop.
     */
    volatile boolean flushRequested = false;
    boolean stopped = false;
    SocketConnection connection = null;
    PhoneCore engine = null;
    SipHandler sipHandler = null;
    MediaSettings media = null;
    long sendStartMillis = 0L;
    /**
     * Creation time of the packet being sent, or 0 while idle; getCongestionLevel reads it from
     * other threads.
     */
    long currentItemMillis = 0L;

    public SockSender(SocketConnection connection) {
        this.connection = connection;
        this.engine = this.connection.phoneCore;
        this.sipHandler = this.engine.sipHandler;
        this.media = this.engine.mediaSettings;
        this.queue = Collections.synchronizedList(new LinkedList());
        this.batch = Collections.synchronizedList(new LinkedList());
    }

    /**
     * Only sets the flag and wakes the waiting thread; the run loop then sends what is queued and
     * exits once the queue is empty.
     */
    public void flush() {
        try {
            this.flushRequested = true;
            if (this.queue != null && !this.stopped) {
                synchronized(this.queue) {
                    this.queue.notifyAll();
                }
            }
        } catch (Throwable e) {
        }

    }

    boolean sendBytes(int type, byte[] data, int length) {
        this.sendStartMillis = PhoneCore.now();
        boolean sent = this.connection.sendData(this.connection.getTarget(), this.connection.getChannel(), data, 0, length, type);
        // The warning shows whole seconds: a 1500 ms send is logged as "1 sec".
        if (this.engine.traceLevel > 3 && PhoneCore.now() - this.sendStartMillis > 900L && !this.engine.silent) {
            this.engine.lastWarningMillis = PhoneCore.now();
            this.engine.log(4, "WARNING, sock sender send took " + PhoneCore.longToString((PhoneCore.now() - this.sendStartMillis) / 1000L) + " sec for " + PhoneCore.intToString(data.length) + " bytes");
        }

        this.sendStartMillis = PhoneCore.now();
        return sent;
    }

    /**
     * Returns false when the sender is stopped, so the caller knows the packet was never queued.
     */
    public boolean enqueue(SendPacket packet) {
        if (this.queue != null && !this.stopped) {
            synchronized(this.queue) {
                this.queue.add(packet);
                this.queue.notifyAll();
            }

            return true;
        } else {
            return false;
        }
    }

    void clearQueues() {
        try {
            this.currentItemMillis = 0L;
            if (!this.queue.isEmpty()) {
                this.engine.log(5, "EVENT, socksender reset a");
                synchronized(this.queue) {
                    this.queue.clear();
                }
            }

            if (!this.batch.isEmpty()) {
                this.engine.log(5, "EVENT, socksender reset b");
                this.batch.clear();
            }

            this.currentItemMillis = 0L;
        } catch (Throwable e) {
            this.engine.logException(3, "SockSenderReset", e);
        }

    }

    /**
     * Sums lengths of both lists; packets already sent in the current batch count 0 because run
     * zeroes their length.
     */
    int getCacheSize() {
        int total = 0;

        try {
            if (this.batch != null && !this.batch.isEmpty()) {
                int size = this.batch.size();
                for(int index = 0; index < size; ++index) {
                    total += ((SendPacket)this.batch.get(index)).length;
                }
            }

            if (this.queue != null && !this.queue.isEmpty()) {
                int size = this.queue.size();
                for(int index = 0; index < size; ++index) {
                    total += ((SendPacket)this.queue.get(index)).length;
                }
            }
        } catch (Throwable e) {
            this.engine.logException(3, "SockSender.GetCacheSize", e);
        }

        return total;
    }

    /**
     * Every queue entry counts, but in batch only packets that still have a nonzero length,
     * meaning not yet sent.
     */
    int getCacheCount() {
        int count = 0;

        try {
            if (this.queue != null && !this.queue.isEmpty()) {
                count = this.queue.size();
            }

            if (this.batch != null && !this.batch.isEmpty()) {
                int size = this.batch.size();
                for(int index = 0; index < size; ++index) {
                    if (((SendPacket)this.batch.get(index)).length > 0) {
                        ++count;
                    }
                }
            }
        } catch (Throwable e) {
            this.engine.logException(3, "SockSender.GetCacheCount", e);
        }

        return count;
    }

    /**
     * Grades the age of the packet now being sent: up to 60 ms gives 0, over 60 gives 1, over 600
     * gives 2, over 6000 gives 3. For example, a packet created 700 ms ago gives 2. It returns 0
     * when idle or when the timestamp is in the future.
     */
    int getCongestionLevel() {
        if (this.currentItemMillis != 0L && this.currentItemMillis <= PhoneCore.now()) {
            if (PhoneCore.now() - this.currentItemMillis > 60L) {
                if (PhoneCore.now() - this.currentItemMillis > 600L) {
                    return PhoneCore.now() - this.currentItemMillis > 6000L ? 3 : 2;
                } else {
                    return 1;
                }
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    @Override
    public void run() {
        try {
            PhoneCore.initThread("socksender");
            this.setName("socksender");
            // step records the last point reached so an exception log shows where the loop failed.
            int step = 1;
            this.running = true;
            // state remembers the last engine mode reported (1 active, 2 idle, 3 busy), so each
            // enter call fires only on a change and not on every pass.
            int state = 0;
            long batchMillis = 0L;
            this.currentItemMillis = 0L;

            int flushLoops;
            flushLoops = 0;
            while(!this.stopped) {
                try {
                    int dropRtp;
                    int packetType;
                    int size;
                    // During a flush the loop exits as soon as the queue is empty; the cap of 1000
                    // passes stops it even if producers keep refilling it.
                    if (this.flushRequested) {
                        ++flushLoops;
                        if (flushLoops > 1000) {
                            this.stopped = true;
                            break;
                        }

                        if (this.queue.isEmpty()) {
                            break;
                        }
                    }

                    step = 2;
                    if (state != 1 && this.engine.isActive() && !this.engine.isBusy()) {
                        state = 1;
                        this.engine.enterActiveState("tss1");
                    } else if (state != 3 && this.engine.isBusy()) {
                        state = 3;
                        this.engine.enterBusyState("tss2");
                    } else if (state != 2 && !this.engine.isActive() && !this.engine.isBusy()) {
                        state = 2;
                        this.engine.enterIdleState("tss3");
                    }

                    if (this.stopped) {
                        break;
                    }

                    PhoneCore.now();
                    synchronized(this.queue) {
                        step = 6;

                        // The wait is bounded so the loop comes back to check the flush flag and
                        // engine state; fastPolling shortens it from 2000 ms to 60 ms.
                        while(this.queue.isEmpty()) {
                            this.currentItemMillis = 0L;
                            if (this.flushRequested || this.engine == null) {
                                break;
                            }

                            if (this.engine.fastPolling) {
                                this.queue.wait(60L);
                            } else {
                                this.queue.wait(2000L);
                            }
                        }

                        // continue here jumps to the next pass of the outer loop and releases the
                        // lock, so the mode check above runs again between waits.
                        if (this.queue.isEmpty()) {
                            if (!this.flushRequested && this.engine != null) {
                                continue;
                            }
                            break;
                        }

                        // Moving the whole queue into batch under the lock lets producers keep
                        // enqueueing while the slow sends happen.
                        step = 2501;
                        batchMillis = PhoneCore.now();
                        this.batch.clear();
                        this.batch.addAll(this.queue);
                        step = 2502;
                        this.queue.clear();
                    }

                    // Measures how long the handover into batch took after the timestamp was taken
                    // inside the lock.
                    if (PhoneCore.now() - batchMillis > 400L) {
                        this.engine.lastWarningMillis = PhoneCore.now();
                        if (this.engine.logLevel >= 5) {
                            this.engine.log(5, "WARNING,delayed oop socksender synchronized list get2 " + PhoneCore.longToString(PhoneCore.now() - batchMillis));
                        }
                    }

                    // Reset for each batch, so skipping RTP lasts only until the end of the
                    // current batch.
                    dropRtp = 0;
                    size = this.batch.size();
                    step = 2503;

                    for(int index = 0; index < size; ++index) {
                        step = 8;
                        SendPacket packet = (SendPacket)this.batch.get(index);
                        step = 8001;
                        // Null entries and entries of type 98222 are passed over without sending.
                        if (packet == null || packet.type == 98222) {
                            step = 9;
                            if (this.engine.logLevel >= 4 && !this.flushRequested) {
                                this.engine.log(4, "WARNING, socksender buff null");
                            }
                            continue;
                        }

                        step = 8002;
                        // a large and stale backlog switches to skipping RTP packets (type 5)
                        if (dropRtp == 0 && size > 15 && PhoneCore.now() - packet.createdMillis > 2000L) {
                            step = 8019;
                            this.engine.lastWarningMillis = PhoneCore.now();
                            dropRtp = 1;
                            if (this.engine.logLevel >= 5) {
                                this.engine.log(5, "WARNING,delayed oop for socksender buff item r " + PhoneCore.longToString(PhoneCore.now() - packet.createdMillis) + " " + PhoneCore.intToString(size) + ". drop all rtp");
                            }
                        }

                        // Set before the send so getCongestionLevel reports this packet's age
                        // while the send is in progress.
                        this.currentItemMillis = packet.createdMillis;
                        // Once dropping is on, type 5 packets are skipped but every other type is
                        // still sent.
                        if (dropRtp == 0 || packet.type != 5) {
                            packetType = packet.type;
                            byte[] packetData = packet.data;
                            int packetLength = packet.length;
                            this.sendBytes(packetType, packetData, packetLength);
                        }

                        // Zeroing length marks the packet as done, whether sent or skipped, for
                        // the cache size and count methods.
                        packet.length = 0;
                        if (PhoneCore.now() - packet.createdMillis > 900L) {
                            step = 8011;
                            this.engine.lastWarningMillis = PhoneCore.now();
                            if (this.engine.logLevel >= 5) {
                                this.engine.log(5, "WARNING,delayed oop for socksender buff item a " + PhoneCore.longToString(PhoneCore.now() - packet.createdMillis) + " " + PhoneCore.intToString(size));
                            }
                        }
                    }

                    step = 8018;
                    this.batch.clear();
                    step = 16;
                } catch (Throwable e) {
                    // The log carries the step value to locate the failure; the short sleep keeps
                    // a repeating error from spinning the loop unless a flush is under way.
                    this.engine.logException(3, "tsocksenderthread " + PhoneCore.intToString(step), e);
                    if (!this.flushRequested) {
                        PhoneCore.sleepMillis(20L);
                    }

                    // Both lists are emptied after an error, so packets still waiting at that
                    // point are lost and not retried.
                    this.clearQueues();

                    try {
                        this.batch.clear();
                    } catch (Throwable clearError) {
                    }
                }
            }

            // After the loop ends, this marks the sender as flushed and wakes any thread still
            // waiting on the queue.
            this.flush();
        } catch (Throwable e) {
            PhoneCore.logFatal("FATALCATCH: jhf5fdssd56gf");
        }

        // Cleared last, so running stays true until the thread has fully left its loop.
        this.running = false;
    }


}
