/*
 * Supplies one process-wide Otto Bus whose post delivers each event on the Android main thread,
 * whichever thread posts it.
 */
package com.linecorp.toss.ui.common;

import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.concurrent.Executor;

import retrofit.android.MainThreadExecutor;

/**
 * Provide a single instance of the Event Bus.
 */
public class EventBusProvider
{
    private static final Bus EVENT_BUS = new TossEventBus();

    private EventBusProvider()
    {
    }

    public static Bus getInstance()
    {
        return EVENT_BUS;
    }

    public static class TossEventBus extends Bus
    {
        private final Executor mainThreadExecutor = new MainThreadExecutor();

        public TossEventBus()
        {
            // ThreadEnforcer.ANY lifts Otto's thread check so any thread may call post; the
            // override below then moves delivery onto the main thread.
            super(ThreadEnforcer.ANY);
        }

        @Override
        public void post(final Object event)
        {
            // On the main thread the event reaches subscribers before post returns. From any other
            // thread it is queued on the main thread and post returns at once.
            if (Looper.myLooper() == Looper.getMainLooper())
            {
                super.post(event);
            }
            else
            {
                mainThreadExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The qualified super call reaches Bus.post directly instead of
                        // re-entering this override.
                        TossEventBus.super.post(event);
                    }
                });
            }
        }
    }

}
