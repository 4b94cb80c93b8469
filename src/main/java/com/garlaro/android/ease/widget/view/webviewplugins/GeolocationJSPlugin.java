package com.garlaro.android.ease.widget.view.webviewplugins;

import android.content.Context;
import android.location.Location;
import android.webkit.JavascriptInterface;

import com.garlaro.android.ease.data.GeoLocationProvider;

/**
 * Plugin which allows to get last geolocation sensors position from webview context.
 */
public class GeolocationJSPlugin
{
   public static final String PLUGIN_VARIABLE_NAME = "geolocation";

   Context mContext;

   /**
    * Plugin constructor. NOTE: context object that is passed as a parameter, is saved in field.
    * This might cause context leak, when plugin is not released from webview properly.
    * @param context - application context
    */
   public GeolocationJSPlugin(Context context)
   {
      this.mContext = context;
   }

   /**
    * Method that allows you to get sensors position from webview context.
    * Returns null if no last position is available.
    *
    * Returns json string in form: {"accuracy": 20.0, "longitude": 19.5, "latitude": 50.0, "timestamp": 1455545131519}
    */
   @JavascriptInterface
   public String getCurrentPosition()
   {
      // Returns only the last known fix. No new location request is started here.
      Location location = GeoLocationProvider.getLastLocation(mContext);

      if(location == null)
         return null;
      else
      {
         // Values are formatted with %s, so each uses Java's own string form; an accuracy of 20.0f
         // becomes 20.0. The timestamp is Location.getTime(), in milliseconds since the epoch. A
         // null result reaches JavaScript as null.
         return String.format("{\"accuracy\": %s, \"longitude\": %s, \"latitude\": %s, \"timestamp\": %s}",
               location.getAccuracy(),
               location.getLongitude(),
               location.getLatitude(),
               location.getTime());
      }
   }
}
