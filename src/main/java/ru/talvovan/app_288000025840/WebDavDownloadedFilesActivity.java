/*
 * Wires a downloaded-files screen to a controller that owns all of its behaviour. onCreate looks
 * up the total, list, delete-all and empty-state views and passes all eight of them to
 * controller.init. From then on the activity only forwards calls: it sets the title on every
 * action-bar invalidation, and it lets the base class try each message before the controller does.
 */
package ru.talvovan.app_288000025840;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import element.DownloadedFilesController;

import core.AppLog;

import util.StringUtils;

/**
 * Lists downloaded files through a DownloadedFilesController. The controller is created in
 * onCreate, and its start and resume actions are forwarded from the matching lifecycle callbacks.
 */
public class WebDavDownloadedFilesActivity
    extends BaseActivity
    implements View.OnClickListener {

    /**
     * Null until onCreate creates it, which is why the forwarding methods below check it first.
     */
    private DownloadedFilesController controller;

    @Override
    public void onClick(View v) {

    }

    @Override
    public String getLogInfo() {

        return "WebDavDownloadedFilesActivity>main";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(getInflater(this).inflate(R.layout.activity_webdav_downloaded_files_layout, null));

        final LinearLayout totalLayout = (LinearLayout)findViewById(R.id.webdavDownloadedFilesTotalLayout);

        final LinearLayout listViewLayout = (LinearLayout)findViewById(R.id.webdavDownloadedFilesListViewLayout);

        final LinearLayout deleteAllFilesLayout = (LinearLayout)findViewById(R.id.webdavDownloadedFilesDeleteAllFilesLayout);

        final TextView deleteAllFilesCaption = (TextView)findViewById(R.id.webdavDownloadedFilesDeleteAllFilesCaption);

        final ListView listView = (ListView)findViewById(R.id.webdavDownloadedFilesListView);

        final LinearLayout noItemsLayout = (LinearLayout)findViewById(R.id.webdavDownloadedFilesNoItemsLayout);

        final LinearLayout noItemsLinearLayout = (LinearLayout)findViewById(R.id.webdavDownloadedFilesNoItemsCaptionLayout);

        final TextView noItemsTextView = (TextView)findViewById(R.id.webdavDownloadedFilesNoItemsCaptionText);

        // The controller is constructed with this activity, and init must receive the views before
        // any start or resume call is forwarded.
        controller = new DownloadedFilesController(this);

        controller.init(
            totalLayout,
            listViewLayout,
            deleteAllFilesLayout,
            deleteAllFilesCaption,
            listView,
            noItemsLayout,
            noItemsLinearLayout,
            noItemsTextView);
    }

    @Override
    public void onStart() {

        super.onStart();

        // Forwards the start action only after the base class has run its own onStart.
        if (controller != null) {

            controller.onStartAction();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        if (controller != null) {

            controller.onResumeAction();
        }
    }

    @Override
    public void invalidateActionBar() {

        super.invalidateActionBar();

        // The title is set again on every invalidation, and initData runs after the base class
        // has rebuilt the action bar.
        setActionBarTitle(StringUtils.getString(this, R.string.web_dav_downloaded_files_caption));

        initData();
    }

    @Override
    public boolean handleMessage(Message msg) {

        if (super.handleMessage(msg)) {

            return true;
        }

        // The controller sees only messages that the base class did not consume. With no
        // controller, the message is logged and reported as unhandled.
        if (controller != null) {

            return controller.handleMessage(msg);
        }

        AppLog.log("elementRepresentationController", "element.handleMessage");

        return false;
    }
}
