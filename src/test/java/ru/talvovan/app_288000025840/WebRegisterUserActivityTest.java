package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.core.Accounts;
import app.element.AppUrlController;
import ru.talvovan.app_288000025840.utils.OwnWebView;

@RunWith(RobolectricTestRunner.class)
public class WebRegisterUserActivityTest {
  @Rule public ServerRule rule = new ServerRule();
  private org.robolectric.android.controller.ActivityController<WebRegisterUserActivity> screen;

  @org.junit.After
  public void close() {
    // Every test sets screen, either through open or directly in the last test, so no null check
    // is made.
    screen.pause().stop().destroy();
  }

  private WebRegisterUserActivity open() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebRegisterUserActivity.class)
        .putExtra("web_app_start_url_param", rule.server.baseUrl() + "web/register")
        .putExtra("web_app_need_token_param", false)
        .putExtra("web_app_register_user_param", true);
    screen = Robolectric.buildActivity(WebRegisterUserActivity.class, intent);
    return screen.setup().get();
  }

  /** What the page's script does: posts the form, hands the reply to the app. */
  private void submit(WebRegisterUserActivity a, String form) throws Exception {
    OwnWebView view = a.findViewById(R.id.webAppUrlWebView);
    // getUrl can be null here because the page is never rendered, so the shadow's last loaded
    // address is used instead.
    String page = view.getUrl() == null ? shadowOf(view).getLastLoadedUrl() : view.getUrl();
    // Only the path part is swapped, so any query the activity added to the page address goes
    // along with the post.
    HttpURLConnection c = (HttpURLConnection) new URL(page.replace("web/register", "web/register_send")).openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    try (OutputStream out = c.getOutputStream()) {
      out.write(form.getBytes(StandardCharsets.UTF_8));
    }
    String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    ((AppUrlController.Bridge) shadowOf(view).getJavascriptInterface(AppUrlController.JS_BRIDGE)).postMessage(reply);
    ServerRule.settle();
  }

  @Test
  public void theFormRegistersSavesTheAccountAndCloses() throws Exception {
    WebRegisterUserActivity a = open();
    assertEquals(rule.server.baseUrl() + "web/register", shadowOf((OwnWebView) a.findViewById(R.id.webAppUrlWebView)).getLastLoadedUrl());
    submit(a, "email=ivan%40example.ru&password=secret777&password2=secret777&name=Ivan");
    assertTrue(a.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    assertEquals("ivan@example.ru", Accounts.getEmail());
    assertEquals("secret777", Accounts.getPassword());
  }

  @Test
  public void anErrorReplyKeepsTheScreenAndSavesNothing() throws Exception {
    // Registering the e-mail beforehand makes the server reply with an error, so the screen must
    // stay open and the saved e-mail stays "".
    rule.server.addUser("ivan@example.ru", "secret777", "Ivan", "");
    WebRegisterUserActivity a = open();
    submit(a, "email=ivan%40example.ru&password=other777&password2=other777&name=Ivan");
    assertFalse(a.isFinishing());
    assertEquals("", Accounts.getEmail());
  }
  @Test
  public void aRefusedSignInOffersTheWebRegistrationAndItsAccountSignsIn() throws Exception {
    // This e-mail is not on the server yet, so the sign-in done by the sync below is refused and a
    // dialog appears.
    BaseActivity.saveAccount(true, "ivan@example.ru", "secret777", 0, "", "");
    org.robolectric.android.controller.ActivityController<ContactsMainMenuActivity> launcher =
        Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
    account.AccountType.sync(RuntimeEnvironment.getApplication(), "test");
    ServerRule.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
    // Clicking the dialog's view with id 2 starts the registration screen for a result; that
    // intent is read from the launcher's shadow next.
    org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(2).performClick();
    Intent web = shadowOf(launcher.get()).getNextStartedActivityForResult().intent;
    screen = Robolectric.buildActivity(WebRegisterUserActivity.class, web).setup();
    // The screen is built from the app's own intent, so its title must read "Регистрация".
    assertEquals("Регистрация", screen.get().getSupportActionBar().getTitle());
    submit(screen.get(), "email=ivan%40example.ru&password=secret777&password2=secret777&name=Ivan");
    // Robolectric does not return results by itself, so the screen's result code and intent are
    // passed to the launcher by hand; the launcher must then sign in as the new user, which the
    // wait below checks.
    shadowOf(launcher.get()).receiveResult(web, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
    ServerRule.waitFor(() -> model.ChatFactory.getUser() != null && "ivan@example.ru".equals(model.ChatFactory.getUser().get("email")));
    // The launcher is not held in screen, so it is torn down here; close handles the registration
    // screen.
    launcher.pause().stop().destroy();
  }
}
