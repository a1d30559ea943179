/*
 * Shows a form for posting a material to a chat element named by the launching intent. onCreate
 * resolves that element from two intent extras and finishes at once if it cannot. Otherwise it
 * looks up every form view and hands them, with a storage-permission callback, to a
 * MaterialRepresentationController that owns the form's behaviour. The activity keeps only that
 * controller and forwards to it the action bar refresh, handler messages, activity results and
 * permission results. Each forward first checks that the controller exists and otherwise writes a
 * null log entry. invalidateActionBar swaps the base action bar for a header with a title and
 * subtitle, then binds that header's views to the controller.
 */
package ru.talvovan.app_288000025840;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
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
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.animation.BundleUtils;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import model.ChatFactory;
import model.Element;
import app.element.TalvovanStrings;
import app.element.MaterialRepresentationController;
import core.AppLog;

/**
 * The only click hook is the empty onClick, so this activity reacts to no clicks itself; every
 * form interaction goes through the controller built in onCreate.
 */
public class AddTalvovanMaterialActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null until onCreate has found the element, and it stays null when onCreate finishes early.
     * Every callback checks it before use and only logs when it is missing.
     */
    private MaterialRepresentationController controller;

    /**
     * Builds the custom action bar once, guarded by the isCustomActionBarEnabled flag, then refreshes it
     * on every call. The order matters: the controller must receive the new views before
     * refreshActionBar, or it would refresh views that are no longer attached.
     */
    @Override
    public void invalidateActionBar() {

        // The base class goes first so it can set up actionBarView, actionBarContainer and
        // actionBarContent, which the build below relies on.
        super.invalidateActionBar();
        if ( !isCustomActionBarEnabled() ) {

            // If any of the three base views is missing, nothing is built, but the enabled flag is
            // still set below. Later calls then skip the build and only refresh.
            if ( actionBarView != null && actionBarContainer != null && actionBarContent != null ) {

                // The base bar is hidden and the container emptied so the inflated header is its
                // only child.
                this.actionBarView.setVisibility(View.GONE);
                this.actionBarContainer.removeAllViews();
                // Inflated with no parent, so the header is a detached view until addView attaches
                // it to the container a few steps later.
                @SuppressLint("InflateParams") View abv = getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);

                LinearLayout uClickL = abv.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout uLeftL = abv.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout uRightL = abv.findViewById(R.id.AppBarUserRightLayout);
                ImageButton backBtn = abv.findViewById(R.id.AppBarBackBtn);
                // The back button is hidden, so the drawable set on it is not shown on this
                // screen.
                backBtn.setVisibility(View.GONE);
                backBtn.setImageDrawable(ResourceUtils.getDrawableByName("@drawable;vmg_menu_dots_icon"));
                ImageView uPh = abv.findViewById(R.id.AppBarUserPhoto);
                ImageView uSt = abv.findViewById(R.id.AppBarUserStatus);
                ImageView uAl = abv.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView uTy = abv.findViewById(R.id.AppBarUserTypingAnimation);
                TextView uNm = abv.findViewById(R.id.AppBarUserName);
                ViewUtils.applyFont(uNm, this);
                ViewUtils.setText(uNm, TalvovanStrings.getActionBarTitle());
                uNm.setTypeface(uNm.getTypeface(), Typeface.BOLD);
                // A null listener removes any click handler on the title, leaving it as plain
                // text.
                uNm.setOnClickListener(null);
                TextView uSs = abv.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyFont(uSs, this);
                ViewUtils.setText(uSs, TalvovanStrings.getActionBarSubtitle());
                float dp5 = 5F;
                // Converts 5 dp to pixels for the current screen; the same value pads both sides
                // of actionBarContent and the left side of the container.
                int dp5px = ViewUtils.dpToPx(dp5, this);
                actionBarContent.setPadding(dp5px, 0, dp5px, 0);

                // Each side layout is checked because the inflated header may not contain it. When
                // present it is hidden and loses its click handler, so the bar shows only the
                // photo area, title and subtitle.
                if ( uLeftL != null ) {

                    uLeftL.setOnClickListener(null);
                    uLeftL.setVisibility(View.GONE);
                }
                if ( uRightL != null ) {

                    uRightL.setOnClickListener(null);
                    uRightL.setVisibility(View.GONE);
                }
                this.actionBarContainer.addView(abv);
                this.actionBarContainer.setVisibility(View.VISIBLE);
                this.actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                // Only the left side is padded here; the right side of the container gets no
                // padding.
                this.actionBarContainer.setPadding(dp5px, 0, 0, 0);

                if ( this.controller != null ) {

                    // The same view references are kept by the controller, so later
                    // refreshActionBar calls update this header rather than looking views up
                    // again.
                    this.controller.bindActionBarViews(null, uPh, uSt, uAl, uTy, uClickL, uLeftL, uRightL, uNm, uSs);
                    this.controller.setActionBarActive(true);
                    this.controller.refreshActionBar();
                } else {

                    // If this branch runs, the header is shown but never bound to a controller.
                    // The enabled flag is still set below, so no later call binds it.
                    AppLog.logNull("addTalvovanMaterialRepresentationController", "abma.invalidateActionBarForActivity - init");
                }
            }
            // Set on every pass through the outer branch, whether or not the header was built, so
            // that branch runs at most once per activity.
            setCustomActionBarEnabled(true);
        }

        // Runs on every call, so on the first build the controller refreshes twice: once just
        // after binding and once here.
        if ( this.controller != null ) {

            this.controller.refreshActionBar();
        } else {

            AppLog.logNull("addTalvovanMaterialRepresentationController", "abma.invalidateActionBarForActivity - invalidate");
        }

        if ( this.actionBarContainer != null ) {

            // Asks for a new measure and redraw after the header's contents or visibility changed;
            // this does nothing when the base class provided no container.
            this.actionBarContainer.requestLayout();
            this.actionBarContainer.invalidate();
        }
    }

    /**
     * Tag format is "AddTalvovanMaterialActivity>" followed by the controller's state info, or
     * "no_info" when there is no controller, for example before onCreate.
     */
    @Override
    public String getScreenName() {

        // String.format turns a null state info into the text null rather than failing, so the tag
        // is always built.
        return String.format("%s>%s", "AddTalvovanMaterialActivity", this.controller != null ? this.controller.getStateInfo() : "no_info");
    }

    /**
     * The base class gets the message first. The controller sees it only when the base returns
     * false. Without a controller the result is false, which marks the message as unhandled.
     */
    @Override
    public boolean handleMessage(Message mssg) {

        if ( super.handleMessage(mssg) ) {

            return true;
        }

        boolean res = false;
        if ( this.controller != null ) {

            res = this.controller.handleMessage(mssg);
        } else {

            AppLog.logNull("addTalvovanMaterialRepresentationController", "AddTalvovanMaterialActivity.handleMessage");
        }

        return res;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base handles the result before the controller does. The controller gets every
        // request code, not just its own.
        super.onActivityResult(requestCode, resultCode, data);

        if(this.controller != null) {
            controller.onActivityResult(requestCode, resultCode, data);
        }
        else {
            AppLog.logNull("addTalvovanMaterialRepresentationController", "onActivityResult");
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Sets up the screen in a fixed order: resolve the element, inflate the layout, look up the
     * views, create the controller, then bind the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        Element el = null;
        if ( intent != null ) {

            // Both extras default to -1, which the strictly positive test below rejects. For
            // example, category 3 with no element id gives -1 for the element, and the screen
            // closes.
            int el_cat_id_to_post = BundleUtils.getInt(intent, "ELEMENT_TO_POST_CAT_ID", -1);
            int el_id_to_post = BundleUtils.getInt(intent, "ELEMENT_TO_POST_EL_ID", -1);
            if ( el_cat_id_to_post > 0 && el_id_to_post > 0 ) {

                // The element id comes first and the category id second; swapping them would look
                // up a different element.
                el = ChatFactory.getElement(el_id_to_post, el_cat_id_to_post);
            }
        }
        if ( el == null ) {

            // finish only schedules the close, so the return is needed. Without it the layout
            // would be inflated and a controller built with a null element.
            Toast.makeText(this, "Необходимо задать канал", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
        // Views are looked up only after setContentView. Each ViewUtils.applyDefaultStyle call
        // applies the shared text style to the control just found.
        setContentView(R.layout.activity_add_talvovan_material);
        ScrollView scrollView = findViewById(R.id.activityAddTalvovanMaterialScrollView);
        LinearLayout totalLayout = findViewById(R.id.activityAddTalvovanMaterialTotalLayout);
        LinearLayout typeLayout = findViewById(R.id.activityAddTalvovanMaterialTypeLayout);
        LinearLayout typeCaptionLayout = findViewById(R.id.activityAddTalvovanMaterialTypeCaptionLayout);
        TextView typeCaptionTextView = findViewById(R.id.activityAddTalvovanMaterialTypeCaptionTextView);
        ViewUtils.applyDefaultStyle(typeCaptionTextView);
        // No listeners are attached to any of these views here; they are only collected and passed
        // to bindViews below.
        RadioGroup typeRadioGroup = findViewById(R.id.activityAddTalvovanMaterialTypeRadioGroup);
        RadioButton typeNewsButton = findViewById(R.id.activityAddTalvovanMaterialTypeNews);
        ViewUtils.applyDefaultStyle(typeNewsButton);
        RadioButton typePressReleaseButton = findViewById(R.id.activityAddTalvovanMaterialTypePressRelease);
        ViewUtils.applyDefaultStyle(typePressReleaseButton);
        RadioButton typeArticleButton = findViewById(R.id.activityAddTalvovanMaterialTypeArticle);
        ViewUtils.applyDefaultStyle(typeArticleButton);
        LinearLayout titleLayout = findViewById(R.id.activityAddTalvovanMaterialTitleLayout);
        LinearLayout titleCaptionLayout = findViewById(R.id.activityAddTalvovanMaterialTitleCaptionLayout);
        TextView titleCaptionTextView = findViewById(R.id.activityAddTalvovanMaterialTitleCaptionTextView);
        ViewUtils.applyDefaultStyle(titleCaptionTextView);
        LinearLayout titleEditTextLayout = findViewById(R.id.activityAddTalvovanMaterialTitleEditTextLayout);
        EditText titleEditText = findViewById(R.id.activityAddTalvovanMaterialTitleEditText);
        ViewUtils.applyDefaultStyle(titleEditText);
        LinearLayout customOptionsTotalLayout = findViewById(R.id.activityAddTalvovanMaterialCustomOptionsTotalLayout);
        LinearLayout customOptionsCaptionLayout = findViewById(R.id.activityAddTalvovanMaterialCustomOptionsCaptionLayout);
        LinearLayout customOptionsLayout = findViewById(R.id.activityAddTalvovanMaterialCustomOptionsLayout);
        LinearLayout customOptionTopCheckBoxLayout = findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout);
        CheckBox customOptionTopCheckBox = findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBox);
        ViewUtils.applyDefaultStyle(customOptionTopCheckBox);
        TextView customOptionTopHintText = findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopHintText);
        ViewUtils.applyDefaultStyle(customOptionTopHintText);
        LinearLayout customOptionVisibilityCheckBoxLayout = findViewById(R.id.activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout);
        CheckBox customOptionVisibilityCheckBox = findViewById(R.id.activityAddTalvovanMaterialCustomOptionVisibilityCheckBox);
        ViewUtils.applyDefaultStyle(customOptionVisibilityCheckBox);
        LinearLayout authorLayout = findViewById(R.id.activityAddTalvovanMaterialAuthorLayout);
        LinearLayout authorCaptionLayout = findViewById(R.id.activityAddTalvovanMaterialAuthorCaptionLayout);
        TextView authorCaptionTextView = findViewById(R.id.activityAddTalvovanMaterialAuthorCaptionTextView);
        ViewUtils.applyDefaultStyle(authorCaptionTextView);
        LinearLayout authorSpinnerOuterLayout = findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerOuterLayout);
        LinearLayout authorSpinnerInnerLayout = findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerInnerLayout);
        // The author spinner gets no adapter here; filling it is left to the controller after
        // binding.
        Spinner authorSpinner = findViewById(R.id.activityAddTalvovanMaterialAuthorSpinner);
        ImageView authorSpinnerImg = findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerImg);
        LinearLayout mainPhotoLayout = findViewById(R.id.activityAddTalvovanMaterialMainPhotoLayout);
        LinearLayout mainPhotoCaptionLayout = findViewById(R.id.activityAddTalvovanMaterialMainPhotoCaptionLayout);
        TextView mainPhotoCaptionTextView = findViewById(R.id.activityAddTalvovanMaterialMainPhotoCaptionTextView);
        ViewUtils.applyDefaultStyle(mainPhotoCaptionTextView);
        LinearLayout mainPhotoBtnLayout = findViewById(R.id.activityAddTalvovanMaterialMainPhotoBtnLayout);
        LinearLayout addMainPhotoBtnLayout = findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayout);
        TextView addMainPhotoBtnLayoutText = findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayoutText);
        ViewUtils.applyDefaultStyle(addMainPhotoBtnLayoutText);
        LinearLayout mainPhotoPreviewLayout = findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewLayout);
        LinearLayout mainPhotoPreviewCaptionLayout = findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout);
        LinearLayout mainPhotoPreviewImageLayout = findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewImageLayout);
        ImageView mainPhotoPreviewImageView = findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewImageView);
        ImageView mainPhotoPreviewDeleteImage = findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewDeleteImage);
        LinearLayout messageLayout = findViewById(R.id.activityAddTalvovanMaterialMessageLayout);
        LinearLayout messageCaptionLayout = findViewById(R.id.activityAddTalvovanMaterialMessageCaptionLayout);
        TextView messageCaptionTextView = findViewById(R.id.activityAddTalvovanMaterialMessageCaptionTextView);
        ViewUtils.applyDefaultStyle(messageCaptionTextView);
        LinearLayout messageEditTextLayout = findViewById(R.id.activityAddTalvovanMaterialMessageEditTextLayout);
        EditText messageEditText = findViewById(R.id.activityAddTalvovanMaterialMessageEditText);
        ViewUtils.applyDefaultStyle(messageEditText);
        LinearLayout clearTagsLayout = findViewById(R.id.activityAddTalvovanMaterialClearTagsLayout);
        LinearLayout clearTagsCaptionLayout = findViewById(R.id.activityAddTalvovanMaterialClearTagsCaptionLayout);
        LinearLayout clearTagsCheckBoxLayout = findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBoxLayout);
        CheckBox clearTagsCheckBox = findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBox);
        ViewUtils.applyDefaultStyle(clearTagsCheckBox);
        LinearLayout sourceLinkLayout = findViewById(R.id.activityAddTalvovanMaterialSourceLinkLayout);
        LinearLayout sourceLinkCaptionLayout = findViewById(R.id.activityAddTalvovanMaterialSourceLinkCaptionLayout);
        TextView sourceLinkCaptionTextView = findViewById(R.id.activityAddTalvovanMaterialSourceLinkCaptionTextView);
        ViewUtils.applyDefaultStyle(sourceLinkCaptionTextView);
        LinearLayout sourceLinkEditTextLayout = findViewById(R.id.activityAddTalvovanMaterialSourceLinkEditTextLayout);
        EditText sourceLinkEditText = findViewById(R.id.activityAddTalvovanMaterialSourceLinkEditText);
        ViewUtils.applyDefaultStyle(sourceLinkEditText);
        LinearLayout sourceNameLayout = findViewById(R.id.activityAddTalvovanMaterialSourceNameLayout);
        LinearLayout sourceNameCaptionLayout = findViewById(R.id.activityAddTalvovanMaterialSourceNameCaptionLayout);
        TextView sourceNameCaptionTextView = findViewById(R.id.activityAddTalvovanMaterialSourceNameCaptionTextView);
        ViewUtils.applyDefaultStyle(sourceNameCaptionTextView);
        LinearLayout sourceNameEditTextLayout = findViewById(R.id.activityAddTalvovanMaterialSourceNameEditTextLayout);
        EditText sourceNameEditText = findViewById(R.id.activityAddTalvovanMaterialSourceNameEditText);
        ViewUtils.applyDefaultStyle(sourceNameEditText);
        LinearLayout closeCommentsLayout = findViewById(R.id.activityAddTalvovanMaterialCloseCommentsLayout);
        LinearLayout closeCommentsCaptionLayout = findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCaptionLayout);
        LinearLayout closeCommentsCheckBoxLayout = findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBoxLayout);
        CheckBox closeCommentsCheckBox = findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBox);
        ViewUtils.applyDefaultStyle(closeCommentsCheckBox);
        LinearLayout postTimeLayout = findViewById(R.id.activityAddTalvovanMaterialPostTimeLayout);
        LinearLayout postTimeCaptionLayout = findViewById(R.id.activityAddTalvovanMaterialPostTimeCaptionLayout);
        TextView postTimeCaptionTextView = findViewById(R.id.activityAddTalvovanMaterialPostTimeCaptionTextView);
        ViewUtils.applyDefaultStyle(postTimeCaptionTextView);
        LinearLayout postTimeValuesLayout = findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesLayout);
        LinearLayout postTimeDateTimeValuesLayout = findViewById(R.id.activityAddTalvovanMaterialPostTimeDateTimeValuesLayout);
        TextView postTimeValuesDateTextView = findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesDateTextView);
        ViewUtils.applyDefaultStyle(postTimeValuesDateTextView);
        TextView postTimeValuesTimeTextView = findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesTimeTextView);
        ViewUtils.applyDefaultStyle(postTimeValuesTimeTextView);
        ImageView postTimeValuesRemoveImageView = findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesRemoveImageView);
        LinearLayout postTimeHintLayout = findViewById(R.id.activityAddTalvovanMaterialPostTimeHintLayout);
        LinearLayout postTimeHintCaptionLayout = findViewById(R.id.activityAddTalvovanMaterialPostTimeHintCaptionLayout);
        LinearLayout postTimeHintValueLayout = findViewById(R.id.activityAddTalvovanMaterialPostTimeHintValueLayout);
        TextView postTimeValuesTimeHintText = findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesTimeHintText);
        ViewUtils.applyDefaultStyle(postTimeValuesTimeHintText);
        LinearLayout attachmentsLayout = findViewById(R.id.activityAddTalvovanMaterialAttachmentsLayout);
        LinearLayout attachmentsCaptionLayout = findViewById(R.id.activityAddTalvovanMaterialAttachmentsCaptionLayout);
        TextView attachmentsCaptionTextView = findViewById(R.id.activityAddTalvovanMaterialAttachmentsCaptionTextView);
        ViewUtils.applyDefaultStyle(attachmentsCaptionTextView);
        LinearLayout attachmentsBtnLayout = findViewById(R.id.activityAddTalvovanMaterialAttachmentsBtnLayout);
        LinearLayout addAttachmentsBtnLayout = findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayout);
        TextView addAttachmentsBtnLayoutText = findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayoutText);
        ViewUtils.applyDefaultStyle(addAttachmentsBtnLayoutText);
        LinearLayout attachmentsNamesLayout = findViewById(R.id.activityAddTalvovanMaterialAttachmentsNamesLayout);
        LinearLayout createBtnLayout = findViewById(R.id.activityAddTalvovanMaterialCreateBtnLayout);
        LinearLayout addBtnLayout = findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout);
        TextView addBtnLayoutText = findViewById(R.id.activityAddTalvovanMaterialAddBtnLayoutText);
        ViewUtils.applyDefaultStyle(addBtnLayoutText);

        // The controller decides the request code. The activity asks only for
        // READ_EXTERNAL_STORAGE with that code, and the user's answer comes back through
        // onRequestPermissionsResult below.
        this.controller = new MaterialRepresentationController(this, el,
                new MaterialRepresentationController.PermissionCallback() {
                    @Override
                    public void requestPermission(int requestCode) {
                        ActivityCompat.requestPermissions(AddTalvovanMaterialActivity.this
                                , new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}
                                , requestCode);
                    }
                });

        // Arguments are positional, and most have the same type, such as LinearLayout, TextView or
        // EditText. The compiler does not catch two swapped neighbours, so their order must match
        // the parameter list of bindViews exactly.
        this.controller.bindViews(scrollView, totalLayout, typeLayout, typeCaptionLayout, typeCaptionTextView, typeRadioGroup, typeNewsButton,
                typePressReleaseButton, typeArticleButton, titleLayout, titleCaptionLayout, titleCaptionTextView, titleEditTextLayout,
                titleEditText, customOptionsTotalLayout, customOptionsCaptionLayout, customOptionsLayout, customOptionTopCheckBoxLayout,
                customOptionTopCheckBox, customOptionTopHintText, customOptionVisibilityCheckBoxLayout, customOptionVisibilityCheckBox,
                authorLayout, authorCaptionLayout, authorCaptionTextView, authorSpinnerOuterLayout, authorSpinnerInnerLayout, authorSpinner,
                authorSpinnerImg, mainPhotoLayout, mainPhotoCaptionLayout, mainPhotoCaptionTextView, mainPhotoBtnLayout, addMainPhotoBtnLayout,
                addMainPhotoBtnLayoutText, mainPhotoPreviewLayout, mainPhotoPreviewCaptionLayout, mainPhotoPreviewImageLayout, mainPhotoPreviewImageView,
                mainPhotoPreviewDeleteImage, messageLayout, messageCaptionLayout, messageCaptionTextView, messageEditTextLayout, messageEditText,
                clearTagsLayout, clearTagsCaptionLayout, clearTagsCheckBoxLayout, clearTagsCheckBox, sourceLinkLayout, sourceLinkCaptionLayout,
                sourceLinkCaptionTextView, sourceLinkEditTextLayout, sourceLinkEditText, sourceNameLayout, sourceNameCaptionLayout,
                sourceNameCaptionTextView, sourceNameEditTextLayout, sourceNameEditText, closeCommentsLayout, closeCommentsCaptionLayout, closeCommentsCheckBoxLayout,
                closeCommentsCheckBox, postTimeLayout, postTimeCaptionLayout, postTimeCaptionTextView, postTimeValuesLayout, postTimeDateTimeValuesLayout, postTimeValuesDateTextView,
                postTimeValuesTimeTextView, postTimeValuesRemoveImageView, postTimeHintLayout, postTimeHintCaptionLayout, postTimeHintValueLayout, postTimeValuesTimeHintText, attachmentsLayout,
                attachmentsCaptionLayout, attachmentsCaptionTextView, attachmentsBtnLayout, addAttachmentsBtnLayout, addAttachmentsBtnLayoutText, attachmentsNamesLayout, createBtnLayout, addBtnLayout, addBtnLayoutText);
    }

    /**
     * Results go straight to the controller with the request code it chose in the callback above.
     * The base class is not called here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if(this.controller != null) {
            this.controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else {
            // A result that arrives without a controller is dropped after this log entry, so the
            // controller never learns the answer.
            AppLog.logNull("addTalvovanMaterialRepresentationController", "onRequestPermissionsResult");
        }
    }

    /**
     * Only the base class runs; the form keeps whatever state the controller holds from onCreate.
     */
    @Override
    public void onResume() {

        super.onResume();

    }

    /**
     * Only the base class runs here; all setup for this screen happens in onCreate.
     */
    @Override
    public void onStart() {

        super.onStart();

    }
}
