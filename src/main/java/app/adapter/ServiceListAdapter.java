/*
 * Binds service rows, each a ServiceInfo or a WebService held in a shared list, into row views for
 * a list widget. getView turns each item into a type/id pair and looks up the matching Element
 * through ChatFactory. That Element drives the icon, status image, alarm badge, text color, name
 * and description. Rows are recycled through a ViewHolder kept as the row's tag, so each bind sets
 * content and visibility again for the views it touches. Constructor callbacks get the item from
 * view tags: row and icon taps, plus a per-row popup menu whose move and remove entries call
 * MoveListener and RemoveListener. In AppLog's compact mode the status, alarm and menu views are
 * hidden, and the text color comes from the item instead of its Element.
 */
package app.adapter;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.model.AvatarLoader;
import model.ChatFactory;
import model.Element;
import app.model.ElementKind;
import app.model.ImageDrawableFactory;
import model.WebService;
import app.element.FontSettings;
import account.AccountType;
import core.AppLog;
import core.AppLog.ElementId;
import counter.CounterUtil;
import registry.ServiceRegistry.ServiceInfo;
import counters.ServiceCheck;
import util.StringUtils;
import app.animation.BadgeAnimator;
import app.animation.ElementNames;
import app.animation.PopupMenus;
import app.animation.PopupMenus.Item;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;

public class ServiceListAdapter extends BaseLayoutAdapter {
	
	private final BaseActivity activity;
	/**
	 * The caller's list is kept by reference, not copied, so getCount and getItem always read its
	 * current contents.
	 */
	private List<Object> items;
	/**
	 * Set as the click listener on each row's main layout; that layout's tag holds the bound item.
	 */
	View.OnClickListener rowClickListener;
	/**
	 * Shared by the icon and status images; each image's tag holds the bound item.
	 */
	View.OnClickListener iconClickListener;
	private MoveListener moveListener;
	private RemoveListener removeListener;
	/**
	 * Opaque value passed through to BadgeAnimator.updateTarget on every alarm update.
	 */
	private Object alarmTarget;


	/**
	 * Receives the tapped ServiceInfo and a direction: this adapter sends 0 for the up entry and 1
	 * for the down entry.
	 */
	public static interface MoveListener {
		void onAction(ServiceInfo item, int dir);
	}

	/**
	 * This adapter only ever calls it with action 0, from the remove entry of the row menu.
	 */
	public static interface RemoveListener {
		void onAction(ServiceInfo item, int action);
	}

	public ServiceListAdapter(BaseActivity activity, List<Object> services_, View.OnClickListener lstn, MoveListener moveLstn, RemoveListener removeLstn, View.OnClickListener iconLstn, Object alarm) {
		super(activity, R.layout.service_item_layout);
		this.activity = activity;
		rowClickListener = lstn;
		this.iconClickListener = iconLstn;
		items = services_;
		this.moveListener = moveLstn;
		this.removeListener = removeLstn;
		this.alarmTarget = alarm;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}


	/**
	 * Skips the lookup and returns null when either value is negative, which covers the -1
	 * defaults that toLayoutParams leaves for unknown items.
	 */
	private Element findApplication(int type, int id) {
		if (type >= 0 && id >= 0) {
			return ChatFactory.find(type, id);
		}
		return null;
	}

	/**
	 * Returns null for a null item and ElementId(-1, -1) for an item of any other type;
	 * ServiceInfo gives localId/serviceId and WebService its getters, with id taken from the local
	 * id and type from the service id.
	 */
	private ElementId toLayoutParams(Object item) {
		ElementId result = null;
		if (item != null) {
			result = new ElementId(-1, -1);
			if (item instanceof ServiceInfo) {
				ServiceInfo si = (ServiceInfo)item;
				result.id = si.localId;
				result.type = si.serviceId;
			} else if (item instanceof WebService) {
				WebService ws = (WebService)item;
				result.id = ws.getLocalId();
				result.type = ws.getServiceId();
			}
		}
		return result;
	}

	private String getItemTitle(Object item) {
		String result = null;
		if (item != null) {
			if (item instanceof ServiceInfo) {
				result = ((ServiceInfo)item).title;
			} else if (item instanceof WebService) {
				result = ((WebService)item).getTitle();
			}
		}
		return result;
	}

	/**
	 * Only a ServiceInfo carries an attached Element; a WebService or any other item yields null.
	 */
	private Element getItemApp(Object item) {
		Element result = null;
		if (item != null) {
			if (item instanceof ServiceInfo) {
				result = ((ServiceInfo)item).app;
			}
		}
		return result;
	}

	private String getItemDescription(Object item) {
		String result = null;
		if (item != null) {
			if (item instanceof ServiceInfo) {
				ServiceInfo si = (ServiceInfo)item;
				// The Element is looked up fresh from the ids, and si.app is passed as well, so
				// ElementNames.describe gets both the looked-up element and the one attached to
				// the ServiceInfo, plus a fixed fallback label.
				Element element = ChatFactory.find(si.serviceId, si.localId);
				AppLog.d(element);
				AppLog.d(si.app);
				result = ElementNames.describe(element, si.app, "Сервис").text;
			} else if (item instanceof WebService) {
				// A missing WebService description falls back to the same fixed label used for
				// ServiceInfo rows.
				result = StringUtils.orDefault(((WebService)item).getDescription(), "Сервис");
			}
		}
		return result;
	}
	
	private String getItemColor(Object obj) {
		// The fixed default is returned whenever obj is not an Element, including when it is null.
		String backColor = "#4653C8";
		if (obj instanceof Element) {
			Element elem = (Element)obj;
			backColor = Element.colorOf(elem);
		}
		
		return backColor;

	}
	
	/**
	 * Built once per inflated row and stored with setTag, so a recycled row skips every
	 * findViewById. A field is null when the layout lacks that id, which is why getView checks
	 * most of them for null before use.
	 */
	public static final class ViewHolder {
		ImageView iconView;
		ImageView statusView;
		ImageView alarmView;
		TextView nameView;
		TextView descriptionView;
		LinearLayout mainLayout;
		LinearLayout totalLayout;
		RelativeLayout menuLayout;
		ImageView menuIcon;
		LinearLayout bottomLine;
		LinearLayout clickableLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = convertView;
		ViewHolder holder = null;
		Object item = getItem(position);
		// A null item returns convertView unchanged, which may itself be null.
		if (item == null) {
			return result;
		}

		if (null == result) {
			LayoutInflater inflater = BaseActivity.getInflater(activity);
			result = inflater.inflate(R.layout.service_item_layout, parent, false);

			ImageView iconImage = (ImageView)result.findViewById(R.id.serviceItemIconImage);
			ImageView statusImage = (ImageView)result.findViewById(R.id.serviceItemStatusImage);
			ImageView alarmImage = (ImageView)result.findViewById(R.id.serviceItemAlarmAnimationImg);
			TextView nameText = (TextView)result.findViewById(R.id.serviceItemNameText);
			TextView descriptionText = (TextView)result.findViewById(R.id.serviceItemDescriptionText);
			LinearLayout mainLayout = (LinearLayout)result.findViewById(R.id.serviceItemMainLayout);
			LinearLayout totalLayout = (LinearLayout)result.findViewById(R.id.serviceItemTotalLayout);
			RelativeLayout menuLayout_ = (RelativeLayout)result.findViewById(R.id.serviceItemMenuLayout);
			ImageView menuIcon_ = (ImageView)result.findViewById(R.id.serviceItemMenuImage);
			LinearLayout bottomLine = (LinearLayout)result.findViewById(R.id.serviceItemBottomLine);
			LinearLayout clickableLayout = (LinearLayout)result.findViewById(R.id.serviceItemClickableLayout);

			holder = new ViewHolder();
			holder.iconView = iconImage;
			holder.statusView = statusImage;
			holder.alarmView = alarmImage;
			holder.nameView = nameText;
			holder.descriptionView = descriptionText;
			holder.mainLayout = mainLayout;
			holder.totalLayout = totalLayout;
			holder.menuLayout = menuLayout_;
			holder.menuIcon = menuIcon_;
			holder.bottomLine = bottomLine;
			holder.clickableLayout = clickableLayout;

			result.setTag(holder);
		} else {
			holder = (ViewHolder)result.getTag();
		}
		
		Element elem = getItemApp(item);
		ElementId eid = toLayoutParams(item);
		int id = -1;
		int type = -1;
		if (null != eid) {
			id = eid.id;
			type = eid.type;
		}

		// app is null for WebService items and for the id -3 case. Otherwise it is looked up only
		// for a ServiceInfo with both ids non-negative. For example, serviceId 2 and localId 5
		// resolve through ChatFactory.find(2, 5).
		final Element app = !(item instanceof WebService)
			? (id == -3
				? null
				: (type >= 0 && id >= 0 && (item instanceof ServiceInfo))
					? ChatFactory.find(type, id)
					: null)
			: null;

		Drawable icon = null;
		// Icon priority: a WebService uses AvatarLoader; id -3 uses a fixed resource spec;
		// otherwise the looked-up Element is tried first, and only when it has a non-empty icon
		// path. Then the Element attached to the ServiceInfo is tried, and last the looked-up
		// Element again whatever its path.
		if (item instanceof WebService) {
			icon = AvatarLoader.loadIcon((WebService)item);
		} else if (id == -3) {
			String iconItem = "$user_image;@drawable;vmg_empty;vmg_main_menu_item_apps*scale=1.5f";
			icon = ResourceUtils.getDrawableByName(iconItem);
		} else {
			if (null != app) {
				String path = app.getIconPath();
				if (null != path && path.length() > 0) {
					icon = Element.drawableOf(app);
				}
			}

			if (null == icon && null != elem) {
				icon = Element.drawableOf(elem);
			}
			if (null == icon && null != app) {
				icon = Element.drawableOf(app);
			}
		}

		if (null != icon) {
			holder.iconView.setImageDrawable(icon);
			holder.iconView.setVisibility(View.VISIBLE);
			holder.iconView.setTag(item);
			holder.iconView.setOnClickListener(iconClickListener);
		} else {
			// INVISIBLE instead of GONE keeps the icon's space, so text in iconless rows stays
			// aligned with other rows. The click listener from an earlier bind stays on the
			// recycled view.
			String emptyIcon = "@drawable;vmg_empty";
			holder.iconView.setImageDrawable(ResourceUtils.getDrawableByName(emptyIcon));
			holder.iconView.setVisibility(View.INVISIBLE);
		}

		if (AppLog.isCompact()) {
			holder.statusView.setVisibility(View.GONE);
		} else {
			// Looked up directly with type and id, which stay -1 when the item yields no
			// ElementId.
			holder.statusView.setImageDrawable(ImageDrawableFactory.get(ChatFactory.find(type, id), false));
			holder.statusView.setVisibility(View.VISIBLE);
			holder.statusView.setTag(item);
			holder.statusView.setOnClickListener(iconClickListener);
		}

		//run alarm animation with position of serviceItemAlarmAnimationImg
		if (null != holder.alarmView) {
			ImageView alarmImage_ = holder.alarmView;
			if (AppLog.isCompact()) {
				alarmImage_.setVisibility(View.GONE);
			} else {
				// A row for which ChatFactory.find resolves no Element counts as having no alarm.
				final Element alarmElem = ChatFactory.find(type, id);
				// Only alarm counts above zero show the badge.
				final boolean has_alarm = null != alarmElem && alarmElem.getAlarmCount(3) > 0;
				if (has_alarm) {
					// A negative mode leaves the badge as it was. A positive mode first swaps in
					// the scaled alarm drawable. Zero shows and starts the badge with its current
					// drawable.
					int mode = BadgeAnimator.updateTarget(111, alarmImage_, true, "serviceInListAlarm", alarmTarget);
					if (mode >= 0) {
						if (mode > 0) {
							float scale = 3f;
							final int iq = ViewUtils.dpToPx(3.0f, activity);
							// With scale 3 and dpToPx(3) returning 9 on a screen with 3 pixels per
							// dp, the spec becomes
							// "@drawable;vmg_alarm_scale=3*ALIGN=TL|offsetx=9|offsety=9".
							String iconSpec = String.format("@drawable;vmg_alarm_scale=%d*ALIGN=TL|offsetx=%d|offsety=%d", (int)scale, iq, iq);
							alarmImage_.setImageDrawable(ResourceUtils.getDrawableByName(iconSpec));
						}
						alarmImage_.setVisibility(View.VISIBLE);
						BaseActivity.startAlarm(alarmImage_);
					}
				} else {
					// When the animator reports 0, pivot and rotation are reset so a recycled view
					// does not keep a transform from an earlier alarm.
					if (0 == BadgeAnimator.updateTarget(111, alarmImage_, false, "serviceInListAlarm", alarmTarget)) {
						alarmImage_.setPivotX(0);
						alarmImage_.setPivotY(0);
						alarmImage_.setRotation(0);
					}
					alarmImage_.setVisibility(View.GONE);
				}
			}
		}

		// app may be null, and then the default color is used. Color.parseColor throws
		// IllegalArgumentException on a string it cannot parse, so Element.colorOf must return a
		// valid color string.
		String backColor = AppLog.isCompact()
			? getItemColor(item)
			: getItemColor(app);
		
		if (null != holder.nameView) {

			// A missing title becomes an empty string, which hides the name view while keeping its
			// space.
			String fakeText = StringUtils.orDefault(getItemTitle(item), "");

			ViewUtils.applyTextStyle(holder.nameView, activity);
			ViewUtils.setFont(holder.nameView, FontSettings.getTitleFont());
			holder.nameView.setSingleLine(true);
			holder.nameView.setEllipsize(TextUtils.TruncateAt.END);
			holder.nameView.setTextColor(Color.parseColor(backColor));
			holder.nameView.setText(fakeText);
			holder.nameView.setVisibility(fakeText.length() > 0
				? View.VISIBLE
				: View.INVISIBLE);
		}

		if (null != holder.descriptionView) {
			String fakeText =  getItemDescription(item);

			ViewUtils.applyTextStyle(holder.descriptionView, activity);
			ViewUtils.setFont(holder.descriptionView, FontSettings.getDescriptionFont());
			holder.descriptionView.setSingleLine(true);
			holder.descriptionView.setEllipsize(TextUtils.TruncateAt.END);
			holder.descriptionView.setTextColor(Color.parseColor(backColor));
			holder.descriptionView.setText(fakeText);
			holder.descriptionView.setVisibility(fakeText.length() > 0
				? View.VISIBLE
				: View.INVISIBLE);
		}

		if (null != holder.mainLayout) {
			// The tag lets rowClickListener tell which item was tapped, because one listener
			// instance serves all rows.
			holder.mainLayout.setTag(item);
			holder.mainLayout.setOnClickListener(rowClickListener);
			holder.mainLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
		}
		
		if (null != holder.totalLayout) {
			holder.totalLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
		}

		if (null != holder.menuLayout && null != holder.menuIcon) {

			if (AppLog.isCompact()) {
				holder.menuLayout.setVisibility(View.GONE);
			} else {
				// The menu shows only when a MoveListener was supplied, but its click handler is
				// attached either way.
				holder.menuLayout.setVisibility(null != moveListener
					? View.VISIBLE
					: View.GONE);
				holder.menuLayout.setTag(item);
				holder.menuIcon.setTag(item);

				// A new listener is built on every bind, so the position and item it captures
				// always match the row currently shown.
				View.OnClickListener mnuClick = new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						if (null == v) {
							return;
						}
						Object obj = v.getTag();
						if (null == obj) {
							return;
						}
						// Only ServiceInfo tags open a menu; taps on WebService rows return
						// without showing anything.
						if (!(obj instanceof ServiceInfo)) {
							return;
						}
						final ServiceInfo si = (ServiceInfo)obj;
						final Element elem = findApplication(si.serviceId, si.localId);
						final boolean hasEl = null != elem;

						ArrayList<Item> menuItems = new ArrayList<>();
						// The up entry is left out on the first row and the down entry on the
						// last. A one-row list offers neither.
						if (position > 0) {
							menuItems.add(new Item("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_application_up), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									moveListener.onAction(si, 0);
								}
							}));
						}
						if (position < (getCount()-1)) {
							menuItems.add(new Item("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_application_down), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									moveListener.onAction(si, 1);
								}
							}));
						}

						final boolean showReadForum = hasEl && (CounterUtil.getUnread(elem) > 0);
						if (showReadForum) {
							menuItems.add(new Item("@drawable;vmg_empty", StringUtils.getString(R.string.action_application_mark_forum_as_read), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The unread count is checked again at tap time, because it
									// may have changed while the menu was open.
									if (hasEl && (CounterUtil.getUnread(elem) > 0)) {
										CounterUtil.markRead(elem);
									}
								}
							}));
						}

						boolean allowRemoveApplication = null != removeListener;

						// The remove entry needs a RemoveListener and a ServiceInfo whose localId
						// is not -3.
						allowRemoveApplication = allowRemoveApplication && null != item && (item instanceof ServiceInfo);
						if (allowRemoveApplication) {
							ServiceInfo itemInfo = (item instanceof ServiceInfo)
								? (ServiceInfo)item
								: null;
							allowRemoveApplication = allowRemoveApplication && null != itemInfo && itemInfo.localId != -3;
						}

						if (allowRemoveApplication) {
							String iconPath = "@drawable;vmg_empty;vmg_context_menu_delete";
							String text = StringUtils.getString(R.string.action_remove_application);
							menuItems.add(new Item(iconPath, text, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									removeListener.onAction(si, 0);
								}
							}));
						}

						boolean isRunning = ServiceCheck.isRunning(elem);
                        if (isRunning) {
							String iconPath = "@drawable;vmg_empty;vmg_main_menu_item_apps_inverted";
							menuItems.add(new Item(iconPath, StringUtils.getString(R.string.action_application_open), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Whether the element is running is checked again at tap time
									// before opening it.
									if (ServiceCheck.isRunning(elem)){
										BaseActivity.openApp(elem, activity);
                                    }
								}
							}));
                        }

						if (hasEl && elem.hasForum()) {
							String iconPath = "@drawable;vmg_empty;vmg_forums_white";
							menuItems.add(new Item(iconPath, StringUtils.getString(R.string.action_application_forum), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (hasEl){
										BaseActivity.openForum(activity, elem);
                                    }
								}
							}));
						}

						boolean canShareFiles = hasEl && BaseActivity.canShareFiles(elem.getType(), elem.getId());
						if (canShareFiles) {
							String iconPath = "@drawable;vmg_empty;vmg_context_menu_common_files_lowered";
							String text = "Файлы отдела";
							// The files label is one of three fixed strings: one default, and two
							// for group elements chosen by whether the account is corporate or
							// free.
							if (ElementKind.isGroup(elem.getType(), elem.getId())){
								text = (AccountType.isCorporate() || AccountType.isFree()) ? "Файлы сообщества" : "Файлы организации";
                            }
							menuItems.add(new Item(iconPath, text, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (hasEl && BaseActivity.canShareFiles(elem.getType(), elem.getId())){
										BaseActivity.openFiles(activity, elem, 1, null, null);
                                    }
								}
							}));
                        }

                        // The marks and info entries appear only when an Element was found for the
                        // ids.
                        if (hasEl) {
                            final boolean finalHasEl = hasEl;
                            String iconPath = "@drawable;vmg_empty;vmg_main_menu_item_marks_group";
                            menuItems.add(new Item(iconPath, StringUtils.getString(R.string.action_application_marks), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
									if (finalHasEl){
										BaseActivity.showMarks(activity, elem, false);
                                    }
                                }
                            }));
                            final View.OnClickListener infoHandler = new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (finalHasEl){
										BaseActivity.showInfo(activity, elem);
                                    }
								}
							};

                            String iconPath_ = "@drawable;vmg_empty;vmg_context_menu_info";
                            menuItems.add(new Item(iconPath_, StringUtils.getString(R.string.action_application_info), infoHandler));
                        }

						Point displaySize = activity.getDisplaySize();
						// The popup gets the display size and the activity's top and bottom
						// insets, which it can use to keep the menu on screen.
						PopupMenus.show(menuItems, activity, v, displaySize.x, displaySize.y, activity.getTopInset(), activity.getBottomInset(), false);
					}
				};

				holder.menuLayout.setOnClickListener(mnuClick);
				holder.menuIcon.setOnClickListener(mnuClick);
			}
		}
		
		if (holder.mainLayout != null) {
			final ImageView menuIconRef = holder.menuIcon;
			// A long press on the row opens the same popup by clicking the menu icon. Returning
			// false reports the long press as not consumed.
			holder.mainLayout.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View view) {
					if (menuIconRef != null) {
						menuIconRef.performClick();
					}
					return false;
				}
			});
		} 		

		// Every row but the last draws a separator.
		final boolean hasBottomLine = (position != getCount()-1);
		
		if (holder.bottomLine != null) {
			// The separator starts after the icon. For example, with a 48 px icon and 2 px per dp,
			// the margin is 48 + 2 + 20 = 70 px.
			int align = ResourceUtils.getIconSize().width + ViewUtils.dpToPx(1, activity) + ViewUtils.dpToPx(10.f, activity);
			
			setLeftMargin(holder.bottomLine, align);
			holder.bottomLine.setVisibility(hasBottomLine
				? View.VISIBLE
				: View.GONE);
		}
		
		return result;
	}
	
	private void setLeftMargin(LinearLayout layout, final int leftMargin) {
		if (layout == null) {
			return;
		}
		// The cast requires the separator's parent to supply LinearLayout params. The margins are
		// changed on the existing params object in place, and the method returns silently when
		// there are none.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)(layout.getLayoutParams());
		if (lp == null) {
			return;
		}
		lp.setMargins(leftMargin, 0, 0, 0);
	}
}
