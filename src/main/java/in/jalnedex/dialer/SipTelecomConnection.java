/*
 * Bridges one SIP call between Android Telecom and the shared native engine in both directions.
 * Telecom callbacks for answer, reject, disconnect, abort and silence go to the engine, and the
 * engine's call-state events become Telecom ringing, active or disconnected states. The object
 * subscribes to the engine when it is built and unsubscribes when it disconnects. The destroyed
 * flag makes that teardown run once and silences any later engine event.
 */
package in.jalnedex.dialer;

import android.content.Context;
import android.telecom.Connection;
import android.telecom.DisconnectCause;

public final class SipTelecomConnection extends Connection implements NativeSipEngine.Listener {
    private final Context context;
    private final NativeSipEngine engine;
    private final String remote;
    private boolean destroyed;

    SipTelecomConnection(Context context, NativeSipEngine engine, String remote, boolean incoming) {
        this.context = context.getApplicationContext();
        this.engine = engine;
        this.remote = remote == null ? "Unknown" : remote;
        setAudioModeIsVoip(true);
        setConnectionProperties(PROPERTY_SELF_MANAGED);
        engine.addListener(this);
    }

    @Override public void onShowIncomingCallUi() {
        SipForegroundService.showIncomingNotification(context, remote, false);
    }
    @Override public void onAnswer() {
        // If the engine cannot answer, the call ends with an ERROR cause instead of staying in the
        // ringing state.
        if (!engine.answer()) disconnect(DisconnectCause.ERROR);
    }
    @Override public void onAnswer(int videoState) { onAnswer(); }
    @Override public void onReject() {
        engine.hangup();
        disconnect(DisconnectCause.REJECTED);
    }
    @Override public void onReject(String replyMessage) { onReject(); }
    @Override public void onReject(int rejectReason) { onReject(); }
    @Override public void onDisconnect() {
        engine.hangup();
        disconnect(DisconnectCause.LOCAL);
    }
    @Override public void onAbort() { onDisconnect(); }
    @Override public void onSilence() { engine.stopIncomingRinging(); }

    @Override public void onRegistration(String state, boolean pushCapable) {}

    @Override public void onCallState(String state, boolean active, boolean incoming) {
        if (destroyed) return;
        // Any inactive report ends the connection with a REMOTE cause; after a local hangup or
        // reject, the destroyed check has already stopped this.
        if (!active) {
            disconnect(DisconnectCause.REMOTE);
            return;
        }
        if (incoming) {
            setRinging();
            return;
        }
        // Outgoing states other than these two leave the Telecom state unchanged.
        if ("Connected".equalsIgnoreCase(state) || "StreamsRunning".equalsIgnoreCase(state)) {
            setActive();
        }
    }

    private void disconnect(int cause) {
        if (destroyed) return;
        // The flag is set before the framework calls, so a callback raised during teardown cannot
        // start a second disconnect.
        destroyed = true;
        try { setDisconnected(new DisconnectCause(cause)); } catch (Exception ignored) {}
        engine.removeListener(this);
        try { destroy(); } catch (Exception ignored) {}
    }
}
