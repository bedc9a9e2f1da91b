/*
 * Tests registration and outgoing calls against the local kamailio, with sipp playing registrar or
 * callee. The cases are registration over TCP, UDP and TLS, digest authentication, an unreachable
 * server, an answered call with its in-call controls, a cancel before the answer, and refused
 * calls. Each test drives the UI through SipTestSupport, then checks screen text, engine and
 * AudioManager state, sipp's message log and the newest call-history entry.
 */
package in.jalnedex.dialer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;

/** Registration and outgoing calls against kamailio, with sipp as the far end. */
@RunWith(RobolectricTestRunner.class)
public class SipCallTest extends SipTestSupport {
    @Test public void registersOverTcpThenUdp() throws Exception {
        // Registering over TCP and then over UDP in one app run checks that a change of transport
        // registers again.
        register("TCP");
        assertEquals("Registered and ready to call.", text(R.id.txtSubStatus));
        register("UDP");
        assertTrue(text(R.id.txtRegistrationCard).startsWith("Registered"));
    }

    @Test public void registersOverTlsOnlyWithATrustedCertificate() throws Exception {
        // Two socat fronts forward to kamailio: 5061 with the certificate the JVM trusts, and 5062
        // with the one it does not. Only 5061 may register.
        Process trusted = socat(5061, "trusted"), untrusted = socat(5062, "untrusted");
        try {
            saveSettings("", 5061, "TLS", false);
            waitFor("registration", () -> text(R.id.txtRegistration).startsWith("Registered"));
            assertTrue(text(R.id.txtAccountMeta).startsWith("TLS"));
            saveSettings("", 5062, "TLS", false);
            waitFor("refusal", () -> text(R.id.txtRegistration).startsWith("Registration failed: "));
        } finally {
            trusted.destroy();
            untrusted.destroy();
        }
    }

    @Test public void digestChallengeRegistersWithTheRightPasswordOnly() throws Exception {
        // sipp acts as a registrar on 5070 that challenges the REGISTER, with the password it
        // expects passed in as the scenario variable pw.
        Process registrar = sipp("registrar_auth", "-p", "5070", "-m", "1", "-set", "pw", "secret");
        saveSettings("secret", 5070, "UDP", false);
        waitFor("registration", () -> text(R.id.txtRegistration).startsWith("Registered"));
        assertExits(registrar);
        // A second registrar on 5071 is needed because the first sipp stops after one exchange (-m
        // 1).
        registrar = sipp("registrar_auth", "-p", "5071", "-m", "1", "-set", "pw", "secret");
        saveSettings("wrong", 5071, "UDP", false);
        waitFor("refusal", () -> text(R.id.txtRegistration).equals("Registration failed: 403 Forbidden"));
        assertEquals("Waiting for SIP registration…", text(R.id.txtSubStatus));
        // Waits for this registrar to end without checking its exit code.
        registrar.waitFor();
    }

    @Test public void unreachableServerFailsAndNoCallStarts() throws Exception {
        int port;
        // Binding port 0 takes a free port and closing it frees the port again, so nothing is
        // listening there and TCP connects are refused.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        saveSettings("", port, "TCP", false);
        waitFor("failure", () -> text(R.id.txtRegistration).startsWith("Registration failed: Cannot reach 127.0.0.1:" + port));
        ((EditText) view(R.id.editNumber)).setText("2002");
        // A call attempted with no registration is stopped in the app, and the call state stays
        // Ready.
        click(R.id.btnCall);
        assertTrue(text(R.id.txtSubStatus).startsWith("Call not started: not registered"));
        assertEquals("Ready", text(R.id.txtCallState));
    }

    @Test public void outgoingCallWithControls() throws Exception {
        // sipp registers no account of its own here. It answers as 2002 on port 5070 with media on
        // 6100, and the scenario named after -oocsf serves the calls it receives.
        Process peer = sipp("uas2002", "-oocsf", "uas2002_call", "-p", "5070", "-mp", "6100", "-m", "1", "127.0.0.1:5060");
        register("TCP");
        Thread.sleep(500);
        dial("2002");
        click(R.id.btnCall);
        waitFor("connected", () -> text(R.id.txtCallState).equals("StreamsRunning"));
        assertEquals("End Call", view(R.id.btnCall).getContentDescription());
        click(R.id.btnMute);
        assertTrue(text(R.id.btnMute).contains("MUTED"));
        assertFalse(NativeSipEngine.get(app).getCore().isMicEnabled());
        click(R.id.btnMute);
        // "MUTED" contains "MUTE", so the unmuted label is checked as containing MUTE but not
        // MUTED.
        assertTrue(text(R.id.btnMute).contains("MUTE") && !text(R.id.btnMute).contains("MUTED"));
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The speaker check compares against the state before the tap, so it does not depend on
        // the device's default.
        boolean speaker = audio.isSpeakerphoneOn();
        click(R.id.btnSpeaker);
        assertNotEquals(speaker, audio.isSpeakerphoneOn());
        assertEquals(audio.isSpeakerphoneOn(), text(R.id.btnSpeaker).contains("SPEAKER"));
        // During a call a keypad digit goes out as SIP INFO (Signal=5 at sipp) and is not added to
        // the dialled number.
        click(R.id.key5);
        waitFor("INFO at sipp", () -> messages("uas2002").contains("Signal=5"));
        assertEquals("2002", text(R.id.editNumber));
        click(R.id.btnThemeToggle);
        // The theme change is refused during the call, and the saved theme stays light.
        assertEquals("Change theme after the current call ends", ShadowToast.getTextOfLatestToast());
        assertFalse(ThemePreferences.isDark(app));
        // The wait and the idle give the quality line time to show codec and RTP figures, expected
        // as "TCP • PCMU\n…RTP • EXCELLENT".
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String meta = text(R.id.txtAccountMeta);
        assertTrue(meta, meta.startsWith("TCP • PCMU\n") && meta.endsWith("RTP • EXCELLENT"));
        // Tapping the call button again ends the active call.
        click(R.id.btnCall);
        assertExits(peer);
        waitFor("end", () -> text(R.id.txtCallState).startsWith("End"));
        CallHistoryStore.Item last = CallHistoryStore.load(app).get(0);
        assertEquals("sip:2002@127.0.0.1", last.remote);
        assertEquals("Answered", last.outcome);
        assertFalse(last.incoming);
        // The call has been up for more than 1.2 s by now, so its recorded duration must be at
        // least one second.
        assertTrue(last.durationSec >= 1);
    }

    @Test public void callAgainBeforeTheAnswerCancels() throws Exception {
        Process peer = sipp("uas2002", "-oocsf", "uas2002_ring", "-p", "5070", "-m", "1", "127.0.0.1:5060");
        register("TCP");
        Thread.sleep(500);
        dial("2002");
        click(R.id.btnCall);
        waitFor("ringing", () -> text(R.id.txtCallState).equals("OutgoingRinging"));
        // A second tap while the call is still ringing must cancel it, not hang it up, and the
        // history records Cancelled.
        click(R.id.btnCall);
        waitFor("cancelled", () -> text(R.id.txtCallState).equals("End: Call cancelled"));
        assertExits(peer);
        assertEquals("Cancelled", CallHistoryStore.load(app).get(0).outcome);
    }

    @Test public void callErrorsAreShown() throws Exception {
        register("UDP");
        // With an empty number the app only shows a toast and starts no call.
        click(R.id.btnCall);
        assertEquals("Enter a number", ShadowToast.getTextOfLatestToast());
        dial("3003");
        click(R.id.btnCall);
        // The test expects the proxy to refuse 3003 with Not Found, which the app shows as "Error:
        // Not Found" and records as Failed.
        waitFor("refusal", () -> text(R.id.txtCallState).equals("Error: Not Found"));
        assertEquals("Call", view(R.id.btnCall).getContentDescription());
        assertEquals("Failed", CallHistoryStore.load(app).get(0).outcome);
    }
}
