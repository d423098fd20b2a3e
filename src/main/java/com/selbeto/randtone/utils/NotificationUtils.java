/*
 * Posts one notification with a title, text and tap intent; it is removed when tapped and uses the
 * default sound and vibration. The fixed id 100 means each call replaces the previous
 * notification. On Android O and later it is posted to channel id "service".
 */
package com.selbeto.randtone.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.selbeto.randtone.R;

public class NotificationUtils
{
    public static void showNotification(Context context, String title, String message, PendingIntent contentIntent)
    {
        Notification.Builder builder = new Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("service");
        }
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        // The icon and flags are set on the built Notification's fields, after build().
        notification.icon = R.drawable.ic_launcher;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(100, notification);
    }
}
