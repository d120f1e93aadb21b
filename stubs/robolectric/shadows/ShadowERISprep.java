package shadows;

import android.content.Context;

import com.drarilor.eris.ERISprep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the ERIS image library (libERISIPP.so), which is not to be had here: a Robolectric
 * shadow of ERISprep's natives. SetActivity keeps the application context the library works in.
 */
@Implements(ERISprep.class)
public class ShadowERISprep {
	static Context sContext;

	@Implementation
	protected static int SetActivity(Context context) {
		sContext = context;
		return 0;
	}
}
