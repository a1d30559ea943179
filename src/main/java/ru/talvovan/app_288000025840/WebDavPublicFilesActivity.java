/*
 * Shows the public files of one WebDAV setting and passes nearly all of its behaviour to a
 * PublicFilesPresenter. onCreate reads the start URL, current URL, page history and setting index
 * from saved state or the launching intent. It closes the screen if the feature is off, the index
 * is negative or the start URL does not resolve; otherwise it builds the presenter and hands it
 * the layout's views. Lifecycle, back, message and configuration callbacks go to the presenter
 * when one exists. saveState writes the presenter's values back under the keys onCreate reads, so
 * a recreated screen can resume.
 */
package ru.talvovan.app_288000025840;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.element.PublicFilesPresenter;

import core.AppLog;

import util.StringUtils;

import java.util.Stack;

import app.animation.BundleUtils;
import app.animation.WebDavLinks;
import app.animation.WebDavOpener;

public class WebDavPublicFilesActivity extends BaseActivity implements View.OnClickListener
{

    /**
     * Null until onCreate passes all of its checks, and stays null if onCreate finishes early, so
     * every callback below tests it first.
     */
    private PublicFilesPresenter controller;

    //############################################################################################################################

    @Override
    public void invalidateActionBar()
    {
        super.invalidateActionBar();
        // The base call runs first, then the caption is set, then refreshActionBar applies it.
        setActionBarTitle(StringUtils.getResourceString(this, R.string.web_dav_public_files_caption));
        refreshActionBar();
    }

    //############################################################################################################################

    @Override
    public boolean handleMessage(Message msg)
    {
        // The base class gets the first chance at each message; the presenter only sees messages
        // the base did not consume, and without a presenter the result is false.
        if (super.handleMessage(msg)) {
            return true;
        }
        // A local copy keeps the null check and the call on the same reference.
        PublicFilesPresenter localController = controller;
        if (localController != null) {
            return localController.handleMessage(msg);
        }
        return false;
    }

    //############################################################################################################################

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach WebDavOpener only while the feature is enabled; the controller is passed
        // as is, even when it is null.
        if (WebDavLinks.isEnabled()) {
            WebDavOpener.onActivityResult(requestCode, resultCode, data, controller);
        }
    }

    //############################################################################################################################

    @Override
    public void onBackPressed()
    {
        PublicFilesPresenter localController = controller;
        if (localController != null) {
            // If the presenter consumes the press, the screen stays; otherwise, or with no
            // presenter (which is logged), the default back handling runs.
            if (localController.onBackPressed()) {
                return;
            }
        } else {
            AppLog.logNull("webDavPublicFilesController", "webDavPublicFilesActivity.onBackPressed");
        }
        super.onBackPressed();
    }

    //############################################################################################################################

    @Override
    public void onClick(View v)
    {

    }

    //############################################################################################################################

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        PublicFilesPresenter localController = controller;
        if (localController != null) {
            // Lets the presenter adjust its views after the base class has handled the change.
            localController.onConfigurationChanged();
        }
    }

    //############################################################################################################################

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = getInflater(this);
        setContentView(inflater.inflate(R.layout.activity_webdav_public_files_layout, null));
        // Restored state (else the intent) supplies the URLs, the pages history and the setting
        // index; with neither they stay null and -1, which finishes the screen below.
        Bundle appState = extractArgs(savedInstanceState);
        String startUrl = null;
        String currentUrl = null;
        Stack<String> pagesHistory = null;
        int settingIndex = -1;
        if (appState != null) {
            startUrl = BundleUtils.getString(appState, "WEBDAV_PUBLIC_FILES_START_URL", null);
            // A missing current URL falls back to the start URL, and a missing history string is
            // "", which stackFromString turns into the history stack.
            currentUrl = BundleUtils.getString(appState, "WEBDAV_PUBLIC_FILES_CURRENT_URL", startUrl);
            String pagesHistoryStr = BundleUtils.getString(appState, "WEBDAV_PUBLIC_FILES_PAGES_HISTORY", "");
            pagesHistory = StringUtils.stackFromString(pagesHistoryStr);
            settingIndex = BundleUtils.getInt(appState, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", -1);
        }
        // The feature check comes after the state is read but before any view lookup, so a
        // disabled feature builds nothing.
        if (!WebDavLinks.isEnabled()) {
            finish();
            return;
        }
        if (settingIndex < 0) {
            finish();
            return;
        }
        // The stored start URL is resolved against the setting index; a null result means there is
        // nothing to open, so the screen closes.
        startUrl = WebDavLinks.resolveUrl(startUrl, settingIndex);
        if (startUrl == null) {
            finish();
            return;
        }
        // The current URL goes through the same resolution, but a null result here does not stop
        // the screen; it is passed to the presenter as is.
        currentUrl = WebDavLinks.resolveUrl(currentUrl, settingIndex);
        // These lookups depend on the layout set by setContentView above; each view found is
        // handed to initViews.
        LinearLayout webdavPublicFilesListTotalLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListTotalLayout);
        LinearLayout webdavPublicFilesListViewLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListViewLayout);
        LinearLayout webdavPublicFilesListViewUpFolderLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListViewUpFolderLayout);
        LinearLayout webdavPublicFilesListViewCopyMoveLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout);
        ListView webdavPublicFilesListView = (ListView) findViewById(R.id.webdavPublicFilesListView);
        LinearLayout webdavPublicFilesNoItemsLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoItemsLayout);
        LinearLayout webdavPublicFilesNoItemsCaptionLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoItemsCaptionLayout);
        TextView webdavPublicFilesNoItemsCaptionText = (TextView) findViewById(R.id.webdavPublicFilesNoItemsCaptionText);
        TextView webdavPublicFilesCurrentTabCaptionText = (TextView) findViewById(R.id.webdavPublicFilesCurrentTabCaptionText);
        ImageView webdavPublicFilesMenuBtn = (ImageView) findViewById(R.id.webdavPublicFilesMenuBtn);
        LinearLayout webdavPublicFilesNoFilesLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoFilesLayout);
        LinearLayout webdavPublicFilesNoFilesCaptionTextLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoFilesCaptionTextLayout);
        TextView webdavPublicFilesNoFilesCaptionText = (TextView) findViewById(R.id.webdavPublicFilesNoFilesCaptionText);
        RelativeLayout webdavPublicFilesUploadFileImgLayout = (RelativeLayout) findViewById(R.id.webdavPublicFilesUploadFileImgLayout);
        ImageView webdavPublicFilesUploadFileImg = (ImageView) findViewById(R.id.webdavPublicFilesUploadFileImg);
        LinearLayout webdavPublicFilesPreloaderLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesPreloaderLayout);
        ImageView webdavPublicFilesPreloaderImageView = (ImageView) findViewById(R.id.webdavPublicFilesPreloaderImageView);
        String webdavSettingName = WebDavLinks.getSettingName(settingIndex);
        // The trailing null and -1 arguments leave the presenter's remaining options unset; the
        // setting index is handed over after construction.
        controller = new PublicFilesPresenter(
            this,
            webdavSettingName,
            startUrl,
            currentUrl,
            pagesHistory,
            null,
            null,
            -1,
            -1,
            -1);
        // saveState only writes the index back when controller.hasSettingIndex is true; otherwise
        // it saves -1, and on the next restore onCreate would close the screen.
        controller.setSettingIndex(settingIndex);
        controller.initViews(
            webdavPublicFilesListTotalLayout,
            webdavPublicFilesListViewLayout,
            webdavPublicFilesListViewUpFolderLayout,
            webdavPublicFilesListViewCopyMoveLayout,
            webdavPublicFilesListView,
            webdavPublicFilesNoItemsLayout,
            webdavPublicFilesNoItemsCaptionLayout,
            webdavPublicFilesNoItemsCaptionText,
            webdavPublicFilesCurrentTabCaptionText,
            webdavPublicFilesMenuBtn,
            webdavPublicFilesNoFilesLayout,
            webdavPublicFilesNoFilesCaptionTextLayout,
            webdavPublicFilesNoFilesCaptionText,
            webdavPublicFilesUploadFileImgLayout,
            webdavPublicFilesUploadFileImg,
            webdavPublicFilesPreloaderLayout,
            webdavPublicFilesPreloaderImageView);
    }

    //############################################################################################################################

    @Override
    protected void onPause()
    {
        super.onPause();
        if (controller != null) {
            // Forwarded after the base class, and only when the presenter exists.
            controller.onPause();
        }
    }

    //############################################################################################################################

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults)
    {
        // When the feature is enabled, WebDavOpener gets the first chance; if it reports the
        // request handled, the base class is not called.
        if (WebDavLinks.isEnabled() &&
            WebDavOpener.onRequestPermissionsResult(requestCode, permissions, grantResults, this)) {
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //############################################################################################################################

    @Override
    public void onResume()
    {
        super.onResume();
        if (controller != null) {
            // Forwarded after the base class, and only when the presenter exists.
            controller.onResume();
        }
    }

    //############################################################################################################################

    @Override
    public void onStart()
    {
        super.onStart();
        if (controller != null) {
            // Forwarded after the base class, and only when the presenter exists.
            controller.onStart();
        }
    }

    //############################################################################################################################

    @Override
    public void saveState(Bundle appState)
    {
        // With no bundle there is nowhere to save, so nothing is written.
        if (appState == null) {
            return;
        }
        String startUrl = null;
        String currentUrl = null;
        Stack<String> pagesHistory = null;
        int settingIndex = -1;
        // Without a presenter the defaults are saved: empty URLs, an empty history and index -1.
        if (controller != null) {
            startUrl = controller.startUrl;
            currentUrl = controller.currentUrl;
            pagesHistory = controller.pagesHistory;
            if (controller.hasSettingIndex) {
                settingIndex = controller.settingIndex;
            }
        }
        // Any exception while writing is swallowed, so this method never throws. Null URLs are
        // stored as "", and the history goes through stackToString, the counterpart of the
        // stackFromString call in onCreate.
        try {
            BundleUtils.putString(appState, "WEBDAV_PUBLIC_FILES_START_URL", StringUtils.orDefault(startUrl, ""));
            BundleUtils.putString(appState, "WEBDAV_PUBLIC_FILES_CURRENT_URL", StringUtils.orDefault(currentUrl, ""));
            BundleUtils.putString(appState, "WEBDAV_PUBLIC_FILES_PAGES_HISTORY", StringUtils.stackToString(pagesHistory));
            BundleUtils.putInt(appState, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", settingIndex);
        } catch (Exception appStateException) {
        }
    }

    //############################################################################################################################

    @Override
    public String describe()
    {
        String startUrl = null;
        String currentUrl = null;
        if (controller != null) {
            startUrl = controller.startUrl;
            currentUrl = controller.currentUrl;
        }
        // With no presenter this gives
        // "WebDavPublicFilesActivity>startUrl=(null);currentUrl=(null);".
        return String.format(
            "WebDavPublicFilesActivity>startUrl=%s;currentUrl=%s;",
            StringUtils.orDefault(startUrl, "(null)"),
            StringUtils.orDefault(currentUrl, "(null)"));
    }
}
