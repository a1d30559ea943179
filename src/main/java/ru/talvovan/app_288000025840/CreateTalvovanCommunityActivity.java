/*
 * Runs a three-screen flow for creating a community: a type choice, a form, and a result screen,
 * with showStep switching which ScrollView is visible. The form collects name, description,
 * optional contacts, a parent community, access rules and an optional logo, which arrives from the
 * camera or gallery through onActivityResult. On OK, buildCreateParams and the stored logo Uri go
 * to CreateCommunityTask, which posts them as multipart form data off the main thread and reads
 * the JSON reply with parseResponse. On success the task writes the new id and short name into the
 * activity's public fields and moves to the result screen, whose buttons open rename, invite or
 * the new community.
 */
package ru.talvovan.app_288000025840;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import element.AppSettings;

import util.StringUtils;

import model.Element;

import app.core.Accounts;
import core.AppLog;

import account.AccountType;

import counters.ServiceCheck;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.animation.JsonUtils;
import app.animation.LinkMovement;
import app.animation.MultipartWriter;
import app.animation.UserAgentHelper;
import app.animation.Logger;
import app.animation.ServerUrls;
import app.animation.BundleUtils;
import app.animation.ViewUtils;
import app.animation.BackgroundUtils;
import app.animation.ResourceUtils;
import app.animation.DisplayUtils;
import app.animation.ProgressUtils;
import app.animation.AsyncTaskBase;
import helpers.ImageResultHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000025840.utils.CameraUtils;

/**
 * The activity is the click listener for every button and type caption registered in onCreate, and
 * onClick dispatches on the view id.
 */
public class CreateTalvovanCommunityActivity extends BaseActivity implements View.OnClickListener{


    /**
     * Spinner adapter that draws each Element by its title as multi-line text on white, so long
     * names wrap instead of being cut with an ellipsis. textSize is the value handed to
     * ViewUtils.setTextSize for every row.
     */
    public static class ParentSpinnerAdapter extends ArrayAdapter<Element> {
        private Context context;
        private float textSize;

        public ParentSpinnerAdapter(Context context, int textViewResId, ArrayList<Element> objects, float textSize) {
            super(context, textViewResId, objects);
            this.context = context;
            this.textSize = textSize;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is selectable.
            return true;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            Element item = getItem(position);
            // A null item returns convertView unchanged, which is null when no view is being
            // recycled.
            if (item == null)
                return convertView;

            if (convertView == null) {
                LayoutInflater inflater = BaseActivity.getInflater(this.context);
                // Rows use the platform simple_spinner_item layout, whose root is a TextView; the
                // cast below depends on that.
                convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }
            TextView tv = (TextView) convertView;

            convertView.setBackgroundColor(Color.WHITE);
            // Turning off both ellipsize and single line lets a long title wrap onto several lines
            // in the open list.
            tv.setEllipsize(null);
            tv.setSingleLine(false);
            tv.setText(item.getTitle());
            int margin = ViewUtils.dpToPx(5, getContext());
            ViewUtils.applyFont(tv, getContext());
            // Only drop-down rows get the 5 dp top and bottom padding and a zero left padding; the
            // closed spinner view keeps the layout's own padding.
            tv.setPadding(0, margin, tv.getPaddingRight(), margin);
            ViewUtils.setTextSize(tv, this.textSize);
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Element item = getItem(position);
            if (item == null)
                return convertView;

            if (convertView == null) {
                LayoutInflater inflater = BaseActivity.getInflater(this.context);
                convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }
            TextView tv = (TextView) convertView;

            tv.setText(item.getTitle());
            convertView.setBackgroundColor(Color.WHITE);
            tv.setEllipsize(null);
            tv.setSingleLine(false);
            ViewUtils.applyFont(tv, getContext());
            ViewUtils.setTextSize(tv, this.textSize);
            return convertView;
        }
    }

    /**
     * Posts the create request in the background and reports back through the activity's
     * communityName and communityId. errorMessage doubles as the outcome flag: an empty string
     * after doInBackground means success. communityId starts at -1 and minitelId at null, so a
     * reply without them fails the format check in doInBackground.
     */
    public static class CreateCommunityTask extends AsyncTaskBase {
        private CreateTalvovanCommunityActivity activity;
        private String url;
        private Uri logoUri;
        private String logoMimeType;
        private HashMap<String, String> fields;
        private String title;
        private String actionName;
        private String errorMessage = "";
        private int communityId = -1;
        private String minitelId = null;


        public CreateCommunityTask(CreateTalvovanCommunityActivity activity, String url, Uri logoUri, String logoMimeType, HashMap<String, String> fields, String title, String actionName) {
            this.activity = activity;
            this.url = url;
            this.logoUri = logoUri;
            this.logoMimeType = logoMimeType;
            this.fields = fields;
            this.title = title;
            this.actionName = actionName;
        }

        @Override
        public boolean isActive() {
            // onPostExecute touches the activity only when this returns true, so a finished
            // activity is left alone.
            return BaseActivity.isAlive(this.activity);
        }

        @Override
        protected void onPreExecute() {
            // Resetting here makes each run start from empty result fields.
            this.errorMessage = "";
            this.communityId = -1;
            this.minitelId = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (this.title != null && this.title.length() > 0) {
                // The progress indicator is shown only for a non-empty title, and the finally
                // block hides it whichever branch returns.
                ProgressUtils.show(this.title);
            }
            try {
                URL u = new URL(this.url);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                UserAgentHelper.applyUserAgent(c);
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("charset", "utf-8");
                c.setUseCaches(false);
                // The boundary ends with the current time in milliseconds, so it differs between
                // requests; the same string must go to the Content-Type header and to every
                // MultipartWriter call below.
                String boundary = String.format("----bimv%scbca%d", "1.11.77.1", System.currentTimeMillis());
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                DataOutputStream wr = new DataOutputStream(c.getOutputStream());

                boolean someFieldsAdded = false;

                // At least one field with both key and value set is required; a null or empty map,
                // or one whose entries all hold nulls, ends the task with an error before any
                // response is read. HashMap iteration order is unspecified, so the parts are not
                // sent in insertion order.
                if (this.fields != null && this.fields.size() > 0) {
                    MultipartWriter.begin(wr, boundary);
                    int fieldsSent = 0;
                    // Extract values from the Map.
                    for (Map.Entry<String, String> entry : this.fields.entrySet()) {
                        String fieldName = entry.getKey();
                        String fieldValue = entry.getValue();
                        if (fieldName != null && fieldValue != null) {
                            // someFieldsAdded tells the writer whether an earlier part was already
                            // written; it is false only for the first field sent.
                            MultipartWriter.writeField(wr, boundary, fieldName, StringUtils.prepareValue(fieldValue), someFieldsAdded);
                            fieldsSent++;
                            someFieldsAdded = true;
                        }
                    }
                    if (fieldsSent == 0) {
                        this.errorMessage = "Пустые значения в информационных полях - отмена отправки";
                        return null;
                    }
                } else {
                    this.errorMessage = "Не задано ни одно из информационных полей";
                    return null;
                }

                // optional parameter - logo
                boolean logoSent = false;
                // The logo is optional and goes out only when both a Uri and a MIME type are
                // known; a null type from the OK handler skips it.
                if (this.logoUri != null && this.logoMimeType != null) {
                    try {
                        ContentResolver cr = this.activity.getContentResolver();
                        if (cr != null) {
                            InputStream is = cr.openInputStream(this.logoUri);
                            // resize logo
                            Bitmap.CompressFormat bmp = Bitmap.CompressFormat.JPEG;
                            String logoNamePart = "jpg"; // default, if unknown
                            // Any MIME type containing "png" keeps PNG; every other type,
                            // including an unknown one, is re-encoded as JPEG.
                            if (this.logoMimeType.toLowerCase().contains("png")) {
                                bmp = Bitmap.CompressFormat.PNG;
                                logoNamePart = "png";
                            }
                            is = DisplayUtils.scaleImageToStream(is, 1600, bmp);
                            if (is != null) {
                                String fileName = String.format("avatar.%s", logoNamePart);
                                // add this stream as a parameter named "photo" with filename and content-type
                                String fullContentDisposition = String.format("Content-Disposition: form-data; name=\"photo\"; filename=\"%s\"", fileName);
                                // The part's content type and file name follow the chosen
                                // compression format rather than the source MIME type, so a GIF
                                // source goes up as image/jpeg named avatar.jpg.
                                MultipartWriter.writeFile(wr, boundary, fullContentDisposition, bmp == Bitmap.CompressFormat.PNG ? "image/png" : "image/jpeg", is, someFieldsAdded);
                                logoSent = true;
                            }
                        }
                    } catch (Exception e1) {
                        // A logo failure is only logged: logoSent stays false and the text fields
                        // are still sent, so the community can be created without a picture.
                        Logger.logException(e1);
                        Logger.warn("CBCA", "!!! error when adding logo to post request -> " + e1.getMessage());
                    }
                }

                // end of request
                MultipartWriter.finish(wr, boundary);

                // process response
                int responseCode = c.getResponseCode();
                // Any status other than 200, including other 2xx codes, is reported as a
                // connection error.
                if (responseCode == 200) {
                    String resp = StringUtils.readStream(c.getInputStream());
                    if (resp != null && resp.length() != 0) {
                        // parseResponse returns an empty map when the body is not valid JSON; err
                        // is then null and id below parses to -1, which ends in the unknown-format
                        // error.
                        HashMap<String, String> respParams = CreateTalvovanCommunityActivity.parseResponse(resp);
                        String err = respParams.get("error");
                        // An empty "error" value means no error. parseResponse stores "" when the
                        // response has no error, or an empty array.
                        if (err != null && err.length() > 0) {
                            // server responded with error
                            this.errorMessage = CreateTalvovanCommunityActivity.translateError(err);
                            Logger.warn("CBCA", String.format("error %s, url=%s, error in response=%s, response=%s", this.actionName, this.url, err, resp));
                            return null;
                        }

                        // server didn't send anything bad, parse ids
                        String id = respParams.get("id");
                        this.minitelId = respParams.get("minitel");
                        // parseIntOr gives -1 for a missing or non-numeric id, such as the empty
                        // string parseResponse stores when the reply has no company object.
                        this.communityId = StringUtils.parseIntOr(id, -1);
                        if (logoSent) {
                            String photoId = respParams.get("photo_id");
                            // A photo_id that is zero, negative or unparsable after a logo was
                            // sent is only logged; it does not turn the result into an error.
                            if (StringUtils.parseIntOr(photoId, -1) <= 0) {
                                Logger.warn("CBCA", String.format("error %s, photo for id=%d < 0, not loaded, url=%s", this.actionName, communityId, url));
                            }
                        }
                        // Success needs a non-negative id and a non-empty short name, since the
                        // short name is what showStep(2) displays and what the rename screen
                        // starts from. With communityId at -1 the second test is not evaluated.
                        if (this.communityId < 0 || this.minitelId.length() <= 0) {
                            this.errorMessage = "Неизвестный формат ответа";
                            Logger.warn("CBCA", String.format("error %s, url=%s, wrong response format=%s", this.actionName, this.url, resp));
                        }
                        return null;
                    } else {
                        this.errorMessage = "Не удалось получить ответ";
                        Logger.warn("CBCA", String.format("error %s, empty response, url=%s", actionName, this.url));
                        Logger.disconnect(c);
                        return null;
                    }
                } else {
                    this.errorMessage = "Ошибка соединения с сервером";
                    Logger.warn("CBCA", String.format("error code=%d url=%s", responseCode, this.url));
                    Logger.disconnect(c);
                    return null;
                }
            } catch (IOException e0) {
                Logger.logException(e0);
                Logger.error("CBCA", String.format("exception sending %s url=%s", this.actionName, this.url), e0);
                // IOException covers failures opening the connection, writing the body and reading
                // the status or body; the text from Accounts.formatErrorDetail is appended to the
                // message.
                this.errorMessage = "Ошибка отправки" + (Accounts.formatErrorDetail(" - не удалось сделать запрос на сервер"));
            } finally {
                ProgressUtils.hide();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread, which is why the activity fields are written here and not in
            // doInBackground.
            if (this.isActive()) {
                if (this.errorMessage.length() == 0) {
                    // minitelId becomes communityName, the value shown in the result link and
                    // passed to the rename screen.
                    this.activity.communityName = this.minitelId;
                    this.activity.communityId = this.communityId;
                    // the new community comes into the app's store with the sync
                    AccountType.sync(this.activity, "community_created");
                    // showStep(2, -1) rechecks the values just copied and shows the result screen
                    // only for a non-negative id and a non-empty name.
                    this.activity.showStep(2, -1);
                } else {
                    // Any failure, from an empty form to a server error text, is shown as one long
                    // toast; the form keeps its contents so the user can retry.
                    Toast.makeText(this.activity, this.errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }



    /**
     * Maps an action index to its URL key: 0 create, 1 rename, 2 invite. Any other index
     * gives null. The OK button always asks for 0 (create).
     */
    public static String getCommunityActionKey(int action) {
        switch (action) {
            case 0:
                return ServerUrls.getCreateUrlKey();
            case 1:
                return ServerUrls.getRenameUrlKey();
            case 2:
                return ServerUrls.getInviteUrlKey();
            default:
                return null;
        }
    }

    /**
     * Maps server error text to a user message by case-insensitive substring match, the first
     * matching phrase winning. For example "Empty title given" becomes the missing-title message.
     * Unmatched non-empty text is logged and, like null or empty input, gives the generic
     * unknown-error message.
     */
    public static String translateError(String errorText) {
        if (errorText != null && errorText.length() != 0) {
            String lowerText = errorText.toLowerCase();
            if (lowerText.contains("invalid user")) {
                return "Неверно задан пользователь";
            } else if (lowerText.contains("empty title")) {
                return "Не задано название";
            } else if (lowerText.contains("failed to create community or organization")) {
                return "Не удалось создать сообщество";
            }
            Logger.warn("CBCA", String.format("invalidateErrorText > %s", lowerText));
        }
        return "Неизвестная ошибка";
    }

    private TextView inOrgTypeText;
    private TextView inCommunityTypeText;
    private TextView newTypeText;
    private LinearLayout inOrgTypeLayout;
    private LinearLayout inCommunityTypeLayout;
    private LinearLayout newTypeLayout;
    private LinearLayout parentLayout;
    private LinearLayout innerOrgLayout;
    private EditText nameEditText;
    private EditText descriptionEditText;
    private EditText phoneEditText;
    private EditText emailEditText;
    private EditText siteEditText;
    private LinearLayout phoneLayout;
    private LinearLayout emailLayout;
    private LinearLayout siteLayout;
    private Spinner parentSpinner;
    private ParentSpinnerAdapter spinnerAdapter;
    private TextView parentTextView;
    private TextView innerOrgTitleTextView;
    private TextView nameTextView;
    private TextView descriptionTextView;
    private TextView phoneTextView;
    private TextView emailTextView;
    private TextView siteTextView;
    private TextView logoTextView;
    private TextView logoLoadText;
    private TextView participantsTextView;
    private TextView participantsEmptyTextView;
    private TextView okText;
    private TextView cancelText;
    private CheckBox participantsClosedCheckBox;
    private RadioButton participantsFreeRadio;
    private RadioButton participantsConfirmRadio;
    private RadioGroup participantsRadioGroup;
    private LinearLayout logoPreviewLayout;
    /**
     * communityName and communityId are public because CreateCommunityTask writes them on success;
     * -1 and an empty or null name mean no community has been created yet.
     */
    public String communityName = "";
    public int communityId = -1;
    private ImageView logoPreviewImage;
    private TextView logoPreviewDeleteText;
    private TextView doneUrlText;
    private TextView doneChangeNameCaption;
    private TextView doneInviteCaption;
    private Button doneChangeNameButton;
    private Button doneInviteButton;
    private Button doneEndButton;
    private ScrollView chooseTypeScrollView;
    private ScrollView formScrollView;
    private ScrollView doneScrollView;
    /**
     * Cached spinner text size; a negative value means getSpinnerWidth has not computed it yet.
     */
    private float popupWidth = -1.0f;
    private ArrayList<Element> parentCommunities = new ArrayList<>();
    /**
     * Form labels whose widths resizeLabels makes equal; filled once in onCreate.
     */
    private ArrayList<TextView> labelViews = new ArrayList<>();
    private float textSize = 0.0f;
    private float baseTextSize = 0.0f;
    /**
     * logoPath and logoUri are set together by onActivityResult and cleared together by resetForm
     * and the delete button; the OK handler sends both to the task.
     */
    private String logoPath = null;
    private Uri logoUri = null;

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        setupToolbar("Создать новый канал", true);
        applyActionBarStyle();
    }

    /**
     * Skips null keys and values, so a field for which getTrimmedText returned null is left out of
     * the request instead of being sent empty. A null map is ignored.
     */
    public void putIfNotNull(HashMap<String, String> params, String key, String value) {
        if (params == null) {
            return;
        }
        if (key != null && value != null) {
            params.put(key, value);
        }
    }

    /**
     * Fills the result screen with a link built from the name and a caption offering to change it.
     * The name is stored first, so a rename result from request code 51 also updates
     * communityName. A null or empty name changes nothing.
     */
    public void showCreatedCommunity(String name) {
        if (name != null && name.length() != 0) {
            this.communityName = name;
            if (this.doneUrlText != null) {
                String text = String.format(
                        "Сообщество и канал успешно созданы и доступны по адресу <u><a href=\"%s\">%s</a></u>",
                        String.format("https://%s/%s", "community.example", this.communityName),
                        String.format("%s/%s", "community.example", this.communityName)
                );
                this.doneUrlText.setText(Html.fromHtml(text));
                // LinkMovement makes the anchor in the HTML text respond to taps;
                // setLinksClickable alone does not route taps to the link.
                this.doneUrlText.setMovementMethod(LinkMovement.getInstance(this));
                this.doneUrlText.setLinkTextColor(Color.parseColor("#002880"));
                this.doneUrlText.setLinksClickable(true);
            }
            if (this.doneChangeNameCaption != null) {
                String text2 = String.format(
                        "Вы можете вместо <b>%s</b> выбрать другое уникальное имя:", this.communityName
                );
                this.doneChangeNameCaption.setText(Html.fromHtml(text2));
            }
        }
    }

    private void openCamera() {
        Logger.debug("CBCA", "before openCamera");
        // The number 5556 is used here, as the request code in startForResult and
        // requestCodeToType, and in ImageResultHelper.readResult, so all these uses must stay in
        // step.
        File pictureFile = CameraUtils.createImageFile(5556);
        if (pictureFile == null) {
            Logger.error("CBCA", "! openCamera failed - no file!");
            Toast.makeText(this, "Не удалось создать файл для изображения", Toast.LENGTH_LONG).show();
            return;
        }
        Uri photoUri = CameraUtils.getUriForFile(pictureFile);
        if (photoUri != null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // On API 30 and later the resolveActivity check is skipped and the intent is started
            // directly; below that, a device with no camera app gets the failure toast.
            boolean success = AppLog.isSdkAtLeast(30);
            if (!success) {
                success = intent.resolveActivity(getPackageManager()) != null;
            }
            try {
                if (success) {
                    // EXTRA_OUTPUT makes the camera write the picture to photoUri instead of
                    // returning a thumbnail in the result intent.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    BaseActivity.startForResult(this, intent, 5556, "cbca:openCamera");
                } else {
                    Logger.error("CBCA", "! openCamera failed !");
                    Toast.makeText(this, "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
            }
        } else {
            Logger.error("CBCA", "! openCamera failed - no uri for file!");
            Toast.makeText(this, "Не удалось создать получить ссылку для изображения", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens a chooser built around ACTION_GET_CONTENT, with ACTION_PICK on the media store added
     * as an extra option, both limited to images. Request code 50 maps to gallery type 1 in
     * requestCodeToType.
     */
    private void openGallery() {
        Logger.debug("CBCA", "before openGallery");
        Intent i1 = new Intent(Intent.ACTION_GET_CONTENT);
        i1.setType("image/*");
        Intent i2 = new Intent(Intent.ACTION_PICK);
        i2.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        Intent chooserIntent = Intent.createChooser(i1, "Выбрать изображение");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{i2});
        BaseActivity.startForResult(this, chooserIntent, 50, "cbca:openGallery");
    }

    /**
     * Flattens the JSON reply into a string map with keys error, id, minitel and photo_id. error
     * is looked up first and errors only when error is absent; an empty array leaves it "".
     * Example: {"errors":["empty title"]} gives error ["empty title"] and empty id, minitel and
     * photo_id. If the text is not a JSON object, the exception is logged and a map with no
     * entries is returned.
     */
    public static HashMap<String, String> parseResponse(String responseText) {
        HashMap<String, String> response = new HashMap<>();
        try {
            JSONObject jsonResp = new JSONObject(responseText);

            // parse errors
            String err = "";
            Object errObj = JsonUtils.getObject(jsonResp, "error", null);
            if (errObj == null) {
                errObj = JsonUtils.getObject(jsonResp, "errors", null);
            }
            if (errObj != null) {
                if (errObj instanceof String) {
                    err = StringUtils.orDefault((String) errObj, "");
                } else if (errObj instanceof JSONArray) {
                    if (((JSONArray)errObj).length() > 0) {
                        err = ((JSONArray)errObj).toString();
                    }
                } else if (errObj instanceof JSONObject) {
                    err = ((JSONObject)errObj).toString();
                }
            }
            response.put("error", err);

            // parse community id
            JSONObject communityDataObj = JsonUtils.getJsonObject(jsonResp, "company", null);
            if (communityDataObj != null) {
                String commId = JsonUtils.getString(communityDataObj, "id", "");
                response.put("id", commId);
                String commName = JsonUtils.getString(communityDataObj, "minitel", "");
                response.put("minitel", commName);
                String photoId = JsonUtils.getString(communityDataObj, "photo_id", "");
                response.put("photo_id", photoId);
            } else {
                response.put("id", "");
                response.put("minitel", "");
                response.put("photo_id", "");
            }
            return response;
        } catch (Exception e0) {
            Logger.error("CBCA", "error parseResponse()=" + responseText, e0);
            return response;
        }
    }

    /**
     * Returns the form to its empty state: parent row hidden, text cleared, not closed with free
     * access selected, and no logo. showStep(1, ...) calls this before loadParentCommunities,
     * which shows the parent row again only when there are choices.
     */
    public void resetForm() {
        if (this.parentLayout != null) {
            this.parentLayout.setVisibility(8);
        }
        if (this.nameEditText != null) {
            this.nameEditText.setText("");
        }
        if (this.descriptionEditText != null) {
            this.descriptionEditText.setText("");
        }
        if (this.phoneEditText != null) {
            this.phoneEditText.setText("");
        }
        if (this.emailEditText != null) {
            this.emailEditText.setText("");
        }
        if (this.siteEditText != null) {
            this.siteEditText.setText("");
        }
        if (this.participantsClosedCheckBox != null) {
            // Unchecking the closed box runs its listener, which re-enables the radio buttons
            // before free access is selected below.
            this.participantsClosedCheckBox.setChecked(false);
        }
        if (this.participantsFreeRadio != null) {
            this.participantsFreeRadio.setChecked(true);
        }
        if (this.logoPreviewLayout != null) {
            this.logoPreviewLayout.setVisibility(8);
            if (this.logoPreviewImage != null) {
                this.logoPreviewImage.setImageDrawable(null);
            }
        }
        if (this.logoLoadText != null) {
            this.logoLoadText.setVisibility(0);
        }
        this.logoPath = null;
        this.logoUri = null;
    }

    public boolean isClosedChecked() {
        if (this.participantsClosedCheckBox != null) {
            return this.participantsClosedCheckBox.isChecked();
        }
        return false;
    }

    /**
     * Fills the parent spinner. With ownChannelsOnly the candidates are the current account's
     * communities of type 1; otherwise they are the keys of ServiceCheck.communities whose type is
     * neither 1 nor 2. Null entries are skipped and duplicates dropped by equality.
     */
    public void loadParentCommunities(boolean ownChannelsOnly) {
        ArrayList<Element> resultList = new ArrayList<>();
        if (ownChannelsOnly) {
            // communities of type 1 from the current account
            if (Accounts.getCurrent() != null && Accounts.getCurrent().client != null) {
                for (Element comm : Accounts.getCurrent().client.getCommunityStore().getAll()) {
                    if (comm == null) {
                        continue;
                    }
                    int type = comm.getType();
                    if (type == 1 && !resultList.contains(comm)) {
                        resultList.add(comm);
                    }
                }
            }
        } else if (ServiceCheck.communities != null) {
            // known communities except types 1 and 2
            for (Element comm : new HashSet<>(ServiceCheck.communities.keySet())) {
                if (comm == null) {
                    continue;
                }
                int type = comm.getType();
                if (type != 1 && type != 2 && !resultList.contains(comm)) {
                    resultList.add(comm);
                }
            }
        }

        // parentCommunities is the list the adapter holds, so it is refilled in place and the
        // adapter notified; the adapter is built only the first time.
        if (this.spinnerAdapter == null) {
            this.parentCommunities.clear();
            this.parentCommunities.addAll(resultList);
            // The value from getSpinnerWidth is passed as the adapter's text size argument.
            this.spinnerAdapter = new ParentSpinnerAdapter(this, android.R.layout.simple_spinner_item, this.parentCommunities, getSpinnerWidth());
            this.parentSpinner.setAdapter(this.spinnerAdapter);
        } else {
            this.parentCommunities.clear();
            this.parentCommunities.addAll(resultList);
            this.spinnerAdapter.notifyDataSetChanged();
        }

        // An empty result leaves the parent row as resetForm left it, hidden; a non-empty one
        // shows it and selects the first entry, so a parent is always chosen while the row is
        // visible.
        if (this.parentCommunities != null && this.parentCommunities.size() > 0) {
            if (this.parentLayout != null) {
                this.parentLayout.setVisibility(0);
            }
            if (this.parentSpinner != null) {
                this.parentSpinner.setSelection(0);
            }
        }
    }

    public boolean isFreeAccessChecked() {
        if (this.participantsFreeRadio != null) {
            return this.participantsFreeRadio.isChecked();
        }
        return false;
    }

    /**
     * Maps the first-screen captions to the data argument of showStep: the in-organization caption
     * gives 0 (own type-1 channels as parents), the in-community caption 1 (other known
     * communities), and any other id -1, which loads no parents.
     */
    public int typeForViewId(int viewId) {
        if (viewId == R.id.talvovanCreateCommnunityInOrgTypeText) {
            return 0;
        }
        if (viewId == R.id.talvovanCreateCommnunityInCommunityTypeText) {
            return 1;
        }
        return -1;
    }

    /**
     * Builds the request fields from the form. The name is sent twice, as title and full_name.
     * Contact fields are added only outside an inner organization, where they are also visible. A
     * closed community sends closed_community 1 and no free_access; an open one sends
     * closed_community 0 and free_access from the radio. Example: open, free access, parent 12
     * gives closed_community 0, free_access 1, parent_id 12.
     */
    public HashMap<String, String> buildCreateParams() {
        HashMap<String, String> params = new HashMap<>();
        putIfNotNull(params, "title", getTrimmedText(this.nameEditText));
        putIfNotNull(params, "full_name", getTrimmedText(this.nameEditText));
        putIfNotNull(params, "description", getTrimmedText(this.descriptionEditText));
        if (!AccountType.isInnerOrganization()) {
            putIfNotNull(params, "phones", getTrimmedText(this.phoneEditText));
            putIfNotNull(params, "emails", getTrimmedText(this.emailEditText));
            putIfNotNull(params, "website", getTrimmedText(this.siteEditText));
        }
        putIfNotNull(params, "is_company", "0");
        int parentId = getSelectedParentId();
        if (parentId >= 0) {
            putIfNotNull(params, "parent_id", String.valueOf(parentId));
        }
        if (isClosedChecked()) {
            putIfNotNull(params, "closed_community", "1");
        } else {
            putIfNotNull(params, "closed_community", "0");
            putIfNotNull(params, "free_access", isFreeAccessChecked() ? "1" : "0");
        }
        return params;
    }

    /**
     * Returns the widest measured label, capped at fallbackWidth, or fallbackWidth if no label
     * measures wider than zero. Example with a cap of 345: widths 200 and 280 give 280, while a
     * label of 400 returns 345 at once.
     */
    public int computeLabelWidth(int fallbackWidth) {
        int maxWidth = 0;
        for (int i = 0; i < this.labelViews.size(); i++) {
            int labelWidth = measureTextWidth(this.labelViews.get(i));
            if (labelWidth > maxWidth) {
                maxWidth = labelWidth;
            }
            if (maxWidth >= fallbackWidth) {
                return fallbackWidth;
            }
        }
        return maxWidth > 0 ? maxWidth : fallbackWidth;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 51 is the rename screen; its new name refreshes the result screen and the
        // photo handling below is skipped.
        if (requestCode == 51) {
            // ChangeTalvovanCommunityNameActivity
            if (data != null && resultCode == Activity.RESULT_OK) {
                String name = BundleUtils.getString(data, "new_community_name", "");
                if (name.length() > 0) {
                    showCreatedCommunity(name);
                }
            }
            return;
        }
        // Zero or negative means a cancelled result or an unknown request code; 1 is gallery and 2
        // is camera, and the camera flag tells ImageResultHelper to read the file made in
        // openCamera.
        int photoSource = requestCodeToType(requestCode, resultCode);
        if (photoSource <= 0) {
            return;
        }
        HashMap<Object, String> resultInfos = new HashMap<>();
        String cPathFile = "";
        if (ImageResultHelper.readResult(this, resultInfos, data, photoSource == 2, 5556) < 0) {
            Toast.makeText(this, "Не удалось получить изображение", Toast.LENGTH_LONG).show();
            return;
        }

        // readResult fills the map with the picked image's Uri mapped to its path; only the first
        // entry is used.
        Uri uri = (Uri) resultInfos.keySet().iterator().next();
        if (uri != null) {
            cPathFile = resultInfos.get(uri);
        }
        if (uri == null || cPathFile == null) {
            return;
        }
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            Bitmap bt = BitmapFactory.decodeStream(in);
            try {
                if (in != null) in.close();
            } catch (Exception e) {
                Logger.logException(e);
            }
            // Downscales the preview so its longer side does not exceed the screen's longer side,
            // keeping the aspect ratio with integer division. Example: a 4000x3000 picture on a
            // screen whose longer side is 2340 becomes 2340x1755 (3000*2340/4000). This bitmap is
            // only for the preview; the upload rereads logoUri and scales it separately.
            int maxSide = Math.max(ResourceUtils.getScreenSize().height, ResourceUtils.getScreenSize().width);
            int currentSide = Math.max(bt.getHeight(), bt.getWidth());
            if (currentSide > maxSide) {
                int newWidth = bt.getWidth();
                int newHeight = bt.getHeight();
                if (bt.getWidth() > bt.getHeight()) {
                    newWidth = maxSide;
                    newHeight = (bt.getHeight() * maxSide) / bt.getWidth();
                } else {
                    newWidth = (bt.getWidth() * maxSide) / bt.getHeight();
                    newHeight = maxSide;
                }
                bt = Bitmap.createScaledBitmap(bt, newWidth, newHeight, true);
            }
            if (bt != null) {
                BitmapDrawable bd = new BitmapDrawable(getResources(), bt);
                // The logo is stored only after a bitmap was decoded, so a failed decode leaves
                // any earlier logo and its preview in place.
                this.logoPath = cPathFile;
                this.logoUri = uri;
                if (this.logoLoadText != null) {
                    this.logoLoadText.setVisibility(8);
                }
                if (this.logoPreviewLayout != null) {
                    if (this.logoPreviewImage != null) {
                        this.logoPreviewImage.setImageDrawable(bd);
                    }
                    this.logoPreviewLayout.setVisibility(0);
                }
            }
        } catch (Exception | OutOfMemoryError e0) {
        }
    }

    /**
     * Inner organizations and organization members always use the account's organization id.
     * Others get the selected spinner community only while the parent row is visible (visibility
     * 0); otherwise -1, which buildCreateParams treats as no parent.
     */
    public int getSelectedParentId() {
        if (AccountType.isInnerOrganization() || AccountType.isOrganizationMember()) {
            return Accounts.getOrganizationId();
        }
        int result = -1;
        if ((this.parentLayout != null && this.parentLayout.getVisibility() == 0) && (
                    this.parentSpinner != null &&
                    this.parentSpinner.getSelectedItem() != null)
            ) {
                Element parentComm = ((Element) this.parentSpinner.getSelectedItem());
                if (parentComm != null) {
                    result = parentComm.getId();
                }
        }
        return result;
    }


    @Override
    public void onBackPressed() {
        // From the form, back returns to the type choice, except for inner organizations, which
        // start on the form without a type screen, so back leaves the activity; from the other
        // screens back behaves normally.
        if (this.formScrollView.getVisibility() == 0 && !AccountType.isInnerOrganization()) {
            showStep(0, -1);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns the field text passed through StringUtils.trimText, or null for a missing field, a
     * missing editable or any exception; null makes putIfNotNull leave the field out.
     */
    public String getTrimmedText(EditText editField) {
        if (editField == null) {
            return null;
        }
        try {
            Editable et = editField.getEditableText();
            if (et == null) {
                return null;
            }
            return StringUtils.trimText(et.toString());
        } catch (Exception e0) {
            return null;
        }
    }

    /**
     * Computed once as the text scale times 0.85, e.g. a scale of 1.2 gives 1.02, and reused on
     * later calls.
     */
    public float getSpinnerWidth() {
        if (this.popupWidth < 0.0f) {
            this.popupWidth = AppSettings.getTextScale() * 0.85f;
        }
        return this.popupWidth;
    }


    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.talvovanCreateCommnunityInOrgTypeText:
                case R.id.talvovanCreateCommnunityInCommunityTypeText:
                case R.id.talvovanCreateCommnunityNewTypeText:
                    // All three captions open the form; typeForViewId decides which parent list is
                    // loaded.
                    showStep(1, typeForViewId(v.getId()));
                    return;
                case R.id.talvovanCreateCommunityCancelText:
                    finish();
                    return;
                case R.id.talvovanCreateCommunityLogoLoadText:
                    // The popup offers camera and gallery from attach_file_messages_menu, anchored
                    // at the top of the logo button.
                    final PopupMenu popUpMenu = new PopupMenu(this, v, Gravity.TOP);
                    // force the popup to show menu item icons
                    try {
                        // PopupMenu has no public call to show item icons, so its private mPopup
                        // helper is found by reflection and setForceShowIcon(true) called on it;
                        // any failure is logged and the menu is shown anyway.
                        Field[] fields = PopupMenu.class.getDeclaredFields();
                        for (Field field : fields) {
                            if ("mPopup".equals(field.getName())) {
                                field.setAccessible(true);
                                Object menuPopupHelper = field.get(popUpMenu);
                                Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                                Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", Boolean.TYPE);
                                setForceIcons.invoke(menuPopupHelper, true);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                    popUpMenu.getMenuInflater().inflate(R.menu.attach_file_messages_menu, popUpMenu.getMenu());
                    ViewUtils.styleMenu(popUpMenu.getMenu(), this);
                    popUpMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item != null) {
                                switch (item.getItemId()) {
                                    case R.id.action_camera_attach:
                                        openCamera();
                                        break;
                                    case R.id.action_gallery_attach:
                                        // The gallery needs READ_EXTERNAL_STORAGE; without it the
                                        // permission is requested with code 20 and
                                        // onRequestPermissionsResult opens the gallery once
                                        // granted. Below API 16 the item does nothing.
                                        if (AppLog.isSdkAtLeast(16)) {
                                            // сначала проверяем наличие прав на чтение внешней памяти
                                            if (ContextCompat.checkSelfPermission(CreateTalvovanCommunityActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                                Logger.debug("OUMF", "need get permissions");
                                                ActivityCompat.requestPermissions(CreateTalvovanCommunityActivity.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 20);
                                                return true;
                                            }
                                            openGallery();
                                            break;
                                        } else {
                                            return true;
                                        }
                                }
                            }
                            return true;
                        }
                    });
                    popUpMenu.show();
                    return;
                // Removing the logo clears both stored values, so the next OK sends no photo part.
                case R.id.talvovanCreateCommunityLogoPreviewDeleteText:
                    if (this.logoPreviewLayout != null) {
                        this.logoPreviewLayout.setVisibility(8);
                        if (this.logoPreviewImage != null) {
                            this.logoPreviewImage.setImageDrawable(null);
                        }
                    }
                    if (this.logoLoadText != null) {
                        this.logoLoadText.setVisibility(0);
                    }
                    this.logoPath = null;
                    this.logoUri = null;
                    return;
                case R.id.talvovanCreateCommunityOkText:
                    // The OK button always asks for the create key (action 0), whatever type was picked on
                    // the first screen.
                    String urlKey = getCommunityActionKey(0);
                    if (urlKey == null || urlKey.length() == 0) {
                        Toast.makeText(this, "Нет ссылки для создания сообщества", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // AppLog.buildUrl turns the server key into the full address the task posts
                    // to.
                    String url = AppLog.buildUrl(urlKey);
                    HashMap<String, String> params = buildCreateParams();
                    // CameraUtils.getMimeType resolves the logo type from the Uri or stored path;
                    // a null type makes the task skip the logo even with a Uri set. The last two
                    // arguments are the progress title shown while sending and the action name
                    // used in log lines.
                    CreateCommunityTask task = new CreateCommunityTask(this, url, this.logoUri, CameraUtils.getMimeType(this.logoUri, getContentResolver(), this.logoPath), params, "Создание сообщества", "create community");
                    task.execute();
                    return;
                case R.id.bizonbizonCreateCommunityDoneBtnEnd:
                    // The new community is opened only for a positive id; in every case the
                    // activity then finishes.
                    if (this.communityId > 0) {
                        Intent communityIntent = BaseActivity.createCommunityIntent(this, this.communityId, 4, false, "");
                        if (communityIntent != null) {
                            BaseActivity.startSafely(this, communityIntent, "cbca:created>" + this.communityId);
                        }
                    }
                    finish();
                    return;
                case R.id.bizonbizonCreateCommunityDoneBtnInvite:
                    Intent inviteIntent = new Intent(this, InviteUsersToTalvovanCommunityActivity.class);
                    BundleUtils.putInt(inviteIntent, "community_id_param", this.communityId);
                    BaseActivity.startSafely(this, inviteIntent, "cbca:btn_invite");

                    return;
                case R.id.bizonbizonCreateCommunityDoneBtnNameChange:
                    // Started for result 51 so the chosen name comes back to onActivityResult and
                    // updates the result screen.
                    Intent intent = new Intent(this, ChangeTalvovanCommunityNameActivity.class);
                    BundleUtils.putString(intent, "community_initial_name", this.communityName);
                    BundleUtils.putInt(intent, "community_id", this.communityId);
                    BaseActivity.startForResult(this, intent, 51, "cbca:bizonbizonCreateCommunityDoneBtnNameChange");
                    return;
                default:
                    return;
            }
        }
    }


    /**
     * Measures the view's natural width; null counts as zero so it never raises the maximum in
     * computeLabelWidth.
     */
    public int measureTextWidth(TextView tv) {
        if (tv == null) {
            return 0;
        }
        tv.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        return tv.getMeasuredWidth();
    }

    /**
     * Turns a finished request into a photo source: 1 for gallery (50), 2 for camera (5556), and
     * -1 for a non-OK result or any other code.
     */
    public int requestCodeToType(int requestCode, int resultCode) {
        if (resultCode != RESULT_OK) {
            return -1;
        }
        if (requestCode == 50) {
            return 1;
        }
        if (requestCode == 5556) {
            return 2;
        }
        return -1;
    }

    /**
     * Enables or disables each child of the radio group separately, because setEnabled on a
     * RadioGroup does not pass down to its buttons.
     */
    public void setParticipantsEnabled(boolean enabled) {
        if (this.participantsRadioGroup == null) {
            return;
        }
        for (int i = 0; i < this.participantsRadioGroup.getChildCount(); i++) {
            this.participantsRadioGroup.getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * Tints a copy of the layout's background with the primary color; mutate() gives this view its
     * own drawable state so other views built from the same resource keep their color. A missing
     * background, or one that is not a GradientDrawable, throws and leaves the layout unstyled.
     */
    public void styleTypeLayout(LinearLayout layout) {
        if (layout == null) {
            return;
        }
        try {
            Drawable drawable = layout.getBackground().getConstantState().newDrawable().mutate();
            int backgroundColor = ResourceUtils.getColor(this, R.color.colorPrimary);
            ((GradientDrawable) drawable).setColor(backgroundColor);
            BackgroundUtils.setBackground(layout, drawable);
            int padding = ViewUtils.dpToPx(11.5f, this);
            layout.setPadding(layout.getPaddingLeft(), padding, layout.getPaddingRight(), padding);
        } catch (Exception e0) {
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation changes the screen width, so label widths are recalculated.
        resizeLabels();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_talvovan_community);
        // baseTextSize is the user text scale and textSize currently equals it; form labels and
        // fields use textSize, while type captions and result-screen texts use baseTextSize.
        this.baseTextSize = AppSettings.getTextScale();
        this.textSize = 1.0f * this.baseTextSize;
        this.chooseTypeScrollView = (ScrollView) findViewById(R.id.talvovanCreateCommunityChooseTypeScrollView);
        this.formScrollView = (ScrollView) findViewById(R.id.talvovanCreateCommunityScrollView);
        this.formScrollView.setScrollbarFadingEnabled(false);
        this.doneScrollView = (ScrollView) findViewById(R.id.bizonbizonCreateCommunityDoneScrollView);
        this.doneScrollView.setScrollbarFadingEnabled(false);
        this.doneUrlText = (TextView) findViewById(R.id.bizonbizonCreateCommunityDoneUrlText);
        ViewUtils.initTextView(this.doneUrlText);
        this.doneChangeNameCaption = (TextView) findViewById(R.id.bizonbizonCreateCommunityDoneChangeNameCaption);
        ViewUtils.initTextView(this.doneChangeNameCaption);
        this.doneInviteCaption = (TextView) findViewById(R.id.bizonbizonCreateCommunityDoneInviteCaption);
        ViewUtils.initTextView(this.doneInviteCaption);
        this.doneChangeNameButton = (Button) findViewById(R.id.bizonbizonCreateCommunityDoneBtnNameChange);
        ViewUtils.initTextView(this.doneChangeNameButton);
        this.doneInviteButton = (Button) findViewById(R.id.bizonbizonCreateCommunityDoneBtnInvite);
        ViewUtils.initTextView(this.doneInviteButton);
        this.doneEndButton = (Button) findViewById(R.id.bizonbizonCreateCommunityDoneBtnEnd);
        ViewUtils.initTextView(this.doneEndButton);
        this.doneChangeNameButton.setOnClickListener(this);
        this.doneInviteButton.setOnClickListener(this);
        this.doneEndButton.setOnClickListener(this);
        // All three screens start hidden; showStep at the end of onCreate makes exactly one of
        // them visible.
        this.chooseTypeScrollView.setVisibility(8);
        this.formScrollView.setVisibility(8);
        this.doneScrollView.setVisibility(8);
        this.inOrgTypeLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommnunityInOrgType);
        this.inCommunityTypeLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommnunityInCommunityType);
        this.newTypeLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommnunityNewType);
        styleTypeLayout(this.inOrgTypeLayout);
        styleTypeLayout(this.inCommunityTypeLayout);
        styleTypeLayout(this.newTypeLayout);
        this.inOrgTypeText = (TextView) findViewById(R.id.talvovanCreateCommnunityInOrgTypeText);
        ViewUtils.initTextView(this.inOrgTypeText);
        this.inCommunityTypeText = (TextView) findViewById(R.id.talvovanCreateCommnunityInCommunityTypeText);
        ViewUtils.initTextView(this.inCommunityTypeText);
        this.newTypeText = (TextView) findViewById(R.id.talvovanCreateCommnunityNewTypeText);
        ViewUtils.initTextView(this.newTypeText);
        this.inOrgTypeText.setOnClickListener(this);
        this.inCommunityTypeText.setOnClickListener(this);
        this.newTypeText.setOnClickListener(this);
        this.parentLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityParentLayout);
        this.parentLayout.setVisibility(8);
        this.innerOrgLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityInnerOrgLayout);
        this.innerOrgLayout.setVisibility(8);
        this.phoneLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityPhoneLayout);
        this.emailLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityEmailLayout);
        this.siteLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunitSitelLayout);
        this.parentSpinner = (Spinner) findViewById(R.id.talvovanCreateCommunityParentSpinner);
        this.parentTextView = (TextView) findViewById(R.id.talvovanCreateCommunityParentTextView);
        ViewUtils.initTextView(this.parentTextView);
        this.innerOrgTitleTextView = (TextView) findViewById(R.id.talvovanCreateCommunityInnerOrgTitleTextView);
        ViewUtils.initTextView(this.innerOrgTitleTextView);
        this.nameTextView = (TextView) findViewById(R.id.talvovanCreateCommunityNameTextView);
        ViewUtils.initTextView(this.nameTextView);
        this.descriptionTextView = (TextView) findViewById(R.id.talvovanCreateCommunityDescriptionTextView);
        ViewUtils.initTextView(this.descriptionTextView);
        this.phoneTextView = (TextView) findViewById(R.id.talvovanCreateCommunityPhoneTextView);
        ViewUtils.initTextView(this.phoneTextView);
        this.emailTextView = (TextView) findViewById(R.id.talvovanCreateCommunityEmailTextView);
        ViewUtils.initTextView(this.emailTextView);
        this.siteTextView = (TextView) findViewById(R.id.talvovanCreateCommunitSiteTextView);
        ViewUtils.initTextView(this.siteTextView);
        this.logoTextView = (TextView) findViewById(R.id.talvovanCreateCommunityLogoTextView);
        this.participantsTextView = (TextView) findViewById(R.id.talvovanCreateCommunityParticipantsTextView);
        this.participantsEmptyTextView = (TextView) findViewById(R.id.talvovanCreateCommunityParticipantsEmptyTextView);
        this.innerOrgTitleTextView.setText(StringUtils.getText(this, R.string.create_community_inner_org_description));
        // Only these labels take part in width equalising; innerOrgTitleTextView is styled but
        // keeps its own width.
        this.labelViews.add(this.parentTextView);
        this.labelViews.add(this.nameTextView);
        this.labelViews.add(this.descriptionTextView);
        this.labelViews.add(this.phoneTextView);
        this.labelViews.add(this.emailTextView);
        this.labelViews.add(this.siteTextView);
        this.labelViews.add(this.logoTextView);
        this.labelViews.add(this.participantsTextView);
        this.labelViews.add(this.participantsEmptyTextView);
        for (int i = 0; i < this.labelViews.size(); i++) {
            styleLabel(this.labelViews.get(i), this.textSize);
        }
        styleLabel(this.innerOrgTitleTextView, this.textSize);
        styleCaption(this.inOrgTypeText, this.baseTextSize, "#FFFFFF");
        styleCaption(this.inCommunityTypeText, this.baseTextSize, "#FFFFFF");
        styleCaption(this.newTypeText, this.baseTextSize, "#FFFFFF");
        this.parentTextView.setTextColor(Color.parseColor("#20A648"));
        this.nameTextView.setTextColor(Color.parseColor("#20A648"));
        this.nameEditText = (EditText) findViewById(R.id.talvovanCreateCommunityNameEditText);
        this.descriptionEditText = (EditText) findViewById(R.id.talvovanCreateCommunityDescriptionEditText);
        this.phoneEditText = (EditText) findViewById(R.id.talvovanCreateCommunityPhoneEditText);
        this.emailEditText = (EditText) findViewById(R.id.talvovanCreateCommunityEmailEditText);
        this.siteEditText = (EditText) findViewById(R.id.talvovanCreateCommunitSiteEditText);
        ViewUtils.styleText(this.nameEditText, this, this.textSize);
        ViewUtils.styleText(this.descriptionEditText, this, this.textSize);
        ViewUtils.styleText(this.phoneEditText, this, this.textSize);
        ViewUtils.styleText(this.emailEditText, this, this.textSize);
        ViewUtils.styleText(this.siteEditText, this, this.textSize);
        this.logoLoadText = (TextView) findViewById(R.id.talvovanCreateCommunityLogoLoadText);
        this.logoLoadText.setOnClickListener(this);
        styleLabel(this.logoLoadText, this.textSize);
        this.logoLoadText.setTextColor(Color.parseColor("#FFFFFF"));
        this.okText = (TextView) findViewById(R.id.talvovanCreateCommunityOkText);
        this.cancelText = (TextView) findViewById(R.id.talvovanCreateCommunityCancelText);
        styleActionButton(this.okText, "#00B300");
        styleActionButton(this.cancelText, "#BFBFBF");
        this.okText.setOnClickListener(this);
        this.cancelText.setOnClickListener(this);
        this.logoPreviewLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityLogoPreviewLayout);
        this.logoPreviewImage = (ImageView) findViewById(R.id.talvovanCreateCommunityLogoPreviewImg);
        this.logoPreviewDeleteText = (TextView) findViewById(R.id.talvovanCreateCommunityLogoPreviewDeleteText);
        this.logoPreviewLayout.setVisibility(8);
        this.logoPreviewDeleteText.setOnClickListener(this);
        styleLabel(this.logoPreviewDeleteText, this.textSize);
        this.participantsClosedCheckBox = (CheckBox) findViewById(R.id.talvovanCreateCommunityParticipantsClosedCheckBox);
        // Organization accounts get their own captions for the closed checkbox and free-access
        // radio, matching the organization parent forced by getSelectedParentId.
        if (AccountType.isInnerOrganization() || AccountType.isOrganizationMember()) {
            this.participantsClosedCheckBox.setText(StringUtils.getText(this, R.string.create_community_inner_org_participants_caption));
        } else {
            this.participantsClosedCheckBox.setText(StringUtils.getText(this, R.string.create_community_participants_caption));
        }
        this.participantsFreeRadio = (RadioButton) findViewById(R.id.talvovanCreateCommunityParticipantsRBtnFree);
        if (AccountType.isInnerOrganization() || AccountType.isOrganizationMember()) {
            this.participantsFreeRadio.setText(StringUtils.getText(this, R.string.create_community_inner_org_participants_free_caption));
        } else {
            this.participantsFreeRadio.setText(StringUtils.getText(this, R.string.create_community_participants_free_caption));
        }
        this.participantsConfirmRadio = (RadioButton) findViewById(R.id.talvovanCreateCommunityParticipantsRBtnConfirmation);
        this.participantsRadioGroup = (RadioGroup) findViewById(R.id.talvovanCreateCommunityParticipantsRadioGroup);
        this.participantsClosedCheckBox.setChecked(false);
        this.participantsRadioGroup.setEnabled(true);
        ViewUtils.applyFont(this.participantsClosedCheckBox, this);
        ViewUtils.setTextSize(this.participantsClosedCheckBox, this.textSize);
        ViewUtils.applyFont(this.participantsFreeRadio, this);
        ViewUtils.setTextSize(this.participantsFreeRadio, this.textSize);
        ViewUtils.applyFont(this.participantsConfirmRadio, this);
        ViewUtils.setTextSize(this.participantsConfirmRadio, this.textSize);
        // A closed community has no access choice: checking disables the radios and selects
        // confirmation, and unchecking re-enables them without changing the selection.
        this.participantsClosedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CreateTalvovanCommunityActivity.this.setParticipantsEnabled(!isChecked);
                if (isChecked && CreateTalvovanCommunityActivity.this.participantsConfirmRadio != null) {
                    CreateTalvovanCommunityActivity.this.participantsConfirmRadio.setChecked(true);
                }
            }
        });
        // Runs after the labels were styled above, since the text size decides the widths
        // resizeLabels measures.
        resizeLabels();
        applyTextStyles();
        // Inner organizations skip the type screen and open the form with data 0.
        if (AccountType.isInnerOrganization()) {
            showStep(1, 0);
        } else {
            showStep(0, -1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 20 from the gallery menu is handled here, and the permission is checked again
        // instead of being read from grantResults.
        if (requestCode == 20 && AppLog.isSdkAtLeast(16)) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            } else {
                Toast.makeText(this, "Не удалось получить права для чтения файлов", Toast.LENGTH_LONG).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    public void styleCaption(TextView tv, float baseTextSize, String color) {
        styleLabel(tv, baseTextSize);
        tv.setTextColor(Color.parseColor(color));
    }

    /**
     * Phone, email and site rows are hidden for inner organizations, matching buildCreateParams,
     * which then leaves those fields out.
     */
    public void setContactFieldsVisible(boolean visible) {
        if (this.phoneLayout != null) {
            this.phoneLayout.setVisibility(visible ? 0 : 8);
        }
        if (this.emailLayout != null) {
            this.emailLayout.setVisibility(visible ? 0 : 8);
        }
        if (this.siteLayout != null) {
            this.siteLayout.setVisibility(visible ? 0 : 8);
        }
    }


    /**
     * Identifies the screen in logs by the current id and name, writing (null) when no name is
     * set.
     */
    @Override
    public String getScreenName() {
        return String.format("CreateTalvovanCommunityActivity>currentCommunityId=%d;currentCommunityName=%s", this.communityId, StringUtils.orDefault(this.communityName, "(null)"));
    }

    /**
     * Sets a rounded drawable tinted with color through a mutated copy, so the shared resource is
     * not recolored. stretchInLayout gives the button weight 1 in a LinearLayout; the large style
     * uses the other drawable and negative vertical padding.
     */
    public void styleButton(Button btn, String color, boolean stretchInLayout, boolean useLargeButtonStyle) {
        if (btn != null && color != null) {
            ViewUtils.applyFont(btn, this);
            ViewUtils.setTextSize(btn, this.textSize);
            int backResId = R.drawable.create_talvovan_community_btn_more_rounded;
            btn.setAllCaps(false);
            if (useLargeButtonStyle) {
                backResId = R.drawable.create_talvovan_community_btn_rounded;
            }
            Drawable bg = ResourceUtils.getDrawable(this, backResId);
            if (bg != null) {
                BackgroundUtils.setBackground(btn, bg);
                Drawable bgColored = btn.getBackground().getConstantState().newDrawable().mutate();
                ((GradientDrawable) bgColored).setColor(Color.parseColor(color));
                BackgroundUtils.setBackground(btn, bgColored);
            }
            if (useLargeButtonStyle) {
                btn.setPadding(0, -30, 0, -30);
            }
            btn.setGravity(Gravity.CENTER);
            if (stretchInLayout) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.weight = 1.0f;
                btn.setLayoutParams(layoutParams);
            }
            btn.setTextColor(Color.parseColor("#FFFFFF"));
            btn.setIncludeFontPadding(false);
        }
    }

    /**
     * Label width is 9/24 of the screen width minus twice a 10 dp margin, unless the labels need
     * less. Example: 1080 pixels wide with a 30-pixel margin gives 405 - 60 = 345, and
     * computeLabelWidth then picks the widest label up to 345.
     */
    public void resizeLabels() {
        int screenWidth = getScreenSize().x;
        int margin = ViewUtils.dpToPx(10.0f, this);
        int newLabelWidth = computeLabelWidth(((screenWidth * 9) / 24) - (margin * 2));
        for (int i = 0; i < this.labelViews.size(); i++) {
            setLabelWidth(this.labelViews.get(i), newLabelWidth);
        }
    }

    /**
     * Same tinting as styleButton, for TextView buttons such as OK and Cancel, each weighted 1 so
     * the pair shares the row evenly, with 10 dp vertical padding.
     */
    public void styleActionButton(TextView btn, String color) {
        if (btn != null && color != null) {
            styleLabel(btn, this.textSize);
            Drawable bg = ResourceUtils.getDrawable(this, R.drawable.create_talvovan_community_btn_more_rounded);

            if (bg != null) {
                BackgroundUtils.setBackground(btn, bg);
                Drawable bgColored = btn.getBackground().getConstantState().newDrawable().mutate();
                ((GradientDrawable) bgColored).setColor(Color.parseColor(color));
                BackgroundUtils.setBackground(btn, bgColored);
            }
            btn.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1.0f;
            int padding = ViewUtils.dpToPx(10.0f, this);
            btn.setPadding(0, padding, 0, padding);
            btn.setLayoutParams(layoutParams);
            btn.setTextColor(Color.parseColor("#FFFFFF"));
        }
    }


    /**
     * Applies the shared text style at the given size and forces black text; callers wanting
     * another color, such as styleCaption, set it afterwards.
     */
    public void styleLabel(TextView tv, float baseTextSize) {
        if (tv == null) {
            return;
        }
        ViewUtils.styleText(tv, this, baseTextSize);
        tv.setTextColor(Color.parseColor("#000000"));
    }


    /**
     * The width changes only when the view already has layout params, which views inflated from
     * the layout have.
     */
    public void setLabelWidth(TextView tv, int labelWidth) {
        if (tv == null) {
            return;
        }
        ViewGroup.LayoutParams tvLayout = tv.getLayoutParams();
        if (tvLayout != null) {
            tvLayout.width = labelWidth;
            tv.setLayoutParams(tvLayout);
        }
    }

    /**
     * Result-screen texts and buttons take baseTextSize and fixed captions; styleButton gives the
     * end button its green rounded background and white text.
     */
    public void applyTextStyles() {
        if (this.doneUrlText != null) {
            styleLabel(this.doneUrlText, this.baseTextSize);
        }
        if (this.doneChangeNameCaption != null) {
            styleLabel(this.doneChangeNameCaption, this.baseTextSize);
        }
        if (this.doneInviteCaption != null) {
            styleLabel(this.doneInviteCaption, this.baseTextSize);
            this.doneInviteCaption.setText("Пригласите в сообщество и канал первых участников:");
        }
        if (this.doneChangeNameButton != null) {
            ViewUtils.styleText(this.doneChangeNameButton, this, this.baseTextSize);
            this.doneChangeNameButton.setTextColor(Color.parseColor("#FFFFFF"));
            this.doneChangeNameButton.setText("Выбрать");
            this.doneChangeNameButton.setAllCaps(false);
        }
        if (this.doneInviteButton != null) {
            ViewUtils.styleText(this.doneInviteButton, this, this.baseTextSize);
            this.doneInviteButton.setTextColor(Color.parseColor("#FFFFFF"));
            this.doneInviteButton.setText("Пригласить");
            this.doneInviteButton.setAllCaps(false);
        }
        if (this.doneEndButton != null) {
            ViewUtils.styleText(this.doneEndButton, this, this.baseTextSize);
            styleButton(this.doneEndButton, "#00B300", false, false);
            this.doneEndButton.setText("Завершить создание сообщества");
        }
    }

    // step 0: type choice, 1: form, 2: created community
    public void showStep(int step, int data) {
        // data is read only for step 1, where 0 loads own channels and 1 other communities as
        // parents. Steps 1 and 0 clear communityId and communityName, so showStep(2) is refused
        // until a task sets them again.
        switch (step) {
            case 1:
                resetForm();
                if (AccountType.isInnerOrganization()) {
                    if (this.parentLayout != null) {
                        this.parentLayout.setVisibility(8);
                    }
                    if (this.innerOrgLayout != null) {
                        this.innerOrgLayout.setVisibility(0);
                    }
                    setContactFieldsVisible(false);
                } else {
                    if (this.innerOrgLayout != null) {
                        this.innerOrgLayout.setVisibility(8);
                    }
                    setContactFieldsVisible(true);
                    if (data == 0) {
                        loadParentCommunities(true);
                    } else if (data == 1) {
                        loadParentCommunities(false);
                    }
                }
                this.communityId = -1;
                this.communityName = null;
                this.chooseTypeScrollView.setVisibility(8);
                this.formScrollView.setVisibility(0);
                break;
            case 2:
                // Refuses the result screen without a created community; returning here, rather
                // than breaking, also keeps doneScrollView from being hidden below.
                if (this.communityId < 0 || this.communityName == null || this.communityName.length() <= 0) {
                    return;
                }
                this.chooseTypeScrollView.setVisibility(8);
                this.formScrollView.setVisibility(8);
                showCreatedCommunity(this.communityName);
                this.doneScrollView.setVisibility(0);
                return;
            default:
                this.communityId = -1;
                this.communityName = null;
                this.chooseTypeScrollView.setVisibility(0);
                this.formScrollView.setVisibility(8);
                break;
        }
        // Reached only from steps 0 and 1, hiding the result screen.
        this.doneScrollView.setVisibility(8);
    }
}
