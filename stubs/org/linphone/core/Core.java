/*
 * Stand-in for the Linphone SDK's org.linphone.core (no registry serves it): only the members that
 * NativeSipEngine calls, named as Linphone's Java API names them. Signalling is handed on to JAIN-SIP;
 * audio capture and playout are a device and are not rebuilt.
 */
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

/**
 * All SIP work runs on one thread ("linphone-core"); listeners are called on the main looper, as
 * Linphone calls them on the thread that iterates the core.
 */
public class Core implements SipListener {
    private static int stacks;

    final ScheduledExecutorService sip = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "linphone-core");
        t.setDaemon(true);
        return t;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<CoreListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Account> accounts = new CopyOnWriteArrayList<>();
    private final List<AuthInfo> authInfos = new CopyOnWriteArrayList<>();
    private volatile Account defaultAccount;
    private volatile Call currentCall;
    private volatile boolean started, micEnabled = true;
    SipStackExt stack;
    SipProvider provider;
    private AuthenticationHelper auth;
    String localIp;

    public void addListener(CoreListener listener) { listeners.add(listener); }

    public void start() {
        started = true;
        for (Account a : accounts) sip.execute(() -> register(a, 3600));
    }

    /** Unregisters every account, ends the call and closes the SIP stack. */
    public void stop() {
        started = false;
        clearAccounts();
        Call call = currentCall;
        if (call != null) call.terminate();
        sip.execute(this::closeStack);
    }

    public AccountParams createAccountParams() { return new AccountParams(); }
    public Account createAccount(AccountParams params) { return new Account(params); }

    public void addAccount(Account account) {
        accounts.add(account);
        if (started) sip.execute(() -> register(account, 3600));
    }

    public void setDefaultAccount(Account account) { defaultAccount = account; }

    public void clearAccounts() {
        for (Account a : accounts) sip.execute(() -> {
            if (a.refresh != null) a.refresh.cancel(false);
            if (a.state == RegistrationState.Ok) register(a, 0);
            else setState(a, RegistrationState.Cleared, "Account removed");
        });
        accounts.clear();
        defaultAccount = null;
    }

    public void addAuthInfo(AuthInfo info) { authInfos.add(info); }
    public void clearAllAuthInfo() { authInfos.clear(); }

    /** Null when no account is set, the core is stopped or a call is already going on. */
    public Call inviteAddress(Address to) {
        Account account = defaultAccount;
        // Only one call is held at a time in this stub, whereas Linphone can keep several calls at
        // once.
        if (!started || account == null || currentCall != null) return null;
        Call call = new Call(this, Call.Dir.Outgoing, to);
        currentCall = call;
        call.setState(Call.State.OutgoingInit, "Starting outgoing call");
        sip.execute(() -> call.invite(account));
        return call;
    }

    public Call getCurrentCall() { return currentCall; }
    /**
     * Only the flag is stored: no microphone is captured here, so nothing is muted, unlike
     * Linphone, which silences the sent audio.
     */
    public void setMicEnabled(boolean enabled) { micEnabled = enabled; }
    public boolean isMicEnabled() { return micEnabled; }
    /** Power hints: the stand-in keeps no media or keep-alive timers that they would slow down. */
    public void enterForeground() {}
    public void enterBackground() {}

    void released(Call call) { if (currentCall == call) currentCall = null; }

    void notifyListeners(Consumer<CoreListener> event) {
        main.post(() -> { for (CoreListener l : listeners) event.accept(l); });
    }

    private void setState(Account a, RegistrationState state, String message) {
        a.state = state;
        notifyListeners(l -> l.onAccountRegistrationStateChanged(this, a, state, message));
    }

    Account account() { return defaultAccount; }

    /** Binds the stack to the local address that routes to the server, on a free port, for UDP and TCP. */
    private void ensureStack(AccountParams params) throws Exception {
        String ip;
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(InetAddress.getByName(params.server.getDomain()), port(params.server));
            ip = probe.getLocalAddress().getHostAddress();
        }
        if (stack == null || !ip.equals(localIp)) {
            closeStack();
            Properties props = new Properties();
            props.setProperty("javax.sip.STACK_NAME", "linphone-standin-" + (++stacks));
            // JAIN-SIP's own TLS defaults name suites and protocols this JVM lacks: give it the JVM's.
            SSLParameters tls = SSLContext.getDefault().getDefaultSSLParameters();
            props.setProperty("gov.nist.javax.sip.ENABLED_CIPHER_SUITES", String.join(",", tls.getCipherSuites()));
            props.setProperty("gov.nist.javax.sip.TLS_CLIENT_PROTOCOLS", String.join(",", tls.getProtocols()));
            stack = new SipStackImpl(props);
            int port = freePort(ip);
            provider = stack.createSipProvider(stack.createListeningPoint(ip, port, "udp"));
            provider.addListeningPoint(stack.createListeningPoint(ip, port, "tcp"));
            provider.addSipListener(this);
            auth = stack.getAuthenticationHelper((tx, realm) -> credentials(), Factory.HEADERS);
            stack.start();
            localIp = ip;
        }
        if (transport(params.server).equals("tls") && provider.getListeningPoint("tls") == null) {
            provider.addListeningPoint(stack.createListeningPoint(ip, freePort(ip), "tls"));
        }
    }

    private static int freePort(String ip) throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(ip))) { return s.getLocalPort(); }
    }

    private void closeStack() {
        if (stack == null) return;
        stack.stop();
        stack = null;
        provider = null;
        localIp = null;
    }

    private UserCredentials credentials() {
        if (authInfos.isEmpty()) return null;
        // The first AuthInfo answers every challenge whatever its realm, whereas Linphone picks
        // the entry that matches the challenge's realm and domain.
        AuthInfo info = authInfos.get(0);
        return new UserCredentials() {
            @Override public String getUserName() { return info.userid == null || info.userid.isEmpty() ? info.username : info.userid; }
            @Override public String getPassword() { return info.password; }
            @Override public String getSipDomain() { return info.domain; }
        };
    }

    static int port(Address server) {
        int port = server.getPort();
        return port > 0 ? port : server.getTransport() == TransportType.Tls ? 5061 : 5060;
    }

    static String transport(Address server) { return server.getTransport().name().toLowerCase(); }

    static String newTag() { return UUID.randomUUID().toString().substring(0, 8); }

    /** A request outside any dialog, routed through the account's server (host:port;transport;lr). */
    Request newRequest(String method, SipURI target, Address from, String fromTag, Address to, CallIdHeader callId, long cseq, AccountParams params) throws Exception {
        String transport = transport(params.server);
        Request r = Factory.MESSAGES.createRequest(target, method, callId, Factory.HEADERS.createCSeqHeader(cseq, method),
                Factory.HEADERS.createFromHeader(Factory.ADDRESSES.createAddress((SipURI) from.uri.clone()), fromTag),
                Factory.HEADERS.createToHeader(Factory.ADDRESSES.createAddress((SipURI) to.uri.clone()), null),
                List.of(Factory.HEADERS.createViaHeader(localIp, provider.getListeningPoint(transport).getPort(), transport, null)),
                Factory.HEADERS.createMaxForwardsHeader(70));
        r.addHeader(contact(from.getUsername(), transport));
        SipURI route = (SipURI) params.server.uri.clone();
        route.setPort(port(params.server));
        route.setTransportParam(transport);
        route.setLrParam();
        r.addHeader(Factory.HEADERS.createRouteHeader(Factory.ADDRESSES.createAddress(route)));
        return r;
    }

    ContactHeader contact(String user, String transport) throws Exception {
        SipURI uri = Factory.ADDRESSES.createSipURI(user, localIp);
        uri.setPort(provider.getListeningPoint(transport).getPort());
        uri.setTransportParam(transport);
        return Factory.HEADERS.createContactHeader(Factory.ADDRESSES.createAddress(uri));
    }

    /** REGISTER with the given expiry; 0 removes the binding. Runs on the SIP thread. */
    private void register(Account a, int expires) {
        AccountParams p = a.params;
        if (!p.registerEnabled) return;
        try {
            if (expires > 0) setState(a, RegistrationState.Progress, "Registration in progress");
            ensureStack(p);
            if (a.callId == null) { a.callId = provider.getNewCallId(); a.tag = newTag(); }
            Request r = newRequest(Request.REGISTER, Factory.ADDRESSES.createSipURI(null, p.identity.getDomain()), p.identity, a.tag, p.identity, a.callId, ++a.cseq, p);
            r.addHeader(Factory.HEADERS.createExpiresHeader(expires));
            send(r, a);
        } catch (Exception e) {
            setState(a, RegistrationState.Failed, "Cannot reach " + p.server.getDomain() + ":" + port(p.server) + " (" + e.getMessage() + ")");
        }
    }

    ClientTransaction send(Request r, Object owner) throws Exception {
        ClientTransaction tx = provider.getNewClientTransaction(r);
        tx.setApplicationData(owner);
        tx.sendRequest();
        return tx;
    }

    private void onRegisterResponse(Account a, Response r) {
        int code = r.getStatusCode();
        if (code < 200) return;
        if (code >= 300) {
            setState(a, RegistrationState.Failed, code + " " + r.getReasonPhrase());
            return;
        }
        ContactHeader contact = (ContactHeader) r.getHeader(ContactHeader.NAME);
        ExpiresHeader header = (ExpiresHeader) r.getHeader(ExpiresHeader.NAME);
        int expires = contact != null && contact.getExpires() >= 0 ? contact.getExpires() : header != null ? header.getExpires() : 0;
        if (expires <= 0 || !accounts.contains(a)) {
            setState(a, RegistrationState.Cleared, "Unregistered");
            return;
        }
        setState(a, RegistrationState.Ok, "Registration successful");
        // Refreshes at nine tenths of the granted time.
        a.refresh = sip.schedule(() -> { if (accounts.contains(a)) register(a, 3600); }, Math.max(1, expires * 9L / 10), TimeUnit.SECONDS);
    }

    @Override public void processResponse(ResponseEvent e) { sip.execute(() -> onResponse(e)); }
    @Override public void processRequest(RequestEvent e) { sip.execute(() -> onRequest(e)); }
    @Override public void processTimeout(TimeoutEvent e) { sip.execute(() -> failed(e.getClientTransaction(), "Request Timeout")); }
    @Override public void processIOException(IOExceptionEvent e) {
        sip.execute(() -> {
            for (Account a : accounts) if (a.state == RegistrationState.Progress) setState(a, RegistrationState.Failed, "Network error " + e.getHost() + ":" + e.getPort());
        });
    }
    @Override public void processTransactionTerminated(TransactionTerminatedEvent e) {}
    @Override public void processDialogTerminated(DialogTerminatedEvent e) {}

    private void failed(ClientTransaction tx, String reason) {
        Object owner = tx == null ? null : tx.getApplicationData();
        if (owner instanceof Account) setState((Account) owner, RegistrationState.Failed, reason);
        else if (owner instanceof Call) ((Call) owner).failed(reason);
    }

    private void onResponse(ResponseEvent e) {
        Response r = e.getResponse();
        ClientTransaction tx = e.getClientTransaction();
        Object owner = tx == null ? null : tx.getApplicationData();
        if (owner == null) return;
        int code = r.getStatusCode();
        Request sent = tx.getRequest();
        // A challenge is answered once; a second one for the answered request is a refusal.
        if ((code == 401 || code == 407) && sent.getHeader(AuthorizationHeader.NAME) == null && sent.getHeader(ProxyAuthorizationHeader.NAME) == null) {
            try {
                ClientTransaction next = auth.handleChallenge(r, tx, provider, 5, true);
                next.setApplicationData(owner);
                if (owner instanceof Call) ((Call) owner).tx = next;
                next.sendRequest();
                return;
            } catch (Exception ex) {
                // No credentials: reported below as the server's refusal.
            }
        }
        if (owner instanceof Account) onRegisterResponse((Account) owner, r);
        else ((Call) owner).onResponse(e);
    }

    private void onRequest(RequestEvent e) {
        Request req = e.getRequest();
        String method = req.getMethod();
        if (method.equals(Request.ACK)) {
            Call call = currentCall;
            if (call != null && call.matches(req)) call.acked();
            return;
        }
        try {
            ServerTransaction st = e.getServerTransaction() != null ? e.getServerTransaction() : provider.getNewServerTransaction(req);
            Call call = currentCall;
            if (method.equals(Request.INVITE) && ((ToHeader) req.getHeader(ToHeader.NAME)).getTag() == null) {
                String codec = Call.codec(req.getRawContent());
                if (call != null || defaultAccount == null || codec == null) {
                    st.sendResponse(Factory.MESSAGES.createResponse(call != null ? Response.BUSY_HERE : codec == null ? Response.NOT_ACCEPTABLE_HERE : Response.TEMPORARILY_UNAVAILABLE, req));
                    return;
                }
                call = new Call(this, Call.Dir.Incoming, new Address((SipURI) ((javax.sip.header.FromHeader) req.getHeader(javax.sip.header.FromHeader.NAME)).getAddress().getURI().clone()));
                currentCall = call;
                call.incoming(st, codec);
                return;
            }
            st.sendResponse(Factory.MESSAGES.createResponse(Response.OK, req));
            if (call == null || !call.matches(req)) return;
            if (method.equals(Request.CANCEL)) call.cancelled();
            else if (method.equals(Request.BYE)) call.finish(Call.State.End, "Call ended by remote");
        } catch (Exception ignored) {
            // A retransmission whose transaction already exists has been answered already.
        }
    }
}
