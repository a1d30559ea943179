/*
 * Shows the change history of one forum message in a list, leaving the list and message handling
 * to ForumOneMsgChangesRepresentationController. onCreate reads an element id and two message ids
 * from the params bundle, using -1 where absent, and passes them on together with a pending id
 * that stays -1. saveState writes the same three keys back so a recreated activity reads them
 * again.
 */
package ru.talvovan.app_288000025840;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import app.element.ForumOneMsgChangesRepresentationController;

import model.Element;

import core.AppLog;

import app.animation.BundleUtils;

public class ForumOneMsgChangesActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Every id uses -1 for "not given"; pendingId is never read from parameters or saved.
     */
    private int elementIndex = -1;
    private int elementGroup = -1;
    private int serverMsgId = -1;
    private int msgNumId = -1;
    private int pendingId = -1;

    private ForumOneMsgChangesRepresentationController changesController;

    @Override
    public void invalidateActionBar()
    {
        super.invalidateActionBar();
        // This relies on changesController already existing, which is true only if invalidateActionBar
        // runs after onCreate creates it.
        setActionBarTitle(changesController.getTitle());
        refreshActionBar();
    }

    /**
     * The base class gets each message first and the rest go to the controller; a missing
     * controller is logged and the message is reported as unhandled.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        boolean done = super.handleMessage(msg);
        if (done)
            return true;
        else
        {
            if (changesController != null)
                return changesController.handleMessage(msg);
            else
            {
                AppLog.logNullReference("forumOneMsgChangesRepresentationController", "handleMessage");
                return false;
            }
        }
    }

    @Override
    public void onClick(View view)
    {

    }

    @Override
    protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        LayoutInflater inflater = BaseActivity.getInflater(this);
        View parent = inflater.inflate(R.layout.activity_one_forum_msg_changes_history, null);
        setContentView(parent);

        ListView changesListView = (ListView) parent.findViewById(R.id.forumMsgChangesListView);

        // Resets to -1 so a missing params bundle still hands the controller defined values.
        elementGroup = elementIndex = -1;
        serverMsgId = -1;
        msgNumId = -1;
        pendingId = -1;

        Bundle params = getParamsBundle(savedInstance);
        if (params != null)
        {
            String elementParam = BundleUtils.getString(params, "bundle_param_element", "");
            // The element parameter is one string that parseElementId splits into a group (type)
            // and an index (id).
            AppLog.ElementId groupAndId = Element.parseElementId(elementParam);
            elementGroup = groupAndId.type;
            elementIndex = groupAndId.id;
            serverMsgId = BundleUtils.getInt(params, "forum_msg_ser_id", -1);
            msgNumId = BundleUtils.getInt(params, "forum_msg_num_id", -1);
        }

        changesController = new ForumOneMsgChangesRepresentationController(this, elementIndex, elementGroup, serverMsgId, msgNumId, pendingId);
        changesController.attachListView(changesListView);
    }

    @Override
    public void saveState(Bundle savedInstance)
    {
        // Write failures are swallowed, leaving whichever keys were already stored.
        if (savedInstance == null)
            return;

        try
        {
            BundleUtils.putString(savedInstance, "bundle_param_element", Element.formatElementId(elementGroup, elementIndex));
            BundleUtils.putInt(savedInstance, "forum_msg_ser_id", serverMsgId);
            BundleUtils.putInt(savedInstance, "forum_msg_num_id", msgNumId);
        } catch (Exception anyException)
        {

        }
    }

    @Override
    public String getScreenName()
    {
        // For group 2, index 5, server id 100 and number 3 this yields
        // "ForumOneMsgChangesActivity:element=2:5;msg=100:3".
        return String.format("ForumOneMsgChangesActivity:element=%d:%d;msg=%d:%d",
                elementGroup, elementIndex,
                serverMsgId, msgNumId);
    }
}
