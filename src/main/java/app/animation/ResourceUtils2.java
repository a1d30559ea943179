package app.animation;

import android.content.Context;

import ru.talvovan.app_288000025840.ApplicationCustom;
import util.StringUtils;

/**
 * Resource ids are looked up by name; -1 means an empty name or type, no context available, or a
 * lookup failure.
 */
public class ResourceUtils2 {
	public static int getResourceId(Context context, String sName, String sType) {
		if( StringUtils.valueOrDefault(sName, "").length() == 0 ) {
			return -1;
		}

		if( StringUtils.valueOrDefault(sType, "").length() == 0 ) {
			return -1;
		}
		
		// A null context falls back to the application context.
		if(context == null) {
			context = ApplicationCustom.getAppContext();
		}

		if (context == null){
			return -1;
		}

		try {
		    // getIdentifier itself returns 0 when no resource has that name, so callers can get
		    // either 0 or -1 for a missing resource.
		    return context.getResources().getIdentifier(sName, sType, context.getPackageName());
		}
		catch(Exception ex) {
			return -1;
		}
	}

	public static int getDrawableId(Context context, String sName) {
		return getResourceId(context, sName, "drawable");
	}


	public static int getRawId(Context context, String sName) {
		return getResourceId(context, sName, "raw");
	}
}
