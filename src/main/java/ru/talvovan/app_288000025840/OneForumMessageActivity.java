/*
 * Composes or edits a forum message. onCreate finds the checkbox, caption, subject, text,
 * attachments area and save label, prepares the text views, reads the action type and target
 * element from the intent, and hands everything to ForumMessageRepresentationController. The
 * controller supplies the title, receives forwarded messages and closes the screen through its
 * finish listener. Action types 1 and 2 also carry the ids of an existing message. saveState
 * writes only the values that are set.
 */
package ru.talvovan.app_288000025840;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import controller.ForumMessageRepresentationController;
import core.AppLog;
import model.Element;
import app.animation.BundleUtils;
import app.animation.ViewUtils;

import ru.talvovan.app_288000025840.utils.FlowLayout;

public class OneForumMessageActivity extends BaseActivity {

    /**
     * These four are passed to the controller but stay 0 in this class.
     */
    private int tempTypeId;
    private int tempStatusId;
    private int tempModFlag, tempModStatus;
    /**
     * Тип действия
     */
    private int actionType;
    /**
     * ID сообщения, загружаются для типов действия 1 и 2
     */
    private int tempModSerId, tempModNumId;
    /**
     * The defaults -2 and -1 mark an unknown element, and saveState writes the element only when
     * both values are positive.
     */
    private int elementNum, elementSer;
    private ForumMessageRepresentationController representationController;

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        String title = "";
        // An empty title is shown when the controller does not exist.
        if (representationController != null)
            title = representationController.getTitle();
        else AppLog.warn("forumMessageRepresentationController", "invalidateActionBarForActivity");
        setActionBarTitle(title);
        refreshActionBar();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg))
            return true;
        // Messages not consumed by the base class go to the controller, and its result is
        // returned.
        if (representationController != null)
            return representationController.handleMessage(msg);
        AppLog.warn("forumMessageRepresentationController", "handleMessage");
        return false;
    }

    /**
     * Вызывается при создании окна.
     *
     * @param savedInstanceState сохранение состояния при пересоздании
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = BaseActivity.inflaterFor(this);
        View v = inflater.inflate(R.layout.activity_one_forum_message, null);

        setContentView(v);

        CheckBox importantCheckBox = (CheckBox) v.findViewById(R.id.oneForumMessageImportantCheckBox);
        TextView caption = (TextView) v.findViewById(R.id.oneForumMessageCaption);
        EditText subjectValue = (EditText) v.findViewById(R.id.oneForumMessageSubjectValue);
        EditText messageText = (EditText) v.findViewById(R.id.oneForumMessageText);
        ScrollView attachmentsScroll = (ScrollView) v.findViewById(R.id.oneForumMessageAttachmentsScrollView);
        FlowLayout attachmentsPanel = (FlowLayout) v.findViewById(R.id.oneForumMessageAttachmentsPanel);
        TextView saveButtonText = (TextView) v.findViewById(R.id.oneForumMessageSaveBtnTxt);

        ViewUtils.prepare(importantCheckBox);
        ViewUtils.prepare(caption);
        ViewUtils.prepare(subjectValue);
        ViewUtils.prepare(messageText);
        ViewUtils.prepare(saveButtonText);

        // Defaults are set before the intent is read, so a missing intent still leaves known
        // values for the controller and for saveState.
        actionType = -1;

        elementNum = -2;
        elementSer = -1;
        tempModSerId = 0;
        tempModNumId = 0;
        tempTypeId = 0;
        tempStatusId = 0;
        tempModFlag = 0;
        tempModStatus = 0;

        Intent intent = getIntent();
        if (intent != null) {
            actionType = BundleUtils.getIntExtra(intent, "forum_action_type", -1);
            // The element string is parsed into id and type, and an absent extra is passed as an
            // empty string.
            AppLog.ElementId id = Element.parse(BundleUtils.getStringExtra(intent, "bundle_param_element", ""));
            elementNum = id.id;
            elementSer = id.type;
            switch (actionType) {
                // Types 1 and 2 read the existing message's ids. For any other type both ids stay
                // 0.
                case 1:
                case 2:
                    tempModSerId = BundleUtils.getIntExtra(intent, "forum_msg_ser_id", 0);
                    tempModNumId = BundleUtils.getIntExtra(intent, "forum_msg_num_id", 0);
                    // а в остальных случаях действия 
                    // не требуется загрузка информации в форму
                    break;
            }
        }

        // The finish listener lets the controller close the screen when it is done.
        representationController = new ForumMessageRepresentationController(this,
                new ForumMessageRepresentationController.FinishListener() {
                    @Override
                    public void onFinish() {
                        finish();
                    }
                },
                actionType,
                elementNum,
                elementSer,
                tempModSerId,
                tempModNumId,
                tempTypeId,
                tempStatusId,
                tempModFlag,
                tempModStatus);
        // Views are bound after construction, once the controller holds all the ids.
        representationController.bindViews(
                importantCheckBox,
                caption,
                subjectValue,
                messageText,
                attachmentsScroll,
                attachmentsPanel,
                saveButtonText);

    }

    /**
     * Сохранение состояния текущего элемента
     *
     * @param out данные для сохранения
     */
    @Override
    public void saveState(Bundle out) {
        if (out == null)
            return;
        try {
            BundleUtils.putInt(out, "forum_action_type", actionType);
            // Keys match those read in onCreate. For example, element type 4 with id 17 is stored
            // through Element.format(4, 17), and zero or negative ids are skipped.
            if ((elementNum > 0) && (elementSer > 0))
                BundleUtils.putString(out, "bundle_param_element", Element.format(elementSer, elementNum));
            if (tempModSerId > 0)
                BundleUtils.putInt(out, "forum_msg_ser_id", tempModSerId);
            if (tempModNumId > 0)
                BundleUtils.putInt(out, "forum_msg_num_id", tempModNumId);
        } catch (Exception e) {
        }
    }

    @Override
    public String getScreenName() {
        // The type is logged before the number, so element=4:17 means type 4 and id 17.
        return String.format("OneForumMessageActivity>element=%d:%d;actionType=%d;tempModSerID=%d;tempModNumID=%d", elementSer, elementNum, actionType, tempModSerId, tempModNumId);
    }
}
