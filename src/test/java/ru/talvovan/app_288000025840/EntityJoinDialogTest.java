/*
 * Checks both modes of EntityJoinDialog.showJoinActionDialog over a MainMenuActivity, using a
 * callback that collects its boolean into results. In join mode (true), the caption and the
 * subscription checkbox show, and OK hands back the checkbox state and dismisses. In leave mode
 * (false), the subscription row is hidden, and cancel or the caption close button only dismiss.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.animation.EntityJoinDialog;

@RunWith(RobolectricTestRunner.class)
public class EntityJoinDialogTest {
  @Test
  public void okHandsBackTheSubscriptionChoiceAndCancelOrCloseOnlyDismiss() {
    MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
    List<Boolean> results = new ArrayList<>();

    EntityJoinDialog.showJoinActionDialog(activity, "Клуб", true, false, results::add);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals("Вступить", ((TextView) dialog.findViewById(R.id.talvovanEntityJoinActionDialogCaptionText)).getText().toString());
    assertEquals(View.VISIBLE, dialog.findViewById(R.id.talvovanEntityJoinActionSubscriptionLayout).getVisibility());
    ((CheckBox) dialog.findViewById(R.id.talvovanEntityJoinActionSubscriptionCheckBox)).setChecked(true);
    dialog.findViewById(R.id.talvovanEntityJoinActionDialogBtnOk).performClick();
    assertEquals(List.of(true), results);
    assertFalse(dialog.isShowing());

    // Each pass opens a new leave dialog, so both exits are checked on a dialog that is still
    // showing.
    for (int button : new int[] {R.id.talvovanEntityJoinActionDialogBtnCancel, R.id.talvovanEntityJoinActionDialogCaptionBtnClose}) {
      EntityJoinDialog.showJoinActionDialog(activity, "Клуб", false, false, results::add);
      Dialog leave = ShadowDialog.getLatestDialog();
      assertEquals("Покинуть", ((TextView) leave.findViewById(R.id.talvovanEntityJoinActionDialogCaptionText)).getText().toString());
      assertEquals(View.GONE, leave.findViewById(R.id.talvovanEntityJoinActionSubscriptionLayout).getVisibility());
      leave.findViewById(button).performClick();
      assertFalse(leave.isShowing());
    }
    // Neither exit called back: the list still holds only the value from OK.
    assertEquals(List.of(true), results);
  }
}
