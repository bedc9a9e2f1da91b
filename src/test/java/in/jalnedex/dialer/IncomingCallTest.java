/*
 * Runs incoming calls end to end: each test registers extension 1001 with the local kamailio,
 * starts a sipp caller that rings 1001 as 2002, and waits until the app shows its incoming panel.
 * The tests then answer or refuse the call by different routes: the slide control, the decline
 * button, the notification's full-screen and Answer intents, and a Telecom Connection. For each
 * route they check the reply sipp logged, the ringtone state, the on-screen call state and the
 * outcome saved in the call history. A last test turns on background calling in Settings and
 * follows the background service from its start to its stop.
 */
package in.jalnedex.dialer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.telecom.Connection;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager;

/** sipp, as 2002, calls 1001 through kamailio. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest extends SipTestSupport {
    /** A device whose Telecom takes the self-managed call (Robolectric's refuses it). */
    @Implements(TelecomManager.class)
    public static class PermittingTelecom extends ShadowTelecomManager {
        /**
         * Returning true for every handle lets the shadow record the incoming call, so the Telecom
         * test can fetch it with getLastIncomingCall and turn it into a Connection.
         */
        @Implementation protected boolean isIncomingCallPermitted(PhoneAccountHandle handle) { return true; }
    }

    /**
     * Registers 1001 over the given transport, then starts sipp's uac_rr scenario once (-m 1) from
     * port 5080 with media on 6200, calling 1001 through kamailio on 5060, with holdMillis as
     * sipp's -d pause. It returns only after the incoming panel is visible, so callers can act on
     * the panel at once, and it hands back the sipp process for assertExits or destroy.
     */
    private Process call(String transport, int holdMillis) throws Exception {
        register(transport);
        Process caller = sipp("uac_rr", "-p", "5080", "-mp", "6200", "-s", "1001", "-m", "1", "-d", String.valueOf(holdMillis), "127.0.0.1:5060");
        waitFor("incoming panel", () -> view(R.id.incomingPanel).getVisibility() == View.VISIBLE);
        return caller;
    }

    /**
     * The ringtone state is read from the engine's diagnostics text: ringing means that text
     * contains "playing=true", and any other text means silent.
     */
    private boolean ringing() { return NativeSipEngine.get(app).getIncomingRingtoneDiagnostics().contains("playing=true"); }

    @Test public void slideToAnswerThenRemoteHangup() throws Exception {
        // A 2000 ms hold keeps the call up long enough for the answered-state checks before the
        // remote side hangs up.
        Process caller = call("UDP", 2000);
        assertEquals("2002", text(R.id.txtIncomingCaller));
        assertEquals("2002", text(R.id.editNumber));
        assertTrue(ringing());
        SeekBar slider = view(R.id.slideAnswer);
        // Calls the slider's listener directly with progress 95 and fromUser true, as if the user
        // had dragged the slider almost to its end.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 95, true);
        waitFor("answered", () -> text(R.id.txtCallState).equals("StreamsRunning"));
        assertFalse(ringing());
        assertEquals(View.VISIBLE, view(R.id.keypad).getVisibility());
        assertEquals("End Call", view(R.id.btnCall).getContentDescription());
        assertExits(caller);
        waitFor("remote hangup", () -> text(R.id.txtCallState).equals("End: Call ended by remote"));
        // Entry 0 of the loaded history is taken to be the call that just ended.
        CallHistoryStore.Item last = CallHistoryStore.load(app).get(0);
        assertTrue(last.incoming);
        assertEquals("Answered", last.outcome);
    }

    @Test public void declineRefusesTheCall() throws Exception {
        // A hold of 0 is enough because this call is never answered.
        Process caller = call("UDP", 0);
        click(R.id.btnDecline);
        // Both conditions must hold together: sipp has logged the 603 reply, and the app has
        // hidden its panel.
        waitFor("603 at sipp", () -> messages("uac_rr").contains("SIP/2.0 603 Decline") && view(R.id.incomingPanel).getVisibility() == View.GONE);
        // sipp is killed here rather than checked with assertExits.
        caller.destroy();
        assertFalse(ringing());
        assertEquals("Declined", CallHistoryStore.load(app).get(0).outcome);
    }

    @Test public void notificationOpensTheCallAndAnswersIt() throws Exception {
        Process caller = call("TCP", 500);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The incoming-call notification is looked up by SipForegroundService.INCOMING_ID; the
        // same id must be gone after the answer.
        Notification n = shadowOf(nm).getNotification(SipForegroundService.INCOMING_ID);
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("2002"));
        // getSavedIntent unwraps the Intent inside the full-screen PendingIntent, which is the
        // route the lock screen takes.
        Intent show = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(MainActivity.ACTION_SHOW_INCOMING, show.getAction());
        // A second MainActivity is built from that intent, standing for the lock-screen launch,
        // while the test's own activity stays up.
        MainActivity fromLockScreen = Robolectric.buildActivity(MainActivity.class, show).setup().get();
        assertEquals(View.VISIBLE, fromLockScreen.findViewById(R.id.incomingPanel).getVisibility());
        // The first notification action must be Answer; its intent is delivered to the test's
        // activity through newIntent, not to the second one.
        Intent answer = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals("Answer", n.actions[0].title.toString());
        controller.newIntent(answer);
        waitFor("answered", () -> text(R.id.txtCallState).equals("StreamsRunning"));
        assertNull(shadowOf(nm).getNotification(SipForegroundService.INCOMING_ID));
        assertExits(caller);
    }

    /**
     * The Telecom shadow is swapped for PermittingTelecom in this test only.
     */
    @Test @Config(shadows = PermittingTelecom.class)
    public void telecomConnectionAnswersAndDisconnects() throws Exception {
        Process caller = call("UDP", 1000);
        TelecomManager tm = app.getSystemService(TelecomManager.class);
        // allowIncomingCall turns the last reported incoming call into a Connection, which must be
        // the app's SipTelecomConnection.
        Connection connection = shadowOf(tm).allowIncomingCall(shadowOf(tm).getLastIncomingCall());
        assertTrue(connection instanceof SipTelecomConnection);
        assertEquals("2002", connection.getCallerDisplayName());
        // A self-managed call shows its own incoming UI; here that UI is the incoming
        // notification.
        connection.onShowIncomingCallUi();
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(SipForegroundService.INCOMING_ID));
        connection.onAnswer();
        waitFor("active", () -> connection.getState() == Connection.STATE_ACTIVE);
        assertExits(caller);
        waitFor("disconnected", () -> connection.getState() == Connection.STATE_DISCONNECTED);

        // A second call, registered afresh, checks the reject path: onReject must send 603 Decline
        // and leave the connection disconnected.
        caller = call("UDP", 0);
        Connection second = shadowOf(tm).allowIncomingCall(shadowOf(tm).getLastIncomingCall());
        second.onReject();
        waitFor("603 at sipp", () -> messages("uac_rr").contains("SIP/2.0 603 Decline"));
        caller.destroy();
        assertEquals(Connection.STATE_DISCONNECTED, second.getState());
    }

    @Test public void backgroundCallingRunsTheService() throws Exception {
        // The settings are an empty password, kamailio's port 5060, TCP, and background calling
        // on.
        saveSettings("", 5060, "TCP", true);
        // Robolectric only records startService, so the test takes the queued intent and builds
        // the service from it, with start flags 0 and start id 1.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("in.jalnedex.dialer.START_BACKGROUND", start.getAction());
        ServiceController<SipBackgroundService> service = Robolectric.buildService(SipBackgroundService.class, start).create().startCommand(0, 1);
        assertTrue(SipBackgroundService.isRunning());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        waitFor("registration", () -> text(R.id.txtRegistration).startsWith("Registered"));
        click(R.id.navSettings);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The status line in Settings reflects both the saved setting and whether the service is
        // running.
        assertEquals("Background SIP service: ON • running now", ((android.widget.TextView) dialog.findViewById(R.id.txtBackgroundStatus)).getText().toString());
        ((CheckBox) dialog.findViewById(R.id.setBackgroundCalling)).setChecked(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Saving with the box unchecked must ask for the service to stop. The test checks that
        // stop request, then destroys the service itself, after which isRunning must read false.
        assertEquals(SipBackgroundService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(SipBackgroundService.isRunning());
    }
}
