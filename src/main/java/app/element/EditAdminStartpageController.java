/*
 * Edits the app's home page settings against the server. The first resume fetches the saved page
 * and fills the form. On Back, the form is serialized by collect and compared with the string
 * recorded after the last fill, and changes are uploaded. The background image is tracked
 * separately, as a picked file or a remove flag. busy blocks a second request while one runs. A
 * failed save lets a second Back leave unchanged, and a successful one stores the returned page
 * and start tab and then closes the activity.
 */
package app.element;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.animation.AppConfig;
import app.animation.AsyncTaskBase;
import app.animation.Logger;
import app.animation.Prefs;
import app.animation.ProgressUtils;
import app.animation.UserAgentHelper;
import core.AppLog;
import model.ChatFactory;
import model.Element;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.ContactsMainMenuActivity;
import util.StringUtils;

/**
 * The home page settings of ActivityEditAdminStartpage: loaded from the server when the screen
 * first shows, saved to it on Back (or the back arrow) when anything was changed; the saved
 * page becomes the app's home page (AppConfig) and its start tab the launcher's.
 */
public class EditAdminStartpageController {
    /**
     * Request code of the image chooser, matched in onActivityResult.
     */
    static final int REQUEST_BACKGROUND = 71;
    /**
     * Request code of the storage permission prompt; onRequestPermissionsResult answers only this
     * one.
     */
    static final int PERMISSION_BACKGROUND = 72;
    /**
     * Spinner order of the start tabs: the spinner's position indexes this array, and collect
     * sends the code, not the caption.
     */
    private static final String[] TAB_CODES = {ContactsMainMenuActivity.STARTPAGE, ContactsMainMenuActivity.CONTACTS,
            ContactsMainMenuActivity.MESSAGES_HISTORY, ContactsMainMenuActivity.FORUMS, ContactsMainMenuActivity.SERVICES};
    /**
     * Parallel to COLORS: the same index gives a colour's caption and its hex value.
     */
    private static final String[] COLOR_NAMES = {"Чёрный", "Белый", "Синий", "Зелёный", "Красный"};
    private static final String[] COLORS = {"#000000", "#FFFFFF", "#1E5A8C", "#00B300", "#D00000"};

    private BaseActivity activity;
    private EditText infoEdit;
    private EditText pageNameEdit;
    private CheckBox androidCheckBox;
    private CheckBox iosCheckBox;
    private CheckBox useHomePageCheckBox;
    private RadioButton standardRadio;
    private RadioButton urlRadio;
    private RadioButton appRadio;
    private LinearLayout urlLayout;
    private EditText urlEdit;
    private LinearLayout appLayout;
    private Spinner appSpinner;
    private Spinner startTabSpinner;
    private TextView backgroundText;
    private TextView fontColorText;
    private LinearLayout linksLayout;

    private final List<Element> apps = new ArrayList<Element>();
    private final ArrayList<EditText[]> links = new ArrayList<EditText[]>();
    /**
     * Kept as "#RRGGBB"; starts as the first entry of COLORS.
     */
    private String fontColor = COLORS[0];
    /**
     * An image picked but not yet uploaded; null when nothing was picked since the last fill.
     */
    private Uri background = null;
    /**
     * True only when the user cleared a background the server already holds; save sends it as
     * remove_image.
     */
    private boolean removeBackground = false;
    /**
     * The server's background address from the last fill; empty when it has none.
     */
    private String imageUrl = "";
    /** The form as loaded (or last saved): what Back compares with. */
    private String loaded = null;
    /**
     * True while a load or save runs: Back is swallowed and onResume starts no second load.
     */
    private boolean busy = false;
    /**
     * Set by a failed save. A colour choice, an image pick or a cleared background resets it; the
     * background is not part of collect's string, so only this reset makes Back save again after a
     * background change.
     */
    private boolean saveFailed = false;
    /** The form a save was refused for: an edit of any field since makes Back save again. */
    private String failedForm = null;

    public void bindViews(BaseActivity activity,
            ScrollView scrollView,
            LinearLayout totalLayout,
            LinearLayout editLayout,
            ImageView editAppIconImg,
            TextView editInfoCaptionText,
            LinearLayout editInfoLayout,
            EditText editInfoEdit,
            LinearLayout editPageNameLayout,
            TextView editPageNameCaptionText,
            LinearLayout editPageNameEditLayout,
            EditText editPageNameEdit,
            LinearLayout editAvailableLayout,
            CheckBox editAvailableForAndroidCheckBox,
            CheckBox editAvailableForIOSCheckBox,
            CheckBox editUseHomePageCheckBox,
            LinearLayout editHomepageTypeView,
            TextView editHomepageTypeCaptionText,
            RadioGroup editHomepageTypeRadioGroup,
            RadioButton editHomepageTypeStandardRadioButton,
            RadioButton editHomepageTypeUrlRadioButton,
            LinearLayout editHomepageTypeUrlLayout,
            TextView editHomepageTypeUrlCaption,
            LinearLayout editHomepageTypeUrlEditLayout,
            EditText editHomepageTypeUrlEdit,
            RadioButton editHomepageTypeApplicationRadioButton,
            LinearLayout editHomepageTypeApplicationLayout,
            TextView editHomepageTypeApplicationCaption,
            LinearLayout editHomepageTypeApplicationSpinnerLayout,
            Spinner editHomepageTypeApplicationSpinner,
            ImageView editHomepageTypeApplicationSpinnerImg,
            LinearLayout editStartTab,
            TextView editStartTabCaptionText,
            LinearLayout editStartTabSpinnerLayout,
            Spinner editStartTabSpinner,
            ImageView editStartTabSpinnerImg,
            LinearLayout editBackgroundImageLayout,
            TextView editBackgroundImageCaptionText,
            LinearLayout editBackgroundImageBtnLayout,
            TextView editBackgroundImageBtnText,
            LinearLayout editBackgroundImageCancelBtnLayout,
            ImageView editBackgroundImageCancelBtnImage,
            LinearLayout editFontColorLayout,
            TextView editFontColorCaptionText,
            LinearLayout editFontColorBtnLayout,
            TextView editFontColorBtnText,
            LinearLayout editLinksLayout,
            LinearLayout addLinkLayout,
            LinearLayout addLinkBtnLayout,
            TextView addLinkBtnText) {
        this.activity = activity;
        this.infoEdit = editInfoEdit;
        this.pageNameEdit = editPageNameEdit;
        this.androidCheckBox = editAvailableForAndroidCheckBox;
        this.iosCheckBox = editAvailableForIOSCheckBox;
        this.useHomePageCheckBox = editUseHomePageCheckBox;
        this.standardRadio = editHomepageTypeStandardRadioButton;
        this.urlRadio = editHomepageTypeUrlRadioButton;
        this.appRadio = editHomepageTypeApplicationRadioButton;
        this.urlLayout = editHomepageTypeUrlLayout;
        this.urlEdit = editHomepageTypeUrlEdit;
        this.appLayout = editHomepageTypeApplicationLayout;
        this.appSpinner = editHomepageTypeApplicationSpinner;
        this.startTabSpinner = editStartTabSpinner;
        this.backgroundText = editBackgroundImageBtnText;
        this.fontColorText = editFontColorBtnText;
        this.linksLayout = editLinksLayout;

        // Shows only the input that belongs to the checked page type.
        editHomepageTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateVisibility();
            }
        });
        // Captions are built in TAB_CODES order so spinner positions line up with the codes.
        ArrayList<String> tabs = new ArrayList<String>();
        for (String code : TAB_CODES)
            tabs.add(ContactsMainMenuActivity.getTabCaption(code));
        startTabSpinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, tabs));
        // Called after appSpinner is assigned above; before that, fillApps returns at once.
        fillApps();
        editBackgroundImageBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickBackground();
            }
        });
        editBackgroundImageCancelBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                background = null;
                // A remove request is recorded only when the server has an image. Clearing a file
                // that was merely picked leaves nothing to send.
                removeBackground = imageUrl.length() > 0;
                saveFailed = false;
                showBackground();
            }
        });
        editFontColorBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseColor();
            }
        });
        addLinkBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addLink("", "");
            }
        });
        // Initial state before any load: the first colour, the "choose" label, and the inputs that
        // match the radios as they are now.
        showColor();
        showBackground();
        updateVisibility();
    }

    /** The first time the screen shows, the saved page is loaded. */
    public void onResume() {
        // loaded stays null after a failed load, so every later resume retries until one succeeds.
        if (loaded == null && !busy)
            load();
    }

    public void onConfigurationChanged() {
        updateVisibility();
    }

    /** After a sync (message 3) the services offered as the page's application are read again. */
    public boolean handleMessage(Message msg) {
        // Message 3 rebuilds the service list; fillApps keeps the chosen service by id. The result
        // is false in every case.
        if (msg.what == 3)
            fillApps();
        return false;
    }

    /** True while Back is taken here: a save is running or has just started. */
    public boolean onBackPressed() {
        // Back is held while a request runs, so the screen cannot close mid-load or mid-save.
        if (busy)
            return true;
        // With nothing loaded there is nothing to compare, so Back leaves. After a failed save, a
        // second Back with exactly the form that failed also leaves; && binds before ||.
        if (loaded == null || saveFailed && collect().toString().equals(failedForm))
            return false;
        // An unchanged form with no picked or removed image leaves. The background is checked
        // apart from collect because collect does not include it.
        if (collect().toString().equals(loaded) && background == null && !removeBackground)
            return false;
        // The screen stays open; on success the save closes the activity itself.
        save();
        return true;
    }

    public void onBackIconClick() {
        // The back arrow follows the same rules; when Back is not taken here, the activity closes.
        if (!onBackPressed())
            activity.finish();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request, a cancelled chooser or a result without a URI changes nothing.
        if (requestCode != REQUEST_BACKGROUND || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return;
        background = data.getData();
        // A new pick cancels any pending removal, so remove_image goes out as "0".
        removeBackground = false;
        saveFailed = false;
        showBackground();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_BACKGROUND)
            return;
        // Only the first result is read, because the request asks for a single permission; a
        // denial shows a toast.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            openGallery();
        else
            Toast.makeText(activity, "Не удалось получить права для чтения файлов", Toast.LENGTH_LONG).show();
    }

    private void fillApps() {
        if (appSpinner == null)
            return;
        // Read before the list is cleared, while the spinner's position still matches the old
        // entries.
        String selected = selectedAppId();
        apps.clear();
        // Positions can shift when services are added or removed, so the selection is restored by
        // id rather than by index.
        apps.addAll(ChatFactory.getAll(Element.SERVICE));
        ArrayList<String> names = new ArrayList<String>();
        for (Element e : apps)
            names.add(e.getTitle());
        appSpinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, names));
        selectApp(selected);
    }

    private String selectedAppId() {
        int i = appSpinner == null ? -1 : appSpinner.getSelectedItemPosition();
        // An empty string when nothing is selected (position -1) or the position lies beyond the
        // list, e.g. right after the list shrank.
        return i >= 0 && i < apps.size() ? String.valueOf(apps.get(i).getId()) : "";
    }

    /**
     * Selects the last service whose id equals the given one; with no match the spinner's
     * selection is left as it is.
     */
    private void selectApp(String id) {
        for (int i = 0; i < apps.size(); i++)
            if (String.valueOf(apps.get(i).getId()).equals(id))
                appSpinner.setSelection(i);
    }

    private void updateVisibility() {
        // Views can still be null before bindViews has run, since onConfigurationChanged calls
        // this too.
        if (urlLayout != null)
            urlLayout.setVisibility(urlRadio.isChecked() ? View.VISIBLE : View.GONE);
        if (appLayout != null)
            appLayout.setVisibility(appRadio.isChecked() ? View.VISIBLE : View.GONE);
    }

    private void showColor() {
        // The raw value shows first and is replaced by a name when it matches an entry of COLORS
        // ignoring case: "#ffffff" shows the second name, while "#123456" stays as hex.
        fontColorText.setText(fontColor);
        for (int i = 0; i < COLORS.length; i++)
            if (COLORS[i].equalsIgnoreCase(fontColor))
                fontColorText.setText(COLOR_NAMES[i]);
    }

    private void showBackground() {
        // Three labels: a pending pick shows its file name, a kept server image offers
        // replacement, and otherwise the button offers a choice.
        if (background != null)
            backgroundText.setText("Выбрано: " + background.getLastPathSegment());
        else if (imageUrl.length() > 0 && !removeBackground)
            backgroundText.setText("Заменить");
        else
            backgroundText.setText("Выбрать");
    }

    /** The text's colour from the colour picker (OK: button 0), kept as "#RRGGBB". */
    private void chooseColor() {
        int current;
        try {
            current = android.graphics.Color.parseColor(fontColor);
        } catch (IllegalArgumentException e) {
            // A stored value that parseColor rejects opens the picker at black instead of failing.
            current = android.graphics.Color.BLACK;
        }
        app.animation.ColorPicker.showColorPicker(activity, current, new app.animation.ColorPicker.ColorSelectedListener() {
            @Override
            public void onColorSelected(int buttonClicked, int color) {
                if (buttonClicked != 0)
                    return;
                // Drops the alpha byte and pads to six hex digits: 0xFF1E5A8C becomes "#1E5A8C",
                // and 0xFF0000FF becomes "#0000FF".
                fontColor = String.format("#%06X", color & 0xFFFFFF);
                saveFailed = false;
                showColor();
            }
        });
    }

    private void pickBackground() {
        // Storage permission is asked for only on API 23 through 32. Below 23 there is no runtime
        // prompt, and from 33 this check is skipped and the gallery opens directly.
        if (AppLog.isSdkAtLeast(23) && !AppLog.isSdkAtLeast(33)
                && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult, which opens the gallery on a
            // grant.
            androidx.core.app.ActivityCompat.requestPermissions(activity, new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_BACKGROUND);
            return;
        }
        openGallery();
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The chosen image comes back through onActivityResult under REQUEST_BACKGROUND.
        BaseActivity.startForResult(activity, Intent.createChooser(intent, "Выбрать изображение"), REQUEST_BACKGROUND, "startpage:background");
    }

    /** A link row: its title, its address and a button that removes it. */
    private void addLink(String title, String url) {
        final LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Index 0 is the title and index 1 the address; collect relies on this order.
        final EditText[] edits = {new EditText(activity), new EditText(activity)};
        edits[0].setHint("Название");
        edits[0].setText(title);
        edits[1].setHint("Адрес");
        edits[1].setText(url);
        for (EditText e : edits)
            row.addView(e, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        ImageView remove = new ImageView(activity);
        remove.setImageResource(ru.talvovan.app_288000025840.R.drawable.community_remove_icon);
        remove.setContentDescription("Удалить ссылку");
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Arrays compare by reference, so this removes exactly this row's pair before the
                // row leaves the layout.
                links.remove(edits);
                linksLayout.removeView(row);
            }
        });
        row.addView(remove);
        // Rows keep the order they were added in, which is the order collect sends them.
        links.add(edits);
        linksLayout.addView(row);
    }

    private static String text(EditText e) {
        // Trimmed, so adding or removing surrounding spaces alone never counts as a change.
        return e.getText().toString().trim();
    }

    /** The form's values as the server takes them. */
    private JSONObject collect() {
        JSONObject page = new JSONObject();
        try {
            page.put("info", text(infoEdit));
            page.put("name", text(pageNameEdit));
            page.put("android", androidCheckBox.isChecked());
            page.put("ios", iosCheckBox.isChecked());
            page.put("use_homepage", useHomePageCheckBox.isChecked());
            // The type comes from the radios; with neither url nor app checked it is "standard".
            page.put("type", urlRadio.isChecked() ? "url" : appRadio.isChecked() ? "app" : "standard");
            page.put("url", text(urlEdit));
            // url and app_id are sent whatever the type, so a standard page still carries them.
            page.put("app_id", selectedAppId());
            int tab = startTabSpinner.getSelectedItemPosition();
            // With no selection the position is -1 and start_tab is empty.
            page.put("start_tab", tab >= 0 ? TAB_CODES[tab] : "");
            page.put("font_color", fontColor);
            JSONArray list = new JSONArray();
            for (EditText[] link : links)
                list.put(new JSONObject().put("title", text(link[0])).put("url", text(link[1])));
            page.put("links", list);
        } catch (JSONException e) {
            // Only logged; the object keeps the keys put before the error.
            Logger.logException(e);
        }
        return page;
    }

    private void show(JSONObject page) {
        infoEdit.setText(page.optString("info"));
        pageNameEdit.setText(page.optString("name"));
        androidCheckBox.setChecked(page.optBoolean("android"));
        iosCheckBox.setChecked(page.optBoolean("ios"));
        useHomePageCheckBox.setChecked(page.optBoolean("use_homepage"));
        // Any type other than url or app checks the standard radio.
        String type = page.optString("type", "standard");
        urlRadio.setChecked(type.equals("url"));
        appRadio.setChecked(type.equals("app"));
        standardRadio.setChecked(!type.equals("url") && !type.equals("app"));
        urlEdit.setText(page.optString("url"));
        // Depends on fillApps having run; an app_id not among the services leaves the spinner
        // unchanged.
        selectApp(page.optString("app_id"));
        // An unknown start_tab code leaves the tab spinner where it was.
        for (int i = 0; i < TAB_CODES.length; i++)
            if (TAB_CODES[i].equals(page.optString("start_tab")))
                startTabSpinner.setSelection(i);
        fontColor = page.optString("font_color", COLORS[0]);
        imageUrl = page.optString("image_url", "");
        // A fill discards any pending pick or removal, so a fresh load never looks changed because
        // of the background.
        background = null;
        removeBackground = false;
        links.clear();
        // Rows are rebuilt from scratch; links is cleared too so collect sees only the new rows.
        linksLayout.removeAllViews();
        JSONArray list = page.optJSONArray("links");
        // A missing links array and entries that are not objects are skipped.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject link = list.optJSONObject(i);
            if (link != null)
                addLink(link.optString("title"), link.optString("url"));
        }
        showColor();
        showBackground();
        updateVisibility();
        // Taken last, from the filled form rather than the raw reply, so values are trimmed and
        // normalised the same way Back's collect will produce them, and Back right after a fill
        // sees no change.
        loaded = collect().toString();
    }

    private void load() {
        // Set before the request starts, so a Back pressed at once is already held.
        busy = true;
        final String url = AppLog.buildUrl("homepage_get");
        new AsyncTaskBase() {
            private JSONObject page;
            private String error = "";

            @Override
            public boolean isActive() {
                return BaseActivity.isAlive(activity);
            }

            @Override
            protected Void doInBackground(Void... params) {
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(url).openConnection();
                    UserAgentHelper.applyUserAgent(c);
                    // Any status other than 200 reports a generic connection error and leaves page
                    // null.
                    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        error = "Ошибка соединения с сервером";
                        return null;
                    }
                    JSONObject answer = new JSONObject(StringUtils.readStream(c.getInputStream()));
                    // A reply without a "page" object reports its "error" text, or a generic one
                    // when that is missing too.
                    page = answer.optJSONObject("page");
                    if (page == null)
                        error = answer.optString("error", "Неизвестный формат ответа");
                } catch (Exception e) {
                    Logger.error("STARTPAGE", "load failed url=" + url, e);
                    error = "Не удалось загрузить настройки";
                } finally {
                    Logger.disconnect(c);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Cleared before the isActive check so the flag never stays set after an early
                // return.
                busy = false;
                if (!isActive())
                    return;
                if (page != null)
                    show(page);
                else
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    private void save() {
        busy = true;
        // The form is captured now, before the request starts, so edits made during the upload are
        // not sent.
        final JSONObject page = collect();
        // A LinkedHashMap keeps the keys in collect's iteration order. Each value goes as text:
        // booleans become "true" or "false", and the links array becomes its JSON text, e.g.
        // [{"title":"a","url":"b"}].
        final LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
        java.util.Iterator<String> keys = page.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            fields.put(key, String.valueOf(page.opt(key)));
        }
        // "1" only when a server image was cleared and no new image has been picked since.
        fields.put("remove_image", removeBackground ? "1" : "0");
        final LinkedHashMap<String, Uri> files = new LinkedHashMap<String, Uri>();
        // The picked image travels as the file part "background"; without a pick no file part is
        // sent.
        if (background != null)
            files.put("background", background);
        final String url = AppLog.buildUrl("homepage_save");
        new AsyncTaskBase() {
            private JSONObject saved;
            private String error = "";

            @Override
            public boolean isActive() {
                return BaseActivity.isAlive(activity);
            }

            @Override
            protected Void doInBackground(Void... params) {
                ProgressUtils.show("Сохранение домашней страницы");
                try {
                    JSONObject answer = new JSONObject(MultipartPost.post(url, fields, files, activity.getContentResolver()));
                    // Success needs result to be the string "true" and a page object; any other
                    // reply counts as failure, with the server's error text or a generic one.
                    saved = "true".equals(answer.optString("result")) ? answer.optJSONObject("page") : null;
                    if (saved == null)
                        error = answer.optString("error", "Неизвестная ошибка");
                } catch (Exception e) {
                    Logger.error("STARTPAGE", "save failed url=" + url, e);
                    error = "Ошибка отправки";
                } finally {
                    // Hidden in finally, so the progress indicator goes away after a failure as
                    // well.
                    ProgressUtils.hide();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                busy = false;
                if (!isActive())
                    return;
                if (saved == null) {
                    // The screen stays open. failedForm records the exact form, and the toast
                    // tells the user that a second Back leaves without saving.
                    saveFailed = true;
                    failedForm = collect().toString();
                    Toast.makeText(activity, error + ". Нажмите «Назад» ещё раз, чтобы выйти без сохранения", Toast.LENGTH_LONG).show();
                    return;
                }
                // The page the server returned, not the local form, becomes the app's home page.
                AppConfig.storeHomepage(saved);
                String tab = saved.optString("start_tab", "");
                // An empty start_tab leaves the launcher's stored tab as it was.
                if (tab.length() > 0)
                    Prefs.putString("App_Settings_Prefs_File", "ini_contacts_main_menu_start_tab_name", tab, true);
                Toast.makeText(activity, "Домашняя страница сохранена", Toast.LENGTH_LONG).show();
                activity.finish();
            }
        }.execute();
    }
}
