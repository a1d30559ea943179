/*
 * Tests the create-community form, reached through the launcher's main menu entry "Создать
 * сообщество" by a seeded user who owns one channel. The tests pick a type, fill in fields and
 * load a logo from the camera or the gallery, delivering those results to the screen by hand, then
 * submit. They then check the community stored on the server and the done step. createCommunity is
 * shared with the rename tests and returns the screen already on its done step.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import model.Element;
import ru.talvovan.app_288000025840.utils.CameraUtils;
import server.CommunityApi;

@RunWith(RobolectricTestRunner.class)
public class CreateTalvovanCommunityActivityTest {
  @Rule public ServerRule rule = new ServerRule();
  private int anna;
  private int club;

  @Before
  public void signIn() {
    anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    // Анна's channel becomes the only parent choice, and its id is later expected in parent_id.
    club = rule.server.addChannel("Клуб", anna);
    CommunityScreens.signIn("anna@example.ru", "secret1");
  }

  /**
   * Compresses an 8x8 bitmap to PNG, giving real image bytes that can be loaded as a logo.
   */
  private static byte[] png() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  @Test
  public void createsAClosedCommunityWithParentAndCameraLogo() throws Exception {
    CreateTalvovanCommunityActivity screen = CommunityScreens.fromMainMenu(CreateTalvovanCommunityActivity.class, "Создать сообщество");
    // Choosing the in-organisation type reveals the parent spinner, preselected to the channel.
    CommunityScreens.tap(screen, R.id.talvovanCreateCommnunityInOrgTypeText);
    assertEquals(View.VISIBLE, screen.findViewById(R.id.talvovanCreateCommunityParentLayout).getVisibility());
    assertEquals("Клуб", ((Element) ((Spinner) screen.findViewById(R.id.talvovanCreateCommunityParentSpinner)).getSelectedItem()).getTitle());
    // Padded with spaces; the server is expected to store "Любители чая" without them.
    CommunityScreens.type(screen, R.id.talvovanCreateCommunityNameEditText, " Любители чая ");
    CommunityScreens.type(screen, R.id.talvovanCreateCommunityDescriptionEditText, "Встречи по субботам");
    CommunityScreens.type(screen, R.id.talvovanCreateCommunityPhoneEditText, "+7 900 000-00-00");
    CommunityScreens.type(screen, R.id.talvovanCreateCommunityEmailEditText, "tea@example.ru");
    ((CheckBox) screen.findViewById(R.id.talvovanCreateCommunityParticipantsClosedCheckBox)).setChecked(true);
    // Once closed membership is ticked, the confirmation option must be checked and locked.
    RadioButton confirm = screen.findViewById(R.id.talvovanCreateCommunityParticipantsRBtnConfirmation);
    assertTrue(confirm.isChecked());
    assertFalse(confirm.isEnabled());

    CommunityScreens.tap(screen, R.id.talvovanCreateCommunityLogoLoadText);
    CommunityScreens.pickPopupItem("Камера");
    ShadowActivity.IntentForResult camera;
    // Skips any other intents started for a result until the image-capture one turns up.
    do {
      camera = shadowOf(screen).getNextStartedActivityForResult();
    } while (camera != null && !MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.intent.getAction()));
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    // The test writes a PNG to the file the screen reads after capture, before delivering the
    // result; that is why the result carries no data intent.
    File photo = CameraUtils.getImageFile(5556);
    try (FileOutputStream out = new FileOutputStream(photo)) {
      out.write(png());
    }
    shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
    assertEquals(View.VISIBLE, screen.findViewById(R.id.talvovanCreateCommunityLogoPreviewLayout).getVisibility());

    CommunityScreens.tap(screen, R.id.talvovanCreateCommunityOkText);
    ServerRule.waitFor(() -> screen.findViewById(R.id.bizonbizonCreateCommunityDoneScrollView).getVisibility() == View.VISIBLE);
    CommunityApi.Community c = rule.server.community.community(screen.communityId);
    assertEquals("Любители чая", c.fields.get("title"));
    assertEquals("Встречи по субботам", c.fields.get("description"));
    assertEquals("tea@example.ru", c.fields.get("emails"));
    assertEquals(String.valueOf(club), c.fields.get("parent_id"));
    assertEquals("1", c.fields.get("closed_community"));
    // Only the closed flag is sent; free access must be absent rather than zero.
    assertFalse(c.fields.containsKey("free_access"));
    assertTrue(c.photo != null && c.photo.length > 0);
    // The done link ends with the community host and the unique name the server assigned.
    assertTrue(((TextView) screen.findViewById(R.id.bizonbizonCreateCommunityDoneUrlText)).getText().toString()
        .endsWith("community.example/" + c.uniqueName));
  }

  @Test
  public void aGalleryLogoNeedsTheStoragePermissionAndCanBeRemoved() throws Exception {
    CreateTalvovanCommunityActivity screen = CommunityScreens.fromMainMenu(CreateTalvovanCommunityActivity.class, "Создать сообщество");
    CommunityScreens.tap(screen, R.id.talvovanCreateCommnunityNewTypeText);
    CommunityScreens.tap(screen, R.id.talvovanCreateCommunityLogoLoadText);
    CommunityScreens.pickPopupItem("Галерея");
    // Picking the gallery first requests storage permission with code 20. Only after the
    // permission is granted and the result is delivered by hand is the picker started, with
    // request code 50.
    assertEquals(20, shadowOf(screen).getLastRequestedPermission().requestCode);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    screen.onRequestPermissionsResult(20, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
    ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(50, gallery.requestCode);
    File logo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logo.png");
    try (FileOutputStream out = new FileOutputStream(logo)) {
      out.write(png());
    }
    // Returns a file URI for a PNG in the app's files directory as the picked image.
    shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(logo)));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.talvovanCreateCommunityLogoPreviewLayout).getVisibility());

    // Removing the preview hides it, and the community is then created with no photo.
    CommunityScreens.tap(screen, R.id.talvovanCreateCommunityLogoPreviewDeleteText);
    assertEquals(View.GONE, screen.findViewById(R.id.talvovanCreateCommunityLogoPreviewLayout).getVisibility());
    CommunityScreens.type(screen, R.id.talvovanCreateCommunityNameEditText, "Без логотипа");
    CommunityScreens.tap(screen, R.id.talvovanCreateCommunityOkText);
    // Waits for the new id instead of the done view.
    ServerRule.waitFor(() -> screen.communityId > 0);
    assertEquals(null, rule.server.community.community(screen.communityId).photo);
  }

  @Test
  public void anEmptyNameIsRefusedByTheServer() {
    CreateTalvovanCommunityActivity screen = CommunityScreens.fromMainMenu(CreateTalvovanCommunityActivity.class, "Создать сообщество");
    CommunityScreens.tap(screen, R.id.talvovanCreateCommnunityNewTypeText);
    assertEquals(View.GONE, screen.findViewById(R.id.talvovanCreateCommunityParentLayout).getVisibility());
    // An empty name is checked by the server, not the form, so the refusal arrives as a toast and
    // the form stays visible.
    CommunityScreens.tap(screen, R.id.talvovanCreateCommunityOkText);
    ServerRule.waitFor(() -> "Не задано название".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.talvovanCreateCommunityScrollView).getVisibility());
  }

  @Test
  public void finishingOpensTheNewCommunity() {
    CreateTalvovanCommunityActivity screen = createCommunity("Шахматы");
    // Waits until the new community is in the local model before tapping end, which finishes the
    // form and opens the community screen.
    ServerRule.waitFor(() -> model.ChatFactory.find(Element.COMMUNITY, screen.communityId) != null);
    CommunityScreens.tap(screen, R.id.bizonbizonCreateCommunityDoneBtnEnd);
    assertTrue(screen.isFinishing());
    OneElementActivity community = CommunityScreens.started(screen, OneElementActivity.class);
    assertFalse(community.isFinishing());
    assertTrue(community.findViewById(R.id.elementInfoName).isShown());
  }

  /** Creates a community through the form and returns the screen on its done step. */
  static CreateTalvovanCommunityActivity createCommunity(String name) {
    // The new type needs no parent, so a name alone is enough to reach the done step.
    CreateTalvovanCommunityActivity screen = CommunityScreens.fromMainMenu(CreateTalvovanCommunityActivity.class, "Создать сообщество");
    CommunityScreens.tap(screen, R.id.talvovanCreateCommnunityNewTypeText);
    CommunityScreens.type(screen, R.id.talvovanCreateCommunityNameEditText, name);
    CommunityScreens.tap(screen, R.id.talvovanCreateCommunityOkText);
    ServerRule.waitFor(() -> screen.findViewById(R.id.bizonbizonCreateCommunityDoneScrollView).getVisibility() == View.VISIBLE);
    return screen;
  }
}
