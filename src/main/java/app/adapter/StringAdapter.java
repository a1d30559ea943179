package app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/** A spinner's list of captions: one line each, the drop-down rows likewise. */
public class StringAdapter extends ArrayAdapter<String> {
    public StringAdapter(Context context, List<String> items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
