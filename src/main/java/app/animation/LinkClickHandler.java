package app.animation;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.net.URLEncoder;
import java.util.ArrayList;

import core.AppLog;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.ImgViewerActivity;
import ru.talvovan.app_288000025840.WebAppUrlActivity;
import util.BizonUrls;
import util.ProxyUrls;
import util.QueryParams;
import util.StringUtils;

public class LinkClickHandler 
    {

    // Показать контекстное меню для ссылки
    public static boolean showLinkMenu(
            final String s,
            final BaseActivity _a, final View anchorView,
            final int x, final int y
        )
        {
        if ((anchorView == null) || (_a == null) || (s == null)) { return true; }
        final BaseActivity activity = _a;

        if (WebDavLinks.isEnabled())
            {
            WebDavLinks.WebDavLink eParsedUrlWD = WebDavLinks.parse(s);
            if (eParsedUrlWD.matched)
                {
                String __sWD = eParsedUrlWD.url;
                if (eParsedUrlWD.settingIndex < 0)
                    {
                    Logger.info("UCPC", String.format("click webdav =\"%s\" check all settings", __sWD));
                    // give context menu on WebDav url from all settings
                    WebDavOpener.showForAllSettings(__sWD, _a.getHostActivity(), anchorView, x, y, true);
                    return true;
                    }
                else
                    {
                    final String wdauth = WebDavLinks.findSettingUrl(__sWD, eParsedUrlWD.settingIndex);
                    if (wdauth != null)
                        {
                        Logger.info("UCPC", String.format("click webdav =\"%s\" setting index=%d", wdauth, eParsedUrlWD.settingIndex));
                        WebDavOpener.showForSetting(wdauth, eParsedUrlWD.settingIndex, _a.getHostActivity(), anchorView, x, y, true);
                        return true;
                        }
                    }
                }
            }
        
        
        boolean isBasicTalvovanUrl = false;
        if (!isBasicTalvovanUrl && s.equals(StringUtils.sendLogUrl()))
            {
            isBasicTalvovanUrl = true;
            }
        // the menu is offered for everything except the send-log link
        boolean showMenu = !isBasicTalvovanUrl;
        String __s = s;
        
        if (!isBasicTalvovanUrl)
            {
            String appIntUrl = AppLinkResolver.resolve(s);
            if ((appIntUrl != null) && !appIntUrl.isEmpty())
                {
                isBasicTalvovanUrl = true;
                __s = appIntUrl;
                }
            }

        if (!isBasicTalvovanUrl)
            {
            String imgUrl = BizonUrls.extractImageRef(s);
            if (imgUrl != null) 
                {
                isBasicTalvovanUrl = true;
                AppLog.ElementId idOfImg = BizonUrls.getElementId( imgUrl );
                int idxOfImg = BizonUrls.getImageIndex( imgUrl );
                String imgInfo = _a.getImageInfo(idOfImg);
                if (imgInfo == null) {
                    __s = BizonUrls.getTargetUrl(s);
                    }
                else {
                    __s = QueryParams.getString(imgInfo, "img_url_" + String.valueOf(idxOfImg), "");    
                    }
                }
            }

        if (!isBasicTalvovanUrl)
            {
            String appUrl = BaseActivity.resolveAppUrl(s);
            if (appUrl != null) 
                {
                isBasicTalvovanUrl = true;
                __s = appUrl;
                }
            }
        
        if (s.startsWith("TalvovanRepostPrefix")) {isBasicTalvovanUrl = true; showMenu = false;}
        
        if (s.startsWith("localbuf://")) {isBasicTalvovanUrl = true; showMenu = false;}
        if (!s.startsWith("mailto:") && !s.startsWith("tel:") && !isBasicTalvovanUrl) {__s = s;}
        
        final String finalUrl = __s;
        
        if (!showMenu)
            {
            openUrl(s, _a, null, -1, -1, false);
            return true;
            }

        boolean hasBgActions = false;

        ArrayList<PopupMenus.Item> menuItems = new ArrayList<PopupMenus.Item>();
        menuItems.add(new PopupMenus.Item("@drawable;vmg_empty", "Открыть", new View.OnClickListener() 
            {
    
            @Override
            public void onClick(View v)
                {
                openUrl(s, _a, null, -1, -1, false);
                }
            }));
        
        ////////////////// html ref copy //////////////
        menuItems.add(new PopupMenus.Item("@drawable;vmg_empty;vmg_context_menu_copy_html", 
              "Копировать ссылку", new View.OnClickListener() 
            {
    
            @Override
            public void onClick(View v)
                {
                boolean resBl1 = StringUtils.copyToClipboard(activity, finalUrl, "some_url") >= 0;
                Toast.makeText(activity, 
                        resBl1 ? "Ссылка скопирована в буфер обмена" : "Не удалось скопировать ссылку в буфер обмена", 
                        Toast.LENGTH_LONG).show();
                }
            }));        
        ////////////////// html ref copy //////////////
        
        Point size = activity.getScreenSize();
        PopupMenus.show(
            menuItems, activity,
            anchorView, 
            size.x, size.y, 
            0, 0,
            hasBgActions, 
            new PopupWindow.OnDismissListener() 
              {
              @Override public void onDismiss() 
                  {
                  ActionTracker.track(184);
                  }
              }, 
            new PopupMenus.PopupPositioner() {

                @Override
                public PopupMenus.PopupPosition position(
                        View popUpView, 
                        int menuWidth,
                        int menuHeight, 
                        int rootWidth, 
                        int rootHeight)
                    {
                    int cX = x;
                    int cY = y;
                    
                    if (menuWidth + cX > rootWidth) cX = rootWidth - menuWidth;
                    if (menuHeight + cY > rootHeight) cY = rootHeight - menuHeight;
                    
                    PopupMenus.PopupPosition res = new PopupMenus.PopupPosition();
                    res.gravity = 0;
                    res.x = cX;
                    res.y = cY;
                    return res;
                    }
                }
            );
        
        return true;
        }/////////////////////// showLinkMenu

    
    public static boolean openUrl(
            String url,
            BaseActivity act, View anchorViewOrNull, int x, int y, boolean showWebDavSettings)
        {
        return handleUrl(url, act, anchorViewOrNull, x, y, showWebDavSettings, null, false);
        }

    public static boolean handleUrl(
            String url,
            BaseActivity act, View anchorViewOrNull, int x, int y, 
            boolean showWebDavSettings,
            String titleForEmbedded, boolean appEmmbedded)
        {
        boolean res = false;
        if ((act== null) || (url==null))
            {
            StringBuilder stb = new StringBuilder("");
            if (act== null) { stb.append("act=null "); }
            if (url==null) { stb.append("url=null "); }
            Logger.error("UCPC", String.format("! no click, reason > %s", stb.toString().trim()));
            return res;
            }

        if (!showWebDavSettings && url.equals(StringUtils.sendLogUrl()))
            {
            act.openInnerUrl("defSendLogInnerUrl");
            return true;
            }

        AppLog.log("UCPC", String.format("clicked -> %s", url));

        String __s = url;

        if (!showWebDavSettings && AppLinkResolver.handle(url)) return true;

        if (!showWebDavSettings)
            {
            String imgUrl = BizonUrls.extractImageRef(url);
            if (imgUrl != null) 
                {
                AppLog.ElementId idOfImg = BizonUrls.getElementId( imgUrl );
                int idxOfImg = BizonUrls.getImageIndex( imgUrl );
                String imgInfo = act.getImageInfo(idOfImg);
                if (imgInfo != null) 
                    {
                    int imgCount = QueryParams.getInt(imgInfo, "img_count", -1);
                    Intent showIt = new Intent(act, ImgViewerActivity.class);
                    IntentExtras.putInt(showIt, "img_count_param", imgCount);
                    IntentExtras.putInt(showIt, "img_index_param", idxOfImg);
                    for (int xx = 0; xx < imgCount; xx++)
                        {
                        IntentExtras.putString(showIt, "img_url_prefix_" + String.valueOf(xx), 
                                QueryParams.getString(imgInfo, "img_url_" + String.valueOf(xx), ""));
                        String defValType = "url";
                        String urlType = QueryParams.getString(imgInfo, "img_url_type_" + String.valueOf(xx), defValType);
                        IntentExtras.putString(showIt, "img_url_type_" + String.valueOf(xx), urlType);
                        }
                    BaseActivity.startActivityLogged(act,showIt, String.format("%s:imgView -> %s", "UCPC", url));
                    return true;
                    }
                else
                    {
                    __s = BizonUrls.getTargetUrl(url);
                    }
                }

            // URL like TalvovanAppUrlPrefix:smth
            if (__s.startsWith("TalvovanAppUrlPrefix"))
                {
                BaseActivity.openAppUrl(__s,act);
                return true;
                }

            if (__s.startsWith("TalvovanRepostPrefix"))
                {
                StringUtils.SplitIterator thSpliter = new StringUtils.SplitIterator(__s);
                thSpliter.skip("TalvovanRepostPrefix:");
                int ndx0 = thSpliter.nextInt(":", -1);
                int ndx1 = thSpliter.nextInt("->", -1);
                int ndx2 = thSpliter.nextInt(":", -1);
                int ndx5 = thSpliter.restInt(-1);

                if ((ndx0 >= 0) && (ndx1 >= 0) && (ndx2 >= 0) && (ndx5 >= 0))
                    {
                    Intent showRepostedMsgIntent = BaseActivity.buildRepostIntent(act, ndx1, ndx0, false, "", ndx2, ndx5);
                    if (showRepostedMsgIntent != null)
                        {
                        BaseActivity.startActivityLogged(act, showRepostedMsgIntent, String.format("%s:repost_url -> %s", "UCPC", __s));
                        }
                    }

                return true;
                }

            if (__s.startsWith("TalvovanRepostForumInfoPrefix"))
                {
                StringUtils.SplitIterator thSpliter = new StringUtils.SplitIterator(__s);
                thSpliter.skip("TalvovanRepostForumInfoPrefix:");
                int ndx0 = thSpliter.nextInt(":", -1);
                int ndx2 = thSpliter.restInt(-1);
                BaseActivity.openForumInfo(act, ndx2, ndx0);
                return true;
                }

            if (__s.startsWith("localbuf://"))
                {
                return true;
                }

            if (__s.startsWith("mailto:"))
                {
                BaseActivity.startActivityLogged(act, new Intent(Intent.ACTION_SENDTO, Uri.parse(__s)), String.format("%s:mailto -> %s", "UCPC", __s));
                return true;
                }

            if (__s.startsWith("tel:"))
                {
                Logger.info("UCPC", String.format("click link phone =\"%s\"", __s));
                if (ContextCompat.checkSelfPermission(act, "android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED) 
                    {
                    act.pendingCallUrl = __s;
                    ActivityCompat.requestPermissions(act, new String[]{"android.permission.CALL_PHONE"}, 121);
                    return true;
                    }
                
                Intent prepContact = new Intent( Intent.ACTION_CALL);
                prepContact.setData( Uri.parse(__s));
                BaseActivity.startActivityLogged(act, prepContact, String.format("%s:phone_link -> %s", "UCPC", __s));
                return true;
                }

            ////////////////// open a specific user //////////////
            boolean isIdUrlMinitel = false;
            boolean isIdUrlUuid = false;
            if (StringUtils.isMinitelId(__s)) 
                {
                isIdUrlMinitel = true;
                }
            if (!isIdUrlMinitel)
                {
                if (StringUtils.isUniqNameId(__s))
                    {
                    isIdUrlUuid = true;
                    }
                }
            
            if (isIdUrlMinitel || isIdUrlUuid)
                {
                String userId = __s.substring(1);
                String userId_url_param = "";
                try
                    {
                    userId_url_param = (isIdUrlMinitel ?
                            ("&minitel=" + URLEncoder.encode(userId, "utf8")) :
                            ("&talvovan_uniqname=" + URLEncoder.encode(userId, "utf8"))
                        );
                    }
                catch (Exception e)
                    {
                    Logger.logException(e);
                    Logger.warn("UCPC", "acme id error for " + __s);
                    userId_url_param = "";
                    }
                
                if (userId_url_param.length() > 0)
                    {
                    PostUrlTask pfaz = new PostUrlTask(act, userId_url_param);
                    pfaz.execute(new Void[0]);    
                    }
                else
                    {
                    Logger.warn("UCPC", "url postfix empty for " + __s);
                    }
                
                return true;
                }

            ////////////////// open a specific user //////////////
            }
        
        if (WebDavLinks.isEnabled())
            {
            WebDavLinks.WebDavLink eParsedUrlWD = WebDavLinks.parse(__s);
            if (eParsedUrlWD.matched)
                {
                String __sWD = eParsedUrlWD.url;
                if (eParsedUrlWD.settingIndex < 0)
                    {
                    Logger.info("UCPC", String.format("click webdav =\"%s\" check all settings", __sWD));
                    // give context menu on WebDav url from all settings
                    WebDavOpener.showForAllSettings(__sWD, act.getHostActivity(), anchorViewOrNull, x, y, showWebDavSettings);
                    return true;
                    }
                else
                    {
                    final String wdauth = WebDavLinks.findSettingUrl(__sWD, eParsedUrlWD.settingIndex);
                    if (wdauth != null)
                        {
                        Logger.info("UCPC", String.format("click webdav =\"%s\" setting index=%d", wdauth, eParsedUrlWD.settingIndex));
                        WebDavOpener.showForSetting(wdauth, eParsedUrlWD.settingIndex, act.getHostActivity(), anchorViewOrNull, x, y, showWebDavSettings);
                        return true;
                        }
                    }
                }
            }

        if (!showWebDavSettings)
            {
            __s = StringUtils.normalizeUrl(__s);
            
            int ndx = InternalLinks.open(__s, act, true, titleForEmbedded, appEmmbedded, false);
            if (ndx >= 0) { return true; }
            
            String currentHomepage = StringUtils.prepareUrl(__s);
            String finalUrl = ProxyUrls.wrap(currentHomepage);
            
    
            Intent i = null;
            String logLine = "";
            if (appEmmbedded)
                {
                finalUrl = StringUtils.prepareUrl(finalUrl);
                // logged without the auth token
                String urlForLog = finalUrl;
                String sUserToken = AppLog.getAuthToken();
                finalUrl = StringUtils.addQueryParam(finalUrl, "auth_token", sUserToken);
                finalUrl = StringUtils.addQueryParam(finalUrl, "run_mode", "app");
    
                i = new Intent(act, WebAppUrlActivity.class);
                String titleToUse = StringUtils.orDefault(titleForEmbedded, "Приложение");
                IntentExtras.putString(i, "web_app_title_param", titleToUse);
                IntentExtras.putString(i, "web_app_start_url_param", finalUrl);
                IntentExtras.putBoolean(i,"web_app_back_is_arrow_param",false);
                
                logLine = String.format("%s:homepage_url_click=%s", "UCPC", urlForLog);
    
                }
            else
                {
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                logLine = String.format("%s:external_url -> %s", "UCPC", finalUrl);
                }
            
            BaseActivity.startActivityLogged(act, i, logLine);
            }
        
        res = true;
        
        return res;
        }
    
    }
