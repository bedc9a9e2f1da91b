/*
 * Stand-in for the Linphone SDK's org.linphone.core (no registry serves it): only the members that
 * NativeSipEngine calls, named as Linphone's Java API names them. Signalling is handed on to JAIN-SIP;
 * audio capture and playout are a device and are not rebuilt: the call only counts the RTP that
 * reaches the audio port it offered.
 */
package org.linphone.core;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class Call {
    public enum State { IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning, Error, End, Released }
    public enum Dir { Outgoing, Incoming }

    private static final Pattern AUDIO = Pattern.compile("m=audio \\d+ RTP/S?AVP((?: \\d+)+)");

    private final Core core;
    private final Dir dir;
    private final Address remote;
    private volatile State state;
    private volatile String codec;
    private volatile long connectedAt, endedAt;
    private volatile long received, lost;
    ClientTransaction tx;
    private ServerTransaction invite;
    private Dialog dialog;
    private String callId, toTag;
    private boolean provisional, cancelPending, terminated;
    private DatagramSocket rtp;

    Call(Core core, Dir dir, Address remote) {
        this.core = core;
        this.dir = dir;
        this.remote = remote;
    }

    public State getState() { return state; }
    public Dir getDir() { return dir; }
    public Address getRemoteAddress() { return remote; }
    public CallParams getCurrentParams() { return new CallParams(codec == null ? null : new PayloadType(codec)); }
    public CallStats getAudioStats() { return new CallStats(received, lost); }
    /** Seconds since the call was connected; 0 for a call that never was. */
    public int getDuration() { return connectedAt == 0 ? 0 : (int) (((endedAt == 0 ? System.currentTimeMillis() : endedAt) - connectedAt) / 1000); }

    /** Answers an incoming call with 200 OK and an SDP answer for the codec chosen from the offer. */
    public int accept() {
        core.sip.execute(() -> {
            if (state != State.IncomingReceived) return;
            try {
                Response ok = response(Response.OK);
                ok.setContent(sdp(payload(codec)), Factory.HEADERS.createContentTypeHeader("application", "sdp"));
                invite.sendResponse(ok);
                dialog = invite.getDialog();
                connected();
            } catch (Exception e) {
                finish(State.Error, "Unable to answer: " + e.getMessage());
            }
        });
        // 0 is returned at once, before the answer is sent on the SIP thread, so a failure never
        // shows in the result; Linphone's accept returns a non-zero value on error.
        return 0;
    }

    /**
     * The reason is ignored: this stub always answers 603 Decline, while Linphone sends the SIP
     * status that matches the reason given.
     */
    public int decline(Reason reason) {
        core.sip.execute(this::refuse);
        return 0;
    }

    /** CANCEL before the answer (once a provisional response came), BYE after it, decline while ringing. */
    public int terminate() {
        core.sip.execute(() -> {
            if (state == State.IncomingReceived) {
                refuse();
            } else if (state == State.Connected || state == State.StreamsRunning) {
                bye();
                finish(State.End, "Call terminated");
            } else if (state != null && state.ordinal() <= State.OutgoingRinging.ordinal()) {
                terminated = true;
                if (provisional) cancel(); else cancelPending = true;
            }
        });
        return 0;
    }

    /** Sends the digit as SIP INFO, application/dtmf-relay. */
    public int sendDtmf(char dtmf) {
        core.sip.execute(() -> {
            try {
                Request info = dialog.createRequest(Request.INFO);
                info.setContent("Signal=" + dtmf + "\r\nDuration=160\r\n", Factory.HEADERS.createContentTypeHeader("application", "dtmf-relay"));
                dialog.sendRequest(core.provider.getNewClientTransaction(info));
            } catch (Exception ignored) {
                // No dialog yet, or it has ended.
            }
        });
        return 0;
    }

    void setState(State s, String message) {
        state = s;
        core.notifyListeners(l -> l.onCallStateChanged(core, this, s, message));
    }

    /** Sends the INVITE with an SDP offer (PCMU, PCMA) through the account's server. */
    void invite(Account account) {
        try {
            AccountParams p = account.params;
            openRtp();
            CallIdHeader id = core.provider.getNewCallId();
            callId = id.getCallId();
            Request r = core.newRequest(Request.INVITE, (javax.sip.address.SipURI) remote.uri.clone(), p.identity, Core.newTag(), remote, id, 1, p);
            // Only PCMU and PCMA are offered, whereas Linphone's offer lists every audio codec
            // enabled in the core.
            r.setContent(sdp("0 8"), Factory.HEADERS.createContentTypeHeader("application", "sdp"));
            tx = core.send(r, this);
            setState(State.OutgoingProgress, "Outgoing call in progress");
        } catch (Exception e) {
            finish(State.Error, "Unable to send INVITE: " + e.getMessage());
        }
    }

    void onResponse(ResponseEvent e) {
        Response r = e.getResponse();
        int code = r.getStatusCode();
        if (isOver()) return;
        // Any provisional response from 180 up, 183 Session Progress included, is reported as
        // OutgoingRinging; this stub has no OutgoingEarlyMedia state, which Linphone enters when
        // early media arrives.
        if (code < 200) {
            provisional = true;
            if (cancelPending) { cancelPending = false; cancel(); }
            else if (code >= 180 && state != State.OutgoingRinging) setState(State.OutgoingRinging, "Remote ringing");
        } else if (code < 300) {
            try {
                dialog = e.getDialog();
                dialog.sendAck(dialog.createAck(((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getSeqNumber()));
            } catch (Exception ex) {
                finish(State.Error, "Unable to acknowledge: " + ex.getMessage());
                return;
            }
            if (terminated) { bye(); finish(State.End, "Call terminated"); return; }
            codec = codec(r.getRawContent());
            connected();
            acked();
        } else if (terminated) {
            finish(State.End, "Call cancelled");
        } else {
            finish(State.Error, r.getReasonPhrase());
        }
    }

    void failed(String reason) {
        if (!isOver()) finish(terminated ? State.End : State.Error, reason);
    }

    /** An incoming INVITE: 180 Ringing with a local tag, then IncomingReceived. */
    void incoming(ServerTransaction st, String offeredCodec) throws Exception {
        invite = st;
        codec = offeredCodec;
        callId = ((CallIdHeader) st.getRequest().getHeader(CallIdHeader.NAME)).getCallId();
        toTag = Core.newTag();
        openRtp();
        st.sendResponse(response(Response.RINGING));
        setState(State.IncomingReceived, "Incoming call");
    }

    void cancelled() {
        if (state != State.IncomingReceived) return;
        try { invite.sendResponse(response(Response.REQUEST_TERMINATED)); } catch (Exception ignored) {}
        finish(State.End, "Call cancelled by caller");
    }

    void acked() {
        if (state == State.Connected) setState(State.StreamsRunning, "Streams running");
    }

    boolean matches(Message m) { return ((CallIdHeader) m.getHeader(CallIdHeader.NAME)).getCallId().equals(callId); }

    void finish(State last, String message) {
        if (isOver()) return;
        endedAt = System.currentTimeMillis();
        if (rtp != null) rtp.close();
        setState(last, message);
        setState(State.Released, "Call released");
        core.released(this);
    }

    private boolean isOver() { return state == State.Error || state == State.End || state == State.Released; }

    private void connected() {
        connectedAt = System.currentTimeMillis();
        setState(State.Connected, "Connected");
    }

    private void cancel() {
        try {
            core.provider.getNewClientTransaction(tx.createCancel()).sendRequest();
        } catch (Exception e) {
            finish(State.End, "Call cancelled");
        }
    }

    /** 603 Decline for a call still ringing here. */
    private void refuse() {
        if (state != State.IncomingReceived) return;
        try { invite.sendResponse(response(Response.DECLINE)); } catch (Exception ignored) {}
        finish(State.End, "Call declined");
    }

    private void bye() {
        try {
            dialog.sendRequest(core.provider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
        } catch (Exception ignored) {
            // The far end has gone already.
        }
    }

    private Response response(int code) throws Exception {
        Response r = Factory.MESSAGES.createResponse(code, invite.getRequest());
        ((ToHeader) r.getHeader(ToHeader.NAME)).setTag(toTag);
        r.addHeader(core.contact(core.account().params.identity.getUsername(), Core.transport(core.account().params.server)));
        return r;
    }

    private String sdp(String payloads) {
        long id = System.currentTimeMillis();
        StringBuilder s = new StringBuilder("v=0\r\no=- " + id + " " + id + " IN IP4 " + core.localIp + "\r\ns=Talk\r\nc=IN IP4 " + core.localIp
                + "\r\nt=0 0\r\nm=audio " + rtp.getLocalPort() + " RTP/AVP " + payloads + "\r\n");
        for (String pt : payloads.split(" ")) s.append("a=rtpmap:").append(pt).append(pt.equals("0") ? " PCMU/8000\r\n" : " PCMA/8000\r\n");
        return s.append("a=sendrecv\r\n").toString();
    }

    private static String payload(String codec) { return codec.equals("PCMU") ? "0" : "8"; }

    /** The first of PCMU (0) and PCMA (8) in the SDP's audio line, or null. */
    static String codec(byte[] sdp) {
        Matcher m = AUDIO.matcher(sdp == null ? "" : new String(sdp, StandardCharsets.US_ASCII));
        if (m.find()) for (String pt : m.group(1).trim().split(" ")) {
            if (pt.equals("0")) return "PCMU";
            if (pt.equals("8")) return "PCMA";
        }
        return null;
    }

    /** Counts RTP packets on the offered port; loss is what the sequence numbers skipped. */
    private void openRtp() throws Exception {
        rtp = new DatagramSocket(new InetSocketAddress(core.localIp, 0));
        DatagramSocket socket = rtp;
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[2048];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            long first = -1, highest = 0;
            try {
                while (true) {
                    packet.setLength(buf.length);
                    socket.receive(packet);
                    if (packet.getLength() < 12 || (buf[0] & 0xC0) != 0x80) continue;
                    int seq = ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
                    if (first < 0) { first = seq; highest = seq; }
                    long extended = highest + (short) (seq - (highest & 0xFFFF));
                    highest = Math.max(highest, extended);
                    received++;
                    lost = Math.max(0, highest - first + 1 - received);
                }
            } catch (Exception closed) {
                // The call ended and closed the socket.
            }
        }, "linphone-rtp");
        reader.setDaemon(true);
        reader.start();
    }
}
