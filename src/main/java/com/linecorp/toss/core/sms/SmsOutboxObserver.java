/*
 * ContentObserver that, on every change notification, loads the newest outbox SMS through SmsDao
 * and hands it to the listener. Nothing is delivered until setListener is called, or when no SMS
 * is found. The query runs on the thread of the Handler passed to the constructor.
 */
package com.linecorp.toss.core.sms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

@SuppressLint("NewApi")
public class SmsOutboxObserver extends ContentObserver {

    public interface SmsOutboxListener {

        void onChange(Sms sms);
    }

    private SmsDao smsDao;
    private SmsOutboxListener listener;

    public SmsOutboxObserver(Context applicationContext, Handler handler) {
        super(handler);
        this.smsDao = new SmsDao(applicationContext);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean deliverSelfNotifications() {
        // Returning true means changes triggered by this observer itself are also delivered to
        // onChange.
        return true;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // The notification does not say which row changed, so the newest outbox row is re-read on
        // each call.
        Sms sms = smsDao.selectLatestOutboxSms();

        if (listener != null && sms != null) {
            listener.onChange(sms);
        }
    }

    public void setListener(SmsOutboxListener listener) {
        this.listener = listener;
    }
}
