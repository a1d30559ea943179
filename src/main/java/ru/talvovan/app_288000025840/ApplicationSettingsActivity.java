/*
 * Shows the application settings screen: onCreate inflates the layout, looks up its views and
 * hands them all to an AppSettingsPanel, which owns the settings UI from then on. The activity
 * wires three panel listeners to navigation methods that open the about screen, the technical info
 * screen or the current account's user info. Activity results, handler messages, pause and resume
 * are passed on to the panel, and a missing panel is mostly logged with AppLog.logNull instead of
 * causing a failure.
 */
package ru.talvovan.app_288000025840;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import core.AppLog;
import app.core.Accounts;

import util.StringUtils;

import app.animation.UrlBuilder;

import app.element.AppSettingsPanel;

public class ApplicationSettingsActivity extends BaseActivity implements View.OnClickListener {
    private AppSettingsPanel controller;

    /**
     * Static so other code can get this screen's id without an instance; getScreenId returns the
     * same value.
     */
    public static String getSettingsScreenId() {
        return "main:settings";
    }

    @Override
    public String getScreenId() {
        return getSettingsScreenId();
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        // The title is set after the base class has rebuilt the action bar, then refreshActionBar
        // applies it.
        setActionBarTitle(StringUtils.getString(this, R.string.action_application_settings));

        refreshActionBar();
    }

    @Override
    public String getSettingsName() {
        return UrlBuilder.build();
    }

    @Override
    public void onClick(View view) {

    }



    /******************************** ЖизньCycle ********************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Now we will create the layout units

        setContentView(R.layout.activity_application_settings);
        // These lookups rely on setContentView above having inflated the layout; without it every
        // findViewById here would return null.
        LinearLayout appSettingTotalLayout = (LinearLayout) findViewById(R.id.appSettingTotalLayout);
        TextView myInformationCaption = (TextView) findViewById(R.id.appSettingsMyInformationCaption);

        TextView appElementSettingsLinkCaption = (TextView) findViewById(R.id.appSettingsAppElementSettingsLinkCaption);
        Spinner startPageSpinner = (Spinner) findViewById(R.id.appSettingsStartPageSpinner);
        TextView startPageCaption = (TextView) findViewById(R.id.appSettingsStartPageCaption);
        LinearLayout homePageTotalLayout = (LinearLayout) findViewById(R.id.appSettingsHomePageTotalLayout);
        CheckBox homePageCheckBox = (CheckBox) findViewById(R.id.appSettingsHomePageCheckBox);
        TextView homePageCaption = (TextView) findViewById(R.id.appSettingsHomePageCaption);
        CheckBox silentModeCheckBox = (CheckBox) findViewById(R.id.appSettingSilentModeCheckBox);
        TextView silentModeCaption = (TextView) findViewById(R.id.appSettingsSilentModeCaption);
        TextView silentModeTextAbout = (TextView) findViewById(R.id.appSettingsSilentModeTextAbout);

        TextView silentModeTextBefore = (TextView) findViewById(R.id.appSettingsSilentModeTextBefore);
        TextView silentModeStart = (TextView) findViewById(R.id.appSettingsSilentModeStart);
        TextView silentModeTextBetween = (TextView) findViewById(R.id.appSettingsSilentModeTextBetween);
        TextView silentModeEnd = (TextView) findViewById(R.id.appSettingsSilentModeEnd);
        TextView startTimeText = (TextView) findViewById(R.id.appSettingsStartTimeText);
        Spinner startTimeSpinner = (Spinner) findViewById(R.id.appSettingsStartTimeSpinner);
        ImageView startTimeSpinnerImg = (ImageView) findViewById(R.id.appSettingsStartTimeSpinnerImg);

        // about, tech, account part
        LinearLayout accountLayout = (LinearLayout) findViewById(R.id.appSettingsAccountLayout);
        LinearLayout techLayout = (LinearLayout) findViewById(R.id.appSettingsTechLayout);
        ImageView accountImg = (ImageView) findViewById(R.id.appSettingsAccountImg);
        ImageView techImg = (ImageView) findViewById(R.id.appSettingsTechImg);
        ImageView aboutImg = (ImageView) findViewById(R.id.appSettingsAboutImg);
        TextView accountText = (TextView) findViewById(R.id.appSettingsAccountText);
        TextView techText = (TextView) findViewById(R.id.appSettingsTechText);
        TextView aboutText = (TextView) findViewById(R.id.appSettingsAboutText);

        LinearLayout blackListLayout = (LinearLayout) findViewById(R.id.appSettingsBlackListLayout);
        ImageView blackListImg = (ImageView) findViewById(R.id.appSettingsBlackListImg);
        TextView blackListText = (TextView) findViewById(R.id.appSettingsBlackListText);


        ImageView startPageSpinnerImg = (ImageView) findViewById(R.id.appSettingsStartPageSpinnerImg);
        LinearLayout startPageSpinnerLayout = (LinearLayout) findViewById(R.id.appSettingsStartPageSpinnerLayout);

        CheckBox showReportDialogCheckBox = (CheckBox) findViewById(R.id.appSettingsShowReportDialogCheckBox);
        TextView showReportDialogText = (TextView) findViewById(R.id.appSettingsShowReportDialogText);


        ScrollView scrollView = (ScrollView) findViewById(R.id.appSettingScrollView);
        Spinner homePageSpinner = (Spinner) findViewById(R.id.appSettingsHomePageSpinner);
        ImageView homePageSpinnerImg = (ImageView) findViewById(R.id.appSettingsHomePageSpinnerImg);
        LinearLayout homePageSpinnerLayout = (LinearLayout) findViewById(R.id.appSettingsHomePageSpinnerLayout);

        // The panel calls back through these three listeners; the account listener leads to
        // openStartPage, which opens user info for the current account rather than a separate
        // account screen.
        controller = new AppSettingsPanel(this, new AppSettingsPanel.AboutListener() {
            @Override
            public void onSelected() {
                openAbout();
            }
        }, new AppSettingsPanel.TechListener() {
            @Override
            public void onSelected() {
                openTechInfo();
            }
        }, new AppSettingsPanel.AccountListener() {
            @Override
            public void onSelected() {
                openStartPage();
            }
        });

        // Arguments are positional and must follow the order of injectViews' parameters; the black
        // list views go last even though they were looked up earlier, and two views of the same
        // type passed in swapped order would still compile but wire the wrong widgets.
        controller.injectViews(appSettingTotalLayout, myInformationCaption, appElementSettingsLinkCaption,
                startPageSpinner, startPageCaption, homePageTotalLayout, homePageCheckBox,
                homePageCaption, silentModeCheckBox, silentModeCaption, silentModeTextAbout, silentModeTextBefore,
                silentModeStart, silentModeTextBetween, silentModeEnd, startTimeText, startTimeSpinner,
                startTimeSpinnerImg, accountLayout, techLayout, accountImg, techImg,
                aboutImg, accountText, techText, aboutText,
                startPageSpinnerImg, startPageSpinnerLayout, showReportDialogCheckBox, showReportDialogText,
                scrollView, homePageSpinner, homePageSpinnerImg, homePageSpinnerLayout, blackListLayout, blackListImg, blackListText);
    }

    // open other activity
    public void openAbout() {
        Intent i = new Intent(this, AboutApplicationActivity.class);
        // startActivityLogged is given a tag string naming this navigation step along with the
        // intent.
        startActivityLogged(this, i, "asa:about_act");

    }

    public void openStartPage() {
        // An id of zero or below means there is no usable current account, so the tap does nothing
        // and no screen opens.
        int accountId = Accounts.getCurrentAccountId();
        if (accountId > 0) {
            BaseActivity.openUserInfo(this, accountId, 2);
        }
    }

    public void openTechInfo() {
        Intent i = new Intent(this, TechInfoActivity.class);
        startActivityLogged(this, i, "asa:tech_info");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees the result first; the panel then receives the same request code,
        // result code and data.
        super.onActivityResult(requestCode, resultCode, data);

        if (controller != null) {
            controller.handleActivityResult(requestCode, resultCode, data);
        }
        else {
            AppLog.logNull("applicationSettingsRepresentationController", "onActivityResult");

        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the first chance; if it handles the message the panel is never
        // asked, and false is returned when neither handles it or the panel is missing.
        if (super.handleMessage(msg)) return true;

        if (controller != null) {
            return controller.handleMessage(msg);
        }
        else {
            AppLog.logNull("applicationSettingsRepresentationController", "handleMessage");

        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        // The panel is paused before super.onPause while onResume resumes it after super.onResume,
        // so the panel's pause and resume sit inside the activity's own.
        if (controller != null) {
            controller.onPause();
        }
        else {
            AppLog.logNull("applicationSettingsRepresentationController", "onPause");
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike the other forwarding methods, a null panel here is skipped without a logNull
        // entry.
        if (controller != null) {
            controller.onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public String getActivityName() {
        // Fixed activity name string, separate from the screen id returned by getScreenId.
        return "ApplicationSettingsActivity";
    }
}
