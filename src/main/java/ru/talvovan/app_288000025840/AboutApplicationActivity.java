/*
 * Shows information about the application, with the work done by an AboutApplicationController.
 * onCreate inflates the layout, hides the tech-info section, looks up the views, hands them to the
 * controller, then calls init and refresh in that order. Later lifecycle calls, activity results
 * and messages that BaseActivity does not consume are forwarded to the controller. When the
 * controller is null, the call is logged instead of forwarded.
 */
package ru.talvovan.app_288000025840;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.element.AboutApplicationController;

import model.Element;

import listener.ElementClickListener;

import core.AppLog;

import util.StringUtils;

import ru.talvovan.app_288000025840.utils.TextViewWithCustomDraw;

public class AboutApplicationActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Assigned in onCreate and null before that, which is why every forwarding method checks it
     * and logs through AppLog.logNotInitialized.
     */
    private AboutApplicationController representationController;

    /**
     * Static, so the key can be read without an instance; getScreenName returns the same value.
     */
    public static String screenKey()
    {
        return "about_application";
    }

    @Override
    public String getScreenName()
    {
        return screenKey();
    }

    /**
     * Rebuilds the base action bar first, then sets this screen's title from a string resource and
     * refreshes so the title appears.
     */
    @Override
    public void invalidateActionBar()
    {
        super.invalidateActionBar();
        setActionBarTitle(StringUtils.getResourceString(this, R.string.action_about_application));
        refreshActionBar();
    }


    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    /**
     * The base handling runs first, then the same request code, result code and data go to the
     * controller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (representationController != null)
        {
            representationController.onActivityResult(requestCode, resultCode, data);
        } else
            AppLog.logNotInitialized("aboutApplicationRepresentationController", "onActivityResult");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_application);

        TextViewWithCustomDraw aboutAppInfoName = (TextViewWithCustomDraw) findViewById(R.id.aboutAppInfoName);

        ImageView aboutAppIcon = (ImageView) findViewById(R.id.aboutAppIcon);
        TextViewWithCustomDraw aboutAppInfoDesc = (TextViewWithCustomDraw) findViewById(R.id.aboutAppInfoDesc);
        TextViewWithCustomDraw aboutAppInfoVersion = (TextViewWithCustomDraw) findViewById(R.id.aboutAppInfoVersion);
        ImageView aboutAppInfoUpgradeImg = (ImageView) findViewById(R.id.aboutAppInfoUpgradeImg);
        TextView aboutAppInfoUpgradeText = (TextView) findViewById(R.id.aboutAppInfoUpgradeText);
        LinearLayout aboutAppInfoUpgradeLayout = (LinearLayout) findViewById(R.id.aboutAppInfoUpgradeLayout);
        ImageView aboutAppInfoUpgradePlayMarketIconImg = (ImageView) findViewById(R.id.aboutAppInfoUpgradePlayMarketIconImg);
        ImageView aboutAppInfoUpgradeFromPlayMarketImg = (ImageView) findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketImg);
        TextView aboutAppInfoUpgradeFromPlayMarketText = (TextView) findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketText);
        LinearLayout aboutAppInfoUpgradeFromPlayMarketLayout = (LinearLayout) findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout);
        ScrollView aboutAppScrollView = (ScrollView) findViewById(R.id.aboutAppScrollView);
        ImageView aboutAppInfoTechImg = (ImageView) findViewById(R.id.aboutAppInfoTechImg);

        // The tech section is hidden only when the layout contains it. Its image and text views
        // are still looked up and bound, so the controller receives them even while their
        // container is gone.
        LinearLayout aboutAppInfoTechLayout = (LinearLayout) findViewById(R.id.aboutAppInfoTechLayout);
        if (aboutAppInfoTechLayout != null)
        {
            aboutAppInfoTechLayout.setVisibility(View.GONE);
        }
        TextView aboutAppInfoTechText = (TextView) findViewById(R.id.aboutAppInfoTechText);


        // Element clicks reported by the controller go to the activity's handleElementClick with
        // the chosen element and its index. The ControllerListener is an anonymous implementation
        // with no overrides.
        representationController = new AboutApplicationController(this, new ElementClickListener()
        {
            @Override
            public void onElementClick(Element chosenElement, int index)
            {
                AboutApplicationActivity.this.handleElementClick(chosenElement, index);
            }
        }, new AboutApplicationController.ControllerListener()
        {

        });

        // The arguments are positional and several share a type, so a swapped pair would compile
        // yet bind the wrong views.
        representationController.bindViews(aboutAppInfoName,
                aboutAppIcon,
                aboutAppInfoDesc,
                aboutAppInfoVersion,
                aboutAppInfoUpgradeImg,
                aboutAppInfoUpgradeText,
                aboutAppInfoUpgradeLayout,
                aboutAppScrollView,
                aboutAppInfoTechImg,
                aboutAppInfoTechText,
                aboutAppInfoUpgradePlayMarketIconImg,
                aboutAppInfoUpgradeFromPlayMarketImg,
                aboutAppInfoUpgradeFromPlayMarketText,
                aboutAppInfoUpgradeFromPlayMarketLayout);

        // bindViews, init and refresh run in this order, so the views are attached before the
        // controller is initialised and refreshed for the first time.
        representationController.init();
        representationController.refresh();
    }


    @Override
    public void onResume()
    {
        super.onResume();
        if (representationController != null)
        {
            representationController.onResume();
        }
        else
            AppLog.logNotInitialized("aboutApplicationRepresentationController", "onResume");
    }

    /**
     * BaseActivity gets the first chance at each message, and the controller decides only when it
     * returns false. With no controller the message is logged and reported as not handled.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        if (super.handleMessage(msg))
            return true;
        if (representationController != null)
        {
            return representationController.handleMessage(msg);
        } else
            AppLog.logNotInitialized("aboutApplicationRepresentationController", "handleMessage");
        return false;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Required by View.OnClickListener; the body is empty, so clicks routed to the activity itself
     * do nothing.
     */
    @Override
    public void onClick(View v)
    {
    }

    /**
     * A fixed name, separate from the key returned by screenKey.
     */
    @Override
    public String getActivityName()
    {
        return "AboutApplicationActivity";
    }


}
