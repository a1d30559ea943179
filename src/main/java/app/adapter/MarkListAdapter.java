/*
 * Binds a list of MarkItem objects to rows inflated from one_mark_row_layout. getView reuses or
 * inflates a row and caches its child views in a MarkViewHolder stored as the row's tag. It wraps
 * the two MarkClickListeners in per-row click listeners bound to that item and hands everything to
 * the static fillViewForMark. fillViewForMark switches each row by markItem.visible: when true
 * only the action strip with its button shows, otherwise it fills the icon, badges, title, element
 * text, date, reminder, menu button and separator. When addElegantTextHeight is set, it then
 * measures the shown text views and shifts their parents vertically to centre one to three lines
 * against the icon height.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.animation.BackgroundUtils;
import app.animation.BadgeAnimator;
import app.animation.DisplayUtils;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.favorites.FavoriteStore;
import app.element.ElementMarksController;
import app.element.FontSettings;
import app.model.AvatarLoader;
import app.model.Contact;
import model.Element;
import app.model.ImageDrawableFactory;
import core.AppLog;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;

/**
 * Count and items come from the marks list through the overridden getCount and getItem, not from
 * ArrayAdapter's own storage, which the constructor never fills.
 */
public class MarkListAdapter extends ArrayAdapter {

    /**
     * getView wraps the first listener in clickFirst and the second in clickSecond, each passing
     * the row's own MarkItem.
     */
    public interface MarkClickListener {
        void onMarkClick(MarkItem markItem);
    }

    private final BaseActivity activity;
    /**
     * Set as-is on the menu button and its layout, which carry the MarkItem as their tag, so this
     * listener has to read the item from the clicked view's tag.
     */
    private View.OnClickListener rowClickListener;
    /**
     * Receives taps from most parts of a row (action strip, content, texts, dates, reminder); when
     * null those taps do nothing.
     */
    private MarkClickListener firstActionListener;
    /**
     * Receives taps only from the icon image and its surrounding frame.
     */
    private MarkClickListener secondActionListener;
    /**
     * Row position is the index into this list; fillViewForMark also reads position + 1 to decide
     * the separator line under folders.
     */
    private List<MarkItem> marks;
    /**
     * Handed unchanged to every BadgeAnimator.updateTarget call made while binding.
     */
    private Object payload;
    /**
     * Selects which of the two date views is filled; the other one is hidden on every bind.
     */
    private boolean showDateTop;
    /**
     * The long-click, touch and drag listeners are attached to sub-views only when non-null.
     */
    private View.OnLongClickListener longClickListener;
    private View.OnTouchListener touchListener;
    private View.OnDragListener dragListener;

    /**
     * The row layout id goes to ArrayAdapter, but no items do; marks must be non-null because
     * getCount calls size() on it.
     */
    public MarkListAdapter(final BaseActivity activity
            , List<MarkItem> marks
            , View.OnClickListener rowClickListener
            , MarkClickListener firstActionListener
            , MarkClickListener secondActionListener
            , View.OnTouchListener touchListener
            , View.OnLongClickListener longClickListener
            , View.OnDragListener dragListener
            , Object payload
            , boolean showDateTop) {
        super(activity, R.layout.one_mark_row_layout);
        this.activity = activity;
        this.rowClickListener = rowClickListener;
        this.firstActionListener = firstActionListener;
        this.secondActionListener = secondActionListener;
        this.touchListener = touchListener;
        this.longClickListener = longClickListener;
        this.dragListener = dragListener;
        this.marks = marks;
        this.payload = payload;
        this.showDateTop = showDateTop;
    }

    /**
     * Its result is passed as fillViewForMark's addElegantTextHeight, which turns on
     * setElegantTextHeight and the vertical text alignment pass.
     */
    private boolean isLollipopOrLater() {
        return AppLog.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * A null element yields an empty string; otherwise the element's title is returned as is.
     */
    public static String textOf(final Element element) {
        if (element==null) return "";
        return element.getTitle();
    }

    /**
     * Binds one MarkItem to a row's cached views and returns early when the holder or item is
     * null. Most holder fields are null-checked and skipped when absent. position, count and
     * markItemList are used only for the separator line. The click, touch, drag and long-click
     * listeners are attached without change, except that long clicks on child views go through a
     * wrapper built below.
     */
    public static void fillViewForMark (final Context ctx
            , final MarkItem markItem
            , final MarkViewHolder viewHolder
            , final int position
            , final int count
            , final List<MarkItem> markItemList
            , final View.OnClickListener clickFirst
            , final View.OnClickListener clickSecond
            , final View.OnTouchListener touchListener
            , final View.OnDragListener dragListener
            , final View.OnLongClickListener longClickListener
            , final View.OnClickListener rowClickListener
            , final Object payload
            , final boolean showDateTop
            , final boolean addElegantTextHeight) {

        AppLog.log("MLAFVFM", "fillViewForMark>");
        if (viewHolder == null || markItem == null) return;

        // The same colour becomes the background of the action strip, the content layout and the
        // total layout, so the whole row takes the item's colour.
        final int color = markItem.getColor();

        // Despite its name, true means action mode: only the action strip is shown, and nearly
        // every other part below is hidden or left unfilled. The content parts are filled only
        // when this is false.
        final boolean visible = markItem.visible;

        // The strip is visible exactly when visible is true; when shown it carries the item as its
        // tag and forwards taps to clickFirst.
        if (viewHolder.actionTextLayout != null) {
            viewHolder.actionTextLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                viewHolder.actionTextLayout.setTag(markItem);
                viewHolder.actionTextLayout.setOnClickListener(clickFirst);
                viewHolder.actionTextLayout.setBackgroundColor(color);
            }
        }

        // Style, size, text, background and padding are applied on every bind, since a recycled
        // row view arrives with whatever state its last item left.
        if (viewHolder.actionTextView != null && visible) {
            ViewUtils.applyStyle(viewHolder.actionTextView, ctx);
            ViewUtils.setTextSize(viewHolder.actionTextView, FontSettings.getMainTextSize());
            // Passing the current typeface keeps the family set by applyStyle and only adds the
            // bold style.
            viewHolder.actionTextView.setTypeface(viewHolder.actionTextView.getTypeface(), Typeface.BOLD);
            viewHolder.actionTextView.setText("Ещё");

            Drawable drawable = ResourceUtils.getDrawable(
                    ctx
                    , R.drawable.create_talvovan_community_btn_more_rounded
            );

            if (drawable != null) {
                BackgroundUtils.setBackground(
                        viewHolder.actionTextView
                        , drawable
                );
            }

            // Horizontal padding is four times the vertical one; if dpToPx(5) gives 10 px, the
            // padding is 10 px top and bottom and 40 px left and right.
            int paddingYPx = ViewUtils.dpToPx(5, ctx);
            int paddingXPx = paddingYPx * 4;

            viewHolder.actionTextView.setPadding(
                    paddingXPx,              // int left
                    paddingYPx,              // int top
                    paddingXPx,              // int right
                    paddingYPx);             // int bottom

            viewHolder.actionTextView.setTextColor(Color.parseColor("#FFFFFF"));
            viewHolder.actionTextView.setTag(markItem);
            viewHolder.actionTextView.setOnClickListener(clickFirst);
        }

        // Mirror image of the action strip: hidden in action mode, otherwise tagged, coloured,
        // wired to clickFirst and shown. Touch, drag and long-click listeners are only set when
        // non-null, so a null argument leaves any listener already on the view in place.
        if (viewHolder.contentLayout != null) {

            if (visible) {
                viewHolder.contentLayout.setVisibility(View.GONE);
            }
            else {
                viewHolder.contentLayout.setTag(markItem);
                viewHolder.contentLayout.setOnClickListener(clickFirst);
                viewHolder.contentLayout.setBackgroundColor(color);

                if (touchListener != null) {
                    viewHolder.contentLayout.setOnTouchListener(touchListener);
                }

                if (dragListener != null) {
                    viewHolder.contentLayout.setOnDragListener(dragListener);
                }

                if (longClickListener != null) {
                    viewHolder.contentLayout.setOnLongClickListener(longClickListener);
                }

                viewHolder.contentLayout.setVisibility(View.VISIBLE);
            }
        }

        // Captured for the wrapper below, which forwards a long click on any child view to
        // longClickListener with the content layout as its argument, so the callback always sees
        // the same view whichever child was pressed.
        final LinearLayout contentLayout = viewHolder.contentLayout;
        View.OnLongClickListener mLongClickListener = new  View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (longClickListener != null) {
                    return longClickListener.onLongClick(contentLayout);
                }
                return false;
            }
        };

        // Three alarmCount ranges drive the views below: negative shows the inactive alarm badge
        // and hides the reminder; zero shows the active badge and reminder without animation;
        // positive also starts the badge animation. Exactly 1 additionally drives the large clock
        // image on folder rows.
        final boolean isFolder = markItem.isFolder;
        int alarmCount = markItem.getAlarmCount();

        // Stays 0 when the icon block is absent or in action mode, in which case the separator
        // indent further down reduces to its 5dp extra alone.
        int imageLayoutSize = 0;

        // Runs only if both the image and its frame exist; favoriteImg, flagImg and alarmImg are
        // then used without their own null checks, so a layout containing the frame must contain
        // those three views as well.
        if (viewHolder.imageView != null
                && viewHolder.imageRelativeLayout != null) {
            if (visible) {
                viewHolder.imageView.setVisibility(View.GONE);
                viewHolder.imageRelativeLayout.setVisibility(View.GONE);
                viewHolder.favoriteImg.setVisibility(View.GONE);
                viewHolder.flagImg.setVisibility(View.GONE);
                viewHolder.alarmImg.setVisibility(View.GONE);

                // updateTarget is called with false under the key markInListAlarmImg; a result of
                // 0 resets the badge's pivot and rotation to 0. This same reset block recurs
                // wherever the alarm badge is hidden or has no positive count.
                if (BadgeAnimator.updateTarget(111
                        , viewHolder.alarmImg
                        , false
                        , "markInListAlarmImg"
                        , payload) == 0) {
                    viewHolder.alarmImg.setPivotX(0f);
                    viewHolder.alarmImg.setPivotY(0f);
                    viewHolder.alarmImg.setRotation(0);
                }
            }
            else {

                // Folders get one of two frame backgrounds depending on isInverted; other marks
                // clear the background so a recycled folder row does not keep its frame image.
                if (isFolder) {
                    BackgroundUtils.setBackground(
                            viewHolder.imageRelativeLayout
                            , ResourceUtils.getDrawable(
                                    (markItem.isInverted ?
                                            "$user_image;@drawable;vmg_empty_scale=1.0f;vmg_mark_folder_up_new"
                                            : "$user_image;@drawable;vmg_empty_scale=1.0f;vmg_mark_folder_new"))
                    );
                }
                else {
                    BackgroundUtils.setBackground(
                            viewHolder.imageRelativeLayout
                            , null
                    );
                }

                // Taps on the icon frame go to the second action listener, unlike the rest of the
                // row.
                viewHolder.imageRelativeLayout.setOnClickListener(clickSecond);

                // Regular marks get an element-based icon with three corner badges; folders get
                // the item's default icon and no badges.
                if (!isFolder && !visible) {
                    final Drawable iconDrawable;

                    Element element = markItem.element;
                    // Contacts load their avatar; any other element, including null, goes to
                    // ImageDrawableFactory.get.
                    if (element != null && element instanceof Contact) {
                        iconDrawable = AvatarLoader.load(
                                (Contact) element
                                , true);
                    }
                    else {
                        iconDrawable = ImageDrawableFactory.get(element, true);
                    }

                    viewHolder.imageView.setImageDrawable(iconDrawable);

                    //favoriteImg
                    final boolean isFavorite = FavoriteStore.isFavorite(markItem.ownerId, markItem.itemId);
                    // Favourite state is looked up on each bind from ownerId and itemId. The icon
                    // size here sets the badges to a third of it, so a 96x96 icon gives 32x32
                    // badges.
                    final int imageViewW = ResourceUtils.getIconSize().width;
                    final int imageViewH = ResourceUtils.getIconSize().height;

                    // The drawable name carries the suffix "_standard" only when the mark is not a
                    // favourite.
                    Drawable favoriteDrawable = ResourceUtils.getDrawable(
                            String.format("@drawable;vmg_favorites_star%s"
                                    , isFavorite ? "" : "_standard")
                    );

                    viewHolder.favoriteImg.setImageDrawable(favoriteDrawable);

                    // The flag value is turned into a drawable name by ElementMarksController and
                    // prefixed with the "@drawable;" spec form used throughout.
                    String flagSpec = String.format("@drawable;%s"
                            , ElementMarksController.getFlagDrawableName(markItem.flag, false));

                    Drawable flagDrawable = ResourceUtils.getDrawable(flagSpec);

                    viewHolder.flagImg.setImageDrawable(flagDrawable);

                    // A count of 0 or more picks the active alarm drawable; only negative counts
                    // get the "_inactive" variant.
                    final boolean isAlarm = alarmCount >= 0;

                    String alarmSpec = String.format("@drawable;vmg_alarm%s"
                            , isAlarm ? "" : "_inactive");

                    // A positive count enables the badge animation; startAlarm runs only when
                    // updateTarget returns a non-negative status.
                    if (alarmCount > 0) {
                        int status = BadgeAnimator.updateTarget(111
                                , viewHolder.alarmImg
                                , true
                                , "markInListAlarmImg"
                                , payload);
                        if (status >= 0) {
                            BaseActivity.startAlarm(viewHolder.alarmImg);
                        }
                    }
                    else {
                        if (BadgeAnimator.updateTarget(111
                                , viewHolder.alarmImg
                                , false
                                , "markInListAlarmImg"
                                , payload) == 0) {
                            viewHolder.alarmImg.setPivotX(0f);
                            viewHolder.alarmImg.setPivotY(0f);
                            viewHolder.alarmImg.setRotation(0);
                        }
                    }

                    Drawable alarmDrawable = ResourceUtils.getDrawable(alarmSpec);
                    viewHolder.alarmImg.setImageDrawable(alarmDrawable);

                    // The three badges share one size, a third of the icon size in each direction,
                    // and are made visible only after sizing.
                    ResourceUtils.setSize(
                            viewHolder.favoriteImg
                            , imageViewW / 3
                            , imageViewH / 3);

                    viewHolder.favoriteImg.setVisibility(View.VISIBLE);

                    ResourceUtils.setSize(
                            viewHolder.flagImg
                            , imageViewW / 3
                            , imageViewH / 3);

                    viewHolder.flagImg.setVisibility(View.VISIBLE);

                    ResourceUtils.setSize(
                            viewHolder.alarmImg
                            , imageViewW / 3
                            , imageViewH / 3);

                    viewHolder.alarmImg.setVisibility(View.VISIBLE);
                }
                else {
                    // Folders show the item's own default icon and hide all three badges,
                    // resetting the alarm badge's rotation state as above.
                    viewHolder.imageView.setImageDrawable(markItem.createDefaultIcon());
                    viewHolder.favoriteImg.setVisibility(View.GONE);
                    viewHolder.flagImg.setVisibility(View.GONE);
                    viewHolder.alarmImg.setVisibility(View.GONE);

                    if (BadgeAnimator.updateTarget(111
                            , viewHolder.alarmImg
                            , false
                            , "markInListAlarmImg"
                            , payload) == 0) {
                        viewHolder.alarmImg.setPivotX(0f);
                        viewHolder.alarmImg.setPivotY(0f);
                        viewHolder.alarmImg.setRotation(0);
                    }
                }

                // Taps on the icon itself also go to clickSecond, matching its frame.
                viewHolder.imageView.setOnClickListener(clickSecond);

                // The frame is squared to fit the icon (see sizeLayoutToImage), and 5dp is added.
                // The total later becomes the separator's left indent: a 60x80 icon gives a 102 px
                // side, then 112 px if dpToPx(5) is 10.
                imageLayoutSize = sizeLayoutToImage(
                        ctx
                        , viewHolder.imageRelativeLayout
                        , viewHolder.imageView);

                imageLayoutSize += ViewUtils.dpToPx(5, ctx);

                // The wrapper is used instead of longClickListener so the callback receives
                // contentLayout rather than the icon.
                if (longClickListener != null) {
                    viewHolder.imageRelativeLayout.setOnLongClickListener(mLongClickListener);
                    viewHolder.imageView.setOnLongClickListener(mLongClickListener);
                }

                if (touchListener != null) {
                    viewHolder.imageRelativeLayout.setOnTouchListener(touchListener);
                    viewHolder.imageView.setOnTouchListener(touchListener);
                }

                viewHolder.imageView.setVisibility(View.VISIBLE);
                viewHolder.imageRelativeLayout.setVisibility(View.VISIBLE);
            }
        }

        // Read once and applied to whichever date view is shown and to the reminder text.
        final float lineSpacing = FontSettings.getLineSpacing();

        // Since the else branch needs visible false and isFolder true, the large clock image can
        // appear only on a folder row in content mode. All other rows reset and hide it.
        if (viewHolder.alarmAnimationImage != null) {

            if (visible || !isFolder) {
                if (BadgeAnimator.updateTarget(111
                        , viewHolder.alarmAnimationImage
                        , false
                        , "markInListAlarm"
                        , payload) == 0) {
                    viewHolder.alarmAnimationImage.setPivotX(0f);
                    viewHolder.alarmAnimationImage.setPivotY(0f);
                    viewHolder.alarmAnimationImage.setRotation(0);
                }
                viewHolder.alarmAnimationImage.setVisibility(View.GONE);
            }
            else {
                // In the shown state the clock image takes taps as clickFirst, like the row body.
                viewHolder.alarmAnimationImage.setOnClickListener(clickFirst);

                // Only a count of exactly 1 animates the clock; any other count resets and hides
                // it.
                if (alarmCount == 1) {
                    int status = BadgeAnimator.updateTarget(111
                            , viewHolder.alarmAnimationImage
                            , true
                            , "markInListAlarm"
                            , payload);

                    // A negative status leaves the view's visibility untouched. Status 0 shows it
                    // with its current drawable, and a status above 0 also loads a fresh drawable
                    // and repositions it over the icon.
                    if (status >= 0) {
                        if (status > 0) {
                            // The scale factor is formatted into the spec with "%s", so 3.0f
                            // produces the text "3.0" followed by the literal "f".
                            String spec = String.format("@drawable;vmg_clock_color_scale=%sf"
                                    , Float.valueOf(isFolder ? 3.0f : 2.625f));
                            viewHolder.alarmAnimationImage.setImageDrawable(ResourceUtils.getDrawable(spec));

                            // alignBelow moves the first argument; here the clock image is centred
                            // on the icon with its bottom level to the icon's bottom.
                            alignBelow(viewHolder.alarmAnimationImage, viewHolder.imageView);
                        }
                        viewHolder.alarmAnimationImage.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (BadgeAnimator.updateTarget(111
                            , viewHolder.alarmAnimationImage
                            , false
                            , "markInListAlarm"
                            , payload) == 0) {
                        viewHolder.alarmAnimationImage.setPivotX(0f);
                        viewHolder.alarmAnimationImage.setPivotY(0f);
                        viewHolder.alarmAnimationImage.setRotation(0);
                    }

                    viewHolder.alarmAnimationImage.setVisibility(View.GONE);
                }

                if (longClickListener != null) {
                    viewHolder.alarmAnimationImage.setOnLongClickListener(mLongClickListener);
                }

                if (touchListener != null) {
                    viewHolder.alarmAnimationImage.setOnTouchListener(touchListener);
                }
            }
        }

        // Exactly one date view can show; the unused one is hidden whatever the mode. The date
        // text appears only for non-folder rows in content mode.
        if (showDateTop != true) {

            if (viewHolder.dateModTextBottom != null) {
                if (visible) {
                    viewHolder.dateModTextBottom.setVisibility(View.GONE);
                }
                else {
                    viewHolder.dateModTextBottom.setOnClickListener(clickFirst);

                    if (!isFolder) {
                        ViewUtils.applyLineSpacing(viewHolder.dateModTextBottom, ctx, lineSpacing);
                        viewHolder.dateModTextBottom.setText(markItem.getDateText());
                        // Elegant text height is enabled only when the caller requests it and the
                        // platform is Lollipop or later.
                        if (addElegantTextHeight && AppLog.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                            viewHolder.dateModTextBottom.setElegantTextHeight(true);
                        }
                        viewHolder.dateModTextBottom.setVisibility(View.VISIBLE);
                    }
                    else {
                        viewHolder.dateModTextBottom.setVisibility(View.GONE);
                    }
                }
            }

            if (viewHolder.dateModTextTop != null) {
                viewHolder.dateModTextTop.setVisibility(View.GONE);
            }
        }
        else {

            if (viewHolder.dateModTextTop != null) {
                if (visible) {
                    viewHolder.dateModTextTop.setVisibility(View.GONE);
                }
                else {
                    viewHolder.dateModTextTop.setOnClickListener(clickFirst);

                    if (!isFolder) {
                        ViewUtils.applyLineSpacing(viewHolder.dateModTextTop, ctx, lineSpacing);
                        viewHolder.dateModTextTop.setText(markItem.getDateText());
                        if (addElegantTextHeight && AppLog.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                            viewHolder.dateModTextTop.setElegantTextHeight(true);
                        }
                        viewHolder.dateModTextTop.setVisibility(View.VISIBLE);
                    }
                    else {
                        viewHolder.dateModTextTop.setVisibility(View.GONE);
                    }
                }
            }

            if (viewHolder.dateModTextBottom != null) {
                viewHolder.dateModTextBottom.setVisibility(View.GONE);
            }
        }

        // The three flags set below decide which text views take part in the alignment pass at the
        // end, so they must match what is actually displayed.
        boolean textVisible = false;
        if (viewHolder.textView != null) {
            if (visible) {
                viewHolder.textView.setVisibility(View.GONE);
            }
            else {
                ViewUtils.applyStyle(viewHolder.textView, ctx);
                ViewUtils.setTextSize(viewHolder.textView, FontSettings.getMainTextSize());

                // Inverted items use white text, others black.
                viewHolder.textView.setTextColor(
                        markItem.isInverted ? Color.parseColor("#FFFFFF") : Color.parseColor("#000000"));

                viewHolder.textView.setTypeface(viewHolder.textView.getTypeface(), Typeface.BOLD);

                // Single line with an end ellipsis, so the title never adds height to the row.
                viewHolder.textView.setSingleLine(true);
                viewHolder.textView.setEllipsize(TextUtils.TruncateAt.END);

                // getEllipsizedText receives the main text size scaled by ViewUtils and raised by
                // 1.1, so a scaled size of 20 becomes 22, together with the view's actual text
                // size and paint.
                final float SIZE_FACTOR = 1.1f;
                float currentSize = ViewUtils.getScaledSize(
                        FontSettings.getMainTextSize()
                        , ctx) * SIZE_FACTOR;

                viewHolder.textView.setText(markItem.getEllipsizedText(
                        currentSize
                        , viewHolder.textView.getTextSize()
                        , viewHolder.textView.getPaint()));

                viewHolder.textView.setOnClickListener(clickFirst);

                if (longClickListener != null) {
                    viewHolder.textView.setOnLongClickListener(mLongClickListener);
                }

                if (touchListener != null) {
                    viewHolder.textView.setOnTouchListener(touchListener);
                }

                if (addElegantTextHeight && AppLog.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                    viewHolder.textView.setElegantTextHeight(true);
                }

                viewHolder.textView.setVisibility(View.VISIBLE);

                textVisible = true;

            }
        }

        boolean elementVisible = false;
        if (viewHolder.elementTextView != null) {
            if (visible) {
                viewHolder.elementTextView.setVisibility(View.GONE);
            }
            else {
                // Element text uses the smaller sub text size, white for inverted items and grey
                // otherwise.
                viewHolder.elementTextView.setOnClickListener(clickFirst);
                ViewUtils.applyStyle(viewHolder.elementTextView, ctx);
                ViewUtils.setTextSize(viewHolder.elementTextView, FontSettings.getSubTextSize());
                viewHolder.elementTextView.setTextColor(
                        markItem.isInverted ? Color.parseColor("#FFFFFF") : Color.parseColor("#767676"));

                viewHolder.elementTextView.setEllipsize(TextUtils.TruncateAt.END);

                if (markItem.element != null) {
                    String text = markItem.getElementText();
                    viewHolder.elementTextView.setText(text);
                }

                viewHolder.elementTextView.setOnClickListener(clickFirst);

                if (longClickListener != null) {
                    viewHolder.elementTextView.setOnLongClickListener(mLongClickListener);
                }

                if (touchListener != null) {
                    viewHolder.elementTextView.setOnTouchListener(touchListener);
                }

                if (addElegantTextHeight && AppLog.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                    viewHolder.elementTextView.setElegantTextHeight(true);
                }

                viewHolder.elementTextView.setVisibility(View.VISIBLE);

                elementVisible = true;
            }
        }

        // The reminder shows only for non-folder rows in content mode with an alarm count of 0 or
        // more. A negative count hides it, and reminderText then stays out of the alignment pass.
        boolean reminderVisible = false;
        if (viewHolder.reminderLayout != null) {
            if (visible) {
                viewHolder.reminderLayout.setVisibility(View.GONE);
            }
            else {
                viewHolder.reminderLayout.setOnClickListener(clickFirst);

                if (isFolder) {
                    viewHolder.reminderLayout.setVisibility(View.GONE);
                }
                else {

                    // Same threshold as the alarm badge's active drawable, so the reminder and the
                    // active badge appear together.
                    reminderVisible = alarmCount >= 0 ? true : false;

                    if (reminderVisible) {

                        if (viewHolder.reminderImg != null) {
                            viewHolder.reminderImg.setImageDrawable(ResourceUtils.getDrawable(
                                    "$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color"));

                            if (longClickListener != null) {
                                viewHolder.reminderImg.setOnLongClickListener(mLongClickListener);
                            }

                            if (touchListener != null) {
                                viewHolder.reminderImg.setOnTouchListener(touchListener);
                            }
                        }

                        if (viewHolder.reminderText != null) {
                            ViewUtils.applyLineSpacing(viewHolder.reminderText, ctx, lineSpacing);
                            viewHolder.reminderText.setText(markItem.getReminderText());

                            if (addElegantTextHeight && AppLog.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                                viewHolder.reminderText.setElegantTextHeight(true);
                            }

                            if (longClickListener != null) {
                                viewHolder.reminderText.setOnLongClickListener(mLongClickListener);
                            }

                            if (touchListener != null) {
                                viewHolder.reminderText.setOnTouchListener(touchListener);
                            }
                        }
                    }

                    // Visibility is set after the image and text are filled, so the block never
                    // shows half-bound.
                    viewHolder.reminderLayout.setVisibility(reminderVisible ? View.VISIBLE : View.GONE);
                }

                // These listeners go on the reminder layout in content mode even for folders,
                // where the layout itself stays hidden.
                if (longClickListener != null) {
                    viewHolder.reminderLayout.setOnLongClickListener(mLongClickListener);
                }

                if (touchListener != null) {
                    viewHolder.reminderLayout.setOnTouchListener(touchListener);
                }
            }
        }

        // The menu button is tagged with the item for rowClickListener. Inverted folders hide it
        // as INVISIBLE, which keeps its space so the row's width layout does not change.
        if (viewHolder.menuBtn != null) {
            if (visible) {
                viewHolder.menuBtn.setVisibility(View.GONE);
            }
            else {
                viewHolder.menuBtn.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_message_menu"));
                viewHolder.menuBtn.setTag(markItem);
                viewHolder.menuBtn.setOnClickListener(rowClickListener);

                final boolean isHidden = markItem.isFolder && markItem.isInverted;
                viewHolder.menuBtn.setVisibility(isHidden ? View.INVISIBLE : View.VISIBLE);
            }
        }

        // The button's layout is touched only when a row click listener exists; otherwise it keeps
        // whatever visibility the inflated or recycled view had.
        if (rowClickListener != null
                && viewHolder.menuBtnLayout != null) {

            viewHolder.menuBtnLayout.setVisibility(visible ?
                    View.GONE : View.VISIBLE);
            viewHolder.menuBtnLayout.setTag(markItem);
            viewHolder.menuBtnLayout.setOnClickListener(rowClickListener);
        }

        // The outer layout is styled, coloured and wired to clickFirst in both modes.
        if (viewHolder.totalLayout != null) {
            ViewUtils.applyStyle(viewHolder.totalLayout);
            viewHolder.totalLayout.setOnClickListener(clickFirst);
            viewHolder.totalLayout.setBackgroundColor(color);
        }

        // The separator is hidden for inverted items and for the last row. INVISIBLE rather than
        // GONE keeps its height, so all rows stay the same height.
        if (viewHolder.bottomLineLayout != null) {
            if (visible) {
                viewHolder.bottomLineLayout.setVisibility(View.GONE);
            }
            else {

                // A folder shows the line only before another folder. With count 5 and a folder at
                // position 2, a plain mark at 3 makes it INVISIBLE and a folder at 3 keeps it
                // VISIBLE; a null next item leaves it visible.
                boolean bottomLineVisible =
                        !markItem.isInverted
                                && position != count - 1;

                // a folder shows the line only when the next mark is a folder too
                if (isFolder && bottomLineVisible == true) {
                    // Guards the position + 1 read so it stays inside the list.
                    if (position < count - 1) {
                        MarkItem nextMarkItem = markItemList.get(position + 1);
                        if (nextMarkItem != null) {
                            bottomLineVisible = nextMarkItem.isFolder;
                        }
                    }
                }

                // выставим отступ от левого края строки списка
                int sideOfUserImage = imageLayoutSize;
                // The indent adds another 5dp on top of the icon block size; with a 102 px frame
                // and dpToPx(5) of 10 px this gives 102 + 10 + 10 = 122 px.
                sideOfUserImage = sideOfUserImage + ViewUtils.dpToPx(5, ctx);
                viewHolder.bottomLineLayout.setPadding(
                        sideOfUserImage
                        , 0
                        , 0, 0);

                // Colours are set only when the line is visible, since an invisible line needs
                // none.
                viewHolder.bottomLineLayout.setVisibility(bottomLineVisible ? View.VISIBLE : View.INVISIBLE);

                // Folder lines use one shade for both halves; mark lines use two different shades
                // for the top and bottom halves.
                if (bottomLineVisible) {
                    if (viewHolder.bottomLineTopColor != null) {
                        viewHolder.bottomLineTopColor.setBackgroundColor(
                                Color.parseColor(isFolder ? "#F3F4F7" : "#DEE5EB"));
                    }

                    if (viewHolder.bottomLineBottomColor != null) {
                        viewHolder.bottomLineBottomColor.setBackgroundColor(
                                Color.parseColor(isFolder ? "#F3F4F7" : "#D3D7DD"));
                    }
                }
            }
        }

        // Shown whenever the row is in content mode, and taps on it also go to clickFirst.
        if (viewHolder.elementScrollView != null) {
            viewHolder.elementScrollView.setVisibility(visible ? View.GONE : View.VISIBLE);
            viewHolder.elementScrollView.setOnClickListener(clickFirst);
        }

        // Align name and element text baselines vertically
        if (addElegantTextHeight && AppLog.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)
                && viewHolder.allTextParentLayout != null) {

            // Entries keep the order title, element text, reminder text, skipping the hidden ones.
            // The branches below treat index 0 as the top line, moving it through its parent and
            // the later entries through their grandparent, so the layout must nest the views that
            // way.
            List<TextView> textViews = new ArrayList<>();
            if (textVisible == true) {

                textViews.add(viewHolder.textView);
            }

            if (elementVisible == true) {
                textViews.add(viewHolder.elementTextView);
            }

            if (reminderVisible == true) {
                textViews.add(viewHolder.reminderText);
            }

            if (textViews.size() > 0) {

                // ascents holds each view's distance from baseline to bottom; baselines is filled
                // alongside it.
                final int[] ascents = new int[textViews.size()];
                final int[] baselines = new int[textViews.size()];

                // Measurement width is capped at the window width when ctx is an Activity, and is
                // 0 otherwise.
                int viewWidth = 0;
                if (ctx instanceof Activity) {
                    viewWidth = DisplayUtils.getWindowSize((Activity)ctx).x;
                }

                int heightDiff = 0;
                // Each shown view is measured on its own so that its height and baseline are
                // current before any offsets are computed.
                for(int i = 0; i < textViews.size(); i++) {
                    TextView textView = textViews.get(i);
                    textView.measure(
                            View.MeasureSpec.makeMeasureSpec(
                                    viewWidth,
                                    View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.makeMeasureSpec(
                                    0
                                    , View.MeasureSpec.UNSPECIFIED));

                    int h =  textView.getMeasuredHeight();
                    int base = textView.getBaseline();
                    baselines[i] = base;
                    // h - base is the part below the baseline, stored under the name ascent. For h
                    // 40 and base 30 it is 10.
                    int asc = h - base;
                    ascents[i] = asc;

                    // Accumulates each view's height minus twice that bottom part; with h 40 and
                    // asc 10 this adds 20.
                    heightDiff += h - asc * 2;
                }

                // recalc parent text layout size
                viewHolder.allTextParentLayout.measure(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                // The parent text layout's wrapped height is compared with the icon height so that
                // short text is centred against the icon rather than against itself.
                int parentWrapHeight = viewHolder.allTextParentLayout.getMeasuredHeight();

                int parentContentLayoutHeight = ResourceUtils.getIconSize().height;

                // size is the taller of the two: a 70 px text block beside a 96 px icon gives 96.
                int size = Math.max(parentWrapHeight, parentContentLayoutHeight);

                // With one line, heightDiff equals h - 2*asc0, so margin works out to (size - h) /
                // 2, which centres the line. For size 96 and h 40 it is 28.
                if (textViews.size() == 1) {
                    // === 1 string text
                    {
                        TextView textView0 = textViews.get(0);
                        float margin = size
                                - ((heightDiff + ascents[0] * 2));
                        margin *= 0.5f;

                        ((View)textView0.getParent()).setTranslationY(margin);
                    }
                }
                else if (textViews.size() == 2) { // == 2 strings text
                    {
                        // With ascents 10 and 12, dyAmount is 22.
                        int dyTop = ascents[0];
                        int dySpacing = ascents[1];

                        int dyAmount = dyTop + dySpacing;

                        // Three quarters of the sum, rounded down by integer division but never
                        // less than the first ascent: 66 / 4 gives 16, and 16 is at least 10.
                        int diff = (dyAmount * 3) / 4;

                        diff = diff >= dyTop ? diff : dyTop;

                        // move name text down
                        View parentView1 = (View)textViews.get(1).getParent().getParent();
                        // The second line's grandparent moves by diff - dyAmount; in the example
                        // 16 - 22 = -6, which is 6 px up.
                        parentView1.setTranslationY(diff - dyAmount);

                        final float ALIGN_SINGLE_DY_K = 0.5f;
                        // For size 96 and heights 40 and 44 with ascents 10 and 12, heightDiff is
                        // 40 and shift = (96 - 40 - 16) * 0.5 - 10 = 10, applied to the first
                        // line's parent.
                        float shift = (size
                                - heightDiff
                                - diff) * ALIGN_SINGLE_DY_K
                                - dyTop * 1.0f;

                        // move element text up
                        View parentView01 = (View)textViews.get(0).getParent();
                        parentView01.setTranslationY(shift);
                    }
                }
                else if (textViews.size() == 3) { // == 3 strings text
                    // Each adjacent pair of ascents is summed, and the larger sum sets the spacing
                    // for both lower lines. Ascents 10, 12 and 8 give pair sums 22 and 20, so the
                    // larger is 22.
                    int dyTop = ascents[0];
                    int dySpacing1 = ascents[1];
                    int dySpacing2 = ascents[2];

                    int dyAmount1 = dyTop + dySpacing1;
                    int dyAmount2 = dySpacing1 + dySpacing2;
                    int dyAmountMax = Math.max(dyAmount1, dyAmount2);

                    // Both offsets start at three quarters of the larger pair sum, 16 in the
                    // example.
                    int diff1 = (dyAmountMax * 3) / 4;
                    int diff2 = (dyAmountMax * 3) / 4;

                    final float ALIGN_SINGLE_DY_K = 0.5f;
                    // textHeight is taken before diff1 is reduced, so it uses the three-quarter
                    // value: 32 in the example.
                    int textHeight = diff1 * 2;

                    // The second and third lines move by 16 - 22 = -6 and 16 - 20 = -4 px through
                    // their grandparents.
                    diff1 -= dyAmount1;
                    diff2 -= dyAmount2;

                    ((View)textViews.get(1).getParent().getParent()).setTranslationY((float) diff1);
                    ((View)textViews.get(2).getParent().getParent()).setTranslationY((float) diff2);

                    // With size 96 and heightDiff 60 this gives (96 - 60 - 32) * 0.5 - 10 = -8,
                    // moving the first line's parent up 8 px.
                    float diff = (size
                            - heightDiff - textHeight) * ALIGN_SINGLE_DY_K
                            - dyTop * 1.0f;
                    ((View)textViews.get(0).getParent()).setTranslationY(diff);
                }
            }
        }

        AppLog.log("MLAFVFM", "fillViewForMark<");
    }

    /**
     * Returns null for a null view. Each child is looked up once by id, and an id absent from the
     * layout leaves its field null. A view of another type than the cast would throw
     * ClassCastException here rather than during binding.
     */
    public static MarkViewHolder createViewHolder(final View convertView) {
        if (convertView == null) return null;

        final MarkViewHolder viewHolder = new MarkViewHolder();

        viewHolder.actionTextLayout = (LinearLayout) convertView
                .findViewById(R.id.oneMarkActionTextLayout);
        viewHolder.actionTextView = (TextView) convertView
                .findViewById(R.id.oneMarkActionTextView);

        viewHolder.dateModTextTop = (TextView) convertView
                .findViewById(R.id.oneMarkDateModTextTop);
        viewHolder.dateModTextBottom = (TextView) convertView
                .findViewById(R.id.oneMarkDateModTextBottom);
        viewHolder.reminderText = (TextView) convertView
                .findViewById(R.id.oneMarkReminderText);

        viewHolder.imageView = (ImageView) convertView
                .findViewById(R.id.oneMarkImageView);
        viewHolder.favoriteImg = (ImageView) convertView
                .findViewById(R.id.oneMarkFavoriteImg);
        viewHolder.flagImg = (ImageView) convertView
                .findViewById(R.id.oneMarkFlagImg);
        viewHolder.alarmImg = (ImageView) convertView
                .findViewById(R.id.oneMarkAlarmImg);
        viewHolder.alarmAnimationImage = (ImageView) convertView
                .findViewById(R.id.oneMarkAlarmAnimationImage);

        viewHolder.reminderImg = (ImageView) convertView
                .findViewById(R.id.oneMarkReminderImg);

        viewHolder.reminderLayout = (LinearLayout) convertView
                .findViewById(R.id.oneMarkReminderLayout);

        viewHolder.textView = (TextView) convertView
                .findViewById(R.id.oneMarkTextView);

        viewHolder.elementTextView = (TextView) convertView
                .findViewById(R.id.oneMarkElementTextView);

        viewHolder.menuBtnLayout = (RelativeLayout) convertView
                .findViewById(R.id.oneMarkMenuBtnLayout);

        viewHolder.menuBtn = (ImageView) convertView
                .findViewById(R.id.oneMarkMenuBtn);

        viewHolder.totalLayout = (LinearLayout) convertView
                .findViewById(R.id.oneMarkTotalLayout);

        viewHolder.contentLayout = (LinearLayout) convertView
                .findViewById(R.id.oneMarkContentLayout);

        viewHolder.imageRelativeLayout = (RelativeLayout) convertView
                .findViewById(R.id.oneMarkImageRelativeLay);

        viewHolder.elementScrollView = (HorizontalScrollView) convertView
                .findViewById(R.id.oneMarkElementScrollView);

        viewHolder.bottomLineLayout = (LinearLayout) convertView
                .findViewById(R.id.oneMarkBottomLineLayout);

        viewHolder.bottomLineTopColor = (ImageView) convertView
                .findViewById(R.id.oneMarkBottomLineTopColor);

        viewHolder.bottomLineBottomColor = (ImageView) convertView
                .findViewById(R.id.oneMarkBottomLineBottomColor);

        viewHolder.allTextParentLayout = (RelativeLayout) convertView
                .findViewById(R.id.oneMarkAllTextParentLayout);

        return viewHolder;
    }

    /**
     * Moves topImage through RelativeLayout margins so that it is centred horizontally on
     * bottomImage and their bottoms are level. topImage's layout params must be
     * RelativeLayout.LayoutParams. Does nothing if either view is null.
     */
    public static void alignBelow(ImageView topImage, ImageView bottomImage) {
        if (topImage == null || bottomImage == null) return;

        bottomImage.measure(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        int bottomHeight = bottomImage.getMeasuredHeight();
        int bottomWidth = bottomImage.getMeasuredWidth();

        topImage.measure(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int topHeight = topImage.getMeasuredHeight();
        int topWidth = topImage.getMeasuredWidth();

        // A 96x96 bottom image and a 60x40 top image give a left margin of (96 - 60) / 2 = 18 and
        // a top margin of 96 - 40 = 56.
        final int dxTop = (bottomWidth - topWidth) / 2;
        final int dyTop = -topHeight  + bottomHeight;

        // Right and bottom margins are reset to 0 on each call.
        RelativeLayout.LayoutParams layoutParamsTop = (RelativeLayout.LayoutParams) topImage.getLayoutParams();
        layoutParamsTop.setMargins(dxTop, dyTop, 0, 0);

        topImage.setLayoutParams(layoutParamsTop);
    }

    /**
     * Resizes the layout to a square large enough to hold the image's diagonal and returns the
     * side in pixels. Returns 0 and changes nothing when either view is null. The layout must
     * already have layout params.
     */
    public static int sizeLayoutToImage(final Context ctx, final RelativeLayout layout, final ImageView imageView) {
        final int DIFF_DP = 5;

        // DIFF_DP feeds only the dpToPx call below, whose return value is not kept.
        if (layout == null  || imageView == null) return 0;

        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        imageView.measure(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        int imageHeight = imageView.getMeasuredHeight();
        int imageWidth = imageView.getMeasuredWidth();

        ViewUtils.dpToPx(DIFF_DP, ctx);

        // square side that holds the image's diagonal
        int hypotenuse = (int) (Math.sqrt(imageHeight * imageHeight
                + imageWidth * imageWidth) * 0.5D) + 1;

        // The truncated half-diagonal plus 1, doubled, always reaches at least the full diagonal.
        // For 60x80 the half is 50, giving 51 and a side of 102; for 50x50 the half of 70.71
        // truncates to 35, giving 36 and a side of 72.
        int side = 2 * hypotenuse;

        layoutParams.height = side;
        layoutParams.width = side;

        layout.setLayoutParams(layoutParams);

        return side;
    }

    /**
     * Cache of a row's child views, filled by createViewHolder and kept as the row view's tag.
     * Fields are package-private and may be null when the layout lacks a view.
     */
    public static final class MarkViewHolder {

        LinearLayout actionTextLayout;
        TextView actionTextView;

        LinearLayout reminderLayout;
        LinearLayout totalLayout;
        LinearLayout contentLayout;
        RelativeLayout imageRelativeLayout;

        TextView dateModTextTop;
        TextView dateModTextBottom;
        TextView textView;
        TextView reminderText;

        ImageView imageView;
        ImageView favoriteImg;
        ImageView flagImg;
        ImageView alarmImg;
        ImageView reminderImg;

        ImageView alarmAnimationImage;

        TextView elementTextView;

        RelativeLayout menuBtnLayout;
        ImageView menuBtn;

        HorizontalScrollView elementScrollView;

        LinearLayout bottomLineLayout;
        ImageView bottomLineTopColor;
        ImageView bottomLineBottomColor;

        RelativeLayout allTextParentLayout;
    }

    /**
     * Returns false unconditionally, so the list is told that not every row is enabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Reads the size of marks directly, so marks must not be null.
     */
    @Override
    public int getCount() {
        return marks.size();
    }

    @Override
    public Object getItem(int position) {
        return marks.get(position);
    }

    /**
     * Binds a row for one position. A null item returns convertView without binding. A fresh row
     * is inflated without attaching it to parent and gets its holder as tag; a recycled row must
     * carry a MarkViewHolder tag from an earlier inflate.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MarkItem item = (MarkItem) getItem(position);
        if (item == null) return convertView;

        View view = convertView;
        final MarkViewHolder viewHolder;

        if (convertView == null) {
            final LayoutInflater layoutInflater = BaseActivity.getLayoutInflater(activity);
            view = layoutInflater.inflate(R.layout.one_mark_row_layout,
                    parent,
                    false);

            viewHolder = createViewHolder(view);

            view.setTag(viewHolder);

        }
        else {
            viewHolder = (MarkViewHolder) convertView.getTag();
        }

        // New wrappers are made on each bind and capture this position's item, so after recycling
        // a tap reports the item currently shown. The listener field is read at tap time, not at
        // bind time.
        View.OnClickListener clickFirst = new View.OnClickListener() {
            @Override
            public void onClick(View vw) {
                if (firstActionListener != null) {
                    firstActionListener.onMarkClick(item);
                }
            }
        };

        // Same pattern as clickFirst, routed to the second action listener.
        View.OnClickListener clickSecond = new View.OnClickListener() {
            @Override
            public void onClick(View vw) {
                if (secondActionListener != null) {
                    secondActionListener.onMarkClick(item);
                }
            }
        };

        // The activity is passed as ctx, so the alignment pass can use the window width. Its
        // platform check becomes addElegantTextHeight.
        fillViewForMark(
                activity
                , item
                , viewHolder
                , position
                , getCount()
                , marks
                , clickFirst
                , clickSecond
                , touchListener
                , dragListener
                , longClickListener
                , rowClickListener
                , payload
                , showDateTop
                , isLollipopOrLater());

        return view;
    }
}
