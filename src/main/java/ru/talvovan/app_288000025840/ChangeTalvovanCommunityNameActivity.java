/*
 * Lets the user set a new unique name for a community whose id and current name arrive in the
 * launching Intent. onCreate builds the screen and pre-fills the edit field; the button or the
 * keyboard Done action calls submitName, which builds a URL with buildRequestUrl and runs
 * ChangeNameTask with it. The task POSTs to that URL off the main thread, parses the JSON reply,
 * and in onPostExecute either recolours the button with a localized server error, shows a toast,
 * or stores the returned name in newName. Leaving by back or OK returns RESULT_OK, carrying the
 * new name only when it differs from the initial one.
 */
package ru.talvovan.app_288000025840;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.core.Accounts;
import core.AppLog;
import app.animation.AsyncTaskBase;
import app.animation.BackgroundUtils;
import app.animation.BundleUtils;
import app.animation.JsonUtils;
import app.animation.Logger;
import app.animation.ProgressUtils;
import app.animation.ResourceUtils;
import app.animation.UserAgentHelper;
import app.animation.ViewUtils;
import element.AppSettings;
import util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class ChangeTalvovanCommunityNameActivity extends BaseActivity implements View.OnClickListener {

    private static final String LOG_TAG = "CBCNA";
    private static final String SUBMIT_BUTTON_CAPTION = "Изменить уникальное имя";


    /**
     * Background request that changes the name; results are kept in fields during doInBackground
     * and read in onPostExecute, so the two must run on the same instance in that order.
     */
    public static class ChangeNameTask extends AsyncTaskBase {

        private ChangeTalvovanCommunityNameActivity activity;
        private String url;
        private String token;
        /**
         * Any failure text to show; stays empty on success, which is how onPostExecute tells
         * success from failure.
         */
        private String errorMessage = "";
        /**
         * Set only when the server itself sent a non-empty error; it takes precedence over
         * errorMessage in onPostExecute.
         */
        private String serverError = "";
        private String requestedName;
        /**
         * Name confirmed by the server; left empty on every failure path.
         */
        private String uniqueName = "";

        public ChangeNameTask(ChangeTalvovanCommunityNameActivity activity, String url, String token, String requestedName) {
            this.activity = activity;
            this.url = url;
            this.token = token;
            this.requestedName = requestedName;
        }

        /**
         * Returns a map with status, unique_name and error, missing fields read as empty strings.
         * When the text is not a JSON object the JSONObject constructor throws, the map stays
         * empty and the caller then finds no status and reports an unknown format.
         */
        public static HashMap<String, String> parseUpdateResponse(String text) {
            HashMap<String, String> result = new HashMap<>();
            try {
                JSONObject json = new JSONObject(text);
                result.put("status", JsonUtils.getString(json, "status", ""));
                result.put("unique_name", JsonUtils.getString(json, "unique_name", ""));
                result.put("error", JsonUtils.getString(json, "error", ""));
            } catch (Exception e) {
                Logger.logException(e);
                Logger.error(LOG_TAG, "error parseResponse()=" + text, e);
            }
            return result;
        }

        @Override
        public boolean isActive() {
            // Results are only applied while the owning activity is still alive, so a reply
            // arriving after the screen closed is dropped.
            return BaseActivity.isAlive(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The second constructor argument is shown as the progress text; submitName passes a
            // readable caption here.
            if (token != null && token.length() > 0) {
                ProgressUtils.show(token);
            }
            try {
                URL url = new URL(this.url);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                UserAgentHelper.applyUserAgent(connection);
                // The request carries no body: the community id and name are already in the URL
                // built by buildRequestUrl.
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                int responseCode = connection.getResponseCode();
                // Any status other than 200, e.g. 404 or 500, ends the task with a connection
                // error toast and no parsing.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    errorMessage = "Ошибка соединения с сервером";
                    Logger.warn(LOG_TAG, String.format("error changing name %s code=%d url=%s", requestedName, responseCode, this.url));
                    Logger.disconnect(connection);
                    return null;
                }
                InputStream inStream = connection.getInputStream();
                String text = StringUtils.readStream(inStream);
                if (text.length() == 0) {
                    errorMessage = "Не удалось получить ответ";
                    Logger.warn(LOG_TAG, String.format("error changing name %s - response is empty, url=%s", requestedName, this.url));
                    Logger.disconnect(connection);
                    return null;
                }
                HashMap<String, String> dict = parseUpdateResponse(text);
                String status = dict.get("status");
                // Only the literal string "true" counts as success; any other non-empty status,
                // e.g. "false", is treated as a server rejection.
                if (status != null && status.length() > 0) {
                    if (status.equals("true")) {
                        uniqueName = dict.get("unique_name");
                        // A success reply without unique_name is still reported as a failure, so
                        // newName is never set to an empty value.
                        if (uniqueName.length() == 0) {
                            errorMessage = "Не задано уникальное имя";
                            Logger.warn(LOG_TAG, String.format("error changing name %s no unique_name url=%s text=%s", requestedName, this.url, text));
                        }
                    } else {
                        errorMessage = dict.get("error");
                        // An empty error text leaves serverError empty, so onPostExecute shows the
                        // generic text as a toast instead of on the button.
                        if (errorMessage.length() == 0) {
                            errorMessage = "Не задан текст ошибки";
                            Logger.warn(LOG_TAG, String.format("error changing name %s no error url=%s text=%s", requestedName, this.url, text));
                        } else {
                            // Copying into serverError routes the message to the button, where it
                            // is translated by localizeError.
                            serverError = errorMessage;
                            Logger.warn(LOG_TAG, String.format("error changing name %s error=%s url=%s", requestedName, serverError, this.url));
                        }
                    }
                } else {
                    errorMessage = "Неизвестный формат ответа";
                    Logger.warn(LOG_TAG, String.format("error changing name %s unknown format url=%s text=%s", requestedName, this.url, text));
                }
            } catch (IOException e) {
                Logger.logException(e);
                Logger.error(LOG_TAG, String.format("exception changing name %s url=%s", requestedName, StringUtils.orDefault(this.url, "null")), e);
                errorMessage = "Ошибка отправки" + Accounts.formatErrorDetail(" - не удалось сделать запрос на сервер");
            } finally {
                // Runs on every path, including the early returns, so the progress shown at the
                // start is always hidden.
                ProgressUtils.hide();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Clears texts left from a previous run of this instance; uniqueName is not reset
            // here.
            errorMessage = serverError = "";
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (!isActive()) {
                return;
            }
            // Server errors recolour the button and replace its caption; the text watcher restores
            // the normal green caption on the next edit.
            if (serverError.length() > 0) {
                activity.styleSubmitButton("#933E00", localizeError(serverError));
            } else if (errorMessage.length() > 0) {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            } else if (uniqueName.length() > 0) {
                // Stored on the activity so finishWithResult can return it when the screen closes.
                activity.newName = uniqueName;
                activity.styleSubmitButton("#00B300", SUBMIT_BUTTON_CAPTION);
                Toast.makeText(activity, "Имя сообщества успешно изменено!", Toast.LENGTH_LONG).show();
            }
        }
    }


    private EditText nameEditText;
    private Button changeButton;

    /**
     * Name passed in by the caller; a null value after onCreate closes the screen.
     */
    private String initialName = null;
    private int communityId = -1;
    /**
     * Last name confirmed by the server; stays null until a request succeeds.
     */
    public String newName = null;

    /**
     * Text scale from AppSettings, applied to every text view and the button.
     */
    private float textSize = 0.0f;

    /**
     * Maps English server messages to Russian captions by case-insensitive substring match,
     * checked in order. For example "The unique name is already in use" lowercases to a string
     * containing "the unique name is already in use" and gives the "already taken" caption. Null,
     * empty and unmatched texts all give the generic unknown-error caption; only unmatched ones
     * are logged.
     */
    public static String localizeError(String error) {
        if (error == null || error.length() == 0) {
            return "Неизвестная ошибка";
        }
        String lower = error.toLowerCase();
        if (lower.contains("the unique name is too short")) {
            return "Уникальное имя слишком короткое";
        }
        if (lower.contains("the unique name is too long")) {
            return "Уникальное имя слишком длинное";
        }
        if (lower.contains("invalid unique name")) {
            return "Недопустимые символы в уникальном имени";
        }
        if (lower.contains("the unique name is not available")) {
            return "Уникальное имя недоступно";
        }
        if (lower.contains("the unique name is already in use")) {
            return "Уникальное имя уже занято";
        }
        Logger.warn(LOG_TAG, String.format("getErrorFromServerText > %s", lower));
        return "Неизвестная ошибка";
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        final String TITLE_CAPTION = "Изменить уникальное имя";
        setupToolbar(TITLE_CAPTION, true);
        applyActionBarStyle();
    }

    /**
     * Returns without a request when buildRequestUrl has already shown a toast for a missing key
     * or empty name.
     */
    public void submitName() {
        String url = buildRequestUrl();
        if (url == null) {
            return;
        }
        final String progressText = "Изменение имени сообщества";
        // The requested-name argument is only used in log lines, so the community id is passed as
        // a label.
        ChangeNameTask task = new ChangeNameTask(this, url, progressText, "community=" + String.valueOf(communityId));
        task.execute();
    }

    /**
     * Returns null after a toast when there is no URL key or no usable name.
     */
    public String buildRequestUrl() {
        String communityTypeKey = CreateTalvovanCommunityActivity.getCommunityActionKey(1);
        if (communityTypeKey == null || communityTypeKey.length() == 0) {
            Toast.makeText(this, "Нет ссылки для изменения имени", Toast.LENGTH_LONG).show();
            return null;
        }
        String name = null;
        if (nameEditText != null) {
            Editable editable = nameEditText.getEditableText();
            if (editable != null) {
                // Whitespace is trimmed first, so an input of only spaces counts as empty.
                name = editable.toString().trim();
                if (name.length() == 0) {
                    name = null;
                } else {
                    try {
                        // Encodes the name for a URL, e.g. "my club" becomes "my+club" and
                        // Cyrillic letters become %XX sequences.
                        name = URLEncoder.encode(name, "utf-8");
                    } catch (Exception ignored) {
                        name = null;
                    }
                }
            }
        }
        if (name == null) {
            Toast.makeText(this, "Введите корректное имя", Toast.LENGTH_LONG).show();
            return null;
        }
        // Fills the two placeholders of the template, e.g. community 42 and name "my-club" replace
        // __COMMUNITY_ID__ with 42 and __NAME__ with my-club.
        String url = AppLog.buildUrl(communityTypeKey).replace("__COMMUNITY_ID__", String.valueOf(communityId)).replace("__NAME__", name);
        return url;
    }

    /**
     * Both arguments must be non-null; color must be a "#RRGGBB" string that Color.parseColor
     * accepts, as every caller passes.
     */
    public void styleSubmitButton(String color, String text) {
        if (changeButton == null) {
            return;
        }
        if (color == null || text == null) {
            return;
        }
        changeButton.setAllCaps(false);
        Drawable background = ResourceUtils.getDrawable(this, R.drawable.create_talvovan_community_btn_more_rounded);
        if (background != null) {
            BackgroundUtils.setBackground(changeButton, background);
            // A mutated copy of the drawable is coloured, so the colour change does not spread to
            // other views sharing the same drawable resource; the cast relies on the drawable
            // being a GradientDrawable.
            Drawable mb = changeButton.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable)mb).setColor(Color.parseColor(color));
            BackgroundUtils.setBackground(changeButton, mb);
        }
        changeButton.setGravity(Gravity.CENTER);
        changeButton.setText(text);
        changeButton.setTextColor(Color.parseColor("#FFFFFF"));
        changeButton.setIncludeFontPadding(false);
    }

    public void applyTextStyle(TextView view) {
        if (view == null) {
            return;
        }
        ViewUtils.styleText(view, this, textSize);
        view.setTextColor(Color.parseColor("#000000"));
    }

    /**
     * RESULT_OK is set on every exit; the new name is added only after a successful change to a
     * different name, so callers can treat a missing extra as no change.
     */
    public void finishWithResult() {
        Intent result = new Intent();
        setResult(RESULT_OK, result);
        if (newName != null && !newName.equals(initialName)) {
            BundleUtils.putString(result, "new_community_name", newName);
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
        super.onBackPressed();
    }

    @Override
    public void onOkPressed() {
        finishWithResult();
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.talvovanChangeCommunityNameBtnChange) {
            submitName();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_talvovan_community_name);

        // Multiplying by 1.0f turns the scale into the float used for text sizes.
        textSize = AppSettings.getTextScale() * 1.0f;

        // Reset before reading the Intent so a missing Intent leaves initialName null and closes
        // the screen below.
        initialName = null;
        communityId = -1;
        newName = null;
        Intent intent = getIntent();
        if (intent != null) {
            communityId = BundleUtils.getInt(intent, "community_id", -1);
            // Defaults to an empty string, so a missing name is allowed; only a missing or
            // negative id, or a null Intent, closes the screen.
            initialName = BundleUtils.getString(intent, "community_initial_name", "");
        }
        if (communityId < 0 || initialName == null) {
            Logger.warn(LOG_TAG, "ChangeTalvovanCommunityNameActivity !!! no valid params on start - closing activity");
            finish();
            return;
        }

        TextView textView = (TextView)findViewById(R.id.talvovanChangeCommunityNameRulesText);
        applyTextStyle(textView);
        String RULES_TEXT = "Вы можете выбрать уникальное имя для простого и запоминающегося доступа к вашей странице. Не менее 8 латинских букв, цифр и дефиса \"-\"";
        textView.setText(RULES_TEXT);

        textView = (TextView)findViewById(R.id.talvovanChangeCommunityNameEditCaptionText);
        applyTextStyle(textView);
        String EDIT_CAPTION_TEXT = "Адрес страницы:";
        textView.setText(EDIT_CAPTION_TEXT);

        textView = (TextView)findViewById(R.id.talvovanChangeCommunityNameUrlStartText);
        applyTextStyle(textView);
        textView.setTextColor(Color.parseColor("#9D9D9D"));
        String URL_START_TEXT = "https://community.example/";
        textView.setText(URL_START_TEXT);

        nameEditText = (EditText)findViewById(R.id.talvovanChangeCommunityNameEditText);
        ViewUtils.styleText(nameEditText, this, textSize);
        BackgroundUtils.setBackground(nameEditText, null);
        nameEditText.setText(initialName);
        // Puts the cursor after the pre-filled name so typing extends it.
        nameEditText.setSelection(initialName.length());
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                // Done on the keyboard submits like the button; returning true consumes the
                // action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitName();
                    return true;
                }
                return false;
            }
        });
        nameEditText.requestFocus();
        nameEditText.setFocusable(true);
        nameEditText.setClickable(true);
        nameEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.hideKeyboard(ChangeTalvovanCommunityNameActivity.this, nameEditText);
            }
        });
        // Any edit clears an error caption left on the button by a failed request.
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                styleSubmitButton("#00B300", SUBMIT_BUTTON_CAPTION);
            }
        });

        changeButton = (Button)findViewById(R.id.talvovanChangeCommunityNameBtnChange);
        changeButton.setOnClickListener(this);
        ViewUtils.styleText(changeButton, this, textSize);
        styleSubmitButton("#00B300", SUBMIT_BUTTON_CAPTION);
    }

    @Override
    public String getScreenName() {
        return String.format("ChangeTalvovanCommunityNameActivity>communityId=%d;initialCommunityName=%s",
                communityId,
                StringUtils.orDefault(initialName, "(null)")
        );
    }


}
