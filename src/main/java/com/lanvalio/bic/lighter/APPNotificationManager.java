/*
 * Posts the app's local notifications: a periodic reminder, and a questionnaire alert raised by
 * FCM events. A process-wide singleton keeps the system NotificationManager and the application
 * context. It creates the notification channel on Android O and later, and registers a listener
 * with FCMManager whose callback posts the questionnaire notification. Each notification is first
 * described by a NotificationMeta, filled through its Builder; build(int) then resolves it into a
 * large icon bitmap and a pending intent that opens MainActivity. generateNotification turns that
 * meta into a Notification on the shared channel and group, and notify posts it under a fixed ID,
 * so a new one replaces the last of its kind.
 */
package com.lanvalio.bic.lighter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.annotation.MainThread;
import androidx.core.app.NotificationCompat;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.UIUtils;
import com.lanvalio.bic.lighter.fcm.FCMEventListener;
import com.lanvalio.bic.lighter.fcm.FCMManager;

import javax.annotation.Nonnull;

public final class APPNotificationManager {
    private final static String DTAG = "RemoteNotificationManager";

    /**
     * Set once by getInstance and never cleared, so only the context from the first call is used.
     */
    private static APPNotificationManager instance = null;

    private final NotificationManager mNotificationManager;
    private final Context mContext;

    /**
     * Immutable set of values read by generateNotification. The large icon bitmap and the pending
     * intent are resolved once, in Builder.build(int).
     */
    private static class NotificationMeta {
        private final String mTitle;
        private final String mMsgText;
        private final Bitmap mMsgBitmap;

        private final int mSmallIconRes;

        /**
         * Holds a ready bitmap rather than the builder's drawable resource, so
         * generateNotification loads no resources.
         */
        private final Bitmap mLargeIcon;

        private final PendingIntent mPendingIntent;

        NotificationMeta(@Nonnull String title, @Nonnull String msgText,
                         Bitmap msgBitmap,
                         int smallIconRes, Bitmap largeIcon, PendingIntent intent) {

            mTitle = title;
            mMsgText = msgText;
            mMsgBitmap = msgBitmap;

            mSmallIconRes = smallIconRes;
            mLargeIcon = largeIcon;

            mPendingIntent = intent;
        }

        String getTitle() {
            return mTitle;
        }

        String getMsgText() {
            return mMsgText;
        }

        Bitmap getMsgBitmap() {
            return mMsgBitmap;
        }

        int getSmallIconRes() {
            return mSmallIconRes;
        }

        Bitmap getLargeIcon() {
            return mLargeIcon;
        }

        PendingIntent getPendingIntent() {
            return mPendingIntent;
        }

        /**
         * Collects notification values, starting from defaults: empty title and text, no picture,
         * the empty drawable for both icons, and no tint. The intent always targets MainActivity,
         * and each setter returns this for chaining.
         */
        static class Builder {
            private final Context mContext;
            private final Intent mIntent;

            private String mTitle = "";
            private String mMsgText = "";
            private Bitmap mMsgBitmap = null;

            private int mLargeIconRes = R.drawable.empty;
            /**
             * Zero means no tint, because build only tints when this value is positive.
             */
            private int mLargeIconColorRes = 0;
            private int mSmallIconRes = R.drawable.empty;

            Builder(Context context) {
                mContext = context;

                // FLAG_ACTIVITY_CLEAR_TOP reuses a MainActivity already in the task by closing the
                // activities above it, instead of stacking a new copy. setIntentAction can replace
                // the default action.
                mIntent = new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .setAction(APP_NOTIFY_DEFAULT_KEY);
            }

            /**
             * A null title is ignored, and the earlier value stays, empty by default.
             */
            Builder setTitle(@Nonnull String title) {
                if (title != null) {
                    mTitle = title;
                }
                return this;
            }

            /**
             * Same rule as setTitle: a null text leaves the current text unchanged.
             */
            Builder setMsgText(@Nonnull String text) {
                if (text != null) {
                    mMsgText = text;
                }
                return this;
            }

            Builder setMsgBitmap(Bitmap msgBitmap) {
                mMsgBitmap = msgBitmap;
                return this;
            }

            Builder setSmallIcon(int drawable) {
                mSmallIconRes = drawable;
                return this;
            }

            Builder setLargeIcon(int drawable) {
                mLargeIconRes = drawable;
                return this;
            }

            Builder setLargeIconColorRes(int color) {
                mLargeIconColorRes = color;
                return this;
            }

            /**
             * The action must not be null, because isEmpty is called on it. An empty action keeps
             * the current action.
             */
            Builder setIntentAction(@Nonnull String action) {
                if (!action.isEmpty()) {
                    mIntent.setAction(action);
                }
                return this;
            }

            @SuppressWarnings("SameParameterValue")
            Builder putIntentExtra(@Nonnull String key, @Nonnull String val) {
                if (!key.isEmpty() && !val.isEmpty()) {
                    mIntent.putExtra(key, val);
                }
                return this;
            }

            /**
             * requestCode becomes the PendingIntent request code. Both callers pass the same
             * number they later use as the notification ID.
             */
            NotificationMeta build(int requestCode) {
                Bitmap largeIcon;

                try {
                    // Tints the drawable only when a positive color resource was set, as both
                    // callers do with R.color.colorAccent. Otherwise the drawable is loaded
                    // untinted.
                    if (mLargeIconColorRes > 0) {
                        largeIcon = UIUtils.getBitmap(mContext, mLargeIconRes, mLargeIconColorRes);
                    } else {
                        largeIcon = UIUtils.getBitmap(mContext, mLargeIconRes);
                    }
                } catch (Throwable e) {
                    // Any failure, such as a missing drawable, falls back to a 1x1 bitmap, so the
                    // notification can still be built.
                    largeIcon = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
                }

                // Each notification passes its own request code, so each gets its own pending
                // intent. FLAG_ONE_SHOT lets the pending intent be sent only once.
                PendingIntent pi = PendingIntent.getActivity(mContext, requestCode, mIntent, PendingIntent.FLAG_ONE_SHOT);

                return new NotificationMeta(
                        mTitle,
                        mMsgText,
                        mMsgBitmap,
                        mSmallIconRes,
                        largeIcon,
                        pi);
            }
        }
    }

    /**
     * Forwards FCM questionnaire events to this manager. It is registered in the constructor, so
     * these events produce notifications only after getInstance has run once.
     */
    private final FCMEventListener mFCMEventListener = new FCMEventListener() {

        @Override
        public void onQuestionnaireAvailable(String title, String content) {
            notifyQuestionnaireAvailable(title, content);
        }
    };

    /**
     * invoker is used only in the log line.
     */
    private APPNotificationManager(Context context, String invoker) {
        Log.i(DTAG, "Initializing from " + invoker + " ...");

        // Keeps the application context, so the long-lived singleton does not hold the caller's
        // activity or receiver context.
        mContext = context.getApplicationContext();
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. generateNotification posts on this
        // channel's ID, and IMPORTANCE_HIGH with lights and vibration sets how the system presents
        // each notification on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final CharSequence name = context.getString(R.string.APP_NAME);
            final String description = name.toString();
            final int importance = NotificationManager.IMPORTANCE_HIGH;
            final NotificationChannel mChannel =
                    new NotificationChannel(APP_CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        FCMManager.register(mFCMEventListener);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. Log.getCaller supplies
     * the invoker name for the log.
     */
    public static synchronized APPNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new APPNotificationManager(context, Log.getCaller());
        }
        return instance;
    }

    /**
     * Posts under ID 0, replacing any periodic notification still shown. The large icon stays the
     * default empty drawable, tinted with the accent color.
     */
    @MainThread
    public void notifyPeriodic() {
        Log.i(DTAG, "Request to generate the periodic notify...");

        final String title = mContext.getString(R.string.LIGHTER_NOTIFICATION_PERIODIC_TITLE);
        final String msg = mContext.getString(R.string.LIGHTER_NOTIFICATION_PERIODIC_SUBTITLE);

        notify(APP_NOTIFY_LIGHTER_CHARGING_ID,
                generateNotification(
                        new NotificationMeta.Builder(mContext)
                                .setTitle(title)
                                .setMsgText(msg)
                                .setSmallIcon(R.drawable.ic_app_notification)
                                .setLargeIconColorRes(R.color.colorAccent)
                                .setIntentAction(APP_NOTIFY_DEFAULT_KEY)
                                .build(APP_NOTIFY_LIGHTER_CHARGING_ID)));
    }

    /**
     * Called from the FCM listener with the event's title and text. Null values leave the
     * builder's empty defaults. It uses ID 1, so it never replaces the periodic notification, but
     * it does replace an earlier questionnaire notification.
     */
    private void notifyQuestionnaireAvailable(String title, String text) {
        notify(APP_NOTIFY_QUESTIONNAIRE_ID,
                generateNotification(
                        new NotificationMeta.Builder(mContext)
                                .setTitle(title)
                                .setMsgText(text)
                                .setSmallIcon(R.drawable.ic_app_notification)
                                .setLargeIconColorRes(R.color.colorAccent)
                                .setLargeIcon(R.drawable.ic_questionnaire_white)
                                .setIntentAction(APP_NOTIFY_DEFAULT_KEY)
                                .build(APP_NOTIFY_QUESTIONNAIRE_ID)));
    }

    /**
     * Posting with an ID that is already shown updates that notification in place.
     */
    private void notify(int id, Notification notification) {
        mNotificationManager.notify(id, notification);
    }

    /**
     * Builds on the app channel and group with auto-cancel, so a tap fires the pending intent and
     * dismisses the notification. BigTextStyle shows the full message when expanded. If a message
     * bitmap is set, BigPictureStyle replaces it and shows the text as its summary.
     */
    private Notification generateNotification(@Nonnull NotificationMeta meta) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, APP_CHANNEL_ID)
                .setContentIntent(meta.getPendingIntent())
                .setContentTitle(meta.getTitle())
                .setContentText(meta.getMsgText())
                .setLargeIcon(meta.getLargeIcon())
                .setSmallIcon(meta.getSmallIconRes())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(meta.getMsgText()))
                .setAutoCancel(true)
                .setGroup(APP_GROUP_ID)
                .setColor(UIUtils.getColor(mContext, R.color.colorAccent))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_ALL)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE);

        // Sets the group-summary flag only when the app has no active notifications. The first
        // notification posted into an empty tray carries the flag; later ones do not.
        if (mNotificationManager.getActiveNotifications().length == 0) {
            builder.setGroupSummary(true);
        }

        Bitmap bitmap = meta.getMsgBitmap();
        if (bitmap != null) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.bigPicture(bitmap).setSummaryText(meta.getMsgText());
            builder.setStyle(style);
        }

        return builder.build();
    }

    /**
     * The notification IDs below are also the PendingIntent request codes.
     */
    private final static String APP_GROUP_ID = "com.lanvalio.bic.lighter.group.01";
    private final static String APP_CHANNEL_ID = "com.lanvalio.bic.lighter.Channel.01";

    private final static String APP_NOTIFY_DEFAULT_KEY = "com.lanvalio.bic.lighter.notification.default";

    private final static int APP_NOTIFY_LIGHTER_CHARGING_ID = 0;
    private final static int APP_NOTIFY_QUESTIONNAIRE_ID = 1;
}
