package app.contacts;

import android.view.View;

import app.animation.EntityJoinDialog;
import counters.ServiceCheck;
import model.Element;

/**
 * The row menu's join / leave: the confirmation names the entity and offers the channel subscription
 * (to take when joining, to keep when leaving); OK sends the entry request (join when join is true).
 */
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
        EntityJoinDialog.showJoinActionDialog(fragment.getMainActivity(), entity.getDisplayName(), join,
                ServiceCheck.isSubscribed(entity), new EntityJoinDialog.JoinActionCallback() {
                    @Override
                    public void onResult(boolean isSubscribed) {
                        fragment.new EntityEntryTask(entity, join, isSubscribed).execute();
                    }
                });
    }
}
