/*
 * Edits a mark on one object. onCreate reads the subtype and object id from the intent, looks up
 * the matching event through Codes.codeFor(3, subtype), binds the comment field, the three radio
 * buttons and their images to OneAttOnController, and loads the stored mark into it. The Set and
 * Cancel buttons call confirm or cancel on the controller and close the screen. A message of kind
 * 66 for the same subtype reloads the stored mark, and layoutRadioButtons spreads the container's
 * free height evenly between the three radio buttons.
 */
package ru.talvovan.app_288000025840;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import core.Codes;
import events.Events;
import app.animation.BundleUtils;
import tools.OneAttOnController;
import util.StringUtils;

public class OneAttOnActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created first in onCreate, and every load and button handler uses it.
     */
    private OneAttOnController controller;
    private int attenOnSubtype;
    private int objectId;
    /**
     * Null when the intent is missing or no event matches, and loading then does nothing.
     */
    private Events.Event attachment;
    private LinearLayout imagesLayout;
    private RadioButton simpleRadio;
    private ImageView simpleImage;
    private RadioButton importantRadio;
    private ImageView importantImage;
    private RadioButton doNotForgetRadio;
    private ImageView doNotForgetImage;

    /**
     * Выставляет отступы между переключателями
     */
    private void layoutRadioButtons() {
        if (imagesLayout == null)
            return;
        LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) imagesLayout.getLayoutParams();
        imagesLayout.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // распределяем свободную высоту между переключателями
        int sumWidth = imagesLayout.getMeasuredHeight() - (measureHeight(simpleRadio) + measureHeight(importantRadio) + measureHeight(doNotForgetRadio));
        int marginVertical = Math.abs(sumWidth / (3 * 2));
        ViewGroup.MarginLayoutParams layoutParams;
        layoutParams = (LinearLayout.LayoutParams) simpleRadio.getLayoutParams();
        layoutParams.setMargins(0, marginVertical, 0, 0);
        simpleRadio.setLayoutParams(layoutParams);
        layoutParams = (LinearLayout.LayoutParams) importantRadio.getLayoutParams();
        layoutParams.setMargins(0, marginVertical, 0, 0);
        importantRadio.setLayoutParams(layoutParams);
        layoutParams = (LinearLayout.LayoutParams) doNotForgetRadio.getLayoutParams();
        // Only the last radio also gets a bottom margin, so there is a gap above each button and
        // one below the last.
        layoutParams.setMargins(0, marginVertical, 0, marginVertical);
        doNotForgetRadio.setLayoutParams(layoutParams);
    }

    /**
     * Измеряет высоту контрола
     */
    private int measureHeight(View v) {
        int result = 0;
        // A missing view counts as zero height, so an absent radio adds nothing to the total.
        if (v == null)
            return result;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
        v.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        result = v.getMeasuredHeight();
        return result;
    }

    /**
     * Обновляет информацию в контроле
     */
    private void loadAttachmentData() {
        if (attachment == null)
            return;
        String prop = String.valueOf(objectId);
        // The property is looked up under the object id as text and defaults to the empty string.
        String propValue = attachment.getProperty(prop, "");
        StringUtils.SplitIterator separator = new StringUtils.SplitIterator(propValue);
        // The value has the form code;name. For example, 5;Work gives code 5 and name Work, and a
        // code that fails to parse becomes 0.
        String imageCode = separator.nextPart(";");
        String name = StringUtils.unescape(separator.remaining());
        int code = StringUtils.parseIntOr(imageCode, 0);
        saveAttachment(code, name);
    }

    private void saveAttachment(int code, String name) {
        // Any code that is not positive clears the mark, storing code 0 and an empty name instead
        // of the parsed name.
        if (code > 0)
            controller.saveAttachment(attenOnSubtype, objectId, code, name, false);
        else
            controller.saveAttachment(attenOnSubtype, objectId, 0, "", false);
    }

    /**
     * Установить слушатель событий на кнопку
     */
    private void setButtonListener(View v, int buttonId) {
        Button b = (Button) v.findViewById(buttonId);
        if (b != null)
            b.setOnClickListener(this);
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        setActionBarTitle("Пометка");
        refreshActionBar();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 66:
                // Only updates for this screen's subtype reload the data, and this method returns
                // false for every message.
                if (msg.arg1 == attenOnSubtype)
                    loadAttachmentData();
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.oneAttOnActBtnSet:
                // Each button tells the controller the outcome before the screen finishes.
                controller.confirm();
                finish();
                break;
            case R.id.oneAttOnActBtnCancel:
                controller.cancel();
                finish();
                break;
        }
    }

    /**
     * Вызывается при создании окна.
     *
     * @param savedInstanceState сохранение состояния при пересоздании
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = BaseActivity.getInflater(this);
        View v = inflater.inflate(R.layout.activity_one_atton, null);
        controller = new OneAttOnController(this);
        // Контейнер для кнопок-радиобатнов 
        imagesLayout = (LinearLayout) v.findViewById(R.id.oneAttOnActImages);
        // Поле ввода комментария
        EditText comment = (EditText) v.findViewById(R.id.oneAttOnActText);
        // Кнопки-радиобатны
        // Обычный
        simpleRadio = (RadioButton) v.findViewById(R.id.oneAttOnActRadioBtnSimple);
        // Важный
        importantRadio = (RadioButton) v.findViewById(R.id.oneAttOnActRadioBtnImportant);
        // "Не забыть"
        doNotForgetRadio = (RadioButton) v.findViewById(R.id.oneAttOnActRadioBtnDoNotForget);
        // Картинка обычного
        simpleImage = (ImageView) v.findViewById(R.id.oneAttOnActSimpleImg);
        // Картинка важного
        importantImage = (ImageView) v.findViewById(R.id.oneAttOnActImportantImg);
        // Картинка "Не забыть"
        doNotForgetImage = (ImageView) v.findViewById(R.id.oneAttOnActDoNotForgetImg4);
        // Связываем все с контроллером
        controller.bindViews(comment, simpleRadio, importantRadio, doNotForgetRadio, simpleImage, importantImage, doNotForgetImage);
        // Связываем кнопки
        setButtonListener(v, R.id.oneAttOnActBtnSet);
        setButtonListener(v, R.id.oneAttOnActBtnCancel);
        // Both stay 0 when there is no intent.
        attenOnSubtype = 0;
        objectId = 0;
        Intent intent = getIntent();
        if (intent != null) {
            attenOnSubtype = BundleUtils.getIntExtra(intent, "oosubtype", 0);
            objectId = BundleUtils.getIntExtra(intent, "objectID", 0);
            attachment = Events.find(Codes.codeFor(3, attenOnSubtype));
        }
        // Data is loaded only after the controller has its views, and the radio spacing is
        // measured before the view becomes the content.
        loadAttachmentData();
        layoutRadioButtons();
        setContentView(v);
    }

    /**
     * Возвращает тег для логов
     */
    @Override
    public String getScreenName() {
        // Includes the subtype and the object id, so log entries show which mark was edited.
        return String.format("OneAttOnActivity>attenOnSubtype=%d;objectID=%d", attenOnSubtype, objectId);
    }
}
