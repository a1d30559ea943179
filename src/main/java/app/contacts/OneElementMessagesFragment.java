/*
 * Shows a messages tab for one element, identified by a type and an index read from arguments or
 * saved state under "bundle_param_element". onCreateView inflates the layout once and caches it,
 * then initViews binds the caption and the live-status views. refreshLiveStatus builds one shared
 * updater and posts it to lay out the live-status panel through LiveStatusHelper. The expanded
 * flag is shared by that updater, its toggle listener and onStop. getTabKey turns the type and
 * index into the key dispatched on resume and pause.
 */
package app.contacts;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.animation.LiveStatusHelper;
import app.animation.ViewUtils;
import model.Element;
import app.element.AppStyle;
import core.AppLog;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;

public class OneElementMessagesFragment extends BaseFragment implements View.OnClickListener {

    /**
     * A value of -1 means no element was parsed; with no arguments the tab key becomes
     * "-1:-1=messages".
     */
    private int elementType = -1;
    private int elementIndex = -1;

    private LinearLayout liveStatusLayout;
    private ScrollView liveStatusScroll;
    private TextView liveStatusText;
    private RelativeLayout liveStatusBtnLayout;
    private ImageView liveStatusBtnImage;

    private boolean viewInitialized = false;
    /**
     * Toggled by the panel's button, overwritten by the helper's result, and reset in onStop.
     */
    private boolean liveStatusExpanded = false;
    /**
     * Created lazily on the first refresh and reused by every later one.
     */
    public Runnable liveStatusUpdater = null;

    private String getStatusText() {
        return null;
    }

    private void refreshLiveStatus() {
        if (liveStatusUpdater == null) {
            liveStatusUpdater = new Runnable() {
                @Override
                public void run() {
                    String strStatus = getStatusText();
                    // The border is 10 dp converted to pixels for the current screen density.
                    float fontSize = 10.0f;
                    int border = ViewUtils.dpToPx(fontSize, getMainActivity());
                    Point size = getScreenSize();
                    int width = size.x;
                    // The panel is capped at half the screen height, so a 1080x1920 screen gives a
                    // width of 1080 and a maxHeight of 960.
                    int maxHeight = size.y / 2;
                    LiveStatusHelper.LiveStatusResult statusResult = LiveStatusHelper.updateLiveStatus(
                            liveStatusScroll, liveStatusLayout, liveStatusText, liveStatusBtnLayout, liveStatusBtnImage,
                            strStatus != null ? new SpannableStringBuilder(strStatus) : null,
                            true, width, maxHeight, border, liveStatusExpanded,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Flips the state and re-runs the refresh so the panel redraws
                                    // expanded or collapsed.
                                    liveStatusExpanded = !liveStatusExpanded;
                                    refreshLiveStatus();
                                }
                            }
                    );
                    // The helper's expanded result is adopted, but a collapsed result forces false
                    // even when expanded is reported as true.
                    liveStatusExpanded = statusResult.expanded;
                    if (statusResult.collapsed) {
                        liveStatusExpanded = false;
                    }
                }
            };
        }
        // Skipped until initViews has bound the layout; posting runs the updater from the view's
        // message queue after the current work.
        if (liveStatusLayout != null) {
            liveStatusLayout.post(new Runnable() {
                @Override
                public void run() {
                    BaseActivity.runOnFragment(OneElementMessagesFragment.this, liveStatusUpdater);
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation changes the screen size, so the width and height cap are measured again.
        refreshLiveStatus();
    }

    /**
     * For example, type 3 and index 7 give "3:7=messages".
     */
    public static String messagesKey(int elementType, int elementIndex) {
        return String.format("%d:%d=messages", elementType, elementIndex);
    }

    public void initViews(View view, android.os.Bundle savedInstanceState) {
        // Stops a cached view from being bound twice; viewInitialized is only cleared in
        // onCreateView before a fresh inflate.
        if (viewInitialized) return;
        if (view == null) return;
        // Resets the ids before parsing so old values don't remain when no arguments resolve.
        elementType = -1;
        elementIndex = -1;
        Bundle args = resolveArguments(savedInstanceState);
        if (args != null) {
            AppLog.ElementId elementId = Element.parseElementId(BundleUtils.getString(args, "bundle_param_element", ""));
            elementType = elementId.type;
            elementIndex = elementId.id;
        }
        LinearLayout noMessagesCaptionViewLayout = (LinearLayout) view.findViewById(R.id.oneElementMessagesNoMessagesCaptionViewLayout);
        TextView noMessagesCaptionView = (TextView) view.findViewById(R.id.oneElementNoMessagesCaptionView);
        ViewUtils.applyTypeface(noMessagesCaptionView, getMainActivity());
        ViewUtils.setTextColor(noMessagesCaptionView, AppStyle.textColor());
        noMessagesCaptionView.setIncludeFontPadding(false);
        ViewUtils.applyTextStyle(noMessagesCaptionView, getMainActivity());
        // The padding equals the text size in pixels, so 14 px text gets 14 px on every side.
        int textSize = (int) noMessagesCaptionView.getTextSize();
        noMessagesCaptionViewLayout.setPadding(textSize, textSize, textSize, textSize);
        noMessagesCaptionViewLayout.setBackground(null);
        noMessagesCaptionView.setText("Сообщения недоступны");
        // The caption starts hidden.
        noMessagesCaptionViewLayout.setVisibility(View.GONE);

        liveStatusScroll = (ScrollView) view.findViewById(R.id.oneElementMessagesLiveStatusScrollView);
        liveStatusLayout = (LinearLayout) view.findViewById(R.id.oneElementMessagesLiveStatusLayout);
        liveStatusText = (TextView) view.findViewById(R.id.oneElementMessagesLiveStatusText);
        ViewUtils.initTextView(liveStatusText);
        liveStatusBtnLayout = (RelativeLayout) view.findViewById(R.id.oneElementMessagesLiveStatusBtnLayout);
        liveStatusBtnImage = (ImageView) view.findViewById(R.id.oneElementMessagesLiveStatusBtnImg);
        if (liveStatusLayout != null) {
            // The panel stays hidden until the live-status helper lays it out.
            liveStatusLayout.setVisibility(View.GONE);
        }
        viewInitialized = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
        // Only the first call inflates; viewInitialized is cleared so initViews binds the new
        // view.
        if (getCachedView() == null) {
            View view = inflater.inflate(R.layout.one_element_messages_fragment_layout, container, false);
            viewInitialized = false;
            setCachedView(view);
            initViews(view, savedInstanceState);
        } else {
            removeCachedView();
        }
        return getCachedView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.logTime("OEMF.onActivityCreated<", AppLog.logTime("OEMF.onActivityCreated>", 0L));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dispatches the same tab key as onPause, marking the tab on entry and exit.
        dispatchStringEvent(getTabKey());
        refreshLiveStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatchStringEvent(getTabKey());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Makes the panel start collapsed the next time the fragment is shown.
        liveStatusExpanded = false;
    }

    @Override // app.contacts.BaseFragment
    public boolean handleMessage(Message msg) {
        // The base class handles the message first, and a true result ends handling here.
        boolean processed = super.handleMessage(msg);
        if (processed) return true;
        int i = msg.what;
        return false;
    }

    @Override
    public String getTabKey() {
        return messagesKey(elementType, elementIndex);
    }

    @Override
    public void saveState(Bundle savedInstanceState) {
        // A null bundle is ignored, and any exception while formatting or storing the id is
        // caught, so saving state doesn't throw.
        if (savedInstanceState == null) return;
        try {
            BundleUtils.putString(savedInstanceState, "bundle_param_element", Element.formatElementId(elementType, elementIndex));
        } catch (Exception e) {
        }
    }

    @Override
    public String getDebugName() {
        // For example, type 3 and index 7 give "OneElementMessagesFragment>element=3:7".
        return String.format("OneElementMessagesFragment>%s", new Object[]{String.format("element=%d:%d", Integer.valueOf(elementType), Integer.valueOf(elementIndex))});
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
    }
}
