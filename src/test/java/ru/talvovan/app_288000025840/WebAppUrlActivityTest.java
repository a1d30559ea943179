package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import account.AccountType;
import app.core.Accounts;
import app.element.AppUrlController;
import model.ChatFactory;
import model.Element;
import ru.talvovan.app_288000025840.utils.OwnWebView;

@RunWith(RobolectricTestRunner.class)
public class WebAppUrlActivityTest {
  @Rule public ServerRule rule = new ServerRule();
  private Element service;
  private ActivityController<WebAppUrlActivity> screen;

  /**
   * screen is still null when a test fails before open runs, so the guard keeps a
   * NullPointerException here from hiding the real failure.
   */
  @org.junit.After
  public void close() {
    if (screen != null)
      screen.pause().stop().destroy();
  }

  @Before
  public void signIn() {
    // The server ids only link the user to the service; the app learns of the service through the
    // sync below.
    int anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    int id = rule.server.addService("Погода", rule.server.baseUrl() + "web/service?id=1", "Прогноз");
    rule.server.addUserService(anna, id);
    // The saved e-mail and password are the seeded user's, so the sync below runs as anna.
    BaseActivity.saveAccount(true, "anna@example.ru", "secret1", 0, "", "");
    AccountType.sync(RuntimeEnvironment.getApplication(), "test");
    String start = rule.server.baseUrl() + "web/service?id=1";
    // Sync finishes in the background, so the test polls until exactly one service row holds the
    // seeded start address; reading the row earlier could find none.
    ServerRule.waitFor(() -> ChatFactory.getAll(Element.SERVICE).size() == 1
        && start.equals(ChatFactory.getAll(Element.SERVICE).get(0).get("start_url")));
    service = ChatFactory.getAll(Element.SERVICE).get(0);
  }

  /** The service row's intent: its start page, with the token. */
  private WebAppUrlActivity open() {
    // The element ids extra is "type:id", the same string the first test expects inside the log
    // tag.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebAppUrlActivity.class)
        .putExtra("web_app_title_param", service.getName())
        .putExtra("web_app_start_url_param", service.get("start_url"))
        .putExtra("web_app_need_token_param", true)
        .putExtra("web_app_element_ids_param", service.getType() + ":" + service.getId())
        .putExtra("web_app_element_name_param", service.getName());
    screen = Robolectric.buildActivity(WebAppUrlActivity.class, intent);
    // setup takes the activity through create, start and resume, so the start page has already
    // been handed to the WebView when this returns.
    return screen.setup().get();
  }

  private static ShadowWebView web(WebAppUrlActivity a) {
    // The shadow records loads, reloads, back calls and registered JavaScript interfaces; no page
    // is actually rendered.
    return shadowOf((OwnWebView) a.findViewById(R.id.webAppUrlWebView));
  }

  private static void pageSays(WebAppUrlActivity a, String text) {
    ((AppUrlController.Bridge) web(a).getJavascriptInterface(AppUrlController.JS_BRIDGE)).postMessage(text);
    ServerRule.settle();
  }

  @Test
  public void serviceOpensWithTokenReloadsAndShowsLoadErrors() throws Exception {
    WebAppUrlActivity a = open();
    String url = web(a).getLastLoadedUrl();
    // The start address already has a query (?id=1), so the token joins it with "&"; the auth test
    // below expects "?" for an address without one.
    assertEquals(service.get("start_url") + "&auth_token=" + Accounts.getToken(), url);
    assertEquals("app_url_activity:elem=" + service.getType() + ":" + service.getId(), a.getLogTag());
    assertEquals("Погода", OneElementActivityTest.header(a).getText().toString());
    // Fetching the tokened address directly shows the server accepts the token and knows whose it
    // is.
    String page = new String(new java.net.URL(url).openStream().readAllBytes(), "UTF-8");
    assertTrue(page, page.contains("Вы вошли как anna@example.ru"));

    web(a).performSuccessfulPageLoadClientCallbacks();
    a.findViewById(R.id.webAppUrlBtnReload).performClick();
    assertEquals(1, web(a).getReloadInvocations());

    OwnWebView view = a.findViewById(R.id.webAppUrlWebView);
    // No real load can fail here, so the error is delivered by calling the client's
    // onReceivedError with the hand-built request and error below.
    web(a).getWebViewClient().onReceivedError(view, request(url), error("net::ERR_CONNECTION_REFUSED"));
    assertEquals(View.VISIBLE, a.findViewById(R.id.webAppUrlWebErrorLayout).getVisibility());
    assertEquals(View.VISIBLE, a.findViewById(R.id.webAppUrlWebBtnSendLog).getVisibility());
    a.findViewById(R.id.webAppUrlWebBtnNetSettings).performClick();
    assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    a.findViewById(R.id.webAppUrlWebBtnSendLog).performClick();
    // The log goes out in the background, so the test waits for exactly one report, whose message
    // must carry the error text.
    ServerRule.waitFor(() -> rule.server.reports().size() == 1);
    assertTrue(rule.server.reports().get(0).contains("ERR_CONNECTION_REFUSED"));

    // Retry must hide the error layout and load the same tokened address again.
    a.findViewById(R.id.webAppUrlWebBtnRetry).performClick();
    assertEquals(View.GONE, a.findViewById(R.id.webAppUrlWebErrorLayout).getVisibility());
    assertEquals(url, web(a).getLastLoadedUrl());
  }

  @Test
  public void authRequestGetsTheTokenOnlyForTheStartOrigin() {
    WebAppUrlActivity a = open();
    String own = rule.server.baseUrl() + "web/settings";
    pageSays(a, "{\"action\":\"auth\",\"origin\":\"" + own + "\"}");
    // An origin on the start page's server gets the token; that address has no query, so it is
    // added after "?".
    assertEquals(own + "?auth_token=" + Accounts.getToken(), web(a).getLastLoadedUrl());

    pageSays(a, "{\"action\":\"auth\",\"origin\":\"https://other.example/login\"}");
    // A foreign origin is loaded exactly as given, without the token.
    assertEquals("https://other.example/login", web(a).getLastLoadedUrl());
  }

  @Test
  public void backWalksThePageHistoryThenCloses() {
    WebAppUrlActivity a = open();
    String next = rule.server.baseUrl() + "web/settings";
    OwnWebView view = a.findViewById(R.id.webAppUrlWebView);
    // The shadow keeps no history of its own, so the entries are pushed by hand: first the start
    // page, then the page after the link.
    web(a).pushEntryToHistory(web(a).getLastLoadedUrl());
    // true means the activity loads the link itself, adding the token.
    assertTrue(web(a).getWebViewClient().shouldOverrideUrlLoading(view, next));
    assertEquals(next + "?auth_token=" + Accounts.getToken(), web(a).getLastLoadedUrl());
    web(a).pushEntryToHistory(web(a).getLastLoadedUrl()); // the engine's history: two pages

    // With two entries the first back goes back one page and keeps the screen open; the second,
    // with nothing left to go back to, finishes the activity.
    a.onBackPressed();
    assertEquals(1, web(a).getGoBackInvocations());
    assertFalse(a.isFinishing());
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }

  @Test
  public void aForeignLinkOpensInTheBrowser() {
    WebAppUrlActivity a = open();
    OwnWebView view = a.findViewById(R.id.webAppUrlWebView);
    // A link to another host is also taken over, but sent out as an intent whose data is the link.
    assertTrue(web(a).getWebViewClient().shouldOverrideUrlLoading(view, "https://other.example/page"));
    Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Uri.parse("https://other.example/page"), browser.getData());
  }

  /**
   * A main-frame GET for url, which is enough for onReceivedError.
   */
  static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /**
   * The description is the text that the sent report must contain.
   */
  static WebResourceError error(String text) {
    return new WebResourceError() {
      public int getErrorCode() { return -6; }
      public CharSequence getDescription() { return text; }
    };
  }
}
