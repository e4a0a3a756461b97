/*
 * Builder that schedules or cancels a broadcast alarm for a receiver class. Setters record the
 * fire time, repeat interval, pending-intent flag, payload values and an optional boot receiver,
 * each returning the builder for chaining; schedule() then turns that state into a PendingIntent
 * and hands it to AlarmManager. The PendingIntent is matched by the receiver class and request
 * code, so cancelling needs a scheduler built with the same pair.
 */
package com.melvonix.android.framework.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Date;

public class AlarmScheduler {

    /**
     * The whole payload goes under this one key as a Bundle, so its values arrive nested rather
     * than as top-level intent extras.
     */
    public static final String EXTRA_PAYLOAD = "payload";

    private Class mBootReceiverClass;
    private Date mFireDate;
    private Context mContext;
    private Class mAlarmReceiverClass;
    /**
     * -1 means a one-shot alarm; any other value, including 0, is passed to setInexactRepeating in
     * schedule().
     */
    private long mRepeatIntervalMillis = -1;
    private boolean mCancelAlarm;

    private int mPendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
    /**
     * Created by the first put call; it stays null when nothing is put, and then no extra is
     * attached to the intent.
     */
    private Bundle mPayload;
    private int mRequestCode;


    public AlarmScheduler(@NonNull Context context, @NonNull Class alarmReceiverClass, int requestCode) {
        mContext = context;
        mAlarmReceiverClass = alarmReceiverClass;
        mRequestCode = requestCode;
    }

    /**
     * Set the flag for PendingIntent
     * Default: {@link PendingIntent#FLAG_UPDATE_CURRENT}.
     *
     * See {@link PendingIntent} for the flag description.
     *
     * @param pendingIntentFlag {@link PendingIntent#FLAG_UPDATE_CURRENT}, {@link PendingIntent#FLAG_CANCEL_CURRENT}
     *                          or {@link PendingIntent#FLAG_ONE_SHOT}
     * @return
     */
    public AlarmScheduler setPendingIntentFlag(int pendingIntentFlag) {
        mPendingIntentFlag = pendingIntentFlag;
        return this;
    }

    public AlarmScheduler setFireDate(@NonNull Date fireDate) {
        mFireDate = fireDate;
        return this;
    }

    public AlarmScheduler setBootReceiverClass(Class bootReceiverClass) {
        mBootReceiverClass = bootReceiverClass;
        return this;
    }

    public AlarmScheduler putParcelable(@NonNull String key, @NonNull Parcelable value) {
        if (mPayload == null) {
            mPayload = new Bundle();
        }
        mPayload.putParcelable(key, value);
        return this;
    }

    public AlarmScheduler putInt(@NonNull String key, int value) {
        if (mPayload == null) {
            mPayload = new Bundle();
        }
        mPayload.putInt(key, value);
        return this;
    }

    public AlarmScheduler putString(@NonNull String key, @NonNull String value) {
        if (mPayload == null) {
            mPayload = new Bundle();
        }
        mPayload.putString(key, value);
        return this;
    }


    /**
     * @param intervalMillis Set the repetition interval in milliseconds
     * @return
     */
    public AlarmScheduler setRepeatIntervalMillis(long intervalMillis) {
        mRepeatIntervalMillis = intervalMillis;
        return this;
    }

    /**
     * Set boolean cancel alarm
     * Default: false
     *
     * @param cancelAlarm true if request to cancel scheduled alarm
     * @return
     */
    public AlarmScheduler cancelAlarm(boolean cancelAlarm) {
        mCancelAlarm = cancelAlarm;
        return this;
    }


    public void schedule() {

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(mContext, mAlarmReceiverClass);
        // A missing or empty payload adds no extra.
        if (mPayload != null && mPayload.size() > 0) {
            intent.putExtra(EXTRA_PAYLOAD, mPayload);
        }

        // With the default FLAG_UPDATE_CURRENT an existing matching PendingIntent is kept and its
        // extras are replaced by this payload.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, mRequestCode, intent, mPendingIntentFlag);

        try {
            // Cancel or schedule alarm
            if (mCancelAlarm) {
                // Both steps run: the PendingIntent itself is cancelled and AlarmManager drops any
                // alarm registered with a matching one.
                pendingIntent.cancel();
                alarmManager.cancel(pendingIntent);
            } else {
                if (mRepeatIntervalMillis != -1) {
                    // Uses wall-clock time and wakes the device; a fire date is required on this
                    // path, because a null one throws and the catch below returns early.
                    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, mFireDate.getTime(), mRepeatIntervalMillis, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, mFireDate.getTime(), pendingIntent);
                }
            }
        } catch (NullPointerException ne) {
            // Returning here also skips enabling the boot receiver below.
            return;
        }


        // Enable boot receiver to resume alarms when the device restarted
        if (mBootReceiverClass != null) {
            // The boot receiver is enabled after cancelling as well as after scheduling; this
            // class never disables it.
            ComponentName receiver = new ComponentName(mContext, mBootReceiverClass);
            PackageManager pm = mContext.getPackageManager();
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }
}
