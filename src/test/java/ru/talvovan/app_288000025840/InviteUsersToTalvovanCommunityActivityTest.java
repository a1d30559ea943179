/*
 * Drives the invite screen reached from a newly created community against the test server. Anna
 * signs in and creates a community, and three users are added to the server. Three addresses are
 * typed into the invite list, one of which has no account, and Boris is removed before sending.
 * The code then checks the per-row result marks and that the server's invited map for the
 * community holds only Vera's id.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InviteUsersToTalvovanCommunityActivityTest {
  @Rule public ServerRule rule = new ServerRule();

  /**
   * Measures and lays out the list at 1000x2000 so its row views exist, then returns the first
   * child whose name text equals user, or null when no laid-out row matches.
   */
  private static View row(ListView list, String user) {
    list.measure(0, 0);
    list.layout(0, 0, 1000, 2000);
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      if (user.equals(((TextView) row.findViewById(R.id.inviteUsersItemName)).getText().toString()))
        return row;
    }
    return null;
  }

  /**
   * Returns an empty string while the result view is hidden, which lets the waitFor below poll
   * until a result is shown.
   */
  private static String mark(ListView list, String user) {
    TextView mark = row(list, user).findViewById(R.id.inviteUsersItemResult);
    return mark.getVisibility() == View.VISIBLE ? mark.getText().toString() : "";
  }

  @Test
  public void sendingMarksEachInvitedUser() {
    rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    int vera = rule.server.addUser("vera@example.ru", "secret3", "Вера", "Зайцева");
    rule.server.addUser("boris@example.ru", "secret2", "Борис", "Лебедев");
    CommunityScreens.signIn("anna@example.ru", "secret1");
    CreateTalvovanCommunityActivity done = CreateTalvovanCommunityActivityTest.createCommunity("Шахматы");
    CommunityScreens.tap(done, R.id.bizonbizonCreateCommunityDoneBtnInvite);
    InviteUsersToTalvovanCommunityActivity invite = CommunityScreens.started(done, InviteUsersToTalvovanCommunityActivity.class);

    for (String user : List.of("vera@example.ru", "nobody@example.ru", "boris@example.ru")) {
      CommunityScreens.type(invite, R.id.talvovanInviteUsersUserInfo, user);
      CommunityScreens.tap(invite, R.id.talvovanInviteUsersBtnAdd);
    }
    ListView list = invite.findViewById(R.id.talvovanInviteUsersListView);
    // The unknown address is still listed, so three rows exist before Boris's row is removed.
    assertEquals(3, list.getAdapter().getCount());
    row(list, "boris@example.ru").findViewById(R.id.inviteUsersItemRemove).performClick();
    assertEquals(2, list.getAdapter().getCount());

    CommunityScreens.tap(invite, R.id.talvovanInviteUsersBtnSend);
    // Only Vera's mark is awaited; the unknown address's mark is read right after, without its own
    // wait.
    ServerRule.waitFor(() -> !mark(list, "vera@example.ru").isEmpty());
    assertEquals("✓", mark(list, "vera@example.ru"));
    assertEquals("✗", mark(list, "nobody@example.ru"));
    // Copying the key set and comparing it to a one-element list requires the invited map to have
    // exactly Vera's id as its only key.
    assertEquals(List.of(vera), List.copyOf(rule.server.community.community(done.communityId).invited.keySet()));
  }
}
