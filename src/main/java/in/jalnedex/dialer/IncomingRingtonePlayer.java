/*
 * Rings for an incoming call by trying three outputs in order and keeping the first one that
 * starts: the bundled ringtone looped through MediaPlayer, then a synthesized two-tone PCM stream
 * written to an AudioTrack by a daemon thread, then a ToneGenerator driven by its own thread.
 * Before any player is built, start() forces normal audio mode with speakerphone on, remembering
 * the earlier mode once, and requests transient exclusive focus and starts repeating vibration.
 * The volatile running flag, together with each worker's identity check against the current track
 * or generator field, is the shared state that stopInternal uses to end the worker threads. stop()
 * releases every path, cancels vibration, abandons focus and restores the saved mode.
 * describeAudioState builds a one-line log diagnostic.
 */
package in.jalnedex.dialer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

/**
 * Incoming-call ringer.
 *
 * Plays the bundled ringtone through MediaPlayer with media attributes and
 * prefers the built-in speaker. If that fails it falls back to a synthesized
 * STREAM_MUSIC AudioTrack tone, and then to ToneGenerator. While ringing it
 * holds transient exclusive audio focus and vibrates. Diagnostics report what
 * Android accepted; they are not proof of what the user heard.
 */
final class IncomingRingtonePlayer {
    private static final String TAG = "JalneDexRingtone";
    /**
     * 16 kHz mono, 16-bit PCM for the synthesized fallback, so CHUNK_SAMPLES of 320 is 20 ms of
     * audio per write.
     */
    private static final int SAMPLE_RATE = 16_000;
    private static final int CHUNK_SAMPLES = 320;
    private static final int CADENCE_SAMPLES = SAMPLE_RATE * 6; // 2 s ring + 4 s silence
    /**
     * The first 32000 samples (2 s) of each 96000-sample cadence carry tone and the rest are
     * zeros.
     */
    private static final int RING_ON_SAMPLES = SAMPLE_RATE * 2;

    private final Context context;
    private final AudioManager audioManager;
    /**
     * Used only for the focus request; the MediaPlayer builds its own attributes with the same
     * usage and content type.
     */
    private final AudioAttributes focusAttributes;
    /**
     * Left null if the service lookup fails, and every use checks for null, so only vibration is
     * lost.
     */
    private Vibrator vibrator;

    private MediaPlayer mediaPlayer;
    private AudioTrack fallbackTrack;
    private Thread fallbackThread;
    private ToneGenerator toneGenerator;
    private Thread toneThread;
    private AudioFocusRequest focusRequest;
    /**
     * Volatile because the fallback worker threads read it without taking the lock.
     */
    private volatile boolean running;
    /**
     * Guards previousAudioMode so it is captured once per ring session: a restart through start()
     * does not overwrite it with the MODE_NORMAL this class itself set.
     */
    private boolean audioModeCaptured;
    private int previousAudioMode = AudioManager.MODE_NORMAL;
    private String currentPath = "none";
    private String preferredDevice = "none";
    private String routedDevice = "unknown";
    /**
     * MIN_VALUE means focus was never requested, and -999 means the request threw; other values
     * are what requestAudioFocus returned.
     */
    private int lastFocusResult = Integer.MIN_VALUE;

    IncomingRingtonePlayer(Context context) {
        // Keeps the application context, so the player does not hold on to the caller's context.
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.focusAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // On API 31+ the default vibrator comes from VibratorManager; older releases use
        // VIBRATOR_SERVICE, and any exception simply leaves vibrator null.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager) this.context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                vibrator = vm == null ? null : vm.getDefaultVibrator();
            } else {
                vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true at once if already ringing. Otherwise it tears down leftovers with
     * stopInternal(false), which keeps focus and the captured mode. It returns false only after
     * all three paths fail, and then restores everything.
     */
    synchronized boolean start() {
        if (running && isPlaying()) return true;
        stopInternal(false);
        prepareSpeakerRoute();
        requestFocus();
        startVibration();

        // Each failing path releases what it built before the next path is tried.
        if (startMediaPlayerOnSpeaker()) return true;
        if (startLegacyMusicTrack()) return true;
        if (startToneGeneratorFallback()) return true;

        Log.e(TAG, "All ringtone output paths failed; " + describeAudioState());
        stopInternal(true);
        return false;
    }

    /**
     * Failures here are only logged; ringing still goes ahead on whatever route Android keeps.
     */
    private void prepareSpeakerRoute() {
        if (audioManager == null) return;
        try {
            if (!audioModeCaptured) {
                previousAudioMode = audioManager.getMode();
                audioModeCaptured = true;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    audioManager.clearCommunicationDevice();
                } catch (Exception e) {
                    Log.w(TAG, "clearCommunicationDevice failed", e);
                }
            }
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        } catch (Exception e) {
            Log.w(TAG, "Unable to normalize speaker route", e);
        }
    }

    /**
     * Returns the first output that is a built-in speaker sink, or null when there is none or the
     * enumeration throws.
     */
    private AudioDeviceInfo findBuiltInSpeaker() {
        if (audioManager == null) return null;
        try {
            AudioDeviceInfo[] outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            if (outputs == null) return null;
            for (AudioDeviceInfo device : outputs) {
                if (device != null
                        && device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                        && device.isSink()) {
                    return device;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to enumerate output devices", e);
        }
        return null;
    }

    /**
     * preferredDevice ends up as speaker-not-found, or as the speaker label plus :accepted,
     * :rejected or :error. Below API 28 it ends up as the bare label, because setPreferredDevice
     * is not called.
     */
    private boolean startMediaPlayerOnSpeaker() {
        try {
            MediaPlayer player = new MediaPlayer();
            // The field is set at once, so an exception from any later step, start() included,
            // reaches releaseMediaPlayer in the catch.
            mediaPlayer = player;
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            AudioDeviceInfo speaker = findBuiltInSpeaker();
            preferredDevice = speaker == null ? "speaker-not-found" : deviceLabel(speaker);
            if (speaker != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    boolean accepted = player.setPreferredDevice(speaker);
                    preferredDevice = preferredDevice + (accepted ? ":accepted" : ":rejected");
                } catch (Exception e) {
                    preferredDevice = preferredDevice + ":error";
                    Log.w(TAG, "MediaPlayer setPreferredDevice failed", e);
                }
            }
            // A null descriptor is turned into an exception so that it takes the same release path
            // as every other failure.
            AssetFileDescriptor file = context.getResources().openRawResourceFd(R.raw.jalnedex_incoming_ring);
            if (file == null) throw new IllegalStateException("Bundled ringtone resource unavailable");
            try {
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } finally {
                // The descriptor is closed right after setDataSource, whether or not that call
                // succeeds.
                file.close();
            }
            // Looping keeps the ringtone repeating until stopInternal releases the player.
            player.setLooping(true);
            player.setVolume(1f, 1f);
            player.prepare();
            currentPath = "MediaPlayer/USAGE_MEDIA";
            // running is set before start() so isPlaying treats this path as live once playback
            // begins.
            running = true;
            player.start();
            // Records the device Android reports after start; describeAudioState refreshes it
            // later.
            updateRoutedDevice(player);
            Log.i(TAG, "Speaker-forced MediaPlayer started; " + describeAudioState());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Speaker-forced MediaPlayer failed", e);
            releaseMediaPlayer();
            currentPath = "none";
            return false;
        }
    }

    private boolean startLegacyMusicTrack() {
        try {
            int minimum = AudioTrack.getMinBufferSize(
                    SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The buffer is the platform minimum or eight chunks (320 * 2 * 8 = 5120 bytes),
            // whichever is larger, so a negative error code from getMinBufferSize yields 5120.
            int bufferBytes = Math.max(minimum, CHUNK_SAMPLES * Short.BYTES * 8);
            AudioTrack track = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferBytes,
                    AudioTrack.MODE_STREAM);
            // A track that failed to initialize is released here without touching any field, so
            // the ToneGenerator path is tried next.
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                track.release();
                return false;
            }
            AudioDeviceInfo speaker = findBuiltInSpeaker();
            if (speaker != null) {
                // A rejected preference is ignored here, and unlike on the MediaPlayer path it is
                // not recorded in preferredDevice.
                try { track.setPreferredDevice(speaker); } catch (Exception ignored) {}
            }
            // The field must hold this track before the thread starts, because toneLoop exits as
            // soon as fallbackTrack no longer refers to its track.
            fallbackTrack = track;
            currentPath = "AudioTrack/STREAM_MUSIC";
            running = true;
            track.setStereoVolume(1f, 1f);
            track.play();
            // A daemon thread does not keep the process alive; it ends when running is cleared,
            // the track is replaced, or write fails.
            fallbackThread = new Thread(() -> toneLoop(track), "JalneDex-Ring-Media-Fallback");
            fallbackThread.setDaemon(true);
            fallbackThread.start();
            Log.i(TAG, "STREAM_MUSIC AudioTrack started; " + describeAudioState());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "STREAM_MUSIC AudioTrack failed", e);
            releaseFallbackTrack();
            currentPath = "none";
            return false;
        }
    }

    /**
     * Plays TONE_SUP_RINGTONE at volume 100 in 2 s bursts followed by 4 s of silence, the same
     * cadence as toneLoop. The loop stops when running is cleared or toneGenerator no longer
     * refers to this generator, and the interrupt from stopInternal wakes either sleep.
     */
    private boolean startToneGeneratorFallback() {
        try {
            ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            toneGenerator = generator;
            currentPath = "ToneGenerator/STREAM_MUSIC";
            running = true;
            toneThread = new Thread(() -> {
                try {
                    while (running && toneGenerator == generator) {
                        generator.startTone(ToneGenerator.TONE_SUP_RINGTONE, 2_000);
                        Thread.sleep(2_000L);
                        generator.stopTone();
                        Thread.sleep(4_000L);
                    }
                } catch (InterruptedException ignored) {
                    // Restores the interrupt flag that the caught exception cleared before the
                    // thread ends.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    Log.e(TAG, "ToneGenerator fallback failed", e);
                }
            }, "JalneDex-Ring-ToneGenerator");
            toneThread.setDaemon(true);
            toneThread.start();
            Log.i(TAG, "ToneGenerator fallback started; " + describeAudioState());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "ToneGenerator creation failed", e);
            return false;
        }
    }

    /**
     * cadenceSample counts continuously across chunks, so phase = cadenceSample % 96000 places
     * each sample in the cycle; for example, sample 100000 has phase 4000 and is in the tone part.
     */
    private void toneLoop(AudioTrack track) {
        short[] pcm = new short[CHUNK_SAMPLES];
        long cadenceSample = 0L;
        try {
            while (running && fallbackTrack == track) {
                for (int i = 0; i < pcm.length; i++) {
                    int phase = (int) (cadenceSample % CADENCE_SAMPLES);
                    if (phase < RING_ON_SAMPLES) {
                        // Time comes from the absolute sample count, so the sine waves stay
                        // continuous across chunk boundaries and across cycles.
                        double t = cadenceSample / (double) SAMPLE_RATE;
                        // The sum of two sines lies in [-2, 2], so multiplying by 9800 peaks at
                        // 19600, inside the short range.
                        double tone = Math.sin(2.0 * Math.PI * 440.0 * t)
                                + Math.sin(2.0 * Math.PI * 480.0 * t);
                        // edge is the distance to the nearer end of the burst, and the envelope
                        // ramps over 16000 * 0.012 = 192 samples. Phase 96 gives 0.5 and phase
                        // 31999 gives 0, so bursts fade in and out instead of clicking.
                        int edge = Math.min(phase, RING_ON_SAMPLES - 1 - phase);
                        double envelope = Math.min(1.0, edge / (SAMPLE_RATE * 0.012));
                        pcm[i] = (short) (9_800.0 * tone * envelope);
                    } else {
                        pcm[i] = 0;
                    }
                    cadenceSample++;
                }
                // The write paces the loop to the playback rate; a negative result is an error
                // code and ends the thread.
                int written = track.write(pcm, 0, pcm.length);
                if (written < 0) break;
            }
        } catch (Exception e) {
            Log.e(TAG, "Media fallback ring thread failed", e);
        }
    }

    synchronized void stop() {
        stopInternal(true);
    }

    /**
     * A MediaPlayer whose isPlaying throws counts as not playing, and the check falls through to
     * the other paths. The ToneGenerator path reports playing whenever a generator exists,
     * including during its 4 s silences.
     */
    synchronized boolean isPlaying() {
        if (!running) return false;
        MediaPlayer player = mediaPlayer;
        if (player != null) {
            try { if (player.isPlaying()) return true; } catch (Exception ignored) {}
        }
        AudioTrack track = fallbackTrack;
        if (track != null && track.getState() == AudioTrack.STATE_INITIALIZED
                && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) return true;
        return toneGenerator != null;
    }

    /**
     * Resets to unknown first, stays unknown below API 28 or when nothing is routed, and becomes
     * query-error if the query throws.
     */
    private void updateRoutedDevice(MediaPlayer player) {
        routedDevice = "unknown";
        if (player == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        try {
            AudioDeviceInfo routed = player.getRoutedDevice();
            if (routed != null) routedDevice = deviceLabel(routed);
        } catch (Exception e) {
            routedDevice = "query-error";
        }
    }

    private static String deviceLabel(AudioDeviceInfo device) {
        if (device == null) return "none";
        String name = "device";
        // The name falls back to "device" if getProductName throws, and the numeric type is
        // appended either way.
        try { name = String.valueOf(device.getProductName()); } catch (Exception ignored) {}
        return name + "(type=" + device.getType() + ")";
    }

    /**
     * Each query is guarded on its own, so -1 marks a value that could not be read. Calling this
     * also refreshes routedDevice, and the nested isPlaying call re-enters the same lock.
     */
    synchronized String describeAudioState() {
        if (audioManager == null) {
            return "audioManager=none path=" + currentPath + " running=" + running;
        }
        int ringVolume = -1;
        int ringMax = -1;
        int mediaVolume = -1;
        int mediaMax = -1;
        int alarmVolume = -1;
        int alarmMax = -1;
        int mode = -1;
        int ringerMode = -1;
        try { ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING); } catch (Exception ignored) {}
        try { ringMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING); } catch (Exception ignored) {}
        try { mediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); } catch (Exception ignored) {}
        try { mediaMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); } catch (Exception ignored) {}
        try { alarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM); } catch (Exception ignored) {}
        try { alarmMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM); } catch (Exception ignored) {}
        try { mode = audioManager.getMode(); } catch (Exception ignored) {}
        try { ringerMode = audioManager.getRingerMode(); } catch (Exception ignored) {}
        MediaPlayer player = mediaPlayer;
        if (player != null) updateRoutedDevice(player);
        return "ring=" + ringVolume + "/" + ringMax
                + " media=" + mediaVolume + "/" + mediaMax
                + " alarm=" + alarmVolume + "/" + alarmMax
                + " ringerMode=" + ringerMode
                + " audioMode=" + mode
                + " focus=" + lastFocusResult
                + " preferred=" + preferredDevice
                + " routed=" + routedDevice
                + " path=" + currentPath
                + " running=" + running
                + " playing=" + isPlaying();
    }

    private void stopInternal(boolean restoreAudio) {
        // Cleared first so both worker loops see it at their next check. restoreAudio false keeps
        // focus and the saved mode for an immediate restart.
        running = false;

        releaseMediaPlayer();
        releaseFallbackTrack();

        // Clearing toneGenerator below also breaks the worker's identity check, so the thread
        // stops even if it is not sleeping when interrupted.
        Thread tone = toneThread;
        toneThread = null;
        if (tone != null) tone.interrupt();
        ToneGenerator generator = toneGenerator;
        toneGenerator = null;
        if (generator != null) {
            try { generator.stopTone(); } catch (Exception ignored) {}
            try { generator.release(); } catch (Exception ignored) {}
        }

        // Vibration is cancelled whether or not audio is restored.
        try { if (vibrator != null) vibrator.cancel(); } catch (Exception ignored) {}
        if (restoreAudio) {
            abandonFocus();
            restoreAudioMode();
        }
    }

    private void releaseMediaPlayer() {
        MediaPlayer player = mediaPlayer;
        // The field is cleared before release, so a second call does nothing.
        mediaPlayer = null;
        if (player == null) return;
        try { if (player.isPlaying()) player.stop(); } catch (Exception ignored) {}
        try { player.reset(); } catch (Exception ignored) {}
        try { player.release(); } catch (Exception ignored) {}
    }

    private void releaseFallbackTrack() {
        Thread thread = fallbackThread;
        fallbackThread = null;
        if (thread != null) thread.interrupt();
        AudioTrack track = fallbackTrack;
        fallbackTrack = null;
        if (track == null) return;
        // Pausing and then flushing discards the queued PCM, so stop() does not play out what is
        // left in the stream buffer.
        try { track.pause(); } catch (Exception ignored) {}
        try { track.flush(); } catch (Exception ignored) {}
        try { track.stop(); } catch (Exception ignored) {}
        try { track.release(); } catch (Exception ignored) {}
    }

    private void restoreAudioMode() {
        // Does nothing unless start captured a mode. The flag is cleared even if setMode fails, so
        // the next start captures the mode again.
        if (audioManager == null || !audioModeCaptured) return;
        try { audioManager.setSpeakerphoneOn(false); } catch (Exception ignored) {}
        try {
            audioManager.setMode(previousAudioMode);
        } catch (Exception e) {
            Log.w(TAG, "Unable to restore audio mode", e);
        }
        audioModeCaptured = false;
    }

    private void startVibration() {
        try {
            if (vibrator == null || !vibrator.hasVibrator()) return;
            // No delay, 350 ms on, 250 ms off, 350 ms on, then 1500 ms off: a 2450 ms cycle that
            // repeats from index 0 until cancel.
            long[] pattern = {0, 350, 250, 350, 1_500};
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
        } catch (Exception ignored) {}
    }

    private void requestFocus() {
        if (audioManager == null) return;
        try {
            // Asks for transient exclusive focus with no delayed gain, and the listener ignores
            // focus changes, so playback continues whatever happens to focus later.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAudioAttributes(focusAttributes)
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(false)
                    .setOnAudioFocusChangeListener(change -> {})
                    .build();
            lastFocusResult = audioManager.requestAudioFocus(focusRequest);
            Log.i(TAG, "Audio focus result=" + lastFocusResult);
        } catch (Exception e) {
            lastFocusResult = -999;
            Log.w(TAG, "Audio focus request failed", e);
        }
    }

    /**
     * Abandons the stored request and clears it; with no stored request it falls back to the older
     * abandonAudioFocus(null) call.
     */
    private void abandonFocus() {
        if (audioManager == null) return;
        try {
            if (focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
                focusRequest = null;
            } else {
                audioManager.abandonAudioFocus(null);
            }
        } catch (Exception ignored) {}
    }
}
