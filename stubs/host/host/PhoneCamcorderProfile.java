// Stand-in for the phone's camcorder profiles, which Robolectric leaves out (CamcorderProfile.get
// finds no camera): the back camera's high quality, 1280x720 at 30 fps, H.264 at 4,000,000 b/s,
// AAC at 128,000 b/s.
package host;

import android.media.CamcorderProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;

@Implements(CamcorderProfile.class)
public class PhoneCamcorderProfile {
  @Implementation
  protected static CamcorderProfile get(int quality) {
    return ShadowCamcorderProfile.createProfile(30, quality, 2, 2, 4000000, 30, 1280, 720, 3, 128000, 44100, 2);
  }
}
