package app.element;

/** The note flags' and reminder states' names and icons ("@drawable;name"). */
public class ResourceText {
    private static final String[] FLAG_NAMES = {"Без флага", "Красный", "Жёлтый", "Зелёный", "Синий"};

    public static String getFlagName(int flag) {
        return flag >= 0 && flag < FLAG_NAMES.length ? FLAG_NAMES[flag] : FLAG_NAMES[0];
    }

    /** The flag's icon; the first flag (none) has an empty square. */
    public static String getFlagIcon(int flag, boolean large) {
        if (flag <= 0 || flag >= FLAG_NAMES.length)
            return large ? "@drawable;vmg_empty_scale=1.5f" : "@drawable;vmg_empty";
        return "@drawable;note_flag_" + flag;
    }

    /** The clock when a reminder is set, else an empty square. */
    public static String getReminderIcon(boolean set, boolean small) {
        return set ? "@drawable;vmg_alarm" : "@drawable;vmg_empty";
    }
}
