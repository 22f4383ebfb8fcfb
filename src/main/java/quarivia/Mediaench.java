package quarivia;

/**
 * Stand-in for the media-enhancement extension (the native add-on named by the mediaenchext
 * setting, which maps UDP ports on the router). The extension cannot be had here, so nothing is
 * loaded: status stays below 2 ("loaded") and NatCheck goes on with its own request.
 * status: 0 not tried, 1 tried and not available; 2 loaded and 5 mapping done are never reached.
 */
public class Mediaench {
    PhoneCore owner = null;

    /** 1 when the extension was looked for and is not there. */
    public int status = 0;
    /** The last result code of the extension: -1 not available. */
    public static int statusCode = 0;

    /**
     * With start true the extension is marked as not there at once: status becomes 1, and the
     * static statusCode, shared by all instances, becomes -1. With start false nothing is set.
     */
    public Mediaench(PhoneCore owner, int mode, boolean start) {
        this.owner = owner;
        if (start) {
            status = 1;
            statusCode = -1;
            if (owner != null) {
                owner.log(3, "EVENT, mediaench extension " + (owner.mediaEncExt.length() > 0 ? owner.mediaEncExt : "(none)") + " not available");
            }
        }
    }
}
