/*
 * Builds the screen for adding a service. onCreate inflates the layout, looks up the list, search,
 * empty-state and preloader views, and passes them to an AddApplicationsRepresentationController
 * created here. Loading changes, and any messages the base activity does not handle, are forwarded
 * to that controller. Both forwarding paths check for null because the controller exists only once
 * onCreate has run.
 */
package ru.talvovan.app_288000025840;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.animation.ViewUtils;
import element.AddApplicationsRepresentationController;
import core.AppLog;

/**
 * Activity Для экрана "Добавить сервис"
 */
public class AddApplicationActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Calls the base setup first, then sets the action bar title, then runs initData.
     */
    @Override
    public void initActivity() {
        super.initActivity();
        setActionBarTitle("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0441\u0435\u0440\u0432\u0438\u0441");
        initData();
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        // Skips forwarding while the controller has not yet been created in onCreate.
        if (applicationsController != null) {
            applicationsController.setLoading(loading);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // The base activity gets the first chance at each message; only messages it leaves
        // unhandled reach the controller.
        boolean handled = super.handleMessage(message);
        if (handled) {
            return true;
        }
        if (applicationsController != null) {
            return applicationsController.handleMessage(message);
        } else {
            // With no controller a warning is logged and false is returned, so the message counts
            // as unhandled.
            AppLog.logWarning("addApplicationsRepresentationController", "handleMessage");
        }
        return false;
    }

    /**
     * Assigned once in onCreate and null before that; the other methods rely on this null check.
     */
    private AddApplicationsRepresentationController applicationsController;

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated with no parent and then set as the content view, so lookups
        // through the activity and through activityView search the same tree.
        View activityView = BaseActivity.getInflater(this).inflate(R.layout.activity_add_application, null);
        setContentView(activityView);
        ListView addApplicationAvailableAppsListView = (ListView) findViewById(R.id.addApplicationAvailableAppsListView);
        ListView addApplicationCurrentSearchListView = (ListView) findViewById(R.id.addApplicationCurrentSearchListView);
        LinearLayout addApplicationBtnSearch = (LinearLayout) findViewById(R.id.addApplicationBtnSearch);
        ImageView addApplicationImgSearch = (ImageView) findViewById(R.id.addApplicationImgSearch);
        EditText addApplicationSearchText = (EditText) findViewById(R.id.addApplicationSearchText);
        ImageView addApplicationSearchTextClearImage = (ImageView) findViewById(R.id.addApplicationSearchTextClearImage);
        ViewUtils.initTextView(addApplicationSearchText);
        LinearLayout addApplicationNothingAvailableLayout = (LinearLayout) activityView.findViewById(R.id.addApplicationNothingAvailableLayout);
        LinearLayout addApplicationNothingAvailableCaptionLayout = (LinearLayout)activityView.findViewById(R.id.addApplicationNothingAvailableCaptionLayout);
        TextView addApplicationNothingAvailableCaption = (TextView) activityView.findViewById(R.id.addApplicationNothingAvailableCaption);
        LinearLayout addApplicationActivityPreloaderLayout = (LinearLayout)activityView.findViewById(R.id.addApplicationActivityPreloaderLayout);
        ImageView addApplicationActivityPreloaderImageView = (ImageView)activityView.findViewById(R.id.addApplicationActivityPreloaderImageView);
        ViewUtils.initTextView(addApplicationNothingAvailableCaption);
        applicationsController = new AddApplicationsRepresentationController(this);
        // The eleven views are passed by position in an order different from the lookups above.
        // Several share a type (two ListViews, several LinearLayouts and ImageViews), so swapping
        // two of them would still compile.
        applicationsController.init(addApplicationAvailableAppsListView, 
        		addApplicationCurrentSearchListView, 
        		addApplicationNothingAvailableLayout,
                addApplicationNothingAvailableCaption, 
                addApplicationSearchText, 
                addApplicationSearchTextClearImage,
                addApplicationBtnSearch,
                addApplicationImgSearch,
                addApplicationNothingAvailableCaptionLayout,
				addApplicationActivityPreloaderLayout,
				addApplicationActivityPreloaderImageView);
    }

	@Override
	public String getScreenName() {
		// Returns a fixed name that is independent of the class name, so renaming the class does
		// not change it.
		return "AddApplicationActivity";
	}
}
