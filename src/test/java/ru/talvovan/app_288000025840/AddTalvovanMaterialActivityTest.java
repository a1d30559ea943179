/*
 * A Robolectric test that posts a press release with a cover photo and one attachment to a
 * community channel and checks what the server recorded. The channel is seeded on the server, the
 * launcher is opened signed in through ForumsFragmentTest, and the channel row's popup menu opens
 * the add-material screen. file writes real files into the app's files directory, and pick feeds
 * their Uris back to the screen as results of the picker it started. After submitting, the test
 * reads the material's fields and file entries from the server's community store.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import server.CommunityApi;

@RunWith(RobolectricTestRunner.class)
public class AddTalvovanMaterialActivityTest {
  @Rule public ServerRule rule = new ServerRule();

  /**
   * Writes an 8×8 PNG or a short UTF-8 text under the app's files directory and returns a file
   * Uri, so the screen reads real content from the picked Uri.
   */
  private static Uri file(String name, boolean image) throws Exception {
    File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    try (FileOutputStream out = new FileOutputStream(f)) {
      if (image)
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
      else
        out.write("программа встречи".getBytes("UTF-8"));
    }
    return Uri.fromFile(f);
  }

  /**
   * The tap must start an activity for result, since the result is delivered back against that
   * Intent; if nothing was started, pick is null and the next line throws.
   */
  private static void pick(AddTalvovanMaterialActivity screen, int button, Uri uri) {
    CommunityScreens.tap(screen, button);
    ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
    shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
  }

  @Test
  public void aPressReleaseWithPhotoAndAttachmentIsPostedToTheCommunityChosenInTheForumsTab() throws Exception {
    int anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    int channel = rule.server.addChannel("Клуб", anna);
    rule.server.forums().setType(channel, 4);
    ContactsMainMenuActivity launcher = ForumsFragmentTest.launch("anna@example.ru", "secret1").get();
    ForumsFragmentTest.row(launcher, "Клуб").findViewById(R.id.forumOneItemPopupMenuBtn).performClick();
    ForumsFragmentTest.pick("Добавить материал");
    AddTalvovanMaterialActivity screen = CommunityScreens.started(launcher, AddTalvovanMaterialActivity.class);

    ((RadioButton) screen.findViewById(R.id.activityAddTalvovanMaterialTypePressRelease)).setChecked(true);
    // Submitting before any text is typed must stop at title validation and show its toast.
    CommunityScreens.tap(screen, R.id.activityAddTalvovanMaterialAddBtnLayout);
    assertEquals("Введите заголовок", ShadowToast.getTextOfLatestToast());
    CommunityScreens.type(screen, R.id.activityAddTalvovanMaterialTitleEditText, "Турнир");
    CommunityScreens.type(screen, R.id.activityAddTalvovanMaterialMessageEditText, "Турнир пройдёт в субботу");
    CommunityScreens.type(screen, R.id.activityAddTalvovanMaterialSourceNameEditText, "Клуб");
    ((CheckBox) screen.findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBox)).setChecked(true);
    pick(screen, R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayout, file("cover.png", true));
    // A picked main photo shows its preview layout.
    assertEquals(View.VISIBLE, screen.findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewLayout).getVisibility());
    pick(screen, R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayout, file("plan.txt", false));

    CommunityScreens.tap(screen, R.id.activityAddTalvovanMaterialAddBtnLayout);
    // Posting is asynchronous; the screen finishes once the server has accepted the material.
    ServerRule.waitFor(screen::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    List<CommunityApi.Material> posted = rule.server.community.materials(channel);
    assertEquals(1, posted.size());
    Map<String, String> fields = posted.get(0).fields();
    assertEquals("press_release", fields.get("type"));
    assertEquals("Турнир", fields.get("title"));
    assertEquals("Турнир пройдёт в субботу", fields.get("text"));
    assertEquals("1", fields.get("close_comments"));
    assertEquals("0", fields.get("post_time"));
    // Each file entry ends with a colon and one more part; cutting at the last ':' leaves field
    // and file name, so "photo:cover.png:x" becomes "photo:cover.png", and the first attachment is
    // numbered 0.
    assertEquals(List.of("photo:cover.png", "attachment_0:plan.txt"),
        posted.get(0).files().stream().map(f -> f.substring(0, f.lastIndexOf(':'))).toList());
  }
}
