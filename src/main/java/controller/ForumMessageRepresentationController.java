/*
 * Drives the forum message form. bindViews wires the views, sets the caption from the action and,
 * for an edit (1) or an answer (2), loads the target message on a background thread. save checks
 * the text, builds a form body and posts it on another thread. Both threads post their result
 * through DelayedRunner as an Object[] holding this controller and the parsed answer.
 * handleMessage, called by the screen, takes only messages whose first item is this instance: it
 * fills the form from a loaded item or, after a save, shows the outcome and calls the finish
 * listener. bindViews must run before save or handleMessage, which use the bound views.
 */
package controller;

import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.net.URLEncoder;

import app.animation.DelayedRunner;
import app.animation.ForumApi;
import app.animation.JsonUtils;
import core.AppLog;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.utils.FlowLayout;
import util.StringUtils;

/**
 * The message form of OneForumMessageActivity: a new message of a channel (action 0), an edit of
 * one (action 1: its subject, text and importance are loaded) or an answer to one (action 2: the
 * quoted text is shown). Save sends it to the server and closes the screen; a refusal is shown.
 */
public class ForumMessageRepresentationController {
    /**
     * Called once a save is accepted, so the screen can close.
     */
    public interface FinishListener {
        void onFinish();
    }

    /** The message was loaded (obj: the server's item) / saved (obj: the answer). */
    static final int MSG_LOADED = 4101;
    /**
     * Together with MSG_LOADED, these are the only what codes handleMessage accepts; obj[0] tells
     * apart answers meant for another controller.
     */
    static final int MSG_SAVED = 4102;

    private final BaseActivity activity;
    private final FinishListener finishListener;
    /**
     * 0 is new, 1 edit, 2 answer; getTitle and bindViews treat any other value as new, and save
     * sends a negative value as 0.
     */
    private final int actionType;
    private final int elementId;
    private final int elementType;
    private final int msgSer;
    private final int msgNum;
    private CheckBox importantCheckBox;
    private TextView caption;
    private EditText subjectValue;
    private EditText messageText;
    private FlowLayout attachmentsPanel;
    private TextView saveButton;
    /**
     * Set while a save is in flight and cleared only by its MSG_SAVED answer; taps in between are
     * ignored.
     */
    private boolean saving = false;

    public ForumMessageRepresentationController(BaseActivity activity, FinishListener finishListener, int actionType,
                                                int elementNum, int elementSer, int modSerId, int modNumId,
                                                int typeId, int statusId, int modFlag, int modStatus) {
        this.activity = activity;
        this.finishListener = finishListener;
        this.actionType = actionType;
        // elementNum becomes the forum id and elementSer the forum type; msgSer and msgNum name
        // the message being edited or answered.
        this.elementId = elementNum;
        this.elementType = elementSer;
        this.msgSer = modSerId;
        this.msgNum = modNumId;
    }

    public String getTitle() {
        switch (actionType) {
            case 1: return "Изменить сообщение";
            case 2: return "Ответ на сообщение";
            default: return "Новое сообщение";
        }
    }

    /**
     * Channel key made of type, dash and id: elementType 5 and elementId 12 give "5-12". load puts
     * it in the URL and save puts it in the element field.
     */
    private String forumKey() {
        return elementType + "-" + elementId;
    }

    public void bindViews(CheckBox importantCheckBox, TextView caption, EditText subjectValue, EditText messageText,
                          ScrollView attachmentsScroll, FlowLayout attachmentsPanel, TextView saveButtonText) {
        this.importantCheckBox = importantCheckBox;
        this.caption = caption;
        this.subjectValue = subjectValue;
        this.messageText = messageText;
        this.attachmentsPanel = attachmentsPanel;
        this.saveButton = saveButtonText;
        caption.setText(getTitle());
        // The attachment area stays hidden on this form.
        attachmentsScroll.setVisibility(View.GONE);
        saveButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        // Only an edit or an answer has an existing message to fetch; a new message starts with
        // empty fields.
        if (actionType == 1 || actionType == 2)
            load();
    }

    /** The message worked on, off the main thread; MSG_LOADED brings it. */
    private void load() {
        // The message is addressed by the forum key plus its ser and num, which take the place of
        // the __SER__ and __NUM__ placeholders.
        final String url = ForumApi.url("forum_message", forumKey())
                .replace("__SER__", String.valueOf(msgSer)).replace("__NUM__", String.valueOf(msgNum));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The controller travels with the answer so that handleMessage can ignore loads
                // started by another instance; handleMessage treats a null answer as no
                // connection.
                DelayedRunner.sendMessage(MSG_LOADED, 0, 0,
                        new Object[]{ForumMessageRepresentationController.this, JsonUtils.parseObject(ForumApi.request(url, null))});
            }
        }, "forum-message").start();
    }

    /**
     * Null counts as an empty string, and an encoding failure also yields an empty string, so the
     * body is still built.
     */
    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** Sends the form; an empty text is refused here. */
    void save() {
        if (saving)
            return;
        // Only the text is checked, after trimming: text of nothing but spaces is refused with a
        // toast and saving stays false. The subject may be empty and is sent untrimmed.
        String text = messageText.getText().toString().trim();
        if (text.length() == 0) {
            Toast.makeText(activity, "Введите текст сообщения", Toast.LENGTH_LONG).show();
            return;
        }
        saving = true;
        // The action is sent as at least 0; ser and num are sent even for a new message, as given
        // to the constructor; important is 1 or 0 from the checkbox; the trimmed text is sent.
        final String body = "element=" + encode(forumKey()) + "&action=" + Math.max(0, actionType)
                + "&ser=" + msgSer + "&num=" + msgNum
                + "&subject=" + encode(subjectValue.getText().toString())
                + "&text=" + encode(text) + "&important=" + (importantCheckBox.isChecked() ? "1" : "0");
        final String url = AppLog.resolveUrl(AppLog.buildUrl("forum_save"));
        // The keyboard is closed before the request starts.
        BaseActivity.hideKeyboard(activity, messageText);
        new Thread(new Runnable() {
            @Override
            public void run() {
                DelayedRunner.sendMessage(MSG_SAVED, 0, 0,
                        new Object[]{ForumMessageRepresentationController.this, JsonUtils.parseObject(ForumApi.request(url, body))});
            }
        }, "forum-save").start();
    }

    public boolean handleMessage(Message msg) {
        // Returns false for other messages so the screen can pass them on, and true once this
        // controller has dealt with one.
        if ((msg.what != MSG_LOADED && msg.what != MSG_SAVED) || !(msg.obj instanceof Object[]))
            return false;
        Object[] data = (Object[]) msg.obj;
        // An answer meant for another form instance is left alone.
        if (data[0] != this)
            return false;
        JSONObject answer = (JSONObject) data[1];
        // Success needs status true. A null answer fails with a no-connection text; a failed
        // answer without error_text shows a generic server error.
        boolean ok = JsonUtils.getBoolean(answer, "status", false);
        String error = answer == null ? "Нет связи с сервером" : JsonUtils.getString(answer, "error_text", "Ошибка сервера");
        if (msg.what == MSG_SAVED) {
            // saving is cleared on both failure and success, so the user can try again after a
            // refusal.
            saving = false;
            if (!ok) {
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                return true;
            }
            Toast.makeText(activity, "Сообщение сохранено", Toast.LENGTH_SHORT).show();
            if (finishListener != null)
                finishListener.onFinish();
            return true;
        }
        if (!ok) {
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            return true;
        }
        // A successful load without an item leaves the form unchanged.
        JSONObject item = JsonUtils.getJsonObject(answer, "item", null);
        if (item == null)
            return true;
        // An edit fills the fields with the message's subject, text and importance. An answer
        // instead quotes the author and text under the title in the caption.
        if (actionType == 1) {
            subjectValue.setText(item.optString("subject"));
            messageText.setText(item.optString("text"));
            importantCheckBox.setChecked(item.optBoolean("important"));
        } else {
            caption.setText(getTitle() + " " + item.optString("author_name") + ":\n" + item.optString("text"));
            // The subject gets a single "Re: " prefix: "Plan" becomes "Re: Plan", and "Re: Plan"
            // stays as it is; an empty subject leaves the field unchanged.
            String subject = item.optString("subject");
            if (!StringUtils.isEmpty(subject))
                subjectValue.setText(subject.startsWith("Re: ") ? subject : "Re: " + subject);
        }
        return true;
    }
}
