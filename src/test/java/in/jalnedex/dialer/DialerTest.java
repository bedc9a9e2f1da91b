/*
 * Robolectric tests that drive MainActivity and its history and diagnosis screens through their
 * views. They check what ends up in the engine's saved config, the call history store, the dial
 * preview, the diagnosis log and the theme preference. Helpers such as click, text, view, dial,
 * idle and saveSettings, and the app, activity and controller fields, come from SipTestSupport.
 */
package in.jalnedex.dialer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The dialer's local jobs, driven from MainActivity's views. */
@RunWith(RobolectricTestRunner.class)
public class DialerTest extends SipTestSupport {
    /**
     * With no saved account, the header shows only the separator @. The test advances the main
     * looper 350 ms before expecting the settings dialog, so the dialog is opened on a delay
     * rather than at once.
     */
    @Test public void startWithoutAccountOpensSettings() {
        assertEquals("@", text(R.id.txtAccount));
        assertEquals("Waiting for SIP registration…", text(R.id.txtSubStatus));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.setExtension));
    }

    @Test public void settingsSaveStoresTheAccount() {
        saveSettings("pw", 0, "UDP", false);
        click(R.id.navSettings);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.setPort)).setText("abc");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // getConfig returns the engine's in-memory config, which saveAndRegister replaces before
        // writing prefs.
        SipConfig saved = NativeSipEngine.get(app).getConfig();
        assertEquals("1001", saved.authUser);
        assertEquals(5090, saved.port);
        assertEquals("1001@127.0.0.1", text(R.id.txtAccount));
        click(R.id.navSettings);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("5090", ((EditText) dialog.findViewById(R.id.setPort)).getText().toString());
        assertEquals("UDP", ((android.widget.Spinner) dialog.findViewById(R.id.setTransport)).getSelectedItem());
        // The ringtone test button must start the player with no call ringing, which the ringer
        // diagnostics show as playing=true.
        dialog.findViewById(R.id.btnTestRingtone).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ringtone test started."));
        assertTrue(NativeSipEngine.get(app).getIncomingRingtoneDiagnostics().contains("playing=true"));
        // Battery settings must open the platform's application details screen.
        dialog.findViewById(R.id.btnBatterySettings).performClick();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test public void dialPadEditsTheNumberAndPreview() {
        // Long-pressing 0 appends +. The preview wraps a bare number as sip:number@domain, keeps a
        // sip: prefix as typed in any case, and only adds sip: when an @ is present, the same rule
        // NativeSipEngine.call uses.
        dial("12");
        view(R.id.key0).performLongClick();
        assertEquals("12+", text(R.id.editNumber));
        assertEquals("sip:12+@sip.provider.example", text(R.id.txtSipUri));
        click(R.id.btnBackspace);
        assertEquals("12", text(R.id.editNumber));
        // A long press on backspace clears the whole number.
        view(R.id.btnBackspace).performLongClick();
        assertEquals("", text(R.id.editNumber));
        EditText number = view(R.id.editNumber);
        number.setText("SIP:bob@example.org");
        assertEquals("SIP:bob@example.org", text(R.id.txtSipUri));
        number.setText("bob@example.org");
        assertEquals("sip:bob@example.org", text(R.id.txtSipUri));
    }

    @Test public void contactPickFillsTheCleanedNumber() {
        // A fake contacts provider answers every query with one name-and-number row, so the pick
        // result resolves without real contacts.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
                MatrixCursor c = new MatrixCursor(projection);
                c.addRow(new Object[]{"Ann", "+1 (555) 010-2000"});
                return c;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        click(R.id.navContacts);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The returned data URI names row 7; the fake provider ignores it and returns its single
        // row.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7")));
        idle();
        // Spaces, parentheses and dashes are stripped and the leading + is kept: +1 (555) 010-2000
        // becomes +15550102000.
        assertEquals("+15550102000", text(R.id.editNumber));
        assertEquals("Ann selected.", text(R.id.txtSubStatus));
    }

    @Test public void historyListsPicksAndClears() {
        // Added oldest first, so 2002 is at index 0 when the list is shown newest first.
        CallHistoryStore.add(app, new CallHistoryStore.Item("sip:1001@127.0.0.1", true, "Missed", 0, 0));
        CallHistoryStore.add(app, new CallHistoryStore.Item("sip:2002@127.0.0.1", false, "Answered", 0, 125));
        click(R.id.navHistory);
        Intent open = shadowOf(activity).getNextStartedActivity();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, open).setup().get();
        ListView list = history.findViewById(R.id.historyList);
        View first = list.getAdapter().getView(0, null, list);
        // Row 0 is the outgoing 2002 call: arrow ↗, the extension only, and 125 seconds shown as
        // 02:05 at the end of the meta text.
        assertEquals("↗", ((TextView) first.findViewById(R.id.historyDirection)).getText().toString());
        assertEquals("2002", ((TextView) first.findViewById(R.id.historyRemote)).getText().toString());
        String meta = ((TextView) first.findViewById(R.id.historyMeta)).getText().toString();
        assertTrue(meta, meta.startsWith("Outgoing · Answered · ") && meta.endsWith(" · 02:05"));
        // Tapping row 1, the missed 1001 call, finishes history with a result that puts 1001 in
        // the dial field once it is delivered back to MainActivity.
        shadowOf(list).performItemClick(1);
        assertTrue(history.isFinishing());
        shadowOf(activity).receiveResult(open, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        idle();
        assertEquals("1001", text(R.id.editNumber));

        // A second history screen, opened without an intent, checks clearing: after confirming,
        // the store is empty and the empty label replaces the list.
        history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        history.findViewById(R.id.historyClear).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(CallHistoryStore.load(app).isEmpty());
        assertEquals(View.VISIBLE, history.findViewById(R.id.historyEmpty).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.historyList).getVisibility());
        history.findViewById(R.id.historyBack).performClick();
        assertTrue(history.isFinishing());
    }

    @Test public void diagnosisShowsCopiesSharesAndClears() {
        // Saving the password s3cret lets the test check that the report never contains it.
        saveSettings("s3cret", 0, "TCP", false);
        // Stopping and starting the activity must leave the engine's enterBackground and
        // enterForeground lines in the log.
        controller.stop();
        controller.start();
        // Tapping the registration line must open DiagnosisActivity and log a UI event first.
        click(R.id.txtRegistration);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(DiagnosisActivity.class.getName(), open.getComponent().getClassName());
        DiagnosisActivity diagnosis = Robolectric.buildActivity(DiagnosisActivity.class, open).setup().get();
        String report = reportOf(diagnosis);
        assertTrue(report.contains("UI DIAGNOSIS OPEN requested from MainActivity"));
        assertTrue(report.contains("ENGINE enterBackground") && report.contains("ENGINE enterForeground"));
        assertFalse(report.contains("s3cret"));
        // Each button logs its own UI event before acting, so Refresh and Copy Full appear in the
        // report and in the clipboard text.
        button(diagnosis, "Refresh").performClick();
        assertTrue(reportOf(diagnosis).contains("UI DIAGNOSIS Refresh"));
        button(diagnosis, "Copy Full").performClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("UI DIAGNOSIS Copy Full"));
        button(diagnosis, "Share Full").performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(diagnosis).getNextStartedActivity().getAction());
        // Once confirmed, Clear empties the log file, so the Refresh entry is missing from the
        // rebuilt report.
        button(diagnosis, "Clear").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(reportOf(diagnosis).contains("UI DIAGNOSIS Refresh"));
    }

    @Test public void themeToggleFlipsAndHoldsAfterRestart() {
        // The toggle stores dark mode. A new MainActivity under follow-system mode must still
        // start in night mode with the sun icon, so the stored preference wins over the global
        // mode at startup.
        click(R.id.btnThemeToggle);
        idle();
        assertTrue(ThemePreferences.isDark(app));
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Configuration.UI_MODE_NIGHT_YES, restarted.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertEquals("☀", ((TextView) restarted.findViewById(R.id.btnThemeToggle)).getText().toString());
    }

    /**
     * The report is the text of the first child of the first ScrollView found in the window.
     */
    private static String reportOf(Activity a) {
        return ((TextView) ((android.widget.ScrollView) findAll(a.getWindow().getDecorView(), android.widget.ScrollView.class)).getChildAt(0)).getText().toString();
    }

    /**
     * Depth-first search that returns the first view of the given type, or null.
     */
    private static View findAll(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View found = findAll(((android.view.ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * findViewsWithText matches contained text case-insensitively, so the first match wins when
     * labels overlap.
     */
    private static Button button(Activity a, String label) {
        java.util.ArrayList<View> out = new java.util.ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(out, label, View.FIND_VIEWS_WITH_TEXT);
        return (Button) out.get(0);
    }
}
