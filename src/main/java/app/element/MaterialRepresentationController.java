/*
 * Builds and submits a form that posts a material (news, press release or article) to a single
 * channel. bindViews keeps the widgets it needs, sets defaults and wires the click handlers. The
 * photo and attachment pickers go through pick, which may detour through the activity's permission
 * request. The chosen URI comes back through onActivityResult into showPhoto or addAttachment.
 * These steps share mainPhoto, attachments and postTime, which create reads with the widget values
 * into ordered field and file maps and sends by a background multipart post, guarded by the
 * sending flag.
 */
package app.element;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;

import app.animation.AsyncTaskBase;
import app.animation.JsonUtils;
import app.animation.Logger;
import app.animation.ProgressUtils;
import core.AppLog;
import model.ChatFactory;
import model.Element;
import ru.talvovan.app_288000025840.BaseActivity;

/**
 * The material form of AddTalvovanMaterialActivity: a news item, press release or article for
 * the channel el, with its options, author, main photo, text, source, post time and attachments;
 * "create" posts it to the server (AppLog "material_add", multipart).
 */
public class MaterialRepresentationController {
    /** Asks the activity for the storage permission under requestCode. */
    public interface PermissionCallback {
        /**
         * pick only passes PERMISSION_PHOTO or PERMISSION_ATTACHMENT here, and
         * onRequestPermissionsResult only reacts to those two codes.
         */
        void requestPermission(int requestCode);
    }

    /**
     * Picker request codes. onRequestPermissionsResult maps each PERMISSION_ code back to its
     * REQUEST_ code, so the four values must stay distinct.
     */
    static final int REQUEST_PHOTO = 61;
    static final int REQUEST_ATTACHMENT = 62;
    static final int PERMISSION_PHOTO = 63;
    static final int PERMISSION_ATTACHMENT = 64;
    /**
     * Server values for the "type" field. selectedType picks them by index: 0 is news and the
     * default, 1 is press release, 2 is article, so the order matters.
     */
    private static final String[] TYPES = {"news", "press_release", "article"};

    private final Activity activity;
    private final Element channel;
    private final PermissionCallback permissionCallback;

    private RadioButton typeNewsButton;
    private RadioButton typePressReleaseButton;
    private RadioButton typeArticleButton;
    private EditText titleEditText;
    private CheckBox topCheckBox;
    private CheckBox visibilityCheckBox;
    private Spinner authorSpinner;
    private LinearLayout mainPhotoBtnLayout;
    private LinearLayout mainPhotoPreviewLayout;
    private ImageView mainPhotoPreviewImageView;
    private EditText messageEditText;
    private CheckBox clearTagsCheckBox;
    private EditText sourceLinkEditText;
    private EditText sourceNameEditText;
    private CheckBox closeCommentsCheckBox;
    private TextView postDateText;
    private TextView postTimeText;
    private TextView postTimeHintText;
    private LinearLayout attachmentsNamesLayout;

    private TextView actionBarTitle;
    private TextView actionBarSubtitle;
    /**
     * Stays false until setActionBarActive(true); until then refreshActionBar leaves the subtitle
     * alone.
     */
    private boolean actionBarActive = false;

    /**
     * Set only by showPhoto, and only to a URI whose image decoded; null means no main photo is
     * sent.
     */
    private Uri mainPhoto = null;
    /**
     * Holds distinct URIs in the order they were added; create turns each index into a part name
     * such as attachment_0.
     */
    private final ArrayList<Uri> attachments = new ArrayList<Uri>();
    /** The chosen post time (ms), 0 to post at once. */
    private long postTime = 0;
    /**
     * True from just before the background post starts until onPostExecute, so repeated taps on
     * the create button are ignored meanwhile.
     */
    private boolean sending = false;

    /**
     * channel may be null. getStateInfo, refreshActionBar and fillAuthors cope with that, and
     * create refuses to post without one.
     */
    public MaterialRepresentationController(Activity activity, Element channel, PermissionCallback permissionCallback) {
        this.activity = activity;
        this.channel = channel;
        this.permissionCallback = permissionCallback;
    }

    /**
     * Most parameters exist only to match the layout; the fields are filled from the ones below.
     * Until this runs, the photo, post-time and attachment code paths have no views to work on.
     */
    public void bindViews(ScrollView scrollView,
            LinearLayout totalLayout,
            LinearLayout typeLayout,
            LinearLayout typeCaptionLayout,
            TextView typeCaptionTextView,
            RadioGroup typeRadioGroup,
            RadioButton typeNewsButton,
            RadioButton typePressReleaseButton,
            RadioButton typeArticleButton,
            LinearLayout titleLayout,
            LinearLayout titleCaptionLayout,
            TextView titleCaptionTextView,
            LinearLayout titleEditTextLayout,
            EditText titleEditText,
            LinearLayout customOptionsTotalLayout,
            LinearLayout customOptionsCaptionLayout,
            LinearLayout customOptionsLayout,
            LinearLayout customOptionTopCheckBoxLayout,
            CheckBox customOptionTopCheckBox,
            TextView customOptionTopHintText,
            LinearLayout customOptionVisibilityCheckBoxLayout,
            CheckBox customOptionVisibilityCheckBox,
            LinearLayout authorLayout,
            LinearLayout authorCaptionLayout,
            TextView authorCaptionTextView,
            LinearLayout authorSpinnerOuterLayout,
            LinearLayout authorSpinnerInnerLayout,
            Spinner authorSpinner,
            ImageView authorSpinnerImg,
            LinearLayout mainPhotoLayout,
            LinearLayout mainPhotoCaptionLayout,
            TextView mainPhotoCaptionTextView,
            LinearLayout mainPhotoBtnLayout,
            LinearLayout addMainPhotoBtnLayout,
            TextView addMainPhotoBtnLayoutText,
            LinearLayout mainPhotoPreviewLayout,
            LinearLayout mainPhotoPreviewCaptionLayout,
            LinearLayout mainPhotoPreviewImageLayout,
            ImageView mainPhotoPreviewImageView,
            ImageView mainPhotoPreviewDeleteImage,
            LinearLayout messageLayout,
            LinearLayout messageCaptionLayout,
            TextView messageCaptionTextView,
            LinearLayout messageEditTextLayout,
            EditText messageEditText,
            LinearLayout clearTagsLayout,
            LinearLayout clearTagsCaptionLayout,
            LinearLayout clearTagsCheckBoxLayout,
            CheckBox clearTagsCheckBox,
            LinearLayout sourceLinkLayout,
            LinearLayout sourceLinkCaptionLayout,
            TextView sourceLinkCaptionTextView,
            LinearLayout sourceLinkEditTextLayout,
            EditText sourceLinkEditText,
            LinearLayout sourceNameLayout,
            LinearLayout sourceNameCaptionLayout,
            TextView sourceNameCaptionTextView,
            LinearLayout sourceNameEditTextLayout,
            EditText sourceNameEditText,
            LinearLayout closeCommentsLayout,
            LinearLayout closeCommentsCaptionLayout,
            LinearLayout closeCommentsCheckBoxLayout,
            CheckBox closeCommentsCheckBox,
            LinearLayout postTimeLayout,
            LinearLayout postTimeCaptionLayout,
            TextView postTimeCaptionTextView,
            LinearLayout postTimeValuesLayout,
            LinearLayout postTimeDateTimeValuesLayout,
            TextView postTimeValuesDateTextView,
            TextView postTimeValuesTimeTextView,
            ImageView postTimeValuesRemoveImageView,
            LinearLayout postTimeHintLayout,
            LinearLayout postTimeHintCaptionLayout,
            LinearLayout postTimeHintValueLayout,
            TextView postTimeValuesTimeHintText,
            LinearLayout attachmentsLayout,
            LinearLayout attachmentsCaptionLayout,
            TextView attachmentsCaptionTextView,
            LinearLayout attachmentsBtnLayout,
            LinearLayout addAttachmentsBtnLayout,
            TextView addAttachmentsBtnLayoutText,
            LinearLayout attachmentsNamesLayout,
            LinearLayout createBtnLayout,
            LinearLayout addBtnLayout,
            TextView addBtnLayoutText) {
        this.typeNewsButton = typeNewsButton;
        this.typePressReleaseButton = typePressReleaseButton;
        this.typeArticleButton = typeArticleButton;
        this.titleEditText = titleEditText;
        this.topCheckBox = customOptionTopCheckBox;
        this.visibilityCheckBox = customOptionVisibilityCheckBox;
        this.authorSpinner = authorSpinner;
        this.mainPhotoBtnLayout = mainPhotoBtnLayout;
        this.mainPhotoPreviewLayout = mainPhotoPreviewLayout;
        this.mainPhotoPreviewImageView = mainPhotoPreviewImageView;
        this.messageEditText = messageEditText;
        this.clearTagsCheckBox = clearTagsCheckBox;
        this.sourceLinkEditText = sourceLinkEditText;
        this.sourceNameEditText = sourceNameEditText;
        this.closeCommentsCheckBox = closeCommentsCheckBox;
        this.postDateText = postTimeValuesDateTextView;
        this.postTimeText = postTimeValuesTimeTextView;
        this.postTimeHintText = postTimeValuesTimeHintText;
        this.attachmentsNamesLayout = attachmentsNamesLayout;

        // Starts as news; selectedType also falls back to news when no button is checked.
        typeNewsButton.setChecked(true);
        fillAuthors();
        // Passing null clears mainPhoto, empties the preview and shows the add button instead of
        // it.
        showPhoto(null);

        addMainPhotoBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick(REQUEST_PHOTO, PERMISSION_PHOTO);
            }
        });
        mainPhotoPreviewDeleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhoto(null);
            }
        });
        addAttachmentsBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick(REQUEST_ATTACHMENT, PERMISSION_ATTACHMENT);
            }
        });
        postTimeValuesDateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseDate();
            }
        });
        postTimeValuesTimeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseTime();
            }
        });
        postTimeValuesRemoveImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPostTime(0);
            }
        });
        addBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                create();
            }
        });
        // Needs postDateText, postTimeText and postTimeHintText assigned above; it shows the
        // placeholders and the "publish at once" hint.
        setPostTime(0);
    }

    public void bindActionBarViews(ImageButton backButton, ImageView photo, ImageView status, ImageView alarm, ImageView typing,
                                   LinearLayout clickLayout, LinearLayout leftLayout, LinearLayout rightLayout, TextView name, TextView exStatus) {
        // Only the name and status views are kept; the subtitle is what refreshActionBar writes.
        this.actionBarTitle = name;
        this.actionBarSubtitle = exStatus;
    }

    public void setActionBarActive(boolean active) {
        this.actionBarActive = active;
    }

    /** The subtitle names the channel the material goes to. */
    public void refreshActionBar() {
        if (!actionBarActive || actionBarSubtitle == null || channel == null)
            return;
        actionBarSubtitle.setText("Канал: " + channel.getTitle());
    }

    public String getStateInfo() {
        // Locale.US keeps the digits ASCII. With no channel and defaults, the result is
        // "channel=-1;type=news;photo=false;attachments=0".
        return String.format(Locale.US, "channel=%d;type=%s;photo=%b;attachments=%d", channel == null ? -1 : channel.getId(),
                selectedType(), mainPhoto != null, attachments.size());
    }

    /** After a sync (message 3) the channel's name and the authors are read again. */
    public boolean handleMessage(Message msg) {
        // Returns false even after handling message 3, so the caller treats the message as not
        // consumed either way.
        if (msg.what != 3)
            return false;
        fillAuthors();
        refreshActionBar();
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and results without a URI change nothing; unknown request codes are
        // ignored too.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return;
        if (requestCode == REQUEST_PHOTO)
            showPhoto(data.getData());
        else if (requestCode == REQUEST_ATTACHMENT)
            addAttachment(data.getData());
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_PHOTO && requestCode != PERMISSION_ATTACHMENT)
            return;
        // Only the first result is read, since pick asks for a single permission. On grant the
        // matching picker opens at once; otherwise the user is told and nothing is picked.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            open(requestCode == PERMISSION_PHOTO ? REQUEST_PHOTO : REQUEST_ATTACHMENT);
        else
            Toast.makeText(activity, "Не удалось получить права для чтения файлов", Toast.LENGTH_LONG).show();
    }

    /**
     * Index 0 is the current user (or "Я" when there is none) and index 1 is the channel when one
     * exists. create maps position 1 to "channel" and any other position to "user".
     */
    private void fillAuthors() {
        if (authorSpinner == null)
            return;
        ArrayList<String> authors = new ArrayList<String>();
        Element user = ChatFactory.getUser();
        authors.add(user == null ? "Я" : user.getTitle());
        if (channel != null)
            authors.add(channel.getTitle());
        // setAdapter resets the selection, so the old position is restored. Position 0 is already
        // the default after the reset, and the bounds check skips positions the new list lacks.
        int selected = authorSpinner.getSelectedItemPosition();
        authorSpinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, authors));
        if (selected > 0 && selected < authors.size())
            authorSpinner.setSelection(selected);
    }

    /**
     * Press release is checked first, then article; with neither checked the result is news.
     */
    private String selectedType() {
        if (typePressReleaseButton != null && typePressReleaseButton.isChecked())
            return TYPES[1];
        if (typeArticleButton != null && typeArticleButton.isChecked())
            return TYPES[2];
        return TYPES[0];
    }

    private void pick(int request, int permissionRequest) {
        // The runtime storage check applies only when AppLog.isSdkAtLeast reports at least 23 but
        // not 33. Outside that range, or when the permission is already held, the picker opens
        // directly.
        if (AppLog.isSdkAtLeast(23) && !AppLog.isSdkAtLeast(33)
                && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionCallback.requestPermission(permissionRequest);
            return;
        }
        open(request);
    }

    private void open(int request) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(request == REQUEST_PHOTO ? "image/*" : "*/*");
        BaseActivity.startForResult(activity, Intent.createChooser(intent, request == REQUEST_PHOTO ? "Выбрать фото" : "Выбрать файл"), request, "material:pick");
    }

    /**
     * Decodes in two passes. The first reads only the bounds; inSampleSize then doubles while
     * halving once more still leaves the width at least the screen width. With an outWidth of 4000
     * and a target of 1080, 4000/2 = 2000 ≥ 1080 gives 2, then 4000/4 = 1000 < 1080 stops, so the
     * bitmap is about 2000 wide.
     */
    private void showPhoto(Uri uri) {
        Bitmap bitmap = null;
        if (uri != null) {
            InputStream in = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                in = activity.getContentResolver().openInputStream(uri);
                BitmapFactory.decodeStream(in, null, options);
                // The bounds pass has consumed the stream, so it is closed and a fresh one opened
                // for the real decode.
                in.close();
                in = null;
                int target = activity.getResources().getDisplayMetrics().widthPixels;
                options.inSampleSize = 1;
                while (target > 0 && options.outWidth / (options.inSampleSize * 2) >= target)
                    options.inSampleSize *= 2;
                options.inJustDecodeBounds = false;
                in = activity.getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } catch (Exception e) {
                Logger.logException(e);
            } catch (OutOfMemoryError e) {
                bitmap = null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            // On failure the method returns before touching mainPhoto, so a photo already chosen
            // stays in place.
            if (bitmap == null) {
                Toast.makeText(activity, "Не удалось получить изображение", Toast.LENGTH_LONG).show();
                return;
            }
        }
        // A null uri gives a null bitmap, clearing both mainPhoto and the preview. Exactly one of
        // the preview and the add button is visible afterwards.
        mainPhoto = bitmap == null ? null : uri;
        mainPhotoPreviewImageView.setImageBitmap(bitmap);
        mainPhotoPreviewLayout.setVisibility(mainPhoto == null ? View.GONE : View.VISIBLE);
        mainPhotoBtnLayout.setVisibility(mainPhoto == null ? View.VISIBLE : View.GONE);
    }

    /** A row per attached file; tapping it removes the file. */
    private void addAttachment(final Uri uri) {
        // Picking the same URI twice adds no second row and no second file part.
        if (attachments.contains(uri))
            return;
        attachments.add(uri);
        final TextView row = new TextView(activity);
        row.setText(uri.getLastPathSegment() + "  ✕");
        row.setPadding(0, 8, 0, 8);
        // The listener captures this URI and row, so a tap removes exactly that entry. Later
        // indexes shift down, which is why part names are only assigned in create.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachments.remove(uri);
                attachmentsNamesLayout.removeView(row);
            }
        });
        attachmentsNamesLayout.addView(row);
    }

    /**
     * Starts from the chosen post time, or from now when none is set, so the pickers open on a
     * sensible value.
     */
    private Calendar postCalendar() {
        Calendar c = Calendar.getInstance();
        if (postTime > 0)
            c.setTimeInMillis(postTime);
        return c;
    }

    private void chooseDate() {
        final Calendar c = postCalendar();
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Only the date fields change. With no time chosen yet, the new post time has the
                // current time of day on the picked date. Months are zero-based in both the picker
                // and Calendar.
                c.set(year, month, day);
                setPostTime(c.getTimeInMillis());
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void chooseTime() {
        final Calendar c = postCalendar();
        new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                // Keeps the date already held by postTime, or today's; seconds are zeroed and the
                // picker runs in 24-hour mode.
                c.set(Calendar.HOUR_OF_DAY, hour);
                c.set(Calendar.MINUTE, minute);
                c.set(Calendar.SECOND, 0);
                setPostTime(c.getTimeInMillis());
            }
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
    }

    /** 0: at once; else the date and time shown and told in the hint. */
    void setPostTime(long millis) {
        postTime = millis;
        if (millis <= 0) {
            postDateText.setText("Дата");
            postTimeText.setText("Время");
            postTimeHintText.setText("Материал будет опубликован сразу");
        } else {
            postDateText.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(millis));
            postTimeText.setText(new SimpleDateFormat("HH:mm", Locale.US).format(millis));
            postTimeHintText.setText("Материал будет опубликован " + postDateText.getText() + " в " + postTimeText.getText());
        }
    }

    private static String text(EditText edit) {
        // A missing field reads as empty text, and the value is trimmed, so whitespace-only titles
        // fail the checks in create.
        return edit == null ? "" : edit.getText().toString().trim();
    }

    private static String flag(CheckBox box) {
        // The server receives "1" or "0"; a missing checkbox counts as unchecked.
        return box != null && box.isChecked() ? "1" : "0";
    }

    /** Checks the form and posts it; the screen closes once the server has stored it. */
    void create() {
        if (sending)
            return;
        if (channel == null) {
            Toast.makeText(activity, "Необходимо задать канал", Toast.LENGTH_LONG).show();
            return;
        }
        if (text(titleEditText).length() == 0) {
            Toast.makeText(activity, "Введите заголовок", Toast.LENGTH_LONG).show();
            return;
        }
        if (text(messageEditText).length() == 0) {
            Toast.makeText(activity, "Введите текст материала", Toast.LENGTH_LONG).show();
            return;
        }
        // LinkedHashMap keeps the insertion order, so the fields go into the multipart body in the
        // order listed.
        final LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("channel_id", String.valueOf(channel.getId()));
        fields.put("type", selectedType());
        fields.put("title", text(titleEditText));
        fields.put("top", flag(topCheckBox));
        fields.put("members_only", flag(visibilityCheckBox));
        // Position 1 is the channel entry added by fillAuthors; position 0, or no spinner, means
        // the user.
        fields.put("author", authorSpinner != null && authorSpinner.getSelectedItemPosition() == 1 ? "channel" : "user");
        fields.put("text", text(messageEditText));
        fields.put("clear_tags", flag(clearTagsCheckBox));
        fields.put("source_url", text(sourceLinkEditText));
        fields.put("source_name", text(sourceNameEditText));
        fields.put("close_comments", flag(closeCommentsCheckBox));
        // Sent in whole seconds: 90,500 ms becomes "90", and 0 stays "0" for publishing at once.
        fields.put("post_time", String.valueOf(postTime / 1000));
        final LinkedHashMap<String, Uri> files = new LinkedHashMap<String, Uri>();
        if (mainPhoto != null)
            files.put("photo", mainPhoto);
        // Part names follow the current list order, giving attachment_0, attachment_1 and so on
        // with no gaps after removals.
        for (int i = 0; i < attachments.size(); i++)
            files.put("attachment_" + i, attachments.get(i));
        final String url = AppLog.buildUrl("material_add");
        // Set on the UI thread before execute, so a second tap returns at the first check.
        sending = true;
        new AsyncTaskBase() {
            private String error = "";

            @Override
            public boolean isActive() {
                // When the activity is gone, onPostExecute skips all toasts and the finish call.
                return BaseActivity.isAlive(activity);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Shown for the length of the request; the finally block hides it whatever the
                // outcome.
                ProgressUtils.show("Публикация материала");
                try {
                    JSONObject answer = new JSONObject(MultipartPost.post(url, fields, files, activity.getContentResolver()));
                    // Only a "result" value equal to the string "true" counts as success.
                    // Otherwise the server's "error" text is shown, or a generic one if it has
                    // none.
                    if (!"true".equals(JsonUtils.getString(answer, "result", "")))
                        error = JsonUtils.getString(answer, "error", "Неизвестная ошибка");
                } catch (Exception e) {
                    Logger.error("MATERIAL", "post failed url=" + url, e);
                    error = "Ошибка отправки";
                } finally {
                    ProgressUtils.hide();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Cleared before the activity check, so after a failed post the user can try
                // again.
                sending = false;
                if (!isActive())
                    return;
                if (error.length() > 0) {
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(activity, "Материал опубликован", Toast.LENGTH_LONG).show();
                // RESULT_OK tells the caller the material was stored before the screen closes.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }.execute();
    }
}
