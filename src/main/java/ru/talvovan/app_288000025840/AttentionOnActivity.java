/*
 * Shows the marks list screen: onCreate reads a reminder flag from the launching intent, looks up
 * the list, empty-state, filter, search and preloader views, and passes them with an element click
 * listener to an AttentionOnPanel. The panel owns the screen from then on; the activity passes
 * loading state, activity results, handler messages, new intents and each lifecycle step from
 * start to stop on to it. The result, message, intent and lifecycle methods call the base class
 * first and, when the panel is missing, log the call through AppLog.logNull rather than failing.
 */
package ru.talvovan.app_288000025840;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import core.AppLog;

import util.StringUtils;

import app.animation.BundleUtils;

import model.Element;

import app.element.AttentionOnPanel;
import listener.ElementClickListener;

public class AttentionOnActivity extends BaseActivity implements View.OnClickListener {
    private AttentionOnPanel controller;

    /**
     * Static so the id can be read without an instance; getScreenId returns it for this activity.
     */
    public static String getAllMarksScreenId() {
        return "all_marks";
    }

    @Override
    public String getScreenId() {
        return getAllMarksScreenId();
    }


    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        setActionBarTitle(StringUtils.getString(this, R.string.action_attention_on_name));
        // action bar:
        refreshActionBar();
    }

    @Override
    public int getViewMode() {
        // Fixed view mode value reported to the base activity for this screen.
        return 3;
    }

    @Override
    public void setLoadingState(boolean status) {
        // Calls made before onCreate has built the panel are dropped without the logNull entry
        // used by the other forwarding methods.
        if (controller != null) {
            controller.setLoading(status);
        }

    }


    /******************************** ЖизньCycle ********************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Now we will create the layout units
        setContentView(R.layout.other_user_marks_fragment_layout);
        // A null intent or a missing extra both leave tryOpenReminder false; for example, launched
        // with marks_try_open_reminder set to true, the panel is built with true.
        Intent intent = getIntent();
        boolean tryOpenReminder = false;
        if (intent != null) {
            tryOpenReminder = BundleUtils.getBooleanExtra(intent, "marks_try_open_reminder", false);
        }

        // Relies on setContentView above; ids absent from this layout yield null views that are
        // passed to the panel as they are.
        LinearLayout baseLayout_ = (LinearLayout) findViewById(R.id.otherUserMarksBaseLayout);
        LinearLayout listViewLayout_ = (LinearLayout) findViewById(R.id.otherUserMarksListViewLayout);
        ListView listView_ = (ListView) findViewById(R.id.otherUserMarksListView);

        ScrollView noMarksScrollView_ = (ScrollView) findViewById(R.id.otherUserMarksNoMarksScrollView);
        LinearLayout noMarksReminderLayout_ = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksReminderLayout);
        TextView noMarksReminderMessage_ = (TextView) findViewById(R.id.otherUserMarksNoMarksReminderMessage);
        TextView noMarksReminderButtonHide_ = (TextView) findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
        TextView noMarksCaptionText_ = (TextView) findViewById(R.id.otherUserMarksNoMarksCaptionText);
        TextView noMarksCaptionTextInvisible_ = (TextView) findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);
        LinearLayout noMarksAddMarkLayout_ = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
        LinearLayout noMarksTotalLayout_ = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksTotalLayout);
        LinearLayout noMarksDummyBottomLayout_ = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);

        LinearLayout filterLayout_ = (LinearLayout) findViewById(R.id.otherUserMarksFilterLayout);
        ImageView addMarkImg_ = (ImageView) findViewById(R.id.otherUserMarksAddMarkImg);

        LinearLayout sendMarkPanel_ = (LinearLayout) findViewById(R.id.otherUserMarksSendMarkPanel);


        LinearLayout colorFilterLayout_ = (LinearLayout) findViewById(R.id.otherUserMarksColorFilterLayout);
        Spinner colorFilter_ = (Spinner) findViewById(R.id.otherUserMarksColorFilter);
        ImageView colorFilterImage_ = (ImageView) findViewById(R.id.otherUserMarksColorFilterImage);

        LinearLayout reminderFilterLayout_ = (LinearLayout) findViewById(R.id.otherUserMarksReminderFilterLayout);
        Spinner reminderFilter_ = (Spinner) findViewById(R.id.otherUserMarksReminderFilter);
        ImageView reminderFilterImage_ = (ImageView) findViewById(R.id.otherUserMarksReminderFilterImage);

        LinearLayout searchLayout_ = (LinearLayout) findViewById(R.id.otherUserMarksSearchLayout);
        LinearLayout searchNavigationLayout_ = (LinearLayout) findViewById(R.id.otherUserMarksSearchNavigationLayout);
        LinearLayout searchCloseLay_ = (LinearLayout) findViewById(R.id.otherUserMarksSearchCloseLay);
        ImageView searchClose_ = (ImageView) findViewById(R.id.otherUserMarksSearchClose);
        LinearLayout searchEditLayout_ = (LinearLayout) findViewById(R.id.otherUserMarksSearchEditLayout);
        EditText searchText_ = (EditText) findViewById(R.id.otherUserMarksSearchText);
        ImageView searchBtn_ = (ImageView) findViewById(R.id.otherUserMarksSearchBtn);
        ImageView searchProgress_ = (ImageView) findViewById(R.id.otherUserMarksSearchProgress);
        ImageView searchBtnDefault_ = (ImageView) findViewById(R.id.otherUserMarksSearchBtnDefault);
        LinearLayout searchBtnLay_ = (LinearLayout) findViewById(R.id.otherUserMarksSearchBtnLay);
        ImageView searchBtnFromFilters_ = (ImageView) findViewById(R.id.otherUserMarksSearchBtnFromFilters);
        ImageView searchNavigationPrevBtn_ = (ImageView) findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
        ImageView searchNavigationNextBtn_ = (ImageView) findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
        TextView searchNavigationText_ = (TextView) findViewById(R.id.otherUserMarksSearchNavigationText);

        // The preloader ids use a different naming prefix but are looked up in the same inflated
        // layout.
        LinearLayout preloaderLayout_ = (LinearLayout) findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
        ImageView preloaderImageView_ = (ImageView) findViewById(R.id.oneElementMarksFragmentPreloaderImageView);

        // The plain search button is hidden before the panel receives it; the null check keeps
        // onCreate from failing if the layout lacks that view.
        if (searchBtn_ != null) searchBtn_.setVisibility(View.GONE);
        // Clicks on list elements are passed to openElement of the base activity together
        // with their position.
        controller = new AttentionOnPanel(this, new ElementClickListener() {
            @Override
            public void onElementClick(Element element, int clickPosition) {
                openElement(element, clickPosition);
            }
        }, tryOpenReminder);
        // Positional arguments must match injectViews' parameter order; the null in the fifteenth
        // slot passes no view for that parameter, and views of one type swapped by mistake would
        // still compile but wire the wrong widgets.
        controller.injectViews(baseLayout_, listViewLayout_, listView_, noMarksScrollView_,
                noMarksReminderLayout_, noMarksReminderMessage_,
                noMarksReminderButtonHide_, noMarksCaptionText_,
                noMarksCaptionTextInvisible_, noMarksAddMarkLayout_,
                noMarksTotalLayout_, noMarksDummyBottomLayout_, filterLayout_,
                addMarkImg_, null, sendMarkPanel_, searchLayout_, searchNavigationLayout_,
                searchCloseLay_, searchClose_, searchEditLayout_, searchText_, searchBtn_,
                searchProgress_, searchBtnDefault_, searchNavigationPrevBtn_, searchNavigationNextBtn_,
                searchNavigationText_, colorFilterLayout_, colorFilter_, colorFilterImage_, searchBtnLay_,
                searchBtnFromFilters_, reminderFilterLayout_, reminderFilter_, reminderFilterImage_,
                preloaderLayout_, preloaderImageView_);

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class handles the result first, then the panel gets the same codes and data.
        super.onActivityResult(requestCode, resultCode, data);

        if (controller != null) {
            controller.onActivityResult(requestCode, resultCode, data);
        }
        else {
            AppLog.logNull("attentionOnRepresentationController", "onActivityResult");
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // If the base class handles the message the panel is not asked; false means neither
        // handled it or the panel is missing.
        if (super.handleMessage(msg)) return true;

        if (controller != null) {
            return controller.handleMessage(msg);
        }
        else {
            AppLog.logNull("attentionOnRepresentationController", "handleMessage");

        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (controller != null) {
            controller.onStart();
        }
        else {
            AppLog.logNull("attentionOnRepresentationController", "onStart");

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // tryOpenReminder is read only in onCreate, so the extras of a new intent reach the screen
        // only through the panel's onNewIntent.
        super.onNewIntent(intent);
        if (controller != null) {
            controller.onNewIntent(intent);
        }
        else {
            AppLog.logNull("attentionOnRepresentationController", "onNewIntent");
        }
    }

    @Override
    public void onPause() {
        // The panel is paused after super.onPause, so the base class's pause work runs first.
        super.onPause();
        if (controller != null) {
            controller.onPause();
        }
        else {
            AppLog.logNull("attentionOnRepresentationController", "onPause");

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (controller != null) {
            controller.onResume();
        }
        else {
            AppLog.logNull("attentionOnRepresentationController", "onResume");

        }
    }

    @Override
    public void onStop() {
        // The panel stops after the base class's onStop; with no panel the call is only logged.
        super.onStop();
        if (controller != null) {
            controller.onStop();
        }
        else {
            AppLog.logNull("attentionOnRepresentationController", "onStop");

        }
    }

    @Override
    public String getScreenName() {
        // Fixed screen name string returned to callers of getScreenName.
        return "AttentionOnActivity";
    }
}
