/*
 * Receives Google Cloud Messaging broadcasts and turns each one into a system notification that
 * opens ConnectActivity when tapped. onReceive stores its Context in the field first, then sorts
 * the message by type. Send errors and deleted-message reports reach showNotification as a null
 * bundle plus a text, which is also shown as a toast. Every other message passes its extras
 * bundle, from which showNotification builds a Notification model and stores it through the
 * notification DAO. Every posted notification raises the nbNotifs counter in SecurePrefs.
 */
package com.drarimex.onesource.android;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.drarimex.onesource.android.activity.ConnectActivity;
import com.drarimex.onesource.android.db.DatabaseManager;
import com.drarimex.onesource.android.model.Notification;
import com.drarimex.onesource.android.util.SecurePrefs;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.sql.SQLException;

import timber.log.Timber;

/**
 * Class that receives and process notifications coming from the GCM service.
 */
public class ExternalReceiver extends BroadcastReceiver {
    /**
     * The notification manager class.
     */
    private NotificationManager notificationManager;

    /**
     * The application context.
     */
    private Context context;

    /**
     * Returns the Notification icon depending on the API version.
     *
     * @return The icon based on the API version.
     */
    private int getNotificationIcon() {
        // API 21 and later get the silhouette drawable; older releases get the full 128 asset.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.onesourcesilhouette : R.drawable.onesource128;
    }

    /**
     * Shows the {@link Notification} after getting the data from the push notification
     * message.
     *
     * @param msg The message to be displayed within the notification.
     */
    private void showNotification(Bundle msg, String msgStr) {
        // Kept in the field because the channel creation and the final notify() call both use it.
        notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // One fixed id, so each new post replaces the notification already shown rather than
        // adding another.
        int mId = 1;
        // The app name stays the title only on the null-bundle error path; the branches below
        // overwrite it.
        String title = context.getResources().getString(R.string.app_name);
        String message = null;
        Intent intent;
        Notification notif = null;


        if (msg != null) {

            // A bundle with registration_id is a registration message. The welcome flag is read
            // and then set, so only the first such message posts a welcome; later ones return here
            // with nothing stored or counted.
            if (msg.getString("registration_id") != null) {
                if (SecurePrefs.getObject("welcome_atos", false, boolean.class)) {
                    return;
                }
                SecurePrefs.saveObject("welcome_atos", true);
                title = "Welcome to One Source";
                message = "";
            } else {
                title = msg.getString("title");
                message = msg.getString("message");
            }
            // A missing or empty title drops the whole message: it returns at the else branch
            // before anything is stored, counted or shown.
            if ((title != null) && (title.length() > 0)) {
                notif = new Notification();
                // Each field is copied from a bundle key as a string; an absent key leaves it
                // null.
                notif.setTime(msg.getString("time"));
                notif.setTitle(title);
                notif.setCategory(msg.getString("msgType"));
                notif.setMsg(message);
                notif.setIcon(msg.getString("fontawesome"));
                notif.setLink(msg.getString("url"));
                notif.setInstanceName(msg.getString("instanceName"));
                Timber.d("instance is " + msg.getString("instanceName"));
                // Links containing MIP1 are also handed to the application object before the model
                // is stored.
                if (notif.getLink() != null && notif.getLink().contains("MIP1")){
                    MyApplication application = (MyApplication) context.getApplicationContext();
                    application.onNotification(notif);
                }
                // A failed insert is only logged; the notification is still posted.
                try {
                    DatabaseManager.getInstance(context).getHelper().getNotificationDao().create(notif);
                } catch (SQLException e) {
                    Timber.e(e, "notification not stored");
                }
                String str = " ";
                for (String key : msg.keySet()) {
                    str += key + "=" + msg.get(key) + "\n";
                }
                intent = new Intent(context, ConnectActivity.class);
            } else {
                return;
            }
        } else {
            // Error path: notif stays null, so no notif extra is attached, and the text is used
            // both as the toast and as the notification body.
            intent = new Intent(context, ConnectActivity.class);
            message = msgStr;
            Toast.makeText(context, msgStr, Toast.LENGTH_LONG).show();
        }

        // NEW_TASK lets the activity start from outside an activity context; SINGLE_TOP reuses a
        // ConnectActivity already on top instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("fromNotif", true);
        intent.putExtra("instanceName", msg != null ? msg.getString("instanceName") : null);

        if (notif != null) {
            intent.putExtra("notif", notif);
        }


        // The stored default is 0, so the first message writes 1; with 4 stored, the next message
        // writes 5.
        int notificationCount = SecurePrefs.getObject("nbNotifs", 0, Integer.class) + 1;
        SecurePrefs.saveObject("nbNotifs", notificationCount);

        int importance = NotificationManager.IMPORTANCE_HIGH;

        // Channels exist only on API 26 and later; creating the same channel id again on later
        // messages does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("channel_01", "general", importance);
            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every post share one PendingIntent, whose
        // extras are replaced by those of the latest intent.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel id matches the channel created above; releases below API 26 ignore it.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_01");
        builder.setSmallIcon(getNotificationIcon());
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setAutoCancel(true);
        builder.setSound(notificationSound);
        builder.setChannelId("channel_01");
        builder.setContentIntent(pIntent);

        notificationManager.notify(mId, builder.build());
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        // Must be set before showNotification runs, because that method reads context from the
        // field.
        this.context = context;
        // Only the two literal types below are special-cased; normal messages and a null type both
        // fall to the else branch.
        String messageType = gcm.getMessageType(intent);

        Timber.i("messageType: " + messageType);

        if ("send_error".equals(messageType)) {
            showNotification(null, "Send error: " + intent.getExtras().toString());
        } else if ("deleted_messages".equals(messageType)) {
            showNotification(null, "Deleted messages on server: " + intent.getExtras().toString());
        } else {
            ////MESSAGE RECEIVED
            Timber.w("ELSE");
            Bundle extras = intent.getExtras();
            showNotification(extras, null);
        }
        // Sets the result code that an ordered broadcast passes on to later receivers.
        setResultCode(Activity.RESULT_OK);
    }

}
