/*
 * The app's one SIP engine, shared by every screen, the background service and Telecom. It wraps
 * Linphone's Core: it keeps the saved SipConfig and registers it, places, answers and ends calls,
 * reports registration and call state to its listeners, rings for incoming calls and reports them
 * to Telecom, stores each finished call in CallHistoryStore and keeps a persistent diagnosis log.
 * Core callbacks arrive on the main thread, and the listeners are called there.
 */
package in.jalnedex.dialer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallStats;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.PayloadType;
import org.linphone.core.Reason;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NativeSipEngine {
    /**
     * onRegistration and onCallState carry display text plus flags. onIncomingCall and onEngineLog
     * have empty defaults, so an implementer may leave them out.
     */
    public interface Listener {
        void onRegistration(String text, boolean ok);
        void onCallState(String text, boolean active, boolean incoming);
        default void onIncomingCall(String remote) {}
        default void onEngineLog(String line) {}
    }

    private static final String PREFS = "jalnedex_sip";
    /**
     * Process-wide instance, created lazily by get().
     */
    private static NativeSipEngine instance;

    private final Context context;
    /**
     * The copy-on-write list lets a listener add or remove itself while the engine is iterating
     * over listeners, without a ConcurrentModificationException.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final IncomingRingtonePlayer ringtone;
    private final File logFile;
    private SipConfig config;
    private Core core;
    private Account account;
    /**
     * Tracks only the account made by the latest register(). registered() reads Ok from it, and
     * start() uses it to skip registering again.
     */
    private RegistrationState accountState = RegistrationState.None;
    private String registrationText = "Not registered";
    private String callText = "Ready";
    /**
     * callConnected and localHangup are reset when a call begins and decide the history outcome
     * when it ends. incoming is true only in the IncomingReceived state.
     */
    private boolean callActive, incoming, callConnected, localHangup;
    private String currentRemote = "";
    private String lastCallAttempt = "none";
    /**
     * Wall-clock milliseconds when the current call was received or initiated; it is stored as the
     * history item's start time.
     */
    private long callStartedAt;

    private final CoreListenerStub coreListener = new CoreListenerStub() {
        @Override public void onAccountRegistrationStateChanged(Core c, Account a, RegistrationState state, String message) {
            // Callbacks of an account that a new save replaced are only logged.
            log("ENGINE registration " + state + ": " + message);
            if (a != account) return;
            accountState = state;
            String who = config.extension + "@" + config.domain;
            // Failed keeps the core's message in the text; any state other than Ok, Progress or
            // Failed shows Not registered.
            if (state == RegistrationState.Ok) setRegistration("Registered " + who);
            else if (state == RegistrationState.Progress) setRegistration("Registering " + who + "…");
            else if (state == RegistrationState.Failed) setRegistration("Registration failed: " + message);
            else setRegistration("Not registered");
        }

        @Override public void onCallStateChanged(Core c, Call call, Call.State state, String message) { onCall(call, state, message); }
    };

    /**
     * Synchronized so that two threads calling get() for the first time cannot build two engines.
     * The application context is kept, so the singleton holds no Activity.
     */
    public static synchronized NativeSipEngine get(Context context) {
        if (instance == null) instance = new NativeSipEngine(context.getApplicationContext());
        return instance;
    }

    /**
     * Only loads the saved config; the Linphone core is created later by start().
     */
    private NativeSipEngine(Context context) {
        this.context = context;
        ringtone = new IncomingRingtonePlayer(context);
        logFile = new File(context.getFilesDir(), "jalnedex-diagnosis.log");
        config = loadConfig();
    }

    /**
     * Duplicate adds are ignored, so a listener added again is still notified once per event.
     */
    public void addListener(Listener listener) { if (!listeners.contains(listener)) listeners.add(listener); }
    public void removeListener(Listener listener) { listeners.remove(listener); }

    /** Tells one listener the current registration and call state. */
    public void emitSnapshot(Listener listener) {
        // Uses the same order as onCall: the incoming notice comes before the call state.
        if (incoming) listener.onIncomingCall(currentRemote);
        listener.onCallState(callText, callActive, incoming);
        listener.onRegistration(registrationText, registered());
    }

    public SipConfig getConfig() { return config; }
    public Core getCore() { return core; }
    public boolean isCallActive() { return callActive; }
    public boolean isIncoming() { return incoming; }
    /**
     * Reduces the stored SIP URI to its user part; for example, sip:1001@host gives 1001.
     */
    public String getCurrentRemoteExtension() { return SipAddressUtils.extensionOnly(currentRemote); }
    public String getLastCallAttempt() { return lastCallAttempt; }

    /** Creates and starts the core once and registers the saved account; later calls register again unless it is registered or registering. */
    public void start() {
        // First call: creates the core, attaches the listener before starting it, then falls
        // through to register().
        if (core == null) {
            core = Factory.instance().createCore(null, null, context);
            core.addListener(coreListener);
            core.start();
            log("ENGINE core started");
        } else if (accountState == RegistrationState.Ok || accountState == RegistrationState.Progress) {
            return;
        }
        register();
    }

    /**
     * Writes every field under the keys that loadConfig reads, then registers at once. If no core
     * exists yet, start() creates it and registers.
     */
    public void saveAndRegister(SipConfig next) {
        config = next;
        prefs().edit().putString("extension", next.extension).putString("authUser", next.authUser).putString("password", next.password)
                .putString("domain", next.domain).putString("host", next.host).putInt("port", next.port).putString("transport", next.transport)
                .putString("stun", next.stunServer).putBoolean("ice", next.iceEnabled).putBoolean("dtls", next.dtlsEnabled)
                .putBoolean("dtlsMandatory", next.dtlsMandatory).apply();
        log("ENGINE config saved " + describeConfig());
        if (core == null) start(); else register();
    }

    private void register() {
        // Removes all accounts and credentials so that only the new config is registered. account
        // and accountState are reset before validation, so a rejected config leaves no stale Ok
        // state.
        core.clearAccounts();
        core.clearAllAuthInfo();
        account = null;
        accountState = RegistrationState.None;
        Factory f = Factory.instance();
        Address identity = f.createAddress("sip:" + config.extension + "@" + config.domain);
        // A blank host means the domain: with domain example.org, a blank host and port 5090, the
        // server is sip:example.org:5090.
        Address server = f.createAddress("sip:" + (config.host.isBlank() ? config.domain : config.host) + ":" + config.port);
        // Both addresses are built before this check, so an unconfigured account still reaches it;
        // the message tells the two failure cases apart.
        if (!config.isConfigured() || identity == null || server == null) {
            setRegistration(config.isConfigured() ? "Registration failed: invalid account address" : "No SIP account configured");
            return;
        }
        String t = config.transport.toUpperCase(Locale.ROOT);
        // Transport text is compared case-insensitively, and anything other than UDP or TLS falls
        // back to TCP.
        server.setTransport(t.equals("UDP") ? TransportType.Udp : t.equals("TLS") ? TransportType.Tls : TransportType.Tcp);
        // Credentials are bound to the configured domain, with the extension as the user name and
        // authUser as the auth id.
        core.addAuthInfo(f.createAuthInfo(config.extension, config.authUser, config.password, null, null, config.domain));
        AccountParams params = core.createAccountParams();
        params.setIdentityAddress(identity);
        params.setServerAddress(server);
        params.setRegisterEnabled(true);
        account = core.createAccount(params);
        // The new account is made the default, so outgoing INVITEs use it.
        core.setDefaultAccount(account);
        core.addAccount(account);
        // Set here, before the core reports back, so a start() right after this does not register
        // a second time.
        accountState = RegistrationState.Progress;
        log("ENGINE REGISTER " + identity.asStringUriOnly() + " via " + server.asStringUriOnly());
    }

    private boolean registered() { return accountState == RegistrationState.Ok; }

    private void setRegistration(String text) {
        registrationText = text;
        for (Listener l : listeners) l.onRegistration(text, registered());
    }

    /**
     * Calls the number's SIP URI: sip:/sips: or x@y as typed, else sip:number@domain. False, with
     * getLastCallAttempt() telling why, when no call was started.
     */
    public boolean call(String number) {
        String n = number == null ? "" : number.trim();
        String uri = n.regionMatches(true, 0, "sip:", 0, 4) || n.regionMatches(true, 0, "sips:", 0, 5) ? n
                : n.contains("@") ? "sip:" + n : "sip:" + n + "@" + config.domain.trim();
        // The checks run in order and the first one that fails sets why, so lastCallAttempt names
        // only the first reason.
        String why = null;
        if (!config.isConfigured()) why = "no SIP account configured";
        else if (core == null || !registered()) why = "not registered (" + registrationText + ")";
        else if (n.isEmpty()) why = "no number entered";
        else if (core.getCurrentCall() != null) why = "another call is active";
        // The address is created only when every check has passed.
        Address to = why == null ? Factory.instance().createAddress(uri) : null;
        if (why == null && to == null) why = "invalid SIP address " + uri;
        // A null result from inviteAddress means the core did not start the call.
        if (why == null && core.inviteAddress(to) == null) why = "core.invite() refused " + uri;
        lastCallAttempt = why == null ? "INVITE " + to.asStringUriOnly() : why;
        log("ENGINE call " + n + " -> " + lastCallAttempt);
        return why == null;
    }

    /** Accepts the ringing incoming call. */
    public boolean answer() {
        Call call = core == null ? null : core.getCurrentCall();
        // Only a call still in IncomingReceived can be accepted; no call or any later state is
        // logged and returns false.
        if (call == null || call.getState() != Call.State.IncomingReceived) {
            log("ENGINE answer ignored: no ringing call");
            return false;
        }
        stopIncomingRinging();
        call.accept();
        log("ENGINE answer " + currentRemote);
        return true;
    }

    /** Declines a ringing call, cancels one not yet answered, or ends a connected one. */
    public void hangup() {
        Call call = core == null ? null : core.getCurrentCall();
        if (call == null) return;
        // Set before the call ends so that onCall can record Declined or Cancelled instead of
        // Missed or Failed.
        localHangup = true;
        log("ENGINE hangup in " + call.getState());
        // A call that is still ringing in is declined with reason Declined; every other state is
        // terminated.
        if (call.getState() == Call.State.IncomingReceived) call.decline(Reason.Declined);
        else call.terminate();
    }

    private void onCall(Call call, Call.State state, String message) {
        log("ENGINE call state " + state + " " + call.getRemoteAddress().asStringUriOnly() + ": " + message);
        // A new incoming or outgoing call resets the per-call fields. The remote, start time and
        // flags then hold until the next call begins.
        if (state == Call.State.IncomingReceived || state == Call.State.OutgoingInit) {
            currentRemote = call.getRemoteAddress().asStringUriOnly();
            callStartedAt = System.currentTimeMillis();
            callConnected = false;
            localHangup = false;
        }
        // End or Error has already reported the end of the call.
        if (state == Call.State.Released) return;
        if (state == Call.State.Connected) callConnected = true;
        // Every state other than End and Error counts as active, including ringing and outgoing
        // progress.
        callActive = state != Call.State.End && state != Call.State.Error;
        incoming = state == Call.State.IncomingReceived;
        // Ended calls keep the core's message after the state name.
        callText = callActive ? state.name() : state.name() + ": " + message;
        if (!callActive) {
            boolean in = call.getDir() == Call.Dir.Incoming;
            // Connected at any point gives Answered. Otherwise, an incoming call gives Declined on
            // a local hangup and Missed if not, and an outgoing call gives Cancelled on a local
            // hangup and Failed if not; for example, an outgoing call rejected by the far end is
            // Failed.
            String outcome = callConnected ? "Answered" : in ? (localHangup ? "Declined" : "Missed") : localHangup ? "Cancelled" : "Failed";
            // getDuration gives seconds, which matches durationSec.
            CallHistoryStore.add(context, new CallHistoryStore.Item(currentRemote, in, outcome, callStartedAt, call.getDuration()));
        }
        // Each IncomingReceived state notifies listeners, starts the ringer and offers the call to
        // Telecom. If Telecom does not take it, the engine posts its own full-screen notification.
        if (incoming) {
            for (Listener l : listeners) l.onIncomingCall(currentRemote);
            ensureIncomingRinging();
            if (!SipTelecomManager.reportIncomingCall(context, currentRemote)) {
                log("TELECOM did not take the incoming call; app-managed notification posted");
                SipForegroundService.showIncomingNotification(context, currentRemote, true);
            }
        } else {
            stopIncomingRinging();
            SipForegroundService.cancelIncomingNotification(context);
        }
        // Listeners get the call state last, after history, ringing and notifications have been
        // updated.
        for (Listener l : listeners) l.onCallState(callText, callActive, incoming);
    }

    /**
     * Flips the microphone and returns true when it is now muted. Without a core, it returns false
     * and changes nothing.
     */
    public boolean toggleMute() {
        if (core == null) return false;
        core.setMicEnabled(!core.isMicEnabled());
        log("ENGINE microphone " + (core.isMicEnabled() ? "on" : "muted"));
        return !core.isMicEnabled();
    }

    /**
     * Flips the platform speakerphone route and returns true when the speaker is now on; the core
     * is not touched.
     */
    public boolean toggleSpeaker() {
        AudioManager audio = context.getSystemService(AudioManager.class);
        boolean on = !audio.isSpeakerphoneOn();
        audio.setSpeakerphoneOn(on);
        log("ENGINE audio route " + (on ? "speaker" : "earpiece"));
        return on;
    }

    /**
     * Starts the ringer only while a call is incoming and not already playing, so repeated calls
     * do not restart the tone.
     */
    public void ensureIncomingRinging() { if (incoming && !ringtone.isPlaying()) ringtone.start(); }
    public void stopIncomingRinging() { ringtone.stop(); }
    /**
     * Starts the ringer whatever the call state is and returns the player's start result.
     */
    public boolean testIncomingRingtone() { log("ENGINE ringtone test"); return ringtone.start(); }
    public String getIncomingRingtoneDiagnostics() { return ringtone.describeAudioState(); }

    /**
     * Both log even without a core, so the diagnosis shows lifecycle changes from before start().
     */
    public void enterForeground() { log("ENGINE enterForeground"); if (core != null) core.enterForeground(); }
    public void enterBackground() { log("ENGINE enterBackground"); if (core != null) core.enterBackground(); }

    /**
     * The negotiated codec and an RTP condition from the loss counted on the call's audio port:
     * EXCELLENT under 1 %, GOOD under 3 %, FAIR under 8 %, else POOR; WAITING before the media
     * starts, NO RTP while nothing arrives, IDLE without a call.
     */
    public LiveStatusSnapshot getLiveStatus() {
        Call call = core == null ? null : core.getCurrentCall();
        String codec = "—", condition = "IDLE", detail = "No call";
        if (call != null) {
            PayloadType pt = call.getCurrentParams().getUsedAudioPayloadType();
            if (pt != null) codec = pt.getMimeType();
            CallStats stats = call.getAudioStats();
            // The loss percent is lost over lost plus received: 3 lost with 97 received gives 3.0
            // %, which is FAIR because GOOD needs less than 3.
            long got = stats.getRtpPacketRecv(), lost = stats.getRtpCumPacketLoss();
            // The guard covers got == 0, where the WAITING or NO RTP branch is taken anyway.
            double loss = got == 0 ? 0 : lost * 100.0 / (got + lost);
            // Media state takes precedence over the statistics: any state other than
            // StreamsRunning reports WAITING.
            if (call.getState() != Call.State.StreamsRunning) { condition = "WAITING"; detail = "Media not started"; }
            else if (got == 0) { condition = "NO RTP"; detail = "No RTP received yet"; }
            else {
                condition = loss < 1 ? "EXCELLENT" : loss < 3 ? "GOOD" : loss < 8 ? "FAIR" : "POOR";
                detail = String.format(Locale.US, "%d packets received, %d lost (%.1f%%)", got, lost, loss);
            }
        }
        // Registration, transport and network are filled in even without a call, so the snapshot
        // is complete when idle.
        return new LiveStatusSnapshot(registered(), registrationText, config.transport.toUpperCase(Locale.ROOT), codec,
                NetworkStatusProbe.read(context).display(), condition, detail);
    }

    public void recordUiEvent(String event) { log("UI " + event); }

    /**
     * Synchronized so that lines from different threads are appended whole and in order; listeners
     * are notified while the lock is held.
     */
    private synchronized void log(String line) {
        String stamped = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + line;
        // Opens the file in append mode for each line, so no writer stays open between events.
        try (FileWriter w = new FileWriter(logFile, true)) {
            w.write(stamped + "\n");
        } catch (IOException ignored) {
            // The log is best effort; the call goes on without it.
        }
        for (Listener l : listeners) l.onEngineLog(stamped);
    }

    /** The state, the account without its password, Telecom, the ringer and the persistent log. */
    public synchronized String getDiagnostics() {
        String log = "";
        // Reads the whole log into memory; a read failure leaves the event section empty.
        try { if (logFile.exists()) log = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8); } catch (IOException ignored) {}
        return "JalneDex full diagnosis " + new Date() + "\n"
                + "Account: " + describeConfig() + "\n"
                + "Registration: " + registrationText + (registered() ? " (ok)" : "") + "\n"
                + "Call: " + callText + " active=" + callActive + " incoming=" + incoming + " remote=" + currentRemote + "\n"
                + "Last call attempt: " + lastCallAttempt + "\n"
                + "Telecom: " + SipTelecomManager.status(context) + "\n"
                + "Ringer: " + ringtone.describeAudioState() + "\n"
                + "\n--- Event log ---\n" + log;
    }

    /**
     * Deleting the file empties the log, and the next log() call creates the file again.
     */
    public synchronized void clearDiagnostics() { logFile.delete(); }

    /**
     * Used by log lines and the diagnosis report; it only says whether a password is set, never
     * its value.
     */
    private String describeConfig() {
        return config.extension + "@" + config.domain + " auth=" + config.authUser + " server=" + config.host + ":" + config.port
                + " transport=" + config.transport + " stun=" + config.stunServer + " password=" + (config.password.isEmpty() ? "none" : "set");
    }

    /**
     * Each missing key falls back to SipConfig's field default, for example port 5090 and
     * transport TCP; the three flags default to false.
     */
    private SipConfig loadConfig() {
        SharedPreferences p = prefs();
        SipConfig c = new SipConfig();
        c.extension = p.getString("extension", c.extension);
        c.authUser = p.getString("authUser", c.authUser);
        c.password = p.getString("password", c.password);
        c.domain = p.getString("domain", c.domain);
        c.host = p.getString("host", c.host);
        c.port = p.getInt("port", c.port);
        c.transport = p.getString("transport", c.transport);
        c.stunServer = p.getString("stun", c.stunServer);
        c.iceEnabled = p.getBoolean("ice", false);
        c.dtlsEnabled = p.getBoolean("dtls", false);
        c.dtlsMandatory = p.getBoolean("dtlsMandatory", false);
        return c;
    }

    private SharedPreferences prefs() { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
}
