/*
 * Registers and queries a self-managed Telecom phone account for SIP calls and reports incoming
 * calls to the framework. Every method builds the same handle from the connection service
 * component and a fixed ID, so the account registered here matches the one Telecom passes back to
 * SipTelecomConnectionService. Reporting registers the account again, checks that Telecom will
 * accept another call, then sends the caller's SIP URI and the raw remote string as extras that
 * the service reads back. Exceptions are caught and reported through the return value.
 */
package in.jalnedex.dialer;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

public final class SipTelecomManager {
    private static final String TAG = "JalneDexTelecom";
    private static final String ACCOUNT_ID = "jalnedex-self-managed-v1";

    private SipTelecomManager() {}

    /**
     * Equal inputs give equal handles, so the lookup in status and the call reports match the
     * registered account.
     */
    public static PhoneAccountHandle getHandle(Context context) {
        ComponentName component = new ComponentName(context, SipTelecomConnectionService.class);
        return new PhoneAccountHandle(component, ACCOUNT_ID);
    }

    public static boolean registerPhoneAccount(Context context) {
        try {
            TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            // Without a Telecom service the method returns false, as it does for any exception
            // while building or registering the account.
            if (tm == null) return false;
            PhoneAccountHandle handle = getHandle(context);
            PhoneAccount account = new PhoneAccount.Builder(handle, "JalneDex Dialer")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
                    .build();
            tm.registerPhoneAccount(account);
            Log.i(TAG, "Self-managed PhoneAccount registered");
            return true;
        } catch (Exception e) {
            Log.w(TAG, "PhoneAccount registration failed", e);
            return false;
        }
    }

    public static boolean reportIncomingCall(Context context, String remote) {
        try {
            // The result is ignored, so reporting goes on even if registration failed.
            registerPhoneAccount(context);
            TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (tm == null) return false;
            PhoneAccountHandle handle = getHandle(context);
            if (!tm.isIncomingCallPermitted(handle)) {
                Log.w(TAG, "Telecom currently does not permit another incoming call");
                return false;
            }
            String ext = SipAddressUtils.extensionOnly(remote);
            String sipUri = remote == null ? "" : remote.trim();
            // A value that already has a sip or sips scheme is kept after trimming, e.g. "
            // sips:1001@host " becomes "sips:1001@host". Anything else, including null, is rebuilt
            // from the extension on the fixed PBX host.
            if (!sipUri.startsWith("sip:") && !sipUri.startsWith("sips:")) {
                sipUri = "sip:" + ext + "@sip.pbx.example";
            }
            Uri address = Uri.parse(sipUri);
            Bundle extras = new Bundle();
            extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, address);
            // Null is sent as an empty string, which the service treats as blank and replaces from
            // the address extra.
            extras.putString(SipTelecomConnectionService.EXTRA_REMOTE_SIP_URI, remote == null ? "" : remote);
            tm.addNewIncomingCall(handle, extras);
            Log.i(TAG, "Incoming SIP call reported to Telecom: " + ext);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Unable to report incoming call to Telecom", e);
            return false;
        }
    }

    public static String status(Context context) {
        try {
            TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (tm == null) return "unavailable";
            PhoneAccount account = tm.getPhoneAccount(getHandle(context));
            // This only tells whether the framework holds this account, not whether a call would
            // be permitted.
            return account == null ? "not-registered" : "self-managed-ready";
        } catch (Exception e) {
            return "error:" + e.getClass().getSimpleName();
        }
    }
}
