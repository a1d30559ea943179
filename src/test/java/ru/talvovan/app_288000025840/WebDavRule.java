package ru.talvovan.app_288000025840;

import org.junit.rules.ExternalResource;

import app.animation.Prefs;
import app.element.WebDavClient;
import server.WebDavServer;

/**
 * Starts the WebDAV store (rclone) for a test: the session home and WebDAV setting 0 point at it,
 * files are on; with signedIn the store's login and password are already given.
 */
public class WebDavRule extends ExternalResource {
  public WebDavServer server;
  private final boolean signedIn;

  public WebDavRule(boolean signedIn) {
    this.signedIn = signedIn;
  }

  @Override
  protected void before() throws Throwable {
    server = WebDavServer.start("files", "secret");
    Prefs.putBoolean("app_config", "files_enabled", true, true);
    Prefs.putString("webdav", "home_url", server.url(), true);
    Prefs.putString("webdav", "setting_0_url", server.url(), true);
    Prefs.putString("webdav", "setting_0_name", "Хранилище", true);
    if (signedIn)
      WebDavClient.setCredentials(server.url(), server.user, server.password);
  }

  @Override
  protected void after() {
    server.stop();
  }
}
