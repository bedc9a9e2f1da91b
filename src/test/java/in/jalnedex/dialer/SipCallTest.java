package in.jalnedex.dialer;

import static org.junit.Assert.*;

import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SipCallTest extends SipTestSupport {
    @Test public void registersOverTcpThenUdp() throws Exception {
        register("TCP");
        assertEquals("Registered and ready to call.", text(R.id.txtSubStatus));
        register("UDP");
        assertTrue(text(R.id.txtRegistrationCard).startsWith("Registered"));
    }

    @Test public void outgoingCallWithControls() throws Exception {
        Process peer = sipp("uas2002", "-p", "5070", "-mp", "6100", "-m", "1", "127.0.0.1:5060");
        register("TCP");
        Thread.sleep(500);
        dial("2002");
        click(R.id.btnCall);
        waitFor("connected", () -> text(R.id.txtCallState).equals("StreamsRunning"));
        assertEquals("End Call", view(R.id.btnCall).getContentDescription());
        click(R.id.btnMute);
        assertTrue(text(R.id.btnMute).contains("MUTED"));
        AudioManager audio = app.getSystemService(AudioManager.class);
        boolean before = audio.isSpeakerphoneOn();
        click(R.id.btnSpeaker);
        assertNotEquals(before, audio.isSpeakerphoneOn());
        click(R.id.key5);
        waitFor("INFO at sipp", () -> { try { return messages("uas2002").contains("Signal=5"); } catch (Exception e) { return false; } });
        click(R.id.btnThemeToggle);
        assertEquals("Change theme after the current call ends", ShadowToast.getTextOfLatestToast());
        Thread.sleep(1500);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        System.out.println("META " + text(R.id.txtAccountMeta));
        click(R.id.btnCall);
        assertExits(peer);
        waitFor("ended", () -> text(R.id.txtCallState).startsWith("End"));
        System.out.println("HIST " + CallHistoryStore.load(app).get(0).outcome);
    }
}
