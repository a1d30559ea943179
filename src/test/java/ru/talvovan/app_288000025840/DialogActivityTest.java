/*
 * Robolectric tests for the confirm dialogs that DialogActivity shows over a fresh
 * ContactsMainMenuActivity. Every dialog reports to one shared listener that appends the pressed
 * button code to results, so each test reads its outcome from that list. show opens a
 * ConfirmDialog, drains the main looper and hands back the latest dialog. tearDown closes any
 * dialog a test left open, then takes the activity through pause, stop and destroy.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.animation.Prefs;
import ru.talvovan.app_288000025840.utils.ConfirmDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {
  @Rule public ServerRule rule = new ServerRule();
  private ActivityController<ContactsMainMenuActivity> controller;
  private ContactsMainMenuActivity activity;
  /**
   * Button codes in the order the listener got them. JUnit builds a new test instance per method,
   * so each test starts with an empty list.
   */
  private final List<Integer> results = new ArrayList<Integer>();
  private final ConfirmDialog.ConfirmListener listener = new ConfirmDialog.ConfirmListener() {
    @Override
    public void onResult(ConfirmDialog dialog, int button) {
      results.add(button);
    }
  };

  @Before
  public void setUp() {
    controller = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
    activity = controller.get();
  }

  @After
  public void tearDown() {
    DialogActivity.closeDialog();
    controller.pause().stop().destroy();
  }

  private Dialog show(ConfirmDialog data) {
    DialogActivity.showDialog(activity, data, listener, false);
    // Runs queued main-thread work so the dialog exists before getLatestDialog reads it.
    ShadowLooper.idleMainLooper();
    return ShadowDialog.getLatestDialog();
  }

  /**
   * Looks among the children of the buttons layout for one whose caption matches. Each child is
   * cast to TextView, and a missing caption fails the test instead of returning null.
   */
  private static View buttonWithText(Dialog dialog, String text) {
    ViewGroup buttons = dialog.findViewById(R.id.globalDialogButtonsLayout);
    for (int i = 0; i < buttons.getChildCount(); i++) {
      if (text.contentEquals(((TextView) buttons.getChildAt(i)).getText()))
        return buttons.getChildAt(i);
    }
    throw new AssertionError("no button " + text);
  }

  @Test
  public void eachButtonHandsItsIdAndClosingHandsMinusOne() {
    // With 2 and -1 passed, tapping the view with id 2 hands 2. The other button, the caption
    // close button and back each hand -1, which gives the final list 2, -1, -1, -1.
    Dialog dialog = show(new ConfirmDialog("Сервисы", "Удалить сервис?", 2, -1));
    dialog.findViewById(2).performClick();
    assertEquals(List.of(2), results);
    assertFalse(dialog.isShowing());

    dialog = show(new ConfirmDialog("Сервисы", "Удалить сервис?", 2, -1));
    buttonWithText(dialog, "Нет").performClick();
    dialog = show(new ConfirmDialog("Сервисы", "Удалить сервис?", 2, -1));
    dialog.findViewById(R.id.globalDialogCaptionBtnClose).performClick();
    dialog = show(new ConfirmDialog("Сервисы", "Удалить сервис?", 2, -1));
    // Back goes through the dialog itself. The looper is drained before the check so any work it
    // posts has run.
    dialog.onBackPressed();
    ShadowLooper.idleMainLooper();
    assertEquals(List.of(2, -1, -1, -1), results);
  }

  @Test
  public void anErrorDialogSendsItsReportWithTheSpinnerShown() {
    // Passes true as the last argument, where show passes false, and then reads the send-logs link
    // and its spinner from the dialog.
    DialogActivity.showDialog(activity, new ConfirmDialog("Ошибка", "Нет связи", 2, -1), listener, true);
    ShadowLooper.idleMainLooper();
    Dialog dialog = ShadowDialog.getLatestDialog();
    View link = dialog.findViewById(R.id.globalDialogSendLogs);
    View spinner = dialog.findViewById(R.id.globalDialogSendLogsImgLay);
    // The tap swaps the link for the spinner at once. Once the report has gone out, the link comes
    // back and the spinner hides.
    link.performClick();
    assertEquals(View.VISIBLE, spinner.getVisibility());
    assertEquals(View.GONE, link.getVisibility());
    ServerRule.waitFor(() -> link.getVisibility() == View.VISIBLE);
    assertEquals(View.GONE, spinner.getVisibility());
    // The report joins the host activity's simple name, a marker, and the quoted caption and
    // message.
    assertEquals(List.of("ContactsMainMenuActivity>error_dlg:\"Ошибка\" -> \"Нет связи\""), rule.server.reports());
  }

  @Test
  public void doNotShowAgainIsStoredForTheCaller() {
    ConfirmDialog data = new ConfirmDialog("Канал", "Включить?", 2, -1);
    // remember, together with a prefs section and key, makes the do-not-show-again row visible.
    // Ticking it stores false under that section and key.
    data.setRemember(true);
    data.setPrefsSection("element_settings");
    data.setPrefsKey("show_complex_scheme_dialog");
    Dialog dialog = show(data);
    assertEquals(View.VISIBLE, dialog.findViewById(R.id.globalDialogDoNotShowAgainLayout).getVisibility());
    CheckBox box = dialog.findViewById(R.id.globalDialogDoNotShowAgainCheckbox);
    box.performClick();
    // The default passed is true, so false here can only have come from the tick.
    assertFalse(Prefs.getBoolean("element_settings", "show_complex_scheme_dialog", true, true));

    // A dialog without remember keeps the row hidden.
    Dialog plain = show(new ConfirmDialog("Сервисы", "Удалить сервис?", 2, -1));
    assertEquals(View.GONE, plain.findViewById(R.id.globalDialogDoNotShowAgainLayout).getVisibility());
  }
}
