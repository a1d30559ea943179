/*
 * Shows notifications in a vertically configured ViewPager2 with a TabLayout of groups, driven by
 * a NotificationsController. onCreate reads the notification type and pager history from the
 * parameters, then builds the controller with three callbacks: element clicks go to openElement,
 * fragment managers come from a lazily cached field, and screen width comes from getDisplaySize.
 * The controller is then given the pager and tabs, started, and only then is the layout set as
 * content. New intents, messages, back presses, configuration changes and state saving are
 * delegated to the controller. onStart and onResume do nothing beyond the base class.
 */
package ru.talvovan.app_288000025840;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import app.animation.BundleUtils;
import model.Element;
import listener.ElementClickListener;
import app.element.NotificationsController;
import core.AppLog;
import util.StringUtils;

import ru.talvovan.app_288000025840.utils.VerticalViewPager;

// активити для представления уведомлений

public class TalvovanNotificationsActivity extends BaseActivity implements View.OnClickListener
{
    // ссылка на менеджер представлений
    FragmentManager fragmentManager = null;

    // контроллер экранных элементов представления
    public NotificationsController representationController;

    // страница просмотра уведомлений
    private ViewPager2 pager = null;

    // тип и иерархия уведомлений
    private String notificationType = "";
    /**
     * Both fields default to empty strings and are overwritten in onCreate when parameters are
     * present.
     */
    private String pagerHistory = "";

    @Override
    public String getScreenName()
    {
        // Used when no controller exists yet, giving for example
        // "TalvovanNotificationsActivity>no_info".
        String suffix = "no_info";
        if (representationController != null)
        {
            suffix = representationController.getStateDescription();
        }

        // The controller's state description is passed through StringUtils.orDefault with "(null)"
        // as the fallback before being appended after the ">" separator.
        return String.format("TalvovanNotificationsActivity>%s", StringUtils.orDefault(suffix, "(null)"));
    }

    // обновление заголовка активити
    @Override
    public void invalidateActionBar()
    {
        super.invalidateActionBar();
        setActionBarTitle(StringUtils.getString(this, R.string.action_talvovan_notifications_name));
        refreshActionBar();
    }

    // требуется перезагрузка текущего фрагмента
    @Override
    public void reloadCurrentPage()
    {
        if (pager != null)
        {
            // Forces a page change without animation: from position 3 the pager goes to 2 and back
            // to 3. At position 0 the target is clamped to 0, so both calls select the same page.
            int position = pager.getCurrentItem();
            int nextPosition = position - 1;
            if (nextPosition < 0)
            {
                nextPosition = 0;
            }

            pager.setCurrentItem(nextPosition, false);
            pager.setCurrentItem(position, false);

            // перезагрузка в контроллере
            if (representationController != null)
            {
                // The controller reload runs only when a pager exists, after the pager has been
                // moved back to its original position.
                representationController.reloadCurrentPage();
            }
        }
    }

    // создание активити
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout is inflated without a parent here, but it becomes the content view only at
        // the end of onCreate, after the controller has started.
        View layout = getInflater(this).inflate(R.layout.activity_talvovan_notifications_pager, null);

        // тип уведомлений по умолчанию
        notificationType = "";
        pagerHistory = "";

        // разбор переданных параметров
        Bundle bundle = getParameters(savedInstanceState);
        // Without parameters, both values stay empty. The keys read here differ in case: the type
        // key is lower case and the history key is upper case.
        if (bundle != null)
        {
            // тип уведомлений
            notificationType = BundleUtils.getString(bundle, "talvovan_notification_type", "");

            // иерархия уведомлений
            pagerHistory = BundleUtils.getString(bundle, "TALVOVAN_NOTIFICATION_PAGER_HISTORY", "");
        }

        // страница просмотра уведомлений
        pager = null;
        pager = (ViewPager2)layout.findViewById(R.id.talvovanNotificationsViewPager);

        // The pager is configured by VerticalViewPager before the controller receives it.
        VerticalViewPager.setup(pager);

        // лента группировки уведомлений
        TabLayout tabLayout = (TabLayout)layout.findViewById(R.id.talvovanNotificationsTabLayout);

        // создание контроллера представлений
        representationController = new NotificationsController(this, notificationType, pagerHistory, R.id.talvovanNotificationsContent, new ElementClickListener()
        {
            // Element clicks from the controller go to the activity's openElement with the request
            // code unchanged.
            @Override
            public void onElementClick(Element element, int requestCode)
            {
                // перенаправление вызова
                openElement(element, requestCode);
            }
        },
        new NotificationsController.FragmentManagerProvider()
        {
            // фиксация экземпляра менеджера представлений
            @Override
            public FragmentManager getFragmentManager()
            {
                // The first request stores the support fragment manager in the field, and later
                // requests return the same instance.
                if (fragmentManager == null)
                {
                    fragmentManager = getSupportFragmentManager();
                }

                return fragmentManager;
            }
        },
        new NotificationsController.ScreenWidthProvider()
        {
            @Override
            public int getScreenWidth()
            {
                // Only the horizontal component of the display size is reported as the screen
                // width.
                return getDisplaySize().x;
            }
        });

        // привязка страницы просмотра и ленты к контроллеру
        representationController.attachViews(null, null, null, null, null, pager, tabLayout);

        // запуск контоллера представлений фрагмента
        representationController.start();

        // Content is set last, so the controller's attachViews and start run on views that are not
        // yet attached to the window.
        setContentView(layout);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // повторный запуск активити с новым интентом
        super.onNewIntent(intent);

        if (representationController != null)
        {
            representationController.onNewIntent(intent);
        }
        else
        {
            AppLog.logNull("talvovanNotificationsRepresentationController", "onNewIntent");
        }
    }

    // реализация onResume
    @Override
    public void onResume()
    {
        // Unlike the lifecycle callbacks in the blacklist screen, resume and start are not
        // forwarded to the controller here.
        super.onResume();
    }

    // реализация onStart
    @Override
    public void onStart()
    {
        // передача в базовый класс
        super.onStart();
    }

    // обработка сообщений
    @Override
    public boolean handleMessage(Message message)
    {
        // по умолчанию в базовом классе
        if (super.handleMessage(message)) return true;

        // запрос контроллера
        if (representationController != null)
        {
            // перенаправление в контроллер
            return representationController.handleMessage(message);
        }
        else
        {
            AppLog.logNull("talvovanNotificationsRepresentationController", "handleMessage");
        }

        return false;
    }

    // обработчик кнопки назад
    @Override
    public void onBackPressed()
    {
        // обработка возврата в контроллере
        boolean backProceeded = false;
        if (representationController != null)
        {
            // The controller returns true when it consumed the back press, for example by moving
            // within its own pages.
            backProceeded = representationController.onBackPressed();
        }

        // Only an unconsumed back press reaches the default behaviour.
        if (!backProceeded)
        {
            // поведение по умолчанию
            super.onBackPressed();
        }
    }

    // изменение конфигурации
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (representationController != null)
        {
            // The controller gets no configuration argument, only a signal that the configuration
            // changed.
            representationController.onConfigurationChanged();
        }
        else
        {
            AppLog.logNull("talvovanNotificationsRepresentationController", "onConfigurationChanged");
        }
    }

    @Override
    public void onClick(View v)
    {
    }

    @Override
    public void saveState(Bundle outState)
    {
        try
        {
            // With no bundle to write into, nothing is saved.
            if (outState == null)
            {
                return;
            }

            if (representationController != null)
            {
                // сохранение состояния контроллера
                representationController.saveState(outState);
            }
            else
            {
                // Without a controller, only the type is saved, under the same key that onCreate
                // reads back. The pager history is not written in this branch.
                BundleUtils.putString(outState, "talvovan_notification_type", StringUtils.orDefault(notificationType, ""));
            }
        }
        catch (Exception e)
        {
            // Any exception while saving ends the method without rethrowing, so the bundle may be
            // only partly written.
            return;
        }
    }

    @Override
    public boolean handleFeatureRequest(int featureId)
    {
        switch (featureId)
        {
            // Case 5 falls through to default, so every feature id is handled by the base class.
            case 5:
            default:
                return super.handleFeatureRequest(featureId);
        }
    }
}
