/*
 * Runs user registration in two stages that share one activity and one set of fields. The email
 * stage sends the trimmed address to a check URL signed with a token. If the server reports a
 * user, it offers to save that email as the account or start over. Otherwise it copies the address
 * into the full form and shows that form in place of the email stage. On submit, collectFormValues
 * walks every tagged view under the form into a map of POST parameters for RegisterTask. Server
 * errors come back keyed by field name and are routed through errorTags/errorViews to red error
 * rows, with a scroll to the earliest registered one. Country, region, province and city spinners
 * form a cascade: choosing one level hides the levels below and starts a GeoItemsTask, whose
 * callback fills the next adapter from the option tags of an HTML select.
 */
package ru.talvovan.app_288000025840;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;

import account.AccountType;
import app.animation.AsyncTaskBase;
import app.animation.BackgroundUtils;
import app.animation.BadgeAnimator;
import app.animation.DisplayUtils;
import app.animation.JsonUtils;
import app.animation.Logger;
import app.animation.ResourceUtils;
import app.animation.ServerUrls;
import app.animation.UserAgentHelper;
import app.animation.ViewUtils;
import app.core.Accounts;
import core.AppLog;
import element.AppSettings;
import util.QueryParams;
import util.StringUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class RegisterUserActivity extends AppCompatActivity {

    /**
     * Used both as the logger tag and as the prefix of the event names passed to
     * BaseActivity.trackEvent, such as "RUA.storeEmailAndExit".
     */
    private static final String LOG_TAG = "RUA";

    private ScrollView scrollView = null;
    private TextView emailText = null;
    private TextView passwordTextLabel = null;
    private TextView repeatPasswordText = null;
    private TextView lastNameText = null;
    private TextView firstNameText = null;
    private TextView patronymicText = null;
    private TextView genderText = null;
    private TextView countryText = null;
    private TextView regionText = null;
    private TextView provinceText = null;
    private TextView cityText = null;
    private TextView jobPhoneText = null;
    private TextView phoneText = null;
    private TextView birthdayText = null;

    private TextView captionText = null;
    private CheckBox confidenceCheckBox = null;

    private TextView passwordInfoText = null;
    private TextView emailInfoText = null;
    private TextView phoneCountryCaptionText = null;
    private TextView phoneOperatorCaptionText = null;
    private TextView phoneNumberCaptionText = null;
    private TextView jobPhoneCountryCaptionText = null;
    private TextView jobPhoneOperatorCaptionText = null;
    private TextView jobPhoneNumberCaptionText = null;
    private TextView jobPhoneAddNumberCaptionText = null;
    private TextView birthdayInfoText = null;

    private LinearLayout emailLayout = null;
    private LinearLayout passwordLayout = null;
    private LinearLayout passwordRepeatLayout = null;
    private LinearLayout firstNameLayout = null;
    private LinearLayout lastNameLayout = null;
    private LinearLayout patronymicLayout = null;
    private LinearLayout genderLayout = null;
    private LinearLayout phoneLayout = null;
    private LinearLayout jobPhoneLayout = null;
    private LinearLayout birthdayLayout = null;
    private LinearLayout countryLayout = null;
    private LinearLayout regionLayout = null;
    private LinearLayout provinceLayout = null;
    private LinearLayout cityLayout = null;

    private Spinner genderSpinner = null;
    private Spinner countrySpinner = null;
    private Spinner regionSpinner = null;
    private Spinner provinceSpinner = null;
    private Spinner citySpinner = null;

    private CheckBox emailVisibleCheckBox = null;
    private CheckBox phoneVisibleCheckBox = null;

    private EditText emailEdit = null;
    private EditText passwordEdit = null;
    private EditText repeatPasswordEdit = null;
    private EditText lastNameEdit = null;
    private EditText firstNameEdit = null;
    private EditText patronymicEdit = null;
    private EditText phoneCountryCodeEdit = null;
    private EditText phoneOperatorCodeEdit = null;
    private EditText phoneNumberEdit = null;
    private EditText jobPhoneCountryCodeEdit = null;
    private EditText jobPhoneOperatorCodeEdit = null;
    private EditText jobPhoneNumberEdit = null;
    private EditText jobPhoneAddNumberEdit = null;
    private EditText birthdayEdit = null;

    private ScrollView emailScrollView;
    private LinearLayout emailTotalLayout;

    private LinearLayout emailFirstStepLayout;
    private TextView emailEnterCaption;
    private EditText emailInputEdit;
    private LinearLayout emailNextButtonLayout;
    private Button emailNextButton;

    private LinearLayout emailSecondStepLayout;
    private TextView emailSecondStepText;
    private LinearLayout emailSecondStepButtonsLayout;
    private Button emailEnterButton;
    private Button continueRegistrationButton;

    /**
     * Label-column containers of the form's rows, filled once in onCreate; updateColumnWidths
     * gives each of them the same width, a third of the window minus margins.
     */
    private ArrayList<LinearLayout> leftLayouts = new ArrayList<LinearLayout>();
    private ArrayList<LinearLayout> extraLayouts = new ArrayList<LinearLayout>();

    private ArrayList<String> genderItems = new ArrayList<String>();

    /**
     * Display names in spinner order; the list object itself backs countryAdapter, so it must be
     * cleared and refilled in place rather than replaced.
     */
    private ArrayList<String> countryNames = new ArrayList<String>();
    /**
     * Keyed by the displayed country label, because getSpinnerId turns the spinner's selected item
     * back into an id through its text.
     */
    private HashMap<String, Integer> countryIds = new HashMap<String, Integer>();
    /**
     * Phone prefix per country label, taken from the data-code attribute with its leading plus;
     * onCountrySelected strips the plus before filling the code fields.
     */
    private HashMap<String, String> countryCodes = new HashMap<String, String>();

    /**
     * Region, province and city lists follow the same scheme as countries: an ordered label list
     * that backs an adapter, plus a label-to-id map that a GeoItemsTask callback refills.
     */
    private ArrayList<String> regionNames = new ArrayList<String>();
    private HashMap<String, Integer> regionIds = new HashMap<String, Integer>();

    private ArrayList<String> provinceNames = new ArrayList<String>();
    private HashMap<String, Integer> provinceIds = new HashMap<String, Integer>();

    private ArrayList<String> cityNames = new ArrayList<String>();
    private HashMap<String, Integer> cityIds = new HashMap<String, Integer>();

    private ArrayAdapter<String> countryAdapter = null;
    private ArrayAdapter<String> regionAdapter = null;
    private ArrayAdapter<String> provinceAdapter = null;
    private ArrayAdapter<String> cityAdapter = null;

    // - соответствие строковых тегов и вьюх
    private ArrayList<String> errorTags = new ArrayList<String>();
    /**
     * Server error key to the view that shows it; several keys may share one TextView. errorTags
     * keeps the same keys in registration order, and showErrors uses that order to pick which
     * error to scroll to.
     */
    private Map<String, View> errorViews = new HashMap<String, View>();

    /**
     * At most one loading overlay exists at a time, because showLoadingPopup dismisses and nulls
     * this before it builds a new one.
     */
    private PopupWindow loadingPopup = null;

    // - скалирование
    public float textScale = 0.f;

    /**
     * Gives a button the shared rounded background tinted green, white text without forced
     * capitals, and 20dp of horizontal padding; the same steps are repeated inline for the
     * registration button in onCreate.
     */
    private void styleButton(Button button) {
        button.setAllCaps(false);
        button.setTextColor(Color.parseColor("#FFFFFF"));
        Drawable drawable = ResourceUtils.getDrawable(this, R.drawable.dialog_btn_rounded);
        if (drawable != null) {
            BackgroundUtils.setBackground(button, drawable);
            ViewUtils.applyTextScale(button, textScale);
            // The background is cloned from its constant state and mutated, so setting the color
            // changes only this button and not other views that use the same drawable resource;
            // the cast requires the resource to be a GradientDrawable.
            Drawable buttonBackgroundDrawable =
                    button.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable) buttonBackgroundDrawable).setColor(
                    Color.parseColor("#00B955"));
            BackgroundUtils.setBackground(button, buttonBackgroundDrawable);
        }
        // Vertical padding is set to zero, so the button's height comes from its layout and text
        // rather than from padding.
        int paddingX = ViewUtils.dpToPx(20f, this);
        button.setPadding(paddingX, 0, paddingX, 0);
    }

    /**
     * Switches the email stage between its two views: state true hides the input step and shows
     * the "already registered" text and buttons, false does the reverse. onCreate and the continue
     * button pass false to return to the input step.
     */
    private void showEmailExists(boolean state, String siteOnline) {
        if (emailFirstStepLayout != null)
            emailFirstStepLayout.setVisibility(state ? View.GONE : View.VISIBLE);

        if (emailSecondStepLayout != null)
            emailSecondStepLayout.setVisibility(state ? View.VISIBLE : View.GONE);

        // Only the true branch rewrites the message; the siteOnline name is added after "на
        // площадке" only when it is non-empty, so null or "" gives a message without it.
        if (state) {
            Logger.info(LOG_TAG, "email exists");
            String s = "";
            if (siteOnline != null && siteOnline.length() > 0)
                s = String.format(" на площадке %s", siteOnline);

            if (emailSecondStepText != null)
                emailSecondStepText.setText(String.format("Пользователь с таким E-mail уже зарегистрирован%s и Вы можете под ним войти в приложение или восстановить пароль, если его забыли. Также Вы можете зарегистрировать другой аккаунт с другим E-mail.", s));
        }
    }

    /**
     * Leaves the email stage for the full form. With state false the trimmed address from the
     * email step is copied into the form's email field, where collectFormValues will read it as
     * reg[email]; with true that field is cleared instead.
     */
    private void showRegistrationStep(boolean state) {
        if (emailEdit != null)
            emailEdit.setText(state ? "" : StringUtils.trimText(emailInputEdit.getText().toString()));

        // The two scroll views are swapped rather than stacked, so after this call only the full
        // form is visible and the email stage stays hidden.
        emailScrollView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);

    }

    /**
     * Used when the user chooses to sign in with an address the server already knows: the account
     * is saved with that email, an empty password and default values, and the activity finishes
     * with result -1, which is Activity.RESULT_OK.
     */
    private void storeEmailAndExit() {
        BaseActivity.trackEvent(LOG_TAG + ".storeEmailAndExit");
        BaseActivity.saveAccount(true, StringUtils.trimText(getText(emailInputEdit)), "", 0, "", "");
        Logger.info(LOG_TAG, "email_store registration completed!");
        setResult(-1, new Intent());
        finish();
    }

    /**
     * Final step after a successful RegisterTask: the email and password typed into the form are
     * trimmed and saved as the account, and the activity finishes with RESULT_OK (-1) so the
     * caller can proceed with the stored login.
     */
    private void storeLoginPasswordAndExit() {
        BaseActivity.trackEvent(LOG_TAG + ".storeLoginPasswordAndExit");
        BaseActivity.saveAccount(true, StringUtils.trimText(getText(emailEdit)),
                StringUtils.trimText(getText(passwordEdit)), 0, "", "");
        Logger.info(LOG_TAG, "login/pwd_store registration completed!");

        setResult(-1, new Intent());
        finish();
    }

    /**
     * Adds up getTop() of the view and each ancestor until it reaches the given scroll view,
     * giving the view's offset inside the scroll content. Example: a row at top 40 inside a column
     * at top 600, which is the scroll view's child at top 0, yields 40, then 640, then 640+0 =
     * 640.
     */
    private int computeOffsetTop(ViewGroup scrollView, ViewParent parentGroup, View view, int acc) {
        ViewGroup parent = (ViewGroup) parentGroup;
        int childOffsetTop = acc + view.getTop();
        // A null parent ends the walk too, so a view outside the scroll view gets its offset
        // summed up to the root instead of looping.
        if (parent == null || parent.equals(scrollView))
            return childOffsetTop;
        return computeOffsetTop(scrollView, parent.getParent(), parent, childOffsetTop);
    }

    /**
     * Hashes the UTF-8 bytes of the text with MD5 and returns the raw 16-byte digest;
     * getRegisterUrl turns it into lowercase hex.
     */
    private byte[] md5Bytes(String source) throws NoSuchAlgorithmException {
        MessageDigest hash = MessageDigest.getInstance("MD5");
        hash.update(StringUtils.toUtf8Bytes(source));

        return hash.digest();
    }

    /**
     * Builds the query suffix "&token=…&time=…" for the email check. The token is the lowercase
     * hex of the hash of "app" + key + email + key + time, with time taken from
     * Accounts.getServerTime(), so the value changes with every second of server time.
     */
    public static String getTokenParams(String email, String dump_key) {
        StringBuilder sb = new StringBuilder();
        try {
            // Server time rather than the device clock is used here, so the time sent matches the
            // one that went into the hash.
            int time = Accounts.getServerTime();
            byte[] hash = null;
            hash = AppLog.md5(String.format("%s%s%s%s%d", "app", dump_key, email, dump_key, time));
            String hexStr = StringUtils.HexCodec.toHex(hash);
            sb.append("&token=");
            sb.append(hexStr.toLowerCase());
            sb.append("&time=");
            sb.append(String.valueOf(time));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            Logger.error("WAUA", "getTokenForApp()", e);
        }
        return sb.toString();
    }

    /**
     * Joins the check base URL, the URL-encoded email and the token suffix. Any exception makes it
     * return null, which the Next button handler reports with a toast instead of starting a
     * request.
     */
    public static String getEmailCheckUrl(String email, String dump_key) {
        try {
            String template = ServerUrls.getEmailCheckBaseUrl();
            // Only the email is encoded; the base from ServerUrls is expected to end where the
            // address value begins.
            template = template + URLEncoder.encode(email, "utf8");
            template = template + getTokenParams(email, dump_key);
            return template;
        } catch (Exception ex) {
            Logger.logException(ex);
            Logger.error(LOG_TAG, "getUrlForEmailCheck error ", ex);
            return null;
        }
    }

    /**
     * Background check of whether an email is registered. It keeps a reference to the activity and
     * checks it through isActive before each UI step, then ends in one of three outcomes: a toast
     * for an error, the "already registered" view, or the full form.
     */
    public static class CheckEmailTask extends AsyncTaskBase {

        private RegisterUserActivity activity = null;
        private String url = null;
        /**
         * A non-empty error string is what marks the run as failed; onPostExecute tests its length
         * rather than a separate flag.
         */
        private String error = "";
        /**
         * Name of the site the user was last seen on, shown in the "already registered" message;
         * cleared for the values mobile and desktop.
         */
        private String siteOnline = "";
        private boolean siteOnlineSet = false;
        /**
         * Set only when the response holds a "user" object; with no error and this false, the
         * address is treated as free and the form opens.
         */
        private boolean userFound = false;
        private String rawResponse = null;

        public CheckEmailTask(RegisterUserActivity activity, String url) {
            super();
            this.activity = activity;
            this.url = url;
        }

        /**
         * Returns true only when the JSON has a "user" object. A non-empty "error" field returns
         * false with that text stored, and JSON that cannot be parsed stores a format error. A
         * response with neither field returns false but leaves error empty, which is the "new
         * user" outcome.
         */
        private boolean parseResponse(String data) {
            try {
                JSONObject json = new JSONObject(data);

                // - если в поле error что-нибудь есть, ответ считаем неуспешным
                String err = JsonUtils.getString(json, "error", "");
                // The error check runs before the user check, so a response that has both is still
                // treated as a failure.
                if (err.length() > 0) {
                    error = err;
                    return false;
                }

                if (JsonUtils.getObject(json, "user", null) != null) { //пользователь найден
                    userFound = true;
                    error = "";

                    siteOnline = JsonUtils.getString(json, "site_online", "");
                    if (siteOnline.length() > 0)
                        siteOnlineSet = true;

                    return true;
                }
                // No user and no error: doInBackground logs a warning and stops, and
                // onPostExecute, seeing an empty error and userFound false, opens the registration
                // form.
                return false;
            } catch (Exception ex) {
                Logger.logException(ex);
                error = "Ошибка - неправильный формат ответа";
                return false;
            }
        }

        /**
         * The task counts as alive only while BaseActivity reports the held activity as valid;
         * every step that touches the UI checks this first.
         */
        @Override
        public boolean isActive() {
            return BaseActivity.isActivityValid(activity);
        }

        /**
         * Sends a GET without caching, reads the body only for HTTP 200, parses it and then
         * filters siteOnline. Any non-200 code or IOException becomes a readable error string for
         * the toast.
         */
        @Override
        protected Void doInBackground(Void... params) {
            URL urlObj = null;
            HttpURLConnection connection = null;

            // Skipping the request when the activity is gone avoids network work whose result
            // could not be shown.
            if (!isActive())
                return null;

            try {
                urlObj = new URL(url);
                connection = (HttpURLConnection) urlObj.openConnection();
                UserAgentHelper.applyUserAgent(connection);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);

                int responseCode = connection.getResponseCode();
                if (responseCode != 200) {
                    // - неправильный код ответа (не 200)
                    error = "Ошибка - неправильный код ответа = " + String.valueOf(responseCode);
                    Logger.warn(LOG_TAG, "checkemail responseCode error=" + error + " url=" + url);
                    Logger.disconnect(connection);
                    return null;
                }
                // rawResponse is kept in a field so the catch block below can log whatever was
                // read before an exception.
                rawResponse = StringUtils.readStream(connection.getInputStream());
                // A false result is logged as a warning even in the "user not found" case, because
                // parseResponse returns false there too.
                if (!parseResponse(rawResponse)) {
                    // - неправильный ответ сервера
                    Logger.warn(LOG_TAG, String.format("checkemail Error wrong response - post" +
                                    " url=%s e=%s resp=%s", url, error,
                            StringUtils.orDefault(rawResponse, "(null)")));
                    Logger.disconnect(connection);
                    return null;
                }

                // - фильтруем значения siteOnline: mobile и desktop не показываем
                if (siteOnlineSet && (siteOnline.toLowerCase().equals("mobile") ||
                        siteOnline.toLowerCase().equals("desktop")))
                    siteOnline = "";
            } catch (IOException e) {
                Logger.logException(e);
                Logger.error(LOG_TAG, String.format("Error checkemail - url=%s resp=%s", url,
                        StringUtils.orDefault(rawResponse, "(null)")), e);
                error = "Ошибка" + Accounts.formatErrorDetail(" - не удалось сделать запрос" +
                        " на сервер");
            }
            return null;
        }

        /**
         * Runs after the request: hides the overlay and keyboard, then shows the error toast, the
         * "already registered" view when a user was found, or the full form for a free address.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (!isActive())
                return;

            // The overlay is hidden before any branch, so it also goes away after a failure.
            activity.showLoadingPopup(false);
            activity.dismissKeyboard();

            if (error.length() > 0) {
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            } else {
                if (userFound) { //e-mail адрес уже зарегистрирован - предложение войти в приложение
                    activity.showEmailExists(true, siteOnline);
                } else { //e-mail не зарегистрирован - новый пользователь
                    activity.showRegistrationStep(false);
                }
            }
        }

        /**
         * Resets all result fields before the request so values from an earlier run cannot leak
         * into this one, then shows the loading overlay if the activity is still valid.
         */
        @Override
        protected void onPreExecute() {
            error = "";
            siteOnline = "";
            siteOnlineSet = false;
            userFound = false;

            if (isActive())
                activity.showLoadingPopup(true);
        }
    }

    /**
     * Posts the collected form fields as a URL-encoded body and interprets the JSON reply. Success
     * saves the login and closes the activity; per-field errors go to showErrors; transport or
     * format problems become a toast.
     */
    public static class RegisterTask extends AsyncTaskBase {

        private RegisterUserActivity activity = null;
        private String url = null;
        private String error = "";
        private String paramsText = "";
        private boolean success = false;
        /**
         * The map built by collectFormValues, keyed by parameter names such as reg[email]; it is
         * sent exactly as collected.
         */
        private HashMap<String, String> params = null;
        /**
         * Per-field messages from the reply's "errors" object, keyed the way the server names
         * fields, which matches the tags given to registerErrorView.
         */
        private HashMap<String, String> errors = new HashMap<String, String>();

        public RegisterTask(RegisterUserActivity activity, String postUrl,
                            HashMap<String, String> params) {
            super();
            this.activity = activity;
            url = postUrl;
            this.params = params;
            // - пароли в лог не пишем
            HashMap<String, String> loggedParams = new HashMap<String, String>(params);
            // Only this copy is masked; both password fields are replaced with *** so the text
            // used in log messages never contains them, while the request still sends the real
            // values.
            if (loggedParams.containsKey("reg[password]"))
                loggedParams.put("reg[password]", "***");
            if (loggedParams.containsKey("reg[password2]"))
                loggedParams.put("reg[password2]", "***");
            paramsText = loggedParams.toString();
        }

        /**
         * Returns true whenever the body is valid JSON, whatever the outcome; false means only
         * that it could not be parsed. success is set when "result" equals "true" ignoring case,
         * and otherwise every string value under "errors" is copied into errors.
         */
        private boolean parseResponse(String data) {
            success = false;
            errors.clear();
            try {
                JSONObject json = new JSONObject(data);
                // The field is read as a string and lowercased, so both a JSON boolean true and a
                // "True" string pass as success.
                String result = JsonUtils.getString(json, "result", "").toLowerCase();
                if (result.equals("true")) { //успешно выполнено
                    success = true;
                } else { //result не true
                    // Only non-null string values are kept; entries the helper cannot read as
                    // strings are skipped, so errors may hold fewer keys than the server sent.
                    JSONObject jsonErrors = JsonUtils.getJsonObject(json, "errors", null);
                    if (jsonErrors != null) {
                        Iterator<String> keys = jsonErrors.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (key != null) {
                                String value = JsonUtils.getString(jsonErrors, key, null);
                                if (value != null)
                                    errors.put(key, value);
                            }
                        }
                    }
                }
                // Reaching here with success false and no errors still counts as a parsed reply;
                // onPostExecute then calls showErrors with an empty map.
                return true;
            } catch (Exception ex) {
                Logger.logException(ex);
                return false;
            }
        }

        @Override
        public boolean isActive() {
            return BaseActivity.isActivityValid(activity);
        }

        /**
         * Writes the form as application/x-www-form-urlencoded, reads the reply and parses it. An
         * empty body or unparseable JSON sets a specific error; an IOException sets the sending
         * error.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            if (!isActive())
                return null;

            try {
                URL postUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) postUrl.openConnection();
                UserAgentHelper.applyUserAgent(connection);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                // Pairs are joined in HashMap iteration order, which is unspecified, so the server
                // must not rely on parameter order.
                StringBuilder sb = new StringBuilder();
                Set<Map.Entry<String, String>> entrySet = params.entrySet();
                boolean firstItem = true;
                for (Map.Entry<String, String> mentry : entrySet) {
                    if (firstItem) {
                        firstItem = false;
                    } else {
                        sb.append("&");
                    }
                    // Keys are written as they are, brackets included; only values pass through
                    // URLEncoder, so "a b" becomes "a+b" and Cyrillic text becomes percent-encoded
                    // UTF-8.
                    sb.append(mentry.getKey());
                    sb.append("=");
                    String value = mentry.getValue();
                    sb.append(value != null ? URLEncoder.encode(value, "UTF-8") : value);
                }

                // The body is ASCII after encoding, so its UTF-8 byte count equals its character
                // count and gives the exact Content-Length.
                String urlParameters = sb.toString();
                byte[] postData = StringUtils.toUtf8Bytes(urlParameters);
                int postDataLength = postData.length;
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("charset", "utf-8");
                connection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                connection.setUseCaches(false);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(postData);
                wr.flush();
                wr.close();
                // The status code is only used in log text; for error statuses
                // HttpURLConnection.getInputStream throws an IOException, which lands in the catch
                // below and becomes the sending error.
                int responseCode = connection.getResponseCode();
                String sResponse = StringUtils.readStream(connection.getInputStream());
                // A missing or empty body is reported without trying to parse it.
                if (sResponse == null || sResponse.length() == 0) {
                    error = "Не удалось получить ответ";
                    Logger.warn(LOG_TAG, String.format("error no response, code=%s, url=%s," +
                                    " params=%s",
                            responseCode, url, paramsText));
                    Logger.disconnect(connection);
                    return null;
                }

                if (!parseResponse(sResponse)) {
                    error = "Неправильный формат ответа";
                    Logger.warn(LOG_TAG, String.format("error parsing response url=%s," +
                                    " params=%s, response=%s",
                            url, paramsText, sResponse));
                    Logger.disconnect(connection);
                    return null;
                }
            } catch (IOException e) {
                Logger.logException(e);
                Logger.error(LOG_TAG, String.format("exception sending register params" +
                        " url=%s params=%s", url, paramsText), e);
                error = "Ошибка отправки" + Accounts.formatErrorDetail(" - не удалось сделать" +
                        " запрос на сервер");
            }

            return null;
        }

        /**
         * With no transport error, success plus an empty error map saves the login and closes the
         * screen; any other reply is passed to showErrors. A transport error is shown only as a
         * toast and leaves the form as it was.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if (!isActive())
                return;
            activity.showLoadingPopup(false);

            if (error.length() == 0) {
                if (success && errors.size() == 0) {
                    activity.storeLoginPasswordAndExit();
                } else {
                    // Also reached when the reply was neither success nor carried errors;
                    // showErrors then clears the old error rows and shows nothing new.
                    activity.showErrors(errors);
                }
            } else {
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Resets the result state before posting and shows the overlay, so a new attempt starts
         * from a clean state.
         */
        @Override
        protected void onPreExecute() {
            error = "";
            errors.clear();
            success = false;

            if (isActive())
                activity.showLoadingPopup(true);
        }
    }

    /**
     * Receives a parsed option list: labels in order, a label-to-id map and the index to select,
     * where -1 means no option was marked.
     */
    public interface ItemsCallback {
        void onItemsLoaded(ArrayList<String> items, HashMap<String, Integer> ids, int selectedItem);
    }

    /**
     * Downloads an HTML fragment, takes its select tag and turns each option with an integer value
     * into a label and id. It is an inner class, so it belongs to the activity, and it hands its
     * results to the callback instead of touching spinners itself.
     */
    public class GeoItemsTask extends AsyncTaskBase {

        private String url = null;
        /**
         * Starts true in onPreExecute and becomes false only once a select tag has been found, so
         * a bad status code, an empty body or a page without a select never reaches the callback.
         */
        private boolean failed = false;
        private ArrayList<String> items = new ArrayList<String>();
        private HashMap<String, Integer> itemIds = new HashMap<String, Integer>();
        /**
         * Index of the option to preselect: the first option with an empty value unless a later
         * one carries the selected attribute.
         */
        private int selectedIndex = -1;
        private ItemsCallback callback = null;

        /**
         * The URL comes with its placeholders already replaced by the caller; the callback decides
         * which spinner level receives the result.
         */
        public GeoItemsTask(String getUrl, ItemsCallback callback) {
            super();
            url = getUrl;
            this.callback = callback;
        }

        /**
         * Runs a GET with redirects disabled and caching off, then parses the options. An
         * exception after the select tag was found leaves failed false, so the callback still gets
         * the options parsed up to that point.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                URL urlObj = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
                UserAgentHelper.applyUserAgent(connection);
                // With redirects off, a redirect reply keeps its 3xx status code and fails the 200
                // check below instead of being followed.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);

                int responseCode = connection.getResponseCode();
                if (responseCode != 200) {
                    // - неправильный код ответа (не 200)
                    String error = "Неправильный код ответа = " + String.valueOf(responseCode);
                    Logger.warn(LOG_TAG, String.format("getGeographicItemsTask responseCode error=%s url=%s",
                            error,
                            url));
                    Logger.disconnect(connection);
                    return null;
                }
                String response = StringUtils.readStream(connection.getInputStream());
                if (response.length() == 0) {
                    // - пустой ответ сервера
                    Logger.warn(LOG_TAG, String.format("empty server response url=%s", url));
                    return null;
                }
                // - вытаскиваем фрагмент с тэгом select
                String selectItem = QueryParams.extractTag(response, "select", "");
                // A response with no select tag is treated as "no data" and, with failed still
                // true, produces no callback at all.
                if (selectItem.length() == 0)
                    return null;

                String value, label;
                failed = false;
                QueryParams parser = new QueryParams(selectItem);
                int ind = 0;
                // Example: options value="" "choose…" then value="12" selected "X" give items
                // [choose…, X], ids {choose…=0, X=12} and selectedIndex 1, because the marked
                // option overrides the empty-value default of 0.
                while (parser.hasNext()) {
                    value = parser.getValue("value", null);
                    boolean marked = (parser.getValue("selected", null) != null);
                    label = parser.getLabel();
                    // Options with no value attribute are skipped before the counter moves, so
                    // they take no position.
                    if (value == null)
                        continue;
                    // An empty value becomes id 0, which the selection handlers treat as "nothing
                    // chosen" and collectField sends as an empty string.
                    if (value.length() == 0) {
                        value = "0";
                        if (selectedIndex < 0)
                            selectedIndex = ind;
                    }
                    // A value that is not an integer leaves id null and the option is left out of
                    // the lists.
                    Integer id = null;
                    try {
                        id = Integer.parseInt(value);
                    } catch (Exception ex) {
                        // - нечисловое значение пропускаем
                    }
                    // The map is keyed by label, so two options with the same label keep both list
                    // entries but share the id of the later one.
                    if (id != null) {
                        items.add(label);
                        itemIds.put(label, id);
                        if (marked)
                            selectedIndex = ind;
                    }
                    ind++;
                }
            } catch (Exception ex) {
                String errorText = "ошибка получения данных";
                Logger.logException(ex);
                Logger.error(LOG_TAG, String.format("getGeographicItemsTask exception error=%s url=%s",
                        errorText, url), ex);
            }
            return null;
        }

        /**
         * Hands results to the callback only when parsing started; otherwise nothing is called and
         * the spinner levels below stay as the selection handler left them, usually hidden.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if (failed)
                return;

            if (callback != null)
                callback.onItemsLoaded(items, itemIds, selectedIndex);
        }

        /**
         * Clears the previous results and raises failed, so only a run that reaches the parsing
         * step can report items.
         */
        @Override
        protected void onPreExecute() {
            failed = true;
            items.clear();
            itemIds.clear();
            selectedIndex = -1;
        }
    }

    /**
     * Column widths depend on the window width, which a configuration change such as rotation can
     * alter, so they are recomputed here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateColumnWidths();
    }

    /**
     * Builds both stages: finds and styles the email step and the full form, tags each input with
     * its POST parameter name, wires error rows, fills the gender and country spinners, and hides
     * the region levels until a country is chosen. The email stage is shown first and the form
     * stays hidden until the address is confirmed as new.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_registration_layout);

        // - рисуем layout для ввода email
        textScale = ViewUtils.getScaleFactor((int) AppSettings.getTextScale());
        // Scrollbars are kept visible on both scroll views, so the user can see that the page is
        // longer than the screen.
        emailScrollView = (ScrollView) findViewById(R.id.registrationEmailScrollView);
        emailScrollView.setScrollbarFadingEnabled(false);
        emailTotalLayout = (LinearLayout) findViewById(R.id.registrationEmailTotalLayout);
        emailFirstStepLayout = (LinearLayout) findViewById(R.id
                .registrationEmailFirstStepLayout);
        emailEnterCaption = (TextView) findViewById(R.id.registrationEmailEnterCaption);
        emailInputEdit = (EditText) findViewById(R.id.registrationEmailEditText);
        emailNextButtonLayout = (LinearLayout) findViewById(R.id
                .registrationEmailNextBtnLayout);
        emailNextButton = (Button) findViewById(R.id.registrationEmailNextBtn);
        emailSecondStepLayout = (LinearLayout) findViewById(R.id
                .registrationEmailSecondStepLayout);
        emailSecondStepText = (TextView) findViewById(R.id.registrationEmailSecondStepText);
        emailSecondStepButtonsLayout = (LinearLayout) findViewById(R.id
                .registrationEmailSecondStepBtnsLayout);
        emailEnterButton = (Button) findViewById(R.id
                .registrationEmailSecondStepBtnEnter);
        continueRegistrationButton = (Button) findViewById(R.id
                .registrationEmailSecondStepBtnContinueRegistration);
        // - коннектим обработчики событий на email шаге
        emailNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The address is trimmed before the empty check, so input made only of spaces is
                // refused with the "enter email" toast.
                String email = StringUtils.trimText(emailInputEdit.getEditableText().toString());
                if (email == null || email.length() == 0) {
                    Toast.makeText(RegisterUserActivity.this, "Необходимо ввести email",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The same key string is passed to getEmailCheckUrl and used for the token hash; a
                // null URL stops the flow with a toast.
                String checkUrl = getEmailCheckUrl(email, "<APP_SECRET>");
                if (checkUrl == null) {
                    Toast.makeText(RegisterUserActivity.this, "Нет ссылки для проверки email",
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // - запускаем задание на проверку email
                new CheckEmailTask(RegisterUserActivity.this, checkUrl).execute();
            }
        });
        // - скрываем набор кнопок на втором шаге
        showEmailExists(false, "");
        // - набор кнопок на втором шаге
        emailEnterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                storeEmailAndExit();
            }
        });
        continueRegistrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the typed address and returns to the input step; the full form stays
                // hidden until a new address passes the check.
                if (emailInputEdit != null)
                    emailInputEdit.setText("");
                // - скрываем текущий набор кнопок + возвращаемся на первый шаг
                showEmailExists(false, "");
            }
        });
        // - стилистика
        styleButton(emailNextButton);
        styleButton(emailEnterButton);
        styleButton(continueRegistrationButton);
        // - текст
        ViewUtils.applyFont(emailEnterCaption, this);
        ViewUtils.applyDefaultStyle(emailEnterCaption);
        emailEnterCaption.setTextColor(Color.BLACK);
        ViewUtils.applyFont(emailInputEdit, this);
        ViewUtils.applyDefaultStyle(emailInputEdit);
        ViewUtils.applyFont(emailSecondStepText, this);
        ViewUtils.applyDefaultStyle(emailSecondStepText);
        emailSecondStepText.setTextColor(Color.BLACK);
        // - рисуем остальной layout
        scrollView = (ScrollView) findViewById(R.id.registrationScrollView);
        scrollView.setScrollbarFadingEnabled(false);
        // Initial state: only the email stage is visible; showRegistrationStep swaps the two
        // later.
        emailScrollView.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);

        emailText = (TextView) findViewById(R.id.registrationEmailText);
        passwordTextLabel = (TextView) findViewById(R.id.registrationPasswordText);
        repeatPasswordText = (TextView) findViewById(R.id.registrationRepeatPasswordText);
        lastNameText = (TextView) findViewById(R.id.registrationLastNameText);
        firstNameText = (TextView) findViewById(R.id.registrationFirstNameText);
        patronymicText = (TextView) findViewById(R.id.registrationPatronymicText);
        genderText = (TextView) findViewById(R.id.registrationGenderText);
        countryText = (TextView) findViewById(R.id.registrationCountryText);
        regionText = (TextView) findViewById(R.id.registrationRegionText);
        provinceText = (TextView) findViewById(R.id.registrationProvinceText);
        cityText = (TextView) findViewById(R.id.registrationCityText);
        jobPhoneText = (TextView) findViewById(R.id.registationJobPhoneText);
        phoneText = (TextView) findViewById(R.id.registrationPhoneText);
        birthdayText = (TextView) findViewById(R.id.registrationBirthdayText);

        captionText = (TextView) findViewById(R.id.registrationCaption);
        confidenceCheckBox = (CheckBox) findViewById(R.id.registrationConfidenceCheckBox);

        passwordInfoText = (TextView) findViewById(R.id.registrationPasswordInfoText);
        emailInfoText = (TextView) findViewById(R.id.registrationEmailInfoText);
        phoneCountryCaptionText = (TextView) findViewById(R.id.registrationPhoneCountryCaptionTxt);
        phoneOperatorCaptionText = (TextView) findViewById(R.id.registrationPhoneOperatorCaptionTxt);
        phoneNumberCaptionText = (TextView) findViewById(R.id.registrationPhoneNumberCaptionTxt);
        jobPhoneCountryCaptionText = (TextView) findViewById(R.id.registrationJobPhoneCountryCodeCaptionTxt);
        jobPhoneOperatorCaptionText = (TextView) findViewById(R.id.registrationJobPhoneOperatorCodeCaptionTxt);
        jobPhoneNumberCaptionText = (TextView) findViewById(R.id.registrationJobPhoneNumberCaptionTxt);
        jobPhoneAddNumberCaptionText = (TextView) findViewById(R.id.registrationJobPhoneAddNumberCaptionTxt);
        birthdayInfoText = (TextView) findViewById(R.id.registrationBirthdayInfoText);

        // - стилевое оформление полей ввода
        styleLabel(emailText);
        styleLabel(passwordTextLabel);
        styleLabel(repeatPasswordText);
        styleLabel(lastNameText);
        styleLabel(firstNameText);
        styleLabel(patronymicText);
        styleLabel(genderText);
        styleLabel(countryText);
        styleLabel(regionText);
        styleLabel(provinceText);
        styleLabel(cityText);
        styleLabel(jobPhoneText);
        styleLabel(phoneText);
        styleLabel(birthdayText);

        styleLabel((TextView) findViewById(R.id.registrationJobPhoneCountryCodePlusTxt));
        styleLabel((TextView) findViewById(R.id.registrationJobPhonePlusCaptionTxt));
        styleLabel((TextView) findViewById(R.id.registrationPhoneCodePlusTxt));
        styleLabel((TextView) findViewById(R.id.registrationPhoneCodePlusTxtCaption));

        styleLabel(passwordInfoText, true);
        styleLabel(emailInfoText, true);
        styleLabel(birthdayInfoText, true);
        styleLabel(phoneCountryCaptionText, true);
        styleLabel(phoneOperatorCaptionText, true);
        styleLabel(phoneNumberCaptionText, true);
        styleLabel(jobPhoneCountryCaptionText, true);
        styleLabel(jobPhoneOperatorCaptionText, true);
        styleLabel(jobPhoneNumberCaptionText, true);
        styleLabel(jobPhoneAddNumberCaptionText, true);

        emailVisibleCheckBox = (CheckBox) findViewById(R.id.registrationEmailVisibleCheckBox);
        // Checkbox tags are parameter names as well; collectField sends "on" for a checked box and
        // leaves an unchecked one out.
        emailVisibleCheckBox.setTag("reg[email_ispublic]");
        phoneVisibleCheckBox = (CheckBox) findViewById(R.id.registrationPhoneVisibleCheckBox);
        phoneVisibleCheckBox.setTag("reg[is_mobile_phone_visible]");

        styleCheckBox(emailVisibleCheckBox);
        styleCheckBox(phoneVisibleCheckBox);

        emailLayout = (LinearLayout) findViewById(R.id.registrationEmailLayout);
        passwordLayout = (LinearLayout) findViewById(R.id.registrationPasswordLayout);
        passwordRepeatLayout = (LinearLayout) findViewById(R.id.registrationPasswordRepeatLayout);
        firstNameLayout = (LinearLayout) findViewById(R.id.registrationFirstNameLayout);
        lastNameLayout = (LinearLayout) findViewById(R.id.registrationLastNameLayout);
        patronymicLayout = (LinearLayout) findViewById(R.id.registrationPatronymicLayout);
        genderLayout = (LinearLayout) findViewById(R.id.registrationGenderLayout);
        phoneLayout = (LinearLayout) findViewById(R.id.registrationPhoneLayout);
        jobPhoneLayout = (LinearLayout) findViewById(R.id.registrationJobPhoneLayout);
        birthdayLayout = (LinearLayout) findViewById(R.id.registrationBirthdayLayout);
        countryLayout = (LinearLayout) findViewById(R.id.registrationCountryLayout);
        regionLayout = (LinearLayout) findViewById(R.id.registrationRegionLayout);
        provinceLayout = (LinearLayout) findViewById(R.id.registrationProvinceLayout);
        cityLayout = (LinearLayout) findViewById(R.id.registrationCityLayout);

        String marketLinkColor = "#002880";
        captionText.setLinkTextColor(Color.parseColor(marketLinkColor));
        captionText.setMovementMethod(LinkMovementMethod.getInstance());
        // Html.fromHtml turns the anchor into a clickable span, and LinkMovementMethod, set above,
        // is what lets a tap on it open the link.
        captionText.setText(Html.fromHtml("Регистрируясь, я подтверждаю своё согласие<br>с условиями <a href=\"https://platform.example/agreement\">пользовательского соглашения</a>"));
        styleLabel(captionText, true);
        ViewUtils.applyDefaultStyle(confidenceCheckBox);
        confidenceCheckBox.setLinkTextColor(Color.parseColor(marketLinkColor));
        String privacyURL = "https://developer.example/privacy";
        // The privacy checkbox label also carries a link; its own LinkMovementMethod below makes
        // the link tappable inside the checkbox text.
        confidenceCheckBox.setText(Html.fromHtml(String.format("Регистрируясь, я подтверждаю своё " +
                "согласие<br>с условиями <a href=\"%s\">конфиденциальности</a>", privacyURL)));
        // It starts unchecked, and the registration button refuses to submit until the user checks
        // it.
        confidenceCheckBox.setChecked(false);
        styleLabel(confidenceCheckBox, true);

        confidenceCheckBox.setVisibility(View.VISIBLE);
        confidenceCheckBox.setMovementMethod(LinkMovementMethod.getInstance());

        // These hints only describe the server's rules; the form does not check password length or
        // characters before sending.
        passwordInfoText.setText("Пароль может содержать только латинские буквы, цифры, знак подчеркивания и дефис,его длина должна быть от 8 до 20 символов.");
        emailInfoText.setText("E-mail одновременно будет являться логином для входа." +
                " После регистрации вам придет проверочное письмо,необходимо будет пройти по" +
                " ссылке в этом письме.");
        birthdayInfoText.setText("Дата рождения будет всегда скрыта от всех и будет использоваться для дополнительной проверки ответственных операций.");

        emailEdit = (EditText) findViewById(R.id.registrationEmailValue);
        // Each tag is the exact POST parameter name; collectFormValues finds inputs by tag, so a
        // field without a tag is never sent.
        emailEdit.setTag("reg[email]");
        passwordEdit = (EditText) findViewById(R.id.registrationPasswordlValue);
        passwordEdit.setTag("reg[password]");
        repeatPasswordEdit = (EditText) findViewById(R.id.registrationRepeatPasswordValue);
        repeatPasswordEdit.setTag("reg[password2]");
        firstNameEdit = (EditText) findViewById(R.id.registrationFirstNameValue);
        firstNameEdit.setTag("reg[name]");
        lastNameEdit = (EditText) findViewById(R.id.registrationLastNameValue);
        lastNameEdit.setTag("reg[familia]");
        patronymicEdit = (EditText) findViewById(R.id.registrationPatronymicValue);
        patronymicEdit.setTag("reg[otchestvo]");
        phoneCountryCodeEdit = (EditText) findViewById(R.id.registrationPhoneCountryCodeValue);
        phoneCountryCodeEdit.setTag("reg[mobile_phone_country]");
        phoneOperatorCodeEdit = (EditText) findViewById(R.id.registrationPhoneOperatorCodeValue);
        phoneOperatorCodeEdit.setTag("reg[mobile_phone_sity]");
        phoneNumberEdit = (EditText) findViewById(R.id.registrationPhoneNumberValue);
        phoneNumberEdit.setTag("reg[mobile_phone_phone]");
        birthdayEdit = (EditText) findViewById(R.id.registrationBirthdayValue);
        // The birthday field uses a marker tag instead of a parameter name; collectField
        // recognises it and splits the date into reg[birth_day], reg[birth_month] and
        // reg[birth_year].
        birthdayEdit.setTag("BIRTHDAY_VALUE");
        jobPhoneCountryCodeEdit = (EditText) findViewById(R.id.registrationJobPhoneCountryCodeValue);
        jobPhoneCountryCodeEdit.setTag("reg[work_phone_country]");
        jobPhoneOperatorCodeEdit = (EditText) findViewById(R.id.registrationJobPhoneOperatorCodeValue);
        jobPhoneOperatorCodeEdit.setTag("reg[work_phone_sity]");
        jobPhoneNumberEdit = (EditText) findViewById(R.id.registrationJobPhoneNumberValue);
        jobPhoneNumberEdit.setTag("reg[work_phone_phone]");
        jobPhoneAddNumberEdit = (EditText) findViewById(R.id.registrationJobPhoneAddNumberValue);
        jobPhoneAddNumberEdit.setTag("reg[work_phone_additional]");

        styleEditText(emailEdit);
        styleEditText(passwordEdit);
        styleEditText(repeatPasswordEdit);
        styleEditText(firstNameEdit);
        styleEditText(lastNameEdit);
        styleEditText(patronymicEdit);
        styleEditText(phoneCountryCodeEdit);
        styleEditText(phoneOperatorCodeEdit);
        styleEditText(phoneNumberEdit);
        styleEditText(jobPhoneCountryCodeEdit);
        styleEditText(jobPhoneOperatorCodeEdit);
        styleEditText(jobPhoneNumberEdit);
        styleEditText(jobPhoneAddNumberEdit);
        styleEditText(birthdayEdit);

        // - коннектим сообщения об ошибках
        registerErrorView("email", (TextView) findViewById(R.id.registrationWrongEmailText));
        // Keys are the server's field names without the reg[…] wrapper. Several phone and birthday
        // keys share one TextView, so their messages append to one row, and the order of these
        // calls decides which error is "first" when scrolling.
        registerErrorView("password", (TextView) findViewById(R.id.registrationWrongPasswordText));
        registerErrorView("password2", (TextView) findViewById(R.id.registrationWrongPasswordRepeatText));
        registerErrorView("name", (TextView) findViewById(R.id.registrationWrongFirstNameText));
        registerErrorView("familia", (TextView) findViewById(R.id.registrationWrongLastNameText));
        registerErrorView("otchestvo", (TextView) findViewById(R.id.registrationWrongPatronymicText));
        registerErrorView("mobile_phone_country", (TextView) findViewById(R.id.registrationWrongPhoneText));
        registerErrorView("mobile_phone_sity", (TextView) findViewById(R.id.registrationWrongPhoneText));
        registerErrorView("mobile_phone_phone", (TextView) findViewById(R.id.registrationWrongPhoneText));
        registerErrorView("mobile_phone", (TextView) findViewById(R.id.registrationWrongPhoneText));
        registerErrorView("birthday", (TextView) findViewById(R.id.registrationWrongBirthdayText));
        registerErrorView("birth_day", (TextView) findViewById(R.id.registrationWrongBirthdayText));
        registerErrorView("birth_month", (TextView) findViewById(R.id.registrationWrongBirthdayText));
        registerErrorView("birth_year", (TextView) findViewById(R.id.registrationWrongBirthdayText));
        registerErrorView("work_phone_country", (TextView) findViewById(R.id.registrationWrongJobPhoneText));
        registerErrorView("work_phone_sity", (TextView) findViewById(R.id.registrationWrongJobPhoneText));
        registerErrorView("work_phone_phone", (TextView) findViewById(R.id.registrationWrongJobPhoneText));
        registerErrorView("work_phone_additional", (TextView) findViewById(R.id.registrationWrongJobPhoneText));
        registerErrorView("sex", (TextView) findViewById(R.id.registrationWrongGenderText));
        registerErrorView("country", (TextView) findViewById(R.id.registrationWrongCountryText));
        registerErrorView("region", (TextView) findViewById(R.id.registrationWrongRegionText));
        registerErrorView("region_part", (TextView) findViewById(R.id.registrationWrongProvinceText));
        registerErrorView("sity", (TextView) findViewById(R.id.registrationWrongCityText));

        // - делаем поля для ввода номеров фиксированной длины, в зависимости от количества
        // символов
        alignFieldWithCaption(jobPhoneCountryCodeEdit, jobPhoneCountryCaptionText, 4, false);
        alignFieldWithCaption(jobPhoneOperatorCodeEdit, jobPhoneOperatorCaptionText, 4, false);
        alignFieldWithCaption(jobPhoneNumberEdit, jobPhoneNumberCaptionText, 10, false);
        // The last field in each row passes true and gets no right margin; the others get 5dp of
        // space and a caption widened to match.
        alignFieldWithCaption(jobPhoneAddNumberEdit, jobPhoneAddNumberCaptionText, 4, true);

        alignFieldWithCaption(phoneCountryCodeEdit, phoneCountryCaptionText, 4, false);
        alignFieldWithCaption(phoneOperatorCodeEdit, phoneOperatorCaptionText, 4, false);
        alignFieldWithCaption(phoneNumberEdit, phoneNumberCaptionText, 10, true);

        // The order here does not matter; every entry gets the same width in updateColumnWidths.
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationEmailLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationEmailInfoLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationPasswordLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationPasswordInfoLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationRepeatPasswordLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationFirstNameLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationLastNameLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationPatronymicLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationGenderLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationCountryLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationRegionLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationProvinceLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationCityLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationJobPhoneLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationPhoneLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationEmailPhoneVisibleLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationBirthdayLeftLayout));
        leftLayouts.add((LinearLayout) findViewById(R.id.registrationBirthdayInfoLeftLayout));

        Button registrationLink = (Button) findViewById(R.id.registrationBtn);
        String buttonTextColor = "FFFFFF";
        String buttonShadowColor = "00B955";
        registrationLink.setAllCaps(false);
        String buttonRegistrationTextColor = "#" + buttonTextColor;
        registrationLink.setTextColor(Color.parseColor(buttonRegistrationTextColor));
        // Same styling as styleButton: the background is cloned and mutated before tinting so the
        // shared drawable keeps its original color.
        Drawable drawable = ResourceUtils.getDrawable(this, R.drawable.dialog_btn_rounded);
        if (drawable != null) {
            BackgroundUtils.setBackground(registrationLink, drawable);
            ViewUtils.applyTextScale(registrationLink, textScale);
            Drawable buttonBackgroundDrawable =
                    registrationLink.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable) buttonBackgroundDrawable).setColor(
                    Color.parseColor("#" + buttonShadowColor));
            BackgroundUtils.setBackground(registrationLink, buttonBackgroundDrawable);
        }
        int padX = ViewUtils.dpToPx(20f, this);
        registrationLink.setPadding(padX, 0, padX, 0);

        registrationLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Submission is refused while the visible privacy checkbox is unchecked; a hidden
                // or missing box counts as accepted.
                if (isConfidenceNotChecked()) {
                    Toast.makeText(RegisterUserActivity.this, "Необходимо принять условия конфиденциальности!",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // An empty URL, as returned when the register template is empty, ends the click
                // without any message.
                String url = getRegisterUrl();
                if (url == null || url.length() == 0)
                    return;
                // Values are read at click time from the views' current state; no local validation
                // runs before the request.
                HashMap<String, String> params = collectFormValues();
                // - запускаем задание на регистрацию
                new RegisterTask(RegisterUserActivity.this, url, params).execute();
            }
        });
        // Position 0 is the "not selected" entry; collectField sends it as an empty reg[sex], and
        // the two other labels become M and F.
        genderItems.clear();
        genderItems.add("Не выбрано");
        genderItems.add("Мужской");
        genderItems.add("Женский");
        // The adapter overrides set a white background, the app font and the text scale on every
        // row; dropdown rows also get 5dp of top and bottom padding.
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, genderItems) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                if (view == null)
                    return convertView;

                TextView text = (TextView) view;
                view.setBackgroundColor(Color.WHITE);

                int height = ViewUtils.dpToPx(5f, RegisterUserActivity.this);
                ViewUtils.applyFont(text, RegisterUserActivity.this);
                text.setPadding(0, height, text.getPaddingRight(), height);
                ViewUtils.applyTextScale(text, textScale);

                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View resultView = super.getView(position, convertView, parent);
                if (resultView == null)
                    return convertView;

                TextView resultText = (TextView) resultView;
                resultView.setBackgroundColor(Color.WHITE);

                ViewUtils.applyFont(resultText, RegisterUserActivity.this);
                ViewUtils.applyTextScale(resultText, textScale);

                return resultText;
            }
        };
        // The tag must contain "[sex]", because collectField chooses the spinner's meaning by
        // searching the tag text.
        genderSpinner = (Spinner) findViewById(R.id.registrationGenderSpinner);
        genderSpinner.setTag("reg[sex]");
        genderSpinner.setAdapter(genderAdapter);
        // - выбор позиции делаем после назначения адаптера
        genderSpinner.setSelection(0);

        // -- отлавливание выбора по клику genderSpinner
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The country list is filled before the adapter is created, and the returned position is
        // applied after the listener is attached.
        int selectedCountryItem = loadCountries();

        // Region, province and city rows start hidden and the phone codes empty, until a country's
        // regions load.
        hideRegionLayout();

        // Dropdown rows of the geographic spinners drop ellipsizing and single-line mode so long
        // names wrap onto several lines; the closed spinner only drops the ellipsis.
        countryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                countryNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                if (view == null)
                    return convertView;


                TextView text = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                text.setEllipsize(null);
                text.setSingleLine(false);

                int height = ViewUtils.dpToPx(5f, RegisterUserActivity.this);
                ViewUtils.applyFont(text, RegisterUserActivity.this);
                text.setPadding(0, height, text.getPaddingRight(), height);
                ViewUtils.applyTextScale(text, textScale);

                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View resultView = super.getView(position, convertView, parent);
                if (resultView == null)
                    return convertView;

                TextView resultText = (TextView) resultView;
                resultView.setBackgroundColor(Color.WHITE);
                resultText.setEllipsize(null);

                ViewUtils.applyFont(resultText, RegisterUserActivity.this);
                ViewUtils.applyTextScale(resultText, textScale);

                return resultText;
            }

            // Every row is selectable, including the id-0 "choose" entries; the selection handlers
            // treat those as "nothing chosen".
            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };

        countrySpinner = (Spinner) findViewById(R.id.registrationCountrySpinner);
        countrySpinner.setTag("reg[country]");
        countrySpinner.setAdapter(countryAdapter);

        // Each country choice restarts the cascade: lower levels are hidden, the phone code is set
        // and regions are requested.
        countrySpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view,
                                               int index, long l) {
                        if (index >= 0)
                            onCountrySelected(index);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });

        // The listener is attached before the initial selection is set, so the preselected country
        // also loads its regions.
        countrySpinner.setSelection(selectedCountryItem);

        regionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                regionNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                if (view == null)
                    return convertView;


                TextView text = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                text.setEllipsize(null);
                text.setSingleLine(false);

                int height = ViewUtils.dpToPx(5f, RegisterUserActivity.this);
                ViewUtils.applyFont(text, RegisterUserActivity.this);
                text.setPadding(0, height, text.getPaddingRight(), height);
                ViewUtils.applyTextScale(text, textScale);

                return view;

            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View resultView = super.getView(position, convertView, parent);
                if (resultView == null)
                    return convertView;

                TextView resultText = (TextView) resultView;
                resultView.setBackgroundColor(Color.WHITE);
                resultText.setEllipsize(null);

                ViewUtils.applyFont(resultText, RegisterUserActivity.this);
                ViewUtils.applyTextScale(resultText, textScale);

                return resultText;
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };

        // Choosing a region requests provinces or, for countries other than id 2, cities directly.
        regionSpinner = (Spinner) findViewById(R.id.registrationRegionSpinner);
        regionSpinner.setTag("reg[region]");
        regionSpinner.setAdapter(regionAdapter);

        regionSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view,
                                               int index, long l) {
                        if (index >= 0)
                            onRegionSelected(index);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });

        provinceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                provinceNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                if (view == null)
                    return convertView;


                TextView text = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                text.setEllipsize(null);
                text.setSingleLine(false);

                int height = ViewUtils.dpToPx(5f, RegisterUserActivity.this);
                ViewUtils.applyFont(text, RegisterUserActivity.this);
                text.setPadding(0, height, text.getPaddingRight(), height);
                ViewUtils.applyTextScale(text, textScale);

                return view;

            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View resultView = super.getView(position, convertView, parent);
                if (resultView == null)
                    return convertView;

                TextView resultText = (TextView) resultView;
                resultView.setBackgroundColor(Color.WHITE);
                resultText.setEllipsize(null);

                ViewUtils.applyFont(resultText, RegisterUserActivity.this);
                ViewUtils.applyTextScale(resultText, textScale);

                return resultText;
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };

        // Choosing a province requests the cities of the chosen region and province.
        provinceSpinner = (Spinner) findViewById(R.id.registrationProvinceSpinner);
        provinceSpinner.setTag("reg[region_part]");
        provinceSpinner.setAdapter(provinceAdapter);

        provinceSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view,
                                               int index, long l) {
                        if (index >= 0)
                            onProvinceSelected(index);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });


        cityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                cityNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                if (view == null)
                    return convertView;


                TextView text = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                text.setEllipsize(null);
                text.setSingleLine(false);

                int height = ViewUtils.dpToPx(5f, RegisterUserActivity.this);
                ViewUtils.applyFont(text, RegisterUserActivity.this);
                text.setPadding(0, height, text.getPaddingRight(), height);
                ViewUtils.applyTextScale(text, textScale);

                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View resultView = super.getView(position, convertView, parent);
                if (resultView == null)
                    return convertView;

                TextView resultText = (TextView) resultView;
                resultView.setBackgroundColor(Color.WHITE);
                resultText.setEllipsize(null);

                ViewUtils.applyFont(resultText, RegisterUserActivity.this);
                ViewUtils.applyTextScale(resultText, textScale);

                return resultText;
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };

        // The city is the last level, so this spinner has no selection listener; its value is read
        // only when the form is collected.
        citySpinner = (Spinner) findViewById(R.id.registrationCitySpinner);
        citySpinner.setTag("reg[sity]");
        citySpinner.setAdapter(cityAdapter);

        // Empties every registered error row and hides it before the form is first shown.
        clearErrors();

        updateColumnWidths();

        setupActionBar();
    }

    /**
     * The Up button closes the screen without a result; every menu item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }

    /**
     * The overlay is dismissed whenever the activity leaves the foreground, so a popup window does
     * not outlive its visible window; onStop repeats this as well.
     */
    @Override
    public void onPause() {
        showLoadingPopup(false);
        super.onPause();
    }

    @Override
    public void onStop() {
        showLoadingPopup(false);
        super.onStop();
    }

    /**
     * Sets a flat bar with an Up arrow and the fixed title; nothing happens when the theme has no
     * support action bar.
     */
    public void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null)
            return;

        actionBar.setElevation(0.0f);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle("Регистрация");
    }

    /**
     * Applies the app font and the current text scale; a null box is ignored.
     */
    public void styleCheckBox(CheckBox box) {
        if (box == null)
            return;
        ViewUtils.applyFont(box, this);
        ViewUtils.applyTextScale(box, textScale);
    }

    /**
     * Gives inputs the rounded edit background with 5dp of left padding and none on the other
     * sides, after font and scale are applied.
     */
    public void styleEditText(EditText edit) {
        if (edit == null)
            return;

        ViewUtils.applyFont(edit, this);
        ViewUtils.applyTextScale(edit, textScale);
        edit.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
        edit.setPadding(ViewUtils.dpToPx(5f, this), 0, 0, 0);
    }

    public void styleLabel(TextView textView) {
        styleLabel(textView, false);
    }

    /**
     * Hint and caption text uses 70% of the text scale; for example a scale of 1.0 gives 0.7 when
     * smallerText is true.
     */
    public void styleLabel(TextView textView, boolean smallerText) {
        if (textView == null)
            return;

        ViewUtils.applyFont(textView, this);
        ViewUtils.applyTextScale(textView, smallerText? textScale * 0.7f : textScale);
    }

    /**
     * Sizes a number field to fit countChars digits at its own text size and gives the caption
     * below it the same width, so captions line up with their fields. Example: if "9999" measures
     * 80 px and 5dp is 10 px, a field with addSpace false is 80 px wide with a 10 px margin, and
     * its caption is 90 px wide.
     */
    public void alignFieldWithCaption(EditText edit, TextView caption, int countChars, boolean addSpace) {
        if (edit == null || caption == null)
            return;
        if (countChars < 0)
            return;
        TextPaint paint = new TextPaint();
        // The width is measured with a plain TextPaint at the edit's text size, so it follows text
        // scaling but not the edit's own padding or typeface.
        paint.setTextSize(edit.getTextSize());
        StringBuilder strSample = new StringBuilder();
        for (int i = 0; i < countChars; i++)
            strSample.append("9");

        float textLen = paint.measureText(strSample.toString(), 0, strSample.length());
        int width = (int) textLen;

        LinearLayout.LayoutParams editLayout = new LinearLayout.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int space = ViewUtils.dpToPx(5f, this);
        // With addSpace false the right margin is added to both the field and the caption width,
        // so the caption also covers the gap before the next field.
        if (!addSpace) {
            editLayout.rightMargin = space;
            width += space;
        }
        edit.setLayoutParams(editLayout);

        LinearLayout.LayoutParams captionLayout = new LinearLayout.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        caption.setLayoutParams(captionLayout);

    }

    /**
     * Records a view as the display for one server error key and styles it as centered red text.
     * An empty tag or null view is ignored; registering the same tag twice adds a second list
     * entry but keeps only the last view in the map.
     */
    public void registerErrorView(String tag, View view) {
        if (tag == null || tag.length() == 0)
            return;

        if (view == null)
            return;

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            styleLabel(textView);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.parseColor("#ff0000"));
        }

        // Position in errorTags is the priority used by showErrors: the lowest index among the
        // reported errors is the one scrolled to.
        errorTags.add(tag);

        errorViews.put(tag, view);
    }

    /**
     * Shows an error in a TextView and its row: a non-empty message is appended after any text
     * already there, separated by "\r\n", so errors for phone_country and phone_phone sharing one
     * view show as two lines. A null or empty message clears the text and hides the row.
     */
    public void setErrorText(View view, String errorText) {
        if (view == null)
            return;
        if (!(view instanceof TextView))
            return;
        TextView textView = (TextView) view;

        ViewParent parent = view.getParent();
        String text = null;
        boolean showText = false;
        if (errorText != null && errorText.length() != 0) {
            text = textView.getText().toString();
            if (text.length() > 0)
                text = text + "\r\n" + errorText;
            else
                text = errorText;
            showText = true;
        } else {
            text = "";
            showText = false;
        }
        textView.setText(text);
        // Visibility is switched on the parent row rather than the text itself; clearErrors hides
        // the same parents.
        if (parent instanceof LinearLayout) {
            LinearLayout parentLayout = (LinearLayout) parent;
            parentLayout.setVisibility(showText ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The four getters read the id of the current selection at their level, or -1 when that level
     * is hidden or has nothing selected.
     */
    public int getCityId() {
        return getSpinnerId(cityLayout, citySpinner, cityNames, cityIds);
    }

    public int getProvinceId() {
        return getSpinnerId(provinceLayout, provinceSpinner, provinceNames, provinceIds);
    }

    public int getRegionId() {
        return getSpinnerId(regionLayout, regionSpinner, regionNames, regionIds);
    }

    public int getCountryId() {
        return getSpinnerId(countryLayout, countrySpinner, countryNames, countryIds);
    }

    /**
     * Turns the selected label into its id through the map. It returns -1 when the row is hidden,
     * the spinner is missing, either list is empty, nothing is selected or the label is not in the
     * map; -1 makes collectField leave that parameter out.
     */
    public int getSpinnerId(LinearLayout layout, Spinner spinner, ArrayList<String> names,
                            HashMap<String, Integer> ids) {
        int itemId = -1;
        // A hidden row means the level does not apply, so a region row hidden after a country
        // without regions yields -1 even if old names are still in the adapter.
        if (layout == null || layout.getVisibility() == View.GONE)
            return itemId;

        if (spinner == null)
            return itemId;

        if (names.size() == 0 || ids.size() == 0)
            return itemId;

        Object item = spinner.getSelectedItem();
        if (item == null)
            return itemId;

        String itemText = item.toString();
        // The lookup goes by text, so the map and the adapter list must be refilled together, as
        // the load callbacks do.
        Integer itemIdObject = ids.get(itemText);
        if (itemIdObject != null)
            itemId = (int) itemIdObject;

        return itemId;
    }

    /**
     * Adds one country to the three parallel collections; callers must clear them first to avoid
     * duplicates.
     */
    public void addCountry(String country, int countryId, String code) {
        countryNames.add(country);
        countryIds.put(country, countryId);
        countryCodes.put(country, code);
    }

    /**
     * Fills the country collections from a fixed list of option tags and returns the position of
     * the option carrying the selected attribute, or 0 when none does. The first option has an
     * empty value, which parseIntOr turns into -1, so selecting it only hides the lower levels.
     */
    public int loadCountries() {
        // - список стран с телефонными кодами задан в коде
        countryIds.clear();
        countryNames.clear();
        countryCodes.clear();
        QueryParams parser = new QueryParams("    \t\t\t<option value=\"\">Выберите страну</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+7\" selected=\"\" value=\"2\">Россия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+380\" value=\"1\">Украина</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+375\" value=\"23\">Беларусь</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+7\" value=\"3\">Казахстан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+61\" value=\"5\">Австралия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+43\" value=\"6\">Австрия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+994\" value=\"7\">Азербайджан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+355\" value=\"8\">Албания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+213\" value=\"9\">Алжир</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"10\">Американское Самоа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1264\" value=\"11\">Ангилья</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+244\" value=\"12\">Ангола</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+376\" value=\"13\">Андорра</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1268\" value=\"14\">Антигуа и Барбуда</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+54\" value=\"15\">Аргентина</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+374\" value=\"16\">Армения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+297\" value=\"17\">Аруба</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+93\" value=\"18\">Афганистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1242\" value=\"19\">Багамы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+880\" value=\"20\">Бангладеш</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1246\" value=\"21\">Барбадос</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+973\" value=\"22\">Бахрейн</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+501\" value=\"24\">Белиз</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+32\" value=\"25\">Бельгия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+229\" value=\"26\">Бенин</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1441\" value=\"27\">Бермудские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+359\" value=\"28\">Болгария</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+591\" value=\"29\">Боливия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+387\" value=\"30\">Босния и Герцеговина</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+267\" value=\"31\">Ботсвана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+55\" value=\"32\">Бразилия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1284\" value=\"40\">Британские Виргинские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+673\" value=\"33\">Бруней-Даруссалам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+226\" value=\"34\">Буркина-Фасо</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+257\" value=\"35\">Бурунди</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+975\" value=\"36\">Бутан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+678\" value=\"37\">Вануату</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"146\">Ватикан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+44\" value=\"174\">Великобритания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+36\" value=\"38\">Венгрия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+58\" value=\"39\">Венесуэла</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1340\" value=\"41\">Виргинские острова США</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+84\" value=\"42\">Вьетнам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+241\" value=\"43\">Габон</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+509\" value=\"44\">Гаити</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+592\" value=\"45\">Гайана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+220\" value=\"46\">Гамбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+233\" value=\"47\">Гана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+590\" value=\"48\">Гваделупа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+502\" value=\"49\">Гватемала</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+224\" value=\"50\">Гвинея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+245\" value=\"51\">Гвинея-Бисау</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+49\" value=\"52\">Германия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+350\" value=\"53\">Гибралтар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+504\" value=\"54\">Гондурас</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+852\" value=\"55\">Гонконг</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1473\" value=\"56\">Гренада</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+299\" value=\"57\">Гренландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+30\" value=\"58\">Греция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+995\" value=\"59\">Грузия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1671\" value=\"60\">Гуам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+45\" value=\"61\">Дания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+243\" value=\"91\">Демократическая Республика Конго</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+253\" value=\"62\">Джибути</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1767\" value=\"63\">Доминика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1829\" value=\"64\">Доминиканская Республика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+20\" value=\"65\">Египет</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+260\" value=\"66\">Замбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+263\" value=\"67\">Зимбабве</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"900\" value=\"224\">Зурумбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+972\" value=\"68\">Израиль</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+91\" value=\"69\">Индия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+62\" value=\"70\">Индонезия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+962\" value=\"71\">Иордания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+964\" value=\"72\">Ирак</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+98\" value=\"73\">Иран</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+353\" value=\"74\">Ирландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+354\" value=\"75\">Исландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+34\" value=\"76\">Испания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"77\">Италия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+967\" value=\"78\">Йемен</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1345\" value=\"140\">Каймановы острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+855\" value=\"79\">Камбоджа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+237\" value=\"80\">Камерун</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"81\">Канада</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+974\" value=\"82\">Катар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+254\" value=\"83\">Кения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+357\" value=\"84\">Кипр</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+996\" value=\"85\">Киргизия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+686\" value=\"86\">Кирибати</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+86\" value=\"87\">Китай (КНР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+57\" value=\"88\">Колумбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+269\" value=\"89\">Коморы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+242\" value=\"90\">Конго</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"92\">Косово</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+506\" value=\"93\">Коста-Рика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+225\" value=\"94\">Кот д’Ивуар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+53\" value=\"95\">Куба</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+965\" value=\"96\">Кувейт</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+856\" value=\"97\">Лаос</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+371\" value=\"98\">Латвия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+266\" value=\"99\">Лесото</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+231\" value=\"102\">Либерия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+961\" value=\"100\">Ливан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+218\" value=\"101\">Ливия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+370\" value=\"104\">Литва</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+423\" value=\"103\">Лихтенштейн</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+352\" value=\"105\">Люксембург</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+230\" value=\"106\">Маврикий</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+222\" value=\"107\">Мавритания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+261\" value=\"108\">Мадагаскар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+853\" value=\"109\">Макао</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+265\" value=\"110\">Малави</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+60\" value=\"111\">Малайзия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+223\" value=\"112\">Мали</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+960\" value=\"113\">Мальдивы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+356\" value=\"114\">Мальта</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+212\" value=\"115\">Марокко</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+596\" value=\"116\">Мартиника</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+692\" value=\"117\">Маршалловы острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+52\" value=\"118\">Мексика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+691\" value=\"119\">Микронезия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+258\" value=\"120\">Мозамбик</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+373\" value=\"121\">Молдова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+377\" value=\"122\">Монако</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+976\" value=\"123\">Монголия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1664\" value=\"124\">Монтсеррат</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+95\" value=\"125\">Мьянма</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+264\" value=\"126\">Намибия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+674\" value=\"127\">Науру</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+977\" value=\"128\">Непал</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+227\" value=\"129\">Нигер</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+234\" value=\"130\">Нигерия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+31\" value=\"131\">Нидерланды</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+505\" value=\"132\">Никарагуа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+683\" value=\"133\">Ниуэ</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+64\" value=\"134\">Новая Зеландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+687\" value=\"135\">Новая Каледония</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+47\" value=\"136\">Норвегия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+971\" value=\"137\">Объединенные Арабские Эмираты (ОАЭ)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+968\" value=\"138\">Оман</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+672\" value=\"139\">Остров Норфолк</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+682\" value=\"141\">Острова Кука</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1649\" value=\"142\">Острова Тёркс и Кайкос</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+92\" value=\"143\">Пакистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+680\" value=\"144\">Палау</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+507\" value=\"145\">Панама</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+675\" value=\"147\">Папуа-Новая Гвинея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+595\" value=\"148\">Парагвай</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+51\" value=\"149\">Перу</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+48\" value=\"150\">Польша</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+351\" value=\"151\">Португалия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1787\" value=\"152\">Пуэрто-Рико</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+389\" value=\"153\">Республика Македония</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+262\" value=\"154\">Реюньон</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+250\" value=\"155\">Руанда</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+40\" value=\"156\">Румыния</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"157\">Самоа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+378\" value=\"158\">Сан-Марино</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+239\" value=\"159\">Сан-Томе и Принсипи</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+966\" value=\"160\">Саудовская Аравия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+268\" value=\"161\">Свазиленд</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+850\" value=\"162\">Северная Корея (КНДР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1670\" value=\"163\">Северные Марианские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+248\" value=\"169\">Сейшелы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+221\" value=\"164\">Сенегал</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1784\" value=\"165\">Сент-Винсент и Гренадины</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1869\" value=\"167\">Сент-Китс и Невис</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1758\" value=\"166\">Сент-Люсия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"168\">Сербия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+65\" value=\"170\">Сингапур</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+963\" value=\"171\">Сирия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+421\" value=\"172\">Словакия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+386\" value=\"173\">Словения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+677\" value=\"175\">Соломоновы острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+252\" value=\"176\">Сомали</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+249\" value=\"177\">Судан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+597\" value=\"178\">Суринам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"4\">США</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+232\" value=\"179\">Сьерра-Леоне</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+992\" value=\"180\">Таджикистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+66\" value=\"181\">Таиланд</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+886\" value=\"183\">Тайвань (Китай)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+255\" value=\"182\">Танзания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+670\" value=\"184\">Тимор-Лесте</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+228\" value=\"185\">Того</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+690\" value=\"186\">Токелау</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+676\" value=\"187\">Тонга</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1868\" value=\"188\">Тринидад и Тобаго</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+688\" value=\"189\">Тувалу</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+216\" value=\"190\">Тунис</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+993\" value=\"191\">Туркмения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+90\" value=\"192\">Турция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+256\" value=\"193\">Уганда</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+998\" value=\"194\">Узбекистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+598\" value=\"195\">Уругвай</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+298\" value=\"196\">Фарерские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+679\" value=\"197\">Фиджи</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+63\" value=\"198\">Филиппины</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+358\" value=\"199\">Финляндия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+500\" value=\"200\">Фолклендские (Мальвинские) острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+33\" value=\"201\">Франция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+594\" value=\"202\">Французская Гвиана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+689\" value=\"203\">Французская Полинезия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+385\" value=\"204\">Хорватия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+236\" value=\"205\">Центральноафриканская Республика (ЦАР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+235\" value=\"206\">Чад</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+382\" value=\"207\">Черногория</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+420\" value=\"208\">Чешская Республика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+56\" value=\"209\">Чили</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+41\" value=\"210\">Швейцария</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+46\" value=\"211\">Швеция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+94\" value=\"212\">Шри-Ланка</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+593\" value=\"213\">Эквадор</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+240\" value=\"214\">Экваториальная Гвинея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+503\" value=\"215\">Эль-Сальвадор</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+291\" value=\"216\">Эритрея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+372\" value=\"217\">Эстония</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+251\" value=\"218\">Эфиопия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+27\" value=\"219\">Южная Африка (ЮАР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+82\" value=\"220\">Южная Корея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1876\" value=\"221\">Ямайка</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+81\" value=\"222\">Япония</option>");
        // Every option is added, so index is also its position in countryNames and in the spinner.
        int index = 0;
        int selIndex = 0;
        while (parser.hasNext()) {
            String code = parser.getValue("data-code", "");
            String countryIdStr = parser.getValue("value", "");
            // A later option with selected would override an earlier one; the returned position is
            // that of the last marked option.
            boolean selected = (parser.getValue("selected", null) != null);
            String country = parser.getLabel();
            if (selected)
                selIndex = index;
            // A value that is not a number is stored as -1, which onCountrySelected treats as "no
            // country".
            addCountry(country, StringUtils.parseIntOr(countryIdStr, -1), code);
            index++;
        }

        return selIndex;
    }

    /**
     * Writes the same code into both the mobile and the work phone country-code fields, replacing
     * whatever the user typed; null is written as an empty string.
     */
    public void setPhoneCode(String phoneCode) {
        phoneCode = StringUtils.orDefault(phoneCode, "");

        if (phoneCountryCodeEdit != null) {
            phoneCountryCodeEdit.setText(phoneCode);
        }

        if (jobPhoneCountryCodeEdit != null)
            jobPhoneCountryCodeEdit.setText(phoneCode);
    }

    /**
     * Hides the region row and, through hideProvinceLayout, the province and city rows, then
     * empties both phone code fields. The region lists are left as they are until the next load
     * replaces them.
     */
    public void hideRegionLayout() {
        if (regionLayout != null)
            regionLayout.setVisibility(View.GONE);

        hideProvinceLayout();

        setPhoneCode("");
    }

    /**
     * Hides the keyboard for the given view, or for whichever view has focus when null is passed;
     * nothing happens when there is no focused view.
     */
    public void hideSoftKeyboard(View newFocus) {
        View currenView = newFocus != null ? newFocus : getCurrentFocus();
        if (currenView != null)
            BaseActivity.hideKeyboard(this, currenView);
    }

    /**
     * Starts the next level after a region choice. It hides provinces and cities, stops on an
     * empty label or a non-positive id, and otherwise requests the subregion list for the region.
     * When the country id is 2 the result fills provinces, and for any other country it fills
     * cities directly.
     */
    public void onRegionSelected(int regionIndex) {
        try {
            hideProvinceLayout();

            String itemText = regionNames.get(regionIndex);
            if (itemText == null || itemText.length() == 0)
                return;

            int countryId = getCountryId();
            Integer itemId = regionIds.get(itemText);
            // The "choose" entry has id 0, so picking it only clears the levels below.
            if (itemId == null || itemId <= 0)
                return;

            // The flag is computed once from the country selected now and captured for the
            // callback, so the result is routed by the country that was chosen when the request
            // started.
            boolean isRussia = (countryId == 2);
            String url = ServerUrls.getSubregionListUrl(isRussia);
            // The template from ServerUrls carries the placeholder text __REGION_ID__, replaced
            // here with the numeric id.
            url = url.replace("__REGION_ID__", String.valueOf(itemId));
            final boolean russia = isRussia;
            new GeoItemsTask(url, new ItemsCallback() {
                @Override
                public void onItemsLoaded(ArrayList<String> items, HashMap<String, Integer> ids, int selectedItem) {
                    if (russia)
                        onProvincesLoaded(items, ids, selectedItem);
                    else onCitiesLoaded(items, ids, selectedItem);
                }
            }).execute();

        } catch (Exception ex) {

        }
    }

    /**
     * Replaces the province lists with a loaded result and shows the row, or hides provinces and
     * cities and clears the lists when the result has no items. A null provinceAdapter leads to
     * the clearing at the end as well.
     */
    public void onProvincesLoaded(ArrayList<String> items, HashMap<String, Integer> ids, int selectedItem) {
        if (items == null || items.size() == 0 || ids == null || ids.size() == 0) {
            hideProvinceLayout();
        } else if (provinceAdapter != null) {
            provinceNames.clear();
            provinceNames.addAll(items);
            provinceIds.clear();
            provinceIds.putAll(ids);

            provinceAdapter.notifyDataSetChanged();
            if (provinceLayout != null)
                provinceLayout.setVisibility(View.VISIBLE);
            if (selectedItem >= 0 && provinceSpinner != null) {
                int oldSelectedItem = provinceSpinner.getSelectedItemPosition();
                provinceSpinner.setSelection(selectedItem);
                // Spinner.setSelection to the position already selected does not call the listener
                // again, so the city request for that province is started by hand here.
                if (oldSelectedItem == selectedItem)
                    onProvinceSelected(selectedItem);
            }

            return;
        }

        // Reached when the result was empty or the adapter missing; the lists are cleared so
        // getSpinnerId returns -1 for this level.
        provinceNames.clear();
        provinceIds.clear();
    }

    /**
     * Requests cities for the chosen province. It runs only for country id 2 and needs a positive
     * region id and a positive province id; both go into the city list URL template.
     */
    public void onProvinceSelected(int provinceIndex) {
        try {
            hideCityLayout();

            // The region id is read through getRegionId, so it is -1 whenever the region row is
            // hidden and the method stops here.
            int regionPartId = getRegionId();
            if (regionPartId <= 0)
                return;

            int countryId = getCountryId();
            if (countryId != 2) //россия
                return;

            String itemText = provinceNames.get(provinceIndex);
            if (itemText == null || itemText.length() == 0)
                return;

            Integer itemId = provinceIds.get(itemText);
            if (itemId == null || itemId <= 0)
                return;

            String url = ServerUrls.getCityListUrl();
            // The region id fills __REGION_ID__ and the province id fills __REGION_PART_ID__ in
            // the city list URL.
            url = url.replace("__REGION_ID__", String.valueOf(regionPartId));
            url = url.replace("__REGION_PART_ID__", String.valueOf(itemId));
            new GeoItemsTask(url, new ItemsCallback() {
                @Override
                public void onItemsLoaded(ArrayList<String> items, HashMap<String, Integer> ids, int selectedItem) {
                    onCitiesLoaded(items, ids, selectedItem);
                }
            }).execute();

        } catch (Exception ex) {

        }
    }

    /**
     * Same refill pattern as provinces, but without the manual re-trigger, since choosing a city
     * starts no further request.
     */
    public void onCitiesLoaded(ArrayList<String> items, HashMap<String, Integer> ids, int selectedItem) {
        if (items == null || items.size() == 0 || ids == null || ids.size() == 0) {
            hideCityLayout();
        } else if (cityAdapter != null) {
            cityNames.clear();
            cityNames.addAll(items);
            cityIds.clear();
            cityIds.putAll(ids);

            cityAdapter.notifyDataSetChanged();
            if (cityLayout != null)
                cityLayout.setVisibility(View.VISIBLE);
            if (selectedItem >= 0 && citySpinner != null)
                citySpinner.setSelection(selectedItem);

            return;
        }

        cityNames.clear();
        cityIds.clear();
    }

    /**
     * Hiding a level always hides every level below it: province hides city, and hideRegionLayout
     * hides both.
     */
    public void hideProvinceLayout() {
        if (provinceLayout != null)
            provinceLayout.setVisibility(View.GONE);

        hideCityLayout();
    }

    public void hideCityLayout() {
        if (cityLayout != null)
            cityLayout.setVisibility(View.GONE);
    }

    /**
     * Starts the cascade for a country: all lower levels are hidden and the phone codes emptied,
     * then a country with a positive id gets its phone code set and its regions requested through
     * the __COUNTRY_ID__ template.
     */
    public void onCountrySelected(int countryIndex) {
        try {
            hideRegionLayout();

            String itemText = countryNames.get(countryIndex);
            if (itemText == null || itemText.length() == 0)
                return;

            Integer itemId = countryIds.get(itemText);
            String phoneCountryCode = countryCodes.get(itemText);
            // The prefix is stored with its plus sign, so "+380" becomes "380" before it is
            // written into the code fields.
            if (phoneCountryCode != null)
                phoneCountryCode = phoneCountryCode.replace("+", "");
            // The id check comes after the code lookup but before setPhoneCode, so the "choose"
            // entry leaves both phone code fields empty.
            if (itemId == null || itemId <= 0)
                return;

            setPhoneCode(phoneCountryCode);

            String url = ServerUrls.getRegionListUrl();
            url = url.replace("__COUNTRY_ID__", String.valueOf(itemId));
            new GeoItemsTask(url, new ItemsCallback() {
                @Override
                public void onItemsLoaded(ArrayList<String> items, HashMap<String, Integer> ids, int selectedItem) {
                    onRegionsLoaded(items, ids, selectedItem);
                }
            }).execute();

        } catch (Exception ex) {

        }
    }

    /**
     * Same pattern as onProvincesLoaded one level up: an empty result hides the region, province
     * and city rows; otherwise the lists are replaced, the row shown and the preselection applied.
     */
    public void onRegionsLoaded(ArrayList<String> items, HashMap<String, Integer> ids, int selectedItem) {
        if (items == null || items.size() == 0 || ids == null || ids.size() == 0) {
            hideRegionLayout();
        } else if (regionAdapter != null) {
            regionNames.clear();
            regionNames.addAll(items);
            regionIds.clear();
            regionIds.putAll(ids);

            regionAdapter.notifyDataSetChanged();
            if (regionLayout != null) regionLayout.setVisibility(View.VISIBLE);
            // As with provinces, re-selecting the same position fires no listener, so
            // onRegionSelected is called directly to load the next level.
            if (selectedItem >= 0 && regionSpinner != null) {
                int oldSelectedItem = regionSpinner.getSelectedItemPosition();
                regionSpinner.setSelection(selectedItem);
                if (oldSelectedItem == selectedItem)
                    onRegionSelected(selectedItem);
            }

            return;
        }

        regionNames.clear();
        regionIds.clear();
    }

    /**
     * Clears old errors, then shows each reported message in the row registered for its key. Keys
     * with no registered view are collected for a toast, which appears only when no known error
     * could be scrolled to. Example: errors for email and an unknown key show the email row and
     * scroll to it, and the unknown message is only logged.
     */
    public void showErrors(HashMap<String, String> errors) {
        // - сбрасываем все текущие ошибки
        clearErrors();
        if (errors == null || errors.size() == 0) {
            return;
        }
        int firstErrorItem = -1;
        int index = -1;
        StringBuilder notFoundErrorBuilder = new StringBuilder();
        int countNotFoundErrors = 0;
        for (Map.Entry<String, String> entry : errors.entrySet()) {
            if (entry == null)
                continue;
            String currentId = entry.getKey();
            String currentError = entry.getValue();

            if (currentId == null || currentError == null)
                continue;
            // - ошибки смотрим соответственно тэгам вью
            index = errorTags.indexOf(currentId);
            // firstErrorItem keeps the smallest registration index among the reported keys, so
            // "first" follows the order of registerErrorView calls, not the reply order.
            if (index >= 0) {
                if (firstErrorItem < 0 || index < firstErrorItem)
                    firstErrorItem = index;
                View errorView = errorViews.get(currentId);
                setErrorText(errorView, currentError);
            } else {
                Logger.info(LOG_TAG, String.format("!!!not found view for tag=\"%s\" caption=\"%s\"",
                        currentId, currentError));
                // Empty messages for unknown keys are logged but neither counted nor added to the
                // toast text.
                if (currentError.length() > 0) {
                    if (notFoundErrorBuilder.length() > 0)
                        notFoundErrorBuilder.append("\r\n");
                    notFoundErrorBuilder.append(currentError);
                    countNotFoundErrors++;
                }
            }
        }

        // scrollToErrorIndex runs first in this condition, so the scroll happens whenever a known
        // error exists, and the toast is shown only when it did not.
        if (!scrollToErrorIndex(firstErrorItem) && notFoundErrorBuilder.length() > 0 &&
                countNotFoundErrors > 0) {
            // One unknown message gives the singular caption "Ошибка", two or more the plural
            // "Ошибки".
            String caption = countNotFoundErrors == 1 ? "Ошибка" : "Ошибки";
            Toast.makeText(this, String.format("%s регистрации - %s", caption,
                    notFoundErrorBuilder.toString()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Scrolls the form so the view's top edge is at the top of the viewport, and optionally shows
     * a toast. The work is posted to the scroll view's queue so it runs after pending layout, when
     * offsets already reflect error rows that were just made visible.
     */
    public void scrollToView(View scrollErrorView, String message) {
        if (scrollView == null || scrollErrorView == null)
            return;

        scrollView.post(new Runnable() {

            @Override
            public void run() {
                if (scrollView == null || scrollErrorView == null)
                    return;
                // The offset is measured inside the scroll content with computeOffsetTop, which is
                // the coordinate scrollTo expects.
                int pos = computeOffsetTop(scrollView, scrollErrorView.getParent(), scrollErrorView, 0);
                scrollView.scrollTo(0, pos);
                if (message != null && message.length() > 0)
                    Toast.makeText(RegisterUserActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Scrolls to the row of the error registered at the given index and reports whether a scroll
     * was scheduled. It returns false for -1, an index outside errorTags, a missing view, or a
     * view whose parent is not a LinearLayout.
     */
    public boolean scrollToErrorIndex(int selectItem) {
        if (scrollView == null)
            return false;

        ViewParent viewParent = null;
        // showErrors passes -1 when none of the reported keys had a registered view.
        if (selectItem >= 0 && selectItem < errorTags.size()) {
            String selectTag = errorTags.get(selectItem);
            View errorView = errorViews.get(selectTag);
            if (errorView != null) {
                viewParent = errorView.getParent();
                // The target is the error's parent row, not the text itself, so the whole error
                // row comes into view.
                if (viewParent instanceof LinearLayout) {
                    scrollToView((LinearLayout) viewParent, null);
                    return true;
                }
            }
        }

        return false;

    }

    public void dismissKeyboard() {
        hideSoftKeyboard(null);
    }

    /**
     * Empties every error view and hides its parent row. A view shared by several keys appears
     * once per key in the values and is simply cleared again.
     */
    public void clearErrors() {
        if (errorViews.size() == 0)
            return;
        Collection<View> col = errorViews.values();
        for (Iterator iter = col.iterator(); iter.hasNext(); ) {
            View view = (View) iter.next();
            if (view == null)
                continue;
            // Clearing the text matters because setErrorText appends to whatever is already there.
            if (view instanceof TextView)
                ((TextView) view).setText("");
            ViewParent parent = view.getParent();
            if (parent == null)
                continue;
            if (!(parent instanceof LinearLayout))
                continue;
            LinearLayout layout = (LinearLayout) parent;
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the register URL template: __TIME__ gets the device time in seconds, __KEY__ the
     * lowercase hex MD5 of the key string twice followed by that time, and __AREA__ the value from
     * AccountType.getArea(). An empty template is returned as "", which the button handler treats
     * as "do not send".
     */
    public String getRegisterUrl() {
        String url = ServerUrls.getRegisterTemplate();
        if (url.length() > 0) {
            // This signature uses the device clock, unlike the email token, which uses the server
            // time.
            long time = System.currentTimeMillis() / 1000L;
            try {
                byte[] md5Sample = md5Bytes("<APP_SECRET>" + "<APP_SECRET>" + String.valueOf(time));
                String key = StringUtils.HexCodec.toHex(md5Sample);
                key = key.toLowerCase();
                url = url.replace("__TIME__", String.valueOf(time));
                url = url.replace("__KEY__", String.valueOf(key));
                url = url.replace("__AREA__", AccountType.getArea());
            } catch (Exception ex) {

            }
        }

        return url;
    }

    /**
     * Always removes the current overlay first, so false just hides it, and true replaces any
     * existing one with a new full-screen overlay: an animated preloader image above a rounded
     * caption on a translucent white background. Nothing new is shown while the activity is
     * finishing.
     */
    public void showLoadingPopup(boolean showOrHide) {
        BaseActivity.dismissPopup(loadingPopup);
        loadingPopup = null;

        if (isFinishing())
            return;

        if (showOrHide) {
            // - 1. создаем окошко
            loadingPopup = new PopupWindow(this);
            // BaseActivity.prepareOverlay is called before the popup's content is built.
            BaseActivity.prepareOverlay(this);

            // - общее пространство лайаута
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            layout.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // -- собственно картинка крутилки загрузки
            ImageView loadingImageView = new ImageView(this);
            // The image size is 1.5 times the width and height reported by
            // ResourceUtils.getScreenSize.
            int imageWidth = (int) (ResourceUtils.getScreenSize().width * 1.5f);
            int imageHeight = (int) (ResourceUtils.getScreenSize().height * 1.5f);
            LinearLayout.LayoutParams loadingImageViewLayout =
                    new LinearLayout.LayoutParams(imageWidth, imageHeight);
            loadingImageView.setLayoutParams(loadingImageViewLayout);

            Drawable drawable =
                    ResourceUtils.getDrawableByName("@drawable;vmg_preloader");
            BackgroundUtils.setBackground(loadingImageView,
                    drawable.getConstantState().newDrawable().mutate());

            BadgeAnimator.updateTarget(444, loadingImageView, true, "registerUserShowLoad", this);
            layout.addView(loadingImageView);

            // - текст загрузки
            TextView loadingCaptionText = new TextView(this);
            Drawable drawableInfoMessage =
                    ResourceUtils.getDrawable(this, R.drawable.rounded_bg_for_date_caption);

            if (drawableInfoMessage != null) {
                BackgroundUtils.setBackground(loadingCaptionText, drawableInfoMessage);
                // The caption background is cloned and mutated before recoloring, so the shared
                // rounded drawable keeps its original color.
                GradientDrawable backgroundDrawable =
                        (GradientDrawable) ((GradientDrawable) loadingCaptionText.getBackground()).getConstantState().newDrawable().mutate();
                backgroundDrawable.setColor(Color.parseColor("#868BAB"));
                BackgroundUtils.setBackground(loadingCaptionText, backgroundDrawable);
            }

            int textPadding = ViewUtils.dpToPx(5f, this);
            loadingCaptionText.setPadding(textPadding * 3, textPadding, textPadding * 3, textPadding);
            LinearLayoutCompat.LayoutParams loadingCaptionTextLayout =
                    new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            loadingCaptionText.setText("Отправка и проверка данных...");
            loadingCaptionText.setTextColor(Color.parseColor("#FFFFFF"));

            loadingCaptionText.setIncludeFontPadding(false);
            loadingCaptionText.setGravity(Gravity.CENTER);

            final LinearLayout loadingCaptionLayout = new LinearLayout(this);
            loadingCaptionLayout.setOrientation(LinearLayout.VERTICAL);
            loadingCaptionLayout.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            loadingCaptionLayout.setPadding(0, textPadding *5, 0, 0);
            loadingCaptionLayout.addView(loadingCaptionText);

            layout.addView(loadingCaptionLayout);
            layout.invalidate();
            loadingPopup.setContentView(layout);
            loadingPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            loadingPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            loadingPopup.setOutsideTouchable(false);
            // The popup covers the whole content area; #CCFFFFFF is white with alpha 0xCC, which
            // dims the form behind the spinner while keeping it faintly visible.
            loadingPopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#CCFFFFFF")));

            // - выводим окно на экран
            ViewGroup decorView = (ViewGroup) this.findViewById(android.R.id.content);
            // Showing is posted to the content view's queue so it happens once the view can host a
            // popup window. If a hide call nulls loadingPopup before the runnable runs, the check
            // inside skips the show.
            if (decorView != null) {
                decorView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingPopup != null) {
                            Activity activity = RegisterUserActivity.this;
                            if(activity != null) {
                                View decorView = activity.findViewById(android.R.id.content);
                                if (decorView != null)
                                    loadingPopup.showAtLocation(decorView, 0, 0, 0);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Collects POST parameters from every tagged view inside the full form's scroll view only; the
     * email step is outside it, so the address is taken from the form's email field filled by
     * showRegistrationStep.
     */
    public HashMap<String, String> collectFormValues() {
        HashMap<String, String> providedValues = new HashMap<String, String>();
        ArrayList<View> layouts = new ArrayList<View>();
        if (scrollView != null)
            collectTaggedViews(scrollView, layouts);
        for (int i = 0; i < layouts.size(); i++) {
            View view = layouts.get(i);
            // Every view gathered here has a non-null tag, because collectTaggedViews adds only
            // tagged views.
            String tag = view.getTag().toString();
            collectField(view, tag, providedValues);
        }

        return providedValues;
    }

    /**
     * Converts one tagged view into a map entry following type rules. The birthday becomes three
     * reg[birth_*] values or nothing; a checkbox becomes "on" or is left out; an edit is trimmed
     * and may be empty; a geographic spinner gives its id, "" for id 0, or nothing for -1. The
     * gender spinner gives M, F or "".
     */
    public void collectField(View view, String tag, HashMap<String, String> map) {
        if (view == null || tag == null || map == null)
            return;

        String text = null;
        // The marker tag never reaches the map; a date that does not parse adds none of the three
        // birth fields.
        if (tag.equals("BIRTHDAY_VALUE") && view instanceof EditText) {
            EditText editText = (EditText) view;
            String birthday = getText(editText);
            // - парсим день рождения
            ArrayList<Integer> vals = new ArrayList<Integer>();
            if (!parseBirthday(birthday, vals))
                return;
            // Example: "5.3.84" adds birth_day 5 and birth_month 3, and reg[birth_year] becomes
            // expandYear(84).
            map.put("reg[birth_day]", String.valueOf((int) vals.get(0)));
            map.put("reg[birth_month]", String.valueOf((int) vals.get(1)));
            text = String.valueOf((int) vals.get(2));
            tag = "reg[birth_year]";
        } else if (view instanceof CheckBox) {
            CheckBox checkBox = (CheckBox) view;
            // Unchecked boxes send nothing rather than an "off" value.
            if (!checkBox.isChecked())
                return;
            text = "on";
        } else        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            // Edits are sent even when empty, as an empty string, so the server sees every visible
            // and hidden text field.
            text = StringUtils.orDefault(getText(editText), "");
            text = StringUtils.trimText(text);
        } else if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            int id = -1;
            // Because of the closing bracket, a tag like reg[region_part] does not match
            // "[region]", so each geographic spinner reaches its own branch.
            if (tag.contains("[country]"))
                id = getCountryId();
            else if (tag.contains("[region]"))
                id = getRegionId();
            else if (tag.contains("[region_part]"))
                id = getProvinceId();
            else if (tag.contains("[sity]"))
                id = getCityId();
            else if (tag.contains("[sex]")) {
                text = getSpinnerText(spinner);
                if (text != null) {
                    if (text.equals("Мужской"))
                        text = "M";
                    else {
                        if (text.equals("Женский"))
                            text = "F";
                        else text = "";
                    }
                }
            }
            // The geographic branches set only id, so text is still null here; a gender result
            // that is already set is not replaced.
            if (id >= 0 && text == null)
                text = id == 0 ? "" : String.valueOf(id);

            if (text == null)
                return;

            text = StringUtils.trimText(text);
        }

        if (text == null)
            return;

        map.put(tag, text);
    }

    /**
     * Returns the selected item's text, or null when there is no spinner or no selection.
     */
    public String getSpinnerText(Spinner spinner) {
        if (spinner == null)
            return null;

        Object obj = spinner.getSelectedItem();
        if (obj == null)
            return null;

        return obj.toString();
    }

    /**
     * Returns the edit's current text, or null when the view or its Editable is missing; callers
     * default or check for null.
     */
    public String getText(EditText edit) {
        if (edit == null)
            return null;

        Editable editable = edit.getText();
        if (editable == null)
            return null;

        return editable.toString();
    }

    /**
     * Collects, depth-first, the target itself when tagged, then its descendants in child order.
     * Visibility is not checked, so fields in hidden rows are gathered too; geographic spinners
     * filter themselves later through getSpinnerId.
     */
    public void collectTaggedViews(View target, ArrayList<View> taggedViews) {
        if (target == null || taggedViews == null)
            return;

        // Any non-null tag counts, so collectFormValues treats every tagged view under the form as
        // a field.
        if (target.getTag() != null)
            taggedViews.add(target);

        if (target instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) target;
            for (int i = 0; i < vg.getChildCount(); i++)
                collectTaggedViews(vg.getChildAt(i), taggedViews);
        }
    }

    /**
     * Parses a date written as day.month.year into the list as [day, month, full year] and returns
     * true, or returns false leaving nothing usable. It needs exactly three non-empty parts
     * separated by dots, a day from 1 to 31 and a month from 1 to 12; the day is not checked
     * against the month's length.
     */
    public boolean parseBirthday(String birthdayText, ArrayList<Integer> items) {
        if (birthdayText == null || birthdayText.trim().length() == 0 || items == null)
            return false;

        items.clear();
        // - вытаскиваем день, месяц, год
        StringUtils.SplitIterator iterator = new StringUtils.SplitIterator(birthdayText);
        String dayText = iterator.nextPart(".");
        String monthText = iterator.nextPart(".");
        String yearText = iterator.nextPart(".");
        if (dayText.length() == 0 || monthText.length() == 0 || yearText.length() == 0 ||
                !iterator.isExhausted())
            return false;

        int day = StringUtils.parseIntOr(dayText, -1);
        // parseIntOr returns -1 for text that is not a number, and that fails these range checks
        // too.
        if (day <= 0 || day > 31)
            return false;
        int month = StringUtils.parseIntOr(monthText, -1);
        if (month <= 0 || month > 12)
            return false;

        int year = StringUtils.parseIntOr(yearText, -1);
        if (year < 0)
            return false;
        // A one-digit year is accepted only when written with a leading zero: "01.02.05" passes,
        // "01.02.5" is refused.
        if (year < 10 && !yearText.startsWith("0"))
            return false;

        items.add(day);
        items.add(month);
        // Years below 100 are widened to four digits by expandYear; larger ones are kept as
        // written.
        items.add(expandYear(year));

        return true;
    }

    /**
     * Maps a two-digit year into the window of the last hundred years that ends at the current
     * year; years of 100 and above pass unchanged. Example: if the current year ends in 24, year
     * 10 becomes this century's 10 and year 50 the previous century's 50.
     */
    public int expandYear(int year) {
        if (year >= 100)
            return year;

        // - вытаскиваем текущий год
        Calendar cal = java.util.Calendar.getInstance();
        int currentYear = cal.get(java.util.Calendar.YEAR);
        if (currentYear < 100)
            return year;

        // currentCentury holds the last two digits of the current year, and currentMillenium the
        // current year with those digits set to zero.
        int currentCentury = currentYear % 100;
        int currentMillenium = currentYear - currentCentury;
        if (year <= currentCentury)
            return currentMillenium + year;

        return currentMillenium - 100 + year;
    }

    /**
     * Sets every label column to a third of the window width minus 5dp on each side. Example: a
     * 1080 px window with 5dp = 15 px gives 1080/3 - 30 = 330 px.
     */
    public void updateColumnWidths() {
        // - вытаскиваем размер экрана
        int screenWidth = DisplayUtils.getWindowSize(this).x;
        int leftLeft = ViewUtils.dpToPx(5f, this);
        // Integer division truncates, so a width of 1000 px gives 333 before the margins are taken
        // off.
        int leftWidth = screenWidth / 3 - leftLeft * 2;
        // - покрутить все LeftLayout и назначить их ширину в 1/3
        for (int i = 0; i < leftLayouts.size(); i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(leftWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout leftLayout = leftLayouts.get(i);
            leftLayout.setLayoutParams(params);
        }
    }

    /**
     * True only when the privacy checkbox exists, is visible and is unchecked; a missing or hidden
     * box never blocks registration.
     */
    public boolean isConfidenceNotChecked() {
        if (confidenceCheckBox == null)
            return false;

        if (confidenceCheckBox.getVisibility() != View.VISIBLE)
            return false;

        return !confidenceCheckBox.isChecked();
    }
}
