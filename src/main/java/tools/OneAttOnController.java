package tools;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import app.animation.DelayedRunner;
import core.Codes;
import events.Events;
import ru.talvovan.app_288000025840.BaseActivity;
import util.StringUtils;

/**
 * One object's attention mark on its screen: simple (1), important (2) or "не забыть" (3) with a
 * comment. The mark is kept in the Events store of its subtype: property objectId =
 * "code;escaped comment"; none when no kind is chosen.
 */
public class OneAttOnController {
    public static final int SIMPLE = 1;
    public static final int IMPORTANT = 2;
    public static final int DO_NOT_FORGET = 3;

    private final BaseActivity activity;
    private EditText comment;
    private RadioButton[] radios;
    private int subtype;
    private int objectId;
    private int code;
    private String name = "";

    public OneAttOnController(BaseActivity activity) {
        this.activity = activity;
    }

    /** The radios are exclusive; an image chooses the radio beside it. */
    public void bindViews(EditText comment, RadioButton simple, RadioButton important, RadioButton doNotForget,
                          ImageView simpleImage, ImageView importantImage, ImageView doNotForgetImage) {
        this.comment = comment;
        radios = new RadioButton[]{simple, important, doNotForget};
        ImageView[] images = {simpleImage, importantImage, doNotForgetImage};
        for (int i = 0; i < radios.length; i++) {
            final int chosen = i + 1;
            View.OnClickListener choose = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    check(chosen);
                }
            };
            radios[i].setOnClickListener(choose);
            images[i].setOnClickListener(choose);
        }
    }

    private void check(int chosen) {
        for (int i = 0; i < radios.length; i++)
            radios[i].setChecked(i + 1 == chosen);
    }

    /** Takes the object's mark (code 0 = none) and shows it; store also writes it to the store. */
    public void saveAttachment(int subtype, int objectId, int code, String name, boolean store) {
        this.subtype = subtype;
        this.objectId = objectId;
        this.code = code >= SIMPLE && code <= DO_NOT_FORGET ? code : 0;
        this.name = name == null ? "" : name;
        check(this.code);
        comment.setText(this.name);
        if (store) {
            Events.Event event = Events.find(Codes.codeFor(3, subtype));
            if (this.code > 0)
                event.setProperty(String.valueOf(objectId), this.code + ";" + StringUtils.escape(this.name));
            else
                event.removeProperty(String.valueOf(objectId));
            DelayedRunner.sendMessage(66, subtype, 0, null);
        }
    }

    /** Set: the chosen kind and the comment are stored. */
    public void confirm() {
        int chosen = 0;
        for (int i = 0; i < radios.length; i++) {
            if (radios[i].isChecked())
                chosen = i + 1;
        }
        saveAttachment(subtype, objectId, chosen, comment.getText().toString().trim(), true);
    }

    /** Cancel: the views go back to the stored mark; nothing is stored. */
    public void cancel() {
        check(code);
        comment.setText(name);
    }
}
