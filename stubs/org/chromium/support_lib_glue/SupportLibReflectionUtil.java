// Stand-in for the WebView engine's support-library glue (Android System WebView, a renderer, is not
// here). androidx.webkit, the real library, loads this class from the WebView's class loader and
// calls it through its boundary interfaces; this answers only the calls that the app's bridges make:
// the supported features, a provider for each WebView, and addWebMessageListener. A run posts a
// page's message with post(...) and reads the app's replies.
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;
import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public final class SupportLibReflectionUtil {
    private record Listener(String[] originRules, InvocationHandler handler) {}

    private static final Map<WebView, Map<String, Listener>> LISTENERS = new WeakHashMap<>();

    private SupportLibReflectionUtil() {}

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> switch (method.getName()) {
            case "getSupportedFeatures" -> new String[] {"WEB_MESSAGE_LISTENER"};
            case "createWebView" -> provider((WebView) args[0]);
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    private static InvocationHandler provider(WebView web) {
        return (proxy, method, args) -> {
            if (!method.getName().equals("addWebMessageListener")) {
                throw new UnsupportedOperationException(method.getName());
            }
            LISTENERS.computeIfAbsent(web, key -> new HashMap<>())
                    .put((String) args[0], new Listener((String[]) args[1], (InvocationHandler) args[2]));
            return null;
        };
    }

    /** The names of the objects that web's pages from sourceOrigin see. */
    public static List<String> objectsFor(WebView web, String sourceOrigin) {
        return LISTENERS.getOrDefault(web, Map.of()).entrySet().stream()
                .filter(entry -> Arrays.asList(entry.getValue().originRules()).contains(sourceOrigin))
                .map(Map.Entry::getKey).sorted().toList();
    }

    /**
     * Posts data from a frame of sourceOrigin to its object jsObject, as the engine does: only a
     * listener whose origin rules hold the sender gets it. Returns what the app replied.
     */
    public static List<String> post(
            WebView web, String jsObject, String data, String sourceOrigin, boolean isMainFrame) {
        List<String> replies = new ArrayList<>();
        if (!objectsFor(web, sourceOrigin).contains(jsObject)) return replies;
        InvocationHandler message = (proxy, method, args) -> switch (method.getName()) {
            case "getData" -> data;
            case "getPorts" -> new InvocationHandler[0];
            default -> throw new UnsupportedOperationException(method.getName());
        };
        Object[] peer = new Object[1];
        InvocationHandler reply = (proxy, method, args) -> switch (method.getName()) {
            case "getOrCreatePeer" -> peer[0] != null ? peer[0] : (peer[0] = ((Callable<?>) args[0]).call());
            case "postMessage" -> replies.add((String) args[0]);
            default -> throw new UnsupportedOperationException(method.getName());
        };
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                        WebMessageListenerBoundaryInterface.class,
                        LISTENERS.get(web).get(jsObject).handler())
                .onPostMessage(web, message, Uri.parse(sourceOrigin), isMainFrame, reply);
        return replies;
    }
}
