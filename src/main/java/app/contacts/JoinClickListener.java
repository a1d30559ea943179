package app.contacts;

import android.view.View;

import counters.ServiceCheck;
import model.Element;

/** The row menu's join / leave: sends the entry request (join when join is true), keeping the subscription. */
class JoinClickListener implements View.OnClickListener {
    final ForumsFragment fragment;
    final Element entity;
    final String caption;
    final boolean join;

    JoinClickListener(ForumsFragment fragment, Element entity, String caption, boolean join) {
        this.fragment = fragment;
        this.entity = entity;
        this.caption = caption;
        this.join = join;
    }

    @Override
    public void onClick(View v) {
        fragment.new EntityEntryTask(entity, join, ServiceCheck.isSubscribed(entity)).execute();
    }
}
