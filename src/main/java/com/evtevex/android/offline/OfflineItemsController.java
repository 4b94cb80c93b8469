package com.evtevex.android.offline;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.github.arturogutierrez.Badges;
import com.github.arturogutierrez.BadgesNotSupportedException;
import com.garlaro.android.ease.analytics.LogAnalyticsResolver;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.net.Request;
import com.garlaro.android.ease.net.RequestSender;
import com.garlaro.android.ease.net.apiclient.CredentialsManager;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.net.apiclient.ResponseListener;
import com.garlaro.android.ease.net.apiclient.SuccessResponse;
import com.garlaro.android.ease.utils.NetworkUtils;
import com.garlaro.android.ease.utils.ServerTimeController;
import com.garlaro.cnl.android.utils.CryptoUtils;
import com.evtevex.android.R;
import com.evtevex.android.activities.OfflineItemsStashActivity;
import com.evtevex.android.apiclient.EvteVexApiConnector;
import com.evtevex.android.apiclient.EvteVexCredentialsManager;
import com.evtevex.android.data.fabric.Types;
import com.evtevex.android.data.fabric.offline.OfflineItem;
import com.evtevex.android.data.fabric.offline.OfflineItemId;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Class which allows for offline items cache controlling. It is responsible for handling list or single offline items requests and
 * receiving proper responses. In order to display items list in activities, {@link #getItemsList(Handler)} method should be used and its
 * output should be binded via {@link #setActiveItemsChangeHandler(Handler)}. Data of a single stored item could be requested by gui using
 * {@link #getItem(String, Handler)} method.
 */
public class OfflineItemsController implements ResponseListener {

  /**
   * Name used to distinct usages of wake lock.
   */
  private static final String NAME = OfflineItemsController.class.getName();

  /**
   * Filename prefix used to build the name of the encrypted offline items file.
   */
  private static final String OFFLINE_ITEMS_FILENAME = "com.evtevex.android.offline.OFFLINE_ITEMS_FILENAME";

  /**
   * Notification ID used for system notifications bar.
   */
  private static final int ACTIVE_ITEMS_NOTIFICATION_ID = 0xc9;

  /**
   * Notification ID used for system notifications bar.
   */
  private static final int ACTIVE_PARKING_ITEMS_NOTIFICATION_ID = 0xca;

  /**
   * Delay in milliseconds after which confirmed hidden items are refreshed again.
   */
  public static final long HIDDEN_ITEMS_REFRESH_DELAY = 15000;

  /**
   * Delay in milliseconds, which is set up when an item with status
   * {@link Types.OfflineItemStatus#INCOMPLETED} is stored.
   */
  public static final long VERIFY_INCOMPLETED_ITEMS_DELAY = 5000;

  /**
   * Delay in milliseconds, which is set up when a confirmed item with status
   * {@link Types.OfflineItemStatus#HIDDEN} is stored.
   */
  public static final long VERIFY_ITEMS_DELAY = 60000;

  /**
   * Fallback delay as a back-up way of refreshing items in database.
   */
  public static final long VERIFY_ITEMS_FALLBACK_DELAY = 180000;

  /**
   * Message id used for transferring offline items list through a Handler.
   */
  public static final int MESSAGE_ITEMS_LIST_RECEIVED = 0x65;

  /**
   * Message id used for transferring offline items list through a Handler.
   */
  public static final int MESSAGE_ITEMS_LIST_CHANGED = 0x66;

  /**
   * Message id used for transferring an offline item through a Handler.
   */
  public static final int MESSAGE_ITEM_RECEIVED = 0x67;

  /**
   * Message id used for transferring an error message through a Handler.
   */
  public static final int MESSAGE_ITEM_RECEIVE_ERROR = 0x68;

  /**
   * Appliation context.
   */
  private Context mContext;

  /**
   * Single thread executor to perform synchronized tasks.
   */
  private Executor mExecutor;

  /**
   * Local credentials manager (not bound to service).
   */
  private CredentialsManager mCredentialsManager;

  /**
   * Local request sender instance (not bound to service).
   */
  private RequestSender mLocalRequestSender;

  /**
   * Local connector instance used for communication with service via {@link #mLocalRequestSender} (not bound to service).
   */
  private EvteVexApiConnector mLocalConnector;

  /**
   * Cashed map array of all loaded items.
   */
  private Map<String, OfflineItem> mOfflineItems;

  /**
   * Global handler used for receiving list of all items.
   */
  private Handler mItemsChangeHandler;

  /**
   * Filename of last saved offline items collection.
   */
  private String mOfflineItemsFilename;

  /**
   * Response listener which is used for capturing all responses to getOfflineItems request.
   */
  private GetOfflineItemsResponseListener mRefreshReponseListener = new GetOfflineItemsResponseListener();

  /**
   * Lazy loaded wake lock used for small resources management purposes.
   */
  private static volatile PowerManager.WakeLock sWakeLock;

  /**
   * One static, reference-counted partial wake lock is shared by every controller task. Each
   * aquireLock must be matched by one releaseLock, and the executor tasks release only after their
   * work is queued or done.
   */
  private static synchronized PowerManager.WakeLock getLock(Context context) {
    if (sWakeLock == null) {
      PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

      sWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, NAME);
      sWakeLock.setReferenceCounted(true);
    }

    return (sWakeLock);
  }

  /**
   * Lazy loaded instance used within singleton pattern.
   */
  private static OfflineItemsController sInstance;

  /**
   * Static getter method, which lazy loads class instance.
   *
   * @param context Application context.
   * @return Instance of {@link OfflineItemsController} class.
   */
  public static OfflineItemsController getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new OfflineItemsController(context);
    }

    return sInstance;
  }

  /**
   * Private constructor implementing singleton pattern. It initializes necessary fields and instances.
   *
   * @param context Application context.
   */
  private OfflineItemsController(Context context) {
    mContext = context.getApplicationContext();
    mExecutor = Executors.newSingleThreadExecutor();
    mCredentialsManager = new EvteVexCredentialsManager(mContext);

    mLocalRequestSender = new RequestSender(mContext);
    mLocalConnector = new EvteVexApiConnector();
    mLocalConnector.setup(mContext, mLocalRequestSender, mCredentialsManager);
  }

  private void aquireLock() {
    getLock(mContext.getApplicationContext()).acquire();
  }

  /**
   * Release is skipped when the lock is not held, so an extra release call cannot throw, though it
   * can drop another task's count early.
   */
  private void releaseLock() {
    PowerManager.WakeLock lock = getLock(mContext.getApplicationContext());

    if (lock.isHeld()) {
      lock.release();
    }
  }

  public void setActiveItemsChangeHandler(Handler activeItemsChangeHandler) {
    mItemsChangeHandler = activeItemsChangeHandler;
  }

  /**
   * Verifies stored items and schedules a fallback verification in case the regular alarm is not triggered.
   */
  public void verifyItems() {
    // The lock acquired here is released at the end of the executor task, which keeps the device
    // awake through loading, notification updates and the server request.
    aquireLock();

    // First we set alarm receiver to call us again in specified milliseconds.
    OfflineItemsAlarmReceiver.scheduleReceiver(mContext, System.currentTimeMillis() + VERIFY_ITEMS_FALLBACK_DELAY);

    // Then we start standard refreshing way.
    mExecutor.execute(new Runnable() {
      @SuppressLint("NewApi")
      public void run() {
        // Expired and deleted items are dropped first so they neither show in the notification nor
        // get requested from the server.
        deleteItemsSync();
        displaySystemNotificationsSync();
        // This may acquire a second lock hold that is released only by the response listener,
        // after the server answers.
        refreshItemsStatusSync();
        // Rescheduling runs last so the alarm reflects refreshing flags and removals made by the
        // earlier steps.
        rescheduleAlarmReceiverSync();
        releaseLock();
      }
    });
  }

  /**
   * Method which displays offline items list in the system bar. It is important to note, that items are only displayed in case of any
   * item had status {@link Types.OfflineItemStatus} equal to {@link Types.OfflineItemStatus#COMPLETED} or
   * {@link Types.OfflineItemStatus#DYNAMIC} and within a date range. In other case notification will be hidden.
   */
  @SuppressLint("NewApi")
  @SuppressWarnings("deprecation")
  private void displaySystemNotificationsSync() {
    // First we load items list and then we check if we indeed have any changes to notifications list.
    loadItemsSync();

    if (mOfflineItems != null) {
      List<OfflineItem> activeItems = new ArrayList<OfflineItem>();
      List<OfflineItem> activeParkingItems = new ArrayList<OfflineItem>();
      Iterator<OfflineItem> iterator = mOfflineItems.values().iterator();
      OfflineItem item;
      long now = System.currentTimeMillis();

      // First we need to filter out all items which are not <COMPLETED> or <DYNAMIC> or which are hidden from notification bar.
      while (iterator.hasNext()) {
        item = iterator.next();

        if (!item.isBlockingNotification()) {
          if (item.getStatus() == Types.OfflineItemStatus.COMPLETED || item.getStatus() == Types.OfflineItemStatus.DYNAMIC) {
            long activeFromTime = item.getActiveFromTime();
            long activeToTime = item.getActiveToTime();

            // The active window ends at the earlier of activeTo and deleteOn, with zero meaning
            // unset. For example, activeTo 0 and deleteOn 5000 gives an end of 5000, and activeTo
            // 9000 with deleteOn 5000 also gives 5000. When both are zero the window is
            // open-ended.
            if (activeToTime == 0 || activeToTime > item.getDeleteOnTime() && item.getDeleteOnTime() != 0) {
              activeToTime = item.getDeleteOnTime();
            }

            // An item is shown only strictly after activeFrom; an activeFrom of zero counts as
            // already started.
            if (now > activeFromTime && (now < activeToTime || activeToTime == 0)) {
              // Items whose service type matches the parking type string, compared
              // case-insensitively, go to a separate notification with its own id and icon.
              if (item.getId().getServiceType() != null
                  && item.getId().getServiceType().equalsIgnoreCase(mContext.getString(R.string.parking_notification_type))) {
                activeParkingItems.add(item);
              } else {
                activeItems.add(item);
              }
            }
          }
        }
      }

      // Both notifications are rebuilt every time, so an empty list cancels its notification
      // instead of leaving a stale one.
      buildNotification(activeItems, false);
      buildNotification(activeParkingItems, true);
    }
  }

  @SuppressWarnings("deprecation")
  private void buildNotification(List<OfflineItem> items, boolean isParking) {
    NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    List<OfflineItem> activeItems = new ArrayList<OfflineItem>();
    for (OfflineItem i : items) {
      // A null visibility counts as visible, so only an explicit false hides an item from the
      // notification.
      if (i.getNotificationVisibility() == null || i.getNotificationVisibility()) {
        activeItems.add(i);
      }
    }
    if (activeItems.size() > 0) {
      if (isParking) {
        try {
          // The launcher badge shows the count of visible parking items only, and it is reset to
          // zero in the else branch when none remain.
          Badges.setBadge(mContext, activeItems.size());
        } catch (BadgesNotSupportedException badgesNotSupportedException) {
          Log.d(OfflineItemsController.class.getName(), badgesNotSupportedException.getMessage());
        }
      }
      // Items are sorted on list, from the nearest to the farthest date.
      sortItemsList(activeItems);

      String[] paymentReferences = new String[activeItems.size()];
      StringBuilder referencesBuilder = new StringBuilder();

      for (int i = 0; i < activeItems.size(); i++) {
        paymentReferences[i] = activeItems.get(i).getId().getPaymentReference();
        referencesBuilder.append(paymentReferences[i]);
      }

      Intent blockNotificationsIntent = new Intent(mContext, OfflineItemsAlarmReceiver.class);
      blockNotificationsIntent.setAction("com.evtevex.android.offline.ACTION_BLOCK_NOTIFICATIONS");
      blockNotificationsIntent.putExtra("com.evtevex.android.offline.EXTRA_OFFLINE_ITEM_PAYMENT_REFERENCE_ARRAY", paymentReferences);

      // The request code is the hash of the concatenated references, so each distinct set of items
      // gets its own delete PendingIntent carrying its own reference array. Swiping the
      // notification away broadcasts ACTION_BLOCK_NOTIFICATIONS for exactly those items.
      PendingIntent deleteIntent = PendingIntent.getBroadcast(mContext, referencesBuilder.toString().hashCode(), blockNotificationsIntent, PendingIntentFlagsProvider.getImmutable());

      // If there are one or more active items normal notification is displayed which loads OfflineItemsStashActivity on selection.
      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, "pl.mobiparking");

      notificationBuilder.setAutoCancel(false).setOngoing(false).setSmallIcon((isParking ? R.drawable.ic_stat_offline_parking_items : R.drawable.ic_stat_offline_items))
          .setPriority(NotificationCompat.PRIORITY_HIGH)
          .setContentText(mContext.getString((isParking ? R.string.notification_parking_message : R.string.notification_message)))
          .setContentTitle(mContext.getString((isParking ? R.string.notification_parking_title : R.string.notification_title)))
          .setTicker(getNotifcationDeclination(activeItems.size(), true, isParking)).setContentInfo(getNotifcationDeclination(activeItems.size(), false, isParking)).setWhen(activeItems.get(0).getActiveFromTime())
          .setDefaults(0).setDeleteIntent(deleteIntent);

      Intent offlineStashActivity = new Intent(mContext, OfflineItemsStashActivity.class);

      // With exactly one item, the stash activity opens straight to that item's details.
      if (activeItems.size() == 1) {
        offlineStashActivity.putExtra("com.evtevex.android.activities.EXTRA_SHOW_DETAILED_ITEM_ID", activeItems.get(0).getId().getPaymentReference());
      }

      offlineStashActivity.putExtra("com.garlaro.android.ease.activities.EASEActivity.EXTRA_OUTSIDE_CALL_DEFAULT_SCREEN_ON_BACK", true);

      // The notification id is the request code, so each of the two notifications (built in the
      // same millisecond) keeps its own content intent and its own detailed item.
      notificationBuilder.setContentIntent(PendingIntent.getActivity(mContext, (isParking ? ACTIVE_PARKING_ITEMS_NOTIFICATION_ID : ACTIVE_ITEMS_NOTIFICATION_ID), offlineStashActivity, PendingIntentFlagsProvider.getImmutable(PendingIntent.FLAG_UPDATE_CURRENT)));

      // From API 26 a notification needs a channel. Creating an existing channel again is a no-op,
      // so doing it on every rebuild is harmless.
      if (Build.VERSION.SDK_INT >= 26) {
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel mChannel = new NotificationChannel("pl.mobiparking",
            mContext.getString(R.string.app_name), importance);
        if (notificationManager != null) {
          notificationManager.createNotificationChannel(mChannel);
        }
        notificationBuilder.setChannelId("pl.mobiparking");
      }

      Notification notification = notificationBuilder.build();

      if (notificationManager != null) {
        notificationManager.notify((isParking ? ACTIVE_PARKING_ITEMS_NOTIFICATION_ID : ACTIVE_ITEMS_NOTIFICATION_ID), notification);
      }
    } else {
      if (isParking) {
        try {
          Badges.setBadge(mContext, activeItems.size());
        } catch (BadgesNotSupportedException badgesNotSupportedException) {
          Log.d(OfflineItemsController.class.getName(), badgesNotSupportedException.getMessage());
        }
      }
      if (notificationManager != null) {
        notificationManager.cancel((isParking ? ACTIVE_PARKING_ITEMS_NOTIFICATION_ID : ACTIVE_ITEMS_NOTIFICATION_ID));
      }
    }
  }

  /**
   * This picks the Polish plural form: one uses the _1 string; a last digit of 2 to 4 uses _2_4,
   * except 12 to 14; everything else uses _5_n. For example, 3 and 23 give _2_4, while 5, 12 and
   * 25 give _5_n. The 10 to 20 range covers the teens, and zero falls into _5_n.
   */
  private String getNotifcationDeclination(int itemsCount, boolean isTicker, boolean isParking) {
    int stringId;
    if (itemsCount == 1) {
      stringId = isTicker ? R.string.notifcation_ticker_1 : isParking ? R.string.notification_vehicles_1 : R.string.notification_tickets_1;
    } else {
      int i = itemsCount % 10;
      if (i < 2 || i > 4 || (itemsCount >= 10 && itemsCount <= 20)) {
        stringId = isTicker ? R.string.notifcation_ticker_5_n : isParking ? R.string.notification_vehicles_5_n : R.string.notification_tickets_5_n;
      } else {
        stringId = isTicker ? R.string.notifcation_ticker_2_4 : isParking ? R.string.notification_vehicles_2_4 : R.string.notification_tickets_2_4;
      }
    }

    return mContext.getString(stringId, itemsCount);
  }

  /**
   * Delete items list synchronization method based on following criteria:
   * <li>Any items with {@link Types.OfflineItemStatus} equal to null or {@link Types.OfflineItemStatus#DELETED} is removed immediately;
   * <li>Any items with {@link Types.OfflineItemStatus} equal to {@link Types.OfflineItemStatus#COMPLETED} or
   * {@link Types.OfflineItemStatus#DYNAMIC} are removed only in case, when set delete on time is in the past and set value is greater
   * than zero (value of zero means the item is valid still).
   *
   * After that actual items's database is being saved to store changes and loaded offline items handler is notified.
   */
  private void deleteItemsSync() {
    loadItemsSync();

    if (mOfflineItems != null) {
      Iterator<OfflineItem> iterator = mOfflineItems.values().iterator();
      OfflineItem item;
      List<OfflineItemId> removedItems = new ArrayList<OfflineItemId>();
      OfflineItemId id;

      // First we collect ids of items which should be removed.
      while (iterator.hasNext()) {
        item = iterator.next();

        // An item without an id cannot be looked up by payment reference, so it stays in the map.
        if (item.getId() == null) {
          ; // If we got null instead of item id, we do not know how to remove it
        } else {
          id = item.getId();

          if (item.getStatus() == null) {
            removedItems.add(id);
          } else if (item.getStatus() == Types.OfflineItemStatus.DELETED) {
            removedItems.add(id);
          } else if (item.getStatus() == Types.OfflineItemStatus.COMPLETED || item.getStatus() == Types.OfflineItemStatus.DYNAMIC) {
            // A delete time of zero means no expiry, so such items are kept.
            if (item.getDeleteOnTime() != 0) {
              // If we have delete-on value in the past, we do remove item.
              if (System.currentTimeMillis() > item.getDeleteOnTime()) {
                removedItems.add(id);
              }
            }
          }
        }
      }

      // If we have any items removed, we remove them and save the cache.
      if (removedItems.size() > 0) {
        // Removal happens after iteration finishes to avoid a ConcurrentModificationException on
        // the values view.
        for (OfflineItemId itemId : removedItems) {
          mOfflineItems.remove(itemId.getPaymentReference());
        }

        // The save must happen before notifyItemsChanged so that the queued task, which reloads
        // from the cache, sees the same state as the file.
        saveItemsSync();
        notifyItemsChanged();
      }
    }
  }

  /**
   * Method which makes sure, that all items which are being refreshed are not anymore. It is either a result of success or error
   * server response.
   */
  private void cancelAllRefreshing() {
    // This runs as a separate executor task, after any task that is already queued.
    aquireLock();

    mExecutor.execute(new Runnable() {
      public void run() {
        loadItemsSync();

        if (mOfflineItems != null) {
          OfflineItem item;

          for (Iterator<OfflineItem> iterator = mOfflineItems.values().iterator(); iterator.hasNext(); ) {
            item = iterator.next();
            item.setRefreshing(false);
          }

          notifyItemsChanged();
        }

        releaseLock();
      }
    });
  }

  /**
   * Method for confirming visibility of selected item in user interface. When the method is called, item having specified payment
   * reference has set confirmation time to current system time. After that offline items refresh handler is notified. At the end
   * {@link #releaseLock()} method is called to release acquired lock.
   *
   * @param paymentReference Payment reference assigned to selected item.
   */
  public void confirmItem(final String paymentReference) {
    aquireLock();

    mExecutor.execute(new Runnable() {
      public void run() {
        loadItemsSync();

        if (mOfflineItems != null) {
          for (Iterator<OfflineItem> iterator = mOfflineItems.values().iterator(); iterator.hasNext(); ) {
            OfflineItem item = iterator.next();

            // Unlike other loops, this one dereferences getId() without a null check. The
            // confirmation time is kept in memory only and reaches the file at the next save.
            if (paymentReference.equals(item.getId().getPaymentReference())) {
              item.setConfirmationTime(System.currentTimeMillis());
              notifyItemsChanged();
              break;
            }
          }
        }

        releaseLock();
      }
    });
  }

  /**
   * Method which sends request to the server in order to retrieve items statuses and/or data. This method does not require any
   * treading. Requesting items it sets them refreshing.
   */
  private void refreshItemsStatusSync() {
    // First, we load our items cache and check if any of active items should be refreshed.
    loadItemsSync();

    if (mOfflineItems != null) {
      OfflineItem item;
      List<OfflineItemId> requestedItemsIds = new ArrayList<OfflineItemId>();
      long currentTime = System.currentTimeMillis();
      Types.OfflineItemStatus itemStatus;

      for (Iterator<OfflineItem> iterator = mOfflineItems.values().iterator(); iterator.hasNext(); ) {
        item = iterator.next();
        itemStatus = item.getStatus();

        // Items which has incompleted data are refreshed immediatelly.
        if (itemStatus == Types.OfflineItemStatus.INCOMPLETED) {
          requestedItemsIds.add(item.getId());
          item.setRefreshing(true);
        }
        // Dynamic items are being refreshed in case, where refresh time is unknown or it is in the past.
        else if ((itemStatus == Types.OfflineItemStatus.DYNAMIC) && ((item.getRefreshTime() == 0) || (item.getRefreshTime() < currentTime))) {
          requestedItemsIds.add(item.getId());
          item.setRefreshing(true);
        }
        // Hidden items are being confirmed from time to time.
        else if ((itemStatus == Types.OfflineItemStatus.HIDDEN) && (item.isConfirmed())
            && (item.getConfirmationTime() + HIDDEN_ITEMS_REFRESH_DELAY < currentTime)) {
          requestedItemsIds.add(item.getId());
          item.setRefreshing(true);
        }
        // Completed items without delete time are refreshed as well.
        else if ((itemStatus == Types.OfflineItemStatus.COMPLETED) && (item.getDeleteOnTime() == 0)) {
          requestedItemsIds.add(item.getId());
          item.setRefreshing(true);
        }
      }

      // The refreshing flags set above stay true when offline and no request is sent; they are
      // cleared only by cancelAllRefreshing after a response.
      if (requestedItemsIds.size() > 0 && NetworkUtils.isInternetConnectionAvailable(mContext)) {
        // This extra hold is released by the listener's onSuccess or onError once the request
        // completes.
        aquireLock();

        EvteVexApiConnector connector = startLocalConnector();
        // Responses to this request come to the controller itself, so onSuccess merges without
        // clearing the cache, unlike refreshItemsList.
        connector.bindResponseListener(EvteVexApiConnector.OFFLINE_ITEMS_CONTROLLER_RESPONSE_LISTENER_ID, this);
        connector.getOfflineItems(requestedItemsIds, EvteVexApiConnector.OFFLINE_ITEMS_CONTROLLER_RESPONSE_LISTENER_ID);

        notifyItemsChanged();
      }
    }
  }

  private EvteVexApiConnector startLocalConnector() {
    mLocalRequestSender.start();
    return mLocalConnector;
  }

  private void stopLocalConnector() {
    mLocalRequestSender.stop();
  }

  /**
   * Retrieves offline items from response passed as an argument, keeping already stored items.
   *
   * @param node Successful JSON response received from server.
   */
  public void retrieveItemsFromResponse(JsonNode node) {
    retrieveItemsFromResponse(node, false);
  }

  /**
   * Retrieves offline items from response passed as an argument. If the response contains a single "offlineItem" node, only that item
   * is parsed. Otherwise all items from the "items" array are parsed.
   * <p/>
   * Incoming data is being parsed and processed within an executor service.
   *
   * @param responseBody Successful JSON response received from server.
   * @param clearOfflineItems Flag informing method, whether offline items map should be cleared adding new ones.
   */
  @SuppressLint("NewApi")
  private void retrieveItemsFromResponse(final JsonNode responseBody, final boolean clearOfflineItems) {
    aquireLock();

    mExecutor.execute(new Runnable() {
      @Override
      public void run() {
        // We start from loading current cache from the phone's memory.
        if (responseBody != null) {
          loadItemsSync();

          ServerTimeController.getInstance(mContext).retrieveServerTimeFromResponse(responseBody);

          // If items should be cleared in a reload.
          if (clearOfflineItems) {
            // A full-list refresh replaces the whole cache. Confirmation times of removed entries
            // are then lost, because put returns no old item to copy them from.
            mOfflineItems.clear();
          }

          // findValue searches the whole tree, so a nested "offlineItem" field anywhere wins over
          // an "items" array.
          JsonNode itemNode = responseBody.findValue("offlineItem");
          JsonNode itemsNode = responseBody.findValue("items");
          OfflineItem loadedItem;

          // An optyimized way to retrieve data for only one item.
          if (itemNode != null) {
            try {
              loadedItem = JsonMapperProvider.getJsonMapper().convertValue(itemNode, OfflineItem.class);

              if (loadedItem != null && loadedItem.getId() != null && loadedItem.getId().getPaymentReference() != null) {
                // Items are keyed by payment reference, so a server copy replaces the stored one.
                // Only the locally set confirmation time is carried over.
                OfflineItem oldItem = mOfflineItems.put(loadedItem.getId().getPaymentReference(), loadedItem);

                // If an old item was previously added to the stash, it is important to carry over the confirmation time.
                if (oldItem != null) {
                  loadedItem.setConfirmationTime(oldItem.getConfirmationTime());
                }

                saveItemsSync();
                notifyItemsChanged();
              }
            } catch (IllegalArgumentException ex) {
              // If we could not parse the node, we do simply nothing.
            }
          } else if (itemsNode != null && itemsNode.isArray()) {
            JsonNode singleItemNode;

            // A malformed element is skipped, so one bad item does not drop the rest of the list.
            for (int i = 0; i < itemsNode.size(); i++) {
              singleItemNode = itemsNode.get(i);

              try {
                loadedItem = JsonMapperProvider.getJsonMapper().convertValue(singleItemNode, OfflineItem.class);

                if (loadedItem != null && loadedItem.getId() != null && loadedItem.getId().getPaymentReference() != null) {
                  OfflineItem oldItem = mOfflineItems.put(loadedItem.getId().getPaymentReference(), loadedItem);

                  if (oldItem != null) {
                    loadedItem.setConfirmationTime(oldItem.getConfirmationTime());
                  }
                }
              } catch (IllegalArgumentException ex) {
                // If we could not parse the node, we do simply nothing.
              }
            }

            // The save runs even if no element was parsed, so with clearing enabled an array of
            // unparsable items leaves an empty cache on disk.
            saveItemsSync();
            notifyItemsChanged();
          }
        }

        releaseLock();
      }
    });
  }

  /**
   * Method which requests the whole offline items list from the server by using local request sender instance. If there is no
   * internet connection, {@link #MESSAGE_ITEM_RECEIVE_ERROR} is passed as a message to the handler.
   *
   * @param callbackHandler Handler to which an error should be returned.
   */
  public void refreshItemsList(final Handler callbackHandler) {
    aquireLock();

    mExecutor.execute(new Runnable() {
      public void run() {
        if (NetworkUtils.isInternetConnectionAvailable(mContext)) {
          EvteVexApiConnector connector = startLocalConnector();
          // Responses here go to the refresh listener, whose onSuccess clears the cache first; the
          // lock is then released by that listener rather than in this task.
          connector.bindResponseListener(EvteVexApiConnector.OFFLINE_ITEMS_CONTROLLER_RESPONSE_LISTENER_ID, mRefreshReponseListener);
          connector.getOfflineItems(null, EvteVexApiConnector.OFFLINE_ITEMS_CONTROLLER_RESPONSE_LISTENER_ID);
        } else {
          if (callbackHandler != null) {
            Message message = Message.obtain();
            message.what = MESSAGE_ITEM_RECEIVE_ERROR;
            callbackHandler.sendMessage(message);
          }
          // Without a network request there is no listener to release the lock, so it is released
          // here.
          releaseLock();
        }
      }
    });
  }

  /**
   * Method which gives item's list to a handler passed as an argument. List is sorted by delete on time.
   *
   * @param callbackHandler Handler, to which list of offline items should be returned.
   */
  public void getItemsList(final Handler callbackHandler) {
    aquireLock();

    mExecutor.execute(new Runnable() {
      public void run() {
        // First, we load items list file.
        loadItemsSync();

        if (mOfflineItems != null && callbackHandler != null) {
          // The list is a copy, so filtering and sorting never alter the cache. The items
          // themselves are shared with the map.
          ArrayList<OfflineItem> retrievedList = new ArrayList<OfflineItem>(mOfflineItems.values());

          filterItemsList(retrievedList);
          sortItemsList(retrievedList);

          Message message = Message.obtain();
          message.what = MESSAGE_ITEMS_LIST_RECEIVED;
          message.obj = retrievedList;
          callbackHandler.sendMessage(message);
        }

        releaseLock();
      }
    });
  }

  /**
   * Obtains item related with specified payment reference. If no item is found, {@link #MESSAGE_ITEM_RECEIVE_ERROR} is passed as a
   * message.
   *
   * @param paymentReference Payment reference assigned to item.
   *
   * @param callbackHandler Handler to which data should be returned.
   */
  public void getItem(final String paymentReference, final Handler callbackHandler) {
    aquireLock();

    mExecutor.execute(new Runnable() {
      public void run() {
        // First, we load items list file.
        loadItemsSync();

        if (mOfflineItems != null && callbackHandler != null) {
          OfflineItem item = mOfflineItems.get(paymentReference);

          Message message = Message.obtain();
          if (item != null) {
            message.what = MESSAGE_ITEM_RECEIVED;
            message.obj = item;
          } else {
            message.what = MESSAGE_ITEM_RECEIVE_ERROR;
          }

          callbackHandler.sendMessage(message);
        }

        releaseLock();
      }
    });
  }

  /**
   * Removes all items stored in cache.
   */
  public void removeAllItems() {
    aquireLock();

    mExecutor.execute(new Runnable() {
      public void run() {
        // First, we load items list file.
        loadItemsSync();

        if (mOfflineItems != null) {
          mOfflineItems.clear();
          saveItemsSync();
          notifyItemsChanged();
        }

        releaseLock();
      }
    });
  }

  /**
   * Method which allows for blocking appearance of notifications for certain items.
   *
   * @param offlineItemReferences Payment references of selected items.
   */
  public void blockNotifications(final String[] offlineItemReferences) {
    aquireLock();

    mExecutor.execute(new Runnable() {
      public void run() {
        // First, we load items lst from file.
        loadItemsSync();

        if (mOfflineItems != null) {
          for (int i = 0; i < offlineItemReferences.length; i++) {
            // Unknown references are skipped, so stale references from an old notification do
            // nothing.
            if (mOfflineItems.get(offlineItemReferences[i]) != null) {
              mOfflineItems.get(offlineItemReferences[i]).setBlockingNotification(true);
            }
          }
          saveItemsSync();
          notifyItemsChanged();
        }

        releaseLock();
      }
    });
  }

  /**
   * Notifies handler about items list change. Method should be called always after saving data is saved in the phone's memory. It will
   * make sure, that proper rendering of updated data will be displayed.
   */
  private void notifyItemsChanged() {
    // The work is queued rather than run inline, so callers that are already on the executor
    // thread do not block and see their own changes saved first.
    aquireLock();

    mExecutor.execute(new Runnable() {
      public void run() {
        displaySystemNotificationsSync();
        rescheduleAlarmReceiverSync();

        if (mItemsChangeHandler != null) {
          loadItemsSync();

          if (mOfflineItems != null) {
            ArrayList<OfflineItem> changedList = new ArrayList<OfflineItem>(mOfflineItems.values());

            filterItemsList(changedList);
            sortItemsList(changedList);

            Message message = Message.obtain();
            message.what = MESSAGE_ITEMS_LIST_CHANGED;
            message.obj = changedList;
            mItemsChangeHandler.sendMessage(message);
          }
        }

        releaseLock();
      }
    });
  }

  private void rescheduleAlarmReceiverSync() {
    long now = System.currentTimeMillis();
    // MAX_VALUE acts as "no event"; if it stays unchanged, all alarms are cancelled, and this also
    // cancels the fallback alarm set by verifyItems.
    long nearestEventTime = Long.MAX_VALUE;
    long tmpTime;

    OfflineItem item;

    loadItemsSync();

    if (mOfflineItems != null) {
      for (Iterator<OfflineItem> iterator = mOfflineItems.values().iterator(); iterator.hasNext(); ) {
        item = iterator.next();

        if (item.getStatus() == Types.OfflineItemStatus.INCOMPLETED) {
          tmpTime = now + VERIFY_INCOMPLETED_ITEMS_DELAY;

          if (nearestEventTime > tmpTime) {
            nearestEventTime = tmpTime;
          }
        } else if ((item.getStatus() == Types.OfflineItemStatus.HIDDEN) && (item.isConfirmed())) {
          tmpTime = now + VERIFY_ITEMS_DELAY;

          // A recently confirmed hidden item is checked again after the 15-second refresh delay
          // instead of the 60-second default.
          if (now - item.getConfirmationTime() < HIDDEN_ITEMS_REFRESH_DELAY) {
            tmpTime = now + HIDDEN_ITEMS_REFRESH_DELAY;
          }

          if (nearestEventTime > tmpTime) {
            nearestEventTime = tmpTime;
          }
        } else if ((item.getStatus() == Types.OfflineItemStatus.COMPLETED || item.getStatus() == Types.OfflineItemStatus.DYNAMIC)) {
          // Each future boundary — activation, deactivation, deletion or refresh — is a candidate
          // for waking up. Zero values never qualify because now is always positive.
          if (now < item.getActiveFromTime()) {
            if (nearestEventTime > item.getActiveFromTime()) {
              nearestEventTime = item.getActiveFromTime();
            }
          }

          if (now < item.getActiveToTime()) {
            if (nearestEventTime > item.getActiveToTime()) {
              nearestEventTime = item.getActiveToTime();
            }
          }

          if (now < item.getDeleteOnTime()) {
            if (nearestEventTime > item.getDeleteOnTime()) {
              nearestEventTime = item.getDeleteOnTime();
            }
          }

          if (now < item.getRefreshTime()) {
            if (nearestEventTime > item.getRefreshTime()) {
              nearestEventTime = item.getRefreshTime();
            }
          }
        }
      }
    }

    if (nearestEventTime < Long.MAX_VALUE) {
      OfflineItemsAlarmReceiver.scheduleReceiver(mContext, nearestEventTime);
    } else {
      OfflineItemsAlarmReceiver.cancelAllAlarms(mContext);
    }
  }

  /**
   * Method which takes list of all items and removes those, which are not active.
   *
   * @param rawList List of all loaded offline items.
   */
  private void filterItemsList(List<OfflineItem> rawList) {
    OfflineItem item;

    for (Iterator<OfflineItem> iterator = rawList.iterator(); iterator.hasNext(); ) {
      item = iterator.next();

      if (item.getListRepresentation() == null) {
        iterator.remove(); // No simple item information
      }

      else if (item.getStatus() == Types.OfflineItemStatus.DELETED) {
        iterator.remove(); // Deleted items are not to be displayed
      }

      else if (item.getStatus() == Types.OfflineItemStatus.HIDDEN) {
        iterator.remove(); // Hidden items are not displayed either
      }

      else if (item.getStatus() == null) {
        iterator.remove(); // No status so not active
      }

      else if (item.getStatus() == Types.OfflineItemStatus.COMPLETED) {
        // A completed item is listed until its delete time passes, while DYNAMIC and INCOMPLETED
        // items are always listed.
        if (item.getDeleteOnTime() != 0) {
          if (System.currentTimeMillis() > item.getDeleteOnTime()) {
            iterator.remove();
          }
        }
      }
    }
  }

  /**
   * Method which sorts collection of active offline items.
   *
   * @param rawList Collection of all offline items.
   */
  private void sortItemsList(List<OfflineItem> rawList) {
    Collections.sort(rawList, new Comparator<OfflineItem>() {
      public int compare(OfflineItem item1, OfflineItem item2) {
        // Null items are sorted after non-null ones.
        if (item1 == null || item2 == null) {
          // Null items are placed after non-null ones.
          if (item1 != null) {
            return -1;
          } else if (item2 != null) {
            return 1;
          } else {
            return 0;
          }
        } else if (item1.getDeleteOnTime() != 0 && item2.getDeleteOnTime() != 0) {
          if (item1.getDeleteOnTime() < item2.getDeleteOnTime()) {
            return -1;
          } else if (item1.getDeleteOnTime() > item2.getDeleteOnTime()) {
            return 1;
          } else {
            return 0;
          }
        } else {
          if (item1.getDeleteOnTime() != 0) {
            return -1; // Items with delete time go before items without it
          } else if (item2.getDeleteOnTime() != 0) {
            return 1;
          } else {
            return 0;
          }
        }
      }
    });
  }

  /**
   * Method loading items list from the storage into memory. It uses controller synchronized methods thus it should be used only within
   * thread. In case items were loaded previously and cached, they are returned immediately.
   */
  private void loadItemsSync() {
    InputStream is = null;
    ByteArrayOutputStream bos = null;
    String shortIdentifier = mCredentialsManager.getUserId(com.garlaro.android.ease.data.fabric.Types.Permission.REGISTERED_USER);
    // The file name is derived per user from an MD5 of the prefix plus the user id, so each
    // registered user gets a separate cache file. With no user id the name is null and
    // openFileInput fails, leaving an empty in-memory map that saveItemsSync will not write.
    String filename = !TextUtils.isEmpty(shortIdentifier) ? CryptoUtils.md5(OFFLINE_ITEMS_FILENAME + shortIdentifier) + ".smile" : null;

    // The cache is reused only while the same user is signed in; a changed or cleared user id
    // forces a reload so one user's items are never served from another user's map.
    if (mOfflineItems == null || !TextUtils.equals(filename, mOfflineItemsFilename)) {
      try {
        // The name is recorded before opening so the cached map and its file name stay paired;
        // both are reset together if loading fails.
        mOfflineItemsFilename = filename;
        is = mContext.openFileInput(filename);

        bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;

        while ((n = is.read(buf, 0, buf.length)) != -1) {
          bos.write(buf, 0, n);
        }

        bos.flush();

        byte[] decBytes = mCredentialsManager.decrypt(bos.toByteArray());

        try {
          // The file holds a Smile-encoded Map keyed by payment reference, encrypted by the
          // credentials manager; decryption must happen before the Smile mapper reads the bytes.
          mOfflineItems = JsonMapperProvider.getSmileMapper().readValue(decBytes, new TypeReference<Map<String, OfflineItem>>() {
          });
        } finally {
          bos.close();
          is.close();
        }
      } catch (NullPointerException exc) {
        mOfflineItems = null;
        mOfflineItemsFilename = null;
      } catch (IOException exc) {
        mOfflineItems = null;
        mOfflineItemsFilename = null;
      }
    }

    // After this point mOfflineItems is never null, so callers' null checks always pass; an
    // unreadable file is treated as an empty list and will be overwritten by the next save.
    if (mOfflineItems == null) {
      mOfflineItems = new HashMap<String, OfflineItem>();
      mOfflineItemsFilename = filename;
    }
  }

  /**
   * Method saving items list to the storage. It uses controller synchronized methods thus it should be used only within thread.
   */
  @SuppressLint("NewApi")
  private void saveItemsSync() {
    FileOutputStream stream = null;

    // Nothing is written when no user file name is known, so changes made while signed out live
    // only in memory.
    if (mOfflineItems != null && mOfflineItemsFilename != null) {
      try {
        stream = mContext.openFileOutput(mOfflineItemsFilename, Context.MODE_PRIVATE);

        if (stream != null) {
          try {
            // Serialization and encryption mirror loadItemsSync in reverse order: Smile bytes
            // first, then encrypt, so the two methods must change together.
            byte[] decBytes = JsonMapperProvider.getSmileMapper().writeValueAsBytes(mOfflineItems);

            stream.write(mCredentialsManager.encrypt(decBytes));
          } finally {
            stream.close();
          }
        }

        // The stream is closed a second time after the finally block; FileOutputStream tolerates
        // repeated close calls.
        stream.close();
      } catch (IOException e) {
        // Saving failures are ignored.
      }
    }
  }

  @Override
  public void onSuccess(Request request, SuccessResponse response, int requestType) {
    // Requests bound to the controller itself merge into the existing cache; the false flag keeps
    // stored items.
    mRefreshReponseListener.onSuccess(response, requestType, false);
  }

  @Override
  public void onError(Request request, ErrorResponse response, int requestType, boolean hideErrorDescription) {
    mRefreshReponseListener.onError(request, response, requestType, hideErrorDescription);
  }

  private class GetOfflineItemsResponseListener implements ResponseListener {

    @Override
    public void onSuccess(Request request, SuccessResponse response, int requestType) {
      onSuccess(response, requestType, true);
    }

    @Override
    public void onError(Request request, ErrorResponse response, int requestType, boolean hideErrorDescription) {
      LogAnalyticsResolver.getInstance().logBasicFailureResponse(mContext, response, requestType);

      // The local sender is stopped on every response, which ends any other request still in
      // flight on it.
      stopLocalConnector();
      cancelAllRefreshing();
      // This releases the hold taken when the request was sent; cancelAllRefreshing takes and
      // releases its own hold.
      releaseLock();
    }

    public void onSuccess(SuccessResponse response, int requestType, boolean clearOfflineItems) {
      LogAnalyticsResolver.getInstance().logSuccessfulResponse(mContext, requestType);
      stopLocalConnector();
      cancelAllRefreshing();

      // The body is processed on the executor, after cancelAllRefreshing, so refreshing flags are
      // cleared before new server items replace the old ones.
      retrieveItemsFromResponse(response.getResponseBody(), clearOfflineItems);
      releaseLock();
    }
  }
}
