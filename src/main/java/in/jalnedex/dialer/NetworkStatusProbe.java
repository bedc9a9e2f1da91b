/*
 * Reads the active network once through ConnectivityManager and reduces it to a Snapshot holding a
 * transport name, a short signal string and the validated flag. Any missing manager, network or
 * capabilities, and any exception, yields a fixed fallback snapshot instead of an error. display()
 * joins the type and signal for showing in the interface.
 */
package in.jalnedex.dialer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.os.Build;

/**
 * Passive Android network snapshot built only from ConnectivityManager data.
 * It reports the active transport, whether the network is validated, and the
 * signal strength only when the platform supplies one.
 */
public final class NetworkStatusProbe {
    private NetworkStatusProbe() {}

    /**
     * Immutable result of read(); the em dash in signal means no signal value is known.
     */
    public static final class Snapshot {
        public final String type;      // Wi‑Fi / Cellular / Offline / …
        public final String signal;    // compact signal, "connecting" or "—"
        public final boolean validated;

        Snapshot(String type, String signal, boolean validated) {
            this.type = type;
            this.signal = signal;
            this.validated = validated;
        }

        /**
         * Shows the type alone when signal is null, blank or the em dash; otherwise shows
         * something like "Wi‑Fi • -60 dBm".
         */
        public String display() {
            if (signal == null || signal.isBlank() || "\u2014".equals(signal)) return type;
            return type + " \u2022 " + signal;
        }
    }

    /**
     * Offline means there is no manager or no active network. Network with an em dash means the
     * capabilities were missing or an exception was thrown.
     */
    public static Snapshot read(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return new Snapshot("Offline", "\u2014", false);
            Network active = cm.getActiveNetwork();
            if (active == null) return new Snapshot("Offline", "\u2014", false);
            NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            if (caps == null) return new Snapshot("Network", "\u2014", false);

            String type;
            // The first matching transport wins, checked in this order, and anything unmatched is
            // reported as Network.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) type = "Wi\u2011Fi";
            else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) type = "Cellular";
            else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) type = "Ethernet";
            else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) type = "VPN";
            else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) type = "Bluetooth";
            else type = "Network";

            boolean validated = caps.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED);

            // Negative strengths are dBm; otherwise show the raw level. Wi-Fi
            // without a reported strength falls back to the WifiInfo RSSI.
            String signal = "\u2014";
            // Strength is read only on API 29+; on older releases signal stays an em dash, which
            // becomes connecting below when the network is unvalidated. For example, a level of
            // -67 shows as "-67 dBm" and a level of 3 as "sig 3".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int level = caps.getSignalStrength();
                if (level != NetworkCapabilities.SIGNAL_STRENGTH_UNSPECIFIED) {
                    signal = level < 0 ? level + " dBm" : "sig " + level;
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && caps.getTransportInfo() instanceof WifiInfo) {
                    int rssi = ((WifiInfo) caps.getTransportInfo()).getRssi();
                    // Only an RSSI strictly between -127 and 0 is shown; other values keep the em
                    // dash.
                    if (rssi < 0 && rssi > -127) signal = rssi + " dBm";
                }
            }
            // An unvalidated network with no known signal shows connecting; an unvalidated network
            // that does report a signal keeps that signal.
            if (!validated && "\u2014".equals(signal)) signal = "connecting";
            return new Snapshot(type, signal, validated);
        } catch (Exception ignored) {
            return new Snapshot("Network", "\u2014", false);
        }
    }
}
