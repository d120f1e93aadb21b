package shadows;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the device's camera (no camera here): Robolectric's ShadowCamera, whose JPEG picture is the one
 * Launch and the tests hand it in sPicture, as the device would take it (the document photo
 * stubs/data/camera/document.jpg, or a picture with no page).
 */
@Implements(Camera.class)
public class ShadowDocumentCamera extends ShadowCamera {
	public static byte[] sPicture = new byte[0];
	@RealObject
	private Camera mCamera;

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		super.takePicture(shutter, raw, null);
		if (jpeg != null) {
			jpeg.onPictureTaken(sPicture, mCamera);
		}
	}
}
