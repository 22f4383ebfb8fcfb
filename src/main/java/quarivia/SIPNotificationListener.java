package quarivia;

/**
 * Implemented by the SDK's caller and set with SipStackHandle.setNotificationListener: the engine
 * hands it each notification as it happens, instead of queueing it for poll.
 */
public interface SIPNotificationListener {
    /**
     * Called once per notification; it declares no checked exceptions to throw.
     */
    void onNotification(SIPNotification notification);
}
