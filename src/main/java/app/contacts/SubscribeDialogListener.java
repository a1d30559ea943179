/*
 * Applies a confirmed subscription change. On an unsubscribe it first drops the forum's row from
 * the fragment's shared items list and repaints; in both directions it then calls
 * ElementActions.setSubscribed with the inverted state.
 */
package app.contacts;

import adapter.ForumsAdapter;
import app.animation.ElementActions;
import model.Element;

import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.utils.ConfirmDialog;

class SubscribeDialogListener implements ConfirmDialog.ConfirmListener {
    final SubscribeClickListener clickListener;
    /**
     * Subscription state when the dialog opened; true means the confirmed action is an
     * unsubscribe.
     */
    final boolean value;

    SubscribeDialogListener(SubscribeClickListener a, boolean b1) {
        clickListener = a;
        value = b1;
    }

    @Override
    public void onResult(final ConfirmDialog view, int value2) {
        // Any answer other than 2 leaves everything unchanged.
        if (value2 != 2) {
            return;
        }
        {
            // Only the first matching row is removed, with ItemEntry rows unwrapped before the
            // equals check. The removal is skipped when no adapter exists to repaint.
            if (value && clickListener.fragment.forumsAdapter != null) {
                for (int i = 0; i < clickListener.fragment.items.size(); i++) {
                    Object entity = clickListener.fragment.items.get(i);
                    Element e = null;
                    if (entity != null) {
                        if (entity instanceof Element) {
                            e = (Element) entity;
                        } else if (entity instanceof ForumsAdapter.ItemEntry) {
                            Object entity2 = ((ForumsAdapter.ItemEntry) entity).entity;
                            if (entity2 != null && entity2 instanceof Element) {
                                e = (Element) entity2;
                            }
                        }
                    }
                    if (e != null && e.equals(clickListener.forum)) {
                        clickListener.fragment.items.remove(entity);
                        break;
                    }
                }
                clickListener.fragment.forumsAdapter.notifyDataSetChanged();
            }

            {
                BaseActivity activity = (BaseActivity) clickListener.fragment.getActivity();
                String dialogTitle = "Каналы";
                boolean isFinishRequired = true;
                // Requests the opposite of the state read at click time.
                boolean result = !value;
                ElementActions.setSubscribed(clickListener.forum, activity, null, result, dialogTitle, null, isFinishRequired);
            }
        }
    }
}
