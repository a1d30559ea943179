package app.adapter;

import android.text.SpannableStringBuilder;

import java.util.ArrayList;

import core.AppLog;
import app.model.Contact;
import model.ChatFactory;
import model.Element;
import org.json.JSONObject;
import util.StringUtils;

/**
 * One message of the chat with a user (MessagesFragment, MessageListAdapter): its key (type = the
 * server part, id = its number), the text with its markup as the server sends it, the time, the
 * direction and state, a forwarded message's original author; and what the adapter caches of it.
 */
public class ChatMessage extends AppLog.ItemRef {
    public static final int STATE_SENT = 0;
    public static final int STATE_SENDING = 1;
    public static final int STATE_FAILED = 2;
    public static final int STATE_BLOCKED = 3;

    /** An attachment listed in the message's files_json block. */
    public static class AttachmentInfo {
        public String fileName;
        public String fileUrl;
        public String infoUrl;
        public int size;
        public String extension;
        public String deleteUrl;
    }

    public String text = "";
    /** Unix seconds. */
    public int sendTime;
    public boolean outgoing;
    /** The account that sent an outgoing message. */
    public int accountId;
    /** The server's id of the message; -1 while it is not on the server. */
    public int serverId = -1;
    public int state = STATE_SENT;
    public boolean forwarded;
    public boolean reply;
    public boolean resent;
    /** The receiver had fetched the message before (the server's "read"). */
    public boolean read = true;
    /** A forwarded message's author and the time it was first sent. */
    public Element originalAuthor;
    public int originalSendDate;

    // set by the fragment for the list
    public boolean firstInSeries;
    public boolean showDateHeader;

    // the adapter's cache of the parsed message
    public SpannableStringBuilder cachedText;
    public SpannableStringBuilder cachedQuote;
    public Element quoteSender;
    public AppLog.ElementId quoteMsgId;
    public int quoteDate = -1;
    public int pendingCount;
    public boolean hasImages;
    public ArrayList<String> imageUrls;
    public ArrayList<AttachmentInfo> attachments;
    public boolean onlyAttachments;
    public int maxWidth = -1;
    public int contentWidth = -1;
    public int lineCount = -1;
    public int lastLineWidth = -1;
    public boolean longText;
    public boolean expanded;
    public boolean keepExpanded;
    /** The width the message was last laid out for; a change means it must be measured again. */
    private int measuredWidth = -1;

    public ChatMessage(int type, int id, int date) {
        super(type, id, date);
        sendTime = date;
    }

    /**
     * A message as the server sends it: {type, id, from, to, text, date, forward_author,
     * forward_date, reply, resent, blocked}; outgoing when it is from the signed-in user.
     */
    public static ChatMessage fromJson(JSONObject json, int currentUserId) {
        ChatMessage m = new ChatMessage(json.optInt("type"), json.optInt("id"), json.optInt("date"));
        m.serverId = m.id;
        m.text = json.optString("text", "");
        int from = json.optInt("from");
        m.outgoing = from == currentUserId;
        m.accountId = m.outgoing ? currentUserId : 0;
        m.read = json.optBoolean("read", true);
        m.reply = json.optBoolean("reply");
        m.resent = json.optBoolean("resent");
        if (json.optBoolean("blocked"))
            m.state = STATE_BLOCKED;
        int author = json.optInt("forward_author", 0);
        if (author > 0) {
            m.forwarded = true;
            Element stored = ChatFactory.getElement(author, 2);
            m.originalAuthor = new Contact(author, stored != null && !StringUtils.isEmpty(stored.name)
                    ? stored.name : json.optString("forward_author_name", ""));
            m.originalSendDate = json.optInt("forward_date");
        }
        return m;
    }

    public void setMaxWidth(int width) {
        if (width != measuredWidth) {
            measuredWidth = width;
            lineCount = -1;
            lastLineWidth = -1;
        }
        maxWidth = width;
    }

    public boolean isSending() {
        return state == STATE_SENDING;
    }

    public boolean isFailed() {
        return state == STATE_FAILED;
    }

    public boolean isBlocked() {
        return state == STATE_BLOCKED;
    }

    public boolean isForwarded() {
        return forwarded;
    }

    public boolean isReply() {
        return reply;
    }

    public boolean isResent() {
        return resent;
    }

    public boolean hasOriginalAuthor() {
        return forwarded && originalAuthor != null;
    }

    /** The time ("HH:mm"), or the day ("d MMMM yyyy") for the date line. */
    public String formatDate(boolean day) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(day ? "d MMMM yyyy" : "HH:mm",
                new java.util.Locale("ru"));
        return f.format(new java.util.Date(sendTime * 1000L));
    }

    /** The drawable spec of the state icon: sending, failed, or sent. */
    public String getStatusIconName() {
        if (isFailed())
            return "@drawable;vmg_status_message_error";
        if (isSending())
            return "@drawable;vmg_status_message_sending";
        return "@drawable;vmg_status_message_sent";
    }

    /** Attachments are shown one a row. */
    public int attachmentRowCount() {
        return attachments == null ? 0 : attachments.size();
    }

    /** Emoticons the parse waited for: the row must be bound again. */
    public boolean needsUpdate() {
        return pendingCount > 0;
    }
}
