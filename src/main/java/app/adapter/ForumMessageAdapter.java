/*
 * Binds a list of forum messages to recycled row views for a ListView. getView inflates or reuses
 * a row and caches its child views in a MessageViewHolder kept as the row's tag. It then sets the
 * avatar and reposter images, the date strip, a nine-patch bubble chosen by search highlight and
 * importance, and a minimum row height, and hands the rest of the content to the message's
 * bindContent with a computed text width. Static maps cache nine-patch paddings per resource for
 * every instance, while lazily created callbacks record per-element image URL tags and open links.
 * Text from bound rows accumulates in textLines, and a pending click listener fires once after the
 * next notifyDataSetChanged.
 */
package app.adapter;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.animation.BackgroundUtils;
import app.animation.LinkClickHandler;
import app.animation.Logger;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;

import model.Element;

import core.AppLog;
import core.AppLog.ElementId;
import core.AppLog.ElementId.MessageKeySet;

import app.contacts.BaseFragment;

import app.element.AppStrings;

import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;
import ru.talvovan.app_288000025840.utils.FixedLineNumberLayout;
import ru.talvovan.app_288000025840.utils.FlowLayout;
import ru.talvovan.app_288000025840.utils.TextViewWithPostfix;

import util.StringUtils;

/**
 * Each instance holds its own message list reference, listeners and caches; only reservedWidth,
 * verticalPadding and the two padding maps are static and shared by every instance.
 */
public class ForumMessageAdapter extends BaseLayoutAdapter {

    /**
     * Computed once at class load as 25dp minus the ForumMessage avatar size and spacing. getView
     * subtracts it from availableWidth before any avatar or padding is taken off, so a negative
     * value widens the text area instead.
     */
    private static int reservedWidth =
            ViewUtils.dpToPx(25.0f, null) - ForumMessage.avatarSize - ForumMessage.avatarSpacing;
    /**
     * Twice 5dp in pixels, added to the summed image heights when getView sets the row's minimum
     * height.
     */
    public static int verticalPadding = ViewUtils.dpToPx(5.0f, null) * 2;

    /**
     * Horizontal nine-patch padding per background resource.
     */
    public static HashMap<Integer, Integer> paddingByDrawable = new HashMap<>();

    /**
     * Half of the left nine-patch padding per background resource, used as a negative left margin.
     */
    public static HashMap<Integer, Integer> halfPaddingByDrawable = new HashMap<>();

    private int lastPosition = -1;
    public ListView listView = null;
    /**
     * Read by every getView call to derive the content width, so it has to be assigned before rows
     * are bound for the widths passed to bindContent to be meaningful.
     */
    public int availableWidth = 0;

    private final BaseActivity activity;

    private View.OnClickListener onProfileClick;
    private View.OnClickListener onQuoteClick;
    private View.OnClickListener onFavoriteClick;
    private View.OnClickListener onMenuClick;
    private View.OnClickListener onTitleClick;
    private View.OnClickListener onImageClick;
    private View.OnClickListener onAnswerClick;
    private View.OnLongClickListener onItemLongClick;

    /**
     * Held by reference, not copied; getCount and getItem read it directly, so changes to the
     * caller's list are seen on the next call.
     */
    private ArrayList<ForumMessage> messages;

    /**
     * Lines gathered from bound rows through addLines; being a set, a line repeated across
     * messages is kept once, and joinLines turns it back into CRLF-separated text.
     */
    public HashSet<String> textLines = new HashSet<>();

    /**
     * Pairs of ids tested by isHighlighted, which dereferences it without a null check, so it must
     * not be null.
     */
    private MessageKeySet filterSet;

    /**
     * Looked up by hasImages with an ElementId key; a key counts only when its set is non-empty.
     */
    private HashMap<ElementId, MessageKeySet> highlightMap;

    private StateListener stateListener;

    private View.OnClickListener onLinkClick;
    private View.OnLongClickListener onLinkLongClick;
    private MovementMethod linkMovementMethod;

    private BaseFragment smileyHelper;

    private LayoutInflater inflater;

    /**
     * Measured height of the quote icon, -1 until measured.
     */
    private int cachedImageHeight = -1;

    /**
     * Image URL tags per element, filled by the image URL listener.
     */
    private HashMap<ElementId, String> imageUrlsByKey = new HashMap<>();

    /**
     * Receives the message's importance flag from updateItemState, and only when changeState
     * reports that the state changed.
     */
    public interface StateListener {
        void onStateChanged(boolean important);
    }

    /**
     * Adds each line of value that is not blank after trimming, in order, stopping at the first
     * blank line; the loop exits only through the break, so with lines "a", "b", "", "c" the set
     * gains "a" and "b" only. Null arguments or an all-whitespace value add nothing.
     */
    public static void addLines(HashSet<String> hash, String value) {
        if (hash == null || value == null)
            return;

        if (value.trim().length() > 0) {
            for (StringUtils.SplitIterator i = new StringUtils.SplitIterator(value);;) {
                String line = i.next();

                // A kept line is added untrimmed, so " a" and "a" become two distinct entries.
                if (line.trim().length() > 0) {
                    hash.add(line);

                    continue;
                }

                break;
            }
        }
    }

    /**
     * Does nothing when no listener was passed to the constructor.
     */
    private void notifyStateChanged(boolean important) {
        if (stateListener != null) {
            stateListener.onStateChanged(important);
        }
    }

    /**
     * Returns true only when highlightMap holds a non-empty key set for the pair; a null or empty
     * map returns false before any ElementId is built.
     */
    private boolean hasImages(int ownerId, int elementId) {
        if (highlightMap == null || highlightMap.size() == 0) {
            return false;
        }

        // ElementId serves as a map key here, so the lookup relies on its equality comparing the
        // two ids.
        MessageKeySet set = highlightMap.get(new ElementId(ownerId, elementId));

        return set != null && set.size() != 0;
    }

    /**
     * Appends every entry followed by CRLF, in the set's iteration order, which for a HashSet is
     * not insertion order. A null or empty set yields an empty string; {"a","b"} yields
     * "a\r\nb\r\n" or "b\r\na\r\n".
     */
    public static String joinLines(HashSet<String> hash) {
        StringBuilder s = new StringBuilder();

        if (hash != null && hash.size() > 0) {
            for (Iterator<String> i = hash.iterator(); i.hasNext();) {
                String line = i.next();

                s.append(String.format("%s\r\n", line));
            }
        }

        return s.toString();
    }

    /**
     * Stores every callback and collaborator as given; any listener may be null, and getView then
     * skips or passes null for the matching setup. The row layout id goes to the base class, and
     * the inflater is obtained once from the activity for all rows.
     */
    public ForumMessageAdapter(
            BaseActivity activity,
            ArrayList<ForumMessage> forumMessages,
            View.OnClickListener onProfileClick,
            View.OnClickListener onQuoteClick,
            View.OnClickListener onFavoriteClick,
            View.OnClickListener onMenuClick,
            View.OnClickListener onTitleClick,
            View.OnClickListener onImageClick,
            View.OnClickListener onAnswerClick,
            View.OnLongClickListener onItemLongClick,
            MessageKeySet filterSet,
            HashMap<ElementId, MessageKeySet> highlightMap,
            StateListener stateListener,
            View.OnClickListener onLinkClick,
            View.OnLongClickListener onLinkLongClick,
            MovementMethod linkMovementMethod,
            BaseFragment smileyHelper
    ) {
        super(activity, R.layout.one_forum_msg_layout);

        this.activity = activity;
        this.onProfileClick = onProfileClick;
        this.onQuoteClick = onQuoteClick;
        this.onFavoriteClick = onFavoriteClick;
        this.onMenuClick = onMenuClick;
        this.onTitleClick = onTitleClick;
        this.onImageClick = onImageClick;
        this.onAnswerClick = onAnswerClick;
        this.onItemLongClick = onItemLongClick;
        // textLines is already a fresh set at this point; clearing it guarantees the adapter
        // starts with no collected lines.
        textLines.clear();
        messages = forumMessages;
        this.filterSet = filterSet;
        this.highlightMap = highlightMap;
        this.stateListener = stateListener;
        this.onLinkClick = onLinkClick;
        this.onLinkLongClick = onLinkLongClick;
        this.linkMovementMethod = linkMovementMethod;
        this.smileyHelper = smileyHelper;
        inflater = BaseActivity.getInflater(activity);
    }

    /**
     * Counts logBind calls since the last logReset; isBinding reports whether it is above zero.
     */
    private int bindCount = 0;

    /**
     * Increments before logging, so the first call after a reset logs 1; a null posInfo is logged
     * as "(null)".
     */
    public void logBind(String posInfo) {
        ++bindCount;

        AppLog.log("fadapter", String.format("bu->%d > %s",
                bindCount,
                StringUtils.orDefault(posInfo, "(null)")
        ));
    }

    /**
     * Sets the counter to zero, so isBinding returns false until the next logBind.
     */
    public void logReset(String posInfo) {
        bindCount = 0;

        AppLog.log("fadapter", String.format("du->0 > %s",
                StringUtils.orDefault(posInfo, "(null)")
        ));
    }

    /**
     * Holds the row's child views, looked up once in getView so that recycled rows skip
     * findViewById; the holder is stored as the row view's tag. A field is null when the layout
     * has no view with that id, and getView checks each field it touches itself before using it.
     */
    public static final class MessageViewHolder {
        ImageView userImage;
        RelativeLayout reposterLayout;
        ImageView reposterImage;
        ImageView repostIconImage;
        LinearLayout dateLayout;
        LinearLayout mainLayout;
        /**
         * Public, unlike the other fields, so code outside this package can reach the bubble
         * layout through the holder.
         */
        public LinearLayout actualLayout;
        LinearLayout lastLineLayout;
        ImageView quoteImage;
        TextView dateText;
        LinearLayout contentTotalView;
        LinearLayout contentTopLine;
        TextView senderName;
        ImageView contentLinkImage;
        ImageView pinnedImage;
        ImageView favoriteImage;
        ImageView menuImage;
        ImageView dummyMenu;
        ImageButton menuButton;
        LinearLayout quoteView;
        ImageView quoteLineImage;
        LinearLayout quoteContent;
        LinearLayout quoteContentTopLine;
        TextView quoteSenderName;
        TextView quoteTimeValue;
        TextView quoteTextValue;

        FlowLayout quoteAttachments;
        FixedLineNumberLayout quoteFiles;

        LinearLayout standardContentLayout;
        TextViewWithPostfix standardTextView;
        LinearLayout standardClosedMaterialLayout;
        TextView standardClosedMaterialText;
        TextView standardClosedMaterialLink;
        ImageView standardDummyImage;
        LinearLayout standardMoreLayout;
        ImageView standardMoreImage;
        FlowLayout standardAttachmentsLayout;
        FixedLineNumberLayout standardFilesLayout;

        LinearLayout specialContentLayout;
        ImageView specialTypeDateIcon;
        LinearLayout specialTypeDateLayout;
        TextView specialTypeText;
        TextView specialDateText;
        ImageView specialTitleImage;
        TextView specialTitleText;
        TextViewWithPostfix specialTextView;
        LinearLayout specialClosedMaterialLayout;
        TextView specialClosedMaterialText;
        TextView specialClosedMaterialLink;
        ImageView specialDummyImage;
        RelativeLayout specialMoreLayout;
        ImageView specialMoreImage;
        LinearLayout specialCommentLayout;
        TextView specialCommentText;

        LinearLayout answerView;
        ImageView answerLineImage;
        LinearLayout answerContent;
        TextView answerTextValue;
    }

    /**
     * Returns the tag string the image URL listener stored for this id, or null when the id is
     * null, nothing was recorded for it, or the last report for it had no URLs.
     */
    public String getImageTags(ElementId elementId) {
        if (elementId == null) {
            return null;
        }

        return imageUrlsByKey.get(elementId);
    }

    /**
     * Implemented by the lazily created listener in getView, which is handed to bindContent;
     * negative ids are ignored and a null or empty URL list removes the stored entry.
     */
    public interface ImageUrlListener {
        void onImageUrls(int mainId, int subId, ArrayList<String> urls);
    }

    /**
     * True when the message's mainId/subId pair is in filterSet; a null message or an empty filter
     * gives false. getView uses it to pick the search-highlight bubble.
     */
    public boolean isHighlighted(ForumMessage message) {
        if (message == null) {
            return false;
        }

        if (filterSet.size() == 0) {
            return false;
        }

        return filterSet.contains(message.mainId, message.subId);
    }

    @Override public int getCount() {
        return messages.size();
    }

    /**
     * Out-of-range positions log a warning and return null instead of throwing, and getView treats
     * null as nothing to bind.
     */
    @Override public Object getItem(int position) {
        if (position >= 0 && position < messages.size()) {
            return messages.get(position);
        }

        Logger.warn("OFMA", String.format("getItem !!! pos=%d size=%d", position, messages.size()));

        return null;
    }

    /**
     * Returning false tells the ListView to ask isEnabled for each position instead of treating
     * every row as enabled.
     */
    @Override public boolean areAllItemsEnabled () {
       return false;
    }

    /**
     * Order matters: the holder must exist before binding, the avatar and reposter steps reduce aw
     * and add to h, the bubble's padding then turns aw into the width w passed to bindContent, and
     * the minimum height is set last from the accumulated h.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
        ForumMessage message = (ForumMessage) getItem(position);

        // With no message the row is returned untouched, which is null when no recycled view was
        // offered; the warning is logged only for an out-of-range position.
        if (message == null) {
            if (position < 0 || position >= messages.size()) {
                Logger.warn("OFMA", String.format("getItem=null !!! pos=%d size=%d", position, messages.size()));
            }

            return convertView;
        }

        MessageViewHolder holder;
        View view;

        // First use of a row: inflate without attaching to parent, since the ListView adds the
        // returned view itself, then look up every child once.
        if (convertView == null) {
            view = inflater.inflate(
                    R.layout.one_forum_msg_layout,
                    parent,
                    false
            );

            holder = new MessageViewHolder();

            holder.userImage = (ImageView) view.findViewById(R.id.oneForumMsgUserImage);
            holder.reposterLayout = (RelativeLayout) view.findViewById(R.id.oneForumMsgReposterLayout);
            holder.reposterImage = (ImageView) view.findViewById(R.id.oneForumMsgReposterImage);
            holder.repostIconImage = (ImageView) view.findViewById(R.id.oneForumMsgRepostIconImage);
            holder.dateLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgDateLayout);
            holder.mainLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgMainLayout);
            holder.actualLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgActualLayout);
            holder.lastLineLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgLastLineLayout);
            holder.quoteImage = (ImageView) view.findViewById(R.id.oneForumMsgQuoteImg);
            holder.dateText = (TextView) view.findViewById(R.id.oneForumMsgDate);

            holder.contentTotalView = (LinearLayout) view.findViewById(R.id.oneForumMsgContentTotalView);
            holder.contentTopLine = (LinearLayout) view.findViewById(R.id.oneForumMsgContentTopLine);
            holder.senderName = (TextView) view.findViewById(R.id.oneForumMsgContentSenderName);
            holder.contentLinkImage = (ImageView) view.findViewById(R.id.oneForumMsgContentImgTalvovanLink);
            holder.pinnedImage = (ImageView) view.findViewById(R.id.oneForumMsgContentImgPinned);
            holder.favoriteImage = (ImageView) view.findViewById(R.id.oneForumMsgContentImgFavorite);
            holder.menuImage = (ImageView) view.findViewById(R.id.oneForumMsgContentMenuImg);
            holder.dummyMenu = (ImageView) view.findViewById(R.id.oneForumMsgDummyMenu);
            holder.menuButton = (ImageButton) view.findViewById(R.id.oneForumMsgContentMenuBtn);
            holder.quoteView = (LinearLayout) view.findViewById(R.id.oneForumMsgContentQuoteView);
            holder.quoteLineImage = (ImageView) view.findViewById(R.id.oneForumMsgContentQuoteLineImg);
            holder.quoteContent = (LinearLayout) view.findViewById(R.id.oneForumMsgContentQuoteContent);
            holder.quoteContentTopLine = (LinearLayout) view.findViewById(R.id.oneForumMsgContentQuoteContentTopLine);
            holder.quoteSenderName = (TextView) view.findViewById(R.id.oneForumMsgContentQuoteSenderName);
            holder.quoteTimeValue = (TextView) view.findViewById(R.id.oneForumMsgContentQuoteTimeValue);
            holder.quoteTextValue = (TextView) view.findViewById(R.id.oneForumMsgContentQuoteTextValue);
            holder.quoteAttachments = (FlowLayout) view.findViewById(R.id.oneForumMsgContentQuoteAttachments);
            holder.quoteFiles = (FixedLineNumberLayout) view.findViewById(R.id.oneForumMsgContentQuoteFiles);

            holder.standardContentLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgStandardContentLayout);
            holder.standardTextView = (TextViewWithPostfix) view.findViewById(R.id.oneForumMsgStandardContentTextView);
            holder.standardClosedMaterialLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgStandardContentClosedMaterialLay);
            holder.standardClosedMaterialText = (TextView) view.findViewById(R.id.oneForumMsgStandardContentClosedMaterialText);
            holder.standardClosedMaterialLink = (TextView) view.findViewById(R.id.oneForumMsgStandardContentClosedMaterialLink);
            holder.standardDummyImage = (ImageView) view.findViewById(R.id.oneForumMsgStandardContentDummyImgView);
            holder.standardMoreLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgStandardContentMoreLay);
            holder.standardMoreImage = (ImageView) view.findViewById(R.id.oneForumMsgStandardContentMsgMoreImg);
            holder.standardAttachmentsLayout = (FlowLayout) view.findViewById(R.id.oneForumMsgStandardContentAttachmentsLayout);
            holder.standardFilesLayout = (FixedLineNumberLayout) view.findViewById(R.id.oneForumMsgStandardContentFilesLayout);

            holder.specialContentLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgSpecialContentLayout);
            holder.specialTypeDateLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgSpecialContentTypeDateLayout);
            holder.specialTypeDateIcon = (ImageView) view.findViewById(R.id.oneForumMsgSpecialContentTypeDateIcon);
            holder.specialTypeText = (TextView) view.findViewById(R.id.oneForumMsgSpecialContentTypeText);
            holder.specialDateText = (TextView) view.findViewById(R.id.oneForumMsgSpecialContentDateText);
            holder.specialTitleImage = (ImageView) view.findViewById(R.id.oneForumMsgSpecialContentTitleImage);
            holder.specialTitleText = (TextView) view.findViewById(R.id.oneForumMsgSpecialContentTitleText);
            holder.specialTextView = (TextViewWithPostfix) view.findViewById(R.id.oneForumMsgSpecialContentTextView);
            holder.specialClosedMaterialLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialLay);
            holder.specialClosedMaterialText = (TextView) view.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialText);
            holder.specialClosedMaterialLink = (TextView) view.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialLink);
            holder.specialDummyImage = (ImageView) view.findViewById(R.id.oneForumMsgSpecialContentDummyImgView);
            holder.specialMoreLayout = (RelativeLayout) view.findViewById(R.id.oneForumMsgSpecialContentMoreLay);
            holder.specialMoreImage = (ImageView) view.findViewById(R.id.oneForumMsgSpecialContentMsgMoreImg);
            holder.specialCommentLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgSpecialContentCommentLay);
            holder.specialCommentText = (TextView) view.findViewById(R.id.oneForumMsgSpecialContentCommentText);

            holder.answerView = (LinearLayout) view.findViewById(R.id.oneForumMsgContentAnswerView);
            holder.answerLineImage = (ImageView) view.findViewById(R.id.oneForumMsgContentAnswerLineImg);
            holder.answerContent = (LinearLayout) view.findViewById(R.id.oneForumMsgContentAnswerContent);
            holder.answerTextValue = (TextView) view.findViewById(R.id.oneForumMsgContentAnswerTextValue);

            // Storing the holder as the tag is what lets the reuse branch recover it with getTag.
            view.setTag(holder);
        } else {
            // A recycled row must have been built by this adapter, since its tag is cast straight
            // to MessageViewHolder.
            holder = (MessageViewHolder) convertView.getTag();
            view = convertView;
        }

        // aw starts as availableWidth minus reservedWidth and later shrinks by the avatar width
        // and the bubble padding; h sums the heights of the images shown beside the text.
        int aw = availableWidth - reservedWidth;
        // The forum/topic pair is checked for the message itself and the main/sub pair for its
        // quote, both against highlightMap; the results are stored on the message before
        // bindContent runs.
        boolean hasImages = hasImages(message.forumId, message.topicId);
        boolean hasQuoteImages = hasImages(message.mainId, message.subId);

        message.hasImages = hasImages;
        message.hasQuoteImages = hasQuoteImages;

        int h = 0;

        // Without avatars the user image and reposter views are hidden and nothing is taken from
        // aw or added to h; the reposter views are hidden only when all three exist.
        if (ForumMessage.hasAvatars() == false) {
            if (holder.userImage != null) {
                holder.userImage.setVisibility(View.GONE);
            }

            if (holder.reposterLayout != null && holder.reposterImage != null && holder.repostIconImage != null) {

                holder.reposterLayout.setVisibility(View.GONE);
                holder.reposterImage.setVisibility(View.GONE);
                holder.repostIconImage.setVisibility(View.GONE);
            }
        } else {
            Element element;

            // Special and standard messages take their element from different getters; both
            // branches then load the avatar the same way.
            if (message.isSpecialType()) {
                element = message.getSpecialElement();

                Drawable drawable;

                // A negative cacheIndex or a missing element skips loading and uses the element's
                // placeholder; otherwise the image is requested by the message's imageUrl, keyed
                // by the element's forum and topic ids, and a null result leaves the drawable
                // null.
                if (message.cacheIndex < 0 || element == null) {
                    AppLog.logElement(element);

                    drawable = Element.getPlaceholder(element);
                } else {
                    String alt = message.getImageCaption();

                    Element.ImageResult cache = Element.loadImage(
                            message.imageUrl,
                            true,
                            true,
                            null,
                            message.imageUrl,
                            alt,
                            new ElementId(element.getForumId(), element.getTopicId())
                    );

                    drawable = (cache != null) ? cache.drawable : null;
                }

                // The avatar width and height are counted whenever the user image view exists,
                // even when the drawable ended up null.
                if (holder.userImage != null) {
                    Drawable empty = ResourceUtils.getDrawable("empty_source");

                    holder.userImage.setTag(element);

                    // A null element replaces whatever placeholder was chosen with the
                    // empty_source drawable.
                    if (element == null) {
                        drawable = empty;
                    }

                    aw -= ResourceUtils.getAvatarSize().width;
                    h += ResourceUtils.getAvatarSize().height;

                    holder.userImage.setImageDrawable(drawable);

                    // With a null onImageClick the call is skipped, so any listener from a
                    // recycled row stays in place.
                    if (onImageClick != null) {
                        holder.userImage.setOnClickListener(onImageClick);
                    }
                }

                // Runs only for reposts and only when all three reposter views exist; all three
                // get the same long-click and click listeners and the sender as their tag, so the
                // handler can read the sender from whichever view was tapped.
                if (message.isRepost() &&
                        holder.reposterLayout != null &&
                        holder.reposterImage != null &&
                        holder.repostIconImage != null) {

                    if (onItemLongClick != null) {
                        holder.reposterLayout.setOnLongClickListener(onItemLongClick);
                        holder.reposterImage.setOnLongClickListener(onItemLongClick);
                        holder.repostIconImage.setOnLongClickListener(onItemLongClick);
                    }

                    if (onImageClick != null) {
                        holder.reposterLayout.setOnClickListener(onImageClick);
                        holder.reposterImage.setOnClickListener(onImageClick);
                        holder.repostIconImage.setOnClickListener(onImageClick);
                    }

                    Element avatarElement = message.sender.getAvatarElement();

                    Drawable d;

                    if (message.cacheIndex < 0 || avatarElement == null) {
                        AppLog.logElement(avatarElement);

                        d = Element.getPlaceholder(avatarElement);
                    } else {
                        // Gender codes 1 and 2 map to "male" and "female"; any other value passes
                        // an empty string to formatGender for the image caption.
                        String gender = "";

                        if (message.sender.gender == 1) {
                            gender = "male";
                        }

                        if (message.sender.gender == 2) {
                            gender = "female";
                        }

                        String alt = message.formatGender(gender);

                        Element.ImageResult cache = Element.loadImage(
                                message.sender.avatarUrl,
                                true,
                                true,
                                null,
                                message.sender.avatarUrl,
                                alt,
                                new ElementId(avatarElement.getForumId(), avatarElement.getTopicId())
                        );

                        d = (cache != null) ? cache.drawable : null;
                    }

                    // As with the main avatar, a missing avatar element always ends with the
                    // empty_source drawable.
                    Drawable empty = ResourceUtils.getDrawable("empty_source");

                    if (avatarElement == null) {
                        d = empty;
                    }

                    holder.reposterLayout.setTag(message.sender);
                    holder.reposterImage.setTag(message.sender);
                    holder.repostIconImage.setTag(message.sender);

                    int avatarWidth = ResourceUtils.getAvatarSize().width;
                    int avatarHeight = ResourceUtils.getAvatarSize().height;

                    // The reposter avatar is drawn at three quarters of the normal avatar size
                    int w = (int) (avatarWidth * 0.75f);
                    int h1 = (int) (avatarHeight * 0.75f);

                    // The reposter image is resized to the reduced size before its drawable is
                    // set.
                    ResourceUtils.resizeImage(holder.reposterImage, w, h1);

                    holder.reposterImage.setImageDrawable(d);

                    // The repost icon is half the reduced size and is placed only by its left and
                    // top margins. With a 100x100 avatar: w = h1 = 75, s = s1 = 37, left margin
                    // (100 - 75 - 18) / 2 = 3, top margin 75 - 37 = 38.
                    int s = w / 2;
                    int s1 = h1 / 2;

                    // A new LayoutParams replaces the icon's existing one on every bind, so only
                    // the size and margins set here apply to it.
                    RelativeLayout.LayoutParams par =
                            new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT
                            );

                    par.height = s1;
                    par.width = s;
                    par.setMargins(
                            (avatarWidth - w - s / 2) / 2,
                            h1 - s1,
                            0,
                            0
                    );

                    holder.repostIconImage.setLayoutParams(par);

                    // Only the reduced reposter height is added to h; the reposter does not reduce
                    // aw.
                    h += h1;
                }
            } else {
                element = message.getStandardElement();

                Drawable drawable;

                if (message.cacheIndex < 0 || element == null) {
                    AppLog.logElement(element);

                    drawable = Element.getPlaceholder(element);
                } else {
                    String alt = message.getImageCaption();

                    Element.ImageResult cache = Element.loadImage(
                            message.imageUrl,
                            true,
                            true,
                            null,
                            message.imageUrl,
                            alt,
                            new ElementId(element.getForumId(), element.getTopicId())
                    );

                    drawable = (cache != null) ? cache.drawable : null;
                }

                if (holder.userImage != null) {
                    Drawable empty = ResourceUtils.getDrawable("empty_source");

                    if (element == null) {
                        drawable = empty;
                    } else {
                        holder.userImage.setTag(element);
                    }

                    aw -= ResourceUtils.getAvatarSize().width;
                    h += ResourceUtils.getAvatarSize().height;

                    holder.userImage.setImageDrawable(drawable);

                    if (onImageClick != null) {
                        holder.userImage.setOnClickListener(onImageClick);
                    }
                }
            }

            // The sender name shares the avatar's element tag and click listener; a null
            // onImageClick is passed through here and clears any listener left from a recycled
            // row.
            if (holder.senderName != null) {
                holder.senderName.setTag(element);

                holder.senderName.setOnClickListener(onImageClick);
            }

            // Set on every bind, so a recycled row that showed a repost hides the block again for
            // a plain message.
            if (holder.reposterLayout != null) {
                holder.reposterLayout.setVisibility(
                        message.isRepost() ? View.VISIBLE : View.GONE
                );
            }
        }

        if (holder.dateLayout != null && holder.dateText != null) {
            // The date text is reset, given the app font, the fixed colour and the formatted
            // dateValue, then styled again. When showDate is false only the layout is hidden,
            // since the text view is never set invisible here.
            if (message.showDate) {
                ViewUtils.resetStyle(holder.dateText, null);
                ViewUtils.applyFont(holder.dateText, AppStrings.getFontName());

                holder.dateText.setTextColor(Color.parseColor("#FFFFFF"));
                holder.dateText.setText(StringUtils.formatTime(message.dateValue, true));

                ViewUtils.applyStyle(holder.dateText, null);

                holder.dateText.setVisibility(View.VISIBLE);
            }

            holder.dateLayout.setVisibility(
                    message.showDate ? View.VISIBLE : View.GONE
            );
        }

        // The old background is cleared before the new nine-patch is set.
        if (holder.actualLayout != null) {
            BackgroundUtils.setBackground(holder.actualLayout, null);

            boolean highlighted = isHighlighted(message);

            // Four outcomes: plain, search hit, important, and important search hit, each a
            // separate resource; importance overrides the first choice.
            int r = highlighted ? R.drawable.search_incoming1 : R.mipmap.incoming;

            if (message.isImportant()) {
                r = highlighted ? R.drawable.search_incoming_forum_important : R.mipmap.incoming_forum_important;
            }

            // The cast requires each of these four resources to be a nine-patch.
            NinePatchDrawable d = (NinePatchDrawable) ResourceUtils.getDrawableById(activity, r);

            BackgroundUtils.setBackground(holder.actualLayout, d);

            // Padding is read from the drawable once per resource id and reused by later rows and
            // other adapters.
            Integer paddingValue = paddingByDrawable.get(r);

            if (paddingValue == null) {
                Rect padding = new Rect();

                if (d.getPadding(padding)) {
                    // Both sides count toward the width taken from the text, while half of the
                    // left side becomes a negative left margin. Example: left 20 and right 16
                    // store 36 and 10.
                    paddingValue = Math.abs(padding.left) + Math.abs(padding.right);
                    paddingByDrawable.put(r, paddingValue);

                    halfPaddingByDrawable.put(r, Math.abs(padding.left) / 2);
                }
            }

            boolean hasPadding = paddingValue != null;

            Integer halfPaddingValue = halfPaddingByDrawable.get(r);

            boolean hasHalfPadding = halfPaddingValue != null;

            // The negative margin moves the bubble left by half its left padding, and the width
            // below gains the same amount back. Example: aw 260, padding 36, half 10 gives w = 260
            // - 36 + 10 = 234.
            if (hasHalfPadding) {
                LinearLayout.LayoutParams lp =
                        (LinearLayout.LayoutParams) holder.actualLayout.getLayoutParams();

                lp.setMargins(
                        -halfPaddingValue,
                        lp.topMargin,
                        lp.rightMargin,
                        lp.bottomMargin
                );

                holder.actualLayout.setLayoutParams(lp);
            }

            int w = hasPadding ? aw - paddingValue : aw;

            w = hasHalfPadding ? w + halfPaddingValue : w;

            // Logs the final text width on every bind.
            AppLog.log("TEST_MARGIN", String.format("aw=%d", w));

            // Created on the first bind and reused for every later row; it opens a URL through
            // LinkClickHandler with this adapter's activity.
            if (linkOpener == null) {
                linkOpener = new LinkOpener() {
                    @Override public void open(String url) {
                        LinkClickHandler.openUrl(
                                url,
                                activity,
                                null,
                                -1,
                                -1,
                                false
                        );
                    }
                };
            }

            // Also created once; bindContent reports image URLs per element through it, and
            // getImageTags reads what it stores.
            if (imageUrlListener == null) {
                imageUrlListener = new ImageUrlListener() {
                    @Override public void onImageUrls(int mainId, int subId, ArrayList<String> urls) {
                        if (mainId < 0 || subId < 0) {
                            return;
                        }

                        ElementId elementId = new ElementId(mainId, subId);

                        if (urls == null || urls.size() == 0) {
                            imageUrlsByKey.remove(elementId);

                            return;
                        }

                        // Builds one numbered element per URL followed by the count; for URLs a
                        // and b the result is
                        // <img_url_0>a</img_url_0><img_url_1>b</img_url_1><img_count>2</img_count>.
                        // URLs are inserted as they are, without escaping.
                        StringBuilder s = new StringBuilder();

                        for (int i = 0; i < urls.size(); ++i) {
                            String key = String.format("img_url_%d", i);
                            String url = urls.get(i);

                            s.append(String.format("<%s>%s</%s>", key, url, key));
                        }

                        String count = String.format("<%s>%d</%s>",
                                "img_count", urls.size(), "img_count"
                        );

                        s.append(count);


                        // A later report for the same id replaces the earlier string.
                        imageUrlsByKey.put(elementId, s.toString());
                    }
                };
            }

            // Receives the width left after avatar and bubble padding, the shared textLines set,
            // and the two lazily created callbacks.
            message.bindContent(
                    holder,
                    w,
                    onQuoteClick,
                    onFavoriteClick,
                    onMenuClick,
                    onAnswerClick,
                    textLines,
                    onLinkClick,
                    onLinkLongClick,
                    linkMovementMethod,
                    linkOpener,
                    imageUrlListener,
                    smileyHelper
            );

            // A String left in the content view's tag is split into textLines and the tag cleared,
            // so a later bind of this row adds text again only if a new String is set.
            if (holder.contentTotalView != null) {
                Object pending = holder.contentTotalView.getTag();

                if (pending != null && pending instanceof String) {
                    addLines(textLines, (String) pending);

                    holder.contentTotalView.setTag(null);
                }
            }
        }

        if (holder.mainLayout != null) {
            // Debug builds, and messages that are neither self nor deleted, get a transparent
            // background; outside debug builds, self or deleted messages get the fixed colour.
            if (AppLog.isDebugBuild() || !message.isSelf() && !message.isDeleted()) {
                holder.mainLayout.setBackgroundColor(0);
            } else {
                holder.mainLayout.setBackgroundColor(Color.parseColor("#E9FCEB"));
            }
        }

        // Tagged with the message, with clicks going to onFavoriteClick; shown only for pinned
        // messages that are not special.
        if (holder.quoteImage != null) {
            holder.quoteImage.setTag(message);

            holder.quoteImage.setOnClickListener(onFavoriteClick);

            boolean visible = message.isPinned() && !message.isSpecialType();

            holder.quoteImage.setVisibility(
                    visible ? View.VISIBLE : View.GONE
            );

            int imh  = 0;

            if (visible) {
                // Measured once on the first visible icon and reused for all later rows of this
                // adapter; a hidden icon adds nothing to h.
                if (cachedImageHeight < 0) {
                    holder.quoteImage.measure(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                    );

                    cachedImageHeight = holder.quoteImage.getMeasuredHeight();
                }

                imh = cachedImageHeight;
            }

            h += imh;
        }

        // Minimum height is the accumulated image heights plus verticalPadding. Example: avatar
        // 40, reposter 30 and icon 16 give 86 plus 10dp in pixels.
        if (holder.mainLayout != null) {
            holder.mainLayout.setMinimumHeight(
                    h + verticalPadding
            );
        }

        return view;
    }

    /**
     * True from a logBind until the next logReset.
     */
    public boolean isBinding() {
        return bindCount > 0;
    }

    private View.OnClickListener pendingClickListener = null;

    /**
     * Replaces any earlier pending listener, so only the most recent one fires.
     */
    public void setPendingClickListener(View.OnClickListener pendingClickListener) {
        this.pendingClickListener = pendingClickListener;
    }

    /**
     * Does nothing on debug builds or for a null message; otherwise asks the message to change
     * state and notifies the state listener with its importance only when changeState returns
     * true.
     */
    public void updateItemState(ForumMessage message, boolean stateChanged) {
        if (AppLog.isDebugBuild()) {
            return;
        }

        if (message == null) {
            return;
        }

        boolean changed = message.changeState(stateChanged);

        if (changed) {
            notifyStateChanged(message.isImportant());
        }
    }

    /**
     * Fires the pending click listener once after the data has been refreshed.
     */
    @Override public void notifyDataSetChanged() {
        // The base notification runs first; the field is then cleared before the listener fires,
        // so it runs once even if it triggers another notifyDataSetChanged, and a listener it sets
        // anew waits for the next refresh. The listener receives a null view.
        super.notifyDataSetChanged();

        if (pendingClickListener != null) {
            View.OnClickListener listener = pendingClickListener;

            pendingClickListener = null;

            listener.onClick(null);
        }
    }

    // Callbacks

    private ImageUrlListener imageUrlListener = null;

    /**
     * Implemented by the lazily created opener in getView and passed to bindContent with the other
     * link callbacks.
     */
    public interface LinkOpener {
        void open(String url);
    }

    /**
     * Stays null until the first row that has a bubble layout is bound.
     */
    private LinkOpener linkOpener = null;
}
