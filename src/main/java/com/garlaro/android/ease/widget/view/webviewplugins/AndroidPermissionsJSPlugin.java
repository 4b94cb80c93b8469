package com.garlaro.android.ease.widget.view.webviewplugins;

import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.widget.view.WebViewWidget;
import com.evtevex.android.utils.permissions.PermissionsRequester;
import com.karumi.dexter.listener.PermissionDeniedResponse;

import org.json.JSONObject;

import java.util.List;

public class AndroidPermissionsJSPlugin
{
   public static final String PLUGIN_VARIABLE_NAME = "androidPermissions";

   private final EASEActivity activity;
   private final WebViewWidget webViewWidget;


   /**
    * Plugin constructor. NOTE: context object that is passed as a parameter, is saved in field.
    * This might cause context leak, when plugin is not released from webview properly.
    *
    * @param activity - activity context
    */
   public AndroidPermissionsJSPlugin(EASEActivity activity, WebViewWidget webViewWidget)
   {
      this.activity = activity;
      this.webViewWidget = webViewWidget;
   }

   @JavascriptInterface
   public void requestPermission(final String permissionName)
   {
      activity.runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            requestSystemPermission(permissionName);
         }
      });
   }

   @JavascriptInterface
   public boolean hasPermission(String permissionName)
   {
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
      {
         // in lower os versions all permissions are granted at install time
         return true;
      }

      else
      {
         return (activity.checkSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED);
      }
   }

   private void requestSystemPermission(final String permissionName)
   {
      // The name goes into the script as a quoted string literal, and "%" is escaped because the
      // javascript: URL is percent-decoded before it runs.
      final String quotedName = JSONObject.quote(permissionName).replace("%", "%25");
      PermissionsRequester.askPermission(activity, permissionName, new PermissionsRequester.Callback()
      {
         @Override
         public void onPermissionsDenied(List<PermissionDeniedResponse> list)
         {
            webViewWidget.loadUrl("javascript:onAndroidPermissionResult(" + quotedName + ", false)");
         }
      }, new Runnable()
      {
         @Override
         public void run()
         {
            webViewWidget.loadUrl("javascript:onAndroidPermissionResult(" + quotedName + ", true)");
         }
      });
   }


}
