/*
 * Shows a tab listing services and lets the user open, reorder, remove or inspect them. Entries
 * come from ServiceSync as WebService objects in sync mode, or otherwise from ServiceRegistry as
 * ServiceInfo objects sorted by ServiceComparator. onCreateView inflates and caches the layout,
 * then calls setupViews. setupViews styles the list and the empty-state placeholder, fills the
 * shared services list, and creates a ServiceListAdapter with four callbacks. onResume and
 * handleMessage later reload the list or only redraw it. The tab name is passed in through
 * arguments and carried across saveState and applyPendingState.
 */
package ru.talvovan.app_288000025840;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.ServiceListAdapter;
import app.animation.BundleUtils;
import app.animation.ElementActions;
import app.animation.ImageLoader;
import app.animation.ListViewUtils;
import app.animation.Logger;
import app.animation.ServiceSync;
import app.animation.ViewUtils;
import app.contacts.BaseFragment;
import element.UiMetrics;

import model.ChatFactory;
import model.Element;
import model.WebService;

import core.AppLog;
import core.Codes;

import registry.ServiceRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import ru.talvovan.app_288000025840.utils.ConfirmDialog;

import util.StringUtils;

/**
 * форма для отображения списка сервисов
 */
public class ServicesFragment extends BaseFragment implements View.OnClickListener {

  private ListView servicesList;
  private RelativeLayout noServicesLayout;
  private ServiceListAdapter servicesAdapter;
  private String tabName;
  /**
   * Backing list for the screen; it is cleared and refilled in place rather than reassigned, so
   * the reference handed to ServiceListAdapter in setupViews stays the same object.
   */
  private List<Object> services = new ArrayList<>();
  /**
   * Guards setupViews against running twice for one view; onCreateView resets it to false before
   * setting up a freshly inflated view.
   */
  private boolean initialized = false;

    /**
     * Orders ServiceInfo entries by priority descending, then orderNo ascending, then name
     * ignoring case; nulls sort after non-nulls, and pairs that are not both ServiceInfo compare
     * as equal.
     */
    public static final class ServiceComparator implements Comparator<Object>
    {
        @Override
        public int compare(Object objectA, Object objectB)
        {
            if (objectA == null && objectB == null)
            {
                //both missing
                return 0;
            }

            if (objectB == null)
            {
                //nulls go last
                return -1;
            }

            if (objectA == null)
            {
                return 1;
            }

            if (objectA instanceof ServiceRegistry.ServiceInfo && objectB instanceof ServiceRegistry.ServiceInfo)
            {
                ServiceRegistry.ServiceInfo serviceA = (ServiceRegistry.ServiceInfo)objectA;
                ServiceRegistry.ServiceInfo serviceB = (ServiceRegistry.ServiceInfo)objectB;

                //higher priority first
                int diffTypes = serviceA.priority - serviceB.priority;
                if (diffTypes != 0)
                {
                    // Negating the difference makes higher priority come first: priority 5 against
                    // 2 gives 3, returned as -3, so the priority-5 service sorts ahead.
                    return - diffTypes;
                }

                //then by order number ascending
                int diffOrder = serviceA.orderNo - serviceB.orderNo;
                if (diffOrder != 0)
                {
                    // Lower orderNo first, for example 1 against 4 returns -3.
                    return diffOrder;
                }

                //then sort alphabetically
                return serviceA.getName().compareToIgnoreCase(serviceB.getName());
            }

            //if not service than equal order
            return 0;
        }
    }

    /*
     * открывает форму с выбором сервиса
     */
    private void openAddService()
    {
        ((ContactsMainMenuActivity) getActivity()).showAddService();
    }

    /**
     * задает список сервисов отображение
     */
    private void loadServices(final boolean needupdate)
    {
        // The rebuild is handed to BaseActivity.runOnUi because it touches view visibility and the
        // adapter.
        BaseActivity.runOnUi(this, new Runnable()
        {
            @Override
            public void run()
            {
                ArrayList<Object> list = new ArrayList<>();

                // In sync mode the list is taken as ServiceSync returns it and is not sorted; a
                // null result leaves it empty.
                if (AppLog.isSyncMode())
                {
                    ArrayList<WebService> wsList = ServiceSync.getServices();
                    if (wsList != null)
                    {
                        list.addAll(wsList);
                    }
                }
                else
                {
                    HashSet<Object> map = ServiceRegistry.getAll();
                    if (map != null && map.size() > 0)
                    {
                        for (Object s : map)
                        {
                            if (s != null && s instanceof ServiceRegistry.ServiceInfo)
                            {
                                ServiceRegistry.ServiceInfo info = (ServiceRegistry.ServiceInfo) s;
                                // A missing title is only logged; the entry is still added to the
                                // list.
                                if (info.title == null || info.title.length() == 0)
                                {
                                    Logger.warn("Services", String.format("no name of app for %d:%d", info.localId, info.serviceId));
                                }

                                list.add(info);
                                Logger.debug("Services", "added app -> " + info.toString());
                            }
                        }
                    }

                    // prepare runs on the collected list before sorting, so the comparator sees
                    // whatever it sets up.
                    ServiceRegistry.prepare(list);

                    //sort array
                    Collections.sort(list, new ServiceComparator());
                }

                services.clear();
                services.addAll(list);

                //hide or show
                updateEmptyView();

                // setupViews passes false because it creates the adapter after this call, while
                // onResume and messages pass true so an existing adapter redraws.
                if (needupdate)
                {
                    //redraw
                    if(servicesAdapter != null)
                    {
                        servicesAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }


    /**
     * Static so the key can be read without an instance; getTabKey returns the same value.
     */
    public static String getServicesTabKey()
    {
        return "main:services";
    }

    /**
     * hide or show list
     */
    private void updateEmptyView()
    {
        // A null or empty services list counts as no items.
        boolean hasItems = services != null && services.size() > 0;

        if (noServicesLayout != null)
        {
            noServicesLayout.setVisibility(hasItems ? View.GONE : View.VISIBLE);
        }

        if (servicesList != null)
        {
            servicesList.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stores the tab name under "tab_name" in the arguments, which setupViews reads back through
     * resolveArguments.
     */
    public static ServicesFragment newInstance(String tabName) {
        Bundle args = new Bundle();
        args.putString("tab_name", tabName);

        ServicesFragment f = new ServicesFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * initialize fields and controls in inflated view (fragment container)
     */
    public void setupViews(View view, Bundle savedState)
    {
        // setupViews runs once per inflated view. onCreateView resets initialized before calling it for a
        // fresh view.
        if (initialized)
        {
            return;
        }

        if (view == null)
        {
            return;
        }

        //init data (if passed)
        Bundle args = resolveArguments(savedState);
        if (args != null) {
            // A missing "tab_name" yields an empty string; without arguments, tabName keeps its
            // previous value.
            tabName = BundleUtils.getString(args, "tab_name", "");
        }

        //UI fields initialization
        servicesList = (ListView) view.findViewById(R.id.servicesView);
        // The list keeps the scroll position the user leaves it at instead of jumping to the
        // bottom when data changes.
        servicesList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        servicesList.setBackgroundColor(Color.parseColor("#F3F4F7"));
        ListViewUtils.applyStyle(servicesList, getMainActivity(), true);

        //create no-contents view
         noServicesLayout = (RelativeLayout) view.findViewById(R.id.noServicesLayout);

        //настроим заглушку-инструкцию
        LinearLayout noServicesInstructionView = (LinearLayout) view.findViewById(R.id.servicesNoServicesCaptionViewLayout);
        TextView noServicesCaption = (TextView) view.findViewById(R.id.servicesNoServicesCaptionView);
        ViewUtils.applyFont(noServicesCaption, getMainActivity());
        // The same small text size is applied to both placeholder texts.
        float ui_11sp_2_64fraction = UiMetrics.getSmallTextSize();
        ViewUtils.applyTextSize(noServicesCaption, ui_11sp_2_64fraction);
        //fix vertical center padding
        noServicesCaption.setIncludeFontPadding(false);

        //усилим стиль
        ViewUtils.applyBold(noServicesCaption, getMainActivity());

        //добавим отступ
        int padding = (int)noServicesCaption.getTextSize();
        noServicesInstructionView.setPadding(padding, padding, padding, padding);

        noServicesInstructionView.setBackground(null);

        //настроим заглушку с кнопкой создания
        LinearLayout noServicesAddServiceLayout = (LinearLayout) view.findViewById(R.id.servicesNoServicesAddServiceLayout);
        TextView noServicesAddServiceText = (TextView) view.findViewById(R.id.servicesNoServicesAddServiceText);
        ViewUtils.applyFont(noServicesAddServiceText, getMainActivity());
        ViewUtils.applyTextSize(noServicesAddServiceText, ui_11sp_2_64fraction);
        //fix vertical center padding
        noServicesAddServiceText.setIncludeFontPadding(false);
        //добавим отступ
        padding = (int)(noServicesAddServiceText.getTextSize() * 0.5f);
        noServicesAddServiceLayout.setPadding(2 * padding, padding, 2 * padding, padding);
        //задаим обработчик нажатия
        View.OnClickListener addServiceClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openAddService();
            }
        };
        // Both the layout and its text get the listener so a tap anywhere on the button opens the
        // add-service screen.
        noServicesAddServiceLayout.setOnClickListener(addServiceClick);
        noServicesAddServiceText.setOnClickListener(addServiceClick);

        //hide by default
         noServicesLayout.setVisibility(View.GONE);

        // Data is loaded before the adapter is created so the adapter receives the filled services
        // list.
        loadServices(false);
        // The adapter gets four callbacks in order: item open, move, remove and info, plus this
        // fragment as a general click listener.
        servicesAdapter = new ServiceListAdapter(getMainActivity(), services,
                new View.OnClickListener(){
                    @Override
                    public void onClick(View view)
                    {
                        // The adapter is expected to tag each clicked view with its ServiceInfo or
                        // WebService; untagged views are ignored.
                        Object tag = view.getTag();
                        if (tag == null)
                        {
                            return;
                        }

                        if (tag instanceof ServiceRegistry.ServiceInfo)
                        {
                            ServiceRegistry.ServiceInfo service = (ServiceRegistry.ServiceInfo) tag;
                            // A ServiceInfo with its own clickAction runs that action, and no web
                            // activity is started.
                            if (service.clickAction != null)
                            {
                                //own click action takes precedence
                                service.clickAction.execute(getMainActivity());
                            }
                            else
                            {
                                String title = service.title;
                                String startUrl = service.startUrl;
                                String ownUrls = service.ownUrls;
                                // Element ids are passed as "type:id" (serviceId:localId), the
                                // format WebAppUrlActivity reads.
                                String elementIds = String.format("%d:%d", service.serviceId, service.localId);

                                // An empty or null startUrl cannot be opened, so the user sees a
                                // toast and a warning is logged instead.
                                if (startUrl != null && startUrl.length() > 0)
                                {
                                    //start activity
                                    Intent intent = new Intent(getMainActivity(), WebAppUrlActivity.class);
                                    BundleUtils.putExtra(intent, "web_app_title_param", StringUtils.orDefault(title, ""));
                                    BundleUtils.putExtra(intent, "web_app_start_url_param", StringUtils.orDefault(startUrl, ""));
                                    BundleUtils.putExtra(intent, "web_app_own_urls_param", StringUtils.orDefault(ownUrls, ""));
                                    BundleUtils.putExtra(intent, "web_app_element_ids_param", StringUtils.orDefault(elementIds, ""));
                                    // All four extras are defaulted to empty strings, so
                                    // WebAppUrlActivity never receives null for them.
                                    BaseActivity.launch(ServicesFragment.this, intent, "sf:start_app");
                                }
                                else
                                {
                                    //no start url, nothing to start
                                    Toast.makeText(getMainActivity(), String.format("Не задана стартовая ссылка для сервиса (%d:%d)", service.localId, service.serviceId), Toast.LENGTH_LONG).show();
                                    Logger.warn("Services", "! no startUrl for " + service.toString());
                                }
                            }
                        }
                        else if (tag instanceof WebService)
                        {
                            WebService service = (WebService) tag;
                            String title = service.getTitle();
                            String startUrl = service.getStartUrl();
                            // WebService entries never carry own URLs, so this extra is always an
                            // empty string for them.
                            String ownUrls = "";
                            String elementIds = String.format("%d:%d", service.getServiceId(), service.getLocalId());

                            if (startUrl != null && startUrl.length() > 0)
                            {
                                //start activity
                                Intent intent = new Intent(getMainActivity(), WebAppUrlActivity.class);
                                BundleUtils.putExtra(intent, "web_app_title_param", StringUtils.orDefault(title, ""));
                                BundleUtils.putExtra(intent, "web_app_start_url_param", StringUtils.orDefault(startUrl, ""));
                                BundleUtils.putExtra(intent, "web_app_own_urls_param", StringUtils.orDefault(ownUrls, ""));
                                BundleUtils.putExtra(intent, "web_app_element_ids_param", StringUtils.orDefault(elementIds, ""));
                                BaseActivity.launch(ServicesFragment.this, intent, "sf:start_app");
                            }
                            else
                            {
                                //no start url, nothing to start
                                Toast.makeText(getMainActivity(), String.format("Не задана стартовая ссылка для сервиса (%d:%d)", service.getLocalId(), service.getServiceId()), Toast.LENGTH_LONG).show();
                                Logger.warn("Services", "! no startUrl for " + service.toString());
                            }
                        }
                    }
                },
                new ServiceListAdapter.MoveListener()
                {
                    @Override
                    public void onAction(final ServiceRegistry.ServiceInfo service, int action)
                    {
                        // Reordering applies only to registry entries, so it is ignored in sync
                        // mode.
                        if (AppLog.isSyncMode())
                        {
                            //no ui func
                            return;
                        }

                        if (services != null && service != null) {

                            // An entry that is not found keeps index -1, which fails the range
                            // check below and leaves the order unchanged.
                            int index = services.indexOf(service);
                            if (index < 0) {
                                //not found
                            } else {
                                // Action 0 moves the entry up one place and any other action moves
                                // it down.
                                index += action == 0 ? -1 : 1;
                            }

                            // The move works on a copy so that services is changed only inside the
                            // posted runnable, together with the redraw.
                            ArrayList<Object> newlist = new ArrayList<>();
                            newlist.addAll(services);

                            // Moves past either end fail this check: moving the first entry up
                            // gives -1, and moving the last entry down gives the list size.
                            if (index >= 0 && index < newlist.size()) {
                                final boolean last = index == newlist.size() - 1;

                                newlist.remove(service);

                                // With [A,B,C], moving B down gives index 2, which is the last
                                // index, so B is appended and the result is [A,C,B]. Moving B up
                                // gives index 0, so B is inserted at 0 and the result is [B,A,C].
                                if (last) {
                                    newlist.add(service);
                                } else {
                                    newlist.add(index, service);
                                }

                                //apply
                                ServiceRegistry.saveOrder(newlist);

                                // Without a list view or adapter the order is still saved, but the
                                // visible list is not refreshed.
                                if (servicesList != null && servicesAdapter != null) {
                                    //redraw
                                    servicesList.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            services.clear();
                                            services.addAll(newlist);

                                            servicesAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }

                            }
                        }
                    }
                },
                new ServiceListAdapter.RemoveListener()
                {
                    @Override
                    public void onAction(final ServiceRegistry.ServiceInfo service, int action)
                    {
                        if (AppLog.isSyncMode())
                        {
                            //no ui func
                            return;
                        }

                        if (service == null)
                        {
                            return;
                        }

                        // Only action 0 starts a removal; any other action is ignored.
                        if (action == 0)
                        {
                            //remove service
                            ConfirmDialog confirm;
                            // Entries with localId -3 are removed through ServiceRegistry; all
                            // others are deleted through ElementActions.
                            if (service.localId == -3)
                            {
                                confirm = new ConfirmDialog("Сервисы", "Удалить сервис?", 2, -1);
                                DialogActivity.showDialog(getMainActivity(), confirm, new ConfirmDialog.ConfirmListener()
                                {
                                    @Override
                                    public void onResult(ConfirmDialog dialog, int action)
                                    {
                                        // Work proceeds only when the dialog reports result 2, the
                                        // value also passed as its third constructor argument.
                                        if (action == 2)
                                        {
                                            if (servicesList != null && servicesAdapter != null) {
                                                //process & redraw
                                                servicesList.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Registry removal runs inside the posted runnable,
                                                        // so it is skipped entirely when the list view or
                                                        // adapter is missing.
                                                        ServiceRegistry.remove(service);

                                                        //remove local
                                                        services.remove(service);

                                                        servicesAdapter.notifyDataSetChanged();
                                                    }
                                                });
                                            }
                                        }
                                    }

                                }, false);
                            }
                            else
                            {
                                confirm = new ConfirmDialog("Сервисы", "Удалить сервис?", 2, -1);

                                DialogActivity.showDialog(getMainActivity(), confirm, new ConfirmDialog.ConfirmListener() {
                                    @Override
                                    public void onResult(ConfirmDialog dialog, int action) {
                                        if (action == 2) {
                                            // The element is looked up before the local list is
                                            // updated; the delete call below uses it whether or
                                            // not the UI update is posted.
                                            Element e = ChatFactory.findElement(service.serviceId, service.localId);

                                            if (servicesList != null && servicesAdapter != null) {
                                                servicesList.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        //remove local
                                                        services.remove(service);

                                                        servicesAdapter.notifyDataSetChanged();
                                                    }
                                                });
                                            }
                                            //DELETE
                                            ElementActions.delete(e, getMainActivity(), false, "Сервисы", true);
                                        }

                                    }
                                }, false);
                            }
                        }
                    }
                },
                new View.OnClickListener(){
                    @Override
                    public void onClick(View view)
                    {
                        if (view == null)
                        {
                            return;
                        }

                        Object tag = view.getTag();
                        if (tag == null)
                        {
                            return;
                        }

                        int serviceId = -1;
                        int localId = -1;

                        if (tag instanceof ServiceRegistry.ServiceInfo)
                        {
                            ServiceRegistry.ServiceInfo service = (ServiceRegistry.ServiceInfo) tag;
                            serviceId = service.serviceId;
                            localId = service.localId;
                        }
                        else if (tag instanceof WebService)
                        {
                            WebService service = (WebService) tag;
                            serviceId = service.getServiceId();
                            localId = service.getLocalId();
                        }

                        // Both ids must be non-negative; tags of another type leave them at -1, so
                        // nothing opens.
                        if (serviceId >= 0 && localId >= 0)
                        {
                            BaseActivity.openServiceInfo(getMainActivity(), serviceId, localId);
                        }
                    }
                }, this
        );
        servicesList.setDivider(null);
        servicesList.setAdapter(servicesAdapter);

        ((ContactsMainMenuActivity)getActivity()).reportTabEvent(tabName, "services_create");

        //mark initialized
        initialized = true;
    }

    /**
     * Only redraws the existing data and does not reload services; handleMessage uses it for image
     * and other display updates.
     */
    public void refreshAdapter()
    {
        BaseActivity.runOnUi(getMainActivity(), new Runnable()
        {
            @Override
            public void run()
            {
                if (servicesAdapter != null) {
                    servicesAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((ContactsMainMenuActivity)getActivity()).reportTabEvent(tabName, "services_resume");

        //always load services list
        loadServices(true);

        if (AppLog.isSyncMode())
        {
            // In sync mode, the sync is started again each time the tab resumes.
            ServiceSync.start(true);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        ((ContactsMainMenuActivity)getActivity()).reportTabEvent(tabName,  "services_start");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Stores the fragment state into the bundle.
     */
    @Override
    public void saveState(Bundle bundle)
    {
        // A null bundle is skipped; a null tabName is saved as an empty string.
        if (bundle == null) {
            return;
        }

        // An exception from the write is caught here, so saving does not pass it on to the caller.
        try
        {
                BundleUtils.putString(bundle, "tab_name", StringUtils.orDefault(tabName, ""));
            } catch (Exception e)
            {
            }
    }

    @Override
    protected void applyPendingState(Bundle bundle)
    {
        super.applyPendingState(bundle);

        if (bundle == null) {
            return;
        }

        BundleUtils.BundleValue val = null;

        // The current tabName is the default, and it is replaced only when the bundle actually
        // holds the key.
        val = BundleUtils.readString(bundle, "tab_name", tabName);
        if (val != null && val.found) {
            // save value
            tabName = val.value;
        }
    }

    @Override
    public String getTabKey()
    {
        return getServicesTabKey();
    }

    @Override
    public String getDebugName() {
        return "ServicesFragment";
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // Messages the base class handles are returned as consumed and are not processed again
        // here.
        if (super.handleMessage(msg))
        {
            return true;
        }

        switch (msg.what)
        {
            case 185:
                // Message 185 reloads only in sync mode; in that case it falls through into case
                // 3.
                if (!AppLog.isSyncMode())
                {
                    break;
                }

            case 3:
                loadServices(true);
                break;

            case 66:
            {
                // Message 66 reloads only when arg1 is Codes.SERVICE_EVENT or 333; other arg1
                // values are ignored.
                if (msg.arg1 == Codes.SERVICE_EVENT || msg.arg1 == 333)
                {
                    loadServices(true);
                }
                break;
            }

            case 64:
            case 65:
            case 67:
            case ImageLoader.MSG_IMAGE_LOADED:
            case 192:
                refreshAdapter();
                break;
        }
        // Messages handled here still report false, so the caller treats them as not consumed.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The inner logTime call's return value becomes the second argument of the outer call.
        AppLog.logTime("SF.onActivityCreated<", AppLog.logTime("SF.onActivityCreated>", 0L));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A view is inflated and set up only when none is cached.
        if (getCachedView() == null)
        {
            final int layoutId = R.layout.fragment_services_list;

            View myView = inflater.inflate(layoutId, container, false);

            //lazy init (on demand)
            initialized = false;

            // The view is cached before setupViews runs.
            setCachedView(myView);
            setupViews(myView, savedInstanceState);
        } else {
            removeCachedView();
        }

		return getCachedView();
	}

    @Override
    public void onClick(View view) {

    }
}
