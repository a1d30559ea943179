/*
 * Checks that the charts list screen and the single chart screen start without a server and save
 * their state. The list screen keeps the HTML and the last server date taken from its intent
 * extras. A chart screen opened with no extras saves id -1 and reports a log tag built from id -1
 * and date 0.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.talvovan.app_288000025840.utils.OwnWebView;

@RunWith(RobolectricTestRunner.class)
public class ChartsListActivityTest {
  @Test
  public void theChartScreensOpenAndKeepTheirState() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChartsListActivity.class)
        .putExtra("CHARTS_LIST_HTML_TAG", "<b>графики</b>").putExtra("CHARTS_LIST_LAST_SERVER_DATE_TAG", 1700000000);
    ActivityController<ChartsListActivity> charts = Robolectric.buildActivity(ChartsListActivity.class, intent).setup();
    OwnWebView web = charts.get().findViewById(R.id.activityChartsListWebView);
    assertNotNull(web);
    Bundle state = new Bundle();
    // Runs the activity's own state saving, so the bundle shows exactly what a recreated screen
    // would restore.
    charts.saveInstanceState(state);
    assertEquals("<b>графики</b>", state.getString("CHARTS_LIST_HTML_TAG"));
    assertEquals(1700000000, state.getInt("CHARTS_LIST_LAST_SERVER_DATE_TAG"));
    charts.pause().stop().destroy();

    ActivityController<OneChartActivity> one = Robolectric.buildActivity(OneChartActivity.class).setup();
    Bundle oneState = new Bundle();
    one.saveInstanceState(oneState);
    // With no extras the chart id falls back to -1, and the same -1 appears in the log tag below.
    assertEquals(-1, oneState.getInt("CHART_ID_TAG"));
    assertEquals("OneChartActivity:id=-1;lastDate=0", one.get().getLogTag());
    one.pause().stop().destroy();
  }
}
