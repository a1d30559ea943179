/*
 * Shows the user catalog, a set of searchable, filterable expandable lists driven by a
 * CatalogController. onCreate reads up to three optional start settings from the intent: a default
 * group element, an element to scroll to first, and how many groups to show. It passes them to the
 * controller's constructor and then binds the controller to the list, search, filter, empty-state
 * and preloader views. Lifecycle callbacks, visibility changes and handler messages are forwarded
 * to the controller, and saveState writes the default group element back as "type:id" so a
 * recreated screen restores it.
 */
package ru.talvovan.app_288000025840;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.animation.ViewUtils;

import model.ChatFactory;
import model.Element;

import core.AppLog;

import settings.CatalogController;

import java.util.ArrayList;
import java.util.HashMap;

public class UsersCatalogActivity extends BaseActivity implements View.OnClickListener {

    private CatalogController catalogController;

    /**
     * Stays null unless a valid element string arrived, and it is the only value that saveState
     * keeps.
     */
    private Element defaultGroupElement = null;

    private Element initialScrollElement = null;

    /**
     * -1 when the extra is missing; the value goes to the controller unchanged.
     */
    private int groupsToShowOnStart = -1;

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();

        setActionBarTitle("Справочник");
        refreshActionBar();
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        // Visibility changes that come before the controller exists are dropped without a log,
        // unlike the lifecycle calls, which log a warning.
        if (catalogController != null) {
            catalogController.setVisibleToUser(isVisible);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the first chance; only the messages it leaves go to the controller,
        // whose answer is returned.
        if (super.handleMessage(msg)) {
            return true;
        }

        if (catalogController != null) {
            return catalogController.handleCatalogMessage(msg);
        }

        AppLog.logWarning("userCatalogRepresentationController", "handleMessage");

        return false;
    }


    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = BaseActivity.getInflater(this);

        View activityLayoutView = inflater.inflate(R.layout.activity_users_catalog, null);

        setContentView(activityLayoutView);

        Intent intent = getIntent();

        defaultGroupElement = null;
        initialScrollElement = null;
        groupsToShowOnStart = -1;

        HashMap<Integer, ArrayList<Element>> groupToRegisterFilter = new HashMap<Integer, ArrayList<Element>>();

        // All three settings are read only when an intent exists. Without one they keep their null
        // and -1 defaults, and even a saved default group is not restored.
        if (intent != null) {
            AppLog.ElementId msgScr;

            // Each element extra is a string that Element.parse turns into group and element ids.
            // An empty or invalid string leaves the field null.
            // A recreated screen takes the group saveState kept.
            String defGrEl = BundleUtils.getString(savedInstanceState != null ? savedInstanceState : intent.getExtras(), "USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT", "");
            msgScr = Element.parse(defGrEl);
            if (Element.isValid(msgScr)) {
                defaultGroupElement = ChatFactory.create(msgScr.type, msgScr.id);
            }

            // Unlike the default group, this element is always read from the intent and never from
            // the saved state.
            String initScrEl = BundleUtils.getString(intent, "USER_CATALOG_INITIAL_ELEMENT_TO_SCROLL_TO", "");
            msgScr = Element.parse(initScrEl);
            if (Element.isValid(msgScr)) {
                initialScrollElement = ChatFactory.create(msgScr.type, msgScr.id);
            }

            groupsToShowOnStart = BundleUtils.getInt(intent, "USER_CATALOG_NUMBER_OF_GROUPS_TO_SHOW_ON_START", -1);
        }

        LinearLayout searchButton = (LinearLayout) findViewById(R.id.usersCatalogBtnSearch);
        ImageView searchGlobalButton = (ImageView) findViewById(R.id.usersCatalogGlobalSearchBtn);
        ImageView searchImage = (ImageView) findViewById(R.id.usersCatalogImgSearch);
        EditText searchText = (EditText) findViewById(R.id.usersCatalogSearchText);
        ImageView searchClear = (ImageView) findViewById(R.id.usersCatalogSearchTextClearImage);

        ViewUtils.applyFont(searchText);

        ExpandableListView usersList = (ExpandableListView) activityLayoutView.findViewById(R.id.usersCatalogAvailableUsersListView);

        ExpandableListView usersDbList = (ExpandableListView) activityLayoutView.findViewById(R.id.usersCatalogAvailableUsersFromDBListView);

        ListView searchList = (ListView) activityLayoutView.findViewById(R.id.usersCatalogCurrentSearchListView);

        LinearLayout layout_nothingAvailable = (LinearLayout) activityLayoutView.findViewById(R.id.usersCatalogNothingAvailableLayout);

        TextView text_nothingAvailable = (TextView) activityLayoutView.findViewById(R.id.usersCatalogNothingAvailableCaption);
        LinearLayout layout_nothingAvailable_caption = (LinearLayout) activityLayoutView.findViewById(R.id.usersCatalogNothingAvailableCaptionLayout);

        ViewUtils.applyFont(text_nothingAvailable);
        HorizontalScrollView filtersScroll = (HorizontalScrollView) activityLayoutView.findViewById(R.id.usersCatalogFiltersCBScroll);
        LinearLayout filterLayout = (LinearLayout) activityLayoutView.findViewById(R.id.usersCatalogFiltersCBLayout);

        LinearLayout usersCatalogActivityPreloaderLayout = (LinearLayout) activityLayoutView.findViewById(R.id.usersCatalogActivityPreloaderLayout);
        ImageView usersCatalogActivityPreloaderImageView = (ImageView) activityLayoutView.findViewById(R.id.usersCatalogActivityPreloaderImageView);

        // The listener overrides nothing, and the start settings go in through the constructor
        // before any view is bound.
        catalogController = new CatalogController(this, new CatalogController.CatalogListener() {
        }, defaultGroupElement, initialScrollElement, groupsToShowOnStart);

        catalogController.bindViews(layout_nothingAvailable, text_nothingAvailable, usersList, usersDbList, searchList, searchGlobalButton, searchText, searchClear, searchButton, searchImage,
                layout_nothingAvailable_caption, filtersScroll, filterLayout, usersCatalogActivityPreloaderLayout, usersCatalogActivityPreloaderImageView);
    }

    @Override
    public void onPause() {
        super.onPause();

        // pause, resume, start and stop each match the activity callback of the same kind, run
        // after the base call, and log a warning if the controller is missing.
        if (catalogController != null) {
            catalogController.pause();
        } else {
            AppLog.logWarning("userCatalogRepresentationController", "onPause");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (catalogController != null) {
            catalogController.resume();
        } else {
            AppLog.logWarning("userCatalogRepresentationController", "onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (catalogController != null) {
            catalogController.start();
        } else {
            AppLog.logWarning("userCatalogRepresentationController", "onStart");
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (catalogController != null) {
            catalogController.stop();
        } else {
            AppLog.logWarning("userCatalogRepresentationController", "onStop");
        }
    }

    @Override
    public void saveState(Bundle outBundle) {
        // A null bundle is ignored; otherwise only the default group is written, and nothing is
        // written when it is null.
        if (outBundle == null) {
            return;
        }

        // Any exception from formatting or storing is caught and dropped, and the key is then
        // simply left out of the bundle.
        try {
            Element grElement = defaultGroupElement;
            if (grElement != null) {
                // The ':' char fills %s, so typeId 3 and id 42 give "3:42", the string that
                // onCreate parses under the same key when savedInstanceState is present.
                String str = String.format("%d%s%d", grElement.getTypeId(), ':', defaultGroupElement.getId());

                BundleUtils.putString(outBundle, "USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT", str);
            }

        } catch (Exception e) {
        }
    }

    @Override
    public String getScreenName() {
        return "UsersCatalogActivity";
    }

}
