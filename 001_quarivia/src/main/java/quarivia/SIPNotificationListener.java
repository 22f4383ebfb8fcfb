package quarivia;

public interface SIPNotificationListener {
}
