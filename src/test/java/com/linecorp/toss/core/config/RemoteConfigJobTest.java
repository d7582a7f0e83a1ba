/*
 * Starts the main screen under an application whose API address is a closed loopback port. The
 * test subscribes itself to the event bus and keeps the last GpopConfig posted in `linked`, then
 * waits for that config's linked SSL address to be the server's base URL while the current file
 * server domain still differs. Two CONNECTIVITY_ACTION broadcasts then take the network away and
 * bring it back, and the test waits for the server's map signing key. After that, every domain of
 * the current TossConfig must be the base URL. tearDown closes the main screen and leaves the bus.
 */
package com.linecorp.toss.core.config;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.google.GoogleMapSigningKeyHolder;
import com.linecorp.toss.testsupport.TestSupport;
import com.linecorp.toss.testsupport.TestTossApplication;
import com.linecorp.toss.ui.activity.MainActivity;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4: the remote config the main screen asks for at start, from the replacement server; with
 * the API address down the app switches to the fallback address and asks again when the network
 * comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigJobTest {

    private ActivityController<MainActivity> main;
    /**
     * Set by gpopConfigChanged for each GpopConfig posted; it stays null until the first one
     * arrives.
     */
    private GpopConfig linked;

    @After
    public void tearDown() {
        main.pause().stop().destroy();
        EventBusProvider.getInstance().unregister(this);
    }

    @Test
    @Config(application = PrimaryDownApplication.class)
    public void configComesFromTheFallbackAddressOnceTheNetworkIsBack() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        final TossApplication app = TossApplication.getInstance();
        final String base = TestTossApplication.server().getBaseUrl();
        // Registered before the main screen starts, so no GpopConfig posted during startup is
        // missed.
        EventBusProvider.getInstance().register(this);

        main = Robolectric.buildActivity(MainActivity.class).setup();
        // service_info fails on the API address: the app switches to the fallback address.
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return base.equals(linked.getLinkedSsl());
            }
        }, 20000));
        // The config in use is not yet the server's, so the equality checks at the end show that a
        // new fetch took place.
        assertNotEquals(base, app.getCurrentTossConfig().getTossFileServerDomain());

        // The network goes and comes back: the config is asked for again.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager connectivity = shadowOf(connectivityManager);
        // The connected network is saved so that the same object can be put back after the outage.
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        connectivity.setActiveNetworkInfo(null);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The first broadcast is handled before the network returns, so the app sees a state with
        // no network and then a connected one.
        shadowOf(Looper.getMainLooper()).idle();
        connectivity.setActiveNetworkInfo(network);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Asks the server directly for the map key and cuts the value out of the raw JSON: for
        // {"key":"abc"} the text after "key":" is abc"}, and the part before the next quote is
        // abc.
        final String key = TestTossApplication.server().post(null, "/linetoss/toss/map_key").split("\"key\":\"")[1]
                .split("\"")[0];
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The test waits up to 20 seconds for the holder to carry that key.
                return key.equals(GoogleMapSigningKeyHolder.getInstance().getSigningKey());
            }
        }, 20000));
        TossConfig config = app.getCurrentTossConfig();
        assertEquals(base, config.getTossFileServerDomain());
        assertEquals(base, config.getTossWebServerDomain());
        assertEquals(base, config.getTossCdnDomain());
        // 500 × 1024 × 1024 = 524,288,000 bytes.
        assertEquals(500L * 1024 * 1024, config.getVideoMaxSize());
    }

    @Subscribe
    public void gpopConfigChanged(GpopConfig gpopConfig) {
        // Otto calls this for each GpopConfig posted while the test is registered.
        linked = gpopConfig;
    }

    /**
     * The host's part with the API address on a loopback port nothing answers on.
     */
    public static class PrimaryDownApplication extends TestTossApplication {
        @Override
        protected String apiAddress(String base) {
            try {
                // Port 0 lets the system pick a free port; closing the socket straight away leaves
                // that port with nothing listening on it.
                ServerSocket socket = new ServerSocket(0);
                socket.close();
                return "http://localhost:" + socket.getLocalPort();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
