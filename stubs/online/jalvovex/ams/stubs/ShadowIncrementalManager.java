// Stand-in for the device's check of incremental files: answering true makes the package manager
// read an APK plainly, so getPackageArchiveInfo gives a real APK's package, version code and signer
// (Robolectric's sandbox denies the mapped buffers that the APK signature verifier uses otherwise).
package online.jalvovex.ams.stubs;

import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
public class ShadowIncrementalManager {
    @Implementation
    protected static boolean isIncrementalFileFd(FileDescriptor fd) {
        return true;
    }
}
