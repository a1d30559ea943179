package app.element;

import android.os.Handler;
import android.os.Message;

import ru.talvovan.app_288000025840.utils.Alarmer;

/** The receiver of the note screen's signals: 400 = a note or its reminder changed, the alarms are set again. */
public class NoteChangeReceiver {
    public static final Handler.Callback receiver = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what != 400)
                return false;
            Alarmer.scheduleAll();
            Alarmer.scheduleNotes();
            return true;
        }
    };
}
