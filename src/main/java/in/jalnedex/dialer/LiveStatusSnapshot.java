/*
 * An immutable holder of registration, transport, codec, network and RTP status; compactMeta
 * renders part of it as three display lines.
 */
package in.jalnedex.dialer;

public final class LiveStatusSnapshot {
    public final boolean registered;
    public final String registration;
    public final String transport;
    public final String codec;
    public final String network;
    public final String rtpCondition;
    public final String rtpDetail;

    public LiveStatusSnapshot(boolean registered, String registration, String transport,
                              String codec, String network, String rtpCondition, String rtpDetail) {
        this.registered = registered;
        this.registration = registration;
        this.transport = transport;
        this.codec = codec;
        this.network = network;
        this.rtpCondition = rtpCondition;
        this.rtpDetail = rtpDetail;
    }

    /**
     * Builds "transport • codec", then the network, then "RTP • condition"; registered,
     * registration and rtpDetail are left out, and null fields print as "null".
     */
    public String compactMeta() {
        return transport + " \u2022 " + codec + "\n" + network + "\n" + "RTP" + " \u2022 " + rtpCondition;
    }
}
