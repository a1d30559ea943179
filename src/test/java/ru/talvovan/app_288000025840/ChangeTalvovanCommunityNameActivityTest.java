/*
 * Tests renaming the unique name of a community made through the create form. Each test signs in a
 * seeded user, creates a community with CreateTalvovanCommunityActivityTest.createCommunity, taps
 * the rename button on the done step and builds the screen that tap started. The first test passes
 * the rename screen's result back to the done screen by hand and checks the link. The second
 * claims a name for one community, then tries the same name in other letter case for a second
 * community, and expects the server's error on the button with the second name unchanged.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangeTalvovanCommunityNameActivityTest {
  @Rule public ServerRule rule = new ServerRule();

  @Before
  public void signIn() {
    rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    CommunityScreens.signIn("anna@example.ru", "secret1");
  }

  /**
   * Expects the tap to have started the rename screen as the next activity; started() asserts the
   * class before building it.
   */
  private static ChangeTalvovanCommunityNameActivity openRename(CreateTalvovanCommunityActivity done) {
    CommunityScreens.tap(done, R.id.bizonbizonCreateCommunityDoneBtnNameChange);
    return CommunityScreens.started(done, ChangeTalvovanCommunityNameActivity.class);
  }

  @Test
  public void renamingGivesTheDoneScreenTheNewLink() {
    CreateTalvovanCommunityActivity done = CreateTalvovanCommunityActivityTest.createCommunity("Шахматы");
    CommunityScreens.tap(done, R.id.bizonbizonCreateCommunityDoneBtnNameChange);
    // Peeks rather than takes, so started() can still consume the same intent, while the request
    // code is kept for onActivityResult later.
    ShadowActivity.IntentForResult request = shadowOf(done).peekNextStartedActivityForResult();
    ChangeTalvovanCommunityNameActivity rename = CommunityScreens.started(done, ChangeTalvovanCommunityNameActivity.class);
    CommunityScreens.type(rename, R.id.talvovanChangeCommunityNameEditText, "chess-club");
    CommunityScreens.tap(rename, R.id.talvovanChangeCommunityNameBtnChange);
    // The toast shows the server accepted the name; the server's stored uniqueName is checked
    // next.
    ServerRule.waitFor(() -> "Имя сообщества успешно изменено!".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("chess-club", rule.server.community.community(done.communityId).uniqueName);

    // The two activities were built separately, so the rename screen's result code and intent are
    // read from its shadow and handed to the done screen by a direct onActivityResult call.
    rename.onBackPressed();
    done.onActivityResult(request.requestCode, shadowOf(rename).getResultCode(), shadowOf(rename).getResultIntent());
    assertTrue(((TextView) done.findViewById(R.id.bizonbizonCreateCommunityDoneUrlText)).getText().toString()
        .endsWith("community.example/chess-club"));
  }

  @Test
  public void aTakenNameTurnsTheButtonOrangeWithTheServersError() {
    CreateTalvovanCommunityActivity first = CreateTalvovanCommunityActivityTest.createCommunity("Шахматы");
    ChangeTalvovanCommunityNameActivity rename = openRename(first);
    CommunityScreens.type(rename, R.id.talvovanChangeCommunityNameEditText, "chess-club");
    CommunityScreens.tap(rename, R.id.talvovanChangeCommunityNameBtnChange);
    ServerRule.waitFor(() -> "chess-club".equals(rule.server.community.community(first.communityId).uniqueName));

    CreateTalvovanCommunityActivity second = CreateTalvovanCommunityActivityTest.createCommunity("Шашки");
    ChangeTalvovanCommunityNameActivity again = openRename(second);
    // Differs from the taken "chess-club" only in letter case, and the test expects it to count as
    // taken.
    CommunityScreens.type(again, R.id.talvovanChangeCommunityNameEditText, "Chess-Club");
    CommunityScreens.tap(again, R.id.talvovanChangeCommunityNameBtnChange);
    Button button = again.findViewById(R.id.talvovanChangeCommunityNameBtnChange);
    ServerRule.waitFor(() -> button.getText().toString().equals("Уникальное имя уже занято"));
    // A refused name recolours the button's GradientDrawable orange, besides showing the server's
    // message as its text.
    assertEquals(Color.parseColor("#933E00"), ((GradientDrawable) button.getBackground()).getColor().getDefaultColor());
    // The refused rename leaves the default name, built as "community" plus the id; id 2, for
    // example, gives "community2".
    assertEquals("community" + second.communityId, rule.server.community.community(second.communityId).uniqueName);
  }
}
