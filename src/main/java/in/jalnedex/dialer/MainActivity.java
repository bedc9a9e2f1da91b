/*
 * Runs the dialer screen. It binds the layout and sends keypad, call, mute, speaker and
 * slide-to-answer input to the shared NativeSipEngine. It redraws itself from the engine's
 * Listener callbacks for registration, call state and incoming calls, moving each update onto the
 * UI thread first. The engine is fetched and this activity is registered as its listener in
 * onCreate, and the listener is removed in onDestroy. onStart and onStop report foreground changes
 * to the engine and start or stop a status refresh that runs once per second. The fields
 * currentCallWasIncoming and lastIncomingRemote carry the call direction between callbacks and
 * decide whether the SIP URI preview is shown. The settings, contacts and history flows each write
 * their result back into the number field.
 */
package in.jalnedex.dialer;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements NativeSipEngine.Listener {
    /**
     * Intent action checked in both onCreate and onNewIntent. It turns on show-when-locked and
     * screen-on before the incoming UI is drawn, and handleIntentAction answers it by logging and
     * asking the engine for a fresh snapshot.
     */
    public static final String ACTION_SHOW_INCOMING = "in.jalnedex.dialer.SHOW_INCOMING";

    private EditText number;
    private TextView registration, account, subStatus, accountMeta, callState;
    private TextView callButton;
    private TextView muteButton;
    private TextView speakerButton;
    private TextView themeToggle;
    private View keypad, normalCallControls, incomingPanel;
    private TextView incomingCaller, slideAnswerText;
    private SeekBar slideAnswer;
    private TextView sipUriText;
    private View dialDisplayCard;
    private NativeSipEngine engine;
    private boolean speaker = true;
    /**
     * Extension of the current incoming caller. It is reset to empty when a call-state callback
     * reports a call that is neither active nor incoming.
     */
    private String lastIncomingRemote = "";
    /**
     * Set from the first incoming callback until the call ends. While it is set, the SIP URI
     * preview stays blank and hidden, so a caller's number copied into the dial field is never
     * shown as an outgoing target.
     */
    private boolean currentCallWasIncoming = false;

    private final Handler liveStatusHandler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself: each run refreshes the live status and posts itself again 1000 ms later.
     * The loop only ends when onStop or onDestroy removes it from the handler.
     */
    private final Runnable liveStatusTick = new Runnable() {
        @Override public void run() {
            refreshLiveStatus();
            liveStatusHandler.postDelayed(this, 1000);
        }
    };

    private TextView registrationCard;
    private View statusDot;
    private TextView micBadge;
    private View callGlow;
    private CallVisualizerView callSoundWave;
    private AnimatorSet callPulseAnimator;
    private ValueAnimator registeredColorAnimator;

    /**
     * Runs after every permission prompt, whether or not anything was granted. The SIP service or
     * engine is started either way, and only an explicit microphone denial shows a warning. If
     * RECORD_AUDIO was not part of this request, its entry is null, and Boolean.FALSE.equals(null)
     * is false, so no toast appears.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                startSipService();
                Boolean mic = result.get(Manifest.permission.RECORD_AUDIO);
                if (Boolean.FALSE.equals(mic)) Toast.makeText(this, "Microphone permission is required for SIP calls", Toast.LENGTH_LONG).show();
                updateMicBadge();
            });

    private final ActivityResultLauncher<Intent> contactPickerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // A cancelled pick or an empty result leaves the dial field unchanged.
                if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
                android.net.Uri uri = result.getData().getData();
                if (uri == null) return;
                String pickedName = "Contact";
                String pickedNumber = "";
                try (android.database.Cursor c = getContentResolver().query(
                        uri,
                        new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                        null, null, null)) {
                    // Only the first row of the picked phone entry is read. A column that is not
                    // found keeps its default, "Contact" for the name and empty for the number.
                    if (c != null && c.moveToFirst()) {
                        int nameIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                        int numIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        if (nameIdx >= 0) pickedName = c.getString(nameIdx);
                        if (numIdx >= 0) pickedNumber = c.getString(numIdx);
                    }
                } catch (Exception e) {
                    Toast.makeText(this, "Unable to read selected contact", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (pickedNumber != null) {
                    // Keeps only digits, plus, star and hash, so "+1 (555) 010-2000" becomes
                    // "+15550102000". An empty number still replaces the field with empty text.
                    String clean = pickedNumber.replaceAll("[^0-9+*#]", "");
                    number.setText(clean);
                    number.setSelection(number.length());
                    subStatus.setText((pickedName == null ? "Contact" : pickedName) + " selected.");
                }
            });

    private final ActivityResultLauncher<Intent> historyLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // HistoryActivity returns the chosen entry in the "number" extra. A missing or
                // blank value leaves the dial field as it is.
                if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
                String dial = result.getData().getStringExtra("number");
                if (dial != null && !dial.isBlank()) {
                    number.setText(dial);
                    number.setSelection(number.length());
                    subStatus.setText("History number selected.");
                }
            });

    @Override protected void onCreate(Bundle savedInstanceState) {
        // The stored theme is applied before the delegate is created, so no recreation follows.
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(ThemePreferences.isDark(this)
                ? androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES : androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        // Lock-screen flags are set before the content view when launched for an incoming call, so
        // the screen can appear over the keyguard.
        if (getIntent() != null && ACTION_SHOW_INCOMING.equals(getIntent().getAction())) enableIncomingLockScreen();
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_main);
        applySafeAreaInsets();
        // Views are bound and the keypad wired before the engine is attached, because the listener
        // methods and renderConfig write straight into those views.
        bindViews();
        wireKeypad();

        engine = NativeSipEngine.get(this);
        // From here on, engine callbacks reach this instance, and emitSnapshot asks the engine to
        // report its current state to it.
        engine.addListener(this);
        engine.recordUiEvent("ACTIVITY onCreate v7.4.2-telecom-stability-fix");
        engine.emitSnapshot(this);

        handleIntentAction(getIntent());
        renderConfig();
        requestPermissionsIfNeeded();
        updateMicBadge();

        // With no account configured, the settings dialog opens after a 350 ms delay posted on the
        // number field.
        if (!engine.getConfig().isConfigured()) number.postDelayed(this::showSettings, 350);
    }

    /**
     * setIntent swaps the stored intent so later getIntent calls see the newest action. The same
     * lock-screen and action handling as onCreate then runs for it.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); if (intent != null && ACTION_SHOW_INCOMING.equals(intent.getAction())) enableIncomingLockScreen(); handleIntentAction(intent); }

    /**
     * Does nothing until the engine is assigned. For the notification ANSWER action it answers
     * through the engine and then clears the action on this intent object, so the same object is
     * not taken as an answer request a second time.
     */
    private void handleIntentAction(Intent intent) {
        if (intent == null || engine == null) return;
        String action = intent.getAction();
        if ("in.jalnedex.dialer.ANSWER".equals(action)) {
            engine.recordUiEvent("ACTIVITY notification answer");
            engine.answer();
            intent.setAction(null);
        } else if (ACTION_SHOW_INCOMING.equals(action)) {
            engine.recordUiEvent("ACTIVITY full-screen incoming UI");
            engine.emitSnapshot(this);
        }
    }

    private void enableIncomingLockScreen() {
        // API 27 and later use the activity methods. Older releases fall back to window flags,
        // which also keep the screen on.
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true); }
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void disableIncomingLockScreen() {
        // Undoes enableIncomingLockScreen. onCallState calls it once a call is neither incoming
        // nor active.
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(false); setTurnScreenOn(false); }
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void applySafeAreaInsets() {
        View root = findViewById(R.id.rootLayout);
        // Pad the root by the system bars since the window draws edge to edge.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Returning the insets unconsumed lets child views still receive them.
            return insets;
        });
        // Asks for a new insets pass so the listener runs even if insets were already sent before
        // it was attached.
        ViewCompat.requestApplyInsets(root);
    }

    @Override protected void onStart() {
        super.onStart();
        // Removing the tick before posting it keeps a single loop, even if onStart runs twice
        // without onStop in between.
        liveStatusHandler.removeCallbacks(liveStatusTick);
        liveStatusHandler.post(liveStatusTick);
        if (engine != null) { engine.recordUiEvent("ACTIVITY onStart"); engine.enterForeground(); engine.emitSnapshot(this); }
    }

    @Override protected void onStop() {
        // The tick is stopped before the engine is told it is in the background, so no refresh
        // runs against a hidden screen.
        liveStatusHandler.removeCallbacks(liveStatusTick);
        if (engine != null) { engine.recordUiEvent("ACTIVITY onStop"); engine.enterBackground(); }
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Drops every pending post on the handler and detaches the listener so the engine stops
        // calling into this destroyed activity. It then cancels the animators, which still
        // reference views.
        liveStatusHandler.removeCallbacksAndMessages(null);
        if (engine != null) engine.removeListener(this);
        stopRegisteredAnimation();
        stopCallPulse();
        if (callSoundWave != null) callSoundWave.setCallActive(false);
        super.onDestroy();
    }

    /**
     * Looks up every view and attaches all handlers. The handlers that use the engine only run on
     * user input, which comes after onCreate has assigned it.
     */
    private void bindViews() {
        number = findViewById(R.id.editNumber);
        // Dialing uses the on-screen keypad; keep the soft keyboard hidden.
        number.setShowSoftInputOnFocus(false);
        registration = findViewById(R.id.txtRegistration);
        registrationCard = findViewById(R.id.txtRegistrationCard);
        statusDot = findViewById(R.id.statusDot);
        account = findViewById(R.id.txtAccount);
        accountMeta = findViewById(R.id.txtAccountMeta);
        callState = findViewById(R.id.txtCallState);
        subStatus = findViewById(R.id.txtSubStatus);
        sipUriText = findViewById(R.id.txtSipUri);
        dialDisplayCard = findViewById(R.id.dialDisplayCard);
        micBadge = findViewById(R.id.txtMicBadge);
        callButton = findViewById(R.id.btnCall);
        themeToggle = findViewById(R.id.btnThemeToggle);
        updateThemeToggleIcon();
        muteButton = findViewById(R.id.btnMute);
        speakerButton = findViewById(R.id.btnSpeaker);
        callGlow = findViewById(R.id.callGlow);
        callSoundWave = findViewById(R.id.callSoundWave);
        keypad = findViewById(R.id.keypad);
        normalCallControls = findViewById(R.id.normalCallControls);
        incomingPanel = findViewById(R.id.incomingPanel);
        incomingCaller = findViewById(R.id.txtIncomingCaller);
        slideAnswerText = findViewById(R.id.txtSlideAnswer);
        slideAnswer = findViewById(R.id.slideAnswer);
        // Every edit, including setText from callbacks, contact picks and history picks, rebuilds
        // the SIP URI preview.
        number.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { updateSipUriPreview(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        findViewById(R.id.navSettings).setOnClickListener(v -> showSettings());
        findViewById(R.id.navContacts).setOnClickListener(v -> openContacts());
        findViewById(R.id.navHistory).setOnClickListener(v -> historyLauncher.launch(new Intent(this, HistoryActivity.class)));
        findViewById(R.id.navDialpad).setOnClickListener(v -> number.requestFocus());
        themeToggle.setOnClickListener(v -> toggleTheme());
        // Tapping or long-pressing the registration text, or long-pressing the account text or
        // account card, opens the diagnosis screen.
        registration.setOnClickListener(v -> showDiagnostics());
        registration.setOnLongClickListener(v -> { showDiagnostics(); return true; });
        account.setOnLongClickListener(v -> { showDiagnostics(); return true; });
        findViewById(R.id.accountCard).setOnLongClickListener(v -> { showDiagnostics(); return true; });
        findViewById(R.id.btnBackspace).setOnClickListener(v -> backspace());
        // A long press on backspace clears the whole number; returning true stops the click from
        // also deleting a character.
        findViewById(R.id.btnBackspace).setOnLongClickListener(v -> { number.setText(""); return true; });
        callButton.setOnClickListener(v -> onCallPressed());
        muteButton.setOnClickListener(v -> {
            // The engine's toggleMute result is the new mute state, and it drives the selected
            // look and label.
            boolean muted = engine.toggleMute();
            muteButton.setSelected(muted);
            muteButton.setText(muted ? "🔇\nMUTED" : "🎙️\nMUTE");
        });
        // Both buttons stay dimmed until onCallState reports an active call that is not incoming,
        // which raises them to full opacity.
        muteButton.setAlpha(0.78f);
        speakerButton.setAlpha(0.78f);
        speakerButton.setSelected(false);
        speakerButton.setOnClickListener(v -> {
            // toggleSpeaker returns the new routing, which sets the label to speaker or earpiece.
            speaker = engine.toggleSpeaker();
            speakerButton.setSelected(speaker);
            speakerButton.setText(speaker ? "🔊\nSPEAKER" : "👂\nEARPIECE");
        });
        // Decline only acts while the engine reports an incoming call, and then hangs it up.
        findViewById(R.id.btnDecline).setOnClickListener(v -> { if (engine != null && engine.isIncoming()) { engine.recordUiEvent("INCOMING DECLINE button"); engine.hangup(); } });
        slideAnswer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                // Fades the hint as the thumb moves, using 1 - progress/110 with a floor of 0.18.
                // At progress 55 that gives 0.5; at 92 it gives about 0.16, so the floor applies.
                slideAnswerText.setAlpha(Math.max(0.18f, 1f - (progress / 110f)));
                // Reaching 92 answers. Resetting the progress to 0 fires a change with fromUser
                // false, which the check above ignores, so one drag cannot answer twice.
                if (progress >= 92 && engine != null && engine.isIncoming()) {
                    engine.recordUiEvent("INCOMING ANSWER slide progress=" + progress);
                    boolean ok = engine.answer();
                    seekBar.setProgress(0);
                    slideAnswerText.setAlpha(1f);
                    if (!ok) Toast.makeText(MainActivity.this, "Unable to answer", Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            // Letting go before 92 snaps the slider back to the start and restores the hint.
            @Override public void onStopTrackingTouch(SeekBar seekBar) { if (seekBar.getProgress() < 92) seekBar.setProgress(0); slideAnswerText.setAlpha(1f); }
        });
        // The pulse runs while idle. updateCallButtonAppearance stops it during outgoing or
        // connected calls and starts it again afterwards.
        startCallPulse();
    }

    /**
     * Cycles the registration texts and the status dot tint through a fixed colour list every 4200
     * ms, forever. The list ends on its first colour, so each restart continues without a jump. A
     * running animator is left alone, so repeated successful registration callbacks never stack
     * animators.
     */
    private void startRegisteredAnimation() {
        if (registration == null || registrationCard == null) return;
        if (registeredColorAnimator != null && registeredColorAnimator.isRunning()) return;
        int[] colors = new int[]{Color.parseColor("#168A61"), Color.parseColor("#00A7A7"), Color.parseColor("#3D73E8"), Color.parseColor("#8D5CE6"), Color.parseColor("#E07A35"), Color.parseColor("#168A61")};
        registeredColorAnimator = ValueAnimator.ofInt(colors);
        registeredColorAnimator.setEvaluator(new ArgbEvaluator());
        registeredColorAnimator.setDuration(4200);
        registeredColorAnimator.setRepeatCount(ValueAnimator.INFINITE);
        registeredColorAnimator.setRepeatMode(ValueAnimator.RESTART);
        registeredColorAnimator.setInterpolator(new LinearInterpolator());
        registeredColorAnimator.addUpdateListener(animation -> {
            int color = (int) animation.getAnimatedValue();
            registration.setTextColor(color);
            registrationCard.setTextColor(color);
            if (statusDot != null) ViewCompat.setBackgroundTintList(statusDot, ColorStateList.valueOf(color));
        });
        registeredColorAnimator.start();
    }

    private void stopRegisteredAnimation() {
        // Cancels and releases the animator, then restores the fixed green text colour and clears
        // the dot tint so its background drawable shows unchanged.
        if (registeredColorAnimator != null) { registeredColorAnimator.cancel(); registeredColorAnimator = null; }
        if (registration != null) registration.setTextColor(ContextCompat.getColor(this, R.color.jalnedex_green_dark));
        if (registrationCard != null) registrationCard.setTextColor(ContextCompat.getColor(this, R.color.jalnedex_green_dark));
        if (statusDot != null) ViewCompat.setBackgroundTintList(statusDot, null);
    }

    /**
     * Scales the glow between 0.96 and 1.10 and fades it between alpha 0.34 and 0.78. Each
     * animation reverses every 1050 ms without end. The running check keeps it to one animator set
     * at a time.
     */
    private void startCallPulse() {
        if (callGlow == null) return;
        if (callPulseAnimator != null && callPulseAnimator.isRunning()) return;
        callGlow.setVisibility(View.VISIBLE);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(callGlow, View.SCALE_X, 0.96f, 1.10f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(callGlow, View.SCALE_Y, 0.96f, 1.10f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(callGlow, View.ALPHA, 0.34f, 0.78f);
        for (ObjectAnimator animator : new ObjectAnimator[]{scaleX, scaleY, alpha}) {
            animator.setDuration(1050);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        callPulseAnimator = new AnimatorSet();
        callPulseAnimator.playTogether(scaleX, scaleY, alpha);
        callPulseAnimator.start();
    }

    private void stopCallPulse() {
        if (callPulseAnimator != null) { callPulseAnimator.cancel(); callPulseAnimator = null; }
        // Cancelling leaves the glow on whatever frame it stopped at, so it is reset to invisible
        // and unscaled.
        if (callGlow != null) { callGlow.setAlpha(0f); callGlow.setScaleX(1f); callGlow.setScaleY(1f); }
    }

    private void updateCallButtonAppearance(boolean active, boolean incoming) {
        // Only an active call that is not incoming counts as outgoing or connected. That state
        // shows the end icon, with 17 dp of top padding, which is 34 px at density 2.0. Idle and
        // ringing states show a bare button with the pulse.
        boolean connectedOrDialing = active && !incoming;
        callButton.setSelected(connectedOrDialing);
        if (connectedOrDialing) {
            callButton.setText("");
            callButton.setContentDescription("End Call");
            callButton.setPadding(0, dpToPx(17), 0, 0);
            callButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_phone_end_white, 0, 0);
            stopCallPulse();
        } else {
            callButton.setText("");
            callButton.setContentDescription("Call");
            callButton.setPadding(0, 0, 0, 0);
            callButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            startCallPulse();
        }
    }

    private void openContacts() {
        try {
            // ACTION_PICK on phone rows returns a data row URI, which the picker callback queries
            // for name and number. The catch covers a device with no app that can handle the pick.
            Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            contactPickerLauncher.launch(pick);
        } catch (Exception e) {
            Toast.makeText(this, "No contacts app is available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Switches between the incoming panel and the dialer layout. The URI line stays hidden while
     * ringing and for the rest of any call that began as incoming. Leaving incoming mode also
     * resets the slider and its hint.
     */
    private void showIncomingMode(boolean show) {
        if (incomingPanel == null) return;

        incomingPanel.setVisibility(show ? View.VISIBLE : View.GONE);
        keypad.setVisibility(show ? View.GONE : View.VISIBLE);
        normalCallControls.setVisibility(show ? View.GONE : View.VISIBLE);

        if (dialDisplayCard != null) dialDisplayCard.setVisibility(show ? View.GONE : View.VISIBLE);
        if (sipUriText != null) {
            boolean hideUri = show || currentCallWasIncoming;
            sipUriText.setVisibility(hideUri ? View.GONE : View.VISIBLE);
            if (hideUri) sipUriText.setText("");
        }

        if (!show && slideAnswer != null) {
            slideAnswer.setProgress(0);
            slideAnswerText.setAlpha(1f);
        }
    }

    /**
     * Deletes the character before the cursor. If the cursor is at 0 or unset (-1), the last
     * character is deleted instead, so "123" with the cursor at 0 becomes "12". Empty text is left
     * as it is.
     */
    private void backspace() { int p = number.getSelectionEnd(); if (p <= 0) p = number.getText().length(); if (p > 0) number.getText().delete(p - 1, p); }
    /**
     * Rechecks the microphone grant each time it is called, so the badge reflects changes made
     * from the permission prompt.
     */
    private void updateMicBadge() { if (micBadge == null) return; boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED; micBadge.setText(granted ? "Mic ready" : "Mic needed"); micBadge.setAlpha(granted ? 1f : 0.65f); }

    private void wireKeypad() {
        // ids and vals are parallel arrays, with entry i of one matching entry i of the other, so
        // they must keep the same length and order.
        int[] ids = {R.id.key1,R.id.key2,R.id.key3,R.id.key4,R.id.key5,R.id.key6,R.id.key7,R.id.key8,R.id.key9,R.id.keyStar,R.id.key0,R.id.keyHash};
        String[] vals = {"1","2","3","4","5","6","7","8","9","*","0","#"};
        for (int i=0;i<ids.length;i++) {
            final String value = vals[i];
            View v = findViewById(ids[i]);
            // During an active call a key sends a DTMF tone instead of editing the number.
            v.setOnClickListener(x -> { if (engine != null && engine.isCallActive()) sendDtmfIfInCall(value); else number.getText().append(value); });
            // Long-pressing 0 outside a call appends "+". Returning true consumes the press, so
            // "0" is not appended as well.
            if (value.equals("0")) v.setOnLongClickListener(x -> { if (engine == null || !engine.isCallActive()) number.getText().append("+"); return true; });
        }
    }

    /**
     * Only sends single-character tones. Any exception from the core call is ignored, including
     * one raised when there is no current call.
     */
    private void sendDtmfIfInCall(String value) { if (engine.isCallActive() && value.length() == 1) { try { engine.getCore().getCurrentCall().sendDtmf(value.charAt(0)); } catch (Exception ignored) {} } }

    /**
     * Checks run in a fixed order. An outgoing or connected call is hung up first, so ending a
     * call never needs the microphone. Then a missing microphone grant stops everything, a ringing
     * call is answered, an unconfigured account opens settings, and an empty number is rejected.
     * Only then is a new outgoing call placed.
     */
    private void onCallPressed() {
        String dialedNow = number == null ? "" : number.getText().toString().trim();
        boolean micGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        boolean activeNow = engine.isCallActive();
        boolean incomingNow = engine.isIncoming();

        engine.recordUiEvent("CALL BUTTON TAP number=" + dialedNow + " micGranted=" + micGranted +
                " configured=" + engine.getConfig().isConfigured() + " active=" + activeNow +
                " incoming=" + incomingNow + " lastAttempt=" + engine.getLastCallAttempt());

        if (activeNow && !incomingNow) { engine.hangup(); return; }
        if (!micGranted) { permissionLauncher.launch(new String[]{Manifest.permission.RECORD_AUDIO}); Toast.makeText(this, "Allow microphone access, then tap Call again", Toast.LENGTH_SHORT).show(); return; }
        if (incomingNow) { if (!engine.answer()) Toast.makeText(this, "Unable to answer", Toast.LENGTH_SHORT).show(); return; }
        if (!engine.getConfig().isConfigured()) { showSettings(); return; }
        if (dialedNow.isEmpty()) { Toast.makeText(this, "Enter a number", Toast.LENGTH_SHORT).show(); return; }

        // Marks the call as outgoing before the preview refresh, so the URI line shows the target
        // being dialed.
        currentCallWasIncoming = false;
        updateSipUriPreview();
        callState.setText("Dialing…");
        subStatus.setText("Starting native SIP call…");
        boolean created = engine.call(dialedNow);
        // A false result means the engine did not create the call. Its last-attempt text is shown
        // as the reason, and the state returns to Ready.
        if (!created) {
            String reason = engine.getLastCallAttempt();
            callState.setText("Ready");
            subStatus.setText("Call not started: " + reason);
            Toast.makeText(this, "Call not started: " + reason, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the display URI. Input starting with sip: or sips: in any letter case is shown as
     * typed, and input containing @ gets sip: added in front. Anything else is completed with the
     * configured domain, or with a fixed fallback when the domain is blank, so "1001" becomes
     * "sip:1001@" followed by the trimmed domain.
     */
    private void updateSipUriPreview() {
        if (sipUriText == null || number == null) return;
        if (currentCallWasIncoming) { sipUriText.setText(""); return; }
        String raw = number.getText() == null ? "" : number.getText().toString().trim();
        if (raw.isEmpty()) { sipUriText.setText(""); return; }
        String uri;
        if (raw.regionMatches(true, 0, "sip:", 0, 4) || raw.regionMatches(true, 0, "sips:", 0, 5)) uri = raw;
        else if (raw.contains("@")) uri = "sip:" + raw;
        else {
            String domain = "sip.provider.example";
            if (engine != null && engine.getConfig() != null && engine.getConfig().domain != null && !engine.getConfig().domain.isBlank()) domain = engine.getConfig().domain.trim();
            uri = "sip:" + raw + "@" + domain;
        }
        sipUriText.setText(uri);
    }

    /**
     * Collects only permissions not yet granted, adding BLUETOOTH_CONNECT from API 31 and
     * POST_NOTIFICATIONS from API 33. With nothing missing the service starts at once; otherwise
     * startSipService runs from the launcher callback after the prompt.
     */
    private void requestPermissionsIfNeeded() {
        List<String> needed = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.RECORD_AUDIO);
        if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.BLUETOOTH_CONNECT);
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.POST_NOTIFICATIONS);
        if (needed.isEmpty()) startSipService(); else permissionLauncher.launch(needed.toArray(new String[0]));
    }

    private void startSipService() {
        // With background calling on, the foreground service is started; otherwise the engine is
        // started inside this process.
        if (BackgroundPreferences.isEnabled(this)) {
            ContextCompat.startForegroundService(this, new Intent(this, SipBackgroundService.class).setAction("in.jalnedex.dialer.START_BACKGROUND"));
        } else if (engine != null) {
            engine.start();
        }
    }

    private void applyBackgroundCalling(boolean enabled) {
        // The choice is saved first, then the service is started or stopped to match it.
        BackgroundPreferences.setEnabled(this, enabled);
        if (enabled) {
            ContextCompat.startForegroundService(this, new Intent(this, SipBackgroundService.class).setAction("in.jalnedex.dialer.START_BACKGROUND"));
        } else {
            stopService(new Intent(this, SipBackgroundService.class));
            if (engine != null) engine.recordUiEvent("Background calling disabled by user");
        }
    }

    /**
     * Shows a snapshot's compact text along with a longer spoken description. The text is green
     * for EXCELLENT or GOOD, red for POOR, and muted otherwise. Any throwable is logged to the
     * engine so a failure never breaks the per-second tick that calls this.
     */
    private void refreshLiveStatus() {
        if (engine == null || accountMeta == null) return;
        try {
            LiveStatusSnapshot s = engine.getLiveStatus();
            if (s == null) return;
            accountMeta.setText(s.compactMeta());
            accountMeta.setContentDescription("SIP " + s.registration + ", " + s.transport + ", codec " + s.codec + ", network " + s.network + ", RTP " + s.rtpCondition + ". " + s.rtpDetail);
            if ("EXCELLENT".equals(s.rtpCondition) || "GOOD".equals(s.rtpCondition)) accountMeta.setTextColor(ContextCompat.getColor(this, R.color.jalnedex_green_dark));
            else if ("POOR".equals(s.rtpCondition)) accountMeta.setTextColor(Color.parseColor("#C54B45"));
            else accountMeta.setTextColor(ContextCompat.getColor(this, R.color.jalnedex_muted));
        } catch (Throwable t) {
            if (engine != null) engine.recordUiEvent("LIVE STATUS UI skipped " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Shows extension@domain; a null field appears as "null" because of string concatenation.
     */
    private void renderConfig() { SipConfig c = engine.getConfig(); account.setText(c.extension + "@" + c.domain); updateSipUriPreview(); refreshLiveStatus(); }
    private void showDiagnostics() { engine.recordUiEvent("DIAGNOSIS OPEN requested from MainActivity"); startActivity(new Intent(this, DiagnosisActivity.class)); }

    /**
     * Fills the dialog from the current config each time it opens. Edits only take effect through
     * Save & Register, and Cancel discards them.
     */
    private void showSettings() {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_settings, null, false);
        EditText ext = v.findViewById(R.id.setExtension);
        EditText auth = v.findViewById(R.id.setAuthUser);
        EditText pass = v.findViewById(R.id.setPassword);
        EditText domain = v.findViewById(R.id.setDomain);
        EditText host = v.findViewById(R.id.setHost);
        EditText port = v.findViewById(R.id.setPort);
        EditText stun = v.findViewById(R.id.setStun);
        Spinner transport = v.findViewById(R.id.setTransport);
        CheckBox ice = v.findViewById(R.id.setIce);
        CheckBox dtls = v.findViewById(R.id.setDtls);
        CheckBox mandatory = v.findViewById(R.id.setDtlsMandatory);
        CheckBox backgroundCalling = v.findViewById(R.id.setBackgroundCalling);
        TextView backgroundStatus = v.findViewById(R.id.txtBackgroundStatus);
        View batterySettings = v.findViewById(R.id.btnBatterySettings);
        if (backgroundCalling != null) {
            backgroundCalling.setChecked(BackgroundPreferences.isEnabled(this));
            // The first status text also reports whether the service is running at that moment.
            if (backgroundStatus != null) backgroundStatus.setText(backgroundCalling.isChecked()
                    ? (SipBackgroundService.isRunning() ? "Background SIP service: ON • running now" : "Background SIP service: ON • starts with SIP registration")
                    : "Background SIP service: OFF • calls are available only while the app process is alive");
            backgroundCalling.setOnCheckedChangeListener((button, checked) -> {
                if (backgroundStatus != null) backgroundStatus.setText(checked
                        ? "Background SIP service: ON • will stay registered when minimized"
                        : "Background SIP service: OFF • calls are available only while the app process is alive");
            });
        }
        if (batterySettings != null) batterySettings.setOnClickListener(x -> {
            try {
                Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:" + getPackageName()));
                startActivity(settingsIntent);
                Toast.makeText(this, "For maximum SIP reliability, set Battery usage to Unrestricted if your phone offers it.", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(this, "Open Android App info and allow background battery usage for JalneDex.", Toast.LENGTH_LONG).show();
            }
        });
        View testRingtone = v.findViewById(R.id.btnTestRingtone);
        if (testRingtone != null) testRingtone.setOnClickListener(x -> {
            boolean ok = engine.testIncomingRingtone();
            String audio = engine.getIncomingRingtoneDiagnostics();
            Toast.makeText(this, (ok ? "Ringtone test started. " : "Ringtone test failed. ") + audio, Toast.LENGTH_LONG).show();
            // Stops the test ringtone after 8000 ms, posted on the button's own view.
            x.postDelayed(() -> engine.stopIncomingRinging(), 8000);
        });

        String[] transports = {"TCP", "UDP", "TLS"};
        transport.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, transports));
        SipConfig c = engine.getConfig();
        ext.setText(c.extension); auth.setText(c.authUser); pass.setText(c.password); domain.setText(c.domain); host.setText(c.host); port.setText(String.valueOf(c.port)); stun.setText(c.stunServer); ice.setChecked(c.iceEnabled); dtls.setChecked(c.dtlsEnabled); mandatory.setChecked(c.dtlsMandatory);
        // Selects the spinner entry that matches the stored transport, ignoring case. An unknown
        // value keeps index 0, which is TCP.
        int pos = 0; for (int i=0;i<transports.length;i++) if (transports[i].equalsIgnoreCase(c.transport)) pos = i;
        transport.setSelection(pos);

        new AlertDialog.Builder(this).setTitle("JalneDex Native Settings").setView(v).setNegativeButton("Cancel", null).setPositiveButton("Save & Register", (dialog, which) -> {
            SipConfig n = new SipConfig();
            n.extension = ext.getText().toString().trim();
            n.authUser = auth.getText().toString().trim();
            // A blank auth user falls back to the extension.
            if (n.authUser.isEmpty()) n.authUser = n.extension;
            // The password is not trimmed, so leading and trailing spaces are kept.
            n.password = pass.getText().toString();
            n.domain = domain.getText().toString().trim();
            n.host = host.getText().toString().trim();
            // A blank or non-numeric port is saved as 5090.
            try { n.port = Integer.parseInt(port.getText().toString().trim()); } catch (Exception e) { n.port = 5090; }
            n.transport = transport.getSelectedItem().toString();
            n.stunServer = stun.getText().toString().trim();
            n.iceEnabled = false;
            n.dtlsEnabled = false;
            n.dtlsMandatory = false;
            // Registers with the new config before applying the background setting. A layout
            // without the checkbox counts as enabled.
            engine.saveAndRegister(n);
            applyBackgroundCalling(backgroundCalling == null || backgroundCalling.isChecked());
            renderConfig();
        }).show();
    }

    /**
     * Every view update is posted with runOnUiThread. A successful registration switches to the on
     * dot and starts the colour cycle; a failed one dims the text to 0.72 and restores the static
     * colour. The status line is left alone while a call is active.
     */
    @Override public void onRegistration(String text, boolean ok) { runOnUiThread(() -> { registration.setText(text); registration.setAlpha(ok ? 1f : 0.72f); if (registrationCard != null) { registrationCard.setText(text); registrationCard.setAlpha(ok ? 1f : 0.72f); } if (statusDot != null) statusDot.setBackgroundResource(ok ? R.drawable.bg_status_dot : R.drawable.bg_status_dot_off); if (ok) startRegisteredAnimation(); else stopRegisteredAnimation(); if (!engine.isCallActive() && subStatus != null) subStatus.setText(ok ? "Registered and ready to call." : "Waiting for SIP registration…"); refreshLiveStatus(); }); }

    /**
     * An incoming state sets the lock-screen flags again, marks the call as incoming, and copies a
     * real caller extension into the dial field and the panel, skipping blank values and "Unknown
     * caller". A state that is neither active nor incoming stops ringing, clears the lock-screen
     * flags and, further down, resets the incoming markers.
     */
    @Override public void onCallState(String text, boolean active, boolean incoming) { runOnUiThread(() -> {
        callState.setText(text);
        if (incoming) {
            enableIncomingLockScreen();
            currentCallWasIncoming = true;
            String remoteExt = engine == null ? "" : engine.getCurrentRemoteExtension();
            if (remoteExt != null && !remoteExt.isBlank() && !"Unknown caller".equals(remoteExt)) {
                lastIncomingRemote = remoteExt;
                // Text is only set when it differs, so repeated callbacks do not move the cursor
                // or rerun the preview watcher.
                if (!remoteExt.equals(number.getText().toString())) { number.setText(remoteExt); number.setSelection(number.length()); }
                if (incomingCaller != null) incomingCaller.setText(remoteExt);
            }
            if (sipUriText != null) { sipUriText.setText(""); sipUriText.setVisibility(View.GONE); }
            // Repeated incoming callbacks keep the ringtone going instead of stopping it.
            if (engine != null) engine.ensureIncomingRinging();
        } else if (!active) {
            if (engine != null) engine.stopIncomingRinging();
            disableIncomingLockScreen();
        }
        // Panel visibility, call button and control opacity all follow from the same active and
        // incoming pair. For example, active true and incoming false shows the keypad, the end
        // icon and fully opaque controls.
        showIncomingMode(incoming);
        if (callSoundWave != null) callSoundWave.setCallActive(active || incoming);
        updateCallButtonAppearance(active, incoming);
        muteButton.setAlpha(active && !incoming ? 1f : 0.78f);
        speakerButton.setAlpha(active && !incoming ? 1f : 0.78f);
        if (subStatus != null) subStatus.setText(incoming ? "Incoming JalneDex call — slide to answer." : active ? "Native call in progress." : "Registered and ready to call.");
        // currentCallWasIncoming is cleared before updateSipUriPreview, so the preview is rebuilt
        // from the dial field instead of staying blank.
        if (!incoming && !active) { lastIncomingRemote = ""; currentCallWasIncoming = false; if (sipUriText != null) sipUriText.setVisibility(View.VISIBLE); updateSipUriPreview(); }
        else if (currentCallWasIncoming && sipUriText != null) { sipUriText.setText(""); sipUriText.setVisibility(View.GONE); }
        refreshLiveStatus();
    }); }

    /**
     * Cuts the remote address down to its extension with SipAddressUtils.extensionOnly and shows
     * it in both the dial field and the panel. currentCallWasIncoming is set before setText, so
     * the text watcher's preview refresh blanks the URI line.
     */
    @Override public void onIncomingCall(String remote) { runOnUiThread(() -> {
        enableIncomingLockScreen();
        String remoteExt = SipAddressUtils.extensionOnly(remote);
        lastIncomingRemote = remoteExt;
        currentCallWasIncoming = true;
        number.setText(remoteExt);
        number.setSelection(number.length());
        incomingCaller.setText(remoteExt);
        if (sipUriText != null) { sipUriText.setText(""); sipUriText.setVisibility(View.GONE); }
        if (engine != null) engine.ensureIncomingRinging();
        showIncomingMode(true);
    }); }

    private String prettyRemote(String remote) { return SipAddressUtils.extensionOnly(remote); }
    @Override public void onEngineLog(String line) {}

    /**
     * Shows the symbol and description for the theme the toggle will switch to, not the current
     * one.
     */
    private void updateThemeToggleIcon() {
        if (themeToggle == null) return;
        boolean dark = ThemePreferences.isDark(this);
        themeToggle.setText(dark ? "☀" : "☾");
        themeToggle.setContentDescription(dark ? "Switch to light theme" : "Switch to dark theme");
    }

    /**
     * Refused while a call is active. Otherwise it flips the stored preference and applies the
     * matching AppCompat night mode, which recreates running activities.
     */
    private void toggleTheme() {
        if (engine != null && engine.isCallActive()) {
            Toast.makeText(this, "Change theme after the current call ends", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean dark = !ThemePreferences.isDark(this);
        ThemePreferences.setDark(this, dark);
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
                dark ? androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES : androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO);
    }

    /**
     * Rounds to the nearest pixel: 17 dp at density 2.75 is 46.75, which gives 47.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
