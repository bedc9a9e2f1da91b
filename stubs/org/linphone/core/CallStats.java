/*
 * Stand-in for the Linphone SDK's org.linphone.core (no registry serves it): only the members that
 * NativeSipEngine calls, named as Linphone's Java API names them. Signalling is handed on to JAIN-SIP;
 * audio capture and playout are a device and are not rebuilt.
 */
package org.linphone.core;

/** RTP counted on the audio port that the call offered. */
public class CallStats {
    private final long received, lost;

    CallStats(long received, long lost) {
        this.received = received;
        this.lost = lost;
    }
    public long getRtpPacketRecv() { return received; }
    public long getRtpCumPacketLoss() { return lost; }
}
