package ru.talvovan.app_288000025840.utils;

import android.graphics.Color;

import java.util.HashMap;

/**
 * The data of a confirmation shown by DialogActivity.showDialog: a title, a message and buttons by
 * id. The positive id gets "Да", the negative one "Нет" ("Позже" for -6) unless set otherwise.
 */
public class ConfirmDialog {
    public interface ConfirmListener {
        void onResult(ConfirmDialog dialog, int button);
    }

    public final String title;
    public final String message;
    private final HashMap<Integer, String> buttons = new HashMap<Integer, String>();
    private boolean remember = false;
    private String prefsSection;
    private String prefsKey;

    public ConfirmDialog(String title, String message, int positiveId, int negativeId) {
        this.title = title;
        this.message = message;
        buttons.put(positiveId, "Да");
        buttons.put(negativeId, negativeId == -6 ? "Позже" : "Нет");
    }

    public void setButton(int id, String text) {
        buttons.put(id, text);
    }

    /** Shows the "do not show again" box, which stores its answer in prefsSection / prefsKey. */
    public void setRemember(boolean remember) {
        this.remember = remember;
    }

    public void setPrefsSection(String section) {
        this.prefsSection = section;
    }

    public void setPrefsKey(String key) {
        this.prefsKey = key;
    }

    public HashMap<Integer, String> getButtons() {
        return buttons;
    }

    /** Positive ids are green, the others red. */
    public static int getButtonColor(int id) {
        return id > 0 ? Color.parseColor("#3C9A3C") : Color.parseColor("#C0392B");
    }

    public boolean isDoNotShowAgain() {
        return remember;
    }

    public String getPrefKey() {
        return prefsKey;
    }

    public String getPrefName() {
        return prefsSection;
    }
}
