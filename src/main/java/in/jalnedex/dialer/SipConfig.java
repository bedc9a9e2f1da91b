package in.jalnedex.dialer;

/**
 * The SIP account. NativeSipEngine saves and loads it; the settings dialog edits a copy.
 */
public final class SipConfig {
    public String extension = "";
    public String authUser = "";
    public String password = "";
    public String domain = "";
    /** Registrar and outbound proxy; blank means the domain. */
    public String host = "";
    public int port = 5090;
    public String transport = "TCP";
    public String stunServer = "";
    public boolean iceEnabled, dtlsEnabled, dtlsMandatory;

    /** An account needs at least an extension and a domain. */
    public boolean isConfigured() {
        return extension != null && !extension.isBlank() && domain != null && !domain.isBlank();
    }
}
