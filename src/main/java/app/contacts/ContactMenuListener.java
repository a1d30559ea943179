/*
 * Builds and shows the popup menu for a user row in the contact list. The tapped view's tag
 * carries "userId;groupId". The items depend on whether the user is the current account, on
 * whether the user has a forum, on the files feature, and on catalog availability. Most actions go
 * through the fragment's activity. A confirmed removal is recorded in
 * ContactListFragment.removedContactRef, so that the fragment's result handling can report a
 * failure.
 */
package app.contacts;

import android.content.Intent;
import android.graphics.Point;
import android.view.View;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import app.animation.AppFeatures;
import app.animation.PopupMenus;

import model.ChatFactory;
import model.Element;
import model.ElementOps;

import account.AccountType;

import app.core.Accounts;
import core.PendingOperation;

import util.StringUtils;

import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.ContactsMainMenuActivity;
import ru.talvovan.app_288000025840.DialogActivity;
import ru.talvovan.app_288000025840.UsersCatalogActivity;
import ru.talvovan.app_288000025840.R;
import ru.talvovan.app_288000025840.utils.ConfirmDialog;

/**
 * показываем меню по нажатию на значок из списка контактов:
 * действия над пользователем (свой профиль, свои сообщения...)
 */

class ContactMenuListener implements View.OnClickListener {

    /**
     * Supplies the activity, the main handler and string resources to every menu action.
     */
    final ContactListFragment fragment;

    ContactMenuListener(ContactListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (view==null) {
            return;
        }
        if (view.getTag()==null) {
            return;
        }
        // The tag is split on ";" with -1 as the default for each part, so a tag without a group
        // part gives groupId -1; a negative userId shows no menu.
        String str = view.getTag().toString();
        StringUtils.SplitIterator iterator=new StringUtils.SplitIterator(str);
        int userId = iterator.nextInt(";", -1);
        int groupId = iterator.nextInt(";", -1);
        if (userId<0) {
            return;
        }
        // The lookups may return null. Most item actions check contact for null, while the flag
        // and reminder item uses only userId.
        final Element contact = ChatFactory.getElement(userId, 2);
        final Element contactGroup=ChatFactory.getElement(groupId, -1);
        // own switches captions to their "my" variants, swaps the shared-files items for the
        // user's own files, and removes the move and remove items.
        boolean own=userId==Accounts.getCurrentUserId();
        final ArrayList<PopupMenus.Item> items=new ArrayList<PopupMenus.Item>();
        String caption = StringUtils.getResString(own?R.string.action_show_my_user_info:R.string.action_show_user_info);
        items.add(new PopupMenus.Item("@drawable;vmg_empty;vmg_context_menu_info",caption, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contact==null) {
                    return;
                }
                ((ContactsMainMenuActivity)fragment.getActivity()).openUserInfo(userId, true);
            }
        }));
        caption = StringUtils.getResString(own?R.string.action_my_messages_name:R.string.action_messages_name);
        items.add(new PopupMenus.Item("@drawable;vmg_empty;vmg_new_messages",caption, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contact==null) {
                    return;
                }
                ((ContactsMainMenuActivity)fragment.getActivity()).openMessages(contact.getId(), true);
            }
        }));
        // The forum item is added only for a non-null contact that reports a forum.
        boolean hasUserForum=contact!=null?contact.hasForum():false;
        if (hasUserForum) {
            caption = StringUtils.getResString(own ? R.string.action_show_my_user_forum : R.string.action_show_user_forum);
            items.add(new PopupMenus.Item("@drawable;vmg_empty;vmg_forums_white", caption, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (contact == null) {
                        return;
                    }
                    ((ContactsMainMenuActivity) fragment.getActivity()).openUserForum(contact.getId(), contact.getUserCount(), true);
                }
            }));
        }
        caption = StringUtils.getResString(own?R.string.action_show_my_user_marks:R.string.action_show_user_marks);
        items.add(new PopupMenus.Item("@drawable;vmg_empty;vmg_main_menu_item_marks_group",caption, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contact==null) {
                    return;
                }
                ((ContactsMainMenuActivity)fragment.getActivity()).openUserMarks(userId,true);
            }
        }));
        // The user's flag, reminder and their history (OtherUserMessagesFragment, over the user's screen).
        items.add(new PopupMenus.Item("@drawable;vmg_empty;vmg_alarm","Флажок и напоминание", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.openUserScreen(fragment.getActivity(), userId, fragment.getString(R.string.action_reminders_with_user), null);
            }
        }));
        // Common files and the user's files are offered only for other users when the files
        // feature is on; the shared item starts a new section and the second joins it. The integer
        // passed to openFiles differs for each item.
        boolean hasCommonFiles=AppFeatures.isFilesEnabled()&&!own;
        if (hasCommonFiles) {
            PopupMenus.Item commonFilesItem=new PopupMenus.Item("@drawable;vmg_empty;vmg_context_menu_common_files_lowered","Общие файлы с пользователем",new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (contact==null) {
                        return;
                    }
                    BaseActivity.openFiles((ContactsMainMenuActivity)fragment.getActivity(),contact, 2,null, null);
                }
            });
            commonFilesItem.sameGroup = false;
            commonFilesItem.separatorAbove =  true;
            items.add(commonFilesItem);
            items.add(new PopupMenus.Item("@drawable;vmg_empty;vmg_context_menu_files_of_user","Файлы пользователя",new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (contact==null) {
                        return;
                    }
                    BaseActivity.openFiles((ContactsMainMenuActivity)fragment.getActivity(),contact, 3,null, null);
                }
            }));
        }
        boolean hasOwnFiles= AppFeatures.isFilesEnabled()&&own;
        if (hasOwnFiles) {
            PopupMenus.Item item2=new PopupMenus.Item("@drawable;vmg_empty;vmg_context_menu_files_of_user","Мои файлы",new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (contact==null) {
                        return;
                    }
                    BaseActivity.openFiles((ContactsMainMenuActivity)fragment.getActivity(),contact, 7,null, null);
                }
            });
            item2.sameGroup = false;
            item2.separatorAbove =  true;
            items.add(item2);
        }
        // Because movable and removable are both !own, the remove item always joins the move
        // item's section instead of starting a new one.
        boolean addAdditionalSeparator=false;
        boolean movable=!own;
        boolean removable=!own;
        if (movable) {
            PopupMenus.Item item2=new PopupMenus.Item("@drawable;vmg_empty;vmg_context_menu_move_from",StringUtils.getResString(R.string.action_move_user_to_group_name),new MoveUserListener(this,contact,contactGroup));
            item2.sameGroup = false;
            item2.separatorAbove =  true;
            items.add(item2);
            addAdditionalSeparator = true;
        }
        if (removable) {
            PopupMenus.Item item2=new PopupMenus.Item("@drawable;vmg_empty;vmg_context_menu_delete",StringUtils.getResString(R.string.action_remove_user_from_contacts), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (contact==null) {
                        return;
                    }
                    // Removal needs both permission to manage contacts and a confirmation; only
                    // result type 2 starts the operation.
                    if (!Accounts.canManageContacts()) {
                        return;
                    }
                    ConfirmDialog dialog=new ConfirmDialog("Контакты","Удалить пользователя из группы контактов?", 2,-1);
                    DialogActivity.showDialog((BaseActivity)fragment.getActivity(), dialog, new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onResult(ConfirmDialog dialog, int resultType) {
                            if (resultType==2) {
                                // The operation is stored only when ElementOps returns one, so
                                // that the fragment can match the later result message to it.
                                PendingOperation op= ElementOps.removeUser(contact, contactGroup, fragment.getMainHandler(), null);
                                if (op !=null) {
                                    ContactListFragment.removedContactRef=new SoftReference<PendingOperation>(op);
                                }
                            }
                        }
                    }, false);
                }
            });
            item2.sameGroup = addAdditionalSeparator;
            item2.separatorAbove =  !addAdditionalSeparator;
            items.add(item2);
        }
        // Offered only for accounts with a catalog; while the catalog is blocked, a tap does
        // nothing.
        if (AccountType.hasCatalog()) {
            PopupMenus.Item item2=new PopupMenus.Item("@drawable;vmg_empty;vmg_com_app_icon_inverted","Справочник и добавление контактов",new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AccountType.isCatalogBlocked()) {
                        return;
                    }
                    Intent intent=new Intent((ContactsMainMenuActivity)fragment.getActivity(),
                            UsersCatalogActivity.class);
                    BaseActivity.startActivityWithTag((ContactsMainMenuActivity)fragment.getActivity(),intent,"cmma:userCatalogueMenuItemClick>app_catalogue");
                }
            });
            item2.sameGroup = false;
            item2.separatorAbove =  true;
            items.add(item2);
        }
        // The menu is anchored at the tapped view and positioned using the activity's screen size
        // and orientation flags.
        BaseActivity activity=fragment.getMainActivity();
        Point size=activity.getScreenSize();
        PopupMenus.show(items, activity, view, size.x, size.y, activity.isLandscape(), activity.isTablet(),false);
    }
}
