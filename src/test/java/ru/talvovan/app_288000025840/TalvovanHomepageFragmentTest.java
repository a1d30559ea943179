/*
 * Drives the launcher's home page tab against the test server, after signing in as one user and
 * choosing the home page as the start tab. Each test stores a home page config through
 * AppConfig.storeHomepage, then builds the launcher and reads the layouts and the WebView's
 * shadow. A config of type "url" shows the web layout, loaded with the account token appended. A
 * config of type "standard" shows the links layout, with one text view per link. The controller
 * kept in screen is closed after each test, so one launcher does not outlive its test.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import app.animation.AppConfig;
import app.animation.Prefs;
import app.core.Accounts;
import ru.talvovan.app_288000025840.utils.OwnWebView;

/** The launcher's home page tab: a web page (with its history and errors) or the links page. */
@RunWith(RobolectricTestRunner.class)
public class TalvovanHomepageFragmentTest {
  @Rule public ServerRule rule = new ServerRule();
  /**
   * Address of the server's web/settings page, used as the URL home page. It has no query, so the
   * token is joined with '?'.
   */
  private String page;

  @Before
  public void signIn() {
    rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    SettingsScreens.signIn("anna@example.ru", "secret1");
    page = rule.server.baseUrl() + "web/settings";
    // Makes the launcher open on the home page tab, so the fragment under test is the one shown
    // after setup.
    Prefs.putString("App_Settings_Prefs_File", "ini_contacts_main_menu_start_tab_name", ContactsMainMenuActivity.STARTPAGE, true);
  }

  private org.robolectric.android.controller.ActivityController<ContactsMainMenuActivity> screen;

  @After
  public void close() {
    // Only a screen that was built and is not yet destroyed is walked through pause, stop and
    // destroy.
    if (screen != null && !screen.get().isDestroyed())
      screen.pause().stop().destroy();
  }

  private ContactsMainMenuActivity launcher() {
    // The controller is kept in screen so that tests can drive pause and resume, and so that close
    // can shut it down. settle lets pending work finish before any assertion.
    screen = org.robolectric.Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
    ServerRule.settle();
    return screen.get();
  }

  /** The home page as the edit screen keeps it after the server saved it. */
  private static void homePage(String type, String url, JSONArray links) throws Exception {
    // Both use_homepage and android are true in every call, so only type, url and links vary.
    // "url" leads to the web layout and "standard" to the links layout.
    AppConfig.storeHomepage(new JSONObject().put("use_homepage", true).put("android", true)
        .put("type", type).put("url", url).put("links", links));
  }

  private static ShadowWebView web(ContactsMainMenuActivity launcher) {
    // The shadow exposes the last loaded URL, the history, the goBack count and the WebViewClient
    // the fragment installed.
    return shadowOf((OwnWebView) launcher.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView));
  }

  @Test
  public void theWebHomePageOpensWithTheTokenAndBackWalksItsHistory() throws Exception {
    homePage("url", page, new JSONArray());
    ContactsMainMenuActivity launcher = launcher();
    assertEquals(View.VISIBLE, launcher.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout).getVisibility());
    assertEquals(View.GONE, launcher.findViewById(R.id.fragmentTalvovanHomepageLinksLayout).getVisibility());
    assertEquals(page + "?auth_token=" + Accounts.getToken(), web(launcher).getLastLoadedUrl());

    OwnWebView view = launcher.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
    // History is filled by hand with one entry for the home page and, after the client takes over
    // the link, one for the page loaded last. This gives the first back press a page to return to.
    web(launcher).pushEntryToHistory(web(launcher).getLastLoadedUrl());
    String next = rule.server.baseUrl() + "web/service?id=1";
    // true means the client handles the link itself rather than leaving it to the WebView.
    assertTrue(web(launcher).getWebViewClient().shouldOverrideUrlLoading(view, next));
    web(launcher).pushEntryToHistory(web(launcher).getLastLoadedUrl());
    // The first back goes back in the web page's history (one goBack) and keeps the launcher. The
    // second one finishes it.
    launcher.onBackPressed();
    assertEquals(1, web(launcher).getGoBackInvocations());
    assertFalse(launcher.isFinishing());
    launcher.onBackPressed();
    assertTrue(launcher.isFinishing());
  }

  @Test
  public void aNewAddressIsLoadedOnResumeAndALoadErrorOffersRetryAndTheLog() throws Exception {
    homePage("url", page, new JSONArray());
    ContactsMainMenuActivity launcher = launcher();
    String other = rule.server.baseUrl() + "web/service?id=1";
    // The new address is stored while the launcher runs. A pause and resume is enough for it to be
    // loaded. It already has "?id=1", so the token follows '&'.
    homePage("url", other, new JSONArray());
    screen.pause().resume();
    String url = web(launcher).getLastLoadedUrl();
    assertEquals(other + "&auth_token=" + Accounts.getToken(), url);

    OwnWebView view = launcher.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
    // The request and error objects are built by helpers in WebAppUrlActivityTest. The failing URL
    // is the one just loaded.
    web(launcher).getWebViewClient().onReceivedError(view, WebAppUrlActivityTest.request(url),
        WebAppUrlActivityTest.error("net::ERR_NAME_NOT_RESOLVED"));
    assertEquals(View.VISIBLE, launcher.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorLayout).getVisibility());
    // The send-log button reports to the server asynchronously, so the test waits until exactly
    // one report arrives and checks that it carries the error text.
    launcher.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnSendLog).performClick();
    ServerRule.waitFor(() -> rule.server.reports().size() == 1);
    assertTrue(rule.server.reports().get(0).contains("ERR_NAME_NOT_RESOLVED"));
    // Retry hides the error layout and loads the same URL again, token included.
    launcher.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnRetry).performClick();
    assertEquals(View.GONE, launcher.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorLayout).getVisibility());
    assertEquals(url, web(launcher).getLastLoadedUrl());
  }

  @Test
  public void theLinksPageShowsTheLinksAndOpensOneInTheBrowser() throws Exception {
    // One link with a title and address: the links layout gets exactly one TextView, and a tap
    // starts an intent whose data is that address.
    homePage("standard", "", new JSONArray().put(new JSONObject().put("title", "Расписание").put("url", "https://club.example/timetable")));
    ContactsMainMenuActivity launcher = launcher();
    assertEquals(View.GONE, launcher.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout).getVisibility());
    LinearLayout links = launcher.findViewById(R.id.fragmentTalvovanHomepageLinksUrlsCaptionsLayout);
    assertEquals(1, links.getChildCount());
    TextView link = (TextView) links.getChildAt(0);
    assertEquals("Расписание", link.getText().toString());
    link.performClick();
    Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Uri.parse("https://club.example/timetable"), browser.getData());
  }
  @Test
  public void inSyncModeTheSessionsPageIsShownAndMessage185ShowsItsChange() throws Exception {
    // With sync_mode set in app_config, a "standard" page shows the links layout. The config is
    // then switched to "url", and message 185 is sent through DelayedRunner. After settle, the tab
    // has swapped to the web layout and loaded the page with its token.
    Prefs.putBoolean("app_config", "sync_mode", true, true);
    homePage("standard", "", new JSONArray());
    ContactsMainMenuActivity launcher = launcher();
    assertEquals(View.VISIBLE, launcher.findViewById(R.id.fragmentTalvovanHomepageLinksLayout).getVisibility());

    homePage("url", page, new JSONArray());
    app.animation.DelayedRunner.sendMessage(185, 0, 0, null);
    ServerRule.settle();
    assertEquals(View.GONE, launcher.findViewById(R.id.fragmentTalvovanHomepageLinksLayout).getVisibility());
    assertEquals(page + "?auth_token=" + Accounts.getToken(), web(launcher).getLastLoadedUrl());
  }
}
