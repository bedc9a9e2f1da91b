/*
 * Telecom service that builds the connection object for incoming SIP calls reported to the
 * framework and refuses outgoing requests with a failed connection. For an incoming request, it
 * takes the caller from the request extras first, then from the request address, then from the
 * engine's current remote. It then sets the address, display name and ringing state before handing
 * the connection to Telecom.
 */
package in.jalnedex.dialer;

import android.net.Uri;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

public class SipTelecomConnectionService extends ConnectionService {
    public static final String EXTRA_REMOTE_SIP_URI = "in.jalnedex.dialer.extra.REMOTE_SIP_URI";

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle managerPhoneAccount, ConnectionRequest request) {
        NativeSipEngine engine = NativeSipEngine.get(this);
        String remote = request == null || request.getExtras() == null ? null : request.getExtras().getString(EXTRA_REMOTE_SIP_URI);
        Uri address = request == null ? null : request.getAddress();
        // A blank or missing extra falls through to the request address, and only without that
        // address is the engine's current remote extension used.
        if (remote == null || remote.isBlank()) remote = address == null ? engine.getCurrentRemoteExtension() : address.toString();
        SipTelecomConnection connection = new SipTelecomConnection(this, engine, remote, true);
        // Without a request address, a SIP URI is built from the extension and the fixed PBX host.
        connection.setAddress(address == null
                ? Uri.parse("sip:" + SipAddressUtils.extensionOnly(remote) + "@sip.pbx.example")
                : address, TelecomManager.PRESENTATION_ALLOWED);
        connection.setCallerDisplayName(SipAddressUtils.extensionOnly(remote), TelecomManager.PRESENTATION_ALLOWED);
        connection.setRinging();
        return connection;
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        NativeSipEngine engine = NativeSipEngine.get(this);
        // This is only recorded; the framework refusing the call does not hang up the SIP call.
        engine.recordUiEvent("TELECOM incoming connection rejected by framework; SIP call remains app-managed");
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle managerPhoneAccount, ConnectionRequest request) {
        // Outgoing calls are not placed through Telecom.
        return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.CANCELED));
    }
}
