/*
 * Shows one contact's attention mark (a colored flag with text), its reminder (a date and text,
 * with an animated alarm badge), and a history list of past changes to both. The contact id comes
 * from the "bundle_param_element" argument, and saveState writes it back in the same form.
 * initViews binds the views once, resolves that id, creates the two controllers, reads the current
 * state from two Event property stores and loads the history from the local database. onResume and
 * message 66 refresh the same pieces. Clicks go to the controllers or open a separate activity for
 * the mark or the reminder.
 */
package app.contacts;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.HistoryAdapter;
import app.adapter.HistoryItem;

import app.animation.AttentionOnController;
import app.animation.BadgeAnimator;
import app.animation.BackgroundUtils;
import app.animation.BundleUtils;
import app.animation.ListViewUtils;
import app.animation.ReminderController;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.element.AttentionOnPanel;

import model.ChatFactory;
import app.model.Contact;
import model.Element;

import storage.LocalDatabase;
import storage.SaveRequests;

import core.AppLog;
import core.AppLog.ElementId;
import core.Codes;

import events.Events;
import events.Events.Event;

import util.StringUtils;
import util.StringUtils.SplitIterator;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.OneAttOnActivity;
import ru.talvovan.app_288000025840.OneReminderActivity;
import ru.talvovan.app_288000025840.R;

public class OtherUserMessagesFragment extends BaseFragment implements View.OnClickListener
{
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on each onResume call because the marks can change while another screen is shown.
		updateAttentionOnView();
		updateReminderView();
		loadHistory();
		dispatchStringEvent(getTag());
	}
	@Override
	public void onStart() {
		super.onStart();
		dispatchStringEvent(getTag());
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public void saveState(Bundle state) {
		// The id is written as Element.formatId(2, id), the format initViews reads back through
		// Element.parseId. Any exception is swallowed, so saving state never throws.
		if(null == state) return;
		try {
			BundleUtils.putString(state, "bundle_param_element", Element.formatId(2, m_nElementID));
		} catch (Exception e) {}
	}
	@Override
	public String getDebugName() {
		return String.format("OtherUserMessagesFragment>%s", Element.formatId(2, m_nElementID));
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Message 66 reports a changed mark, and arg1 says which kind. Both branches reload the
		// history because it holds entries of both kinds. The method returns false in every case.
		switch(msg.what) {
		case 66:
			if(msg.arg1 == AttentionOnPanel.SUBTYPE) 
			{
				loadHistory();
				updateAttentionOnView();
			}
			else if(msg.arg1 == ReminderController.SUBTYPE) 
			{
				loadHistory();
				updateReminderView();
			}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		long startTime = AppLog.logTime("OURAF.onActivityCreated>", 0L);
		AppLog.logTime("OURAF.onActivityCreated<", startTime);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.attentionOnBtnSet:
			m_attentionOnController.set();
			break;
		case R.id.attentionOnBtnRemove:
			m_attentionOnController.remove();
			break;
		case R.id.oneReminderBtnSave:
			m_reminderController.saveReminder();
			break;
		case R.id.oneReminderBtnDelete:
			m_reminderController.deleteReminder();
			break;
		case R.id.otherUserAttentionOnLayoutCaption:
			openAttentionOnActivity();
			break;
		case R.id.otherUserReminderLayoutCaption:
			openReminderActivity();
			break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is cached. Only the first call inflates the layout and runs initViews,
		// with the completion flag cleared beforehand so initViews does not return early. When a
		// cached view already exists, removeCachedView is called before getCachedView is returned,
		// and initViews is not run again.
		if(null == getCachedView()) {
			View rootView = inflater.inflate(R.layout.other_user_reminder_fragment_layout, container, false);
			m_bInitViewsCompleted = false;
			setCachedView(rootView);
			initViews(rootView, savedInstanceState);
		}
		else {
			removeCachedView();
		}
		return getCachedView();
	}
	
	private AttentionOnController m_attentionOnController;
	private ReminderController m_reminderController;

	private void initAttentionOnController() {
		// Each controller is created only once, because this runs on every initViews call that
		// gets past its guard.
		if(null == m_attentionOnController) {
			m_attentionOnController = new AttentionOnController((BaseActivity)getActivity());
			m_attentionOnController.init(null, null, null, null, null, null, null);
		}
	}
	private void initReminderController() {
		if(null == m_reminderController) {
			m_reminderController = new ReminderController((BaseActivity)getActivity());
			m_reminderController.bindViews(null, null, null, null, null, null, null, null);
			// This needs m_nElementID to be set first, which is why initViews calls this only
			// after parsing the arguments.
			m_reminderController.setObject(m_nElementID, 2);
		}
	}
	
	private Event m_attentionOnEvent;
	private Event m_reminderEvent;
	
	private void updateAttentionOnView() {
		// The mark is stored under the contact id as "color;description". For example, "3;Call
		// back" gives color 3 and "Call back". A missing entry gives an empty string, so the color
		// falls back to 0 and applyAttentionOn clears the mark.
		String strElement = m_attentionOnEvent.getProperty(String.valueOf(m_nElementID), "");
		SplitIterator iter = new SplitIterator(strElement);
		String strColorNumber = iter.nextPart(";");
		String descr = StringUtils.normalize(iter.remaining());
		applyAttentionOn(StringUtils.parseIntOr(strColorNumber, 0), descr);
		// After the contents change, the caption is invalidated, laid out again and given the
		// msg_bg_in nine-patch background. The null check covers a layout that lacks this view.
		if(null != m_attentionOnCaptionLayout) {
			m_attentionOnCaptionLayout.invalidate();
			m_attentionOnCaptionLayout.forceLayout();
			NinePatchDrawable npDrawable = (NinePatchDrawable)ResourceUtils.getDrawable(getContext(), R.drawable.msg_bg_in);
			BackgroundUtils.setBackground(m_attentionOnCaptionLayout, npDrawable);
		}
	}
	
	private void updateReminderView() {
		// The reminder time and its text are stored under two keys. For id 42 these are "42",
		// holding a stored time, and "xmsg42", holding the description.
		String strElement = m_reminderEvent.getProperty(String.valueOf(m_nElementID), "");
		String descr = StringUtils.normalize(m_reminderEvent.getProperty("xmsg" + String.valueOf(m_nElementID), ""));
		
		if(null != m_user && m_user.getAlarmCount(3) > 0) {
			// The alarm badge animates only when the contact's alarm count 3 is positive; otherwise
			// the animation is stopped and the image rotation reset when that call returns 0.
			if(BadgeAnimator.updateTarget(111, m_reminderImage, true, "userReminderAlarm", this) >= 0) BaseActivity.startAlarm(m_reminderImage);
		}
		else {
			if(BadgeAnimator.updateTarget(111, m_reminderImage, false, "userReminderAlarm", this) == 0) {			
				m_reminderImage.setPivotX(0);
				m_reminderImage.setPivotY(0);
				m_reminderImage.setRotation(0);
			}
		}

		// A missing time parses to 0. applyReminder shows the reminder block only when the
		// converted date is positive.
		applyReminder(AppLog.fromStoredTime(StringUtils.parseLong(strElement, 0L)), descr);
		if(null != m_reminderCaptionLayout) {
			m_reminderCaptionLayout.invalidate();
			m_reminderCaptionLayout.forceLayout();
			NinePatchDrawable npDrawable = (NinePatchDrawable)ResourceUtils.getDrawable(getContext(), R.drawable.msg_bg_in);
			BackgroundUtils.setBackground(m_reminderCaptionLayout, npDrawable);
		}
	}

	private void applyAttentionOn(int nColorNumber, String descr) {
		// A color number of 0 or less means no mark. The controller state is then reset to color 0
		// with empty text, the placeholder caption is shown and the flag image is hidden.
		if(nColorNumber > 0) {
			m_attentionOnController.setState(AttentionOnPanel.SUBTYPE, m_nElementID, nColorNumber, descr, false);
			showView(m_attentionOnImage);
			// The flag image is tinted with the color for this number at 0.75 strength.
			m_attentionOnController.applyColor(m_attentionOnImage, AttentionOnController.colorFor(nColorNumber), 0.75F);
			m_attentionOnText.setText(descr);
		}
		else {
			m_attentionOnController.setState(AttentionOnPanel.SUBTYPE, m_nElementID, 0, "", false);
			m_attentionOnText.setText("Создать пометку");
			m_attentionOnImage.setVisibility(View.GONE);
		}
	}
	
	private void applyReminder(long date, String descr) {
		// The controller always receives the date and text first, even when the date is 0, so its
		// state matches what the view then shows.
		m_reminderController.setReminder(date, descr);
		// A positive date shows the reminder group: image, time, text and cancel button. Otherwise
		// that whole group is hidden and only the default text is shown.
		if(date > 0) {
			m_defaultReminderText.setVisibility(View.GONE);
			showView(m_realReminderLayout);
			showView(m_reminderImage);
			m_reminderTimeText.setText(StringUtils.formatDate(date));
			showView(m_realReminderText);
			m_realReminderText.setText(descr);
			showView(m_cancelButton);
		}
		else {
			m_reminderImage.setVisibility(View.GONE);
			m_realReminderText.setVisibility(View.GONE);
			m_realReminderLayout.setVisibility(View.GONE);
			m_cancelButton.setVisibility(View.GONE);
			m_defaultReminderText.setVisibility(View.VISIBLE);
		}
	}
	
 	/**
 	 * Null views are skipped, and setVisibility is called only when the view is not already
 	 * visible.
 	 */
 	private void showView(View v) {
		if(null != v) {
			if(v.getVisibility() != View.VISIBLE) v.setVisibility(View.VISIBLE);
		}
	}

	private void openAttentionOnActivity() {
		// The mark editor gets the mark subtype and the contact id. Any change made there is
		// picked up by the refresh in onResume.
		Intent intent = new Intent(getActivity(), OneAttOnActivity.class);
		BundleUtils.putInt(intent, "oosubtype", AttentionOnPanel.SUBTYPE);
		BundleUtils.putInt(intent, "objectID", m_nElementID);
		BaseActivity.startActivityLogged(getActivity(), intent, "ouraf:showAttOnActivity");
	}
	private void openReminderActivity() {
		// The reminder editor gets the category 2 under "objectCatID" instead of a subtype,
		// together with the same "objectID".
		Intent intent = new Intent(getActivity(), OneReminderActivity.class);
		BundleUtils.putInt(intent, "objectCatID", 2);
		BundleUtils.putInt(intent, "objectID", m_nElementID);
		BaseActivity.startActivityLogged(getActivity(), intent, "ouraf:showReminderActivity");
	}
	
	/**
	 * Stops initViews from binding the views twice. onCreateView clears it before the first
	 * inflate.
	 */
	private boolean m_bInitViewsCompleted = false;
	
	/**
	 * This is the list the adapter was built with. loadHistory replaces its contents instead of
	 * the reference, so the adapter keeps reading the same list.
	 */
	private List<HistoryItem> m_vLoadedItems;
	private HistoryAdapter m_pHistoryAdapter;
	private Contact m_user;
	
	private LinearLayout m_marksLayout;
	private LinearLayout m_attentionOnCaptionLayout, m_reminderCaptionLayout;
	private ImageView m_attentionOnDropdown, m_reminderDropdown, m_cancelButton;
	private ImageView m_attentionOnImage;
	private TextView m_attentionOnText;
	private ImageView m_reminderImage;
	private TextView m_reminderTimeText, m_realReminderText, m_defaultReminderText;
	private LinearLayout m_realReminderLayout;
	
	private LinearLayout m_historyLayout;
	private ListView m_historyListView;
	
	/**
	 * The order matters. The views and the two Events must exist before the controllers and the
	 * update calls use them, and the contact id must be parsed before the reminder controller is
	 * created.
	 */
	public void initViews(View rootView, Bundle savedInstanceState) {
		if(m_bInitViewsCompleted) return;
		if(null == rootView) return;
		
		m_vLoadedItems = new ArrayList<HistoryItem>();
		// The two Event stores hold the current mark and reminder properties that the update
		// methods read by contact id.
		m_attentionOnEvent = Events.find(Codes.codeFor(3, AttentionOnPanel.SUBTYPE));
		m_reminderEvent = Events.find(Codes.codeFor(3, ReminderController.SUBTYPE));
		
		m_marksLayout = (LinearLayout)rootView.findViewById(R.id.otherUserMarksLayout);
		m_attentionOnCaptionLayout = (LinearLayout)rootView.findViewById(R.id.otherUserAttentionOnLayoutCaption);
		m_reminderCaptionLayout = (LinearLayout)rootView.findViewById(R.id.otherUserReminderLayoutCaption);
		m_attentionOnDropdown = (ImageView)rootView.findViewById(R.id.otherUserRemindersAttentionOnDropdown);
		m_reminderDropdown = (ImageView)rootView.findViewById(R.id.otherUserRemindersReminderDropdown);
		m_cancelButton = (ImageView)rootView.findViewById(R.id.otherUserRemindersCancelBtn);
		m_attentionOnImage = (ImageView)rootView.findViewById(R.id.otherUserRemindersAttentionOnImg);
		m_attentionOnText = (TextView)rootView.findViewById(R.id.otherUserRemindersAttentionOnText);
		ViewUtils.styleText(m_attentionOnText);
		m_reminderImage = (ImageView)rootView.findViewById(R.id.otherUserRemindersReminderImg);
		m_reminderTimeText = (TextView)rootView.findViewById(R.id.otherUserRemindersReminderTimeText);
		ViewUtils.styleText(m_reminderTimeText);
		m_realReminderText = (TextView)rootView.findViewById(R.id.otherUserReminderLayoutRealReminderText);
		ViewUtils.styleText(m_realReminderText);
		m_defaultReminderText = (TextView)rootView.findViewById(R.id.otherUserReminderLayoutCaptionDefText);
		ViewUtils.styleText(m_defaultReminderText);
		m_realReminderLayout = (LinearLayout)rootView.findViewById(R.id.otherUserReminderLayoutCaptionRealReminderLayout);
		m_attentionOnCaptionLayout.setOnClickListener(this);
		m_reminderCaptionLayout.setOnClickListener(this);
		m_historyLayout = (LinearLayout)rootView.findViewById(R.id.otherUserRemindersHistoryLayout);
		m_historyListView = (ListView)rootView.findViewById(R.id.otherUserRemindersHistoryListView);
		// Transcript mode is turned off, so the history list does not scroll by itself when items
		// change.
		m_historyListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		m_pHistoryAdapter = new HistoryAdapter(getActivity(), m_vLoadedItems);
		m_historyListView.setAdapter(m_pHistoryAdapter);
		m_historyListView.setDivider(null);
		ListViewUtils.setup(m_historyListView, getActivity(), true);
		
		// The id stays -1 unless the arguments hold an element id of type 2. ChatFactory is
		// queried with whatever id results, and updateReminderView checks m_user for null before
		// using it.
		m_nElementID = -1;
		m_user = null;
		ElementId bid;
		Bundle arguments = resolveArguments(savedInstanceState);
		if(null != arguments) {
			String szDelegateStr = BundleUtils.getString(arguments, "bundle_param_element", "");
			bid = Element.parseId(szDelegateStr);
			if(bid.type == 2) {
				m_nElementID = bid.id;
			}
		}
		m_user = (Contact)ChatFactory.getElement(m_nElementID, 2);
		
		m_reminderImage.setImageDrawable(ResourceUtils.drawableByName("@drawable;vmg_alarm"));
		// Both dropdown arrows start with the "_down" icon that contactGroupIconName(false)
		// returns.
		m_attentionOnDropdown.setImageDrawable(ResourceUtils.drawableByName(contactGroupIconName(false)));
		m_reminderDropdown.setImageDrawable(ResourceUtils.drawableByName(contactGroupIconName(false)));

		initAttentionOnController();
		initReminderController();
		updateAttentionOnView();
		updateReminderView();
		loadHistory();
		m_bInitViewsCompleted = true;
	}
	private int m_nElementID = -1;
	
	private String contactGroupIconName(boolean bOpened) {
		// For example, true gives "@drawable;vmg_contact_group_right" and false gives
		// "@drawable;vmg_contact_group_down".
		return String.format("@drawable;vmg_contact_group%s", bOpened ? "_right" : "_down");
	}

	/**
	 * Each history row for this contact and the two subtypes becomes one HistoryItem. The row's
	 * columns are: 1 the subtype, 2 the stored time, 3 a serialized Event of values keyed by
	 * element id, and 4 the list of entries. The list is built off to the side and handed to the
	 * adapter afterwards.
	 */
	private void loadHistory()
	{
		Cursor cr = null;
		final List<HistoryItem> loadedItems = new ArrayList<HistoryItem>();
		int nReminderType = Codes.subType(3, ReminderController.SUBTYPE);
		int nAttentionOnType = Codes.subType(3, AttentionOnPanel.SUBTYPE);
		String szDate, szDescr;
		int nType;
		try{
			cr = LocalDatabase.query(SaveRequests.HistoryRequests.select(m_nElementID, nReminderType, nAttentionOnType));
			if(cr != null && cr.getCount() > 0 && cr.moveToFirst())
			{
				do
				{
					int i = 0;
					// Type 0 marks a reminder row. Any other subtype is treated as a flag row (1).
					nType = cr.getInt(1) == nReminderType ? 0 : 1;
					szDate = StringUtils.formatDate(AppLog.fromStoredTime(cr.getLong(2)));
					Event store = new Event(0, 0);
					String storeText = cr.getString(3);
					store.load(storeText, null);
					String value = cr.getString(4);
					SplitIterator iter0 = new SplitIterator(value);
					szDescr = "";
					int nFlagColorNo = -1;
					boolean bDeleted = false;
					// entries are terminated by '>', the element id follows '<'
					while(!(iter0.isExhausted()))
					{
						String item = iter0.nextPart(">");
						if(item.length() > 0)
						{
							i = item.indexOf("<");
							if(i >= 0)
							{
								value = item.substring(i+1);
								if(value.length() > 0)
								{
									int nElementId = StringUtils.parseIntOr(value, -1);
									if(nElementId == m_nElementID)
									{
										value = store.get(value, "");
										// An empty stored value means the mark was removed.
										bDeleted = value.length() == 0;
										if(!bDeleted)
										{
											if(nType == 0)
											{
												// For a reminder, a stored time of 0 also counts as
												// removal. Any other time becomes a text that
												// includes the formatted date.
												if(StringUtils.parseLong(value, 0L) == 0)
													bDeleted = true;
												if(!bDeleted)
													szDescr = "Установлено напоминание на "+StringUtils.formatDate(AppLog.fromStoredTime(StringUtils.parseLong(value, 0L)));
											}
											else
											{
												SplitIterator iter1 = new SplitIterator(value);
												// For a flag, the part before ';' is the color. A
												// color of 0 counts as removal, and the color is
												// then set to -1.
												nFlagColorNo = iter1.nextInt(";", 0);
												if(nFlagColorNo == 0)
												{
													nFlagColorNo = -1;
													bDeleted = true;
												}
												else
													szDescr = "Установлен флаг";
											}
										}
									}
								}
							}
						}
					}
					// A removed entry gets the removal text for its kind, replacing any
					// description set earlier.
					if(bDeleted)
						if(nType == 0)
							szDescr = "Снято напоминание";
						else
							szDescr = "Снят флаг";
					loadedItems.add(new HistoryItem(nType, szDate, szDescr, nFlagColorNo, bDeleted));
				}
				while(cr.moveToNext());
			}
		}
		
		finally {
			// The cursor is closed even if the query or reading throws. There is no catch, so the
			// exception still propagates to the caller.
			if (cr != null) {
				cr.close();
			}
		}
		
		// The shared list is swapped and the adapter notified inside the runnable passed to
		// runOnUi.
		BaseActivity.runOnUi(this, new Runnable() {
			@Override
			public void run() {
				m_vLoadedItems.clear();
				m_vLoadedItems.addAll(loadedItems);
				if(null != m_pHistoryAdapter) {
					m_pHistoryAdapter.notifyDataSetChanged();
				}
			}
		});
		// The whole history panel is hidden when the query returned no rows.
		if(loadedItems.size() == 0) 
		{
			m_historyLayout.setVisibility(View.GONE);
		} else {
			m_historyLayout.setVisibility(View.VISIBLE);
		}
	}
}
