/*
 * Shows a modal dialog where the user picks an existing contact group from a spinner or types a
 * new group name, then reports the choice through ResultListener. showAddToContacts calls
 * loadGroups first. That fills the static groups list and puts a null placeholder at index 0, so
 * list positions line up with spinner positions, and the index lookups use that list to choose the
 * starting selection. When a listener is given, it gets onGroupSelected from the OK button, the
 * cancel and close buttons, or any other dismissal. The static dialog field holds the dialog
 * currently open and is replaced each time a new one is shown.
 */
package app.animation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import model.ChatFactory;
import model.Element;
import model.ElementList;
import element.AppSettings;
import util.StringUtils;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;

public class AddToContactsDialog
{
	/**
	 * Holds the single open dialog; showAddToContacts dismisses any previous one before building a
	 * new one, and the close paths reset it to null.
	 */
	private static Dialog dialog = null;

	public interface ResultListener
	{
		/**
		 * Receives 1 with a null group and name on cancel or dismissal; on OK receives 1 when the
		 * choice is a move onto addTo, else 0, with either the picked group or the typed name set.
		 */
		void onGroupSelected(int result, Element.ElementTarget group, String name);
	}

	/**
	 * Set when the drop-down is opened through the arrow image or its container.
	 */
	private static boolean spinnerOpened = false;

	/**
	 * Первое событие выбора, которое Spinner присылает при подготовке, пропускается
	 */
	private static boolean ignoreSelection = false;

	/**
	 * Text scale read from AppSettings on each show; the adapter's rows use a scaled integer
	 * derived from it.
	 */
	private static float textSize;
	/**
	 * Shared by loadGroups, both index lookups, the spinner adapter and the OK handler; after
	 * loadGroups, index 0 is always null and the real groups follow, sorted by name.
	 */
	private static ArrayList<Element.ElementTarget> groups = new ArrayList<>();

	/**
	 * Rebuilds groups from the element tree returned for id -1, keeping only entries that are
	 * neither null, hidden nor locked.
	 */
	public static void loadGroups()
	{
		groups.clear();
		ElementList root = ChatFactory.getElements(-1);
		ArrayList<Element> list = new ArrayList<>();
		root.fillList(list);
		Iterator<Element> iterator = list.iterator();
		if(iterator != null)
		{
			while(iterator.hasNext())
			{
				Element element = iterator.next();
				if(element != null && !element.isHidden() && !element.isLocked())
				{
					int type = element.getType();
					// Elements of type 1 are renamed in place before sorting, so they sort and
					// display under that fixed name.
					if(type == 1)
					{
						element.setName("Прочие контакты");
					}
					groups.add((Element.ElementTarget)element);
				}
			}
		}

		// The placeholder is inserted after sorting so it stays at position 0, matching the
		// spinner's "choose a group" row.
		Collections.sort(groups, Element.nameComparator());
		groups.add(0, null);
	}

	/**
	 * Returns the position in groups whose target equals contact or whose name equals contact's
	 * name; 0 for a null contact or empty list, -1 when nothing matches. Index 0 is skipped as
	 * null, so a real match is always 1 or more.
	 */
	public static int indexOfContact(Element contact)
	{
		if(contact == null)
		{
			return 0;
		}
		if(groups.size() == 0)
		{
			return 0;
		}
		int result = -1;
		for(int i = 0; i < groups.size(); i++)
		{
			Element element = groups.get(i);
			if(element == null || !(element instanceof Element.ElementTarget))
			{
				continue;
			}
			Element.ElementTarget group = (Element.ElementTarget)element;
			Element groupContact = group.target;
			// && binds tighter than ||, so a name match alone is enough even when the group has no
			// target.
			if(groupContact != null && groupContact.equals(contact) || group.getName().equals(contact.getName()))
			{
				return i;
			}
		}
		return result;
	}

	/**
	 * Same lookup by exact group name: 0 for a null name or empty list, -1 when absent, otherwise
	 * a position of 1 or more.
	 */
	public static int indexOfGroupName(String groupName)
	{
		if(groupName == null)
		{
			return 0;
		}
		if(groups.size() == 0)
		{
			return 0;
		}
		int result = -1;
		for(int i = 0; i < groups.size(); i++)
		{
			Element element = groups.get(i);
			if(element == null || !(element instanceof Element.ElementTarget))
			{
				continue;
			}
			Element.ElementTarget group = (Element.ElementTarget)element;
			if(group.getName().equals(groupName))
			{
				return i;
			}
		}
		return result;
	}

	/**
	 * Gives the two radio buttons and the name field the same height as the spinner row so both
	 * choices line up; does nothing unless all four views are present.
	 */
	public static void equalizeHeights(LinearLayout spinnerLayout, EditText groupNameEdit, RadioButton rbFromList, RadioButton rbOther)
	{
		if(spinnerLayout != null && groupNameEdit != null && rbFromList != null && rbOther != null)
		{
			// UNSPECIFIED specs measure the spinner container at its natural size, without parent
			// limits.
			int specWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int specHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			spinnerLayout.measure(specWidth, specHeight);
			int spinnerLayoutHeight = spinnerLayout.getMeasuredHeight();
			rbOther.setHeight(spinnerLayoutHeight);
			rbFromList.setHeight(spinnerLayoutHeight);
			groupNameEdit.setHeight(spinnerLayoutHeight);
		}
	}

	/**
	 * Toggles cursor, focus, touch focus and clickability together, so a non-editable field
	 * neither takes focus nor shows a caret.
	 */
	public static void setEditable(EditText editText, boolean editable)
	{
		if(editText == null)
		{
			return;
		}
		editText.setCursorVisible(editable);
		editText.setFocusable(editable);
		editText.setFocusableInTouchMode(editable);
		editText.setClickable(editable);
	}

	/**
	 * innerRequestCode 0 means add: the title says add, duplicate names are rejected and addTo
	 * seeds the selection. 1 lets OK report a move onto addTo. contactsGroupId is checked against
	 * the picked group's membership.
	 */
	public static void showAddToContacts(BaseActivity activity, int contactsGroupId, Element contact,
			Element addTo, ResultListener listener, int innerRequestCode)
	{
		// Resets the static state left by a previous call so the new dialog starts with no pending
		// selection skip.
		BaseActivity.dismissDialog(dialog);
		dialog = null;
		spinnerOpened = false;
		ignoreSelection = false;

		LayoutInflater inflater = BaseActivity.getLayoutInflater(activity);
		RelativeLayout dialogView = (RelativeLayout)inflater.inflate(R.layout.add_to_contacts_dialog_layout, null);
		dialog = DialogFactory.create(activity, dialogView);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		textSize = AppSettings.getTextScale();
		final int textSizeInt = ViewUtils.scaleInt((int)textSize);
		final LinearLayout topPart = (LinearLayout)dialogView.findViewById(R.id.addToContactsDialogTopPart);
		BackgroundUtils.setBackground(topPart, (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top));

		final int topLayoutPadding = ViewUtils.dpToPx(15f, activity);
		final LinearLayout captionLayout = (LinearLayout)dialogView.findViewById(R.id.addToContactsDialogCaptionLayout);
		BackgroundUtils.setBackground(captionLayout, (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
		captionLayout.setPadding(0, 0, 0, topLayoutPadding);

		final int contentLayoutPadding = ViewUtils.dpToPx(10f, activity);
		final LinearLayout contentLayout = (LinearLayout)dialogView.findViewById(R.id.addToContactsDialogMiddlePart);
		BackgroundUtils.setBackground(contentLayout, (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
		contentLayout.setPadding(contentLayoutPadding, 0, contentLayoutPadding, 0);

		final LinearLayout bottomLayout = (LinearLayout)dialogView.findViewById(R.id.addToContactsDialogBottomPart);
		BackgroundUtils.setBackground(bottomLayout, (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));

		TextView tvCaption = (TextView)dialogView.findViewById(R.id.addToContactsDialogCaptionText);
		ViewUtils.applyFont(tvCaption, activity);
		ViewUtils.setTextSizeScaled(tvCaption, textSize);

		// Any code other than 0 gets the move title.
		String title = innerRequestCode == 0
				? "Добавить в группу контактов" : "Переместить в группу контактов";
		tvCaption.setText(title);

		loadGroups();

		// groupNames runs parallel to groups; the null placeholder becomes an empty string at
		// index 0.
		ArrayList<String> groupNames = new ArrayList<>();
		for(int i = 0; i < groups.size(); i++)
		{
			Element.ElementTarget group = groups.get(i);
			groupNames.add(group != null ? group.getName() : "");
		}
		// Because loadGroups always inserts the null placeholder, groups holds only that entry
		// when no real group exists.
		boolean contactsNotFound = groups.size() <= 1;
		if(contactsNotFound)
		{
			// With only the placeholder present, a second entry is appended so the spinner has a
			// visible row besides the hidden one.
			groupNames.add("Выберите группу");
		}

		final int paddingDp = 5;
		final int padding = ViewUtils.dpToPx(paddingDp, activity);
		final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item, groupNames)
		{
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent)
			{
				View view;
				boolean first = position == 0;
				// Position 0 in the drop-down becomes a zero-height, gone view, so the placeholder
				// never shows as a pickable row.
				if(first)
				{
					TextView dummy = new TextView(getContext());
					view = dummy;
					dummy.setVisibility(View.GONE);
					dummy.setHeight(0);
					dummy.setVisibility(View.GONE);
				}
				else
				{
					view = super.getDropDownView(position, null, parent);
					TextView tv = (TextView)view;
					tv.setBackgroundColor(Color.WHITE);
					ViewUtils.applyFont(tv, activity);
					tv.setPadding(padding, padding, tv.getPaddingRight(), padding);
					ViewUtils.setTextSizeScaled(tv, textSizeInt);
				}
				return view;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View view = super.getView(position, convertView, parent);
				if(view == null)
				{
					return convertView;
				}
				TextView tv = (TextView)view;
				tv.setBackgroundColor(Color.WHITE);
				ViewUtils.applyFont(tv, activity);
				tv.setPadding(padding, padding, tv.getPaddingRight(), padding);
				ViewUtils.setTextSizeScaled(tv, textSizeInt);
				boolean first = position == 0;
				/**
				 * Задаём цвет текста: делаем полупрозрачным, если это запрашиваение
				 * для группы "Выберите группу", и обычным черным для любой другой
				 */
				String textColor = first ? "#60000000" : "#000000";
				// The closed spinner shows the prompt text in translucent black (alpha 0x60) while
				// nothing real is selected.
				if(first)
				{
					tv.setText("Выберите группу");
				}
				tv.setTextColor(Color.parseColor(textColor));
				return tv;
			}
		};

		final RadioButton rbFromList = (RadioButton)dialogView.findViewById(R.id.addToContactsDialogRbFromList);
		final RadioButton rbOther = (RadioButton)dialogView.findViewById(R.id.addToContactsDialogRbOther);

		final LinearLayout errorLayout = (LinearLayout)dialogView.findViewById(R.id.addToContactsDialogErrorLayout);

		final TextView tvError = (TextView)dialogView.findViewById(R.id.addToContactsDialogErrorCaption);
		ViewUtils.applyFont(tvError, activity);
		ViewUtils.setTextSizeScaled(tvError, (float)textSizeInt);
		errorLayout.setVisibility(View.GONE);

		final EditText groupNameEdit = (EditText)dialogView.findViewById(R.id.addToContactsDialogGroupNameEdit);
		ViewUtils.applyFont(groupNameEdit, activity);
		ViewUtils.setTextSizeScaled(groupNameEdit, (float)textSizeInt);

		// Touching the name field switches to the "other" choice and clears any error. Returning
		// false lets the touch go on to the field's normal handling, so the caret and keyboard
		// still appear.
		groupNameEdit.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				if(rbOther != null && !rbOther.isChecked())
				{
					showError(false, errorLayout, tvError, "");
					rbOther.setChecked(true);
				}
				setEditable(groupNameEdit, true);
				return false;
			}
		});

		groupNameEdit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(rbOther != null && !rbOther.isChecked())
				{
					showError(false, errorLayout, tvError, "");
					rbOther.setChecked(true);
				}
				setEditable(groupNameEdit, true);
			}
		});

		// Any edit hides a shown error; the other two callbacks are intentionally empty.
		groupNameEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable editable)
			{
				showError(false, errorLayout, tvError, "");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});

		/**
		 * Контейнер, в котором находится выпадающий список
		 */
		final LinearLayout spinnerLayout = (LinearLayout)dialogView.findViewById(R.id.addToContactsDialogSpinnerLayout);

		/**
		 * Спинер, открывающий выпадающий список
		 */
		final Spinner groupSpinner = (Spinner)dialogView.findViewById(R.id.addToContactsDialogGroupSpinner);
		groupSpinner.setAdapter(spinnerArrayAdapter);

		// Opens the drop-down only while the spinner is enabled; it is disabled when no groups
		// exist.
		View.OnClickListener onDropdownImageClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(groupSpinner != null && groupSpinner.isEnabled())
				{
					groupSpinner.performClick();
					spinnerOpened = true;
				}
			}
		};

		ImageView dropdownImageView = (ImageView)dialogView.findViewById(R.id.addToContactsDialogGroupSpinnerDropdownImage);
		if(dropdownImageView != null)
		{
			dropdownImageView.setOnClickListener(onDropdownImageClickListener);
		}

		if(spinnerLayout != null)
		{
			spinnerLayout.setOnClickListener(onDropdownImageClickListener);
		}

		final ImageButton btnOk = (ImageButton)dialogView.findViewById(R.id.addToContactsDialogBtnOk);
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Element.ElementTarget group = null;
				String groupName = null;
				// Position 0 is the placeholder, so only positions above 0 yield a group;
				// otherwise the error is shown and the dialog stays open.
				if(rbFromList != null && rbFromList.isChecked())
				{
					int position = groupSpinner.getSelectedItemPosition();
					if(position > 0)
					{
						group = groups.get(position);
					}
					if(group == null)
					{
						showError(true, errorLayout, tvError, "Необходимо выбрать группу");
						return;
					}
				}
				else if(rbOther != null && rbOther.isChecked())
				{
					groupName = groupNameEdit != null ? groupNameEdit.getText().toString() : null;
					if(StringUtils.isEmpty(groupName))
					{
						showError(true, errorLayout, tvError, "Необходимо ввести название группы");
						return;
					}
				}

				// Only in add mode is a typed name that equals an existing group name rejected;
				// the empty placeholder can't match because empty input was refused above.
				if(innerRequestCode == 0 &&
						groupName != null && groupName.length() > 0 && groupNames.contains(groupName))
				{
					showError(true, errorLayout, tvError, "Это название уже занято");
					return;
				}

				// A picked group that already contains contactsGroupId is refused with an error.
				if(group != null && group.isMemberOf(contactsGroupId))
				{
					showError(true, errorLayout, tvError, "Пользователь уже в группе");
					return;
				}

				// Example: innerRequestCode 1 and addTo equal to the picked group gives 1; in add
				// mode the result is always 0.
				boolean move = innerRequestCode == 1 &&
						addTo != null && (addTo.equals(group) || addTo.getName().equals(groupName));

				if(listener != null)
				{
					listener.onGroupSelected(move ? 1 : 0, group, groupName);
				}

				if(groupNameEdit != null)
				{
					BaseActivity.hideKeyboard(activity, groupNameEdit);
				}
				// The dismiss listener is removed first, so a confirmed choice is reported only once.
				if(dialog != null)
				{
					dialog.setOnDismissListener(null);
				}
				BaseActivity.dismissDialog(dialog);
				dialog = null;
			}
		});

		// With no groups, only the "other" choice remains usable.
		if(contactsNotFound)
		{
			rbFromList.setEnabled(false);
			groupSpinner.setEnabled(false);
		}

		// Shared by cancel and the caption close button; like OK, it drops the dismiss listener
		// before dismissing so the cancel result is sent once.
		View.OnClickListener closeListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(listener != null)
				{
					listener.onGroupSelected(1, null, null);
				}
				if(groupNameEdit != null)
				{
					BaseActivity.hideKeyboard(activity, groupNameEdit);
				}
				if(dialog != null)
				{
					dialog.setOnDismissListener(null);
				}
				BaseActivity.dismissDialog(dialog);
				dialog = null;
			}
		};

		ImageButton btnCancel = (ImageButton)dialogView.findViewById(R.id.addToContactsDialogBtnCancel);
		btnCancel.setOnClickListener(closeListener);

		ImageButton btnClose = (ImageButton)dialogView.findViewById(R.id.addToContactsDialogCaptionBtnClose);
		btnClose.setOnClickListener(closeListener);

		/**
		 * Индекс группы контактов, в которую следует поместить пользователя
		 */
		int groupPosition = -1;
		boolean found = false;
		// In add mode a matching addTo wins; found is set only for a real match.
		if(innerRequestCode == 0 && addTo != null)
		{
			int result = indexOfContact(addTo);
			if(result >= 0)
			{
				groupPosition = result;
				found = true;
			}
		}

		String groupName = null;
		// Otherwise, with a non-negative contactsGroupId, the contact's own name is both looked up
		// and kept as the text to suggest.
		if(!found && contactsGroupId >= 0 && contact != null)
		{
			groupName = contact.getName();
			groupPosition = indexOfContact(contact);
		}

		final String defaultGroupName = "Мои контакты";
		// Example: no addTo and contactsGroupId -1 leave position -1 and name null, so the default
		// name is used and looked up; if it sits at index 3, position becomes 3.
		if(groupPosition < 0 && groupName == null)
		{
			groupName = defaultGroupName;
			groupPosition = indexOfGroupName(defaultGroupName);
		}

		// These selections happen before the listener is attached; the final selection is applied
		// again just before showing.
		if(contactsNotFound)
		{
			groupSpinner.setSelection(0);
		}
		else
		{
			groupSpinner.setSelection(groupPosition);
			groupSpinner.setSelection(1);
		}
		groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// ignoreSelection starts false, so the first callback, caused by the programmatic
				// selection, only sets it to true. Later picks switch to the list choice, hide the
				// keyboard and lock the name field.
				if(!ignoreSelection)
				{
					ignoreSelection = true;
					return;
				}
				showError(false, errorLayout, tvError, "");
				if(position >= 0)
				{
					if(rbFromList != null && !rbFromList.isChecked())
					{
						showError(false, errorLayout, tvError, "");
						rbFromList.setChecked(true);
					}
					if(groupNameEdit != null)
					{
						BaseActivity.hideKeyboard(activity, groupNameEdit);
						setEditable(groupNameEdit, false);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				showError(false, errorLayout, tvError, "");
			}
		});

		/**
		 * Отрабатываем выбор группы "Выбрать из списка"
		 */
		if(groupPosition > 0)
		{
			// Posting defers the radio check and focus until the views are attached and laid out.
			rbFromList.post(new Runnable()
			{
				@Override
				public void run()
				{
					if(rbFromList != null)
					{
						rbFromList.setChecked(true);
					}
					if(groupSpinner != null)
					{
						groupSpinner.requestFocus();
					}
				}
			});
		}
		else
		{
			/**
			 * Если не нашли ему подходящую, то вводим в текст название фиктивной новой группы
			 */
			if(groupName != null && !groupNames.contains(groupName))
			{
				// A suggested name that already exists in the list is not repeated; the default
				// name is used instead.
				groupNameEdit.setText(groupName);
			}
			else
			{
				groupNameEdit.setText(defaultGroupName);
			}

			// Puts the cursor after the prefilled text.
			groupNameEdit.setSelection(groupNameEdit.getText().length());

			/**
			 * Переключаемся на ввод названия группы
			 */
			rbOther.post(new Runnable()
			{
				@Override
				public void run()
				{
					rbOther.setChecked(true);
				}
			});
		}

		// Reports a cancel for any dismissal not handled by OK, cancel or close, such as the back
		// key or an outside tap.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialogInterface)
			{
				if(listener != null)
				{
					listener.onGroupSelected(1, null, null);
				}
				if(groupNameEdit != null)
				{
					BaseActivity.hideKeyboard(activity, groupNameEdit);
				}
			}
		});
		// Heights are fixed just before showing, once the spinner's adapter and font are set.
		equalizeHeights(spinnerLayout, groupNameEdit, rbFromList, rbOther);
		if(!contactsNotFound)
		{
			groupSpinner.setSelection(groupPosition);
		}
		dialog.show();
	}

	/**
	 * Shows text in the error area or hides it; callers hiding it pass an empty string, which also
	 * clears the old message.
	 */
	public static void showError(boolean show, LinearLayout errorLayout, TextView tvError, String text)
	{
		// Returns without change if the layout, text view or text is null.
		if(errorLayout == null || tvError == null || text == null)
		{
			return;
		}
		tvError.setText(text);
		errorLayout.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
