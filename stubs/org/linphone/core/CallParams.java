/*
 * Stand-in for the Linphone SDK's org.linphone.core (no registry serves it): only the members that
 * NativeSipEngine calls, named as Linphone's Java API names them. Signalling is handed on to JAIN-SIP;
 * audio capture and playout are a device and are not rebuilt.
 */
package org.linphone.core;

public class CallParams {
    private final PayloadType audio;

    CallParams(PayloadType audio) { this.audio = audio; }
    /** The codec the answer's SDP settled on, or null before there is one. */
    public PayloadType getUsedAudioPayloadType() { return audio; }
}
