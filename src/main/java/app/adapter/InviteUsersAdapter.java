package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import app.animation.ViewUtils;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;

/**
 * The rows of the invitation list: the login or e-mail, the server's mark once sent (results:
 * user -> "true"/"false") and a remove button tagged with the user.
 */
public class InviteUsersAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<String> users;
    private final HashMap<String, String> results;
    private final View.OnClickListener removeListener;

    public InviteUsersAdapter(Context context, ArrayList<String> users, HashMap<String, String> results, View.OnClickListener removeListener) {
        this.context = context;
        this.users = users;
        this.results = results;
        this.removeListener = removeListener;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = BaseActivity.getInflater(context).inflate(R.layout.invite_users_item, parent, false);
        String user = users.get(position);
        TextView name = (TextView) convertView.findViewById(R.id.inviteUsersItemName);
        ViewUtils.applyStyle(name);
        name.setText(user);
        TextView mark = (TextView) convertView.findViewById(R.id.inviteUsersItemResult);
        String result = results.get(user);
        if (result == null) {
            mark.setVisibility(View.GONE);
        } else {
            boolean ok = "true".equals(result);
            mark.setVisibility(View.VISIBLE);
            mark.setText(ok ? "✓" : "✗");
            mark.setTextColor(ok ? Color.parseColor("#00B300") : Color.parseColor("#D00000"));
        }
        ImageButton remove = (ImageButton) convertView.findViewById(R.id.inviteUsersItemRemove);
        remove.setTag(user);
        remove.setOnClickListener(removeListener);
        return convertView;
    }
}
