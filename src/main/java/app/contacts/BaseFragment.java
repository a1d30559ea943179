/*
 * Base fragment that ties screen lifecycle events to app-wide services. Start and resume mark the
 * fragment active with its BaseActivity and ActiveScreen, re-register its SilentModeScheduler
 * subscriptions, and schedule its pending DelayedRunner tasks. Pause and stop undo this, hide the
 * soft keyboard and release per-fragment objects. A global layout listener on the root view
 * compares its height with the window's to detect the soft keyboard. Subclasses plug in through
 * the no-op hooks, such as saveState, restoreState, applyPendingState, onRefreshRequested, the
 * keyboard callbacks and getTabKey. A weakly held cached view lets subclasses reuse one inflated
 * layout.
 */
package app.contacts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.animation.AppSession;
import app.animation.DelayedRunner;
import app.animation.DisplayUtils;
import app.animation.Logger;
import app.animation.MarkItem;
import app.animation.SilentModeScheduler;
import app.animation.ViewUtils;
import model.Element;
import core.AppLog;

import ru.talvovan.app_288000025840.ApplicationCustom;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.ActiveScreen;

public class BaseFragment extends Fragment implements Handler.Callback  {

    public interface CleanupListener {
        public void run();
    }

    public interface StringListener {
        public void onString(String value);
    }

    /**
     * When true, pause and stop do not report the fragment inactive to the activity, though start
     * and resume still report it active.
     */
    protected boolean keepActive = false;
    /**
     * Tracks the keyboard state seen by the layout listener, so that only transitions fire the
     * callbacks. Pause and stop reset it to false.
     */
    public boolean keyboardVisible = false;
    /**
     * Filled by addSubscription. Every entry is subscribed on each onStart and unsubscribed on
     * each onStop.
     */
    private Set<SilentModeScheduler.Subscription> subscriptions;
    /**
     * Replayed with its target, key and period on start and removed with the same values on stop.
     */
    private Set<SilentModeScheduler.TimedSubscription> timedSubscriptions;
    /**
     * Set in onViewCreated and cleared in onDestroyView. The keyboard listener and its attach or
     * detach step do nothing while it is null.
     */
    private View rootView = null;
    public boolean resumed = false;
    public boolean notificationsEnabled = true;
    public boolean notificationFlag = true;
    /**
     * Created once and kept, so the very instance that was added to the view tree observer can
     * later be removed.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
    /**
     * Each pair is an id and a task: scheduled with DelayedRunner on resume, cancelled with the
     * same pair on pause.
     */
    private ArrayList<Pair<Integer, Runnable>> pendingRunnables = null;
    /**
     * Sets of objects grouped by integer key. On pause the whole map is handed to
     * BaseActivity.releaseKeyedObjects and dropped, and the next updateKeyedObject call starts a
     * new map.
     */
    private HashMap<Integer, HashSet<Object>> keyedObjects = null;
    private WeakReference<View> viewRef = null;
    private StringListener stringListener = null;
    private CleanupListener cleanupListener = null;
    /**
     * True from pause or stop until the next start or resume.
     */
    private boolean stopped = false;
    /**
     * Set after onPause hides the keyboard, so the following onStop skips a second hide. onStop
     * clears it, so it affects only one stop.
     */
    private boolean skipHideKeyboard = false;
    /**
     * A bundle given to applyPendingState on the next resume and then discarded, so it is applied
     * at most once.
     */
    private Bundle pendingState = null;
    /**
     * Holds restoreState's result for the latest onCreate, and is false when there was no saved
     * state.
     */
    private boolean stateRestored = false;
    private void clearPendingState() {
        pendingState = null;
    }

    /**
     * Null-safe label for logs: a BaseFragment gives its debug name, any other fragment gives
     * toString.
     */
    public static String describeFragment(Fragment fragment) {
        if (fragment == null)
            return "fragment_is_null";

        if (fragment instanceof BaseFragment)
            return ((BaseFragment) fragment).getDebugName();

        return fragment.toString();
    }

    /**
     * The keyboard is counted as shown when the window's root view is taller than the fragment
     * root by more than 200 dp. For example, at 3 px per dp the threshold is 600 px, so heights of
     * 1920 and 1100 (difference 820) mean shown. The callbacks fire only when the state changes,
     * and each callback runs before the flag is updated.
     */
    private void setLayoutListenerEnabled(boolean enabled) {
        if (layoutListener == null) {
            layoutListener =
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (rootView != null) {
                                int keypHeight =
                                        rootView.getRootView().getHeight() - rootView.getHeight();
                                if (keypHeight
                                        > ViewUtils.dpToPx(200.0F, ApplicationCustom.getAppContext())) {
                                    if (!keyboardVisible) {
                                        onKeyboardShown(keypHeight);
                                        keyboardVisible = true;
                                    } else
                                        return;
                                } else {
                                    if (keyboardVisible) {
                                        onKeyboardHidden(keypHeight);
                                        keyboardVisible = false;
                                    } else
                                        return;
                                }
                            }
                        }
                    };
        }

        if (rootView == null || layoutListener == null)
            return;

        if (enabled)
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        else {
            // ViewTreeObserver offers removeOnGlobalLayoutListener from API 16 on and the older
            // removeGlobalOnLayoutListener before it. This branch picks between the two.
            if (AppLog.isApiAtLeast(16))
                rootView
                        .getViewTreeObserver()
                        .removeOnGlobalLayoutListener(layoutListener);
            else
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
    }

    @Override
    public void onPause() {
        // The order matters: the fragment is marked stopped and reported inactive (unless
        // keepActive) first. Delayed tasks are then cancelled and keyed objects released. Only
        // after that is the keyboard hidden, with the flag set so onStop does not hide it again.
        // Marks tied to this instance id are released, the refresh hook is called with false, and
        // the keyboard listener is detached last.
        this.stopped = true;
        Logger.info("EVENT", "onPause:" + this);
        resumed = false;
        if (keepActive == false)
            notifyActiveChanged(false);
        runPendingTasks(false);
        BaseActivity.releaseKeyedObjects(keyedObjects, "bf.onpause");
        keyedObjects = null;
        hideKeyboard();
        skipHideKeyboard = true;
        MarkItem.release(getInstanceId());
        onRefreshRequested(false);
        keyboardVisible = false;
        setLayoutListenerEnabled(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        this.stopped = false;
        Logger.info("EVENT", "onResume:" + this);
        super.onResume();
        AppLog.refresh();
        // Runs after super.onResume, and the state is cleared at once so a later resume does not
        // apply it again.
        applyPendingState(this.pendingState);
        clearPendingState();
        // Registers under getTabKey, so subclasses that override it, such as AllMarksFragment,
        // appear under their own key. notificationsEnabled false skips the registration entirely.
        if (notificationsEnabled)
            ActiveScreen.setActiveScreen(this.getTabKey(), this.notificationFlag);
        resumed = true;
        AppSession.touch();
        notifyActiveChanged(true);
        runPendingTasks(true);
        setLayoutListenerEnabled(true);
    }

    @Override
    public void onSaveInstanceState(Bundle x) {
        // The subclass hook runs after the framework has written its own state, and any exception
        // from it is dropped.
        super.onSaveInstanceState(x);
        try {
            Logger.debug("BF", String.format("%s>save_state", this.toString()));
            this.saveState(x);
        }
        catch (Exception e) { }
    }

    @Override
    public void onStart() {
        this.stopped = false;
        Logger.info("EVENT", "onStart:" + this);
        super.onStart();
        if (notificationsEnabled)
            ActiveScreen.setActiveScreen(this.getTabKey(), this.notificationFlag);
        AppSession.touch();
        // Subscriptions live only between start and stop. Each start registers every recorded
        // entry again, matching the unsubscribe loop in onStop.
        if (subscriptions != null) {
            for (SilentModeScheduler.Subscription s : subscriptions)
            if (s != null)
                SilentModeScheduler.subscribe(s.target, s.key);
        }
        if (timedSubscriptions != null) {
            for (SilentModeScheduler.TimedSubscription s : timedSubscriptions)
            if (s != null)
                SilentModeScheduler.subscribeTimed(s.getTarget(), s.key, s.period);
        }
        notifyActiveChanged(true);
    }

    @Override
    public void onStop() {
        this.stopped = true;
        Logger.info("EVENT", "onStop:" + this);
        if (keepActive == false)
            notifyActiveChanged(false);
        if (subscriptions != null) {
            for (SilentModeScheduler.Subscription s : subscriptions)
                if (s != null)
                    SilentModeScheduler.unsubscribe(
                            s.target, s.key, -1);
        }
        if (timedSubscriptions != null) {
            for (SilentModeScheduler.TimedSubscription s : timedSubscriptions)
                if (s != null)
                    SilentModeScheduler.unsubscribeTimed(s.getTarget(), s.key, s.period);
        }
        // If onPause already hid the keyboard, this stop only clears the flag. A stop without a
        // preceding pause hides it here.
        if (skipHideKeyboard)
            skipHideKeyboard = false;
        else
            hideKeyboard();
        keyboardVisible = false;
        setLayoutListenerEnabled(false);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The root view must be stored before enabling the listener, because
        // setLayoutListenerEnabled returns early while rootView is null.
        rootView = view;
        super.onViewCreated(view, savedInstanceState);
        setLayoutListenerEnabled(true);
    }

    /**
     * Only records the subscription, which takes effect at the next onStart. A call made after
     * onStart is therefore not registered until the fragment starts again. The set is created on
     * first use, and the element may be null.
     */
    protected void addSubscription(Element e, int interval) {
        if (subscriptions == null)
            subscriptions = new HashSet<SilentModeScheduler.Subscription>();
        SilentModeScheduler.Subscription s =
                new SilentModeScheduler.Subscription(e, interval, 0L, -1);
        subscriptions.add(s);
    }

    public void onKeyboardHidden(int height) {}

    public void onKeyboardShown(int height) {}

    public boolean restoreState(Bundle x) { return false; }

    public void saveState(Bundle x) {}

    protected void applyPendingState(Bundle state) {

    }

    /**
     * Default key for ActiveScreen, which is the class's simple name. Subclasses override it to
     * get a stable key.
     */
    public String getTabKey() {
        return this.getClass().getSimpleName();
    }

    /**
     * Falls back to a 0 by 0 size when the window size cannot be read, for example with no
     * attached activity, and logs the error.
     */
    public Point getScreenSize() {
        try {
            return DisplayUtils.getWindowSize(getActivity());
        }
        catch (Exception e) {
            Logger.error(e);
            return new Point(0, 0);
        }
    }

    public String getDebugName() {
        return this.toString();
    }

    /**
     * Null when the host activity is missing or is not a BaseActivity.
     */
    public Handler getMainHandler() {
        if (getActivity() instanceof BaseActivity)
            return ((BaseActivity)getActivity()).getHandler();
        return null;
    }

    /**
     * Identity used to match refresh messages and to release this fragment's marks on pause. It is
     * the object's toString, so it differs between instances of the same class.
     */
    public String getInstanceId() {
        return this.toString();
    }

    public BaseActivity getMainActivity() {
        FragmentActivity parent = this.getActivity();
        if (parent == null) return null;
        if (parent instanceof BaseActivity)
            return (BaseActivity) parent;
        return null;
    }

    /**
     * The saved bundle wholly replaces the arguments whenever it is non-null. Keys are not merged,
     * so entries present only in the arguments are not read after a restore.
     */
    public Bundle resolveArguments(Bundle outerBundle) {
        return (outerBundle == null) ? this.getArguments() : outerBundle;
    }

    public View getCachedView() {
        if (viewRef == null) return null;
        return viewRef.get();
    }

    public boolean allowsBackPress() { return false; }

    /**
     * Message 20 is a refresh request. With a null obj the hook is called with false but the
     * message is still reported unhandled, so other handlers also see it. With a String obj equal
     * to this instance id, arg2 chooses the mode: 0 gives background true and 1 gives false, and
     * the message is consumed. Any other message returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // refresh request; obj holds the instance id of the target fragment
        if (msg.what == 20) {

            if (msg.obj == null) {
                onRefreshRequested(false);
                return false;
            }

            if (msg.obj instanceof String) {
                String target = (String) msg.obj;
                if (target.equals(getInstanceId())) {
                    boolean background = ((msg.arg2 == 0) ? true : false);
                    onRefreshRequested(background);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hides the soft keyboard using the window token of the activity's focused view. It does
     * nothing without an activity or a focused view.
     */
    public void hideKeyboard() {
        Activity baseActivity = getActivity();

        if (baseActivity == null)
            return;

        View view = baseActivity.getCurrentFocus();

        if (view != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager)
                            baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void notifyCleanup() {
        if (this.cleanupListener != null) {
            cleanupListener.run();
        }
    }

    public void onReady() {}

    public void dispatchStringEvent(String value) {
        if (this.stringListener != null) {
            stringListener.onString(value);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on every creation, then set from restoreState only when the framework supplied
        // saved state.
        stateRestored = false;
        if (savedInstanceState != null) {
            Logger.debug("BF", String.format("%s>load_state", this.toString()));
            stateRestored = restoreState(savedInstanceState);
        }
    }

    /**
     * Detaches the cached view by clearing all children of its current parent, not just this view.
     * Errors are logged rather than thrown.
     */
    public void removeCachedView() {
        try {
            View view = this.getCachedView();

            if (view == null)
                return;

            ViewGroup parentViewGroup = (ViewGroup) view.getParent();

            if (parentViewGroup != null)
                parentViewGroup.removeAllViews();

        } catch (Exception e) {
            Logger.error(e);
            Logger.warn(
                    "BFRAGM",
                    String.format(
                            "%s invalidateTotalView e=%s", this.toString(), e.getMessage()));
        }
    }

    /**
     * Reports the change only when the host is a BaseActivity; otherwise the call is ignored.
     */
    public void notifyActiveChanged(boolean becameActive) {
        if (getActivity() instanceof BaseActivity)
            ((BaseActivity)getActivity()).setFragmentActive(this, becameActive);
    }

    public void onRefreshRequested(boolean background) {}

    public void setCleanupListener(CleanupListener cl) {
        this.cleanupListener = cl;
    }

    /**
     * A null object is ignored. Otherwise the key's set is fetched, or created if absent, and
     * updated under a lock on the map, then stored back. For example, adding A under key 5 stores
     * {A}, and removing A afterwards leaves an empty set under 5, not a missing key.
     */
    public void updateKeyedObject(final int key, Object obj, boolean active) {
        if (obj == null) {
            return;
        }

        if (keyedObjects == null) {
            keyedObjects = new HashMap<Integer, HashSet<Object>>();
        }

        HashSet<Object> list = keyedObjects.get(key);

        if (list == null) {
            list = new HashSet<Object>();
        }

        if (keyedObjects != null) {
            synchronized (keyedObjects) {
                if (active) {
                    list.add(obj);
                } else {
                    list.remove(obj);
                }

                keyedObjects.put(key, list);
            }
        }
    }
    /**
     * Walks every stored pair, skipping null entries. When active each task is scheduled,
     * otherwise each is cancelled. The list is kept, so the same tasks are scheduled again on the
     * next resume.
     */
    public void runPendingTasks(boolean active) {
        if (this.pendingRunnables == null || this.pendingRunnables.size() == 0)
            return;
        Iterator<Pair<Integer, Runnable>> i = pendingRunnables.iterator();
        if (i == null)
            return;
        while (i.hasNext()) {
            Pair<Integer, Runnable> p = i.next();
            if (p == null) continue;
            int id = p.first;
            Runnable runnable = p.second;
            if (active)
                DelayedRunner.schedule(id, runnable);
            else
                DelayedRunner.cancel(id, runnable);
        }
    }

    public void setStringListener(StringListener sl) {
        stringListener = sl;
    }

    public void setPendingState(Bundle state) {
        this.pendingState = state;
    }

    /**
     * The view is held only weakly, so getCachedView can return null once nothing else references
     * it.
     */
    public void setCachedView(View view) {
        viewRef = new WeakReference<View>(view);
    }

    @Override
    public void onDestroyView() {
        // Dropping both references means the next onCreateView sees no cached view and inflates a
        // new one, and the keyboard listener stays inactive until onViewCreated sets the root view
        // again.
        viewRef = null;
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    /** The tag the fragment is known by (its tab's code when the launcher shows it). */
    public String getFragmentTag() {
        return getTag();
    }

    /** The fragment's state for the log. */
    public String describe() {
        return getDebugName();
    }

    /** Back pressed while the fragment is shown: true when it took it; the activity goes back otherwise. */
    public boolean onBackPressed() {
        return false;
    }

    /** The caption shown while the tab refreshes its data. */
    public String getRefreshCaption() {
        return "";
    }
}
