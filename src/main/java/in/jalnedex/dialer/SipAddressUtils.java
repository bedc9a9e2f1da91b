package in.jalnedex.dialer;

public final class SipAddressUtils {
    private SipAddressUtils() {}

    /**
     * The user part of a SIP address: "sip:1001@host", "\"Ann\" <sips:1001@host;transport=tcp>" and
     * "1001" all give "1001". Null, blank or an address without a user gives "Unknown caller".
     */
    public static String extensionOnly(String remote) {
        if (remote == null) return "Unknown caller";
        String s = remote.trim();
        int open = s.indexOf('<');
        if (open >= 0) s = s.substring(open + 1).replaceFirst(">.*$", "");
        s = s.replaceFirst("(?i)^sips?:", "");
        s = s.split("[@;]", 2)[0];
        return s.isBlank() ? "Unknown caller" : s;
    }
}
