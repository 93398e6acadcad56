/*
 * Runs a firmware update for one device through UpdateController and then sends the device the
 * time through a separate BicDeviceController, turning each controller callback into a state call
 * on BicDeviceUpdateModel. Both controllers are built from the model's mac, and the update
 * controller also uses its url and ack flag. Lifecycle events attach the listeners and resume the
 * controllers on resume, and detach and close them on destroy. start() requests a check once
 * Bluetooth and network are up. A disconnect while waiting sets mShouldSetTime, so the next
 * onUpdate opens the command controller, and its time result gives the final Updated state.
 */
package com.lanvalio.bic.lighter.setup;

import android.content.Context;
import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.NetworkController;
import com.lanvalio.appkit.permissions.PermissionUtils;
import com.lanvalio.bic.lighter.bluetooth.Factory;
import com.lanvalio.bic.lighter.model.BicDeviceUpdateModel;
import com.lanvalio.ble.bic.BicDeviceController;
import com.lanvalio.ble.bic.BicDeviceControllerCB;
import com.lanvalio.ble.core.BleDevice;
import com.lanvalio.ble.core.BleManager;
import com.lanvalio.ble.upuzz.UpdateBleSettings;
import com.lanvalio.ble.upuzz.UpdateController;
import com.lanvalio.ble.upuzz.UpdateControllerCB;

/**
 * Wrapper around UpdateController and BicDeviceController which manages life cycle of provided
 * controllers
 */
public class BicDeviceUpdateManager implements LifecycleObserver {
  private static final String DTAG = "BicDeviceUpdateManager";

  private final UpdateController mUpdateController;
  private final BicDeviceController mController;
  private final PermissionUtils mPermissionUtils;
  private final NetworkController mNetworkController;

  private final BicDeviceUpdateModel mUpdateModel;

  /**
   * Created without a Looper argument, so it binds to the looper of the constructing thread, and
   * the constructor must run on a thread that has one. Delayed retry checks are posted here.
   */
  private final Handler mHandler = new Handler();

  /**
   * Only ever set to true, by a disconnect reported while waiting. From then on every onUpdate
   * takes the time-setting path instead of reporting Updated directly.
   */
  private boolean mShouldSetTime = false;

  public BicDeviceUpdateManager(Context context,
                                BicDeviceUpdateModel model,
                                UpdateBleSettings updateBleSettings) {
    // The singletons and the update controller get the application context. Factory.builder
    // receives the context exactly as it was passed.
    final Context appContext = context.getApplicationContext();
    mUpdateModel = model;

    mPermissionUtils = PermissionUtils.getInstance(appContext);

    mNetworkController = NetworkController.getInstance(appContext);

    final String url = model.getUrl();
    final String mac = model.getMac();
    final boolean ack = model.requiresWritesAck();

    // Creates UpdateController to handle update lifecycle
    mUpdateController = new UpdateController(
        appContext,
        updateBleSettings,
        mac,
        url);
    // Listeners are not attached here. Callbacks reach this manager only after onResume sets them.
    mUpdateController.setOwner(DTAG)
        .setAutoUpdate(true)
        .setVibrate(true)
        .setAcknowledgeWrites(ack);
    // Creates BicDeviceController to send time to update over provided mac
    mController = Factory.builder(context)
        .setAddress(mac)
        .setAutoReconnect(true)
        .setOwner(DTAG + "-Cmd")
        .build();
  }

  /**
   * Requests to start update if possible
   */
  public void start() {
    Log.i(DTAG, "Request to start update...");
    //Checks if Bluetooth is enabled
    if (!BleManager.isBTEnabled()) {
      Log.i(DTAG, "Bluetooth is disabled...");
      mUpdateModel.setStateBluetoothDisabled();
      return;
    }
    // Checks if there is network connection
    if (!mNetworkController.networkAvailable()) {
      Log.i(DTAG, "No network error...");
      mUpdateModel.setStateNoNetwork();
      return;
    }
    // Reached only when Bluetooth is on and a network is available. Otherwise the model gets the
    // matching error state and no check is requested.
    mUpdateController.check();
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
  public final void onResume() {
    Log.i(DTAG, "onResume()");
    // Without fine location permission and location services turned on, neither controller gets a
    // listener or is resumed, so the model sees no callbacks until a later resume passes this
    // check.
    if (connectionNotPossible()) {
      return;
    }

    // Each listener is set before its controller resumes, so events raised while resuming already
    // reach this manager.
    mController.setListener(mControllerCB)
        .onResume();
    mUpdateController.setListener(mUpdateControllerCB)
        .onResume();
    // Checks if Bluetooth is enabled
    if (!BleManager.isBTEnabled()) {
      // After resuming, these checks only update the model state. They never call start or check.
      Log.i(DTAG, "Bluetooth is disabled...");
      mUpdateModel.setStateBluetoothDisabled();
      return;
    }
    // Checks if there is network connection
    if (!mNetworkController.networkAvailable()) {
      Log.i(DTAG, "No network error...");
      mUpdateModel.setStateNoNetwork();
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  public final void onDestroy() {
    Log.i(DTAG, "onDestroy()");
    // Listeners are detached before closing, so nothing this manager handles runs once the
    // controllers start shutting down. A pending retry check is dropped with them.
    mHandler.removeCallbacksAndMessages(null);
    // Setting the listener to null returns the controller, so detaching and closing chain in one
    // statement.
    mUpdateController.setListener(null).closeConnections();
    mController.setListener(null).closeConnections();
  }

  private void onBTDisabled() {
    // Called from the update controller's callback. Both connections are closed, and the model is
    // then marked Bluetooth disabled.
    Log.i(DTAG, "BTAdapter disabled!");
    // Closes controllers
    mController.closeConnections();
    mUpdateController.closeConnections();
    // Set state to bluetooth disabled
    mUpdateModel.setStateBluetoothDisabled();
  }

  private void onBTEnabled() {
    Log.i(DTAG, "BTAdapter enabled!");
    // Set state to bluetooth enabled
    mUpdateModel.setStateBluetoothEnabled();
  }

  /**
   * Retries with a linear backoff of attempts times 5 seconds. A count of 1 waits 5000 ms, 2 waits
   * 10000 ms and 3 waits 15000 ms. From 4 on, no further check is scheduled and the model shows a
   * download error.
   */
  private void onDownloadFailed(int attempts) {
    // Gives up after more than 3 attempts
    if (attempts > 3) {
      mUpdateModel.setStateDownloadError();
    } else {
      // Postpone another check 5sec * number of attempts delay
      mHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          mUpdateController.check();
        }
      }, attempts * 5 * 1000);
    }
  }

  /**
   * Permission is tested before location services, so only the first missing condition is logged.
   * Returns false only when both are present.
   */
  private boolean connectionNotPossible() {
    if (!mPermissionUtils.hasFineLocationGranted()) {
      Log.i(DTAG, "Location permission not granted...");
      return true;
    }
    if (!mPermissionUtils.isLocationEnabled()) {
      Log.i(DTAG, "Location is currently disabled...");
      return true;
    }
    return false;
  }

  /**
   * Callbacks for the time-sending controller. A connect immediately sends the time to that
   * device's address. Success and failure both mark the model Updated, so a failed time write does
   * not fail the update.
   */
  private final BicDeviceControllerCB mControllerCB = new BicDeviceControllerCB() {
    @Override
    public void onConnected(BleDevice d) {
      Log.i(DTAG, "Connected " + d);
      mController.sendTime(d.getAddress());
    }

    @Override
    public void onTimeFailed(BleDevice d) {
      Log.i(DTAG, "Time failed for " + d);
      mUpdateModel.setStateUpdated();
    }

    @Override
    public void onTimeSent(BleDevice d) {
      Log.i(DTAG, "Time sent to " + d);
      mUpdateModel.setStateUpdated();
    }
  };

  /**
   * Callbacks for the update controller. Most of them forward straight to a model state. Bluetooth
   * changes, download failures, disconnects and finished updates go through the logic above.
   */
  private final UpdateControllerCB mUpdateControllerCB = new UpdateControllerCB() {
    @Override
    public void onBTDisabled() {
      BicDeviceUpdateManager.this.onBTDisabled();
    }

    @Override
    public void onBTEnabled() {
      BicDeviceUpdateManager.this.onBTEnabled();
    }

    @Override
    public void onDownloading(String fileId) {
      mUpdateModel.setStateDownloading();
    }

    @Override
    public void onDownloadComplete(String fileId) {
      mUpdateModel.setStateDownloadCompleted();
    }

    @Override
    public void onDownloadFailed(String fileId, int retryCount) {
      // The controller's retryCount becomes the attempt count that decides the backoff delay or
      // the give-up.
      BicDeviceUpdateManager.this.onDownloadFailed(retryCount);
    }

    @Override
    public void onConnecting(String id) {
      Log.i(DTAG, "CONNECTED TO " + id);
      mUpdateModel.setStateConnecting();
    }

    @Override
    public void onConnected(BleDevice d) {
      mUpdateModel.setStateConnected();
    }

    @Override
    public void onDisconnected(BleDevice d, boolean waiting) {
      // A disconnect without waiting leaves the model state unchanged.
      if (waiting) {
        mShouldSetTime = true;
        mUpdateModel.setStateRebooting();
      }
    }

    @Override
    public void onUpdate(final BleDevice d,
                         String fileVersion,
                         long build) {
      // On the time path the firmware version and build are stored, and the command controller
      // opens a connection. Its time callbacks then set Updated. Otherwise Updated is set directly
      // with the version and build.
      if (mShouldSetTime) {
        mUpdateModel.setFirmwareInfo(fileVersion, build);
        mController.openConnections();
      } else {
        mUpdateModel.setStateUpdated(fileVersion, build);
      }
    }

    @Override
    public void onUpdating(BleDevice d,
                           String component,
                           long build) {
      mUpdateModel.setStateUpdating(component, build);
    }

    @Override
    public void onUpdating(BleDevice d) {
      mUpdateModel.setStateUpdating();
    }

    @Override
    public void onUpdateFailure(BleDevice d,
                                String component,
                                long build) {
      mUpdateModel.setStateUpdateFailed(component, build);
    }

    @Override
    public void onUpdateProgressChanged(BleDevice d, float progress) {
      mUpdateModel.setStateProgressChanged(progress);
    }

    @Override
    public void onUpdateStatusPolling(BleDevice d) {
      mUpdateModel.setStatePolling();
    }
  };
}
