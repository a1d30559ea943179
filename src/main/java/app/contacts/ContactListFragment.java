/*
 * Shows contacts as an expandable list of groups and their users, backed by a ContactsCache whose
 * groups are copied into the groups list that ContactsListAdapter reads. setupViews builds the
 * adapter, list and badge views once. Later lifecycle callbacks refresh rows, restore the scroll
 * position and replay the expanded or collapsed state of each group, which onPause and onStop save
 * to preferences as a string. Group headers open a popup of owner, move, rename, add, delete and
 * catalog actions, and a long press from the adapter shows a user's public note. Handler messages
 * refresh all or only visible rows, update the alarm and important-notification badges, and report
 * failed move or delete operations recorded in the static soft references.
 */
package app.contacts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ui.FontSizes;
import app.element.AttentionOnPanel;
import app.element.OneElementTabsController;

import adapter.ContactsListAdapter;
import app.adapter.TabBadge;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import helpers.AlarmBadgeHelper;
import app.animation.AppFeatures;
import app.animation.BadgeAnimator;
import app.animation.BackgroundUtils;
import app.animation.BundleUtils;
import helpers.ContactGroupDialogs;
import app.animation.DelayedRunner;
import app.animation.DialogFactory;
import helpers.ListMoveRules;
import app.animation.ImageLoader;
import app.animation.Logger;
import app.animation.PopupMenus;
import app.animation.Prefs;
import app.animation.ReminderController;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;

import model.ChatFactory;
import app.model.Contact;
import model.Element;
import model.ContactsCache;
import model.ElementOps;

import account.AccountType;
import storage.LocalDatabase;
import data.Tables;

import core.AppLog;
import core.PendingOperation;
import core.ResultMessage;

import util.MessageUtils;
import util.StringUtils;

import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.TalvovanNotificationsActivity;
import ru.talvovan.app_288000025840.ContactsMainMenuActivity;
import ru.talvovan.app_288000025840.DialogActivity;
import ru.talvovan.app_288000025840.R;
import ru.talvovan.app_288000025840.UsersCatalogActivity;
import ru.talvovan.app_288000025840.utils.ConfirmDialog;

public class ContactListFragment extends BaseFragment implements View.OnClickListener {
	private String tabName;
	private ExpandableListView contactsListView;
	private ContactsListAdapter contactsAdapter;
	private LinearLayout alarmsLayout, notificationsLayout, preloaderLayout;
	private ImageView alarmImage, notificationsImage;
	private TextView alarmCaption, notificationsCaption;
	private TabBadge alarmBlinker, notificationsBlinker;
	private RelativeLayout alarmAnimationLayout, notificationsAnimationLayout;
	private TextView alarmCountText, notificationsCountText;
	private ImageView preloaderImage;
	private ContactsCache contactsCache;
	/**
	 * The same list object is handed to the adapter in setupViews, so invalidateCache refills it
	 * in place instead of replacing it.
	 */
	private ArrayList<Element> groups = new ArrayList<Element>();
	/**
	 * Guards setupViews so the views are bound only once per inflated layout; onCreateView resets
	 * it to false before each fresh inflation.
	 */
	private boolean viewCreated = false;
	/**
	 * These references are static and package-visible, so they are shared by all instances and by
	 * other classes in the package; ContactMenuListener stores the removal operation here.
	 * handleMessage compares incoming results against them to pick the failure toast.
	 */
	static SoftReference<PendingOperation> movedContactRef;
	static SoftReference<PendingOperation> removedContactRef;
	private static SoftReference<PendingOperation> movedGroupRef;
	static SoftReference<PendingOperation> deletedGroupRef;
	/**
	 * A single static note dialog: showNoteDialog dismisses the previous one before opening
	 * another, so at most one is tracked at a time.
	 */
	private static Dialog liveMessageDialog;

	/**
	 * Builds and shows the popup for a group header anchored at v, returning true only when a menu
	 * was shown. It returns false for a null anchor, for the service group, and for a group that
	 * is not in groups.
	 */
	private boolean showGroupMenu(final Element group,View v) {
		if (v == null) {
			return false;
		}
		if (group.getId()==ContactsCache.SERVICE_GROUP_ID) {
			//служебный элемент
			return false;
		}
		int groupIndex=groups.indexOf(group);
		if (groupIndex<0) {
			return false;
		}

		// The group at index 0 is never movable; index 1 cannot move up, because both "up" flags
		// need an index above 1. If none of the four directions applies, the move submenu is left
		// out.
		boolean movable=groupIndex!=0;
		boolean canMovePrev2=groupIndex>1;
		boolean canMovePrev=groupIndex>1;
		boolean canMoveNext=ListMoveRules.canMoveDown(groupIndex,groups.size());
		boolean canMoveNext2=ListMoveRules.canMoveToEnd(groupIndex, groups.size());

		if (movable) {
			if (!(canMovePrev2||canMovePrev||canMoveNext||canMoveNext2)) {
				movable=false;
			}
		}

		ArrayList<PopupMenus.Item> items=new ArrayList<PopupMenus.Item>();
		boolean noGroup=true;
		Element groupOwner= null;
		// Only a target with users or a positive id becomes the owner; a null target leaves
		// groupOwner null, so the info, channel, marks and files items are added only for a real
		// owner.
		if (group instanceof Element.ElementTarget) {
			Element ex=((Element.ElementTarget)group).target;
			if (ex==null||ex.getUserCount()>0||ex.getId()>0) {//пользователь - переключаем на него
				groupOwner=ex;
			}
		}
		if (groupOwner!=null) {
			String name=OneElementTabsController.getElementName(groupOwner);
			final Element grOwner=groupOwner;
			//инфо, форум, пометки, файлы
			items.add(new PopupMenus.Item("@drawable;vmg_empty;vmg_context_menu_info",String.format("Информация о %s",name),new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (grOwner==null) {
						return;
					}
					BaseActivity.showInfo((ContactsMainMenuActivity)getActivity(),grOwner);
				}
			}));
			items.add(new PopupMenus.Item("@drawable;vmg_empty;vmg_forums_white",String.format("Канал %s",name),new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (grOwner==null) {
						return;
					}
					BaseActivity.openForum((ContactsMainMenuActivity)getActivity(),grOwner);
				}
			}));
			items.add(new PopupMenus.Item("@drawable;vmg_empty;vmg_main_menu_item_marks_group",String.format("Пометки к %s",name),new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (grOwner==null) {
						return;
					}
					BaseActivity.showMarks((ContactsMainMenuActivity)getActivity(),grOwner,false);
				}
			}));
			if (AppFeatures.isFilesEnabled()) {
				PopupMenus.Item items2=new PopupMenus.Item("@drawable;vmg_empty;vmg_context_menu_common_files_lowered",String.format("Файлы %s",name),new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (grOwner==null) {
							return;
						}
						BaseActivity.openFiles((ContactsMainMenuActivity)getActivity(),grOwner, 1, null, null);
					}
				});
				items2.separatorAbove =  true;
				items2.sameGroup = false;
				items.add(items2);
			}
			noGroup=false;
		}
		// The flags are copied into final locals so the anonymous listeners can read them; each
		// listener checks its flag again before acting.
		if (movable) {
			final boolean movePrev2=canMovePrev2;
			final boolean movePrev=canMovePrev;
			final boolean moveNext=canMoveNext;
			final boolean moveNext2=canMoveNext2;
			//сдвинуть
			final ArrayList<PopupMenus.Item> items2=new ArrayList<PopupMenus.Item>();
			if (movePrev2) {
				items2.add(new PopupMenus.Item("@drawable;vmg_empty", StringUtils.getResString(R.string.action_move_item_to_list_start),new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (group==null) {
							return;
						}
						if (!movePrev2) {
							return;
						}
						// Each of the four items passes a different pair of booleans to
						// ElementOps.moveItem, matching its label. A non-null operation is
						// remembered in movedGroupRef so that the result message can be matched
						// later.
						PendingOperation op=ElementOps.moveItem(group, true, true, getMainHandler(), null);
						if (op!=null) {
							movedGroupRef=new SoftReference<PendingOperation>(op);
						}
					}
				}));
			}
			if (movePrev) {
				items2.add(new PopupMenus.Item("@drawable;vmg_empty", StringUtils.getResString(R.string.action_move_item_in_list_higher),new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (group==null) {
							return;
						}
						if (!movePrev) {
							return;
						}
						PendingOperation op=ElementOps.moveItem(group, true, false, getMainHandler(), null);
						if (op!=null) {
							movedGroupRef=new SoftReference<PendingOperation>(op);
						}
					}
				}));
			}
			if (moveNext) {
				items2.add(new PopupMenus.Item("@drawable;vmg_empty", StringUtils.getResString(R.string.action_move_item_in_list_lower),new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (group==null) {
							return;
						}
						if (!moveNext) {
							return;
						}
						PendingOperation op=ElementOps.moveItem(group, false, false, getMainHandler(), null);
						if (op!=null) {
							movedGroupRef=new SoftReference<PendingOperation>(op);
						}
					}
				}));
			}
			if (moveNext2) {
				items2.add(new PopupMenus.Item("@drawable;vmg_empty", StringUtils.getResString(R.string.action_move_item_to_list_end),new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (group==null) {
							return;
						}
						if (!moveNext2) {
							return;
						}
						PendingOperation op=ElementOps.moveItem(group, false, true, getMainHandler(), null);
						if (op!=null) {
							movedGroupRef=new SoftReference<PendingOperation>(op);
						}
					}
				}));
			}
			// This item opens a nested popup with the move items rather than acting itself; the
			// final true passed to PopupMenus.show marks it as a submenu call.
			PopupMenus.Item item2= new PopupMenus.Item("@drawable;vmg_empty", StringUtils.getResString(R.string.action_move_contacts_group_in_list),
					false, false, true, false, false, false, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (group==null) {
						return;
					}
					if (v==null) {
						return;
					}
					// The anchor for the submenu must be the whole item layout: if the click came
					// from a child view, its parent layout is used instead.
					int id=v.getId();
					LinearLayout parentLayout;
					if (id!=R.id.contextMenuItemLayoutTotalLayout) {
						parentLayout=(LinearLayout)v.getParent();
					} else {
						parentLayout=(LinearLayout)v;
					}
					BaseActivity activity=getMainActivity();
					Point size=activity.getScreenSize();
					PopupMenus.show(items2, activity, parentLayout, size.x, size.y, activity.isLandscape(), activity.isTablet(),true);
				}
			});
			// A separator goes above the move item only when owner items precede it. noGroup is
			// then set to true, so the rename item continues the same section.
			item2.separatorAbove =  !noGroup;
			item2.sameGroup = noGroup;
			items.add(item2);
			noGroup=true;
		}
		{
			PopupMenus.Item item2=new PopupMenus.Item("@drawable;vmg_empty",StringUtils.getResString(R.string.action_rename_contact_group_name),new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (group==null) {
						return;
					}
					ContactGroupDialogs.showRenameDialog(getMainActivity(),group,null);
				}
			});
			// Rename starts a new section only when owner items came directly before it and no
			// move item was added.
			item2.sameGroup = noGroup;
			item2.separatorAbove =  !noGroup;
			items.add(item2);
		}
		{
			PopupMenus.Item item2=new PopupMenus.Item("@drawable;vmg_empty",StringUtils.getResString(R.string.action_add_user_contact_to_group_name),new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (group==null) {
						return;
					}
					BaseActivity activity=getMainActivity();
					if (!BaseActivity.canEditGroups(activity)) {
						return;
					}
					if (activity instanceof ContactsMainMenuActivity) {
						((ContactsMainMenuActivity)activity).addContactToGroup(false, group);
					}
				}
			});
			item2.sameGroup = true;
			item2.separatorAbove = false;
			items.add(item2);
		}
		{
			PopupMenus.Item item2=new PopupMenus.Item("@drawable;vmg_empty;vmg_context_menu_delete",StringUtils.getResString(R.string.action_delete_contacts_group_name), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (group==null) {
						return;
					}
					String text;
					if (group.getMemberCount() == 0) {
						text="Удалить группу из контактов?";
					} else {
						text="Удалить группу вместе с пользователями из контактов?";
					}
					// The listener below deletes the group only on result type 2. The text asks to
					// delete the group alone when it has no members, or together with its users
					// otherwise.
					ConfirmDialog dialog=new ConfirmDialog("Контакты",text,2,-1);
					DialogActivity.showDialog((BaseActivity)getActivity(), dialog, new ConfirmDialog.ConfirmListener() {
						@Override
						public void onResult(ConfirmDialog dialog, int resultType) {
							if (resultType==2) {
								PendingOperation op=ElementOps.deleteGroup(group, getMainHandler(), null);
								if (op!=null) {
									deletedGroupRef=new SoftReference<PendingOperation>(op);
								}
							}
						}
					}, false);
				}
			});
			item2.sameGroup = true;
			item2.separatorAbove = false;
			items.add(item2);
		}
		{
			PopupMenus.Item item2=new PopupMenus.Item("@drawable;vmg_empty;vmg_plus_white","Новая группа контактов",new View.OnClickListener() {
				@Override
				public void onClick(View view) {
				}
			});
			item2.sameGroup = true;
			item2.separatorAbove = false;
			items.add(item2);
		}
		// The catalog entry is offered only for accounts with a catalog; a click while the catalog
		// is blocked does nothing.
		if (AccountType.hasCatalog()) {
			PopupMenus.Item item2=new PopupMenus.Item("@drawable;vmg_empty;vmg_com_app_icon_inverted","Справочник и добавление контактов",new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (AccountType.isCatalogBlocked()) {
						return;
					}
					Intent intent=new Intent((ContactsMainMenuActivity)getActivity(), UsersCatalogActivity.class);
					BaseActivity.startActivityWithTag((ContactsMainMenuActivity)getActivity(),intent,"cmma:userCatalogueMenuItemClick>app_catalogue");
				}
			});
			item2.sameGroup = false;
			item2.separatorAbove =  true;
			items.add(item2);
		}
		BaseActivity activity=getMainActivity();
		Point size=activity.getScreenSize();
		// The screen size and orientation flags let PopupMenus position the menu relative to the
		// anchor view.
		PopupMenus.show(items, activity, v, size.x, size.y, activity.isLandscape(), activity.isTablet(),false);
		return true;
	}

	/**
	 * Also used as this fragment's tab key through getTabKey.
	 */
	public static String getMainTag() {
		return "main:contacts";
	}

	/**
	 * Saves the scroll position, rebuilds the group list and redraws the list. When
	 * restorePosition is set, it also reapplies the group expansion state and the position on the
	 * UI thread. For example, with first visible position 12, first child top 30 and list padding
	 * 8, the list is scrolled back to position 12 with offset 22.
	 */
	private void refreshContacts(boolean restorePosition, String s) {
		int first=0;
		int top=0;
		if (contactsListView!=null) {
			View itemView = contactsListView.getChildAt(0);
			if (itemView!=null) {
				first=contactsListView.getFirstVisiblePosition();
				// first becomes -1 when there is no list or no visible child, and that value skips
				// setSelectionFromTop later.
				top=itemView.getTop()-contactsListView.getPaddingTop();
			} else {
				first=-1;
			}
		} else {
			first=-1;
		}
		if (contactsAdapter!=null) {
			invalidateCache("CLA.initCatalogs>"+StringUtils.orDefault(s,"(null)"));
			contactsAdapter.notifyDataSetChanged();
		}
		// The restore is posted to the UI thread and notifies the adapter again, so the expansion
		// state and selection are applied after the new data is in place.
		if (restorePosition) {
			final int Pos = first;
			final int offset=top;
			BaseActivity.runOnUi(this, new Runnable() {
				@Override
				public void run() {
					if (contactsAdapter!=null) {
						contactsAdapter.notifyDataSetChanged();
						restoreExpandedGroups();
					}
					if (Pos>=0) {
						if (contactsListView!=null) {
							contactsListView.setSelectionFromTop(Pos,offset);
						}
					}

				}
			});
		}
	}

	/**
	 * Creates the cache on first use, then invalidates it and copies its current groups into
	 * groups. The tag string only labels log output.
	 */
	private void invalidateCache(String s) {
		AppLog.debug("CONTACTS_CHECK",String.format("invalidateContactsCache>%s",StringUtils.orDefault(s,"(null)")));
		if (contactsCache==null) {
			contactsCache=new ContactsCache();
		}
		contactsCache.invalidate("CLA.invalidateContactsCache>"+StringUtils.orDefault(s, "(null)"));
		// The list is cleared and refilled in place because the adapter holds this same list
		// object.
		groups.clear();
		groups.addAll(contactsCache.getGroups());
	}

	/**
	 * Passes the tab name through fragment arguments; setupViews and applyPendingState read it
	 * back under the key tab_name.
	 */
	public static ContactListFragment newInstance(String tabName) {
		Bundle args = new Bundle();
		args.putString("tab_name", tabName);
		ContactListFragment fragment = new ContactListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Redraws the list on the UI thread. Without an argument it always notifies the adapter. With
	 * an argument it notifies only if some currently visible item matches arg, and a null arg
	 * never matches. For example, with visible positions 3 to 9, the loop stops at the first match
	 * and skips the redraw when nothing matches.
	 */
	private void refreshVisibleRows(final boolean hasArg, final Object arg) {
		BaseActivity.runOnUi(this, new Runnable() {
			@Override
			public void run() {
				if (contactsListView==null) {
					return;
				}
				boolean refresh=false;
				int first=contactsListView.getFirstVisiblePosition();
				int last=contactsListView.getLastVisiblePosition();
				if (!hasArg) {
					refresh=true;
				} else {
					for (int i=first;i<=last;i++) {
						Element el=(Element)contactsListView.getItemAtPosition(i);
						if (arg!=null && Element.matches(arg,el)) {
							refresh=true;
						} else {
							refresh=false;
						}
						if (refresh) {
							break;
						}
					}
				}
				if (!refresh) {
					return;
				}
				if (contactsAdapter!=null) {
					contactsAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Applies the saved expansion string. The first group is always expanded, and the service
	 * group is skipped. Any other group is expanded unless the string holds an entry with its id
	 * set to false. For example, with "|5=true||8=false|", the group with id 8 collapses and all
	 * others expand, including groups with no entry.
	 */
	private void restoreExpandedGroups() {
		String s= Prefs.getString("ini_section_contacts","ini_expanded_groups_value","",true);
		AppLog.debug("CLA", "restore:expand>"+s);
		contactsListView.expandGroup(0);
		if (contactsListView!=null&&contactsAdapter!=null) {
			int groupCount=contactsAdapter.getGroupCount();
			AppLog.debug("CLA","restore:expand>count="+groupCount);
			for (int i=0;i<groupCount;i++) {
				Element el=(Element)contactsAdapter.getGroup(i);
				if (el!=null) {
					int id=el.getId();
					if (id!=ContactsCache.SERVICE_GROUP_ID) {
						boolean expanded=true;
						// An empty preference string leaves every group expanded.
						if (s.length()>0) {
							if (s.contains(String.format("|%d=%s|",id,String.valueOf(false)))) {
								expanded=false;
							}
						}
						if (expanded) {
							AppLog.debug("CLA","restore:expand>group_"+i);
							contactsListView.expandGroup(i);
						} else {
							AppLog.debug("CLA","restore:collapse>group_"+i);
							contactsListView.collapseGroup(i);
						}
					}
				}
			}
		} else {
			AppLog.debug("CLA","restore:!!!no lv or adapter");
		}
	}

	/**
	 * Treats position as an element id: it looks up the user and shows its public note with the
	 * formatted time in a borderless dialog. It returns true only when the dialog is shown, so the
	 * long click is consumed only in that case.
	 */
	private boolean showNoteDialog(int position) {
		BaseActivity.dismissDialog(liveMessageDialog);
		liveMessageDialog=null;
		// Ids of zero or below, the default when no position is found, show nothing.
		if (position>0) {
			//ищем элемент по номеру
			Contact contact=(Contact)ChatFactory.getElement(position,2);
			if (contact!=null&&contact.hasDetails()) {//есть статус
				Contact.Details details=contact.details;
				String text=details.text;
				String timeText= StringUtils.formatTime(details.date, true);
				//пытаемся показать
				if (text==null||text.length()==0||timeText.length()==0) {
					return false;
				}
				BaseActivity activity=getMainActivity();
				LayoutInflater inflater = BaseActivity.getInflater(activity);
				LinearLayout content = (LinearLayout)inflater.inflate(R.layout.livemsg_toast_layout,null);
				liveMessageDialog=DialogFactory.create(activity,content);
				liveMessageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				liveMessageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				LinearLayout topLayout=(LinearLayout)content.findViewById(R.id.liveMsgToastTopLayout);
				BackgroundUtils.setBackground(topLayout,(NinePatchDrawable) ResourceUtils.getDrawable(activity,R.mipmap.login_top));
				int paddingPx = ViewUtils.dpToPx(15.0f, activity);
				LinearLayout captionLayout=(LinearLayout)content.findViewById(R.id.liveMsgToastTopCaptionLayout);
				BackgroundUtils.setBackground(captionLayout,(NinePatchDrawable) ResourceUtils.getDrawable(activity,R.mipmap.login_top_content));
				captionLayout.setPadding(0, 0, 0, paddingPx);
				paddingPx=ViewUtils.dpToPx(10.0f,activity);
				LinearLayout middleLayout=(LinearLayout)content.findViewById(R.id.liveMsgToastMiddlePartLayout);
				BackgroundUtils.setBackground(middleLayout,(NinePatchDrawable) ResourceUtils.getDrawable(activity,R.mipmap.login_bottom_content));
				middleLayout.setPadding(paddingPx, 0, paddingPx, paddingPx);
				LinearLayout bottomLayout=(LinearLayout)content.findViewById(R.id.liveMsgToastBottomLayout);
				BackgroundUtils.setBackground(bottomLayout,(NinePatchDrawable) ResourceUtils.getDrawable(activity,R.mipmap.login_bottom));
				TextView caption=(TextView) content.findViewById(R.id.liveMsgToastCaptionText);
				ViewUtils.applyTextColorCaption(caption,activity);
				caption.setText("Публичная заметка");
				caption=(TextView) content.findViewById(R.id.liveMsgToastDateText);
				ViewUtils.applyTextColorCaption(caption, activity);
				caption.setText(timeText);
				ImageView img=(ImageView) content.findViewById(R.id.liveMsgToastImg);
				img.setImageDrawable(ResourceUtils.getDrawableByName("@drawable;vmg_live").getConstantState().newDrawable().mutate());
				caption=(TextView) content.findViewById(R.id.liveMsgToastText);
				ViewUtils.applyTextColorCaption(caption, activity);
				caption.setText(text);
				caption.setMovementMethod(new ScrollingMovementMethod());
				View.OnClickListener listener=new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						BaseActivity.dismissDialog(liveMessageDialog);
						liveMessageDialog=null;
					}
				};
				ImageButton btn=(ImageButton)content.findViewById(R.id.liveMsgToastBtnOk);
				btn.setOnClickListener(listener);
				btn=(ImageButton)content.findViewById(R.id.liveMsgToastCaptionBtnClose);
				btn.setOnClickListener(listener);
				LinearLayout layout=(LinearLayout)content.findViewById(R.id.liveMsgToastBtnsLayout);
				layout.setVisibility(View.GONE);
				// Both buttons and any other dismissal clear the static reference, so
				// showNoteDialog never dismisses a dialog that is already closed.
				liveMessageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// The identity check keeps a late dismissal of an older dialog from
						// clearing the reference to a newer one.
						if (liveMessageDialog!=dialog)
							return;
						BaseActivity.dismissDialog(liveMessageDialog);
						liveMessageDialog=null;
					}
				});

				liveMessageDialog.show();
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes each group's expansion state as "|id=true|" or "|id=false|" to preferences. When the
	 * list or adapter is absent, it stores an empty string, which restore treats as all groups
	 * expanded.
	 */
	private void storeExpandedGroups() {
		StringBuilder sb=new StringBuilder();
		if (contactsListView!=null&&contactsAdapter!=null) {
			int count=contactsAdapter.getGroupCount();
			// The loop starts at index 1 because restoreExpandedGroups always expands the first
			// group, so its state is not kept.
			for (int i=1;i<count;i++) {
				Element el=(Element) contactsAdapter.getGroup(i);
				if (el!=null) {
					int id = el.getId();
					if (id==ContactsCache.SERVICE_GROUP_ID) {
						continue;
					}
					// The pipes on both sides of every entry let restore match a whole
					// "|id=false|" entry without confusing ids such as 1 and 12.
					sb.append(String.format("|%d=%s|",id,String.valueOf(contactsListView.isGroupExpanded(i))));
				}
			}
		}
		String s=sb.toString();
		AppLog.debug("CLA","store:expand>"+s);
		Prefs.putString("ini_section_contacts", "ini_expanded_groups_value", s, true);
	}

	/**
	 * Binds the inflated layout once: it fills groups, builds the adapter with its click
	 * callbacks, sets up the expandable list, and prepares the preloader and both badge rows in
	 * their hidden state. It returns early if it has already run or the view is null.
	 */
	public void setupViews(View v,Bundle savedInstanceState) {
		if (viewCreated) {
			return;
		}
		if (v==null) {
			return;
		}
		// The tab name is taken from the saved state or arguments when available, otherwise it
		// keeps its current value.
		Bundle pendingState=resolveArguments(savedInstanceState);
		if (pendingState!=null) {
			tabName=BundleUtils.getString(pendingState, "tab_name","");
		}
		//наполняем адаптер из контактов
		refreshContacts(false, "CLA.onCreateView");
		// groups must be filled before the adapter is constructed, because the adapter receives
		// this list.
		invalidateCache("CLA.onCreateView");
		// The adapter callbacks, in order: the group menu button (its tag holds the group
		// Element), a long press showing the note dialog, a click opening messages, and a click
		// opening user info. Positions come from StringUtils.getViewPosition with -1 as the
		// default, and only positive values are acted on.
		contactsAdapter=new ContactsListAdapter((BaseActivity)getActivity(),groups, new ContactMenuListener(this), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view==null) {
					return;
				}
				Object obj=view.getTag();
				if (obj==null) {
					return;
				}
				if (!(obj instanceof Element)) {
					return;
				}
				showGroupMenu((Element)obj,view);
			}
		}, new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				int position=StringUtils.getViewPosition(view,-1);
				return showNoteDialog(position);
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view==null) {
					return;
				}
				int position=StringUtils.getViewPosition(view, -1);
				if (position>0) {
					((ContactsMainMenuActivity)getActivity()).openMessages(position, true);
				}
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int position=StringUtils.getViewPosition(view,-1);
				if (position>0) {
					((ContactsMainMenuActivity) getActivity()).openUserInfo(position, true);
				}
			}
		},false,null, null, this);
		contactsAdapter.setHideOffline(Prefs.getBoolean("contact_list_settings", "hide_offline_contacts", false, true));
		contactsListView=(ExpandableListView)v.findViewById(R.id.contactsListView);
		contactsListView.setGroupIndicator(null);
		contactsListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
		contactsListView.setAdapter(contactsAdapter);
		contactsListView.setDividerHeight(0);
		// A long press opens the group menu only on group headers. Flat list positions are first
		// converted to packed positions, so child rows and out-of-range group indexes return
		// false.
		contactsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				long packedPos = contactsListView.getExpandableListPosition(position);
				int type = ExpandableListView.getPackedPositionType(packedPos);
				int group = ExpandableListView.getPackedPositionGroup(packedPos);
				// Type 0 is a group header.
				if (type == 0 && group >= 0 && group < groups.size()) {
					//группы
					Element el = groups.get(group);
					if (el == null) {
						return false;
					}
					// The menu is anchored at the header's menu button layout, the same place a
					// tap on that button opens it from.
					return showGroupMenu(el, view.findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout));
				} else {
					return false;
				}
			}
		});
		preloaderLayout = (LinearLayout) v.findViewById(R.id.contactListActivityPreloaderLayout);
		preloaderImage = (ImageView) v.findViewById(R.id.contactListActivityPreloaderImageView);
		// The preloader starts pulsing while hidden; onRefreshRequested later only toggles its
		// visibility and animation target.
		preloaderLayout.setVisibility(View.GONE);
		BaseActivity.startPulse(preloaderImage);
		alarmsLayout = (LinearLayout)v.findViewById(R.id.contactlistAlarmsLayout);
		alarmImage = (ImageView)v.findViewById(R.id.contactlistAlarmImage);
		alarmCaption = (TextView)v.findViewById(R.id.contactlistAlarmCaption);
		alarmAnimationLayout = (RelativeLayout)v.findViewById(R.id.contactlistAlarmAnimationLayout);
		alarmCountText = (TextView)v.findViewById(R.id.contactlistAlarmAnimationCountText);
		ViewUtils.applyTypeface(alarmCaption,getMainActivity());
		alarmCaption.setIncludeFontPadding(false);
		ViewUtils.setTextSizeSp(alarmCaption, FontSizes.getCaptionSize()*1.0f);
		ViewUtils.applyTypeface(alarmCountText,getMainActivity());
		alarmCountText.setIncludeFontPadding(false);
		ViewUtils.setTextSizeSp(alarmCountText,FontSizes.getCountSize()*5.0f/6.0f);
		ViewUtils.applyTextColor(alarmCountText,getMainActivity());
		// Both badge rows start hidden with a count of "0" until updateAlarmView and
		// updateNotificationsView run.
		alarmCountText.setText("0");
		alarmsLayout.setVisibility(View.GONE);
		notificationsLayout = (LinearLayout)v.findViewById(R.id.contactlistTalvovanNotificationsLayout);
		notificationsImage = (ImageView)v.findViewById(R.id.contactlistTalvovanNotificationsImage);
		notificationsCaption = (TextView)v.findViewById(R.id.contactlistTalvovanNotificationsCaption);
		notificationsAnimationLayout = (RelativeLayout)v.findViewById(R.id.contactlistTalvovanNotificationsAnimationLayout);
		notificationsCountText = (TextView)v.findViewById(R.id.contactlistTalvovanNotificationsCountText);
		ViewUtils.applyTypeface(notificationsCaption,getMainActivity());
		notificationsCaption.setIncludeFontPadding(false);
		ViewUtils.setTextSizeSp(notificationsCaption, FontSizes.getCaptionSize() * 0.75f);
		ViewUtils.applyTypeface(notificationsCountText, getMainActivity());
		notificationsCountText.setIncludeFontPadding(false);
		ViewUtils.setTextSizeSp(notificationsCountText,FontSizes.getCountSize()*5.0f/6.0f);
		ViewUtils.applyTextColor(notificationsCountText,getMainActivity());
		notificationsCountText.setText("0");
		notificationsLayout.setVisibility(View.GONE);
		Button btn=(Button)v.findViewById(R.id.contactlistButtonTest);
		if (btn!=null) {
			btn.setOnClickListener(this);
		}

		((ContactsMainMenuActivity)getActivity()).logTab(tabName, "contactListActivity_create");
		// Set last, so an early return above lets a later call try again.
		viewCreated=true;
	}

	@Override
	public String getRefreshCaption() {
		return "Актуализация данных";
	}

	/**
	 * The refresh posts the position restore, while restoreExpandedGroups also runs immediately;
	 * after that the rows are redrawn and both badges are recomputed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refreshContacts(true, "CLA.onResume");
		((ContactsMainMenuActivity)getActivity()).logTab(tabName, "contactListActivity_resume");
		restoreExpandedGroups();
		refreshVisibleRows(false, null);
		updateAlarmView();
		updateNotificationsView();
	}

	/**
	 * AlarmBadgeHelper may return a new badge, so the result replaces alarmBlinker for the next
	 * call.
	 */
	public void updateAlarmView() {
		alarmBlinker=AlarmBadgeHelper.bind(this,null,alarmsLayout,alarmImage,alarmCaption,
				alarmBlinker,alarmAnimationLayout,alarmCountText,new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlarmBadgeHelper.openAlarms(ContactListFragment.this);
					}
				});
	}

	/**
	 * Shows the important-notification row only when the count is positive. It blinks the count
	 * badge, sets a caption from the local database, and makes a tap on any part of the row open
	 * the notifications. It does nothing until all five views exist.
	 */
	public void updateNotificationsView() {
		getMainActivity();
		int count = BaseActivity.getImportantCount();
		if (notificationsLayout == null) {
			return;
		}
		if (notificationsImage == null) {
			return;
		}
		if (notificationsCaption == null) {
			return;
		}
		if (notificationsAnimationLayout == null) {
			return;
		}
		if (notificationsCountText == null) {
			return;
		}
		// The badge object is created once and reused, and its views and activity are reassigned
		// on each call.
		if (notificationsBlinker == null) {
			notificationsBlinker = new TabBadge();
		}
		TabBadge notificationTB = notificationsBlinker;
		notificationTB.layout = notificationsAnimationLayout;
		notificationTB.countText = notificationsCountText;
		notificationTB.tag = "CLA.TALVOVAN_IMPORTANT_NOTIFICATIONS_ICON_TAG";
		notificationTB.activity = getMainActivity();
		// Animation target 333 identifies this badge to BadgeAnimator; every path passes it, with
		// true to blink and false to stop.
		boolean hasNotifications = count > 0;
		if (hasNotifications) {
			String countStr=StringUtils.intToString(count);
			notificationsCountText.setText(countStr);
			// Blinking runs only when the count text is non-empty; otherwise the badge is stopped
			// and hidden, as it is for a zero count.
			if (countStr.length()!=0) {
				BadgeAnimator.updateTarget(333,notificationTB,true,"talvovanNotifCountBlinnk",this);
			} else {
				BadgeAnimator.updateTarget(333,notificationTB,false,"talvovanNotifCountBlinnk",this);
				notificationsAnimationLayout.setVisibility(View.GONE);
			}
		} else {
			BadgeAnimator.updateTarget(333,notificationTB,false,"talvovanNotifCountBlinnk",this);
			notificationsAnimationLayout.setVisibility(View.GONE);
		}
		notificationsCaption.setText(getNotificationText());
		notificationsImage.setImageDrawable(ResourceUtils.getDrawableByName("@drawable;vmg_menu_warning_yellow"));
		notificationsLayout.setVisibility(!hasNotifications ? View.GONE : View.VISIBLE);
		View.OnClickListener listener;
		listener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openNotifications();
			}
		};
		// The same listener is set on every part of the row, so a tap anywhere opens the
		// notifications; setting it again on each update replaces the previous one.
		notificationsLayout.setOnClickListener(listener);
		notificationsImage.setOnClickListener(listener);
		notificationsCaption.setOnClickListener(listener);
		notificationsAnimationLayout.setOnClickListener(listener);
		notificationsCountText.setOnClickListener(listener);
	}

	@Override
	public String getDebugName() {
		return "ContactListActivity";
	}

	@Override
	public void onStart() {
		super.onStart();
		((ContactsMainMenuActivity)getActivity()).logTab(tabName, "contactListActivity_start");
		restoreExpandedGroups();
	}

	/**
	 * Expansion state is saved here and again in onStop.
	 */
	@Override
	public void onPause() {
		super.onPause();
		storeExpandedGroups();
	}

	@Override
	public String getTabKey() {
		return ContactListFragment.getMainTag();
	}

	/**
	 * Reads at most two rows of important notifications. One row gives its trimmed text, or a
	 * placeholder when that text is empty. More rows give a general message, and none gives an
	 * empty string. For example, with three rows the loop stops at the second, so notifCount is 2
	 * and the general message is returned.
	 */
	public String getNotificationText() {
		Cursor cursor = null;
		int notifCount= 0;
		String text = null;
		boolean found = false;
		try {
			cursor = LocalDatabase.queryNotifications(Tables.ImportantNotifications.query());
			// The cursor is closed in finally even if reading fails.
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					// достаточно знать, есть ли больше одного уведомления
					if (found) {
						notifCount++;
						break;
					}
					text = cursor.getString(1);
					found = true;
					notifCount++;
				}  while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// notifCount never goes above 2, which is enough to pick one of the three results.
		if (notifCount>0) {
			if (notifCount==1) {
				return StringUtils.orDefault(MessageUtils.trimmed(text),"<без текста>");
			} else {
				return "Есть важные уведомления";
			}
		} else {
			return "";
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The checkbox always toggles, but the adapter filter and the saved preference change only
		// when the adapter exists.
		switch(item.getItemId()) {
			case R.id.action_hide_offline:
				boolean checked=item.isChecked();
				if (contactsAdapter!=null) {
					contactsAdapter.setHideOffline(!checked);
					// The same preference key is read in setupViews and onCreateOptionsMenu, so
					// the filter and the checkbox start out in agreement.
					Prefs.putBoolean("contact_list_settings", "hide_offline_contacts", !checked, true);
				}
				item.setChecked(!checked);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.contact_list_menu, menu);
		menu.findItem(R.id.action_hide_offline).setChecked(Prefs.getBoolean("contact_list_settings", "hide_offline_contacts", false, true));
		super.onCreateOptionsMenu(menu,inflater);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AppLog.logTime("CLA.onActivityCreated<",AppLog.logTime("CLA.onActivityCreated>",0L));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * Shows or hides the preloader row. Animation target 444 identifies the preloader image to
	 * BadgeAnimator. It does nothing before setupViews has found both views.
	 */
	@Override
	public void onRefreshRequested(boolean refreshing) {
		if (preloaderLayout==null) {
			return;
		}
		if (preloaderImage==null) {
			return;
		}
		if (refreshing) {
			BadgeAnimator.updateTarget(444,preloaderImage,true,"cla.load->show",this);
		} else {
			BadgeAnimator.updateTarget(444,preloaderImage,false,"cla.load->hide",this);
		}
		preloaderLayout.setVisibility(refreshing?View.VISIBLE:View.GONE);
	}

	/**
	 * Reuses a cached view when one exists; otherwise it inflates the layout, caches it and binds
	 * it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v=getCachedView();
		// viewCreated is reset so that setupViews binds the newly inflated layout instead of
		// returning early.
		if (v==null) {
			v= inflater.inflate(R.layout.activity_contactlist, container, false);
			viewCreated=false;
			setCachedView(v);
			setupViews(v, savedInstanceState);
		} else {
			removeCachedView();
		}
		return getCachedView();
	}

	/**
	 * Opens the notifications screen with the important type whenever at least one row exists. The
	 * notification id is added only when there is exactly one row. For example, with two rows, id
	 * returns to -1 and single to false, so no id extra is sent.
	 */
	public void openNotifications() {
		Intent intent = null;
		int id = -1;
		Cursor cursor = null;
		boolean found = false;
		boolean single = false;
		try {
			cursor = LocalDatabase.queryNotifications(Tables.ImportantNotifications.query());
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				// The loop reads every row, so a later row resets the id taken from the first one.
				do {
					// id передаём, только если уведомление одно
					if (!found) {
						id = cursor.getInt(0);
						found = true;
						single = true;
					} else {
						id = -1;
						single = false;
					}
				}  while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		String type = "";
		if (found) {
			intent = new Intent(getMainActivity(), TalvovanNotificationsActivity.class);
			type = "Важные";
			BundleUtils.putExtra(intent, "talvovan_notification_type", type);
			// id >= 0 also leaves out a stored id that is negative.
			if (single && id >= 0) {
				BundleUtils.putInt(intent, "talvovan_notification_id", id);
			}
		}
		if (intent != null) {
			BaseActivity.launch(this, intent, "cla:talvovan_notifications id="+id);
		}
	}

	/**
	 * Overrides the tab name only when the arguments actually contain tab_name.
	 */
	@Override
	protected void applyPendingState(Bundle arguments) {
		super.applyPendingState(arguments);
		if (arguments==null) {
			return;
		}
		BundleUtils.BundleValue value;
		value=BundleUtils.getBundleValue(arguments, "tab_name",tabName);
		if (value!=null&&value.found) {
			tabName=value.value;
		}
	}

	/**
	 * Messages the base class handles are passed on first. Every case here returns false except a
	 * matched operation result in case 15.
	 */
	@Override
	public boolean handleMessage(Message message) {
		if (super.handleMessage(message)) {
			return true;
		}
		int what = message.what;
		switch (what) {
			// Redraws the visible rows when the changed object is visible, then always passes it
			// to the adapter's status update and notifies again. onClick in this class sends this
			// same message.
			case 9: {
				System.out.println("RM_USER_STATUS_CHANGED");
				Logger.warn("STATUSES","RM_USER_STATUS_CHANGED");
				Object arg1=message.obj;
				refreshVisibleRows(true,arg1);
				if (contactsAdapter!=null) {
					contactsAdapter.updateStatus(arg1);
					contactsAdapter.notifyDataSetChanged();
				}
				return false;
			}
			// The payload must be an int array; a full refresh with position restore happens only
			// if some entry equals -1.
			case 1: {
				Object obj=message.obj;
				if (obj==null) {
					return false;
				}
				if (!(obj instanceof int[])) {
					return false;
				}
				int[] elementData=(int[])obj;
				for (int i=0;i<elementData.length;i++) {
					if (elementData[i]==-1) {
						refreshContacts(true,"CLA.RM_CATALOGS_LOADED");
						break;
					}
				}
				return false;
			}
			// These three only redraw the rows; 64 also updates the alarm badge.
			case 56:
			case 64:
			case 67: {
				refreshVisibleRows(false, null);
				if (message.what==64)  {
					updateAlarmView();
				}
				return false;
			}
			// Only the reminder and attention subtypes in arg1 trigger a redraw.
			case 66: {
				int type=message.arg1;
				if (type==ReminderController.SUBTYPE||type==AttentionOnPanel.SUBTYPE) {
					refreshVisibleRows(false, null);
				}
				return false;
			}
			// hasArg is false here, so message.obj is not used for matching and the adapter is
			// always notified.
			case 3:
			case ImageLoader.MSG_IMAGE_LOADED: {
				refreshVisibleRows(false, message.obj);
				return false;
			}
			case 60: {
				//обновляем только счетчик
				updateAlarmView();
				return false;
			}
			case 78: {
				updateNotificationsView();
				return false;
			}
			case 65: {
				refreshVisibleRows(false, null);
				updateAlarmView();
				return false;
			}
			case 63: {
				System.out.println("contactlist changed");
				refreshContacts(true, "CLA.RM_CONTACTLIST_CHANGED");
				return false;
			}
			// Matches the result against the last recorded operation in a fixed order: moved
			// contact, removed contact, moved group, deleted group. A toast is shown only on
			// failure, where status is non-zero. The status word is reassigned before each check
			// because its gender and verb differ.
			case 15: {
				//результат операции: перенос/удаление пользователя, перемещение/удаление группы
				Object obj=message.obj;
				if (obj instanceof ResultMessage && ((ResultMessage)obj).getHandler()==getMainHandler()) {
					ResultMessage rm=(ResultMessage)message.obj;
					boolean successful=rm.status==0;
					String statusToken=successful?"перемещен":"не перемещен";
					// Only results addressed to this fragment's main handler reach this point. A
					// cleared soft reference fails the get() check, so that result falls through
					// and returns false.
					if (movedContactRef !=null && movedContactRef.get()!=null && movedContactRef.get().equals(rm)) {
						if (!successful) {
							Toast.makeText(getActivity(),String.format("Контакт %s",statusToken),Toast.LENGTH_SHORT).show();
						}
						return true;
					}
					statusToken=successful?"удален":"не удален";
					if (removedContactRef!=null && removedContactRef.get()!=null && removedContactRef.get().equals(rm)) {
						if (!successful) {
							Toast.makeText(getActivity(),String.format("Контакт %s",statusToken),Toast.LENGTH_SHORT).show();
						}
						return true;
					}
					statusToken=successful?"перемещена":"не перемещена";
					if (movedGroupRef !=null && movedGroupRef.get()!=null && movedGroupRef.get().equals(rm)) {
						if (!successful) {
							Toast.makeText(getActivity(),String.format("Группа %s",statusToken),Toast.LENGTH_SHORT).show();
						}
						return true;
					}
					statusToken=successful?"удалена":"не удалена";
					if (deletedGroupRef!=null && deletedGroupRef.get()!=null && deletedGroupRef.get().equals(rm)) {
						if (!successful) {
							Toast.makeText(getActivity(),String.format("Группа %s",statusToken),Toast.LENGTH_SHORT).show();
						}
						return true;
					}
					return false;
				}
				return false;
			}
		}
		return false;
	}


	@Override
	public void onStop() {
		super.onStop();
		storeExpandedGroups();
	}

	/**
	 * Stores the tab name, or an empty string when it is null, so that the saved state always has
	 * the key. Any exception from the bundle helper is ignored.
	 */
	@Override
	public void saveState(Bundle bundle) {
		if (bundle==null) {
			return;
		}
		try {
			BundleUtils.putString(bundle, "tab_name", StringUtils.orDefault(tabName, ""));
		} catch (Exception e) {
			;
		}
	}

	/**
	 * For the test button: it sets statuses on two elements and sends them as message 9 through
	 * DelayedRunner, which drives the same path handleMessage uses for status changes.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId()==R.id.contactlistButtonTest) {
			List l=new ArrayList();
			Element el=ChatFactory.getElement(0, -1);
			el.setStatus("gr 0 changed","",0);
			Element el2=ChatFactory.getElement(7, 2);
			el2.setStatus("user 7 changed","",0);
			l.add(el);
			l.add(el2);
			DelayedRunner.sendMessage(9,0,2,l);
		}
	}

}
