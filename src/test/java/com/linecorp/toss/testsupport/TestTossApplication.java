package com.linecorp.toss.testsupport;

import android.os.SystemClock;

import com.linecorp.toss.TossApplication;
import com.linecorp.toss.support.util.SharedPreferenceUtils;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.squareup.otto.Bus;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import tossserver.TossServer;

/**
 * The host's part before the app starts, as a device would have it: a fresh replacement server on
 * its default loopback address (the login URLs in res/values/server.xml name it) and the settings
 * that point the app at it, written before TossApplication.onCreate reads them. Everything after
 * that is the app's own TossApplication.
 */
public class TestTossApplication extends TossApplication {

    private static TossServer server;

    public static TossServer server() {
        return server;
    }

    @Override
    public void onCreate() {
        if (server != null) {
            server.stop();
        }
        try {
            server = TossServer.start(Integer.getInteger("toss.test.port", TossServer.DEFAULT_PORT));
        } catch (IOException e) {
            throw new IllegalStateException("replacement server did not start", e);
        }
        // The device's clock tells the real time (DateUtils.isToday reads it); Robolectric's starts in 1970.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        String base = server.getBaseUrl();
        SharedPreferenceUtils.putPreferenceValue(this, "GPOP_SSL", apiAddress(base));
        SharedPreferenceUtils.putPreferenceValue(this, "GPOP_FALLBACK_SSL", base);
        SharedPreferenceUtils.putPreferenceValue(this, "GOOGLE_MAPS_API_URL", base + "/maps/api");
        SharedPreferenceUtils.putPreferenceValue(this, "NSW_SERVER_URL", base);
        // The image loader is a process-wide singleton that keeps the first application otherwise.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        clearEventBus();
        super.onCreate();
    }

    /**
     * A new process starts with an empty bus; Robolectric keeps the static one, and with it the
     * subscribers of the previous test's activities, which nothing destroys.
     */
    private static void clearEventBus() {
        try {
            for (String name : new String[]{"handlersByType", "producersByType"}) {
                Field field = Bus.class.getDeclaredField(name);
                field.setAccessible(true);
                ((Map<?, ?>) field.get(EventBusProvider.getInstance())).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The API address written as GPOP_SSL: the server's. A test's application may name another
     * (one nothing answers on) to make the app fail over to GPOP_FALLBACK_SSL, the server's.
     */
    protected String apiAddress(String base) {
        return base;
    }
}
