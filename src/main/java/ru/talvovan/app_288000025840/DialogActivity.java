/*
 * Shows a dialog with a caption, a message and buttons in two ways: showDialog builds it over a
 * caller's activity, and the activity itself, when created, builds an AlertDialog from the same
 * layout. Both ways share static state: the dialog being shown, its data and callback, and in
 * activity mode the running instance, so only one of each is tracked at a time. The showDialog
 * path sizes its buttons from the screen width. It can also show a send-report link, handled by
 * SendLogsListener. The link has a preloader image registered in a keyed map, which is released
 * when the dialog is closed or dismissed.
 */
package ru.talvovan.app_288000025840;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.animation.DialogFactory;
import app.animation.Logger;
import app.animation.BadgeAnimator;
import app.animation.ViewUtils;
import app.animation.BackgroundUtils;
import app.animation.Prefs;
import app.animation.ResourceUtils;
import app.animation.DisplayUtils;
import ru.talvovan.app_288000025840.utils.ConfirmDialog;

/**
 * A dialog with a caption, a message and a row of buttons.
 *
 * To show as dialog, call {@link #showDialog} with necessary dialog data and listener. In {@link ConfirmDialog.ConfirmListener#onResult} you will receive the id of the pressed button, or -1 when the dialog is closed.
 * Started as an activity, it shows the dialog data currently stored in the static fields.
 */
public class DialogActivity extends BaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener
{
  /**
   * Set only in onCreate and cleared when the activity finishes or is destroyed; dismissDialog
   * uses it to tell whether activity mode is running.
   */
  private static DialogActivity dialogActivity;
  /**
   * The dialog currently shown by either path; closeDialog and onDestroy dismiss it, and button
   * clicks in showDialog clear it before reporting.
   */
  private static Dialog dialogInstance;
  /**
   * Kept static because the anonymous listeners in showDialog and the later-created activity read
   * the current values instead of capturing them.
   */
  private static ConfirmDialog dialogData;
  private static ConfirmDialog.ConfirmListener dialogCallback;

  /**
   * Objects registered through BaseActivity.addPending, grouped by integer key; created on first
   * use in showDialog and released by closeDialog or by the dialog's dismiss listener.
   */
  private static HashMap<Integer, HashSet<Object>> pendingRequests;

  /**
   * Finish dialog
   *
   * @see #dialogActivity
   */
  public static void dismissDialog() {
    // Acts only in activity mode; with no running DialogActivity the callback is not called.
    if (dialogActivity == null)
      return;

    // Unlike closeDialog, this leaves dialogData and dialogCallback set.
    if (dialogCallback != null)
      dialogCallback.onResult(dialogData, -1);

    if (dialogActivity != null) {
      dialogActivity.finish();
      dialogActivity = null;
    }
  }

  /** Close dialog and release all objects */
  public static void closeDialog() {
    // -1 is reported only when a dialog was showing, so the call at the start of showDialog fires
    // no callback when nothing is open.
    if (dialogInstance != null) {
      BaseActivity.dismissSafely(dialogInstance);
      if (dialogCallback != null)
        dialogCallback.onResult(dialogData, -1);
    }

    // Pending objects are released even when no dialog was open, and the map is dropped so the
    // next showDialog starts a new one.
    releaseKeyedObjects(pendingRequests, "closeDlg");
    pendingRequests = null;

    dialogInstance = null;
    dialogData = null;
    dialogCallback = null;
  }

  /**
   * Return DimensionPixels from @attr ref or 0 if any problems.
   */
  private static int getThemeDimensionPixels(Context context, int res) {
    TypedValue typedValue = new TypedValue();
    // With resolveRefs true, references are followed to the final value, which is converted to
    // whole pixels with the display metrics; e.g. 24dp at density 3 gives 72.
    if (context.getTheme().resolveAttribute(res, typedValue, true)) {
      return TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
    }

    // not found
    return 0;
  }

  /**
   * Показать диалог над существующим активити
   */
  public static void showDialog(AppCompatActivity activity, final ConfirmDialog dialogData, ConfirmDialog.ConfirmListener callback, boolean showSendLogs) {
    // Closing first reports -1 for any open dialog and frees its state, so the new dialog never
    // shares data or callback with an old one; this happens even if the activity check below
    // fails.
    closeDialog();

    if (!BaseActivity.isAlive(activity)) {
      Logger.warn("DIALOG", "no activity/finishing!!!");
      return;
    }

    // Stored before any view is built, since the checkbox and button listeners read these static
    // fields when clicked.
    DialogActivity.dialogData = dialogData;
    DialogActivity.dialogCallback = callback;

    View container = BaseActivity.getInflater(activity).inflate(R.layout.activity_dialog_layout, null);
    LinearLayout dialogTop = (LinearLayout)container.findViewById(R.id.globalDialogTopLayout);
    LinearLayout dialogTopCaption = (LinearLayout)container.findViewById(R.id.globalDialogTopCaptionLayout);
    LinearLayout dialogMiddlePart = (LinearLayout)container.findViewById(R.id.globalDialogMiddlePartLayout);
    LinearLayout dialogBottom = (LinearLayout)container.findViewById(R.id.globalDialogBottomLayout);
    int padding;

    // Each cast needs the mipmap to load as a nine-patch; the caption then gets 15dp bottom
    // padding and the middle part 15dp on both sides.
    BackgroundUtils.setBackground(dialogTop, (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top));

    padding = ViewUtils.dpToPx(15, activity);
    BackgroundUtils.setBackground(dialogTopCaption, (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
    dialogTopCaption.setPadding(0, 0, 0, padding);

    padding = ViewUtils.dpToPx(15, activity);
    BackgroundUtils.setBackground(dialogMiddlePart, (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
    dialogMiddlePart.setPadding(padding, 0, padding, 0);

    BackgroundUtils.setBackground(dialogBottom, (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));

    TextView title = (TextView)container.findViewById(R.id.globalDialogCaptionText);
    if (title != null) {
      ViewUtils.initTextView(title);
      title.setText(dialogData.title);
    }

    final LinearLayout doNotShowAgainLayout = (LinearLayout)container.findViewById(R.id.globalDialogDoNotShowAgainLayout);
    final CheckBox doNotShowCheckbox = (CheckBox)container.findViewById(R.id.globalDialogDoNotShowAgainCheckbox);
    if (doNotShowAgainLayout != null) {
      boolean isDoNotShowEnabled = dialogData.isDoNotShowAgain();

      if (isDoNotShowEnabled) {
        ViewUtils.initTextView(doNotShowCheckbox);
        // The listener reads the static dialogData at click time, so after this dialog's state is
        // cleared a click writes nothing; the third argument is the negation of the state the
        // click just set.
        doNotShowCheckbox.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (DialogActivity.dialogData != null) {
              Prefs.setDoNotShow(DialogActivity.dialogData.getPrefKey(), DialogActivity.dialogData.getPrefName(),
                  !doNotShowCheckbox.isChecked(), true);
            }
          }
        });
      }

      // The row is shown only when the data asks for it, which is also the only case where the
      // listener above is attached.
      doNotShowAgainLayout.setVisibility(isDoNotShowEnabled ? View.VISIBLE : View.GONE);
    }

    // Buttons reuse the caption's pixel text size, so their labels match the title.
    float buttonTextSize = title.getTextSize();


    TextView message = (TextView)container.findViewById(R.id.globalDialogMsgText);
    if (message != null) {
      ViewUtils.initTextView(message);
      message.setText(dialogData.message);
      // A scrolling movement method lets a long message scroll inside its TextView.
      message.setMovementMethod(new ScrollingMovementMethod());
    }

    // msg stays null unless the send-report link is shown; then it holds the quoted title and
    // message, which are logged here and later passed to SendLogsListener.
    String msg = null;
    if (showSendLogs) {
      msg = (dialogData != null) ? String.format("\"%s\" -> \"%s\"", dialogData.title, dialogData.message) : "(empty)";
      Logger.error("ERRORDLG", msg);
    }

    final TextView sendLogsMsg = (TextView)container.findViewById(R.id.globalDialogSendLogs);
    final RelativeLayout sendLogsProgressLay = (RelativeLayout)container.findViewById(R.id.globalDialogSendLogsImgLay);
    final ImageView sendLogsProgress = (ImageView)container.findViewById(R.id.globalDialogSendLogsImg);

    if (sendLogsMsg != null) {
      ViewUtils.initTextView(sendLogsMsg);

      // The link's measured height becomes both sides of the preloader image, so the image is as
      // tall as the text line.
      sendLogsMsg.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      int size = sendLogsMsg.getMeasuredHeight();

      // newDrawable().mutate() gives this image its own drawable state, so animating it does not
      // change other users of the same resource.
      BackgroundUtils.setBackground(sendLogsProgress,
          ResourceUtils.getDrawableByName("@drawable;vmg_preloader").getConstantState().newDrawable().mutate());
      ResourceUtils.setSize(sendLogsProgress, size, size);

      BadgeAnimator.updateTarget(444, sendLogsProgress,
          true, "sendLogsProgress", null);

      // Created on first use; closeDialog and the dismiss listener set it back to null.
      if (pendingRequests == null)
        pendingRequests = new HashMap<Integer, HashSet<Object>>();

      // The image is registered under the same key passed to BadgeAnimator, in the map that
      // closeDialog and the dismiss listener release.
      BaseActivity.addPending(444, sendLogsProgress,
          true, pendingRequests);
    }

    // The progress layout starts hidden; toggleSendLogsProgress swaps it with the link later.
    if (sendLogsProgressLay != null) {
      sendLogsProgressLay.setVisibility(View.GONE);
    }

    if (sendLogsMsg != null) {
      // The underlined link is visible only when showSendLogs is true.
      sendLogsMsg.setVisibility(showSendLogs ? View.VISIBLE : View.GONE);
      sendLogsMsg.setText(Html.fromHtml("<u>\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u043e\u0442\u0447\u0435\u0442</u>"));

      sendLogsMsg.setOnClickListener(new SendLogsListener(activity, msg, sendLogsMsg, sendLogsProgressLay));
    }
    // The close button reports -1 through closeDialog.
    ImageButton closeBtn = (ImageButton)container.findViewById(R.id.globalDialogCaptionBtnClose);
    closeBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        closeDialog();
      }
    });

    // setup all required buttons
    int bottomSize = ViewUtils.dpToPx(25, activity) * 2;
    int dialogPadding = getThemeDimensionPixels(activity, R.attr.dialogPreferredPadding);
    Point screenSize = DisplayUtils.getWindowSize(activity);
    // The shorter screen side is used, so the result does not depend on orientation; e.g.
    // 1080×1920 at density 3 with 72px theme padding gives 1080 − 150 − 72 = 858.
    int minDimension = Math.min(screenSize.x, screenSize.y);
    int availableWidth = minDimension - bottomSize - dialogPadding;

    ViewGroup buttonsLayout = (LinearLayout)container.findViewById(R.id.globalDialogButtonsLayout);
    HashMap<Integer, String> buttons = dialogData.getButtons();
    // With no buttons or no container the row stays empty; otherwise each button first gets an
    // equal share, e.g. 858 / 2 = 429.
    if ((buttons != null) && (buttons.size() > 0) && (buttonsLayout != null)) {
      int buttonWidth = availableWidth / buttons.size();

      int measureGap = ViewUtils.dpToPx(10, activity);
      int minButtonsWidth = 0;
      List<TextView> buttonsList = new ArrayList<TextView>();
      // Buttons are added in HashMap iteration order, which is not guaranteed to match the order
      // the entries were put in.
      for (Map.Entry<Integer, String> item : buttons.entrySet()) {
        int id = item.getKey();
        String text = item.getValue();

        TextView newButton = new TextView(activity);
        Drawable selectable = ResourceUtils.getDrawable(activity, R.drawable.dialog_btn_rounded);

        if (selectable != null) {
          BackgroundUtils.setBackground(newButton, selectable);

          newButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);

          // The background is copied and mutated before it is recolored, so each button's color
          // stays on that button; the cast needs dialog_btn_rounded to load as a GradientDrawable.
          Drawable back = newButton.getBackground().getConstantState().newDrawable().mutate();
          ((GradientDrawable) back).setColor(ConfirmDialog.getButtonColor(id));
          BackgroundUtils.setBackground(newButton, back);
        }

        newButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        int paddingForButton = ViewUtils.dpToPx(15, activity);
        int paddingVeryForButton = ViewUtils.dpToPx(5, activity);
        newButton.setText(text);
        newButton.setTextColor(Color.parseColor("#FFFFFF"));
        newButton.setIncludeFontPadding(false);
        newButton.setSingleLine(true);
        newButton.setEllipsize(TextUtils.TruncateAt.END);
        // The view id is the map key, which the click listener reports back as the pressed button.
        newButton.setId(id);
        newButton.setPadding(paddingForButton, paddingVeryForButton, paddingForButton, paddingVeryForButton);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.width = buttonWidth;
        newButton.setLayoutParams(params);

        // minButtonsWidth keeps the largest measured width across all buttons.
        newButton.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int width = newButton.getMeasuredWidth();
        if (width > minButtonsWidth)
          minButtonsWidth = width;

        newButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The dialog is dismissed and dialogInstance cleared before the id is reported, so the
            // callback sees no open dialog; without a callback, closeDialog reports -1 instead.
            if (v instanceof TextView && dialogCallback != null ) {
              dismissSafely(dialogInstance);
              dialogInstance = null;

              dialogCallback.onResult(DialogActivity.dialogData, ((TextView) v).getId());

              DialogActivity.dialogData = null;
              dialogCallback = null;
            } else
              closeDialog();
          }
        });

        buttonsLayout.addView(newButton);
        buttonsList.add(newButton);
      }

      // When even the widest label is narrower than the equal share, the width becomes the
      // harmonic mean of the two, which lies between them, and the rest is spread as gaps. E.g.
      // 300 and 429 give 2·300·429 / 729 = 353, and the gap is (858 − 706) / 3 = 50. Otherwise
      // buttons keep equal shares and long labels are ellipsized.
      if (minButtonsWidth < buttonWidth) {
        buttonWidth = (minButtonsWidth * 2 * buttonWidth) / (minButtonsWidth + buttonWidth);

        // 1 - layout (we have buttonsList.size(), not measureGap)
        // 2 - text
        // 3 - layout
        // 4 - text
        // 5 - layout
        int gap = (availableWidth - (buttonsList.size() * buttonWidth)) / (buttonsList.size() + 1);

        int index = 0;
        for (TextView thisButton : buttonsList) {
          LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams)thisButton.getLayoutParams();
          params.width = buttonWidth;
          // The outer edges get a full gap. Each inner edge gets half a gap, using gap/2 on the
          // right and gap − gap/2 on the left, so two neighbours add up to exactly the gap even
          // when it is odd (51 → 25 + 26).
          params.setMargins(index == 0 ? gap : gap - gap/2,
              0, index < (buttons.size()-1) ? gap/2 : gap,
              0);
          thisButton.setLayoutParams(params);
          ++ index;
        }
      }
    }

    container.postInvalidate();

    Dialog dialog = DialogFactory.create(activity, container);
    // A transparent window background leaves only the layout's own nine-patch parts visible.
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    // Outside taps do not cancel; any cancel that does happen runs closeDialog and reports -1.
    dialog.setCanceledOnTouchOutside(false);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        closeDialog();
      }
    });
    // Captured now, before a later showDialog can replace the static field.
    final HashMap<Integer, HashSet<Object>> requests = pendingRequests;
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        // A dismiss from any path releases this dialog's preloader targets, not only one through
        // closeDialog; a newer dialog's stay.
        BaseActivity.releaseKeyedObjects(requests, "da.onDismiss dialog");
        if (pendingRequests == requests)
          pendingRequests = null;
      }
    });
    dialog.show();

    // Stored only after show succeeds, so a failure while building or showing leaves no dialog
    // recorded.
    dialogInstance = dialog;
  }

  /**
   * true shows the progress layout and hides the link, false does the reverse; null views are
   * skipped.
   */
  public static void toggleSendLogsProgress(boolean show, TextView sendLogsMsg, RelativeLayout sendLogsProgressLay) {
    if (sendLogsMsg != null) {
      sendLogsMsg.setVisibility(show ? View.GONE : View.VISIBLE);
    }
    if (sendLogsProgressLay != null) {
      sendLogsProgressLay.setVisibility(show ? View.VISIBLE : View.GONE);
    }
  }

  @Override
  protected void onDestroy() {
    // Cleared first so a later dismissDialog does nothing; the dialog is then dismissed without
    // reporting to the callback, so its window does not outlive the activity.
    dialogActivity = null;

    dismissSafely(dialogInstance);
    dialogInstance = null;

    super.onDestroy();
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // A cancel in activity mode reports -1 and finishes the activity.
    dismissDialog();
  }

  @Override
  public void onClick(View v) {
    // Only the Buttons built in onCreate report their id and finish; the close ImageButton, or any
    // click with no callback, goes to dismissDialog and reports -1.
    if (v instanceof Button && dialogCallback != null) {
      dialogCallback.onResult(dialogData, ((Button) v).getId());

      if (dialogActivity != null) {
        dialogActivity.finish();
        dialogActivity = null;
      }

    } else
      dismissDialog();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set before the null check, so dismissDialog can finish this activity even when there is no
    // data to show.
    dialogActivity = this;

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    setTitle("");

    // With no stored dialog data the activity stays open with an empty title and no dialog.
    if (dialogData == null) {
      return;
    }

    // Here the title goes to the AlertDialog's own title, and the message below gets no scrolling.
    builder.setTitle(dialogData.title);

    View container = BaseActivity.getInflater(this).inflate(R.layout.activity_dialog_layout, null);
    builder.setView(container);

    LinearLayout dialogTop = (LinearLayout)container.findViewById(R.id.globalDialogTopLayout);
    LinearLayout dialogTopCaption = (LinearLayout)container.findViewById(R.id.globalDialogTopCaptionLayout);
    LinearLayout dialogMiddlePart = (LinearLayout)container.findViewById(R.id.globalDialogMiddlePartLayout);
    LinearLayout dialogBottom = (LinearLayout)container.findViewById(R.id.globalDialogBottomLayout);
    int padding;

    BackgroundUtils.setBackground(dialogTop, (NinePatchDrawable)ResourceUtils.getDrawable(this, R.mipmap.login_top));

    padding = ViewUtils.dpToPx(15, this);
    BackgroundUtils.setBackground(dialogTopCaption, (NinePatchDrawable)ResourceUtils.getDrawable(this, R.mipmap.login_top_content));
    dialogTopCaption.setPadding(0, 0, 0, padding);

    padding = ViewUtils.dpToPx(15, this);
    BackgroundUtils.setBackground(dialogMiddlePart, (NinePatchDrawable)ResourceUtils.getDrawable(this, R.mipmap.login_bottom_content));
    dialogMiddlePart.setPadding(padding, 0, padding, 0);

    BackgroundUtils.setBackground(dialogBottom, (NinePatchDrawable)ResourceUtils.getDrawable(this, R.mipmap.login_bottom));

    TextView message = (TextView)container.findViewById(R.id.globalDialogMsgText);
    if (message != null) {
      ViewUtils.initTextView(message);
      message.setText(dialogData.message);
    }

    ImageButton closeBtn = (ImageButton)container.findViewById(R.id.globalDialogCaptionBtnClose);
    closeBtn.setOnClickListener(this);

    ViewGroup buttonsViewGroup = (LinearLayout)container.findViewById(R.id.globalDialogButtonsLayout);
    HashMap<Integer, String> buttons = dialogData.getButtons();
    if ((buttons != null) && (buttonsViewGroup != null)) {
      for (Map.Entry<Integer, String> item : buttons.entrySet()) {
        int id = item.getKey();
        String text = item.getValue();

        Button newButton = new Button(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Zero width with weight 1 makes all buttons share the row equally.
        params.weight = 1;
        params.width = 0;
        newButton.setLayoutParams(params);
        newButton.setText(text);
        newButton.setId(id);

        newButton.setOnClickListener(this);

        buttonsViewGroup.addView(newButton);
      }
    }

    // The AlertDialog becomes the tracked dialogInstance, so onDestroy and closeDialog dismiss it.
    dialogInstance = builder.create();

    dialogInstance.setOnCancelListener(this);
    dialogInstance.show();
  }
}
