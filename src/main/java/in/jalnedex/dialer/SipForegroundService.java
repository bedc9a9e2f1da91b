/*
 * Builds and posts notifications through the platform NotificationManager, and has only static
 * members. The incoming call uses a high-importance channel and a fixed ID, so posting again
 * replaces it and cancelIncomingNotification removes it. The ongoing notification uses a
 * low-importance channel and is handed to the background service for startForeground. Every tap
 * target is a PendingIntent that opens MainActivity with a chosen action.
 */
package in.jalnedex.dialer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

/**
 * The notifications that keep SIP in the foreground: the incoming-call notification, posted for
 * Telecom's onShowIncomingCallUi or by the engine when Telecom refuses the call, and the ongoing one
 * of SipBackgroundService.
 */
public final class SipForegroundService {
    static final String ACTION_ANSWER = "in.jalnedex.dialer.ANSWER";
    /**
     * Fixed IDs allow one incoming-call notification at a time, kept separate from the ongoing
     * service notification.
     */
    static final int INCOMING_ID = 7401;
    static final int ONGOING_ID = 7402;
    private static final String CHANNEL_INCOMING = "jalnedex_incoming";
    private static final String CHANNEL_SERVICE = "jalnedex_service";

    private SipForegroundService() {}

    /**
     * Shows the caller's extension with a full-screen intent to MainActivity (ACTION_SHOW_INCOMING)
     * and an Answer action (in.jalnedex.dialer.ANSWER). appManaged marks a call that Telecom did not
     * take.
     */
    public static void showIncomingNotification(Context context, String remote, boolean appManaged) {
        Context app = context.getApplicationContext();
        // Creating a channel whose ID already exists does not add a second one, so this runs
        // before every post.
        NotificationManager nm = channel(app, CHANNEL_INCOMING, "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
        // Distinct request codes (1 show, 2 answer, 3 open) give each tap target its own
        // PendingIntent.
        PendingIntent show = open(app, MainActivity.ACTION_SHOW_INCOMING, 1);
        Notification n = new NotificationCompat.Builder(app, CHANNEL_INCOMING)
                .setSmallIcon(R.drawable.bg_status_dot)
                .setContentTitle("Incoming JalneDex call")
                .setContentText(SipAddressUtils.extensionOnly(remote) + (appManaged ? " • app-managed" : ""))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setContentIntent(show)
                .setFullScreenIntent(show, true)
                .addAction(0, "Answer", open(app, ACTION_ANSWER, 2))
                .build();
        nm.notify(INCOMING_ID, n);
    }

    static void cancelIncomingNotification(Context context) {
        context.getSystemService(NotificationManager.class).cancel(INCOMING_ID);
    }

    static Notification ongoing(Context context) {
        // The notification is only built here, not posted; the caller passes it to
        // startForeground.
        channel(context, CHANNEL_SERVICE, "Background SIP", NotificationManager.IMPORTANCE_LOW);
        return new NotificationCompat.Builder(context, CHANNEL_SERVICE)
                .setSmallIcon(R.drawable.bg_status_dot)
                .setContentTitle("JalneDex is ready for calls")
                .setContentText("Background SIP service keeps the account registered")
                .setOngoing(true)
                .setContentIntent(open(context, Intent.ACTION_MAIN, 3))
                .build();
    }

    private static NotificationManager channel(Context context, String id, String name, int importance) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(id, name, importance));
        return nm;
    }

    /**
     * SINGLE_TOP delivers the intent to a MainActivity already on top instead of stacking a new
     * one. Android 12 and later require an explicit mutability flag such as FLAG_IMMUTABLE.
     */
    private static PendingIntent open(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, MainActivity.class).setAction(action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
