/*
 * Binds chat messages to recycled rows of a ListView. Each row is a left- or right-aligned bubble
 * holding the message body, an optional quote block, file attachments, mark and reminder badges,
 * the send time and a status icon. getView parses a message's markup the first time (quote block,
 * trailing files_json block, emoticons, image URLs) and caches the result on the ChatMessage, so
 * later binds reuse cachedText, cachedQuote, lineCount and attachments unless pending emoticons
 * caused the cache to be dropped. Widths start from the public availableWidth field, which every
 * bind reads, pass through textMargin and the bubble's nine-patch padding, and reach the text,
 * quote and attachment panels. Link touches, long clicks and the expand button go to listeners
 * given to the constructor, while link selection, highlight spans, a busy counter and per-message
 * image URL strings live on the adapter and are shared by all rows.
 */
package app.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.animation.BackgroundUtils;
import app.animation.BadgeAnimator;
import app.animation.DelayedRunner;
import app.animation.IntentExtras;
import app.animation.JsonUtils;
import app.animation.LinkClickHandler;
import app.animation.LinkMovement;
import app.animation.LinkResolver;
import app.animation.Logger;
import app.animation.ResourceUtils;
import app.animation.UrlBuilder;
import app.animation.UrlCodec;
import app.animation.ViewUtils;
import app.model.AvatarLoader;
import model.ChatFactory;
import app.model.Contact;
import model.Element;
import app.core.Accounts;
import core.AppLog;
import element.AppSettings;
import app.favorites.FavoriteStore;
import app.favorites.FavoritesManager;
import storage.LocalDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;
import ru.talvovan.app_288000025840.utils.FixedLineNumberLayout;
import ru.talvovan.app_288000025840.utils.FlowLayout;
import ru.talvovan.app_288000025840.utils.TextViewWithPostfix;

import util.StringUtils;
import util.UrlParams;

/**
 * Row ids come from each message's type and id through AppLog.makeId, and hasStableIds returns
 * true, so the list can keep row identity across notifyDataSetChanged. The message list is stored
 * by reference, so a caller changes that list and then notifies the adapter. areAllItemsEnabled
 * returns false.
 */
public class MessageListAdapter extends BaseLayoutAdapter
{
    /**
     * Shared by the menu image and its layout in every row; a listener finds the message through
     * the ChatMessage stored as the view's tag.
     */
    private View.OnClickListener menuClickListener;
    /**
     * Not attached to rows directly: each row wraps it so that it always receives the row's menu
     * image, whose tag is the message, as the clicked view.
     */
    private View.OnLongClickListener itemLongClickListener;
    private List<ChatMessage> messages;
    private final BaseActivity activity;
    /**
     * Read by isMessageSelected to choose the highlighted bubble variant; size() is called on it,
     * so it must not be null.
     */
    private AppLog.ElementId.MessageKeySet selectedSet;
    private UpdateListener updateListener;
    /**
     * One-shot callback: notifyDataSetChanged clears it before calling it, so it fires at most
     * once per registration.
     */
    public View.OnClickListener dataChangedListener;
    /**
     * Single holder shared by all rows, so a tap in any row can clear a link selection made in
     * another row.
     */
    private SelectionHolder selectionHolder;
    /**
     * Height of the expand arrow image, measured once on the first long message and then reused by
     * every adapter instance because the field is static; -1 means not yet measured.
     */
    public static int cachedIconHeight = -1;
    private View.OnClickListener senderClickListener;
    private View.OnClickListener favoriteClickListener;
    private View.OnClickListener reminderClickListener;
    private View.OnClickListener quoteClickListener;

    private int lastWidth = -1;
    private float lastScale = -1;
    /**
     * Status icon size in pixels, computed lazily from ResourceUtils.scaledIconSize on the first
     * message that shows an indicator; -1 means not yet computed.
     */
    private int statusIconWidth = -1;
    private int statusIconHeight = -1;

    /**
     * Row width in pixels that getView starts from; every bind subtracts textMargin and the bubble
     * padding from it, so at the default of 0 all text widths come out negative.
     */
    public int availableWidth = 0;

    /**
     * Maps a message's type and id to the tagged image URL string built by storeImageUrls; read
     * through getImageUrls.
     */
    private HashMap<AppLog.ElementId, String> imageUrlsByMessage = new HashMap<>();
    private ListView listView;

    /**
     * Horizontal inset of a bubble from the opposite screen edge; set to 50dp in the constructor
     * for both directions.
     */
    public int outgoingPadding = 0;
    public int incomingPadding = 0;
    public int lastItemBottomPadding = 0;
    /**
     * Width taken from availableWidth before the bubble padding is subtracted: the 50dp side
     * padding plus 15dp.
     */
    public int textMargin = 0;
    public float fontSize = 0;

    /**
     * Passed to DelayedRunner.post when a long message is expanded or collapsed.
     */
    public int chatId = 0;

    /**
     * Background spans that clearHighlights removes from their Spannable; the map is emptied after
     * each clear.
     */
    private HashMap<Spannable, BackgroundColorSpan> highlightSpans = new HashMap<>();

    /**
     * Counter behind isBusy; incrementBusy and decrementBusy are expected to be paired, and
     * resetBusy forces it back to zero.
     */
    private int busyCount = 0;

    /**
     * Holds every sub-view of one inflated row so a recycled row needs no findViewById; created
     * once per inflated view and stored as that view's tag.
     */
    public static final class ViewHolder
    {
        TextView dateText;
        TextViewWithPostfix msgText;
        LinearLayout mainLayout;
        public RelativeLayout totalLayout;
        LinearLayout contentMainLayout; // contains msgtext and files
        RelativeLayout fileAttachmentsLayout;
        FixedLineNumberLayout fileAttachmentsPanel;
        LinearLayout dateLayout;
        LinearLayout textLayout;
        LinearLayout moreLayout;
        LinearLayout bgLayout;
        ImageView moreImg;
        ImageView dummyMenuImg;
        LinearLayout menuLayout;
        ImageView menuImg;
        LinearLayout fileTimeStatusLayout; // time and status shown under file attachments
        TextView fileTimeText;
        ImageView fileStatusImg;
        LinearLayout originalAuthorLayout;
        ImageView originalAuthorImg;
        TextView originalAuthorName;
        TextView originalSendDate;
        LinearLayout quoteView;
        LinearLayout quoteTopLine;
        TextView quoteSenderName;
        TextView quoteTime;
        TextView quoteTextView;
        LinearLayout favoriteLayoutLeft;
        ImageView favoriteImgLeft;
        LinearLayout markFlagLayoutLeft;
        ImageView markFlagImgLeft;
        LinearLayout reminderLayoutLeft;
        ImageView reminderImgLeft;
        LinearLayout favoriteLayoutRight;
        ImageView favoriteImgRight;
        LinearLayout markFlagLayoutRight;
        ImageView markFlagImgRight;
        LinearLayout reminderLayoutRight;
        ImageView reminderImgRight;
        int lineState;
        int singleLineState;
        FlowLayout dummyLayoutLeft;
        RelativeLayout msgTotalLayout;
        FlowLayout dummyLayoutRight;
        LinearLayout dummyLayoutLeftTotal;
        LinearLayout dummyLayoutRightTotal;
    }

    /**
     * Remembers the Spannable whose link text was selected by a long press, so a later touch or
     * bind can collapse that selection to 0..0.
     */
    public static final class SelectionHolder
    {
        Spannable selectedText;
    }

    /**
     * Called from onMessageUpdated when a message reports that it needs an update.
     */
    public interface UpdateListener
    {
        void onUpdate();
    }

    /**
     * Dimensions are derived once from the activity's density: at 2 px per dp, outgoingPadding and
     * incomingPadding are 100px, textMargin is 130px and lastItemBottomPadding is 10px. fontSize
     * converts the message font setting from sp to px and is applied to every message text.
     */
    public MessageListAdapter(
            BaseActivity activity,
            ListView listView,
            List<ChatMessage> messages,
            AppLog.ElementId.MessageKeySet selectedSet,
            View.OnLongClickListener itemLongClickListener,
            View.OnClickListener menuClickListener,
            UpdateListener updateListener,
            int chatId,
            View.OnClickListener senderClickListener,
            View.OnClickListener quoteClickListener,
            View.OnClickListener favoriteClickListener,
            View.OnClickListener reminderClickListener
    )
    {
        super(activity, R.layout.one_message_layout);

        this.activity = activity;
        this.messages = messages;
        this.selectedSet = selectedSet;
        this.itemLongClickListener = itemLongClickListener;
        this.menuClickListener = menuClickListener;
        this.updateListener = updateListener;
        this.chatId = chatId;
        this.listView = listView;

        this.senderClickListener = senderClickListener;
        this.favoriteClickListener = favoriteClickListener;
        this.reminderClickListener = reminderClickListener;
        this.quoteClickListener = quoteClickListener;

        outgoingPadding = ViewUtils.dpToPx(50, activity);
        incomingPadding = outgoingPadding;

        lastItemBottomPadding = ViewUtils.dpToPx(5, activity);
        textMargin = outgoingPadding + ViewUtils.dpToPx(15, activity);

        fontSize = ViewUtils.spToPx(AppSettings.getMessageFontSize(), activity);

        selectionHolder = new SelectionHolder();
    }

    @Override
    public int getCount()
    {
        return messages.size();
    }

    @Override
    public Object getItem(int position)
    {
        return messages.get(position);
    }

    /**
     * Builds the id from the message type and id so it matches hasStableIds; a position whose item
     * is not a ChatMessage gets 0.
     */
    @Override
    public long getItemId(int position)
    {
        Object item = getItem(position);
        if(item != null && item instanceof ChatMessage)
        {
            ChatMessage msg = (ChatMessage) item;
            return AppLog.makeId(msg.type, msg.id);
        }

        return 0L;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    /**
     * Binds one message into a new or recycled row. The order matters: widths are computed first,
     * then badges, then markup parsing (cached on the item), then line counting and collapse, then
     * the time postfix and finally attachments, whose widths decide where the time and status go.
     * Every visibility, listener and tag is set in both branches, because a recycled row still
     * holds the previous message's state.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        final ChatMessage item = (ChatMessage) getItem(position);
        // A null item returns the convertView unchanged, which may itself be null.
        if(item == null) return v;
        final boolean lastItem = position == getCount() - 1;

        final ViewHolder h;
        final int width = availableWidth;

        // First use of this row view: inflate without a parent and gather every child into a new
        // ViewHolder; later binds read the holder back from the tag.
        if (v == null)
        {
            h = new ViewHolder();
            v = BaseActivity.getInflater(activity).inflate(R.layout.one_message_layout, null);

            final TextViewWithPostfix msgText = (TextViewWithPostfix)
                    v.findViewById(R.id.msgText);

            final TextView msgDate = (TextView)
                    v.findViewById(R.id.msgDate);

            final LinearLayout mainLayout = (LinearLayout)
                    v.findViewById(R.id.messageMainLayout);

            final LinearLayout textLayout = (LinearLayout)
                    v.findViewById(R.id.messageTextLayout);

            final LinearLayout dateLayout = (LinearLayout)
                    v.findViewById(R.id.messageDateLayout);

            final RelativeLayout totalLayout = (RelativeLayout)
                    v.findViewById(R.id.messageTotalLayout);

            final LinearLayout contextMainLayout = (LinearLayout)
                    v.findViewById(R.id.messageContentMainLayout);

            final RelativeLayout fileAttachmentsRelativeLayout = (RelativeLayout)
                    v.findViewById(R.id.messageFileAttachmentsRelativeLayout);

            final FixedLineNumberLayout fileAttachmentsPanel = (FixedLineNumberLayout)
                    v.findViewById(R.id.messageFileAttachmentsPanel);

            final LinearLayout bgLayout = (LinearLayout)
                    v.findViewById(R.id.messageInfoBgLayout);

            final LinearLayout moreLayout = (LinearLayout)
                    v.findViewById(R.id.messageMoreImgLayout);

            final ImageView moreImg = (ImageView)
                    v.findViewById(R.id.messageMoreImg);

            final ImageView dummyMenu = (ImageView)
                    v.findViewById(R.id.msgDummyMenuImg);

            final LinearLayout menuLayout = (LinearLayout)
                    v.findViewById(R.id.msgContextMenuImgLayout);

            final ImageView menuImg = (ImageView)
                    v.findViewById(R.id.msgContextMenuImg);

            final LinearLayout fileAttachmentsMsgTimeStatus = (LinearLayout)
                    v.findViewById(R.id.messageFileAttachmentsMsgTimeStatus);

            final TextView fileAttachmentsMsgTimeTextView = (TextView)
                    v.findViewById(R.id.messageFileAttachmentsMsgTimeTextView);

            final ImageView fileAttachmentsStatusImg = (ImageView)
                    v.findViewById(R.id.messageFileAttachmentsMsgStatusImg);

            final LinearLayout messageOriginalAuthorLayout = (LinearLayout)
                    v.findViewById(R.id.messageOriginalAuthorLayout);

            final ImageView messageOriginalAuthorImg = (ImageView)
                    v.findViewById(R.id.messageOriginalAuthorImg);

            final TextView messageOriginalAuthorName = (TextView)
                    v.findViewById(R.id.messageOriginalAuthorName);

            final TextView messageOriginalSendDate = (TextView)
                    v.findViewById(R.id.messageOriginalSendDate);

            final LinearLayout messageContentQuoteView = (LinearLayout)
                    v.findViewById(R.id.messageContentQuoteView);

            final LinearLayout messageContentQuoteContentTopLine = (LinearLayout)
                    v.findViewById(R.id.messageContentQuoteContentTopLine);

            final TextView messageContentQuoteSenderName = (TextView)
                    v.findViewById(R.id.messageContentQuoteSenderName);

            final TextView messageContentQuoteTimeValue = (TextView)
                    v.findViewById(R.id.messageContentQuoteTimeValue);

            final TextView messageContentQuoteTextValue = (TextView)
                    v.findViewById(R.id.messageContentQuoteTextValue);

            final LinearLayout favoriteLayout__left = (LinearLayout)
                    v.findViewById(R.id.msgFavoriteImgLeftLayout);

            final ImageView favoriteImgLeft = (ImageView)
                    v.findViewById(R.id.msgFavoriteImgLeft);

            final LinearLayout markLayout__left = (LinearLayout)
                    v.findViewById(R.id.msgMarkFlagImgLeftLayout);

            final ImageView markFlagImgLeft = (ImageView)
                    v.findViewById(R.id.msgMarkFlagImgLeft);

            final LinearLayout markreminderLayout__left = (LinearLayout)
                    v.findViewById(R.id.msgMarkReminderImgLeftLayout);

            final ImageView markReminderImgLeft = (ImageView)
                    v.findViewById(R.id.msgMarkReminderImgLeft);

            final LinearLayout favoriteLayout__right = (LinearLayout)
                    v.findViewById(R.id.msgFavoriteImgRightLayout);

            final ImageView favoriteImgRight = (ImageView)
                    v.findViewById(R.id.msgFavoriteImgRight);

            final LinearLayout markLayout__right = (LinearLayout)
                    v.findViewById(R.id.msgMarkFlagImgRightLayout);

            final ImageView markFlagImgRight = (ImageView)
                    v.findViewById(R.id.msgMarkFlagImgRight);

            final LinearLayout markreminderLayout__right = (LinearLayout)
                    v.findViewById(R.id.msgMarkReminderImgRightLayout);

            final ImageView markReminderImgRight = (ImageView)
                    v.findViewById(R.id.msgMarkReminderImgRight);

            final FlowLayout dummyLayout_left = (FlowLayout)
                    v.findViewById(R.id.messageMsgDummyLeftLayout);

            final RelativeLayout msgtotal = (RelativeLayout)
                    v.findViewById(R.id.messageMsgTotalLayout);

            final FlowLayout dummyLayout_right = (FlowLayout)
                    v.findViewById(R.id.messageMsgDummyRightLayout);

            final LinearLayout dummyLayout_left_total = (LinearLayout)
                    v.findViewById(R.id.messageMsgDummyLeftTotalLayout);

            final LinearLayout dummyLayout_right_total = (LinearLayout)
                    v.findViewById(R.id.messageMsgDummyRightTotalLayout);

            h.dateText = msgDate;
            h.msgText = msgText;
            h.mainLayout = mainLayout;
            h.totalLayout = totalLayout;

            h.contentMainLayout = contextMainLayout;
            h.fileAttachmentsLayout = fileAttachmentsRelativeLayout;
            h.fileAttachmentsPanel = fileAttachmentsPanel;

            h.dateLayout = dateLayout;
            h.textLayout = textLayout;
            h.bgLayout = bgLayout;
            h.moreLayout = moreLayout;

            h.moreImg = moreImg;
            h.dummyMenuImg = dummyMenu;
            h.menuLayout = menuLayout;
            h.menuImg = menuImg;

            h.fileTimeStatusLayout = fileAttachmentsMsgTimeStatus;
            h.fileTimeText = fileAttachmentsMsgTimeTextView;
            h.fileStatusImg = fileAttachmentsStatusImg;
            h.originalAuthorLayout = messageOriginalAuthorLayout;

            h.originalAuthorImg = messageOriginalAuthorImg;
            h.originalAuthorName = messageOriginalAuthorName;
            h.originalSendDate = messageOriginalSendDate;
            h.quoteView = messageContentQuoteView;
            h.quoteTopLine = messageContentQuoteContentTopLine;
            h.quoteSenderName = messageContentQuoteSenderName;
            h.quoteTime = messageContentQuoteTimeValue;
            h.quoteTextView = messageContentQuoteTextValue;

            h.favoriteLayoutLeft = favoriteLayout__left;
            h.favoriteImgLeft = favoriteImgLeft;
            h.markFlagLayoutLeft = markLayout__left;
            h.markFlagImgLeft = markFlagImgLeft;
            h.reminderLayoutLeft = markreminderLayout__left;
            h.reminderImgLeft = markReminderImgLeft;

            h.favoriteLayoutRight = favoriteLayout__right;
            h.favoriteImgRight = favoriteImgRight;
            h.markFlagLayoutRight = markLayout__right;
            h.markFlagImgRight = markFlagImgRight;
            h.reminderLayoutRight = markreminderLayout__right;
            h.reminderImgRight = markReminderImgRight;

            h.lineState = -1;
            h.singleLineState = -1;

            h.msgTotalLayout = msgtotal;
            h.dummyLayoutLeft = dummyLayout_left;
            h.dummyLayoutRight = dummyLayout_right;
            h.dummyLayoutLeftTotal = dummyLayout_left_total;
            h.dummyLayoutRightTotal = dummyLayout_right_total;

            v.setTag(h);
        }
        else
        {
            h = (ViewHolder) v.getTag();
        }

        // Only the last row gets extra bottom padding. Outgoing bubbles are pushed right by
        // padding on the left, incoming bubbles left by padding on the right.
        int bottomPadding = 0;
        if (lastItem) bottomPadding = lastItemBottomPadding;
        int paddingLeft = 0;
        int paddingRight = 0;
        if (item.outgoing)
        {
            paddingLeft = outgoingPadding;
            h.mainLayout.setGravity(Gravity.RIGHT);
            h.bgLayout.setGravity(Gravity.RIGHT);
        } else
        {
            paddingRight = incomingPadding;
            h.mainLayout.setGravity(Gravity.LEFT);
            h.bgLayout.setGravity(Gravity.LEFT);
        }

        // Exactly one of the two side containers is visible: the left one for outgoing messages
        // and the right one for incoming ones. Both get a top padding of 2dp or 11dp from
        // getTimePadding.
        h.dummyLayoutLeftTotal.setVisibility(item.outgoing ? View.VISIBLE : View.GONE);
        h.dummyLayoutLeftTotal.setPadding(0,
                ViewUtils.dpToPx(getTimePadding(item), activity), 0, 0);

        h.dummyLayoutRightTotal.setVisibility(item.outgoing ? View.GONE : View.VISIBLE);
        h.dummyLayoutRightTotal.setPadding(0,
                ViewUtils.dpToPx(getTimePadding(item), activity), 0, 0);

        h.dummyLayoutLeft.setOneLineMode(true);
        h.dummyLayoutRight.setOneLineMode(true);

        h.totalLayout.setPadding(paddingLeft, 0, paddingRight, bottomPadding);
        // Starting text width before the bubble padding; for example, with availableWidth 1000 and
        // textMargin 130 this is 870px.
        int msgTextWidth = width - textMargin;
        h.msgText.setTextColor(Color.parseColor("#000000"));
        ViewUtils.applyDefaultFont(h.msgText, activity);
        ViewUtils.setTextSize(h.msgText, AppSettings.getTextFontSize());
        ViewUtils.applyTextScale(h.msgText, fontSize, true);

        // Both menu views carry the message as their tag. Margins are recomputed on every bind
        // because direction and series position change from row to row.
        if(h.menuImg != null && h.menuLayout != null)
        {
            h.menuImg.setTag(item);
            h.menuImg.setBackground(null);
            h.menuImg.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_message_menu"));
            h.menuLayout.setTag(item);
            if(menuClickListener != null)
            {
                h.menuImg.setOnClickListener(menuClickListener);
                h.menuLayout.setOnClickListener(menuClickListener);

                ViewGroup.MarginLayoutParams menuParams =
                        (RelativeLayout.LayoutParams) h.menuLayout.getLayoutParams();
                if(menuParams == null)
                {
                    Logger.warn("MENUPARAMS", "params null!");
                }
                else
                {
                    int margin_left = 0;
                    int margin_right = 0;
                    int margin_top = 0;
                    int margin_bottom = 0;
                    float verticalEffect = 1.0f;
                    // Worked values: an outgoing message gets a 3.5dp right margin and 8.75dp top
                    // margin, dropping to 1dp when it is not the first in its series; an incoming
                    // one gets incomingPadding minus 6dp, which is 44dp, with an 11dp top, or 45dp
                    // and 1dp top when not first in series.
                    if(item.outgoing)
                    {
                        margin_right = ViewUtils.dpToPx(3.5f, activity);
                        verticalEffect = 8.75f;
                        if(!item.firstInSeries)
                        {
                            verticalEffect = 1.0f;
                        }
                    }
                    else
                    {
                        margin_right = incomingPadding - ViewUtils.dpToPx(6, activity);
                        verticalEffect = 11.0f;
                        if(!item.firstInSeries)
                        {
                            verticalEffect = 1.0f;
                            margin_right += ViewUtils.dpToPx(1.0f, activity);
                        }
                    }
                    margin_top = ViewUtils.dpToPx(verticalEffect,  activity);
                    menuParams.setMargins(margin_left, margin_top, margin_right, margin_bottom);
                    h.menuLayout.setLayoutParams(menuParams);
                }
            }
        }

        if(h.dummyMenuImg != null)
        {
            h.dummyMenuImg.setTag(item);
        }

        final ImageView menuRef = h.menuImg;
        // Forwards long presses on the text area, and link long presses that miss every link, to
        // the item long-click listener, passing the menu image so the listener can read the
        // message from its tag.
        final View.OnLongClickListener msgLongClickListner = new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                if(menuRef != null && itemLongClickListener != null)
                {
                    return itemLongClickListener.onLongClick(menuRef);
                }
                else
                {
                    return false;
                }
            }
        };

        h.textLayout.setOnLongClickListener(msgLongClickListner);
        // Any touch on the text area first removes search highlights; returning false lets the
        // touch reach the long-click and link handling.
        h.textLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                clearHighlights();
                return false;
            }
        });

        // The bubble is chosen by direction, series position and selection state; the resource is
        // cast to NinePatchDrawable, so every bubble resource must be a nine-patch.
        NinePatchDrawable bg = (NinePatchDrawable)
                ResourceUtils.getDrawable(activity, getBubbleResource(item, isMessageSelected(item)));

        BackgroundUtils.setBackground(h.textLayout, bg);

        Rect bgR = new Rect();
        int additionalPadding = ViewUtils.dpToPx(7, activity);
        int msgTextFinalWidth = msgTextWidth;
        // Worked widths: with 870px available, nine-patch padding of 20px on each side and
        // additionalPadding of 14px, msgTextWidth becomes 870 - 40 - 14 = 816, and
        // msgTextFinalWidth becomes 870 - 40 - 14 - 14 = 802. msgTextFinalWidth is used only to
        // size quote and inline images.
        if(bg.getPadding(bgR))
        {
            msgTextWidth -= (Math.abs(bgR.left) + Math.abs(bgR.right));
            msgTextFinalWidth = msgTextWidth - additionalPadding;
        }

        msgTextFinalWidth -= additionalPadding;

        msgTextWidth -= additionalPadding;
        // The item keeps this width; the attachment panel's measure callback reads it later as
        // maxWidth.
        item.setMaxWidth(msgTextWidth);
        // A marked message is looked up in the favorite store. An active mark with an id shows
        // both the mark flag and the reminder bell. Any exception in the lookup is logged and the
        // message is shown with whatever flags were set before the failure.
        boolean isMarked = FavoritesManager.isMarked(FavoritesManager.CHAT, item.type, item.id);
        boolean openStamp = false;
        int mark = 0;
        int checkAlarm = -1;
        boolean hasAlarm = false;
        boolean hasMarks = false;
        try
        {
            FavoriteStore.MarkInfo markFavoriteInfo = null;
            if(isMarked)
            {
                markFavoriteInfo = FavoriteStore.getMarkInfo(
                        new FavoriteStore.FavoriteQuery(
                                item.type, item.id, "msgs_with_user"));
            }
            if(markFavoriteInfo != null && markFavoriteInfo.marked && markFavoriteInfo.active && markFavoriteInfo.markId != null)
            {
                openStamp = true;
                hasAlarm = true;
                Integer markImgId = Element.markColors.get(markFavoriteInfo.markId);
                if(markImgId != null)
                {
                    mark = markImgId.intValue();
                }

                // checkAlarm values used below: -1 means no reminder time or a time of 0 or less,
                // 0 means a reminder still in the future, 1 means one already due (the time in
                // seconds is at or before now). Math.max with the store's reminder state keeps the
                // higher of the two.
                Integer alarmTimeSeconds = Element.reminderTimes.get(markFavoriteInfo.markId);
                if(alarmTimeSeconds != null)
                {
                    int alarmTime = alarmTimeSeconds.intValue();
                    if(alarmTime > 0)
                    {
                        long current = System.currentTimeMillis() / 1000;
                        checkAlarm = (alarmTime <= current ? 1 : 0);
                    }
                    else
                    {
                        checkAlarm = -1;
                    }
                }
                int extraAlarm = FavoriteStore.getReminderState(
                        markFavoriteInfo.markId.type, markFavoriteInfo.markId.id);

                checkAlarm = Math.max(checkAlarm, extraAlarm);
            }
        } catch(Exception e)
        {
            Logger.error(e);
            Logger.warn("MLA", "markFavoriteInfo");
        }

        hasMarks = isMarked;
        FlowLayout dummyLayout = null;
        LinearLayout layout_reminder = null;
        ImageView imgView = null;
        ImageView imgView_reminder = null;
        ImageView imgView_favorite = null;
        LinearLayout layout_mark = null;
        LinearLayout layout_favorite = null;
        // Badges go on the side away from the bubble's alignment: left for outgoing messages,
        // right for incoming ones. The favorite badge is shown for every marked message; the flag
        // and bell only when the mark is active.
        if(hasMarks)
        {
            if(item.outgoing)
            {
                dummyLayout = h.dummyLayoutLeft;
                if(openStamp)
                {
                    imgView = h.markFlagImgLeft;
                    layout_mark = h.markFlagLayoutLeft;
                }
                if(hasAlarm)
                {
                    imgView_reminder = h.reminderImgLeft;
                    layout_reminder = h.reminderLayoutLeft;
                }

                imgView_favorite = h.favoriteImgLeft;
                layout_favorite = h.favoriteLayoutLeft;
            }
            else
            {
                dummyLayout = h.dummyLayoutRight;
                if(openStamp)
                {
                    imgView = h.markFlagImgRight;
                    layout_mark = h.markFlagLayoutRight;
                }
                if(hasAlarm)
                {
                    imgView_reminder = h.reminderImgRight;
                    layout_reminder = h.reminderLayoutRight;
                }

                imgView_favorite = h.favoriteImgRight;
                layout_favorite = h.favoriteLayoutRight;
            }

            if(dummyLayout != null)
            {
                dummyLayout.setMaxLinesCount(3);
            }
        }

        // View equals is identity here, so each side container, flag layout and bell that was not
        // chosen for this message is hidden. When the message has no marks, all of them are
        // hidden.
        if(!h.dummyLayoutLeft.equals(dummyLayout))
        {
            h.dummyLayoutLeft.setVisibility(View.GONE);
        }

        if(!h.dummyLayoutRight.equals(dummyLayout))
        {
            h.dummyLayoutRight.setVisibility(View.GONE);
        }

        // A recycled bell may still be animating from another message, so its animation is stopped
        // and its rotation and pivot reset before it is hidden.
        if(!h.reminderImgLeft.equals(imgView_reminder))
        {
            h.reminderLayoutLeft.setVisibility(View.GONE);
            BadgeAnimator.updateTarget(111, h.reminderImgLeft, false, "user_msgs_fav_reminder", activity);
            h.reminderImgLeft.setPivotX(0);
            h.reminderImgLeft.setPivotY(0);
            h.reminderImgLeft.setRotation(0);
        }

        if(!h.reminderImgRight.equals(imgView_reminder))
        {
            h.reminderLayoutRight.setVisibility(View.GONE);
            BadgeAnimator.updateTarget(111, h.reminderImgRight, false, "user_msgs_fav_reminder", activity);
            h.reminderImgRight.setPivotX(0);
            h.reminderImgRight.setPivotY(0);
            h.reminderImgRight.setRotation(0);
        }

        if(dummyLayout != null)
        {
            dummyLayout.setVisibility(View.VISIBLE);
            BackgroundUtils.setBackground(dummyLayout, (NinePatchDrawable) ResourceUtils.getDrawable
                    (activity, R.mipmap.bg_mark_params));
        }

        if(!h.markFlagLayoutLeft.equals(layout_mark))
        {
            h.markFlagLayoutLeft.setVisibility(View.GONE);
        }

        if(!h.markFlagLayoutRight.equals(layout_mark))
        {
            h.markFlagLayoutRight.setVisibility(View.GONE);
        }

        int side = ViewUtils.dpToPx(5.0f, activity);
        // mark selects one of five named flag images for values 1 to 5; 0 or any other value uses
        // the gray image.
        if(layout_mark != null && imgView != null)
        {
            String imageName;
            switch(mark)
            {
                case 1:
                    imageName = "vmg_atton_blue";
                    break;
                case 2:
                    imageName = "vmg_atton_black";
                    break;
                case 3:
                    imageName = "vmg_atton_yellow";
                    break;
                case 4:
                    imageName = "vmg_atton_red";
                    break;
                case 5:
                    imageName = "vmg_atton_green";
                    break;
                default:
                    imageName = "vmg_atton_gray";
                    break;
            }

            // A mutated copy of the shared drawable is used so that changes to this row's image do
            // not alter the same resource shown elsewhere.
            Drawable imgDrawable = ResourceUtils.getDrawable(
                    String.format("$user_image;@drawable;vmg_empty_scale=4f;%s", imageName))
                    .getConstantState().newDrawable().mutate();

            imgView.setImageDrawable(imgDrawable);
            BackgroundUtils.setBackground(imgView, null);

            imgView.setVisibility(View.VISIBLE);
            imgView.setTag(item);
            imgView.setOnClickListener(favoriteClickListener);

            layout_mark.setVisibility(View.VISIBLE);
            layout_mark.setTag(item);
            layout_mark.setOnClickListener(favoriteClickListener);
        }

        // The bell uses the active image when checkAlarm is 0 or 1 and the inactive one at -1, and
        // it animates only when the reminder is due (checkAlarm 1); otherwise its animation is
        // stopped and rotation reset.
        if(layout_reminder != null && imgView_reminder != null)
        {
            layout_reminder.setTag(item);
            imgView_reminder.setTag(item);

            boolean animate = false;
            if(checkAlarm > 0)
            {
                animate = true;
            }
            Drawable imgDrawable = ResourceUtils.getDrawable(
                    String.format("$user_image;@drawable;vmg_empty_scale=4f;%s",
                            checkAlarm >= 0 ? "vmg_alarm" : "vmg_alarm_inactive"))
                    .getConstantState().newDrawable().mutate();

            imgView_reminder.setImageDrawable(imgDrawable);
            BackgroundUtils.setBackground(imgView_reminder, null);

            if(animate)
            {
                BadgeAnimator.updateTarget(111, imgView_reminder, true, "user_msgs_fav_reminder", activity);
            }
            else
            {
                BadgeAnimator.updateTarget(111, imgView_reminder, false, "user_msgs_fav_reminder", activity);
                imgView_reminder.setPivotX(0);
                imgView_reminder.setPivotY(0);
                imgView_reminder.setRotation(0);
            }

            imgView_reminder.setVisibility(View.VISIBLE);
            imgView_reminder.setOnClickListener(reminderClickListener);

            layout_reminder.setVisibility(View.VISIBLE);
            layout_reminder.setOnClickListener(reminderClickListener);
        }

        // The favorite badge's image and layout carry the message as their tag and are wired to
        // quoteClickListener.
        if(layout_favorite != null && imgView_favorite != null)
        {
            imgView_favorite.setVisibility(View.VISIBLE);
            layout_favorite.setVisibility(View.VISIBLE);

            BackgroundUtils.setBackground(imgView_favorite, null);

            imgView_favorite.setTag(item);
            imgView_favorite.setOnClickListener(quoteClickListener);

            layout_favorite.setTag(item);
            layout_favorite.setOnClickListener(quoteClickListener);
        }

        h.fileAttachmentsPanel.setPAD_V(ViewUtils.dpToPx(2.0f, activity));
        if(h.fileAttachmentsLayout != null && h.fileAttachmentsPanel != null)
        {
            final FixedLineNumberLayout fileAttachmentPanel = h.fileAttachmentsPanel;
            final RelativeLayout fileAttachmentLayout = h.fileAttachmentsLayout;
            final ChatMessage msgForLayout = item;
            // Once the attachment panel is measured, its container width is reapplied from the
            // item's stored maxWidth and contentWidth, because the panel's real size is known only
            // after layout.
            fileAttachmentPanel.setMeasuredListener(new FixedLineNumberLayout.MeasuredListener()
            {
                @Override
                public void onMeasured(View v)
                {
                    if(v != null && v == fileAttachmentPanel)
                    {
                        applyRelativeWidth(fileAttachmentLayout, fileAttachmentPanel, msgForLayout.maxWidth, msgForLayout.contentWidth);
                    }
                }
            });
        }

        // cachedText and cachedQuote are non-null only after a parse that found no pending
        // emoticons, so a null cachedText means the whole markup pass below runs again.
        SpannableStringBuilder msg_dummy = item.cachedText;
        SpannableStringBuilder msg = item.cachedQuote;
        Element sender = item.quoteSender;
        AppLog.ElementId msgId = item.quoteMsgId;
        int sendDate = item.quoteDate;
        ArrayList<ChatMessage.AttachmentInfo> attachments = null;
        ArrayList<String> images = null;
        if(msg_dummy == null)
        {
            String message_ = item.text;
            HashSet<String> emo = new HashSet<>();
            images = new ArrayList<>();

            // A blocked message gets a short styled notice line in markup, followed by a line
            // break, before its real text.
            if(item.isBlocked())
            {
                message_ =
                        "[i][u][size=70%][color=#a00000]Заблокировано сервером" +
                                "[/color][/size][/u][/i]\r\n" + message_;
            }

            // Quote syntax handled: "[quote " + parameters + "]" + content + "[/quote]". For
            // example, from "hi [quote msgid=…;date=1700]old[/quote] there" the parameters are the
            // part between "[quote " and the first "]", the content is "old", and the remaining
            // text is "hi " plus " there". Only the first quote block is taken out.
            if(msg == null)
            {
                String introQuote = "[quote ";
                int quoteStart = message_.indexOf(introQuote);
                if(quoteStart >= 0)
                {
                    String outroQuote = "[/quote]";
                    int quoteEnd = message_.indexOf(outroQuote, quoteStart);
                    if(quoteEnd > 0)
                    {
                        // The parameter block must close before the end tag; otherwise the text is
                        // left unchanged and no quote is shown.
                        int quoteJsonParamsEnd = message_.indexOf("]", quoteStart);
                        if(quoteJsonParamsEnd < quoteEnd)
                        {
                            String quoteContent = message_.substring(quoteJsonParamsEnd + 1, quoteEnd);
                            String jsonParams = message_.substring(quoteStart + introQuote.length(), quoteJsonParamsEnd);
                            message_ = message_.substring(0, quoteStart) + message_.substring(quoteEnd + outroQuote.length());

                            // After decoding, parameters are split on ';' into key=value pairs.
                            // msgid is accepted when type and id are both 0 or more, and sender
                            // when type is above 0 and id is 0 or more. A date that fails to parse
                            // becomes -1, which hides the quote time below.
                            String source = StringUtils.decodeParams(jsonParams);
                            StringUtils.SplitIterator s = new StringUtils.SplitIterator(source);
                            while(!s.isExhausted())
                            {
                                String jsonPair = s.nextPart(";");
                                if(jsonPair.length() > 0)
                                {
                                    if(jsonPair.startsWith("msgid="))
                                    {
                                        AppLog.ElementId copyId =
                                                Element.parseElementId(jsonPair.replace("msgid=", ""));

                                        if(copyId.type >= 0 && copyId.id >= 0)
                                        {
                                            msgId = copyId;
                                        }
                                    }
                                    else if(jsonPair.startsWith("sender="))
                                    {
                                        AppLog.ElementId copySender =
                                                Element.parseElementId(jsonPair.replace("sender=", ""));

                                        if(copySender.type > 0 && copySender.id >= 0)
                                        {
                                            sender = ChatFactory.getElement(copySender.id, copySender.type);
                                        }
                                    }
                                    else if(jsonPair.startsWith("date="))
                                    {
                                        sendDate = StringUtils.parseIntOr(jsonPair.replace("date=", ""), -1);
                                    }
                                }
                            }

                            // A quote ending in a files_json block has that block replaced by a
                            // one-word italic label, singular for one file and plural for more,
                            // placed on a new line when text comes before it. When the JSON does
                            // not parse, the block is dropped with no label.
                            if(quoteContent.endsWith("[/files_json]"))
                            {
                                String startFilesJson = "[files_json]";
                                int filesJsonStart = quoteContent.lastIndexOf(startFilesJson);
                                if(filesJsonStart >= 0)
                                {
                                    String beforeFilesJSON = quoteContent.substring(0, filesJsonStart);
                                    if(filesJsonStart > 0)
                                    {
                                        beforeFilesJSON = beforeFilesJSON + "\r\n";
                                    }
                                    String jsonTrimmed =
                                            quoteContent.substring(
                                                    filesJsonStart + startFilesJson.length(),
                                                    quoteContent.length() - "[/files_json]".length()
                                            ).trim();
                                    JSONObject json = JsonUtils.parseObject(jsonTrimmed);
                                    if(json != null)
                                    {
                                        JSONArray files = JsonUtils.getArray(json, "files", null);
                                        if(files != null && files.length() > 0)
                                        {
                                            String suffix = "";
                                            if(files.length() == 1)
                                            {
                                                suffix = "[i]Файл[/i]";
                                            }
                                            else
                                            {
                                                suffix = "[i]Файлы[/i]";
                                            }
                                            beforeFilesJSON += suffix;
                                        }
                                    }
                                    quoteContent = beforeFilesJSON;
                                }
                            }

                            // Quote markup is rendered with the quote view's own text size and
                            // paint, with inline images capped at half the final text width; no
                            // image URLs or extra parameters are collected for quotes.
                            float textSize = h.quoteTextView.getTextSize();
                            int maxWidth = msgTextFinalWidth / 2;
                            int maxFilesWidth = msgTextFinalWidth / 2;
                            CharSequence charSeq = StringUtils.parseMarkup(quoteContent,
                                    textSize,
                                    emo,
                                    maxWidth,
                                    maxFilesWidth,
                                    null,
                                    null,
                                    -1,
                                    h.quoteTextView.getPaint(),
                                    true);
                            if(charSeq instanceof SpannableStringBuilder)
                            {
                                msg = (SpannableStringBuilder) charSeq;
                            }
                            else
                            {
                                msg = new SpannableStringBuilder(charSeq);
                            }

                            // Emoticons still pending make the quote uncacheable: all four quote
                            // fields on the item are cleared so the next bind parses again, while
                            // the local values are still shown this time.
                            if(emo.size() > 0)
                            {
                                item.cachedQuote = null;
                                item.quoteDate = -1;
                                item.quoteSender = null;
                                item.quoteMsgId = null;
                            }
                            else
                            {
                                item.cachedQuote = msg;
                                item.quoteDate = sendDate;
                                item.quoteSender = sender;
                                item.quoteMsgId = msgId;
                            }
                        }
                    }
                }
            }

            // A trailing files_json block holds a JSON object with a "files" array. Each entry
            // becomes an AttachmentInfo when it has a name and either a file URL or an info URL.
            // The first entry that throws stops the loop, so the entries already read are kept.
            if(message_.endsWith("[/files_json]"))
            {
                String startFilesJson = "[files_json]";
                String endFilesJson = "[/files_json]";
                int filesJsonStart = message_.lastIndexOf(startFilesJson);
                if(filesJsonStart >= 0)
                {
                    String jsonTrimmed =
                            message_.substring(
                                    filesJsonStart + startFilesJson.length(),
                                    message_.length() - endFilesJson.length()
                            ).trim();
                    JSONObject json = JsonUtils.parseObject(jsonTrimmed);
                    if(json != null)
                    {
                        JSONArray files = JsonUtils.getArray(json, "files", null);
                        if(files != null)
                        {
                            for(int f = 0; f < files.length(); f++)
                            {
                                try
                                {
                                    JSONObject file = files.getJSONObject(f);
                                    if(file != null)
                                    {
                                        String file_ext = JsonUtils.getString(file, "file_ext", "");
                                        int file_size = JsonUtils.getInt(file, "file_size", 0);
                                        String file_url = JsonUtils.getString(file, "file_url", "");
                                        String file_page_url = JsonUtils.getString(file, "file_info_url", "");
                                        String file_name = JsonUtils.getString(file, "file_name", "");
                                        String file_delete = JsonUtils.getString(file, "file_delete", "");
                                        if((file_url.length() > 0 || file_page_url.length() > 0) && file_name.length() > 0)
                                        {
                                            ChatMessage.AttachmentInfo v1 = new ChatMessage.AttachmentInfo();
                                            v1.fileName = file_name;
                                            v1.fileUrl = file_url;
                                            v1.infoUrl = file_page_url;
                                            v1.size = file_size;
                                            v1.extension = file_ext;
                                            v1.deleteUrl = file_delete;
                                            if(attachments == null)
                                            {
                                                attachments = new ArrayList<>();
                                            }
                                            attachments.add(v1);
                                        }
                                    }
                                }
                                catch(Exception err)
                                {
                                    break;
                                }
                            }

                        }
                    }

                    // A block starting at index 0 means the message is only attachments, so the
                    // body text is emptied and hidden later; otherwise the text before the block
                    // stays as the body.
                    if(filesJsonStart == 0)
                    {
                        item.onlyAttachments = true;
                        message_ = "";
                    }
                    else if(filesJsonStart > 0)
                    {
                        item.onlyAttachments = false;
                        message_ = String.format("%s", message_.substring(0, filesJsonStart));
                    }
                }
            }

            // Extra URL parameters built from the message's type and id are passed to the markup
            // parser for links in the body.
            String additionalParams =
                    UrlParams.build(null, item.type, item.id);


            float textSize = h.msgText.getTextSize();
            int maxWidth = msgTextFinalWidth / 2;
            int maxFilesWidth = msgTextFinalWidth / 2;
            CharSequence charSeq = StringUtils.parseMarkup(message_,
                    textSize,
                    emo,
                    maxWidth,
                    maxFilesWidth,
                    images,
                    additionalParams,
                    -1,
                    h.msgText.getPaint(),
                    true);
            if(charSeq instanceof SpannableStringBuilder)
            {
                msg_dummy = (SpannableStringBuilder) charSeq;
            }
            else
            {
                msg_dummy = new SpannableStringBuilder(charSeq);
            }

            // imageUrls and attachments are replaced only when the new lists are non-empty, so an
            // earlier non-empty list on the item is left as it was otherwise.
            item.hasImages = (images.size() > 0);
            if(images.size() > 0)
            {
                item.imageUrls = new ArrayList<>();
                item.imageUrls.addAll(images);
            }

            if(attachments != null && attachments.size() > 0)
            {
                item.attachments = new ArrayList<>();
                item.attachments.addAll(attachments);
            }

            storeImageUrls(item, images);
            item.pendingCount = emo.size();
            // pendingCount records how many emoticons were not ready. With any pending, both text
            // caches are cleared so a later bind re-renders once they arrive; their names are
            // added to the pendingEmoticons collection, which this class does not declare.
            if(emo.size() > 0)
            {
                item.cachedText = null;
                item.cachedQuote = null;
            }
            else
            {
                item.cachedText = msg_dummy;
            }

            pendingEmoticons.addAll(emo);
        }

        // A quote is shown only for non-empty rendered text. Its ItemRef, built only when a quoted
        // message id is known, becomes the tag and click target on the quote views; without it
        // those views get no click listener.
        boolean isQuote = (msg != null && msg.length() > 0);
        AppLog.ItemRef quoteRef = (isQuote && msgId != null) ? new AppLog.ItemRef(msgId.type, msgId.id, sendDate) : null;
        if(h.quoteView != null)
        {
            if(isQuote)
            {
                // Quote text and time use 0.9 times the normal text and small font sizes; for
                // example, a text size of 20 gives 18.
                float quoteTextMul = 0.9f;
                float quoteFontSize = AppSettings.getTextFontSize() * quoteTextMul;
                float quoteTimeFontSize = AppSettings.getSmallFontSize() * quoteTextMul;
                int quoteSenderColor = IntentExtras.quoteTextColor;
                String quoteSenderBaseColor = "#002880";
                int quoteTextColor = IntentExtras.quoteTextColor;

                if(h.quoteTextView != null)
                {
                    ViewUtils.applyDefaultFont(h.quoteTextView, null);
                    ViewUtils.setTextSize(h.quoteTextView, quoteFontSize);
                    h.quoteTextView.setLinkTextColor(Color.parseColor(quoteSenderBaseColor));
                    h.quoteTextView.setTextColor(quoteTextColor);
                    h.quoteTextView.setText(msg);
                }

                if(h.quoteSenderName != null && sender != null)
                {
                    ViewUtils.applyDefaultFont(h.quoteSenderName, null);
                    h.quoteSenderName.setVisibility(View.VISIBLE);
                    h.quoteSenderName.setTypeface(h.quoteSenderName.getTypeface(), Typeface.BOLD);
                    ViewUtils.setTextSize(h.quoteSenderName, quoteFontSize);

                    AppLog.assertNotNull(sender);
                    h.quoteSenderName.setText(sender.getDisplayName());
                    h.quoteSenderName.setTextColor(quoteSenderColor);
                    // The sender line gets the ItemRef tag and the sender click listener only when
                    // both a listener and a quoted message id exist; otherwise the tag and
                    // listener are cleared.
                    if(senderClickListener != null)
                    {
                        if(h.quoteTopLine != null)
                        {
                            h.quoteTopLine.setTag(quoteRef);
                            h.quoteTopLine.setOnClickListener(quoteRef != null ? senderClickListener : null);
                        }

                        h.quoteSenderName.setTag(quoteRef);
                        h.quoteSenderName.setOnClickListener(quoteRef != null ? senderClickListener : null);
                    }
                    else
                    {
                        if(h.quoteTopLine != null)
                        {
                            h.quoteTopLine.setTag(null);
                            h.quoteTopLine.setOnClickListener(null);
                        }

                        h.quoteSenderName.setTag(null);
                        h.quoteSenderName.setOnClickListener(null);
                    }
                }
                else if(h.quoteSenderName != null)
                {
                    h.quoteSenderName.setVisibility(View.GONE);
                }

                // The quote time is shown only for a positive date and is formatted relative to
                // this message's own send time; it becomes clickable only when a sender is also
                // known.
                if(h.quoteTime != null && sendDate > 0)
                {
                    ViewUtils.applyDefaultFont(h.quoteTime, null);
                    h.quoteTime.setVisibility(View.VISIBLE);
                    ViewUtils.setTextSize(h.quoteTime, quoteTimeFontSize);
                    h.quoteTime.setTextColor(quoteTextColor);
                    String sendDateStr = StringUtils.formatQuoteDate(item.sendTime, sendDate);
                    h.quoteTime.setText(sendDateStr);
                    h.quoteTime.setTag(sender != null ? quoteRef : null);
                    h.quoteTime.setOnClickListener(sender != null && quoteRef != null ? senderClickListener : null);
                }
                else if(h.quoteTime != null)
                {
                    h.quoteTime.setVisibility(View.GONE);
                }
            }

            if(isQuote)
            {
                h.quoteView.setTag(quoteRef);
                if(h.quoteTextView != null)
                {
                    h.quoteTextView.setTag(
                            quoteRef);
                }
            }
            else
            {
                if(h.quoteTextView != null)
                {
                    h.quoteTextView.setTag(null);
                }

                h.quoteView.setTag(null);
            }

            h.quoteView.setOnClickListener(quoteRef != null ? senderClickListener : null);
            if(h.quoteTextView != null)
            {
                h.quoteTextView.setOnClickListener(quoteRef != null ? senderClickListener : null);
            }

            h.quoteView.setVisibility(isQuote ? View.VISIBLE : View.GONE);
        }

        h.msgText.setText(msg_dummy);
        ViewUtils.refreshText(h.msgText);

        // The time label gets two leading spaces to separate it from the text, plus one trailing
        // space when a status icon follows. SPAN_EXCLUSIVE_INCLUSIVE makes the size span also
        // cover any text the postfix view appends at the end.
        String dateLabel = item.formatDate(false);
        dateLabel = "  " + dateLabel;
        boolean hasStatusIcon = hasIndicators(item);
        if(hasStatusIcon) dateLabel = dateLabel + " ";
        SpannableStringBuilder dateLabelSpan =
                new SpannableStringBuilder(dateLabel);
        float dateFontSize = AppSettings.getSmallFontSize();
        int requiredDateFontPx = (int) ViewUtils.spToPx(dateFontSize, activity);
        dateLabelSpan.setSpan(
                new AbsoluteSizeSpan(requiredDateFontPx),
                0,
                dateLabel.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        Drawable status = null;
        Drawable statusCloud = null;
        boolean sending = false;
        // Status drawables are mutated copies with fixed bounds, so setting bounds does not change
        // the shared resource. For a message that has not failed, the sending icon is used while
        // it is sending or while it has no server id and is not blocked.
        if(hasStatusIcon)
        {
            if(statusIconWidth < 0)
            {
                statusIconWidth = (int) ResourceUtils.scaledIconSize(0.2f, true);
            }

            if(statusIconHeight < 0)
            {
                statusIconHeight = (int) ResourceUtils.scaledIconSize(0.2f, false);
            }

            status = ResourceUtils.getDrawable(item.getStatusIconName());
            if(status != null)
            {
                status = status.getConstantState().newDrawable().mutate();
                status.setBounds(0, 0, statusIconWidth, statusIconHeight);
            }

            if(!item.isFailed())
            {
                sending = item.isSending();
                if(sending
                        || (item.serverId < 0 && !item.isBlocked()))
                {
                    statusCloud = ResourceUtils.getDrawable("@drawable;vmg_status_message_sending");
                    if(statusCloud != null)
                    {
                        statusCloud = statusCloud.getConstantState().newDrawable().mutate();
                        statusCloud.setBounds(0, 0, statusIconWidth, statusIconHeight);
                    }
                    sending = true;
                }
            }
        }

        // An expanded message skips line counting and is never collapsed here.
        boolean showNextMsgTime = item.expanded;

        int parse_errors = item.lineCount;

        boolean hasImages = item.imageUrls != null && item.imageUrls.size() > 0;
        boolean hasAttachments = item.onlyAttachments;
        if(!hasAttachments)
        {
            hasAttachments = item.attachments != null && item.attachments.size() > 0;
        }

        boolean collapsed = false;
        if(!showNextMsgTime)
        {
            // A lineCount below 0 means the lines were never counted, so they are counted once at
            // msgTextWidth and cached on the item. Only a single line of text without images or
            // attachments records its measured width; otherwise lastLineWidth is -1.
            if(parse_errors < 0)
            {
                parse_errors = ViewUtils.countLines(msg_dummy, h.msgText.getPaint(),
                        msgTextWidth);
                item.lineCount = parse_errors;

                if(parse_errors == 1)
                {
                    if(!hasImages && !hasAttachments)
                    {
                        item.lastLineWidth = ViewUtils.measureTextWidth(msg_dummy, h.msgText.getPaint());
                    }
                    else
                    {
                        item.lastLineWidth = -1;
                    }
                }
            }

            // Fifteen or more lines mark the message as long and collapse it to at most 10 lines;
            // for example, 20 lines shows 10 lines and the expand button.
            if(parse_errors >= 15)
            {
                item.longText = true;
                collapsed = true;
            }
        }

        int lastLineShift = 0;
        // For a single line, the right padding grows by 5dp when the line still fits: with
        // msgTextWidth 816, lastLineWidth 700 and a 10px shift, 710 is no more than 816, so the
        // padding grows from 14 to 24.
        if(parse_errors == 1 && item.lastLineWidth > 0)
        {
            lastLineShift = ViewUtils.dpToPx(5, activity);
            if((item.lastLineWidth + lastLineShift) <= msgTextWidth)
            {
                additionalPadding += lastLineShift;
            }
        }

        if(h.contentMainLayout != null)
            h.contentMainLayout.setPadding(0, 0, additionalPadding, 0);

        // keepExpanded overrides the collapse decided above.
        if(item.keepExpanded)
        {
            collapsed = false;
        }

        if(collapsed)
        {
            h.msgText.setMinLines(1);
            h.msgText.setMaxLines(10);
        }
        else
        {
            h.msgText.setMinLines(0);
            h.msgText.setMaxLines(Integer.MAX_VALUE);
        }

        int buttonSize = 0;
        // The expand arrow overlaps the bottom of the text by the arrow's height, through a
        // negative top margin. Its height plus 2dp padding is passed to the text view as the
        // button size, and the arrow points down when collapsed and up when expanded.
        if(h.moreLayout != null)
        {
            h.moreLayout.setVisibility(item.longText ? View.VISIBLE : View.GONE);
            if(h.moreImg != null && item.longText)
            {
                int basePadding = ViewUtils.dpToPx(2.0f, activity);
                if(cachedIconHeight < 0)
                {
                    h.moreImg.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    cachedIconHeight = h.moreImg.getMeasuredHeight();
                }

                final LinearLayout.LayoutParams expandParams = new LinearLayout.LayoutParams(
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                expandParams.setMargins(0, -cachedIconHeight, 0, 0);
                h.moreLayout.setLayoutParams(expandParams);
                h.moreLayout.setPadding(h.moreLayout.getPaddingLeft(), basePadding,
                        h.moreLayout.getPaddingRight(),
                        h.moreLayout.getPaddingBottom());
                buttonSize = (basePadding + cachedIconHeight);

                h.moreImg.setRotation(collapsed ? 0 : 180);
            }

            final TextViewWithPostfix bodyRef = h.msgText;
            final ChatMessage msgRef = item;
            final ImageView moreIcon = h.moreImg;
            // Toggling flips expanded, sets the line limits directly on the bound text view,
            // clears keepExpanded and rotates the arrow; the posted DelayedRunner task carries the
            // chat id and message. Presses on messages not marked long are ignored.
            h.moreLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(view == null || !msgRef.longText) return;

                    boolean wasExpanded = msgRef.expanded;
                    if(bodyRef != null)
                    {
                        if(wasExpanded)
                        {
                            bodyRef.setMinLines(1);
                            bodyRef.setMaxLines(10);
                        }
                        else
                        {
                            bodyRef.setMinLines(0);
                            bodyRef.setMaxLines(Integer.MAX_VALUE);
                        }

                    }

                    boolean newStatus = !wasExpanded;
                    msgRef.expanded = newStatus;
                    msgRef.keepExpanded = false;
                    if(moreIcon != null)
                        moreIcon.setRotation(newStatus ? 180 : 0);

                    DelayedRunner.post(142, 2, chatId, msgRef);
                }
            });
        }

        // the time and status go into the text postfix unless there are file attachments
        boolean hideDate = !hasAttachments;

        // The postfix is reset and rebuilt on each bind: with no attachments the time and status
        // go after the text, otherwise the postfix is hidden and the time row under the
        // attachments is used. updatePostfix must run after the postfix settings.
        h.msgText.setSelected(false);
        h.msgText.setVisibility(item.onlyAttachments ? View.GONE : View.VISIBLE);
        h.msgText.resetPostfix();
        h.msgText.setMaxAvailableWidth(msgTextWidth);
        h.msgText.setCorrespondingMsgItem(item);
        h.msgText.setMoreBtnSize(buttonSize);
        if (hideDate)
        {
            h.msgText.setPostfixTextSize(requiredDateFontPx);
            h.msgText.setPostfixTextColor("#ACB5DD");
            h.msgText.setPostfixText(dateLabelSpan);
            h.msgText.setStatusIcons(status,
                    statusIconWidth, statusIconHeight,
                    statusCloud,
                    sending);
        }
        else
        {
            h.msgText.hidePostfix();
        }

        h.msgText.updatePostfix();

        if(h.msgText.getLayout() != null)
        {
            Logger.warn("FIRSTLINE", "lay not null");
        }

        h.msgText.setLinksClickable(true);

        // Binding a row drops any link selection left from an earlier long press.
        clearSelection();

        // Each touch on the text is resolved to a character offset, the URL spans at that offset
        // are found, and then either a link is opened, a link menu is shown, or the press falls
        // back to the message long-click action.
        h.msgText.setMovementMethod(LinkMovement.create(activity, new LinkMovement.TouchCallback()
        {
            @Override
            public void onLinkTouch(LinkMovement.TouchInfo tinfo, boolean longclick)
            {
                if(tinfo == null) return;

                float x = tinfo.screenX;
                float y = tinfo.screenY;

                Rect globRect = new Rect();
                tinfo.widget.getGlobalVisibleRect(globRect);

                // Raw screen coordinates are kept for placing menus, while x and y are turned into
                // layout coordinates by removing the total padding and adding the scroll, so
                // getLineForVertical and getOffsetForHorizontal refer to the text layout.
                int iRawX = (int) x;
                int iRawY = (int) y;
                x = tinfo.x;
                int iY = (int) tinfo.y;
                int iX = (int) x - tinfo.widget.getTotalPaddingLeft();
                iY -= tinfo.widget.getTotalPaddingTop();
                x -= (tinfo.widget.getTotalPaddingLeft() * 1.0f);

                iX += tinfo.widget.getScrollX();
                iY += tinfo.widget.getScrollY();
                x += (tinfo.widget.getScrollX() * 1.0f);
                Layout layout = tinfo.widget.getLayout();
                int line = layout.getLineForVertical(iY);
                int off = layout.getOffsetForHorizontal(line, x);

                URLSpan[] urls = tinfo.buffer.getSpans(off, off, URLSpan.class);
                // A touch outside every link only clears any selection and, for a long press, runs
                // the message long-click handler with a null view.
                if(urls.length == 0)
                {
                    if(selectionHolder != null && selectionHolder.selectedText != null)
                    {
                        Selection.setSelection(selectionHolder.selectedText, 0, 0);
                        selectionHolder.selectedText = null;
                    }

                    if(longclick)
                    {
                        if(msgLongClickListner != null)
                        {
                            msgLongClickListner.onLongClick(null);
                        }
                    }

                    return;
                }

                boolean hasRange = urls.length > 1;
                URLSpan found = null;
                int fromOff, toOff;

                // Picks the first span whose range contains the offset. When several spans cover
                // the offset, the touch x must also fall within the span's horizontal extent; a
                // span whose end lies at or left of its start, as when it wraps onto a new line,
                // only requires x to be at or past its start. When no span qualifies, found stays
                // null.
                for(int f = 0; f < urls.length; f++)
                {
                    found = urls[f];
                    fromOff = tinfo.buffer.getSpanStart(found);
                    if(fromOff <= off)
                    {
                        toOff = tinfo.buffer.getSpanEnd(found);
                        if(!(toOff < off))
                        {
                            boolean check = true;
                            if(hasRange)
                            {
                                double fromOffXPos =
                                        layout.getPrimaryHorizontal(fromOff);
                                double toOffXPos =
                                        layout.getPrimaryHorizontal(toOff);

                                if((toOffXPos <= 0) ||
                                        (toOffXPos < fromOffXPos))
                                {
                                    if(!(iX < fromOffXPos))
                                        check = true;
                                    else
                                        check = false;
                                }
                                else
                                {
                                    check =
                                            (iX >= fromOffXPos && iX < toOffXPos);
                                }
                            }

                            if(check)
                                break;
                        }
                    }

                    found = null;
                }

                String url = null;

                if(found != null)
                {
                    String scheme =
                            found.getURL();
                    // URLs that are neither prefixed with the app scheme string nor local are
                    // wrapped by LocalDatabase.wrap before use; the others are passed through
                    // unchanged.
                    if(scheme != null && !scheme.startsWith("TalvovanAppUrlPrefix")
                            && !UrlBuilder.isLocal(scheme))
                    {
                        url = LocalDatabase.wrap(scheme);
                    }
                    else
                    {
                        url = scheme;
                    }
                }

                // Any earlier selection is cleared before this touch's action, so at most one link
                // selection exists.
                if(selectionHolder != null && selectionHolder.selectedText != null)
                {
                    Selection.setSelection(selectionHolder.selectedText, 0, 0);
                    selectionHolder.selectedText = null;
                }

                if(!longclick)
                {
                    LinkClickHandler.openUrl(
                        url, activity, tinfo.widget, iRawX, iRawY, false);
                }
                else
                {
                    // A long press selects the range of the last span at the offset, records that
                    // buffer in the shared holder for later clearing, and shows the link menu at
                    // the raw screen position.
                    int spanStart = tinfo.buffer.getSpanStart(urls[urls.length - 1]);
                    int spanEnd = tinfo.buffer.getSpanEnd(urls[urls.length - 1]);

                    Selection.setSelection(tinfo.buffer, spanStart, spanEnd);

                    selectionHolder.selectedText = tinfo.buffer;

                    LinkClickHandler.showLinkMenu(url, activity, tinfo.widget, iRawX, iRawY);
                }
            }
        }));
        h.msgText.setFocusable(true);
        h.msgText.setLinkTextColor(Color.parseColor("#002880"));

        if(item.showDateHeader)
        {
            ViewUtils.applyDefaultFont(h.dateText, activity);
            float newDateFontSize = AppSettings.getTextFontSize();
            ViewUtils.setTextSize(h.dateText, newDateFontSize);
            h.dateText.setText(item.formatDate(true));
            ViewUtils.applyDateStyle(h.dateText, activity);

            h.dateText.setVisibility(View.VISIBLE);
        }

        h.dateLayout.setVisibility(item.showDateHeader ? View.VISIBLE : View.GONE);

        // Forwarded, reply and resent messages that have not failed get a tinted row background;
        // every other row is reset to transparent because the view may be recycled.
        boolean forward = (!item.isFailed() && (item.isForwarded()
                || item.isReply() || item.isResent()));

        if(forward)
        {
            h.mainLayout.setBackgroundColor(Color.parseColor("#E9FCEB"));
        }
        else
        {
            h.mainLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        if(h.bgLayout != null)
            h.bgLayout.setBackgroundColor(Color.TRANSPARENT);

        int finalWidth = -1;
        int widthFromLayout = 0;
        int authorWidth = 0;
        // The original author block is measured at wrap size and its width is capped at the item's
        // maxWidth; the result is the starting content width for the attachment panel.
        if(h.originalAuthorLayout != null && h.originalAuthorImg != null
                && h.originalAuthorName != null && h.originalSendDate != null)
        {
            boolean originalAuthorSet = item.hasOriginalAuthor();
            h.originalAuthorLayout.setVisibility(originalAuthorSet ? View.VISIBLE : View.GONE);
            if(originalAuthorSet)
            {
                AppLog.assertNotNull(item.originalAuthor);
                Drawable contactAvatar =
                        AvatarLoader.getAvatar((Contact) item.originalAuthor, true);
                h.originalAuthorImg.setImageDrawable(contactAvatar);
                h.originalAuthorImg.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        BaseActivity.openProfile(activity, item.originalAuthor);
                    }
                });

                ViewUtils.applyDefaultFont(h.originalAuthorName, activity);
                float newDateFontSize = AppSettings.getNameFontSize();
                ViewUtils.setTextSize(h.originalAuthorName, newDateFontSize);
                h.originalAuthorName.setText(item.originalAuthor.getDisplayName());

                ViewUtils.applyDefaultFont(h.originalSendDate, activity);
                newDateFontSize = AppSettings.getSmallFontSize();
                ViewUtils.setTextSize(h.originalSendDate, newDateFontSize);
                h.originalSendDate.setText(StringUtils.formatTime(item.originalSendDate, true));

                h.originalAuthorLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                authorWidth = h.originalAuthorLayout.getMeasuredWidth();
                authorWidth = applyLinearWidth(h.originalAuthorLayout, item.maxWidth, authorWidth);
            }
        }

        // Attachment views from an earlier bind are removed first and the panel hidden, so only
        // this message's files are added below.
        hideAttachments(h.fileAttachmentsLayout, h.fileAttachmentsPanel);

        if(item.attachments != null && item.attachments.size() > 0)
        {
            finalWidth = -1;
            int attIndex = 0;
            for(int f = 0; f < item.attachments.size(); f++)
            {
                ChatMessage.AttachmentInfo v1 = item.attachments.get(f);
                if(v1 == null) continue;

                final ImageView finalMenuViewRef = menuRef;

                // Long presses on any part of an attachment click the row's menu image; the views
                // are measured one by one, finalWidth keeps the widest, and widthFromLayout ends
                // as the width of the last one added.
                final View attachmentView =
                        createAttachmentView(activity, v1,
                                new View.OnLongClickListener()
                                {
                                    @Override
                                    public boolean onLongClick(View view)
                                    {
                                        if(finalMenuViewRef != null)
                                        {
                                            finalMenuViewRef.performClick();
                                        }
                                        else
                                        {
                                            return false;
                                        }
                                        return true;
                                    }
                                }, attIndex > 0);

                if(attachmentView != null)
                {
                    attachmentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    widthFromLayout = attachmentView.getMeasuredWidth();
                    if(widthFromLayout > finalWidth)
                    {
                        finalWidth = widthFromLayout;
                    }

                    h.fileAttachmentsPanel.addView(attachmentView);
                    attIndex++;
                }
            }

            // Content width is the larger of the author block and the widest attachment, then
            // stored on the item for the measure callback and the time placement below.
            if(finalWidth > authorWidth)
            {
                authorWidth = finalWidth;
            }

            if(attIndex > 0)
            {
                h.fileAttachmentsPanel.setVisibility(View.VISIBLE);
                applyRelativeWidth(h.fileAttachmentsLayout, h.fileAttachmentsPanel, msgTextWidth, authorWidth);
            }
        }

        item.contentWidth = authorWidth;

        h.fileTimeStatusLayout.setVisibility(hideDate ? View.GONE : View.VISIBLE);
        if (!hideDate)
        {
            h.fileTimeText.setTypeface(h.msgText.getTypeface());
            h.fileTimeText.setText(dateLabelSpan);
            h.fileTimeText.setTextColor(Color.parseColor("#ACB5DD"));

            // The status image is shown when there is a status icon, or when there is a sending
            // icon and the message is sending. The sending icon animates; otherwise the animation
            // is stopped and rotation reset, since a recycled row may have been animating.
            if(!(status == null && (statusCloud == null || !sending)))
            {
                ResourceUtils.setSize(h.fileStatusImg, statusIconWidth, statusIconHeight);
                if(sending)
                {
                    h.fileStatusImg.setImageDrawable(statusCloud);
                    BadgeAnimator.updateTarget(555, h.fileStatusImg, true, "msg.getstatus", activity);
                }
                else
                {
                    BadgeAnimator.updateTarget(555, h.fileStatusImg, false, "msg.getstatus", activity);
                    h.fileStatusImg.setPivotX(0);
                    h.fileStatusImg.setPivotY(0);
                    h.fileStatusImg.setRotation(0);
                    h.fileStatusImg.setImageDrawable(status);
                }
                h.fileStatusImg.setVisibility(View.VISIBLE);
            }
            else
            {
                h.fileStatusImg.setVisibility(View.GONE);
            }

            // The time row is measured unconstrained to learn its natural size, which decides
            // whether it can sit beside the last attachment.
            h.fileTimeStatusLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            int timeStatusWidth = h.fileTimeStatusLayout.getMeasuredWidth();
            int timeStatusHeight = h.fileTimeStatusLayout.getMeasuredHeight();

            // a negative top margin pulls the time and status up beside the last attachment
            int topMargin;
            // When the widest attachment fills the text width, the time is pulled up beside the
            // last attachment only if it fits in the space left on that row.
            if(finalWidth >= msgTextWidth)
            {
                if((widthFromLayout + timeStatusWidth) > msgTextWidth)
                {
                    topMargin = 0;
                }
                else
                {
                    topMargin = -timeStatusHeight;
                }
                timeStatusWidth = 0;
            }
            else if(item.attachmentRowCount() == 1)
            {
                // With one attachment row: for a 300px file, a 120px time row and msgTextWidth
                // 816, 420 is under 816, so the time moves up and contentWidth grows to 420 when
                // smaller; if the sum does not fit, the time drops to its own line.
                int lastRowWidth = widthFromLayout + timeStatusWidth;
                if(lastRowWidth < msgTextWidth)
                {
                    topMargin = -timeStatusHeight;
                    if(lastRowWidth > item.contentWidth)
                    {
                        item.contentWidth = lastRowWidth;
                    }
                }
                else
                {
                    topMargin = 0;
                    timeStatusWidth = 0;
                }
            }
            else
            {
                // With several rows, the time moves up only if the gap between the narrower of the
                // text width and the widest attachment, minus the last attachment's width, can
                // hold it.
                if((Math.min(msgTextWidth, finalWidth) - widthFromLayout) < timeStatusWidth)
                {
                    topMargin = 0;
                }
                else
                {
                    topMargin = -timeStatusHeight;
                }
                timeStatusWidth = 0;
            }

            // Only the single-row case that moved the time up keeps a width here, and the panel
            // width is then reapplied with the grown contentWidth.
            if(timeStatusWidth > 0)
            {
                applyRelativeWidth(h.fileAttachmentsLayout, h.fileAttachmentsPanel, msgTextWidth, item.contentWidth);
            }

            ViewGroup.MarginLayoutParams finalLayoutParams =
                    (RelativeLayout.LayoutParams) h.fileTimeStatusLayout.getLayoutParams();
            if(finalLayoutParams != null)
            {
                finalLayoutParams.setMargins(0, topMargin, 0, 0);
                h.fileTimeStatusLayout.setLayoutParams(finalLayoutParams);
            }

        }

        // Margins and layout params changed above, so the whole bubble is laid out again.
        h.totalLayout.requestLayout();

        clearHighlights();
        return v;
    }

    /**
     * Builds one attachment row with a type icon, the file name and an optional size. A click
     * opens the info page when there is one, otherwise sends a VIEW intent for the decoded file
     * URL. The same long-click listener is put on all four views, so a long press anywhere on the
     * row behaves the same.
     */
    public static View createAttachmentView(final BaseActivity activity,
            final ChatMessage.AttachmentInfo info,
            View.OnLongClickListener listener, boolean notFirst)
    {
        if(info == null) return null;

        View view = BaseActivity.getInflater(activity)
                .inflate(R.layout.file_attachment_in_list_layout, null);
        ImageView extensionImg = (ImageView)
                view.findViewById(R.id.fileAttachmentInListExtensionImg);
        TextView fileNameText = (TextView)
                view.findViewById(R.id.fileAttachmentInListFileNameText);
        TextView fileSizeText = (TextView)
                view.findViewById(R.id.fileAttachmentInListFileSizeText);

        extensionImg.setImageDrawable(ResourceUtils.getDrawable(String.format(
                "$user_image;@drawable;vmg_empty_scale=1.5f;%s", FileIconHelper.getIconName(info.fileName))));

        int sizeWidth;
        // The size label is shown only for a positive size; its measured width becomes the right
        // padding of the name, so for a 60px size label the name keeps 60px free on its right.
        if(info.size > 0)
        {
            ViewUtils.applyAttachmentFont(fileSizeText, activity);
            ViewUtils.setTextSize(fileSizeText, AppSettings.getSmallFontSize());
            fileSizeText.setText(String.format("(%s)", StringUtils.formatSize(info.size)));
            fileSizeText.setTextColor(Color.parseColor("#000000"));
            fileSizeText.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            sizeWidth = fileSizeText.getMeasuredWidth();
        }
        else
        {
            fileSizeText.setText("");
            sizeWidth = 0;
        }

        fileNameText.setPadding(0, 0, sizeWidth, 0);
        ViewUtils.applyAttachmentFont(fileNameText, activity);
        ViewUtils.setTextSize(fileNameText, AppSettings.getTextFontSize());
        fileNameText.setTextColor(Color.parseColor("#000000"));
        fileNameText.setText(info.fileName);

        View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View clicked)
            {
                if(info.infoUrl != null && info.infoUrl.length() > 0)
                {
                    LinkClickHandler.openUrl(LinkResolver.resolve(info.infoUrl), activity, null, -1, -1, false);
                }
                else if(info.fileUrl != null && info.fileUrl.length() > 0)
                {
                    String fileUrl = AppLog.resolveUrl(UrlCodec.decode(info.fileUrl));
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(fileUrl));
                    BaseActivity.startActivitySafe(activity, intent, "msglist:file_click");
                }
            }
        };

        fileNameText.setOnClickListener(clickListener);
        view.setOnClickListener(clickListener);

        extensionImg.setOnLongClickListener(listener);
        fileNameText.setOnLongClickListener(listener);
        view.setOnLongClickListener(listener);
        fileSizeText.setOnLongClickListener(listener);

        return view;
    }

    /**
     * Returns the tagged image URL string stored for this message id, or null when none is stored
     * or the id is null.
     */
    public String getImageUrls(AppLog.ElementId itemElementId)
    {
        if(itemElementId == null) return null;
        return imageUrlsByMessage.get(itemElementId);
    }

    /**
     * Stores the image URLs as one tagged string: two URLs give
     * "<img_url_0>a</img_url_0><img_url_1>b</img_url_1><img_count>2</img_count>". An empty or null
     * list removes any entry for the message.
     */
    private void storeImageUrls(ChatMessage item,
            ArrayList<String> images)
    {
        if(item == null) return;

        AppLog.ElementId imgKey =
                new AppLog.ElementId(
                        item.type, item.id);

        if(images == null || images.size() == 0)
        {
            imageUrlsByMessage.remove(imgKey);
        }
        else
        {
            StringBuilder imgStr = new StringBuilder();
            String tmpl = "img_url_%d";
            for(int f = 0; f < images.size(); f++)
            {
                String imgTag = String.format(tmpl, f);
                imgStr.append(
                        String.format(
                                "<%s>%s</%s>", imgTag, images.get(f), imgTag
                        )
                );
            }

            imgStr.append(String.format(
                    "<%s>%d</%s>", "img_count", images.size(), "img_count"
                    ));
            imageUrlsByMessage.put(imgKey, imgStr.toString());
        }
    }

    /**
     * The one-shot listener is cleared before it is called, so the callback can register a new
     * listener for the next change without it being overwritten.
     */
    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();

        if(dataChangedListener != null)
        {
            View.OnClickListener listener = this.dataChangedListener;
            dataChangedListener = null;
            listener.onClick(null);
        }
    }

    private void fireUpdateListener()
    {
        if(updateListener != null) updateListener.onUpdate();
    }

    /**
     * A message shows a status indicator while sending, after failing, or when it is outgoing from
     * an account other than the current one.
     */
    public static boolean hasIndicators(ChatMessage item)
    {
        if(item == null) return false;
        boolean hasIndicators = false;

        if(item.isSending()) hasIndicators = true;
        else if(item.isFailed()) hasIndicators = true;
        else if(item.outgoing && item.accountId != Accounts.getCurrentAccountId())
        {
            hasIndicators = true;
        }

        return hasIndicators;
    }

    /**
     * Returns 2 when the message is not first in its series and 11 when it is, for either
     * direction, and 0 for null; getView converts the value from dp to px.
     */
    private int getTimePadding(ChatMessage item)
    {
        int v = 0;

        if(item != null)
        {
            boolean withAttachments = item.firstInSeries;

            if((item.outgoing) ? (!withAttachments) : (!withAttachments))
            {
                v = 2;
            }
            else
            {
                v = 11;
            }
        }

        return v;
    }

    /**
     * Chooses among eight bubbles: incoming or outgoing, first in series or not, and the search
     * variant when the message is selected. Returns 0 for a null message.
     */
    private int getBubbleResource(ChatMessage msg, boolean appendSearch)
    {
        int res = 0;
        if(msg != null)
        {
            boolean nextMsgTime = !msg.outgoing;
            boolean bigTime = msg.firstInSeries;
            res = nextMsgTime ? (bigTime ? appendSearch ?
                    R.drawable.search_incoming1 : R.mipmap.incoming
                    : appendSearch ? R.drawable.search_incoming2 : R.mipmap.incoming2)
                    : (bigTime ? appendSearch ? R.drawable.search_outcoming1
                    : R.mipmap.outcoming : appendSearch ?
                    R.drawable.search_outcoming2 : R.mipmap.outcoming2);
        }

        return res;
    }

    public void resetBusy()
    {
        busyCount = 0;
    }

    public void incrementBusy()
    {
        busyCount++;
    }

    public void decrementBusy()
    {
        busyCount--;
    }

    public boolean isBusy()
    {
        return busyCount > 0;
    }

    public void setDataChangedListener(View.OnClickListener listener)
    {
        dataChangedListener = listener;
    }

    /**
     * Sets the container's width to padmsgwidth when that is positive and smaller than the
     * measured width, otherwise to wrap content, and returns the width in effect: padmsgwidth 400
     * with 450 measured gives 400, padmsgwidth 0 gives back 450. The new params are LinearLayout
     * params, so the container's parent must be a LinearLayout.
     */
    private int applyLinearWidth(LinearLayout container,
            int padmsgwidth, int currenchWidth)
    {
        if(container != null)
        {
            int height = -1;
            if(container.getVisibility() == View.GONE)
            {
                height = 0;
            }

            int layoutWidth;
            if(padmsgwidth > 0 && padmsgwidth < currenchWidth)
            {
                currenchWidth = padmsgwidth;
                layoutWidth = padmsgwidth;
            }
            else
            {
                layoutWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            LinearLayout.LayoutParams finalMeasuredParams =
                    new LinearLayout.LayoutParams(
                            layoutWidth,
                            height <= 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : height);

            container.setLayoutParams(finalMeasuredParams);
        }

        return currenchWidth;
    }

    /**
     * Width rule: padmsgwidth is used when it is positive and below i, otherwise the container
     * wraps its content; for example i 816 and padmsgwidth 420 gives 420, while 900 gives wrap
     * content. The params are LinearLayout params, so the container's parent must be a
     * LinearLayout.
     */
    private void applyRelativeWidth(RelativeLayout container,
            FixedLineNumberLayout layout, int i, int padmsgwidth)
    {
        if(layout != null && container != null)
        {
            int height = -1;
            if(layout.getVisibility() == View.GONE)
            {
                height = 0;
            }

            LinearLayout.LayoutParams finalMeasuredParams =
                    new LinearLayout.LayoutParams(
                            padmsgwidth > 0 && padmsgwidth < i ? padmsgwidth : ViewGroup.LayoutParams.WRAP_CONTENT,
                            height <= 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : height);

            container.setLayoutParams(finalMeasuredParams);
        }
    }

    /**
     * Empties and hides the attachment panel and resets its container to wrap content by passing
     * -1 for both widths.
     */
    private void hideAttachments(RelativeLayout container, FixedLineNumberLayout layout)
    {
        if(layout != null)
        {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);

            applyRelativeWidth(container, layout, -1, -1);
        }
    }

    /**
     * Skips the lookup when nothing is selected, otherwise checks membership by the message's type
     * and id.
     */
    public boolean isMessageSelected(ChatMessage msg)
    {
        if(msg == null) return false;
        if(selectedSet.size() == 0) return false;
        return selectedSet.contains(msg.type, msg.id);
    }

    /**
     * Fires the update listener only for a non-null message that reports it needs an update, and
     * returns whether it fired.
     */
    public boolean onMessageUpdated(ChatMessage msg)
    {
        boolean updated = false;
        if(msg == null) return updated;

        if(msg.needsUpdate())
        {
            updated = true;
            fireUpdateListener();
        }
        else
        {
            updated = false;
        }
        return updated;
    }

    /**
     * Removes every recorded background span from its text, skipping null keys or values, then
     * empties the map so each span is removed only once.
     */
    public void clearHighlights()
    {
        if(highlightSpans != null)
        {
            Spannable from;
            BackgroundColorSpan span;
            for(Map.Entry<Spannable, BackgroundColorSpan> entry :
                    highlightSpans.entrySet())
            {
                if(entry.getKey() == null || entry.getValue() == null) continue;

                from = entry.getKey();
                span = entry.getValue();
                from.removeSpan(span);
            }

            highlightSpans.clear();
        }
    }

    /**
     * Collapses the last long-press link selection to an empty range and forgets it; calling it
     * with no selection does nothing.
     */
    public void clearSelection()
    {
        if(selectionHolder != null && selectionHolder.selectedText != null)
        {
            Selection.setSelection(selectionHolder.selectedText, 0, 0);
            selectionHolder.selectedText = null;
        }
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }
}
