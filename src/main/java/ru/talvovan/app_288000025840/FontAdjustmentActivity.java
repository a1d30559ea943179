/*
 * Shows a screen for tuning font sizes and line spacing for one of three preview kinds, chosen by
 * the int extra "font_adjustment_type": 0 for contacts, 1 for messages, 2 for marks. onCreate
 * reads that type, inflates the matching layout, builds the controller, looks up only the views of
 * that layout and hands them all to the controller in one bindViews call. Views that belong to the
 * other layouts are passed as null. Later lifecycle and action bar callbacks forward to the
 * controller, which keeps the screen's state; the activity itself holds only the controller and
 * the root view.
 */
package ru.talvovan.app_288000025840;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import controllers.FontAdjustmentRepresentationController;
import core.AppLog;
import app.animation.BundleUtils;
import app.animation.ViewUtils;

/**
 * Адаптация шрифтов
 */
public class FontAdjustmentActivity extends BaseActivity implements View.OnClickListener
{	
	/**
	 * Assigned in onCreate. Every other callback checks it for null and logs a warning instead of
	 * calling into it.
	 */
	private FontAdjustmentRepresentationController controller;
	
	/**
	 * Root of the inflated layout; all view lookups in onCreate go through it, so they only find
	 * ids present in the layout chosen for the type.
	 */
	private View rootView = null;
	
	/**
	 * Maps the adjustment type to its layout: 0 gives contacts, 1 messages, 2 marks.
	 */
	private int getLayoutForAdjustment(int adjustment)
	{
		switch (adjustment)
		{
		case 0:
			return R.layout.font_adjustment_contacts;
		case 1:
			return R.layout.font_adjustment_messages;
		case 2:
			return R.layout.font_adjustment_marks;
		}
		
		// Any other value, such as -1 or 5, gets the contacts layout.
		return R.layout.font_adjustment_contacts;
	}
	
	/**
	 * Вызывается, когда нужно поменять любые параметры action bar
	 */
	@Override
	public void refreshActionBar()
	{
		// The base refresh runs first, so the title set below is applied after whatever the base
		// class does.
		super.refreshActionBar();
		
		// Меняем заголовок
		if (controller != null)
			setActionBarTitle(controller.getTitleText());
		else
		{
			// With no controller the title is cleared to an empty string; the action bar buttons
			// are still updated below.
			AppLog.warn("fontAdjustmentRepresentationController", "invalidateActionBarForActivity");
			setActionBarTitle("");
		}
		
		// Обновление кнопок action bar
		updateActionBarButtons();
	}
	
	@Override
	public void onBackPressed()
	{
		if (controller != null)
		{
			// The controller gets the first chance at the back press; when handleBackPress returns
			// true the press is consumed and the activity stays open.
			if (controller.handleBackPress())
				return;
		}
		else
			AppLog.warn("fontAdjustmentRepresentationController", "onBackPressed");
		
		// Reached when there is no controller or it did not consume the press, so the default back
		// handling runs.
		super.onBackPressed();
	}
		
	@Override
	public void onClick(View view)
	{
		
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Параметры
		int adjustment;
		Intent intent = getIntent();
		if (intent != null)
		{
			// The type defaults to 0 when the extra is absent, and also when there is no intent at
			// all (else branch), so both cases open the contacts screen.
			adjustment = BundleUtils.getIntExtra(intent, "font_adjustment_type", 0);
		}
		else
			adjustment = 0;
		
		// Вид
		rootView = BaseActivity.getInflater(this).inflate(getLayoutForAdjustment(adjustment), null);
		// The layout is inflated with no parent and then set as the content view, so rootView is
		// the whole visible screen.
		setContentView(rootView);
		
		// Контроллер
		controller = new FontAdjustmentRepresentationController(this, adjustment, new FontAdjustmentRepresentationController.FinishListener()
		{		
			@Override
			public void onFinishRequested()
			{
				// The controller ends the screen through this callback, which closes the activity
				// with finish().
				finish();
			}
		});
		
		// Поиск всех контролов
		LinearLayout mainContactsLayout = null;
		// Every view reference starts as null. Each branch of the switch below fills in only the
		// views of its own layout. For example, type 1 fills the message fields and leaves all
		// contact and marks fields null when they reach bindViews.
		TextView contactsUserName = null;
		TextView contactsOrgName = null;
		TextView contactsGroupName = null;
		ImageView contactsGroupImage = null;
		Button contactsUserSizeDecBtn = null;
		Button contactsUserSizeIncBtn = null;
		Button contactsOrgSizeDecBtn = null;
		Button contactsOrgSizeIncBtn = null;
		Button contactsGroupSizeDecBtn = null;
		Button contactsGroupSizeIncBtn = null;
		LinearLayout mainMessagesLayout = null;
		LinearLayout msgLayout = null;
		TextView messagesMsgText = null;
		TextView messagesMsgDate = null;
		Button messagesMsgTextSizeDecBtn = null;
		Button messagesMsgTextSizeIncBtn = null;
		Button messagesMsgDateSizeDecBtn = null;
		Button messagesMsgDateSizeIncBtn = null;
		Button msgLineSpacingSizeDecBtn = null;
		Button msgLineSpacingSizeIncBtn = null;
		LinearLayout mainMarksLayout = null;
		TextView marksText = null;
		Button saveBtn = null;
		EditText contactsUserSizeValue = null;
		EditText contactsOrgSizeValue = null;
		EditText contactsGroupSizeValue = null;
		EditText messagesMsgTextSizeValue = null;
		EditText messagesMsgDateSizeValue = null;
		EditText msgLineSpacingSizeValue = null;
		EditText marksTextSizeValue = null;
		EditText marksLineSpacingSizeValue= null;
		
		switch (adjustment)
		{
		case 0:
			{
				// Стили подпией
				ViewUtils.applyCaptionStyle(rootView.findViewById(R.id.fontAdjustContactGroupSizeCaption));
				ViewUtils.applyCaptionStyle(rootView.findViewById(R.id.fontAdjustContactUserSizeCaption));
				ViewUtils.applyCaptionStyle(rootView.findViewById(R.id.fontAdjustContactOrgSizeCaption));
				
				mainContactsLayout = (LinearLayout)rootView.findViewById(R.id.fontAdjustContactsMainLayout);
				contactsUserName = (TextView)rootView.findViewById(R.id.fontAdjustContactUserName);
				contactsOrgName = (TextView)rootView.findViewById(R.id.fontAdjustContactOrgName);
				contactsGroupName = (TextView)rootView.findViewById(R.id.fontAdjustContactGroupName);
				contactsGroupImage = (ImageView)rootView.findViewById(R.id.fontAdjustContactGroupImg);
				contactsUserSizeDecBtn = (Button)rootView.findViewById(R.id.fontAdjustContactUserSizeDecBtn);
				contactsUserSizeIncBtn = (Button)rootView.findViewById(R.id.fontAdjustContactUserSizeIncBtn);
				contactsUserSizeValue = (EditText)rootView.findViewById(R.id.fontAdjustContactUserSizeValue);
				contactsOrgSizeDecBtn = (Button)rootView.findViewById(R.id.fontAdjustContactOrgSizeDecBtn);
				contactsOrgSizeIncBtn = (Button)rootView.findViewById(R.id.fontAdjustContactOrgSizeIncBtn);
				contactsOrgSizeValue = (EditText)rootView.findViewById(R.id.fontAdjustContactOrgSizeValue);
				contactsGroupSizeDecBtn = (Button)rootView.findViewById(R.id.fontAdjustContactGroupSizeDecBtn);
				contactsGroupSizeIncBtn = (Button)rootView.findViewById(R.id.fontAdjustContactGroupSizeIncBtn);
				contactsGroupSizeValue = (EditText)rootView.findViewById(R.id.fontAdjustContactGroupSizeValue);
				saveBtn = (Button)rootView.findViewById(R.id.fontAdjustContactSave);
			}
			break;
		case 1:
			{
				// Стили подпией
				ViewUtils.applyCaptionStyle(rootView.findViewById(R.id.fontAdjustMessagesTextSizeCaption));
				ViewUtils.applyCaptionStyle(rootView.findViewById(R.id.fontAdjustMessagesDateSizeCaption));
				ViewUtils.applyCaptionStyle(rootView.findViewById(R.id.fontAdjustMessagesLineSpacingCaption));
				
				mainMessagesLayout = (LinearLayout)rootView.findViewById(R.id.fontAdjustMessagesMainLayout);
				msgLayout = (LinearLayout)rootView.findViewById(R.id.fontAdjustMessagesMsgLayout);
				messagesMsgText = (TextView)rootView.findViewById(R.id.fontAdjustMessagesText);
				// Of the message views, only the message text gets the text style; the date view
				// keeps its layout styling.
				ViewUtils.applyTextStyle(messagesMsgText);
				messagesMsgDate = (TextView)rootView.findViewById(R.id.fontAdjustMessagesDate);
				messagesMsgTextSizeDecBtn = (Button)rootView.findViewById(R.id.fontAdjustMessagesTextSizeDecBtn);
				messagesMsgTextSizeIncBtn = (Button)rootView.findViewById(R.id.fontAdjustMessagesTextSizeIncBtn);
				messagesMsgTextSizeValue = (EditText)rootView.findViewById(R.id.fontAdjustMessagesTextSizeValue);
				messagesMsgDateSizeDecBtn = (Button)rootView.findViewById(R.id.fontAdjustMessagesDateSizeDecBtn);
				messagesMsgDateSizeIncBtn = (Button)rootView.findViewById(R.id.fontAdjustMessagesDateSizeIncBtn);
				messagesMsgDateSizeValue = (EditText)rootView.findViewById(R.id.fontAdjustMessagesDateSizeValue);
				msgLineSpacingSizeDecBtn = (Button)rootView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeDecBtn);
				msgLineSpacingSizeIncBtn = (Button)rootView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeIncBtn);
				msgLineSpacingSizeValue = (EditText)rootView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeValue);
				saveBtn = (Button)rootView.findViewById(R.id.fontAdjustMessagesSave);
			}
			break;
		case 2:
			{
				// Стили подпией
				ViewUtils.applyCaptionStyle(rootView.findViewById(R.id.marksTextSizeCaptionText));
				ViewUtils.applyCaptionStyle(rootView.findViewById(R.id.marksLineSpacingCaptionText));
				
				mainMarksLayout = (LinearLayout)rootView.findViewById(R.id.fontAdjustMarksMainLayout);
				// The marks layout reuses the message variables for its own views: msgLayout, the
				// text size buttons and the line spacing buttons. The controller therefore
				// receives the marks buttons through the same bindViews parameters that carry the
				// message buttons for type 1.
				msgLayout = (LinearLayout)rootView.findViewById(R.id.fontAdjustMarksMsgLayout);
				// The marks preview text goes into its own parameter, marksText, and gets no text
				// style here, unlike the message text.
				marksText = (TextView)rootView.findViewById(R.id.fontAdjustMarksText);
				messagesMsgTextSizeDecBtn = (Button)rootView.findViewById(R.id.fontAdjustMarksTextSizeDecBtn);
				messagesMsgTextSizeIncBtn = (Button)rootView.findViewById(R.id.fontAdjustMarksTextSizeIncBtn);
				marksTextSizeValue = (EditText)rootView.findViewById(R.id.fontAdjustMarksTextSizeValue);
				msgLineSpacingSizeDecBtn = (Button)rootView.findViewById(R.id.fontAdjustMarksLineSpacingSizeDecBtn);
				msgLineSpacingSizeIncBtn = (Button)rootView.findViewById(R.id.fontAdjustMarksLineSpacingSizeIncBtn);
				marksLineSpacingSizeValue = (EditText)rootView.findViewById(R.id.fontAdjustMarksLineSpacingSizeValue);
				// Each layout has its own save button id, but all three end up in the single
				// saveBtn argument.
				saveBtn = (Button)rootView.findViewById(R.id.fontAdjustMarksSave);
			}
			break;
		}
		
		// Назначаем найденные контролы контроллеру, с помощью которого управляемся позже
		controller.bindViews(
				mainContactsLayout,
				contactsUserName,
				contactsOrgName,
				contactsGroupName,
				contactsGroupImage,
				contactsUserSizeDecBtn,
				contactsUserSizeIncBtn,
				contactsOrgSizeDecBtn,
				contactsOrgSizeIncBtn,
				contactsGroupSizeDecBtn,
				contactsGroupSizeIncBtn,
				mainMessagesLayout,
				msgLayout,
				messagesMsgText,
				messagesMsgDate,
				messagesMsgTextSizeDecBtn,
				messagesMsgTextSizeIncBtn,
				messagesMsgDateSizeDecBtn,
				messagesMsgDateSizeIncBtn,
				msgLineSpacingSizeDecBtn,
				msgLineSpacingSizeIncBtn,
				mainMarksLayout,
				marksText,
				saveBtn,
				null,
				contactsUserSizeValue,
				contactsOrgSizeValue,
				contactsGroupSizeValue,
				messagesMsgTextSizeValue,
				messagesMsgDateSizeValue,
				msgLineSpacingSizeValue,
				marksTextSizeValue,
				marksLineSpacingSizeValue);
	}
	
	@Override
	public void onStart()
	{
		// The base start runs before the controller is told the activity has started.
		super.onStart();
		
		if (controller != null)
			controller.onActivityStart();
		else
			AppLog.warn("fontAdjustmentRepresentationController", "onStart");
	}
	
	@Override
	public String getScreenName()
	{
		// Returns a fixed name that does not depend on which adjustment type is shown.
		return "FontAdjustmentActivity";
	}
}
