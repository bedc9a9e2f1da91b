package in.jalnedex.dialer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Runs the app under Robolectric against kamailio and sipp on 127.0.0.1. */
public abstract class SipTestSupport {
    /**
     * The shared temp folder holds kamailio's runtime files (its control socket, pid file and
     * log), copies of the sipp scenarios, and each sipp run's .msg and .out files.
     */
    static Path dir;
    private static Process kamailio;

    /**
     * Set again in launch before each test.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass public static void startKamailio() throws Exception {
        dir = Files.createTempDirectory("jalnedex-sip");
        // An outside trust store is kept as is. socat then looks for the certificate and key files
        // in that store's folder.
        if (System.getProperty("javax.net.ssl.trustStore") == null) trustTlsServer();
        // -DD and -E keep kamailio in the foreground and logging to its output, which goes to
        // kamailio.log. -Y puts its runtime files, including the kamailio_ctl socket that launch
        // uses, in dir.
        kamailio = new ProcessBuilder("kamailio", "-f", "/etc/kamailio/kamailio.cfg", "-l", "udp:127.0.0.1:5060", "-l", "tcp:127.0.0.1:5060",
                "-DD", "-E", "-n", "2", "-N", "2", "-m", "64", "-M", "8", "-Y", dir.toString(), "-P", dir + "/kamailio.pid")
                .redirectErrorStream(true).redirectOutput(dir.resolve("kamailio.log").toFile()).start();
        // Only the TCP listener is probed; UDP is assumed to be up at the same moment.
        awaitPort(5060, "kamailio");
    }

    private static void awaitPort(int port, String server) throws InterruptedException {
        // At most 100 attempts 50 ms apart, about five seconds plus connect time, before the start
        // is reported as failed.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) { return; } catch (Exception e) { Thread.sleep(50); }
        }
        throw new AssertionError(server + " did not start");
    }

    /**
     * Makes two self-signed certificates for 127.0.0.1 in a new folder; the JVM trusts "trusted", as a phone
     * trusts its provider's. Runs before the first TLS use, which fixes the JVM's default SSL context.
     */
    private static void trustTlsServer() throws Exception {
        Path tls = Files.createTempDirectory("jalnedex-tls");
        for (String name : new String[]{"trusted", "untrusted"}) {
            // Each certificate is a self-signed 2048-bit RSA key with no passphrase, valid for one
            // day, whose subjectAltName IP entry matches 127.0.0.1.
            run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-subj", "/CN=127.0.0.1",
                    "-addext", "subjectAltName=IP:127.0.0.1", "-keyout", tls + "/" + name + ".key", "-out", tls + "/" + name + ".crt");
        }
        // Only the trusted certificate goes into the PKCS12 store, which is what makes the
        // untrusted socat front fail.
        run("keytool", "-importcert", "-noprompt", "-file", tls + "/trusted.crt", "-keystore", tls + "/trust.p12", "-storepass", "changeit");
        System.setProperty("javax.net.ssl.trustStore", tls + "/trust.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /** socat ends TLS on the port with the named certificate and hands each connection on to kamailio's TCP port. */
    static Process socat(int port, String certificate) throws Exception {
        // The certificate files are looked up next to the trust store file.
        Path tls = Path.of(System.getProperty("javax.net.ssl.trustStore")).getParent();
        // fork serves each connection in its own child, and verify=0 asks no client certificate.
        // Decrypted traffic goes to kamailio over plain TCP.
        Process p = new ProcessBuilder("socat", "openssl-listen:" + port + ",bind=127.0.0.1,reuseaddr,fork,verify=0,cert=" + tls + "/" + certificate
                + ".crt,key=" + tls + "/" + certificate + ".key", "tcp:127.0.0.1:5060").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        awaitPort(port, "socat");
        return p;
    }

    @AfterClass public static void stopKamailio() throws Exception {
        kamailio.destroy();
        // Waits up to five seconds for kamailio to exit after the kill request.
        kamailio.waitFor(5, TimeUnit.SECONDS);
    }

    @Before public void launch() throws Exception {
        // Removes any contacts left from an earlier test, so calls to 1001 or 2002 cannot reach an
        // old binding.
        for (String user : new String[]{"1001", "2002"}) run("kamcmd", "-s", "unix:" + dir + "/kamailio_ctl", "ul.rm", "location", "s:" + user);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        // Every media source reports a 2000 ms length and no preparation delay, so the ringtone
        // player can prepare and play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // setup() takes the activity through create, start and resume, and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After public void shutDown() {
        NativeSipEngine engine = NativeSipEngine.get(app);
        engine.stopIncomingRinging();
        if (engine.getCore() != null) engine.getCore().stop();
        // Clearing the static instance makes the next NativeSipEngine.get build a new engine,
        // rather than reuse one tied to this test's core.
        ReflectionHelpers.setStaticField(NativeSipEngine.class, "instance", null);
        // The theme toggle may have changed the night mode, which would otherwise carry over into
        // the next activity.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * Runs every task queued on the main looper without moving its clock forward.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 20 s. The idle before each check runs the callbacks that SIP
        // threads post to the main thread, and a timeout reports the engine's diagnostics.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("timed out waiting for " + what + "\n" + NativeSipEngine.get(org.robolectric.RuntimeEnvironment.getApplication()).getDiagnostics());
    }

    <T extends View> T view(int id) { return activity.findViewById(id); }
    String text(int id) { return ((TextView) view(id)).getText().toString(); }
    /**
     * The idle after the click lets its effects show before the caller reads the screen.
     */
    void click(int id) { view(id).performClick(); idle(); }

    /** Fills the Settings dialog as a user does and taps Save & Register. */
    void saveSettings(String password, int port, String transport, boolean background) {
        click(R.id.navSettings);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.setExtension)).setText("1001");
        ((EditText) dialog.findViewById(R.id.setAuthUser)).setText("");
        ((EditText) dialog.findViewById(R.id.setPassword)).setText(password);
        ((EditText) dialog.findViewById(R.id.setDomain)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.setHost)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.setPort)).setText(String.valueOf(port));
        ((Spinner) dialog.findViewById(R.id.setTransport)).setSelection(Arrays.asList("TCP", "UDP", "TLS").indexOf(transport));
        ((CheckBox) dialog.findViewById(R.id.setBackgroundCalling)).setChecked(background);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog close and the new registration start before the caller waits on
        // it.
        idle();
    }

    void register(String transport) throws InterruptedException {
        // Registers with kamailio itself, with no password and background calling off, and returns
        // only once the screen shows Registered.
        saveSettings("", 5060, transport, false);
        waitFor("registration", () -> text(R.id.txtRegistration).startsWith("Registered"));
    }

    void dial(String digits) {
        // Each character names a key id, so "2002" taps key2, key0, key0, key2; a character
        // without a matching key gets id 0.
        for (char c : digits.toCharArray()) click(activity.getResources().getIdentifier("key" + c, "id", activity.getPackageName()));
    }

    /** Starts sipp with a scenario from the test data ("-oocsf", scenario for the calls it answers); its messages go to dir/name.msg. */
    static Process sipp(String name, String... args) throws Exception {
        // timeout kills sipp after 40 s, so a stuck scenario cannot outlive the test. -trace_msg
        // with -message_file writes every SIP message to dir/name.msg, and -sf must be followed by
        // the scenario, which is why name is the first word.
        List<String> cmd = new ArrayList<>(Arrays.asList("timeout", "40", "sipp", "-nostdin", "-i", "127.0.0.1", "-trace_msg", "-message_file", dir + "/" + name + ".msg", "-sf"));
        List<String> words = new ArrayList<>(List.of(name));
        words.addAll(Arrays.asList(args));
        for (String arg : words) {
            // Any word that names a /sipp resource, such as the scenario after -oocsf, is copied
            // into dir and replaced by its path; other words such as "5070" pass through
            // unchanged.
            InputStream scenario = SipTestSupport.class.getResourceAsStream("/sipp/" + arg + ".xml");
            if (scenario != null) Files.copy(scenario, dir.resolve(arg + ".xml"), StandardCopyOption.REPLACE_EXISTING);
            cmd.add(scenario != null ? dir + "/" + arg + ".xml" : arg);
        }
        // The old log is deleted so messages() sees only this run's traffic.
        Files.deleteIfExists(dir.resolve(name + ".msg"));
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve(name + ".out").toFile()).start();
    }

    static String messages(String name) {
        try {
            // ISO-8859-1 maps each byte to one character, so any bytes in the log decode without
            // error.
            return new String(Files.readAllBytes(dir.resolve(name + ".msg")), StandardCharsets.ISO_8859_1);
        } catch (Exception notYet) {
            // Until sipp has written the file this returns an empty string, so a waitFor on it
            // keeps polling.
            return "";
        }
    }

    static void run(String... cmd) throws Exception {
        // Waits up to 10 s and does not check the exit code.
        new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor(10, TimeUnit.SECONDS);
    }

    static void assertExits(Process p) throws Exception {
        // 30 s is under the 40 s timeout given to sipp, so a stuck run shows up as not finished. A
        // run that timeout kills exits non-zero and fails the second check.
        assertTrue("sipp did not finish", p.waitFor(30, TimeUnit.SECONDS));
        assertTrue("sipp failed", p.exitValue() == 0);
    }
}
