package app.contacts;

import android.view.View;

import java.lang.ref.SoftReference;

import app.animation.MoveFromContactsDialog;
import app.core.Accounts;
import core.PendingOperation;
import model.Element;
import model.ElementOps;

/**
 * The user menu's "move to group": the dialog (MoveFromContactsDialog) offers removing the user
 * from the contacts (code 0) or moving them to another or a new group (code 1); the operation is
 * kept in ContactListFragment so that a refused one is shown as a toast.
 */
class MoveUserListener implements View.OnClickListener {
    private final ContactMenuListener menu;
    private final Element contact;
    private final Element group;

    MoveUserListener(ContactMenuListener menu, Element contact, Element group) {
        this.menu = menu;
        this.contact = contact;
        this.group = group;
    }

    @Override
    public void onClick(View view) {
        final ContactListFragment fragment = menu.fragment;
        if (contact == null || fragment.getMainActivity() == null || !Accounts.canManageContacts())
            return;
        MoveFromContactsDialog.show(fragment.getMainActivity(), contact.getId(), contact, group,
                new MoveFromContactsDialog.MoveCallback() {
                    @Override
                    public void onGroupChosen(int code, Element.ElementTarget newGroup, String newGroupName) {
                        if (code == 0) {
                            PendingOperation op = ElementOps.removeUser(contact, group, fragment.getMainHandler(), null);
                            if (op != null)
                                ContactListFragment.removedContactRef = new SoftReference<PendingOperation>(op);
                        } else if (code == 1) {
                            PendingOperation op = ElementOps.moveUser(contact, newGroup, newGroupName, fragment.getMainHandler());
                            if (op != null)
                                ContactListFragment.movedContactRef = new SoftReference<PendingOperation>(op);
                        }
                    }
                });
    }
}
