/*
 * Routes a tapped link either to an immediate action or to a small popup menu with "open" and
 * "copy link" entries. showLinkMenu hands WebDAV links to the WebDAV opener first. Otherwise it
 * works out the text to copy by trying the app-link resolver, image references and app URLs in
 * turn, and it opens the send-log, repost and localbuf links directly with no menu. openUrl
 * forwards to handleUrl, which dispatches by kind of link in a fixed order: send-log, app links,
 * inline images, app URLs, repost and forum-info links, localbuf, mailto, tel, user ids, WebDAV,
 * internal links, and finally an embedded web app or an external ACTION_VIEW intent. Both entry
 * points do nothing when the activity or the URL is null.
 */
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
            final BaseActivity activity, final View anchorView,
            final int x, final int y
        )
        {
        if ((anchorView == null) || (activity == null) || (s == null)) { return true; }

        // WebDAV links are checked before anything else. When a setting index is given but
        // findSettingUrl finds nothing for it, control falls through to the general handling
        // below.
        if (WebDavLinks.isEnabled())
            {
            WebDavLinks.WebDavLink webDavLink = WebDavLinks.parse(s);
            if (webDavLink.matched)
                {
                String webDavUrl = webDavLink.url;
                if (webDavLink.settingIndex < 0)
                    {
                    Logger.info("UCPC", String.format("click webdav =\"%s\" check all settings", webDavUrl));
                    // give context menu on WebDav url from all settings
                    WebDavOpener.showForAllSettings(webDavUrl, activity.getHostActivity(), anchorView, x, y, true);
                    return true;
                    }
                else
                    {
                    final String wdauth = WebDavLinks.findSettingUrl(webDavUrl, webDavLink.settingIndex);
                    if (wdauth != null)
                        {
                        Logger.info("UCPC", String.format("click webdav =\"%s\" setting index=%d", wdauth, webDavLink.settingIndex));
                        WebDavOpener.showForSetting(wdauth, webDavLink.settingIndex, activity.getHostActivity(), anchorView, x, y, true);
                        return true;
                        }
                    }
                }
            }
        
        
        // isBasicTalvovanUrl marks a link the app resolved itself. Once it is set, the later
        // resolution steps are skipped, so the first step that matches decides target, which is
        // the text the copy entry puts on the clipboard.
        boolean isBasicTalvovanUrl = false;
        if (!isBasicTalvovanUrl && s.equals(StringUtils.sendLogUrl()))
            {
            isBasicTalvovanUrl = true;
            }
        // the menu is offered for everything except the send-log link
        boolean showMenu = !isBasicTalvovanUrl;
        String target = s;
        
        if (!isBasicTalvovanUrl)
            {
            String appIntUrl = AppLinkResolver.resolve(s);
            if ((appIntUrl != null) && !appIntUrl.isEmpty())
                {
                isBasicTalvovanUrl = true;
                target = appIntUrl;
                }
            }

        if (!isBasicTalvovanUrl)
            {
            // For an inline image, the copied link is that image's own URL from the activity's
            // image info, under the key "img_url_<index>". For example, index 2 reads "img_url_2",
            // with "" as the default. Without image info, the reference's target URL is used
            // instead.
            String imgUrl = BizonUrls.extractImageRef(s);
            if (imgUrl != null) 
                {
                isBasicTalvovanUrl = true;
                AppLog.ElementId idOfImg = BizonUrls.getElementId( imgUrl );
                int idxOfImg = BizonUrls.getImageIndex( imgUrl );
                String imgInfo = activity.getImageInfo(idOfImg);
                if (imgInfo == null) {
                    target = BizonUrls.getTargetUrl(s);
                    }
                else {
                    target = QueryParams.getString(imgInfo, "img_url_" + String.valueOf(idxOfImg), "");    
                    }
                }
            }

        if (!isBasicTalvovanUrl)
            {
            String appUrl = BaseActivity.resolveAppUrl(s);
            if (appUrl != null) 
                {
                isBasicTalvovanUrl = true;
                target = appUrl;
                }
            }
        
        // Repost and localbuf links turn the menu off, so the code further down opens them
        // straight through openUrl.
        if (s.startsWith("TalvovanRepostPrefix")) {isBasicTalvovanUrl = true; showMenu = false;}
        
        if (s.startsWith("localbuf://")) {isBasicTalvovanUrl = true; showMenu = false;}
        if (!s.startsWith("mailto:") && !s.startsWith("tel:") && !isBasicTalvovanUrl) {target = s;}
        
        // This copy is final so that the copy listener below can capture it.
        final String finalUrl = target;
        
        if (!showMenu)
            {
            // Null anchor, -1 coordinates and showWebDavSettings false give the same plain open as
            // the menu's first entry.
            openUrl(s, activity, null, -1, -1, false);
            return true;
            }

        boolean hasBgActions = false;

        ArrayList<PopupMenus.Item> menuItems = new ArrayList<PopupMenus.Item>();
        menuItems.add(new PopupMenus.Item("@drawable;vmg_empty", "Открыть", new View.OnClickListener() 
            {
    
            @Override
            public void onClick(View v)
                {
                openUrl(s, activity, null, -1, -1, false);
                }
            }));
        
        ////////////////// html ref copy //////////////
        menuItems.add(new PopupMenus.Item("@drawable;vmg_empty;vmg_context_menu_copy_html", 
              "Копировать ссылку", new View.OnClickListener() 
            {
    
            @Override
            public void onClick(View v)
                {
                // A result of zero or more from copyToClipboard counts as success, and the toast
                // reports either outcome.
                boolean copied = StringUtils.copyToClipboard(activity, finalUrl, "some_url") >= 0;
                Toast.makeText(activity, 
                        copied ? "Ссылка скопирована в буфер обмена" : "Не удалось скопировать ссылку в буфер обмена", 
                        Toast.LENGTH_LONG).show();
                }
            }));        
        ////////////////// html ref copy //////////////
        
        Point size = activity.getScreenSize();
        // The popup gets the full screen size, and the positioner below decides where the menu
        // goes.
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
                    
                    // Clamps the menu's top-left corner so that it ends inside the root. For
                    // example, x=900, menuWidth=300 and rootWidth=1080 give cX=780.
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

    
    /**
     * Short form of handleUrl for an ordinary open, not embedded and with no title.
     */
    public static boolean openUrl(
            String url,
            BaseActivity act, View anchorViewOrNull, int x, int y, boolean showWebDavSettings)
        {
        return handleUrl(url, act, anchorViewOrNull, x, y, showWebDavSettings, null, false);
        }

    /**
     * Returns false only when act or url is null. Every other path returns true, even when no
     * activity starts, as with an incomplete repost link or a localbuf link. When
     * showWebDavSettings is true, every prefix check and the final open are skipped, so only the
     * WebDAV step can act.
     */
    public static boolean handleUrl(
            String url,
            BaseActivity act, View anchorViewOrNull, int x, int y, 
            boolean showWebDavSettings,
            String titleForEmbedded, boolean appEmmbedded)
        {
        boolean res = false;
        // The error log names which argument was null, e.g. "act=null url=null".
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
            // The send-log link opens an inner page instead of going through the rest of the
            // chain.
            act.openInnerUrl("defSendLogInnerUrl");
            return true;
            }

        AppLog.log("UCPC", String.format("clicked -> %s", url));

        String target = url;

        // A true result from AppLinkResolver.handle means the resolver has already dealt with the
        // link.
        if (!showWebDavSettings && AppLinkResolver.handle(url)) return true;

        if (!showWebDavSettings)
            {
            // When image info exists, the whole image group goes to ImgViewerActivity starting at
            // the tapped index. Without it, the reference is reduced to its target URL and moves
            // on down the chain.
            String imgUrl = BizonUrls.extractImageRef(url);
            if (imgUrl != null) 
                {
                AppLog.ElementId idOfImg = BizonUrls.getElementId( imgUrl );
                int idxOfImg = BizonUrls.getImageIndex( imgUrl );
                String imgInfo = act.getImageInfo(idOfImg);
                if (imgInfo != null) 
                    {
                    // img_count defaults to -1, and then the loop adds no URLs. With a count of 3,
                    // extras img_url_prefix_0 to _2 are filled, each with a type that defaults to
                    // "url".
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
                    target = BizonUrls.getTargetUrl(url);
                    }
                }

            // URL like TalvovanAppUrlPrefix:smth
            if (target.startsWith("TalvovanAppUrlPrefix"))
                {
                BaseActivity.openAppUrl(target,act);
                return true;
                }

            if (target.startsWith("TalvovanRepostPrefix"))
                {
                // Reads "TalvovanRepostPrefix:<type>:<id>-><serial>:<number>" in order, with -1 as
                // each fallback. For example, "TalvovanRepostPrefix:1:42->7:3" gives type 1, id
                // 42, msgSer 7 and msgNum 3. The message opens only if all four are non-negative.
                StringUtils.SplitIterator parts = new StringUtils.SplitIterator(target);
                parts.skip("TalvovanRepostPrefix:");
                int type = parts.nextInt(":", -1);
                int id = parts.nextInt("->", -1);
                int msgSer = parts.nextInt(":", -1);
                int msgNum = parts.restInt(-1);

                if ((type >= 0) && (id >= 0) && (msgSer >= 0) && (msgNum >= 0))
                    {
                    Intent showRepostedMsgIntent = BaseActivity.buildRepostIntent(act, id, type, false, "", msgSer, msgNum);
                    if (showRepostedMsgIntent != null)
                        {
                        BaseActivity.startActivityLogged(act, showRepostedMsgIntent, String.format("%s:repost_url -> %s", "UCPC", target));
                        }
                    }

                return true;
                }

            if (target.startsWith("TalvovanRepostForumInfoPrefix"))
                {
                // Reads "TalvovanRepostForumInfoPrefix:<type>:<id>". Unlike reposts, the parsed
                // values go to openForumInfo without a range check.
                StringUtils.SplitIterator parts = new StringUtils.SplitIterator(target);
                parts.skip("TalvovanRepostForumInfoPrefix:");
                int type = parts.nextInt(":", -1);
                int id = parts.restInt(-1);
                BaseActivity.openForumInfo(act, id, type);
                return true;
                }

            // localbuf links are consumed without any action.
            if (target.startsWith("localbuf://"))
                {
                return true;
                }

            if (target.startsWith("mailto:"))
                {
                BaseActivity.startActivityLogged(act, new Intent(Intent.ACTION_SENDTO, Uri.parse(target)), String.format("%s:mailto -> %s", "UCPC", target));
                return true;
                }

            if (target.startsWith("tel:"))
                {
                Logger.info("UCPC", String.format("click link phone =\"%s\"", target));
                // Without CALL_PHONE permission, the number is stored on the activity as
                // pendingCallUrl, permission is requested, and no call is placed now.
                if (ContextCompat.checkSelfPermission(act, "android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED) 
                    {
                    act.pendingCallUrl = target;
                    ActivityCompat.requestPermissions(act, new String[]{"android.permission.CALL_PHONE"}, 121);
                    return true;
                    }
                
                Intent prepContact = new Intent( Intent.ACTION_CALL);
                prepContact.setData( Uri.parse(target));
                BaseActivity.startActivityLogged(act, prepContact, String.format("%s:phone_link -> %s", "UCPC", target));
                return true;
                }

            ////////////////// open a specific user //////////////
            boolean isIdUrlMinitel = false;
            boolean isIdUrlUuid = false;
            // The Minitel test runs first, so a string that passes both tests is treated as a
            // Minitel id.
            if (StringUtils.isMinitelId(target)) 
                {
                isIdUrlMinitel = true;
                }
            if (!isIdUrlMinitel)
                {
                if (StringUtils.isUniqNameId(target))
                    {
                    isIdUrlUuid = true;
                    }
                }
            
            if (isIdUrlMinitel || isIdUrlUuid)
                {
                // The first character is dropped and the rest is URL-encoded into "&minitel=..."
                // or "&talvovan_uniqname=...", which PostUrlTask then runs with. If encoding
                // fails, the parameter stays empty and only a warning is logged.
                String userId = target.substring(1);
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
                    Logger.warn("UCPC", "acme id error for " + target);
                    userId_url_param = "";
                    }
                
                if (userId_url_param.length() > 0)
                    {
                    PostUrlTask pfaz = new PostUrlTask(act, userId_url_param);
                    pfaz.execute(new Void[0]);    
                    }
                else
                    {
                    Logger.warn("UCPC", "url postfix empty for " + target);
                    }
                
                return true;
                }

            ////////////////// open a specific user //////////////
            }
        
        // Reached after the prefix checks, or straight away when showWebDavSettings is true. Here
        // target may already be an image's target URL.
        if (WebDavLinks.isEnabled())
            {
            WebDavLinks.WebDavLink webDavLink = WebDavLinks.parse(target);
            if (webDavLink.matched)
                {
                String webDavUrl = webDavLink.url;
                if (webDavLink.settingIndex < 0)
                    {
                    Logger.info("UCPC", String.format("click webdav =\"%s\" check all settings", webDavUrl));
                    // give context menu on WebDav url from all settings
                    WebDavOpener.showForAllSettings(webDavUrl, act.getHostActivity(), anchorViewOrNull, x, y, showWebDavSettings);
                    return true;
                    }
                else
                    {
                    final String wdauth = WebDavLinks.findSettingUrl(webDavUrl, webDavLink.settingIndex);
                    if (wdauth != null)
                        {
                        Logger.info("UCPC", String.format("click webdav =\"%s\" setting index=%d", wdauth, webDavLink.settingIndex));
                        WebDavOpener.showForSetting(wdauth, webDavLink.settingIndex, act.getHostActivity(), anchorViewOrNull, x, y, showWebDavSettings);
                        return true;
                        }
                    }
                }
            }

        if (!showWebDavSettings)
            {
            // The normalized URL is offered to InternalLinks first, and a non-negative index means
            // it opened inside the app.
            target = StringUtils.normalizeUrl(target);
            
            int ndx = InternalLinks.open(target, act, true, titleForEmbedded, appEmmbedded, false);
            if (ndx >= 0) { return true; }
            
            String currentHomepage = StringUtils.prepareUrl(target);
            // The prepared URL is wrapped by ProxyUrls before either kind of intent is built.
            String finalUrl = ProxyUrls.wrap(currentHomepage);
            
    
            Intent i = null;
            String logLine = "";
            // Embedded mode prepares the URL again, adds auth_token and run_mode=app, and opens it
            // in WebAppUrlActivity with a default title. Otherwise the system gets a plain
            // ACTION_VIEW.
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
        
        // Also reached when showWebDavSettings is true and no WebDAV link matched, and in that
        // case nothing opens.
        res = true;
        
        return res;
        }
    
    }
