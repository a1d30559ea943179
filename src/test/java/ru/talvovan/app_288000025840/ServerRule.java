package ru.talvovan.app_288000025840;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.animation.Prefs;
import model.ChatFactory;
import model.Element;
import server.AppServer;

/** Starts the server stand-in for a test and points the app's base address at it. */
public class ServerRule extends ExternalResource {
  public AppServer server;

  @Override
  protected void before() {
    // A new process starts with no synced data; the JVM of the tests keeps the last test's.
    ChatFactory.replaceAll(null, Collections.<Element>emptyList());
    app.sync.SyncService.clear();
    // Each test's app has its own files folder; FileProvider keeps the first one's paths.
    try {
      java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
      cache.setAccessible(true);
      ((java.util.Map<?, ?>) cache.get(null)).clear();
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    // Screens an earlier test left open would still take the app's messages.
    try {
      java.lang.reflect.Field callbacks = app.animation.DelayedRunner.class.getDeclaredField("callbacks");
      callbacks.setAccessible(true);
      ((java.util.List<?>) callbacks.get(null)).clear();
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    server = AppServer.start();
    Prefs.putString("server", "base_url", server.baseUrl(), true);
  }

  @Override
  protected void after() {
    server.stop();
  }

  /**
   * Runs the main looper, its clock moving on as the app's frames need, until condition holds
   * (background work posts back to it); 10 s at most.
   */
  /** Lets in-flight background work come back and the main looper run it. */
  public static void settle() {
    long end = System.currentTimeMillis() + 300;
    waitFor(() -> System.currentTimeMillis() > end);
  }

  public static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
      if (condition.getAsBoolean())
        return;
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
