/*
 * Edits the administrator's start-page settings: page info and name, availability per platform,
 * home-page type with its URL or application choice, start tab, background image, font color and
 * links. The activity itself only builds a custom two-line action bar in invalidateActionBar and
 * collects views. onCreate looks up each widget of the layout and passes them positionally to
 * EditAdminStartpageController.bindViews. Afterwards, activity results, configuration changes,
 * resume, permission results, back presses and the back icon go to the controller, which may
 * consume the back press. The forwarding methods log through AppLog.logNull when the controller is
 * null.
 */
package ru.talvovan.app_288000025840;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import element.StyleSettings;
import app.element.EditAdminStartpageController;

import core.AppLog;

import app.animation.ResourceUtils;
import app.animation.ViewUtils;

/**
 * Implements View.OnClickListener with an empty handler; apart from the action bar, the screen's
 * behaviour lives in the controller.
 */
public class ActivityEditAdminStartpage extends BaseActivity implements View.OnClickListener
{
    /**
     * Null until onCreate assigns it. Each forwarding method checks it, so a callback that arrives
     * earlier is logged instead of dereferencing null.
     */
    private EditAdminStartpageController controller = null;

    @Override
    public String getActivityName()
    {
        return "ActivityEditAdminStartpage";
    }

    /**
     * Static key for this screen; getScreenName returns the same string, so code with or without
     * an instance gets one value.
     */
    public static String screenKey()
    {
        return "main:editadminstartpage";
    }

    @Override
    public String getScreenName()
    {
        return screenKey();
    }

    /**
     * Replaces the standard action bar with a custom layout holding a hidden back button, a hidden
     * photo, a title and a subtitle. Nothing is built when the bar is hidden, and the custom
     * content is built only when all three container fields are set. The final relayout runs in
     * either case whenever the container exists.
     */
    @Override
    public void invalidateActionBar()
    {
        super.invalidateActionBar();

        if (!isActionBarHidden())
        {
            // These three views come from BaseActivity. If any is null the custom layout is
            // skipped, but custom mode is still enabled below.
            if (actionBarView != null && actionBarContainer != null && actionBarContent != null)
            {
                // The default bar view is hidden so only the inflated layout shows.
                actionBarView.setVisibility(View.GONE);
                // Clearing first keeps repeated calls from stacking a second copy of the custom
                // layout in the container.
                actionBarContainer.removeAllViews();
                // Inflated with a null parent, so the XML root's layout params are not applied
                // until it is added to actionBarContainer below.
                View appbarLayout = BaseActivity.getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);

                // The back button is hidden on this screen.
                ImageButton appBarBackBtn = (ImageButton) appbarLayout.findViewById(R.id.AppBarBackBtn);
                appBarBackBtn.setVisibility(View.GONE);

                appBarBackBtn.setImageDrawable(ResourceUtils.getDrawableByName("@drawable;vmg_menu_dots_icon"));
                ImageView userPhoto = (ImageView) appbarLayout.findViewById(R.id.AppBarUserPhoto);

                // The photo's parent view, not the image alone, is set to GONE, so the whole photo
                // slot takes no space. The instanceof test skips a parent that is not a View.
                if (userPhoto != null)
                {
                    ViewParent vp = userPhoto.getParent();
                    if (vp != null && vp instanceof View)
                    {
                        View viewPhoto = (View) vp;
                        viewPhoto.setVisibility(View.GONE);
                    }
                }
                // The title gets the app font and the title style first. Bold is added last and is
                // built from the typeface those calls left on the view, so the font family is
                // kept.
                TextView userName = (TextView) appbarLayout.findViewById(R.id.AppBarUserName);
                ViewUtils.applyFont(userName, this);
                ViewUtils.applyStyle(userName, StyleSettings.getTitleStyle());
                userName.setTypeface(userName.getTypeface(), Typeface.BOLD);
                // The captions are literal strings, so they do not change with the device locale
                // the way resource strings would.
                String caption = "Настройки";
                userName.setText(caption);
                // The subtitle gets the font and the subtitle style but no bold step.
                TextView userExStatus = (TextView) appbarLayout.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyFont(userExStatus, this);
                ViewUtils.applyStyle(userExStatus, StyleSettings.getSubtitleStyle());

                // Both values are converted from 5 dp; pad5 becomes the content's left inset and
                // pad5LR its right inset.
                int pad5 = ViewUtils.dpToPx(5, this);
                int pad5LR = ViewUtils.dpToPx(5, this);
                caption = "Домашняя страница";
                userExStatus.setText(caption);

                actionBarContent.setPadding(pad5, 0, pad5LR, 0);

                // The inflated layout is added only after the container was cleared. The container
                // is then made visible, centred vertically and given a left inset of twice pad5:
                // if pad5 comes out as 10 px, that inset is 20 px.
                actionBarContainer.addView(appbarLayout);
                actionBarContainer.setVisibility(View.VISIBLE);
                actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                actionBarContainer.setPadding(pad5 * 2, 0, 0, 0);
            }
            // Custom mode is switched on whenever the bar is not hidden, even when the container
            // views were missing and nothing was built.
            setCustomActionBarEnabled(true);
        }
        // Requests a new layout and redraw so the container shows the views added or removed
        // above; this also runs when the bar is hidden.
        if (actionBarContainer != null)
        {
            actionBarContainer.requestLayout();
            actionBarContainer.invalidate();
        }
    }

    /**
     * BaseActivity handles each message first, and the controller sees only the ones it returns
     * false for. A missing controller is logged and the message is reported as unhandled.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        if (super.handleMessage(msg))
        {
            return true;
        }

        if (controller != null)
        {
            return controller.handleMessage(msg);
        }

        AppLog.logNull("editAdminStartpageController", "editadminstartpage.handleMessage");
        return false;
    }

    /**
     * Sets the layout, looks up each widget by id and hands them all to a new controller. This
     * method sets no values or listeners on the views itself; it only passes them on to bindViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_admin_startpage);

        // These lookups must follow setContentView, since findViewById searches the content view.
        // An id that is missing from the layout yields null, which is passed on unchanged.
        ScrollView activityEditAdminStartpageScrollView = (ScrollView) findViewById(R.id.activityEditAdminStartpageScrollView);
        LinearLayout activityEditAdminStartpageTotalLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageTotalLayout);
        LinearLayout activityEditAdminStartpageEditLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditLayout);
        ImageView activityEditAdminStartpageEditAppIconImg = (ImageView) findViewById(R.id.activityEditAdminStartpageEditAppIconImg);
        TextView activityEditAdminStartpageEditInfoCaptionText = (TextView) findViewById(R.id.activityEditAdminStartpageEditInfoCaptionText);
        LinearLayout activityEditAdminStartpageEditInfoLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditInfoLayout);
        EditText activityEditAdminStartpageEditInfoEdit = (EditText) findViewById(R.id.activityEditAdminStartpageEditInfoEdit);
        LinearLayout activityEditAdminStartpageEditPageNameLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditPageNameLayout);
        TextView activityEditAdminStartpageEditPageNameCaptionText = (TextView) findViewById(R.id.activityEditAdminStartpageEditPageNameCaptionText);
        LinearLayout activityEditAdminStartpageEditPageNameEditLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditPageNameEditLayout);
        EditText activityEditAdminStartpageEditPageNameEdit = (EditText) findViewById(R.id.activityEditAdminStartpageEditPageNameEdit);
        LinearLayout activityEditAdminStartpageEditAvailableLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditAvailableLayout);
        CheckBox activityEditAdminStartpageEditAvailableForAndroidCheckBox = (CheckBox) findViewById(R.id.activityEditAdminStartpageEditAvailableForAndroidCheckBox);
        CheckBox activityEditAdminStartpageEditAvailableForIOSCheckBox = (CheckBox) findViewById(R.id.activityEditAdminStartpageEditAvailableForIOSCheckBox);
        CheckBox activityEditAdminStartpageEditUseHomePageCheckBox = (CheckBox) findViewById(R.id.activityEditAdminStartpageEditUseHomePageCheckBox);
        LinearLayout activityEditAdminStartpageEditHomepageTypeView = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageType);
        TextView activityEditAdminStartpageEditHomepageTypeCaptionText = (TextView) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeCaptionText);
        RadioGroup activityEditAdminStartpageEditHomepageTypeRadioGroup = (RadioGroup) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeRadioGroup);
        RadioButton activityEditAdminStartpageEditHomepageTypeStandardRadioButton = (RadioButton) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeStandardRadioButton);
        RadioButton activityEditAdminStartpageEditHomepageTypeUrlRadioButton = (RadioButton) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton);
        LinearLayout activityEditAdminStartpageEditHomepageTypeUrlLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlLayout);
        TextView activityEditAdminStartpageEditHomepageTypeUrlCaption = (TextView) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlCaption);
        LinearLayout activityEditAdminStartpageEditHomepageTypeUrlEditLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEditLayout);
        EditText activityEditAdminStartpageEditHomepageTypeUrlEdit = (EditText) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit);
        RadioButton activityEditAdminStartpageEditHomepageTypeApplicationRadioButton = (RadioButton) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationRadioButton);
        LinearLayout activityEditAdminStartpageEditHomepageTypeApplicationLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationLayout);
        TextView activityEditAdminStartpageEditHomepageTypeApplicationCaption = (TextView) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationCaption);
        LinearLayout activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout);
        Spinner activityEditAdminStartpageEditHomepageTypeApplicationSpinner = (Spinner) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinner);
        ImageView activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg = (ImageView) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg);
        LinearLayout activityEditAdminStartpageEditStartTab = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditStartTab);
        TextView activityEditAdminStartpageEditStartTabCaptionText = (TextView) findViewById(R.id.activityEditAdminStartpageEditStartTabCaptionText);
        LinearLayout activityEditAdminStartpageEditStartTabSpinnerLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditStartTabSpinnerLayout);
        Spinner activityEditAdminStartpageEditStartTabSpinner = (Spinner) findViewById(R.id.activityEditAdminStartpageEditStartTabSpinner);
        ImageView activityEditAdminStartpageEditStartTabSpinnerImg = (ImageView) findViewById(R.id.activityEditAdminStartpageEditStartTabSpinnerImg);
        LinearLayout activityEditAdminStartpageEditBackgroundImageLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageLayout);
        TextView activityEditAdminStartpageEditBackgroundImageCaptionText = (TextView) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCaptionText);
        LinearLayout activityEditAdminStartpageEditBackgroundImageBtnLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageBtnLayout);
        TextView activityEditAdminStartpageEditBackgroundImageBtnText = (TextView) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageBtnText);
        LinearLayout activityEditAdminStartpageEditBackgroundImageCancelBtnLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnLayout);
        ImageView activityEditAdminStartpageEditBackgroundImageCancelBtnImage = (ImageView) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnImage);
        LinearLayout activityEditAdminStartpageEditFontColorLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditFontColorLayout);
        TextView activityEditAdminStartpageEditFontColorCaptionText = (TextView) findViewById(R.id.activityEditAdminStartpageEditFontColorCaptionText);
        LinearLayout activityEditAdminStartpageEditFontColorBtnLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditFontColorBtnLayout);
        TextView activityEditAdminStartpageEditFontColorBtnText = (TextView) findViewById(R.id.activityEditAdminStartpageEditFontColorBtnText);
        LinearLayout activityEditAdminStartpageEditLinksLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditLinksLayout);
        LinearLayout activityEditAdminStartpageAddLinkLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageAddLinkLayout);
        LinearLayout activityEditAdminStartpageAddLinkBtnLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageAddLinkBtnLayout);
        TextView activityEditAdminStartpageAddLinkBtnText = (TextView) findViewById(R.id.activityEditAdminStartpageAddLinkBtnText);


        // The controller is created without arguments; the activity reaches it as the first
        // argument of bindViews instead.
        controller = new EditAdminStartpageController();
        // The arguments are positional, and many share a type (LinearLayout, TextView, EditText,
        // CheckBox, RadioButton, Spinner, ImageView). Reordering two of them still compiles but
        // binds the wrong widget, so the order must match the bindViews parameter list.
        controller.bindViews(this,
                activityEditAdminStartpageScrollView,
                activityEditAdminStartpageTotalLayout,
                activityEditAdminStartpageEditLayout,
                activityEditAdminStartpageEditAppIconImg,
                activityEditAdminStartpageEditInfoCaptionText,
                activityEditAdminStartpageEditInfoLayout,
                activityEditAdminStartpageEditInfoEdit,
                activityEditAdminStartpageEditPageNameLayout,
                activityEditAdminStartpageEditPageNameCaptionText,
                activityEditAdminStartpageEditPageNameEditLayout,
                activityEditAdminStartpageEditPageNameEdit,
                activityEditAdminStartpageEditAvailableLayout,
                activityEditAdminStartpageEditAvailableForAndroidCheckBox,
                activityEditAdminStartpageEditAvailableForIOSCheckBox,
                activityEditAdminStartpageEditUseHomePageCheckBox,
                activityEditAdminStartpageEditHomepageTypeView,
                activityEditAdminStartpageEditHomepageTypeCaptionText,
                activityEditAdminStartpageEditHomepageTypeRadioGroup,
                activityEditAdminStartpageEditHomepageTypeStandardRadioButton,
                activityEditAdminStartpageEditHomepageTypeUrlRadioButton,
                activityEditAdminStartpageEditHomepageTypeUrlLayout,
                activityEditAdminStartpageEditHomepageTypeUrlCaption,
                activityEditAdminStartpageEditHomepageTypeUrlEditLayout,
                activityEditAdminStartpageEditHomepageTypeUrlEdit,
                activityEditAdminStartpageEditHomepageTypeApplicationRadioButton,
                activityEditAdminStartpageEditHomepageTypeApplicationLayout,
                activityEditAdminStartpageEditHomepageTypeApplicationCaption,
                activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout,
                activityEditAdminStartpageEditHomepageTypeApplicationSpinner,
                activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg,
                activityEditAdminStartpageEditStartTab,
                activityEditAdminStartpageEditStartTabCaptionText,
                activityEditAdminStartpageEditStartTabSpinnerLayout,
                activityEditAdminStartpageEditStartTabSpinner,
                activityEditAdminStartpageEditStartTabSpinnerImg,
                activityEditAdminStartpageEditBackgroundImageLayout,
                activityEditAdminStartpageEditBackgroundImageCaptionText,
                activityEditAdminStartpageEditBackgroundImageBtnLayout,
                activityEditAdminStartpageEditBackgroundImageBtnText,
                activityEditAdminStartpageEditBackgroundImageCancelBtnLayout,
                activityEditAdminStartpageEditBackgroundImageCancelBtnImage,
                activityEditAdminStartpageEditFontColorLayout,
                activityEditAdminStartpageEditFontColorCaptionText,
                activityEditAdminStartpageEditFontColorBtnLayout,
                activityEditAdminStartpageEditFontColorBtnText,
                activityEditAdminStartpageEditLinksLayout,
                activityEditAdminStartpageAddLinkLayout,
                activityEditAdminStartpageAddLinkBtnLayout,
                activityEditAdminStartpageAddLinkBtnText);


    }

    /**
     * Passes the request code, result code and data unchanged to the controller.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (controller != null)
        {
            controller.onActivityResult(requestCode, resultCode, data);
        } else
            AppLog.logNull("editAdminStartpageController", "editadminstartpage.onActivityResult");

    }

    /**
     * The base handling runs first. The controller is then told only that the configuration
     * changed, not what the new configuration is.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (controller != null)
        {
            controller.onConfigurationChanged();
        } else
            AppLog.logNull("editAdminStartpageController", "editadminstartpage.onConfigurationChanged");
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * The base resume runs before the controller's, so the activity is already resumed when the
     * controller reacts.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (controller != null)
        {
            controller.onResume();
        } else
            AppLog.logNull("editAdminStartpageController", "editadminstartpage.onResume");
    }

    /**
     * Required by View.OnClickListener; the body is empty, so clicks sent to the activity have no
     * effect.
     */
    @Override
    public void onClick(View v)
    {
    }

    /**
     * The controller is asked first and returns true when it has consumed the back press. The
     * default back handling runs only when it returns false or the controller is null.
     */
    @Override
    public void onBackPressed()
    {
        boolean backPressCatched = false;
        if (controller != null)
        {
            backPressCatched = controller.onBackPressed();
        } else
            AppLog.logNull("editAdminStartpageController", "editadminstartpage.handleBackPressed");

        if (backPressCatched)
        {
            return;
        }

        super.onBackPressed();
    }

    /**
     * Permission results go only to the controller, with both arrays unchanged; grantResults lines
     * up index by index with permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (controller != null)
        {
            controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else
            AppLog.logNull("editAdminStartpageController", "editadminstartpage.onRequestPermissionsResult");
    }

    /**
     * Taps on the action-bar back icon are handled by the controller alone; with no controller the
     * tap is only logged.
     */
    @Override
    public void onBackIconClick()
    {
        if (controller != null)
            controller.onBackIconClick();
        else
            AppLog.logNull("editAdminStartpageController", "onBackIconClick");
    }

}
