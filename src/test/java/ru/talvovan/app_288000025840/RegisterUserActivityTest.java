/*
 * Drives the registration screen end to end against the server that ServerRule starts fresh for
 * each test. Each test builds the launcher with no account, takes the intent it started for a
 * result, and builds RegisterUserActivity from that same intent. The helpers type into fields,
 * press the e-mail check button, and pick spinner items only once the server-fed adapters hold
 * them. ServerRule.waitFor runs the main looper until the asynchronous replies land. The tests
 * cover a full registration followed by sync, a rejected address, the branch for an already
 * registered address, and field errors returned by the server.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.Accounts;
import model.ChatFactory;
import model.Element;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterUserActivityTest {
  /**
   * Before each test the rule clears synced data left by earlier tests, starts the server and
   * points the app's base address at it.
   */
  @Rule public ServerRule rule = new ServerRule();
  /**
   * Set only by openRegistration, and tearDown uses it without a null check, so every test must
   * open registration first, as all four do.
   */
  private ActivityController<ContactsMainMenuActivity> launcher;
  private ActivityController<RegisterUserActivity> register;

  @After
  public void tearDown() {
    // Stays null when openRegistration fails its launcher check before building the registration
    // screen.
    if (register != null)
      register.pause().stop().destroy();
    launcher.pause().stop().destroy();
  }

  /** The launcher without an account opens the registration for a result. */
  private RegisterUserActivity openRegistration() {
    launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
    // Takes the registration intent queued during the launcher's setup, which proves the launcher
    // asked for registration because no account exists.
    ShadowActivity.IntentForResult started = shadowOf(launcher.get()).getNextStartedActivityForResult();
    assertEquals(RegisterUserActivity.class.getName(), started.intent.getComponent().getClassName());
    // Building from the launcher's own intent gives the screen whatever extras the launcher
    // passed; setup runs it through create, start and resume.
    register = Robolectric.buildActivity(RegisterUserActivity.class, started.intent).setup();
    return register.get();
  }

  private static void type(Activity activity, int id, String text) {
    ((EditText) activity.findViewById(id)).setText(text);
  }

  /**
   * Only presses the button; the server's answer arrives later, so callers follow with waitFor on
   * the view they expect.
   */
  private static void checkEmail(RegisterUserActivity activity, String email) {
    type(activity, R.id.registrationEmailEditText, email);
    activity.findViewById(R.id.registrationEmailNextBtn).performClick();
  }

  /** Picks the item named label once the spinner has loaded it. */
  private static void choose(Activity activity, int spinnerId, String label) {
    Spinner spinner = activity.findViewById(spinnerId);
    // The spinner's items come from the server, so this polls until an item equal to label
    // appears.
    ServerRule.waitFor(() -> position(spinner, label) >= 0);
    // Lets work still posting to the looper run before the selection is made.
    ServerRule.settle();
    // The position is looked up again because the adapter can change during the settle.
    spinner.setSelection(position(spinner, label));
    // Gives any load started by this selection time to return; the next choose still waits for its
    // own label.
    ServerRule.settle();
  }

  private static int position(Spinner spinner, String label) {
    // The adapter is null-checked on every pass, so a spinner with no adapter yet gives -1 instead
    // of throwing. label.equals matches only String items with the same text.
    for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
      if (label.equals(spinner.getAdapter().getItem(i)))
        return i;
    }
    return -1;
  }

  /**
   * password2 goes into the repeat field; "secret77" matches the password, and any other value
   * produces a mismatch.
   */
  private static void fillForm(RegisterUserActivity activity, String password2) {
    type(activity, R.id.registrationPasswordlValue, "secret77");
    type(activity, R.id.registrationRepeatPasswordValue, password2);
    type(activity, R.id.registrationLastNameValue, "Петров");
    type(activity, R.id.registrationFirstNameValue, "Иван");
    choose(activity, R.id.registrationRegionSpinner, "Тульская область");
    choose(activity, R.id.registrationProvinceSpinner, "Узловский район");
    choose(activity, R.id.registrationCitySpinner, "Узловая");
    // performClick toggles the box, so a second fillForm on the same screen would untick it.
    activity.findViewById(R.id.registrationConfidenceCheckBox).performClick();
  }

  @Test
  public void aNewUserRegistersSignsInAndSeesTheirData() {
    // The id returned here is added later as the new user's contact.
    int existing = rule.server.addUser("olga@example.ru", "secret1", "Ольга", "Смирнова");
    RegisterUserActivity activity = openRegistration();
    checkEmail(activity, "ivan@example.ru");
    // The form's scroll view is shown only when the server accepts the address as new.
    ServerRule.waitFor(() -> activity.findViewById(R.id.registrationScrollView).getVisibility() == View.VISIBLE);
    // The checked address is carried into the form's read-back field.
    assertEquals("ivan@example.ru", ((TextView) activity.findViewById(R.id.registrationEmailValue)).getText().toString());

    fillForm(activity, "secret77");
    activity.findViewById(R.id.registrationBtn).performClick();
    // Finishing is the signal that the server accepted the registration.
    ServerRule.waitFor(activity::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    // The account is saved before the launcher sees any result.
    assertEquals("ivan@example.ru", Accounts.getEmail());

    // The server knows the new user now; give them a contact to sync.
    int group = rule.server.addGroup(2, "Друзья");
    rule.server.addContact(2, existing, group);
    // Robolectric does not pass the result back on its own, so the launcher is handed the OK
    // result by hand; that starts its sign-in and sync.
    shadowOf(launcher.get()).receiveResult(new Intent(launcher.get(), RegisterUserActivity.class), Activity.RESULT_OK, new Intent());
    // The subtitle shows the synced name only after sign-in and sync have both completed.
    ServerRule.waitFor(() -> "Иван Петров".equals(String.valueOf(launcher.get().getSupportActionBar().getSubtitle())));
    // The contact and group added above arrive through that sync.
    assertEquals("Ольга Смирнова", ChatFactory.getAll(Element.USER).get(0).name);
    assertEquals("Друзья", ChatFactory.getAll(Element.GROUP).get(0).name);
  }

  @Test
  public void aMistypedEmailShowsTheServersErrorInsteadOfTheForm() {
    RegisterUserActivity activity = openRegistration();
    // An address with no dot after the @ is sent to the server, which rejects it.
    checkEmail(activity, "ivan@example");
    ServerRule.waitFor(() -> ShadowToast.getLatestToast() != null);
    // The toast shows the server's own error text, and the form stays hidden.
    assertEquals("wrong email", ShadowToast.getTextOfLatestToast());
    assertEquals(View.GONE, activity.findViewById(R.id.registrationScrollView).getVisibility());
  }

  @Test
  public void aRegisteredEmailOffersToEnterOrToContinue() {
    rule.server.addUser("olga@example.ru", "secret1", "Ольга", "Смирнова");
    RegisterUserActivity activity = openRegistration();
    checkEmail(activity, "olga@example.ru");
    // A taken address opens a second step that offers to sign in or to continue registering.
    ServerRule.waitFor(() -> activity.findViewById(R.id.registrationEmailSecondStepLayout).getVisibility() == View.VISIBLE);

    activity.findViewById(R.id.registrationEmailSecondStepBtnContinueRegistration).performClick();
    // Continuing returns to the first step with the e-mail field emptied.
    assertEquals(View.VISIBLE, activity.findViewById(R.id.registrationEmailFirstStepLayout).getVisibility());
    assertEquals("", ((TextView) activity.findViewById(R.id.registrationEmailEditText)).getText().toString());

    checkEmail(activity, "olga@example.ru");
    ServerRule.waitFor(() -> activity.findViewById(R.id.registrationEmailSecondStepLayout).getVisibility() == View.VISIBLE);
    activity.findViewById(R.id.registrationEmailSecondStepBtnEnter).performClick();
    // Sign-in finishes the screen at once with no server round trip, so no wait is needed.
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals("olga@example.ru", Accounts.getEmail());

    // Without its password the sign-in is refused: the launcher says so and offers registration.
    shadowOf(launcher.get()).receiveResult(new Intent(launcher.get(), RegisterUserActivity.class), Activity.RESULT_OK, new Intent());
    // The account was saved with no password, so the launcher's sign-in fails and it shows its own
    // dialog.
    ServerRule.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.globalDialogMsgText);
    assertEquals("Неверный e-mail или пароль", message.getText().toString());
    // Pressing the dialog's view with id 1 makes the launcher start registration for a result
    // again.
    ShadowDialog.getLatestDialog().findViewById(1).performClick();
    assertEquals(RegisterUserActivity.class.getName(),
        shadowOf(launcher.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
  }

  @Test
  public void aRefusedRegistrationMarksTheFieldsAndScrollsToTheFirst() {
    rule.server.addUser("olga@example.ru", "secret1", "Ольга", "Смирнова");
    RegisterUserActivity activity = openRegistration();
    checkEmail(activity, "ivan@example.ru");
    ServerRule.waitFor(() -> activity.findViewById(R.id.registrationScrollView).getVisibility() == View.VISIBLE);
    // "other777" differs from the password, so the server also reports the repeat field.
    fillForm(activity, "other777");
    // The e-mail is changed on the form to one that is taken.
    type(activity, R.id.registrationEmailValue, "olga@example.ru");
    ScrollView scroll = activity.findViewById(R.id.registrationScrollView);
    // Scrolling past the end clamps to the maximum, so bottom holds the lowest scroll position.
    scroll.scrollTo(0, 100000);
    int bottom = scroll.getScrollY();
    activity.findViewById(R.id.registrationBtn).performClick();
    TextView emailError = activity.findViewById(R.id.registrationWrongEmailText);
    ServerRule.waitFor(() -> emailError.getText().length() > 0);
    assertEquals("Этот e-mail уже зарегистрирован", emailError.getText().toString());
    assertEquals("Пароли не совпадают",
        ((TextView) activity.findViewById(R.id.registrationWrongPasswordRepeatText)).getText().toString());
    // The error text's parent row is shown, not just the text.
    assertEquals(View.VISIBLE, ((View) emailError.getParent()).getVisibility());
    // After the errors the view scrolls up, toward the first marked field.
    assertTrue(scroll.getScrollY() < bottom);
    // A refused registration saves no account, so the stored e-mail stays empty.
    assertEquals("", Accounts.getEmail());
  }
}
