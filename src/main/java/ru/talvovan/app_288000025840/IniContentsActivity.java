package ru.talvovan.app_288000025840;

import android.content.Context;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import app.animation.ViewUtils;

/** The INI viewer (font tests): every settings file of the app with its keys and values. */
public class IniContentsActivity extends BaseActivity {
    public TextView contentsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        contentsView = new TextView(this);
        int pad = ViewUtils.dpToPx(8, this);
        contentsView.setPadding(pad, pad, pad, pad);
        contentsView.setTextIsSelectable(true);
        scroll.addView(contentsView);
        setContentView(scroll);
        contentsView.setText(describe(this));
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        setActionBarTitle("INI");
    }

    /** "[file]" then "key = value" lines, files and keys in name order. */
    public static String describe(Context context) {
        File dir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        String[] names = dir.list();
        if (names == null || names.length == 0)
            return "Нет файлов настроек";
        Arrays.sort(names);
        StringBuilder text = new StringBuilder();
        for (String name : names) {
            if (!name.endsWith(".xml"))
                continue;
            String file = name.substring(0, name.length() - 4);
            text.append('[').append(file).append("]\n");
            Map<String, ?> all = new TreeMap<String, Object>(context.getSharedPreferences(file, Context.MODE_PRIVATE).getAll());
            for (Map.Entry<String, ?> entry : all.entrySet())
                text.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
            text.append('\n');
        }
        return text.toString();
    }
}
