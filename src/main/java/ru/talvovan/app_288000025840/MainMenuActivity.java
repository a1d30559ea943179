/*
 * Builds the main menu from MAIN_MENU, and when an entry is tapped it returns that entry's key as
 * the activity result and closes; leaving by the Up arrow closes without a result.
 */
package ru.talvovan.app_288000025840;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

/**
 * The main menu: the screens that nothing else opens. Started for a result (request 10), it hands
 * back the chosen entry as "chosen_item_fragment" = "base_activity_KEY"; BaseActivity routes it.
 */
public class MainMenuActivity extends BaseActivity {
    public static final int REQUEST = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        setupToolbar("Меню", true);
        // Keys and captions are filled in the same loop so one list position indexes both: the
        // adapter shows captions[position] and the click reads keys[position].
        final ArrayList<String> keys = new ArrayList<String>();
        ArrayList<String> captions = new ArrayList<String>();
        for (Map.Entry<String, MenuEntry> entry : MAIN_MENU.entrySet()) {
            keys.add(entry.getKey());
            captions.add(entry.getValue().caption);
        }
        ListView list = (ListView) findViewById(R.id.mainMenuList);
        list.setAdapter(new ArrayAdapter<String>(this, R.layout.main_menu_item, captions));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The returned value is the entry's key with "base_activity_" put before it.
                setResult(RESULT_OK, new Intent().putExtra("chosen_item_fragment", "base_activity_" + keys.get(position)));
                finish();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // No setResult is called here, so the caller receives RESULT_CANCELED and no chosen entry.
        finish();
        return true;
    }
}
