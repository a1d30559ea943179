/*
 * A chart screen that ignores clicks and keeps only its chart id, which is saved under
 * CHART_ID_TAG. The id and lastDate appear in its log tag.
 */
package ru.talvovan.app_288000025840;

import android.os.Bundle;
import android.view.View;

import app.animation.BundleUtils;

public class OneChartActivity extends BaseActivity implements View.OnClickListener {

    private int chartId = -1;

    private String title = "";
    private int lastDate = 0;

    @Override
    public void onClick(View v) {
    }

    /**
     * Сохранение состояния объектов
     *
     * @param output данные для сохранения
     */
    @Override
    public void saveState(Bundle output) {
        if (output == null)
            return;
        try {
            // Any failure while writing the id is ignored.
            BundleUtils.putInt(output, "CHART_ID_TAG", chartId);
        } catch (Exception e) {
        }
    }

    /**
     * Возвращает тег для логов
     */
    @Override
    public String getLogTag() {
        return String.format("OneChartActivity:id=%d;lastDate=%d", chartId, lastDate);
    }

}
