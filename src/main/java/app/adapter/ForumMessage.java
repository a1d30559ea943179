package app.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.animation.ViewUtils;
import app.contacts.BaseFragment;
import app.core.Accounts;
import model.ChatFactory;
import model.Element;
import util.StringUtils;

/**
 * One message of a channel as the server sends it (ForumApi.parseMessage): its key (mainId = the
 * channel, subId = its number), author, subject, text, time, flags, quote and attachments; and how
 * it fills a row of ForumMessageAdapter (bindContent).
 */
public class ForumMessage {
    /** The avatar's size and the space after it, in pixels. */
    public static int avatarSize = ViewUtils.dpToPx(40, null);
    public static int avatarSpacing = ViewUtils.dpToPx(6, null);

    /** The message's author. */
    public static class Sender {
        public int id;
        public String name = "";
        /** 1 male, 2 female, 0 unknown. */
        public int gender;
        public String avatarUrl = "";

        /** The author's element: the stored contact, else one made from the message. */
        public Element getAvatarElement() {
            Element e = ChatFactory.getElement(id, 2);
            return e != null ? e : new Element(Element.USER, id, name);
        }
    }

    /** The quoted message's author, time and text. */
    public static class Quote {
        public int num;
        public String authorName = "";
        public long time;
        public String text = "";
    }

    /** The forum's key ("type-id") the message belongs to. */
    public String forumKey;
    public int forumType;
    public int forumId;
    public int topicId;
    public int mainId;
    public int subId;
    public int messageId;
    public long timestamp;
    /** The time shown on the date separator (s). */
    public long dateValue;
    /** A date separator goes above this message (its day differs from the one before). */
    public boolean showDate;
    public int cacheIndex = -1;
    public String imageUrl = "";
    public Sender sender = new Sender();
    public String subject = "";
    public String text = "";
    public boolean important;
    public boolean pinned;
    public boolean edited;
    public boolean deleted;
    public boolean read;
    public Quote quote;
    public ArrayList<String> attachments = new ArrayList<String>();
    public boolean hasImages;
    public boolean hasQuoteImages;

    /** Rows show avatars. */
    public static boolean hasAvatars() {
        return true;
    }

    public boolean isSpecialType() {
        return false;
    }

    public boolean isRepost() {
        return false;
    }

    public boolean isImportant() {
        return important;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isSelf() {
        return sender.id == Accounts.getCurrentUserId();
    }

    public Element getStandardElement() {
        return sender.getAvatarElement();
    }

    public Element getSpecialElement() {
        return getStandardElement();
    }

    public String getImageCaption() {
        return sender.name;
    }

    public String formatGender(String gender) {
        return StringUtils.isEmpty(gender) ? sender.name : sender.name + " (" + gender + ")";
    }

    /** Marks the message read (read true) or not; true when that changed it. */
    public boolean changeState(boolean read) {
        if (this.read == read)
            return false;
        this.read = read;
        return true;
    }

    private static final Pattern URL = Pattern.compile("(https?://|webdavs?://|www\\.)[^\\s<>\"]+");

    /** text with its web addresses (and webdav:// file links) as links that open through opener. */
    static CharSequence linkify(String text, final ForumMessageAdapter.LinkOpener opener) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text == null ? "" : text);
        Matcher m = URL.matcher(sb);
        while (m.find()) {
            final String url = m.group().startsWith("www.") ? "http://" + m.group() : m.group();
            sb.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (opener != null)
                        opener.open(url);
                }
            }, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    private static void show(View view, boolean visible) {
        if (view != null)
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the row: the author and time, the pinned mark, the subject and text (links open
     * through linkOpener), the quote, the attachments (images reported to imageUrlListener), the
     * menu and answer buttons (tagged with this message). The text lines go into textLines.
     */
    public void bindContent(ForumMessageAdapter.MessageViewHolder holder, int width,
                            View.OnClickListener onQuoteClick, View.OnClickListener onFavoriteClick,
                            View.OnClickListener onMenuClick, View.OnClickListener onAnswerClick,
                            HashSet<String> textLines, View.OnClickListener onLinkClick,
                            View.OnLongClickListener onLinkLongClick, MovementMethod movementMethod,
                            ForumMessageAdapter.LinkOpener linkOpener,
                            ForumMessageAdapter.ImageUrlListener imageUrlListener, BaseFragment smileyHelper) {
        if (holder.senderName != null)
            holder.senderName.setText(sender.name + "  " + StringUtils.formatTime(timestamp, true));
        show(holder.pinnedImage, pinned);
        show(holder.favoriteImage, false);
        show(holder.contentLinkImage, false);
        show(holder.specialContentLayout, false);
        show(holder.standardContentLayout, true);
        show(holder.standardClosedMaterialLayout, false);
        show(holder.standardMoreLayout, false);
        show(holder.standardDummyImage, false);

        if (holder.standardTextView != null) {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            if (!StringUtils.isEmpty(subject)) {
                sb.append(subject);
                sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append("\n");
            }
            sb.append(linkify(text, linkOpener));
            holder.standardTextView.setTextWithPostfix(sb, edited ? " (изменено)" : "");
            holder.standardTextView.setMovementMethod(movementMethod != null ? movementMethod : LinkMovementMethod.getInstance());
            holder.standardTextView.setTextColor(important ? Color.rgb(150, 0, 0) : Color.BLACK);
            if (width > 0)
                holder.standardTextView.setMaxWidth(width);
        }
        if (textLines != null && text != null)
            ForumMessageAdapter.addLines(textLines, text);

        boolean hasQuote = quote != null;
        show(holder.quoteView, hasQuote);
        if (hasQuote) {
            if (holder.quoteSenderName != null)
                holder.quoteSenderName.setText(quote.authorName);
            if (holder.quoteTimeValue != null)
                holder.quoteTimeValue.setText(StringUtils.formatTime(quote.time, true));
            if (holder.quoteTextValue != null)
                holder.quoteTextValue.setText(quote.text);
            if (holder.quoteView != null) {
                holder.quoteView.setTag(this);
                holder.quoteView.setOnClickListener(onQuoteClick);
            }
        }
        show(holder.quoteAttachments, false);
        show(holder.quoteFiles, false);

        ArrayList<String> images = new ArrayList<String>();
        if (holder.standardAttachmentsLayout != null) {
            holder.standardAttachmentsLayout.removeAllViews();
            for (String url : attachments) {
                TextView link = new TextView(holder.standardAttachmentsLayout.getContext());
                String name = url.substring(url.lastIndexOf('/') + 1);
                link.setText(linkify(name, null));
                link.setTextColor(Color.BLUE);
                link.setPadding(0, 0, avatarSpacing, 0);
                final String target = url;
                final ForumMessageAdapter.LinkOpener opener = linkOpener;
                link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (opener != null)
                            opener.open(target);
                    }
                });
                holder.standardAttachmentsLayout.addView(link);
                String lower = url.toLowerCase();
                if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif"))
                    images.add(url);
            }
            show(holder.standardAttachmentsLayout, !attachments.isEmpty());
        }
        show(holder.standardFilesLayout, false);
        if (imageUrlListener != null)
            imageUrlListener.onImageUrls(mainId, subId, images);

        if (holder.menuButton != null) {
            holder.menuButton.setTag(this);
            holder.menuButton.setOnClickListener(onMenuClick);
        }
        show(holder.menuImage, false);
        show(holder.dummyMenu, false);
        show(holder.answerView, onAnswerClick != null);
        if (holder.answerView != null) {
            holder.answerView.setTag(this);
            holder.answerView.setOnClickListener(onAnswerClick);
        }
        if (holder.answerTextValue != null)
            holder.answerTextValue.setText("Ответить");
    }
}
