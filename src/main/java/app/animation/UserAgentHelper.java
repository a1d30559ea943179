/*
 * Sets a connection's User-Agent, keeping an existing value or else trying the system http.agent
 * property and then WebView's default agent, and appends a fixed client suffix.
 */
package app.animation;

import android.webkit.WebSettings;

import java.net.HttpURLConnection;

import core.AppLog;
import ru.talvovan.app_288000025840.ApplicationCustom;
import util.StringUtils;

public class UserAgentHelper 
    {
    public static void applyUserAgent(HttpURLConnection huc)
        {
        if (huc == null)
            {
            return;
            }
        String ua = huc.getRequestProperty("User-Agent");
        if(StringUtils.isBlank(ua)) 
            {
            ua = null;
            try 
                {
                ua = System.getProperty("http.agent");
                } 
            catch (Exception e) {}
            }

        // getDefaultUserAgent is called only on API 17 or later, and a failure leaves ua null.
        if(StringUtils.isBlank(ua) && (AppLog.isApiAtLeast(17)))
            {
            try
                {
                ua = WebSettings.getDefaultUserAgent(ApplicationCustom.getAppContext());
                }
            catch(Exception e)
                {
                ua = null;
                }
            }

        // orDefault turns a null agent into "", so the header becomes just the suffix with a
        // leading space.
        ua = StringUtils.orDefault(ua, "") +" AcmeClient";
        huc.setRequestProperty("User-Agent", ua);
        }
    }
