/*
 * A tab fragment that shows one of two panels: a block of link buttons with an image, or an
 * embedded web page run by AppUrlController. reloadHomepage picks the panel on every resume, from
 * the sync session state in sync mode or from AppConfig otherwise. While appUrlReady is true, back
 * presses, handler messages, activity results and log requests go to the web controller. While it
 * is false, image-load messages update the links panel instead. initViews builds the views and
 * both controllers once per inflated view, and reloadHomepage needs them to exist before it opens
 * a page.
 */
package app.contacts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.element.AppUrlController;
import app.element.LinksController;

import app.animation.AppConfig;
import app.animation.BundleUtils;
import app.animation.ImageLoader;
import app.animation.ServiceSync;

import model.Element;
import core.AppLog;
import util.StringUtils;

import ru.talvovan.app_288000025840.ContactsMainMenuActivity;
import ru.talvovan.app_288000025840.R;
import ru.talvovan.app_288000025840.utils.OwnWebView;

public class TalvovanHomepageFragment extends BaseFragment implements View.OnClickListener {

    private LinearLayout linksLayout;       // блок с кнопками доступа
    private LinearLayout appUrlLayout;      // блок с данными облака
    private AppUrlController appUrlController;
    private LinksController linksController;

    /**
     * True only after reloadHomepage chose the web panel; every call forwarded to appUrlController
     * checks this flag first.
     */
    private boolean appUrlReady = false;
    private String lastAppUrl = "";         // запомнить адрес облака из профиля (для сброса контроллера, когда изменился)
    private String pendingUrl = "";
    /**
     * Holds the links state string from the last reload, not a page address.
     */
    private String currentUrl = "";
    private Element pendingRequest = null;
    /**
     * Image address for the links panel. Each reload resets it to null, and handleMessage compares
     * it with the key of a loaded image. The local appUrl in reloadHomepage hides this field.
     */
    private String appUrl = null;
    private String tabName;

    public int tabIndex=0;

    private boolean viewsCreated = false;  // признак созданных контролов
    private boolean argsRead = false;      // флаг перечитывания разобранных аргументов

    /**
     * Same tag that getFragmentTag returns, so the tag can be known without creating an instance.
     */
    public static String getHomepageTag() {
        return "main:brandhomepage";
    }

    /**
     * The "tab_name" key is the one that initViews, saveState and applyPendingState read and
     * write.
     */
    public static TalvovanHomepageFragment newInstance(String tabName) {
        // передаём имя вкладки в аргументах фрагмента
        Bundle Args = new Bundle();
        Args.putString("tab_name", tabName);
        TalvovanHomepageFragment fragment = new TalvovanHomepageFragment();
        fragment.setArguments(Args);
        return fragment;
    }

    /**
     * Only the web controller can answer; in links mode the request is logged and refused.
     */
    public boolean canSendOwnLog(){
        if( appUrlReady && appUrlController!=null  )
            return( appUrlController.sendOwnLog() );
        AppLog.log( "appUrlController", "brand.sendOwnLog");
        return( false );
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ContactsMainMenuActivity) getActivity()).reportTabEvent( tabName, "talvovan_homepage_resume" );
        // Rebuilds the panel on each resume so that changes to the session or config take effect.
        // In sync mode the sync service is then restarted.
        reloadHomepage();
        if( AppLog.isSyncMode() ){
            ServiceSync.start(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ((ContactsMainMenuActivity)getActivity()).reportTabEvent( tabName, "talvovan_homepage_start" );
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void saveState( Bundle Args ) {
        // сохранить состояние
        if( Args == null )
            return;
        try {
            // A null tab name is stored as an empty string, and any exception from the write is
            // swallowed.
            BundleUtils.putString( Args, "tab_name", StringUtils.orDefault( this.tabName, "" ) );
        } catch( Exception E ){
        }
    }

    @Override
    protected void applyPendingState( Bundle Args ){
        // восстановить состояние
        super.applyPendingState( Args );
        if( Args==null )
            return;
        // The current tabName is passed as the fallback. The field is overwritten only when the
        // key was actually found, so a bundle without the key keeps the existing name.
        BundleUtils.BundleValue stringValue =BundleUtils.readString( Args, "tab_name", this.tabName );
        if( stringValue !=null && stringValue.found ){
            this.tabName = stringValue.value;
        }
    }


    @Override
    public String getFragmentTag() {
        return getHomepageTag();
    }

    @Override
    public String describe() {
        StringBuilder Body = new StringBuilder();
        // In links mode only the prefix is returned, for example "TalvovanHomepageFragment>".
        if (appUrlReady && appUrlController != null)
            Body.append(appUrlController.describe());
        return( String.format( "TalvovanHomepageFragment>%s", Body.toString() ) );
    }


    @Override
    public boolean onBackPressed() {
        if( this.appUrlReady && this.appUrlController!=null ){
            // сначала отдать событие в развернутое внутренее облако
            if (this.appUrlController.handleBackPressed())
                return (true);
        } else
            AppLog.log("appUrlController", "brand.handleBackPressed" );
        // если не успешно, закрыть текущее окно
        return (super.onBackPressed());
    }


    @Override
    public boolean handleMessage( Message msg ){
        if (super.handleMessage(msg))
            return(true);
        // In sync mode message 185 forces a reload. It returns false so that other handlers still
        // receive the message.
        if( AppLog.isSyncMode() && msg.what == 185 ){
            this.reloadHomepage();
            return(false);
        }
        // In links mode any image-load message stops the progress indicator. Only a message whose
        // String key equals this.appUrl sets the bitmap and consumes the message.
        if (!this.appUrlReady) {
            // страница облака не активна
            if (msg.what == ImageLoader.MSG_IMAGE_LOADED) {
                if (this.linksController != null) {
                    this.linksController.setProgress(false);
                }
                if (this.appUrl != null && msg.obj != null && msg.obj instanceof String && ((String) msg.obj).equals(this.appUrl) ) {
                    // загрузилось ожидаемое изображение
                    if (this.linksController != null) {
                        Bitmap Pixmap= ImageLoader.loadBitmap( null, this.appUrl );

                        this.linksController.setImage( Pixmap );
                    }
                    return(true);
                }
            }
        } else if( this.appUrlReady && this.appUrlController!=null ){
            // In web mode the controller's result decides whether the message is consumed.
            return( this.appUrlController.handleMessage( msg ) );
        }
        // всегда продолжить поиск
        return( false );
    }

    @Override
    public void onActivityResult( int requestCode,int resultCode, Intent resultIntent ){
        super.onActivityResult( requestCode, resultCode, resultIntent );
        if( this.appUrlReady && this.appUrlController!=null ){
            this.appUrlController.onActivityResult( requestCode, resultCode, resultIntent );
        } else
            AppLog.log("appUrlController", "brand.onActivityResult" );
    }

    @Override
    public void onClick(View ctl) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // The layout is inflated and initViews runs only when no cached view exists. Otherwise
        // removeCachedView is called and whatever getCachedView then returns is used, without
        // running initViews again.
        if( this.getCachedView()==null ){
            View Body = inflater.inflate(R.layout.fragment_talvovan_homepage, container, false );
            // Cleared for the fresh view so that initViews does not skip it.
            this.viewsCreated=false;
            // сохранить созданное представление
            this.setCachedView( Body );
            this.initViews( Body, state );
        } else
            this.removeCachedView();
        return( this.getCachedView() );
    }

    public void initViews( View Body, Bundle Args ){
        if( this.viewsCreated ==true )
            // контролы уже созданы, не устанавлавлвать повторно обработчики
            return;
        if( Body ==null )
            return;
        // When arguments resolve, tabName is replaced, defaulting to "" if the key is absent.
        Args= resolveArguments( Args );
        if( Args !=null ){
            // имя вкладки из аргументов
            this.tabName = BundleUtils.getString(Args, "tab_name", "");
        }
        // Set even when no arguments were found. The flag is handed to the AppUrlController
        // constructor.
        this.argsRead=true;

        // блок с кнопками входа в учетную запись
        this.linksLayout = (LinearLayout) Body.findViewById( R.id.fragmentTalvovanHomepageLinksLayout );
        // блок с данными
        this.appUrlLayout = (LinearLayout) Body.findViewById( R.id.fragmentTalvovanHomepageAppUrlLayout );
        // индикатор загрузки
        ImageView progressImg=(ImageView) Body.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutProgressImageView);
        // свайп перезагрузки
        SwipeRefreshLayout SwipeRefresh = (SwipeRefreshLayout)Body.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutSwipeRefreshLayout);
        // содержимое веб-страницы
        OwnWebView html= (OwnWebView)Body.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
        // панель ошибки
        ScrollView AlertLayout=(ScrollView) Body.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorLayout);
        // картинка ошибки
        ImageView alertImg=(ImageView) Body.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorImg);
        // заголовок ошибки
        TextView alertCaptionText=(TextView) Body.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorCaptionText);
        // надпись ошибки
        TextView alertText=(TextView) Body.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorText);
        // кнопка повторить
        Button TaskBarRetry=(Button) Body.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnRetry);
        // кнопка перейти к настройкам сети
        Button TaskBarShowSett=(Button) Body.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnNetSettings);
        // кнопка Отправка логов приложения
        Button TaskBarSend=(Button) Body.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnSendLog);
        // скрыть индикатор загрузки
        if( progressImg!=null )
            progressImg.setVisibility( View.GONE );
        // панель ошибки
        AlertLayout.setVisibility(View.GONE);
        // The web controller is created with "STARTPAGE" and homepage mode on, then bound to the
        // web view, error panel, its three buttons, the progress image and the swipe layout. The
        // fragment itself is also passed to init.
        this.appUrlController =new AppUrlController( "", "", "STARTPAGE", true, false, "", null, null, null, null, null, null, false, this.argsRead);
        this.appUrlController.setHomepageMode(true);
        this.appUrlController.init( this.getMainActivity(), html, AlertLayout, alertImg, alertCaptionText, alertText, TaskBarRetry, TaskBarShowSett, TaskBarSend, progressImg, SwipeRefresh,null,null,null,false, this, null );
        // The links controller gets its own set of views. Its outer layout uses the same id as
        // linksLayout.
        this.linksController=new LinksController();
        // установить контроллер
        LinearLayout linksLayoutView=(LinearLayout) Body.findViewById( R.id.fragmentTalvovanHomepageLinksLayout );
        ScrollView linksScrollView = Body.findViewById( R.id.fragmentTalvovanHomepageLinksScrollView );
        LinearLayout linksInnerLayout = (LinearLayout) Body.findViewById( R.id.fragmentTalvovanHomepageLinksInnerLayout );
        LinearLayout linksCaptionsLayout = (LinearLayout) Body.findViewById( R.id.fragmentTalvovanHomepageLinksUrlsCaptionsLayout );
        linksController.attachViews( this.getMainActivity(), linksLayoutView, linksScrollView, linksInnerLayout, linksCaptionsLayout );
        // группа кнопки Вход
        LinearLayout loginLayout= (LinearLayout) Body.findViewById( R.id.fragmentTalvovanHomepageLoginBtnLayout );

        TextView btnLogin = (TextView) Body.findViewById(R.id.fragmentTalvovanHomepageLoginBtnText);
        // The login group is hidden whenever both of its views are found in the layout.
        if ((loginLayout != null) && (btnLogin != null)) {
            // контейнер скрываем
            loginLayout.setVisibility(View.GONE);
        }

        // оповестить активность
        ((ContactsMainMenuActivity)getActivity()).reportTabEvent( this.tabName, "talvovan_homepage_create" );

        // Set last, so the early returns above leave the flag unchanged.
        this.viewsCreated = true;
    }

    /**
     * Acts only while the links panel is not GONE and holds at least one item. The argument is
     * passed on as the progress flag.
     */
    public void updateLinksState( boolean enabled ){
        if( this.linksLayout!=null && this.linksLayout.getVisibility()!= View.GONE && this.linksController!=null ){
            if( this.linksController.itemCount ==0 )
                return;
            this.linksController.setProgress( enabled );
        }
    }

    private void reloadHomepage(){
        boolean ready=false; // загрузить URL в блок с URL
        boolean isLinks=false; // показать ли страницу с кнопками
        String appUrl=""; // прочитанный из настроек url
        String linksState="";
        this.appUrl=null; // адрес изображения для страницы с кнопками
        // Sync mode: session state 0 shows the links. State 1 shows the web page if the session
        // has an app URL and the links otherwise. With no session (state stays -1) or any other
        // state, both panels end up hidden. For example, state 1 with an empty URL gives isLinks
        // true and ready false.
        if( AppLog.isSyncMode() ){
            int state=-1;
            ServiceSync.SessionInfo profile=ServiceSync.getSession();
            if( profile !=null ){
                state= profile.getState();
                this.appUrl= profile.getImageUrl();
                linksState= profile.getLinksState();
            }
            switch( state ){
                case 0:
                    isLinks=true; // показать ли страницу с кнопками
                    break;
                case 1:
                    // profile cannot be null here, because state becomes 1 only when it was read
                    // from a profile.
                    appUrl = profile.getAppUrl();
                    // страница с гиперссылкой работает только если она есть
                    if( !appUrl.isEmpty() )
                        ready= ! appUrl.isEmpty();
                    else
                        isLinks=true; // показать ли страницу с кнопками
                    break;
            }
        } else {
            // на случай если такой режим есть в сборке
            if( AppConfig.isHomepageEnabled() ) {
                if( AppConfig.showLinks() )
                    // показать ли страницу с кнопками
                    isLinks = true;
                else if( AppConfig.hasAppUrl() ){
                    ready = true;
                    appUrl = AppConfig.getAppUrl();
                }
                this.appUrl = AppConfig.getImageUrl();
            }
        }
        // установить признаки отображения основной и ссылочной страниц
        if( this.linksLayout!=null )
            this.linksLayout.setVisibility( (isLinks ? View.VISIBLE : View.GONE) );
        if( this.appUrlLayout!=null )
            this.appUrlLayout.setVisibility( (ready ? View.VISIBLE : View.GONE) );
        // The links are cleared and the image is set from the current address, possibly to null.
        // handleMessage sets the image again when an image-load message arrives with this address.
        if( isLinks ){
            if( linksController != null ){
                linksController.clear();
                Bitmap Pixmap = null;
                if( this.appUrl!=null )
                    Pixmap=ImageLoader.loadBitmap( null, this.appUrl );
                this.linksController.setImage( Pixmap );
            }
        } else if( ready ){
            // The page is opened on every reload, but reload(true) runs only when the URL differs
            // from lastAppUrl. A second resume with the same URL only reopens it.
            appUrlController.open( appUrl, "", linksState, null );
            // адрес изменился - перезагрузить страницу
            if( !appUrl.equals(this.lastAppUrl) )
                appUrlController.reload(true);
        }
        // Updated in every mode, to "" when the web panel is not shown. So going from web page "X"
        // to links and back to "X" compares "X" with "" and forces a reload.
        this.lastAppUrl=appUrl;
        this.pendingUrl ="";
        this.currentUrl = linksState;
        this.pendingRequest= null;
        // Set after open, so forwarding to the controller starts only once the page has been
        // handed over.
        this.appUrlReady= ready;
        // оповестить активность
        ((ContactsMainMenuActivity)getActivity()).reportTabEvent( this.tabName, "talvovan_homepage_reload" );
    }

}
