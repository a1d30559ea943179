package app.element;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.animation.ResourceUtils;
import listener.ElementClickListener;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;
import ru.talvovan.app_288000025840.utils.TextViewWithCustomDraw;
import ru.talvovan.app_288000025840.utils.UpdateChecker;

/**
 * The About screen: the app's name, icon, description and version; the upgrade row when the
 * server has a newer version (it opens the update screen), and the row that opens the app's page
 * in the store.
 */
public class AboutApplicationController {
    /** What the screen may be told by the controller; nothing so far. */
    public interface ControllerListener {
    }

    private final BaseActivity activity;
    private final ElementClickListener elementClickListener;
    private final ControllerListener controllerListener;

    private TextViewWithCustomDraw nameView;
    private ImageView iconView;
    private TextViewWithCustomDraw descView;
    private TextViewWithCustomDraw versionView;
    private ImageView upgradeImg;
    private TextView upgradeText;
    private LinearLayout upgradeLayout;
    private ScrollView scrollView;
    private LinearLayout playMarketLayout;
    private ImageView playMarketImg;
    private TextView playMarketText;

    public AboutApplicationController(BaseActivity activity, ElementClickListener elementClickListener,
                                      ControllerListener controllerListener) {
        this.activity = activity;
        this.elementClickListener = elementClickListener;
        this.controllerListener = controllerListener;
    }

    public void bindViews(TextViewWithCustomDraw name, ImageView icon, TextViewWithCustomDraw desc,
                          TextViewWithCustomDraw version, ImageView upgradeImg, TextView upgradeText,
                          LinearLayout upgradeLayout, ScrollView scrollView, ImageView techImg, TextView techText,
                          ImageView playMarketIconImg, ImageView fromPlayMarketImg, TextView fromPlayMarketText,
                          LinearLayout fromPlayMarketLayout) {
        this.nameView = name;
        this.iconView = icon;
        this.descView = desc;
        this.versionView = version;
        this.upgradeImg = upgradeImg;
        this.upgradeText = upgradeText;
        this.upgradeLayout = upgradeLayout;
        this.scrollView = scrollView;
        this.playMarketLayout = fromPlayMarketLayout;
        this.playMarketImg = fromPlayMarketImg;
        this.playMarketText = fromPlayMarketText;
        if (playMarketIconImg != null)
            playMarketIconImg.setImageDrawable(ResourceUtils.getDrawable(activity, R.drawable.vmg_main_menu_item_about));
    }

    /** The texts and pictures that do not change while the screen is open; the rows' taps. */
    public void init() {
        if (nameView != null)
            nameView.setText(activity.getString(R.string.app_name));
        if (iconView != null)
            iconView.setImageDrawable(ResourceUtils.getDrawable(activity, R.drawable.talvovan_about));
        if (descView != null)
            descView.setText(activity.getString(R.string.about_application_description));
        if (versionView != null)
            versionView.setText("Версия " + UpdateChecker.getAppVersion());
        if (upgradeLayout != null)
            upgradeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UpdateChecker.showUpdateDialog(activity);
                }
            });
        if (playMarketLayout != null)
            playMarketLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openStorePage();
                }
            });
    }

    private void openStorePage() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        if (!BaseActivity.startActivityLogged(activity, intent, "about:store"))
            BaseActivity.startActivityLogged(activity, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())), "about:store_web");
    }

    /** The upgrade row shows while the server offers a newer version than this one. */
    public void refresh() {
        boolean newer = UpdateChecker.infoReceived && UpdateChecker.getUpdateDelta() > 0;
        if (upgradeText != null && newer)
            upgradeText.setText("Установить новую версию " + UpdateChecker.version);
        if (upgradeLayout != null)
            upgradeLayout.setVisibility(newer ? View.VISIBLE : View.GONE);
        if (upgradeImg != null)
            upgradeImg.setImageDrawable(ResourceUtils.getDrawable(activity, R.drawable.vmg_main_menu_item_about));
    }

    /** Back on the screen: the version info is asked for when it is missing or old, and shown. */
    public void onResume() {
        UpdateChecker.hasPendingUpdate();
        refresh();
    }

    /** Message 189: the version info has come. */
    public boolean handleMessage(Message msg) {
        if (msg.what == 189)
            refresh();
        return false;
    }

    /** Back from a screen this one opened (the installer): the rows are shown again. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        refresh();
    }
}
