// Stand-in for the WebView engine's loader: gives Robolectric's WebView the class loader that holds
// the engine glue stand-in (org.chromium.support_lib_glue.SupportLibReflectionUtil).
package online.jalvovex.ams.stubs;

import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowEngineWebView extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return ShadowEngineWebView.class.getClassLoader();
    }
}
