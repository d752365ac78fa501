// Stand-in for the device's SigningInfo: an empty shadow in place of Robolectric's, which drops the
// signer data, so that the real class keeps the signers of an APK and of the installed app.
package online.jalvovex.ams.stubs;

import android.content.pm.SigningInfo;
import org.robolectric.annotation.Implements;

@Implements(SigningInfo.class)
public class ShadowRealSigningInfo {}
