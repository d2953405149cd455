/*
 * Lazily builds one controller on the first getInstance call and hands back that same object on
 * every later call.
 */
package chat.scrt.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider's ServiceWorkerController, which Robolectric lacks (its
 * getInstance throws): one controller that keeps the settings and the client that the app gives
 * it. Registered in robolectric.properties.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static Controller instance;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        if (instance == null) instance = new Controller();
        return instance;
    }

    public static final class Controller extends ServiceWorkerController {
        private final Settings settings = new Settings();
        private ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return settings;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            // The client is only stored; unlike the real controller, this stub never passes any
            // service worker request to it.
            this.client = client;
        }

        public ServiceWorkerClient getServiceWorkerClient() {
            return client;
        }
    }

    private static final class Settings extends ServiceWorkerWebSettings {
        private int cacheMode = WebSettings.LOAD_DEFAULT;
        private boolean contentAccess = true;
        private boolean fileAccess = true;
        private boolean blockNetworkLoads;

        @Override public void setCacheMode(int mode) { cacheMode = mode; }
        @Override public int getCacheMode() { return cacheMode; }
        @Override public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
        @Override public boolean getAllowContentAccess() { return contentAccess; }
        @Override public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
        @Override public boolean getAllowFileAccess() { return fileAccess; }
        @Override public void setBlockNetworkLoads(boolean block) { blockNetworkLoads = block; }
        @Override public boolean getBlockNetworkLoads() { return blockNetworkLoads; }
    }
}
