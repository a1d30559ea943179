/*
 * Checks that an image which failed to download is fetched again when it is tapped. A local HTTP
 * server answers the first request with 503 and every later one with a small PNG. The viewer is
 * opened through SettingsScreens with one image URL, and the code waits for that first request and
 * lets pending work settle. It then confirms no drawable was set, taps the image and waits for the
 * picture to appear. tearDown calls SettingsScreens.closeAll to close what open started.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/** A message's images, as the link handler opens them. */
@RunWith(RobolectricTestRunner.class)
public class ImgViewerActivityTest {
  @After
  public void tearDown() {
    SettingsScreens.closeAll();
  }

  @Test
  public void anImageThatFailedToLoadIsLoadedWhenShownAgain() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A 4x4 RGB image is encoded to PNG in memory, so the server sends real image bytes without
    // needing a file.
    ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
    AtomicInteger requests = new AtomicInteger();
    // Port 0 lets the system pick a free port, so the URL below is built from getAddress after the
    // server is created.
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // the first request meets a brief failure, the next ones get the picture
    http.createContext("/pic.png", exchange -> {
      // The counter is raised before the check, so the first call sees 1 and gets 503, and the
      // second sees 2 and gets 200 with the picture.
      boolean up = requests.incrementAndGet() > 1;
      // A length of -1 tells HttpServer that the 503 has no body.
      exchange.sendResponseHeaders(up ? 200 : 503, up ? png.size() : -1);
      if (up)
        exchange.getResponseBody().write(png.toByteArray());
      exchange.close();
    });
    http.start();
    try {
      Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImgViewerActivity.class)
          .putExtra("img_count_param", 1)
          .putExtra("img_url_prefix_0", "http://127.0.0.1:" + http.getAddress().getPort() + "/pic.png");
      ImgViewerActivity viewer = SettingsScreens.open(ImgViewerActivity.class, intent);
      LinearLayout root = (LinearLayout) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
      // The image is taken as child 1 of the content root's first child, so a change to the
      // viewer's layout order breaks this cast.
      ImageView image = (ImageView) root.getChildAt(1);
      ServerRule.waitFor(() -> requests.get() == 1);
      // Settling after the first request lets the failure be handled before the drawable is
      // checked, so the null check is not just an early read.
      ServerRule.settle();
      assertNull(image.getDrawable());
      image.performClick();
      ServerRule.waitFor(() -> image.getDrawable() != null);
    } finally {
      // stop(0) in finally shuts the server down at once, even when an assertion or the wait
      // fails.
      http.stop(0);
    }
  }
}
