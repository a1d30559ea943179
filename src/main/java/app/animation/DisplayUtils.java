/*
 * Static helpers for display measurement, screen size classes, bitmap scaling and encoding, and
 * text-view styling. Size queries go through the WindowManager's default display. getSize gives
 * the area apps can use, getRealSize gives the full panel, and getSystemBarInsets compares the
 * two. Methods that read the application context or decode images catch exceptions, log most of
 * them, and return a fallback (a zero point, null, -1 or a fixed text) instead of throwing.
 */
package app.animation;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import ru.talvovan.app_288000025840.ApplicationCustom;

public class DisplayUtils {

  /**
   * Size in pixels, excluding system decorations such as the navigation bar.
   */
  public static Point getDisplaySize(Context context) {
    WindowManager wm = (WindowManager)(context.getSystemService(Context.WINDOW_SERVICE));
    Display display = wm.getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    return size;
  }

  /**
   * Returns (0,0) when the activity is null or the query throws.
   */
  public static Point getWindowSize(Activity activity){
    Point p = new Point(0,0);
    if (activity != null) {
      try {
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getSize(p);
      } catch(Exception ex) {
				Logger.logException(ex);
			}
    }
    return p;
  }

  public static String describeDisplaySize(){
    Context context = ApplicationCustom.getAppContext();
    if(context == null) return "display size not available";
    try {
      Point p = getRealDisplaySize(context);
      return String.format("display size x=%d y=%d", p.x, p.y);
    } catch(Exception ex){
        Logger.logException(ex);
        return "display size not available";
    }
  }

  /**
   * Returns {width taken by bars, height taken by bars, usable width}. A narrower usable width
   * means the bars are at the side: real 2340x1080 with usable 2214x1080 gives {126, 0, 2214}.
   * Otherwise heights are compared, so real 1080x2340 with usable 1080x2214 gives {0, 126, 1080}.
   */
  public static int[] getSystemBarInsets(Context context){
    //width difference, height difference, display width
    Point dSize = getDisplaySize(context);
    Point rSize = getRealDisplaySize(context);
    int[] res = new int[3];
    res[2] = dSize.x;
    if(dSize.x < rSize.x) {
      res[0] = rSize.x - dSize.x;
      res[1] = 0;
    } else {
      res[0] = 0;
      res[1] = rSize.y - dSize.y;
    }
    return res;
  }

  /**
   * Full panel size in pixels, including areas covered by system bars.
   */
  public static Point getRealDisplaySize(Context context) {
    WindowManager wm = (WindowManager)(context.getSystemService(Context.WINDOW_SERVICE));
    Display display = wm.getDefaultDisplay();
    Point size = new Point();
    display.getRealSize(size);
    return size;
  }

  /**
   * Decodes the stream and shrinks it so the longer side equals maxSize, keeping the aspect ratio
   * with integer division; 4000x3000 with maxSize 1000 becomes 1000x750. Images already within
   * maxSize keep their size, as do all images when maxSize is zero or less. A stream that does not
   * decode makes getHeight throw, which is logged and gives null.
   */
  public static Bitmap decodeScaledBitmap(InputStream stream, int maxSize, Bitmap.CompressFormat format){
    if(stream == null) return null;
    try {
      Bitmap bil = BitmapFactory.decodeStream(new BufferedInputStream(stream));
      int h = bil.getHeight();
      int w = bil.getWidth();
      if(Math.max(h, w) > maxSize && maxSize > 0){
        int wh, hh;
        if(w > h){
          hh = h * maxSize / w;
          wh = maxSize;
        } else {
          wh = w * maxSize / h;
          hh = maxSize;
        }
        w = wh;
        h = hh;
      }
      return Bitmap.createScaledBitmap(bil, w, h, true);
    } catch(Exception ex) {
      Logger.logException(ex);
    }
    return null;
  }

  /**
   * Applies the same scaling as decodeScaledBitmap, then encodes at quality 100 in the given
   * format and returns the bytes as a new stream. On an exception it logs and returns the input
   * stream itself; on OutOfMemoryError it returns null without logging.
   */
  public static InputStream scaleImageToStream(InputStream stream, int maxSize, Bitmap.CompressFormat format){
    if(stream == null) return null;
    try {
      Bitmap bil = BitmapFactory.decodeStream(new BufferedInputStream(stream));
      int h = bil.getHeight();
      int w = bil.getWidth();
      if(Math.max(h, w) > maxSize && maxSize > 0){
        int wh, hh;
        if(w > h){
          hh = h * maxSize / w;
          wh = maxSize;
        } else {
          wh = w * maxSize / h;
          hh = maxSize;
        }
        w = wh;
        h = hh;
      }
      bil = Bitmap.createScaledBitmap(bil, w, h, true);
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      bil.compress(format, 100, bo);
      return new ByteArrayInputStream(bo.toByteArray());
    } catch(Exception ex) {
      Logger.logException(ex);
      return stream;
    } catch(OutOfMemoryError ex) {
      return null;
    }

  }

  /**
   * Returns the string representation of the layout of screen.
   * @return String
   */
  public static String describeScreenLayout(){
    try {
      Context context = ApplicationCustom.getAppContext();
      if (context != null) {
        Configuration conf = context.getResources().getConfiguration();
        // The mask keeps only the size bits of screenLayout; a size matching none of the cases
        // gives "undefined screen".
        switch (conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
          case Configuration.SCREENLAYOUT_SIZE_SMALL:
            return "small screen";
          case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            return "normal screen";
          case Configuration.SCREENLAYOUT_SIZE_LARGE:
            return "large screen";
          case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            return "extra large screen";
        }
      }
    } catch(Exception ex){
      Logger.logException(ex);
    }
    return "undefined screen";
  }

  /**
   * Возвращает тип экрана.
   * @return int : -1=small or undefined, 0=normal, 1=large, 2=extra large
   */
  public static int getScreenSizeClass(){
    try {
      Context context = ApplicationCustom.getAppContext();
      if (context != null) {
        Configuration conf = context.getResources().getConfiguration();
        switch (conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
          case Configuration.SCREENLAYOUT_SIZE_SMALL:
            return -1;

          case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            return 0;

          case Configuration.SCREENLAYOUT_SIZE_LARGE:
            return 1;

          case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            return 2;

          // An unmatched layout size is classed from the real display in dp, comparing long and
          // short sides so orientation does not matter. For example, 640x360 dp passes only the
          // 470x320 check and gives 0, while 1280x800 gives 2.
          default:
            //size class from the real display size in dp
            Point size = getRealDisplaySize(context);
            float w = ViewUtils.toDp(size.x, context);
            float h = ViewUtils.toDp(size.y, context);
            float w1 = Math.max(w, h);
            float h1 = Math.min(w, h);

            if (w1 >= 960 && h1 >= 720) return 2;

            if (w1 >= 640 && h1 >= 480) return 1;

            if (w1 >= 470 && h1 >= 320) return 0;

            return -1;
        }
      }
      return -1;
    } catch(Exception ex){
      Logger.logException(ex);
      return -1;
    }
  }

	/**
	 * Encodes at quality 100; any exception is swallowed and gives null.
	 */
	public static InputStream bitmapToStream(Bitmap bitmap, Bitmap.CompressFormat format){
		if(bitmap == null) return null;
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(format, 100, stream);
			return new ByteArrayInputStream(stream.toByteArray());
		} catch(Exception ex){}
		return null;
	}


  /** The app's font and text scale on a header text. */
  public static void applyTextStyle(android.widget.TextView view, Context context) {
    ViewUtils.applyFont(view, context);
    ViewUtils.applyTextScale(view, element.AppSettings.getTextScale());
  }

  /** Sets the text, hiding the view when there is none. */
  public static void setText(android.widget.TextView view, String text) {
    if (view == null)
      return;
    // Null text is shown as empty, and null or empty text hides the view with GONE so it takes no
    // space.
    view.setText(text == null ? "" : text);
    view.setVisibility((text == null || text.length() == 0) ? android.view.View.GONE : android.view.View.VISIBLE);
  }

  public static int dpToPx(float dp, Context context) {
    return ViewUtils.dpToPx(dp, context);
  }
}
