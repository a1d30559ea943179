package app.animation;

import android.graphics.PorterDuff;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import core.Codes;
import events.Events;
import ru.talvovan.app_288000025840.BaseActivity;
import util.StringUtils;

/**
 * An object's attention flag (1 simple, 2 important, 3 "не забыть") with its comment, kept in the
 * store Events.find(Codes.codeFor(3, subtype)) as "code;comment" under the object's id. The
 * views (comment, the three kinds and their images) are optional: without them the controller only
 * holds and stores the state.
 */
public class AttentionOnController {
    private final BaseActivity activity;
    private EditText comment;
    private RadioButton[] radios;
    private int subtype;
    private int objectId;
    private int code;
    private String text = "";

    public AttentionOnController(BaseActivity activity) {
        this.activity = activity;
    }

    public void init(EditText comment, RadioButton simple, RadioButton important, RadioButton doNotForget,
                     ImageView simpleImage, ImageView importantImage, ImageView doNotForgetImage) {
        this.comment = comment;
        radios = simple == null || important == null || doNotForget == null ? null
                : new RadioButton[]{simple, important, doNotForget};
    }

    /** Takes the object's flag (code 0: none) and shows it; store also writes it (message 66 with the subtype). */
    public void setState(int subtype, int objectId, int code, String text, boolean store) {
        this.subtype = subtype;
        this.objectId = objectId;
        this.code = code >= 1 && code <= 3 ? code : 0;
        this.text = text == null ? "" : text;
        if (radios != null)
            for (int i = 0; i < radios.length; i++)
                radios[i].setChecked(i + 1 == this.code);
        if (comment != null)
            comment.setText(this.text);
        if (store) {
            Events.Event event = Events.find(Codes.codeFor(3, subtype));
            if (this.code > 0)
                event.setProperty(String.valueOf(objectId), this.code + ";" + StringUtils.escape(this.text));
            else
                event.removeProperty(String.valueOf(objectId));
            DelayedRunner.sendMessage(66, subtype, 0, null);
        }
    }

    /** Stores the flag shown (the checked kind and the comment when there are views; a simple flag else). */
    public void set() {
        int chosen = code > 0 ? code : 1;
        if (radios != null)
            for (int i = 0; i < radios.length; i++)
                if (radios[i].isChecked())
                    chosen = i + 1;
        setState(subtype, objectId, chosen, comment != null ? comment.getText().toString().trim() : text, true);
    }

    /** Removes the object's flag. */
    public void remove() {
        setState(subtype, objectId, 0, "", true);
    }

    /** Tints the flag's image with color, at alpha strength (0..1). */
    public void applyColor(ImageView image, int color, float strength) {
        if (image == null)
            return;
        image.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        image.setAlpha(strength);
    }

    /** The colour of a flag kind: green simple, red important, amber "не забыть"; grey otherwise. */
    public static int colorFor(int code) {
        switch (code) {
            case 1: return 0xFF43A047;
            case 2: return 0xFFE53935;
            case 3: return 0xFFFFA000;
            default: return 0xFF9E9E9E;
        }
    }
}
