package app.adapter;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.animation.ReminderHelper;
import app.animation.ResourceUtils;
import model.Element;

/**
 * One row of MarkListAdapter: a mark on a message (its text, flag, reminder and the element it
 * belongs to), a folder of marks, or the "Ещё" row that loads more (visible).
 */
public class MarkItem {
    public int incrementId = -1;
    public int serId = -1;
    public int numId = -1;
    /** The element the mark belongs to (type and id). */
    public int elementType = -1;
    public int elementId = -1;
    /** The marked message: its chat and its number (the favourites' key). */
    public int ownerId = -1;
    public int itemId = -1;
    public int flag = 0;
    public int folderId = -1;
    /** The reminder's time (unix seconds, 0 none) and its repetition ("" none). */
    public long reminder = 0;
    /** 1: the reminder went off and is not seen yet. */
    public int notify = 0;
    public String periodicReminder = "";
    public int dateModify = 0;
    public String text = "";
    public Element element;

    /** The "Ещё" row. */
    public boolean visible = false;
    public boolean isFolder = false;
    /** A folder that leads up (the way back), drawn inverted. */
    public boolean isInverted = false;

    public MarkItem() {
    }

    /** The "Ещё" row, which loads more marks. */
    public static MarkItem more() {
        MarkItem item = new MarkItem();
        item.visible = true;
        return item;
    }

    /** A folder row; up leads back to the enclosing folder. */
    public static MarkItem folder(int folderId, String name, boolean up) {
        MarkItem item = new MarkItem();
        item.isFolder = true;
        item.isInverted = up;
        item.folderId = folderId;
        item.text = name == null ? "" : name;
        return item;
    }

    /** The row's background: white for marks and the "Ещё" row, blue for the way up. */
    public int getColor() {
        if (isInverted)
            return Color.parseColor("#4653C8");
        if (isFolder)
            return Color.parseColor("#F3F4F7");
        return Color.parseColor("#FFFFFF");
    }

    /** -1 without a reminder, 0 with one still to come, 1 once it is due. */
    public int getAlarmCount() {
        if (reminder <= 0)
            return -1;
        return (notify != 0 || reminder * 1000L <= System.currentTimeMillis()) ? 1 : 0;
    }

    /** The icon of a row without an element's icon: the folder, else a plain tile. */
    public Drawable createDefaultIcon() {
        Drawable d = ResourceUtils.getDrawable(isFolder
                ? (isInverted ? "vmg_mark_folder_up_new" : "vmg_mark_folder_new")
                : "vmg_main_menu_item_marks_group");
        if (d != null)
            return d;
        GradientDrawable plain = new GradientDrawable();
        plain.setColor(Color.parseColor("#C5CAE9"));
        return plain;
    }

    public static String formatTime(long seconds) {
        if (seconds <= 0)
            return "";
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(seconds * 1000L));
    }

    /** When the mark was changed last. */
    public String getDateText() {
        return formatTime(dateModify);
    }

    /** The mark's first line, cut to what fits in about 40 characters of the given size. */
    public CharSequence getEllipsizedText(float size, float textSize, Paint paint) {
        String line = text == null ? "" : text.trim();
        int nl = line.indexOf('\n');
        if (nl >= 0)
            line = line.substring(0, nl);
        if (paint != null && size > 0) {
            float width = paint.measureText("m") * 40 * (textSize > 0 ? size / textSize : 1f);
            int fits = paint.breakText(line, true, width, null);
            if (fits < line.length())
                return line.substring(0, Math.max(fits - 1, 0)) + "…";
        }
        return line;
    }

    /** The element's name the mark belongs to. */
    public String getElementText() {
        return MarkListAdapter.textOf(element);
    }

    public String getReminderText() {
        if (reminder <= 0)
            return "";
        String text = formatTime(reminder);
        return periodicReminder != null && periodicReminder.length() > 0 ? text + " (" + ReminderHelper.repeatName(periodicReminder) + ")" : text;
    }

    public boolean matches(String search) {
        return search == null || search.length() == 0
                || (text != null && text.toLowerCase(Locale.getDefault()).contains(search.toLowerCase(Locale.getDefault())));
    }
}
