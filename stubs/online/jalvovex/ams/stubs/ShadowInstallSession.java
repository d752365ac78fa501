// Stand-in for the device installer's session commit: keeps the status receiver instead of
// answering at once with no status, so that a run sends the status it means, as the installer does.
package online.jalvovex.ams.stubs;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class ShadowInstallSession extends ShadowPackageInstaller.ShadowSession {
    /** The status receiver of the last committed session. */
    public static IntentSender committed;

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        committed = statusReceiver;
    }
}
