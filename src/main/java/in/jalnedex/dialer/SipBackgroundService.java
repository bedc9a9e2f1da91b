/*
 * A sticky foreground service. On every start command it posts the ongoing notification, marks
 * itself running and starts the shared engine, which registers again only when it is not already
 * registered or registering. The running flag is volatile, so other threads read it without
 * locking.
 */
package in.jalnedex.dialer;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service for background calling: started with in.jalnedex.dialer.START_BACKGROUND, it
 * keeps the engine started and registered while the app is minimized.
 */
public class SipBackgroundService extends Service {
    private static volatile boolean running;

    public static boolean isRunning() { return running; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // API 29 and later pass the phone-call foreground service type; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 29) startForeground(SipForegroundService.ONGOING_ID, SipForegroundService.ongoing(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        else startForeground(SipForegroundService.ONGOING_ID, SipForegroundService.ongoing(this));
        running = true;
        NativeSipEngine engine = NativeSipEngine.get(this);
        engine.recordUiEvent("BACKGROUND service start " + (intent == null ? "restart" : intent.getAction()));
        engine.start();
        return START_STICKY;
    }

    @Override public void onDestroy() {
        running = false;
        NativeSipEngine.get(this).recordUiEvent("BACKGROUND service stopped");
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
