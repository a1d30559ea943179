/*
 * Inflates the marks screen once, keeps it as a cached view, and wires it to a MarksPresenter.
 * bindViews reads the view mode, the color and reminder filters and a reminder flag from the saved
 * state, or from the arguments when there is no saved state. It then looks up every child view,
 * builds the presenter and hands it all of those views. After that, pause, resume, reload requests
 * and messages not consumed by BaseFragment are forwarded to the presenter. saveState writes the
 * presenter's current mode and filters under the same keys bindViews reads, so a recreated
 * fragment starts the new presenter from where the old one stopped.
 */
package app.contacts;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.element.MarksPresenter;

import ru.talvovan.app_288000025840.ContactsMainMenuActivity;
import ru.talvovan.app_288000025840.R;

public class AllMarksFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Guards bindViews so the presenter is built only once per inflated view. onCreateView resets
     * it to false before binding a freshly inflated layout, and bindViews sets it true only after
     * the presenter is fully bound.
     */
    private boolean viewCreated = false;
    /**
     * Null until bindViews has run on a non-null view, which is why every forwarding method checks
     * it first.
     */
    private MarksPresenter marksPresenter;
    /**
     * Filled from the "tab_name" bundle entry in bindViews, or "" when the entry is absent. It is
     * used for activity logging and written back by saveState.
     */
    private String tabName;

    /**
     * Fixed key that getTabKey returns instead of BaseFragment's class-name default, so
     * BaseFragment registers this screen with ActiveScreen under this key.
     */
    public static String getAllMarksKey() {
        return "main:all_marks";
    }

    /**
     * Stores the arguments that bindViews reads when there is no saved state. The key strings here
     * must match the ones read there exactly.
     */
    public static AllMarksFragment newInstance(String tabName, boolean needToShowReminders) {

        Bundle arguments = new Bundle();

        arguments.putString("tab_name", tabName);
        // The flag is stored as text ("true" or "false"), not as a boolean. bindViews enables
        // reminders only when the text equals String.valueOf(true).
        arguments.putString("NEED_TO_SHOW_ACTIVE_REMINDERS", String.valueOf(needToShowReminders));

        AllMarksFragment allMarksFragment = new AllMarksFragment();

        allMarksFragment.setArguments(arguments);

        return allMarksFragment;
    }

    @Override
    public void onPause() {

        super.onPause();

        // The presenter is missing if the view was never bound, so pausing then only runs the
        // base-class work.
        if (marksPresenter != null)
            marksPresenter.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        ((ContactsMainMenuActivity) getActivity()).logTab(tabName, "allMarksFragment_resume");

        // Same guard as onPause: resuming before bindViews has built the presenter forwards
        // nothing.
        if (marksPresenter != null)
            marksPresenter.onResume();
    }


    @Override
    public void onStart() {

        super.onStart();

        ((ContactsMainMenuActivity) getActivity()).logTab(tabName, "allMarksFragment_start");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void saveState(Bundle outState) {

        // Called from BaseFragment.onSaveInstanceState with the framework's bundle; a null bundle
        // writes nothing.
        if (outState == null)
            return;

        // Any exception while writing is swallowed, so saving state never propagates a failure to
        // the lifecycle call.
        try {
            BundleUtils.putString(outState, "tab_name", this.tabName);

            if (marksPresenter != null) {

                // These three keys are the ones bindViews reads back. Because resolveArguments
                // prefers saved state over the arguments, a restored bundle replaces the
                // newInstance values. The flag key "NEED_TO_SHOW_ACTIVE_REMINDERS" is not written
                // here, so after a restore it reads as "" and active reminders start off.
                BundleUtils.putInt(outState,
                        "MARKS_VIEW_MODE",
                        marksPresenter.getMarksViewMode()
                );

                BundleUtils.putInt(outState,
                        "COLOR_FILTER_VALUE",
                        marksPresenter.getColorFilterValue()
                );

                BundleUtils.putInt(outState,
                        "REMINDER_FILTER_VALUE",
                        marksPresenter.getReminderFilterValue()
                );
            }

        } catch (Exception ignored) { }
    }

    @Override
    public String getTabKey() {
        return getAllMarksKey();
    }

    @Override
    public boolean handleMessage(Message msg) {

        // BaseFragment gets first chance, consuming a refresh message (what 20) addressed to this
        // instance; only unconsumed messages reach the presenter.
        if (super.handleMessage(msg))
            return true;

        if (marksPresenter == null)
            return false;

        // Before binding there is no presenter, so the message is reported as unhandled.
        return marksPresenter.handleMessage(msg);
    }

    @Override
    public void onClick(View v) { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflation and binding happen only when no view is cached. The cache is a weak reference
        // cleared in onDestroyView, so a view recreation after the view is destroyed inflates and
        // binds again.
        if (getCachedView() == null) {

            View view = inflater.inflate(
                    R.layout.all_marks_fragment_layout,
                    container,
                    false
            );

            // Reset so bindViews builds a new presenter for the view just inflated, rather than
            // returning early on the flag left from the previous view.
            this.viewCreated = false;

            this.setCachedView(view);

            this.bindViews(view, savedInstanceState);

        } else
            removeCachedView();

        return getCachedView();
    }

    /**
     * Does nothing when already bound or when the view is null. Otherwise it resolves the bundle
     * and takes settings from it, with defaults where keys are missing. It registers a scheduler
     * subscription, finds all child views and creates the presenter. The presenter receives the
     * settings and the views, in that order.
     */
    public void bindViews(View view, Bundle savedInstanceState) {

        LinearLayout totalLayoutAlarms;
        ImageView allMarksAlarmImage;
        TextView allMarksAlarmCaption;
        RelativeLayout allMarksAlarmAnimationLayout;
        TextView allMarksAlarmAnimationCountText;


        LinearLayout allMarksFragmentSearchLayout;
        ImageView allMarksFragmentSearchBtn;
        LinearLayout allMarksFragmentSearchEditLayout;
        EditText allMarksFragmentSearchText;
        LinearLayout allMarksFragmentSearchBtnLay;
        ImageView allMarksFragmentSearchBtn1;
        ImageView allMarksFragmentSearchPrg;
        LinearLayout allMarksFragmentSearchNavigationLayout;
        TextView allMarksFragmentSearchNavigationText;
        ImageView allMarksFragmentSearchNavigationNextBtn;
        ImageView allMarksFragmentSearchNavigationPrevBtn;
        LinearLayout allMarksFragmentSearchCloseLay;
        ImageView allMarksFragmentSearchClose;


        LinearLayout allMarksFragmentDropFiltersImgLayout;
        ImageView allMarksFragmentDropFiltersImg;
        LinearLayout allMarksFragmentFilterLayout;
        LinearLayout allMarksFragmentColorFilterLayout;
        Spinner allMarksFragmentColorFilter;
        ImageView allMarksFragmentColorFilterImage;
        LinearLayout allMarksFragmentReminderFilterLayout;
        Spinner allMarksFragmentReminderFilter;
        ImageView allMarksFragmentReminderFilterImage;
        LinearLayout allMarksFragmentSearchBtnLay2;
        ImageView allMarksFragmentSearchBtn2;


        LinearLayout allMarksFragmentTotalMarksListViewLayout;
        ListView allMarksFragmentTotalMarksListView;

        LinearLayout allMarksFragmentLastMarksListViewLayout;
        ExpandableListView allMarksFragmentLastMarksExpandableListView;

        LinearLayout allMarksFragmentNoMarksTotalLayout;
        LinearLayout allMarksFragmentNoMarksReminderLayout;
        TextView allMarksFragmentNoMarksReminderMessage;
        TextView allMarksFragmentNoMarksReminderButtonHide;
        TextView allMarksFragmentNoMarksCaptionText;

        LinearLayout allMarksFragmentPreloaderLayout;
        ImageView allMarksFragmentPreloaderImageView;

        LinearLayout allMarksFragmentFavoriteLayout;
        ImageView allMarksFragmentFavoriteImg;

        if (viewCreated)
            return;

        if (view == null)
            return;

        /* Check for arguments */

        Bundle arguments = resolveArguments(savedInstanceState);

        // Defaults used when neither saved state nor arguments exist, or when a key is missing:
        // view mode 1, both filters 0, active reminders off.
        int marksViewMode = 1;

        int colorFilterValue = 0;

        int reminderFilterValue = 0;

        boolean needToShowActiveReminders = false;

        if (arguments != null) {

            tabName = BundleUtils.getString(arguments, "tab_name", "");

            String needToShowReminders = BundleUtils.getString(
                    arguments,
                    "NEED_TO_SHOW_ACTIVE_REMINDERS",
                    ""
            );

            // Only the exact text "true" turns reminders on. Absent, "" or "false" all leave it
            // off.
            if (needToShowReminders.equals(String.valueOf(true)))
                needToShowActiveReminders = true;

            marksViewMode = BundleUtils.getInt(
                    arguments,
                    "MARKS_VIEW_MODE",
                    1
            );

            colorFilterValue = BundleUtils.getInt(
                    arguments,
                    "COLOR_FILTER_VALUE",
                    0
            );

            reminderFilterValue = BundleUtils.getInt(
                    arguments,
                    "REMINDER_FILTER_VALUE",
                    0
            );
        }

        // Records a subscription with no element and interval 3. It is not registered here:
        // BaseFragment.onStart subscribes every recorded entry with SilentModeScheduler, and
        // onStop unsubscribes them.
        addSubscription(
                null,
                3
        );


        // Each lookup returns null if the id is not in the inflated layout, and such a null is
        // passed on to the presenter unchanged.
        totalLayoutAlarms = view.findViewById(R.id.allMarksAlarmsLayout);

        allMarksAlarmImage = view.findViewById(R.id.allMarksAlarmImage);

        allMarksAlarmCaption = view.findViewById(R.id.allMarksAlarmCaption);

        allMarksAlarmAnimationLayout = view.findViewById(R.id.allMarksAlarmAnimationLayout);

        allMarksAlarmAnimationCountText = view.findViewById(R.id.allMarksAlarmAnimationCountText);


        allMarksFragmentSearchLayout = view.findViewById(R.id.allMarksFragmentSearchLayout);

        allMarksFragmentSearchBtn = view.findViewById(R.id.allMarksFragmentSearchBtn);

        allMarksFragmentSearchEditLayout = view.findViewById(R.id.allMarksFragmentSearchEditLayout);

        allMarksFragmentSearchText = view.findViewById(R.id.allMarksFragmentSearchText);

        allMarksFragmentSearchBtnLay = view.findViewById(
                R.id.allMarksFragmentSearchBtnDefaultLayout
        );

        allMarksFragmentSearchBtn1 = view.findViewById(R.id.allMarksFragmentSearchBtnDefault);

        allMarksFragmentSearchPrg = view.findViewById(R.id.allMarksFragmentSearchProgress);

        allMarksFragmentSearchNavigationLayout = view.findViewById(
                R.id.allMarksFragmentSearchNavigationLayout
        );

        allMarksFragmentSearchNavigationText = view.findViewById(
                R.id.allMarksFragmentSearchNavigationText
        );

        allMarksFragmentSearchNavigationNextBtn = view.findViewById(
                R.id.allMarksFragmentSearchNavigationNextBtn
        );

        allMarksFragmentSearchNavigationPrevBtn = view.findViewById(
                R.id.allMarksFragmentSearchNavigationPrevBtn
        );

        allMarksFragmentSearchCloseLay = view.findViewById(
                R.id.allMarksFragmentSearchCloseLay
        );

        allMarksFragmentSearchClose = view.findViewById(
                R.id.allMarksFragmentSearchClose
        );


        allMarksFragmentDropFiltersImgLayout = view.findViewById(
                R.id.allMarksFragmentDropFiltersImgLayout
        );

        allMarksFragmentDropFiltersImg = view.findViewById(
                R.id.allMarksFragmentDropFiltersImg
        );


        allMarksFragmentFilterLayout = view.findViewById(R.id.allMarksFragmentFilterLayout);

        allMarksFragmentColorFilterLayout = view.findViewById(
                R.id.allMarksFragmentColorFilterLayout
        );

        allMarksFragmentColorFilter = view.findViewById(
                R.id.allMarksFragmentColorFilter
        );

        allMarksFragmentColorFilterImage = view.findViewById(
                R.id.allMarksFragmentColorFilterImage
        );

        allMarksFragmentReminderFilterLayout = view.findViewById(
                R.id.allMarksFragmentReminderFilterLayout
        );

        allMarksFragmentReminderFilter = view.findViewById(
                R.id.allMarksFragmentReminderFilter
        );

        allMarksFragmentReminderFilterImage = view.findViewById(
                R.id.allMarksFragmentReminderFilterImage
        );

        allMarksFragmentSearchBtnLay2 =  view.findViewById(
                R.id.allMarksFragmentSearchBtnLay
        );

        allMarksFragmentSearchBtn2 = view.findViewById(
                R.id.allMarksFragmentSearchBtnFromFilters
        );


        allMarksFragmentTotalMarksListViewLayout = view.findViewById(
                R.id.allMarksFragmentTotalMarksListViewLayout
        );
        allMarksFragmentTotalMarksListView = view.findViewById(
                R.id.allMarksFragmentTotalMarksListView
        );

        allMarksFragmentLastMarksListViewLayout = view.findViewById(
                R.id.allMarksFragmentLastMarksListViewLayout
        );
        allMarksFragmentLastMarksExpandableListView = view.findViewById(
                R.id.allMarksFragmentLastMarksExpandableListView
        );

        allMarksFragmentNoMarksTotalLayout =  view.findViewById(
                R.id.allMarksFragmentNoMarksTotalLayout
        );

        allMarksFragmentNoMarksReminderLayout =  view.findViewById(
                R.id.allMarksFragmentNoMarksReminderLayout
        );

        allMarksFragmentNoMarksReminderMessage =  view.findViewById(
                R.id.allMarksFragmentNoMarksReminderMessage
        );

        allMarksFragmentNoMarksReminderButtonHide =  view.findViewById(
                R.id.allMarksFragmentNoMarksReminderButtonHide
        );

        allMarksFragmentNoMarksCaptionText = view.findViewById(
                R.id.allMarksFragmentNoMarksCaptionText
        );

        allMarksFragmentPreloaderLayout = view.findViewById(
                R.id.allMarksFragmentPreloaderLayout
        );

        allMarksFragmentPreloaderImageView = view.findViewById(
                R.id.allMarksFragmentPreloaderImageView
        );

        allMarksFragmentFavoriteLayout = view.findViewById(
                R.id.allMarksFragmentFavoriteLayout
        );

        allMarksFragmentFavoriteImg = view.findViewById(
                R.id.allMarksFragmentFavoriteImg
        );


        /* Create mark presenter */

        marksPresenter = new MarksPresenter(
                getMainActivity(),
                this,
                marksViewMode,
                needToShowActiveReminders,
                colorFilterValue,
                reminderFilterValue
        );

        // The arguments are positional and many share a type (ImageView, LinearLayout, TextView),
        // so swapping two of them still compiles. The order must follow MarksPresenter.bindViews'
        // parameter list.
        marksPresenter.bindViews(
                totalLayoutAlarms,
                allMarksAlarmImage,
                allMarksAlarmCaption,
                allMarksAlarmAnimationLayout,
                allMarksAlarmAnimationCountText,
                allMarksFragmentSearchLayout,
                allMarksFragmentSearchBtn,
                allMarksFragmentSearchEditLayout,
                allMarksFragmentSearchText,
                allMarksFragmentSearchBtnLay,
                allMarksFragmentSearchBtn1,
                allMarksFragmentSearchPrg,
                allMarksFragmentSearchNavigationLayout,
                allMarksFragmentSearchNavigationText,
                allMarksFragmentSearchNavigationNextBtn,
                allMarksFragmentSearchNavigationPrevBtn,
                allMarksFragmentSearchCloseLay,
                allMarksFragmentSearchClose,
                allMarksFragmentDropFiltersImgLayout,
                allMarksFragmentDropFiltersImg,
                allMarksFragmentFilterLayout,
                allMarksFragmentColorFilterLayout,
                allMarksFragmentColorFilter,
                allMarksFragmentColorFilterImage,
                allMarksFragmentReminderFilterLayout,
                allMarksFragmentReminderFilter,
                allMarksFragmentReminderFilterImage,
                allMarksFragmentSearchBtnLay2,
                allMarksFragmentSearchBtn2,
                allMarksFragmentTotalMarksListViewLayout,
                allMarksFragmentTotalMarksListView,
                allMarksFragmentLastMarksListViewLayout,
                allMarksFragmentLastMarksExpandableListView,
                allMarksFragmentNoMarksTotalLayout,
                allMarksFragmentNoMarksReminderLayout,
                allMarksFragmentNoMarksReminderMessage,
                allMarksFragmentNoMarksReminderButtonHide,
                allMarksFragmentNoMarksCaptionText,
                allMarksFragmentPreloaderLayout,
                allMarksFragmentPreloaderImageView,
                allMarksFragmentFavoriteLayout,
                allMarksFragmentFavoriteImg
        );

        ((ContactsMainMenuActivity) getActivity()).logTab(tabName, "allMarksFragment_create");

        // Set last, so an early return leaves the flag false and a later call can still bind.
        viewCreated = true;
    }

    /**
     * Before binding there is no presenter, and a reload request is silently ignored.
     */
    public void reloadMarks() {

        if (marksPresenter == null)
            return;

        marksPresenter.reloadMarks();
    }
}
