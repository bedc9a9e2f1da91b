/*
 * Shows the shared SIP engine's diagnostic text in a scrollable, selectable monospace view, and
 * lets the user refresh, copy, share or clear it. The activity registers as an engine listener in
 * onCreate and unregisters in onDestroy. Registration, call-state and incoming-call callbacks each
 * re-read the whole report on the UI thread. Every button action is first recorded as a UI event
 * on the engine, so the report also logs how it was used. buildUi must run before the first
 * refresh, because refresh writes into the report view that buildUi creates.
 */
package in.jalnedex.dialer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class DiagnosisActivity extends AppCompatActivity implements NativeSipEngine.Listener {
    private NativeSipEngine engine;
    private TextView report;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = NativeSipEngine.get(this); engine.addListener(this);
        engine.recordUiEvent("DIAGNOSIS ACTIVITY onCreate");
        buildUi(); refresh();
    }
    @Override protected void onDestroy() {
        // The null check covers an onCreate that never reached the engine assignment. Removing the
        // listener pairs with addListener, so the engine stops calling back into a destroyed
        // activity.
        if (engine != null) { engine.recordUiEvent("DIAGNOSIS ACTIVITY onDestroy"); engine.removeListener(this); }
        super.onDestroy();
    }
    /**
     * Callback arguments are ignored and the full report is fetched again. runOnUiThread is needed
     * because the callbacks may arrive off the main thread, and refresh touches a view.
     */
    @Override public void onRegistration(String s, boolean b) { runOnUiThread(this::refresh); }
    @Override public void onCallState(String s, boolean a, boolean i) { runOnUiThread(this::refresh); }
    @Override public void onIncomingCall(String r) { runOnUiThread(this::refresh); }
    /**
     * Engine log lines are not shown live; the report changes only on the three events above or on
     * a button press.
     */
    @Override public void onEngineLog(String l) { }
    /**
     * Converts dp to pixels with the screen density and rounds. At density 2.75, dp(12) gives 33
     * and dp(44) gives 121.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private Button button(String t) { Button b = new Button(this); b.setText(t); b.setAllCaps(false); b.setTextSize(13); b.setMinHeight(dp(44)); return b; }
    private void buildUi() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(12), dp(12), dp(12), dp(12));
        TextView title = new TextView(this); title.setText("JalneDex Full Diagnosis"); title.setTextSize(20); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView hint = new TextView(this); hint.setText("Make one failed call, then return here. The record includes the complete UI → engine → core.invite() path and post-call snapshots. Passwords are never recorded."); hint.setTextSize(12); hint.setPadding(0,dp(4),0,dp(8));
        root.addView(hint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout controls = new LinearLayout(this); controls.setOrientation(LinearLayout.HORIZONTAL); controls.setGravity(android.view.Gravity.CENTER_VERTICAL);
        Button refresh = button("Refresh"); Button copy = button("Copy Full"); Button share = button("Share Full"); Button clear = button("Clear");
        // Zero width with weight 1 splits the row into four equal-width buttons.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); controls.addView(refresh,bp); controls.addView(copy,bp); controls.addView(share,bp); controls.addView(clear,bp);
        root.addView(controls, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        report = new TextView(this); report.setTextSize(11); report.setTextIsSelectable(true); report.setTypeface(Typeface.MONOSPACE); report.setPadding(0,dp(8),0,dp(20));
        // Zero height with weight 1 lets the scroll view take all the vertical space left below
        // the title, hint and buttons.
        ScrollView sv = new ScrollView(this); sv.addView(report, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        // The event is recorded before re-reading, so the refreshed report already includes this
        // Refresh entry.
        refresh.setOnClickListener(v -> { engine.recordUiEvent("DIAGNOSIS Refresh"); refresh(); });
        copy.setOnClickListener(v -> copyFull()); share.setOnClickListener(v -> shareFull()); clear.setOnClickListener(v -> confirmClear());
    }
    private void refresh() { report.setText(engine.getDiagnostics()); }
    /**
     * The Copy event is recorded before the text is fetched, so the copied text includes it. The
     * final refresh makes the screen match what was copied.
     */
    private void copyFull() { engine.recordUiEvent("DIAGNOSIS Copy Full"); String text = engine.getDiagnostics(); ClipboardManager cm=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE); cm.setPrimaryClip(ClipData.newPlainText("JalneDex full diagnosis", text)); Toast.makeText(this,"Full diagnosis copied",Toast.LENGTH_SHORT).show(); refresh(); }
    /**
     * There is no refresh here, so the recorded Share event appears on screen only at the next
     * refresh.
     */
    private void shareFull() { engine.recordUiEvent("DIAGNOSIS Share Full"); String text = engine.getDiagnostics(); Intent send = new Intent(Intent.ACTION_SEND); send.setType("text/plain"); send.putExtra(Intent.EXTRA_SUBJECT, "JalneDex Native v7.1.1 diagnosis"); send.putExtra(Intent.EXTRA_TEXT, text); startActivity(Intent.createChooser(send,"Share JalneDex diagnosis")); }
    /**
     * Records are deleted only after the user confirms. Cancel has a null listener and just
     * dismisses the dialog.
     */
    private void confirmClear() { new AlertDialog.Builder(this).setTitle("Clear diagnostic records?").setMessage("This deletes the persistent JalneDex diagnosis log on this device.").setNegativeButton("Cancel",null).setPositiveButton("Clear",(d,w)->{ engine.clearDiagnostics(); refresh(); Toast.makeText(this,"Diagnostic records cleared",Toast.LENGTH_SHORT).show(); }).show(); }
}
