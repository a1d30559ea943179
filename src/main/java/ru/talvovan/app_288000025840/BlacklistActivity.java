/*
 * Shows the blacklist screen and hands all of its behaviour to a BlacklistController. onCreate
 * inflates the layout, looks up the main container, the clear-list row with its caption, the users
 * list and the empty-state views, and passes them to a new controller through attachViews. Each of
 * onStart, onResume, onPause and onStop calls the base class first and then forwards to the
 * controller. Messages go to the base class first and reach the controller only if the base class
 * does not consume them. Clicks and state saving are accepted but do nothing.
 */
package ru.talvovan.app_288000025840;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.element.BlacklistController;
import core.AppLog;

// активити для представления черного списка
public class BlacklistActivity extends BaseActivity implements View.OnClickListener
{
    // контроллер экранных элементов представления
    private BlacklistController representationController;

    @Override
    public String getLogTag()
    {
        // Fixed tag the base class can use when logging for this screen.
        return "BlacklistActivity";
    }

    // обновление заголовка активити
    @Override
    public void invalidateActionBar()
    {
        super.invalidateActionBar();
        // The title is set after the base refresh has run and before refreshActionBar, so the
        // refreshed bar shows this screen's caption.
        setActionBarTitle("Черный список");
        refreshActionBar();
    }

    // создание активити
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout is inflated with no parent, and every view below is found through this
        // inflated tree rather than through the activity.
        View layout = getInflater(this).inflate(R.layout.activity_blacklist, null);

        setContentView(layout);

        LinearLayout mainLayout = (LinearLayout)layout.findViewById(R.id.activityBlacklistMainLayout);

        LinearLayout clearListLayout = (LinearLayout)layout.findViewById(R.id.activityBlacklistMainClearListLayout);
        TextView clearListCaptionText = (TextView)layout.findViewById(R.id.activityBlacklistMainClearListCaptionText);
        ListView usersListView = (ListView)layout.findViewById(R.id.activityBlacklistUsersListView);

        LinearLayout noUsersTotalLayout = (LinearLayout)layout.findViewById(R.id.activityBlacklistNoUsersTotalLayout);
        LinearLayout noUsersCaptionLayout = (LinearLayout)layout.findViewById(R.id.activityBlacklistNoUsersCaptionLayout);
        TextView noUsersCaptionText = (TextView)layout.findViewById(R.id.activityBlacklistNoUsersCaptionText);

        // создание контроллера представлений
        representationController = new BlacklistController(this);

        // включение обработчика списка в контроллер представлений
        representationController.attachViews(mainLayout, clearListLayout, clearListCaptionText,
                usersListView, noUsersTotalLayout, noUsersCaptionLayout, noUsersCaptionText);
    }

    // реализация onPause
    @Override
    public void onPause()
    {
        // передача в контроллер
        super.onPause();

        // The controller is only assigned in onCreate, so a null here means onCreate did not
        // finish; the call is logged rather than causing a NullPointerException.
        if (representationController != null)
        {
            representationController.onPause();
        }
        else
        {
            AppLog.logMissing("blacklistRepresentationController", "onPause");
        }
    }

    // реализация onResume
    @Override
    public void onResume()
    {
        // передача в контроллер
        super.onResume();

        if (representationController != null)
        {
            representationController.onResume();
        }
        else
        {
            // Same missing-controller logging as onPause, under the name of this callback.
            AppLog.logMissing("blacklistRepresentationController", "onResume");
        }
    }

    // реализация onStart
    @Override
    public void onStart()
    {
        // передача в базовый класс
        super.onStart();

        if (representationController != null)
        {
            representationController.onStart();
        }
        else
        {
            AppLog.logMissing("blacklistRepresentationController", "onStart");
        }
    }

    // реализация onStop
    @Override
    public void onStop()
    {
        // передача в контроллер
        super.onStop();

        if (representationController != null)
        {
            representationController.onStop();
        }
        else
        {
            AppLog.logMissing("blacklistRepresentationController", "onStop");
        }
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
            // Reached only when the base class left the message unhandled and no controller
            // exists.
            AppLog.logMissing("blacklistRepresentationController", "handleMessage");
        }

        // False tells the caller the message was not handled, which happens only when the
        // controller is missing.
        return false;
    }

    /**
     * The activity implements the click listener interface, but clicks are ignored here; the
     * controller owns the list's interaction.
     */
    @Override
    public void onClick(View v)
    {
    }

    // сохранение состояния активити
    @Override
    public void saveState(Bundle outState)
    {
    }
}
