/*
 * Shows technical information through a TechInfoController bound to a server text and four action
 * views. When the controller reports an action, a check dialog asks for a value. The verifier
 * returns 0 for null or blank input, 2 when the input equals buildTechInfo() and 1 otherwise. The
 * result listener opens FontTestActivity only when it receives 0.
 */
package ru.talvovan.app_288000025840;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.animation.CheckPasswordDialog;

import account.AccountType;

import settings.TechInfoController;

import util.StringUtils;

public class TechInfoActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Joins the two AccountType parts, and the verifier compares the entered value with this exact
	 * string. trim is used only for the blank test, so surrounding spaces make the comparison
	 * fail.
	 */
	public static String buildTechInfo() {
		return AccountType.getFirstPart() + AccountType.getSecondPart();
	}
	
	private TechInfoController techInfoController;

	@Override
	public void invalidateActionBar() {
		super.invalidateActionBar();

		setActionBarTitle(StringUtils.getString(this, R.string.action_tech_info));
		refreshActionBar();
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The views below are looked up on the activity, so the content view has to be set first.
		setContentView(R.layout.activity_tech_info);

		TextView serverText = (TextView) findViewById(R.id.activityTechInfoServerText);
		
		TextView sendLogButton = (TextView) findViewById(R.id.activityTechInfoSendLog);
		TextView sendScreenshotButton = (TextView) findViewById(R.id.activityTechInfoSendScreenshot);
		TextView clearIniButton = (TextView) findViewById(R.id.activityTechInfoClearIni);
		TextView fontTestButton = (TextView) findViewById(R.id.activityTechInfoFontTest);
		
		this.techInfoController = new TechInfoController(this, new TechInfoController.OnActionListener() { 
			
			@Override
			public void onAction() {
				CheckPasswordDialog.showCheckPasswordDialog(TechInfoActivity.this, new CheckPasswordDialog.PasswordVerifier() {
					@Override
					public int verify(String theValueToCheck) {
						int result = 0;
						if (theValueToCheck == null || theValueToCheck.trim().length() == 0) {
							return result;
						}

						result = theValueToCheck.equals(buildTechInfo()) ? 2 : 1;

						return result;
					}
				}, new CheckPasswordDialog.PasswordResultListener() {
					@Override
					public void onResult(int result) {
						if (result == 0) {
							Intent intent = new Intent(TechInfoActivity.this, FontTestActivity.class);
							BaseActivity.startActivityTagged(TechInfoActivity.this, intent, "tia:font_test");
						}
					}
				});
			}
		}); 
		
		this.techInfoController.bindViews(serverText,
									sendLogButton,
									sendScreenshotButton,
									clearIniButton,
									fontTestButton);
	}

	@Override
	public String getScreenName() {
		return "TechInfoActivity";
	}

}
