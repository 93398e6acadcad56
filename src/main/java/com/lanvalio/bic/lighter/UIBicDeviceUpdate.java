package com.lanvalio.bic.lighter;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.NetworkController;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.bic.lighter.model.BicDeviceUpdateModel;
import com.lanvalio.bic.lighter.model.BicDeviceUpdateState;
import com.lanvalio.bic.lighter.model.BicDeviceUpdateStateObserver;
import com.lanvalio.bic.lighter.setup.BicDeviceUpdateManager;
import com.lanvalio.bic.lighter.view.BleLocationPermission;
import com.lanvalio.ble.bic.BicBleSettings;

import javax.annotation.Nonnull;

/**
 * Interface for updating device firmware.<br>
 *
 * Displays update status while the device is being updated.<br>
 */
public abstract class UIBicDeviceUpdate extends UIBase {
    private static final String DTAG = "UIBicDeviceUpdate";
    private static final String SAVE_INSTANCE_BUILD_KEY = "com.lanvalio.bic.lighter.update.build";
    private static final String SAVE_INSTANCE_VERSION_KEY = "com.lanvalio.bic.lighter.update.version";
    private BicDeviceUpdateModel mUpdateModel = null;
    private BicDeviceUpdateManager mUpdateManager = null;
    private BleLocationPermission mPermissionsController = null;
    private View mView = null;

    private ImageView mHelpAvatar;
    private TextView mHelpText;
    private TextView mTitle;
    /**
     * mVersion also marks restoration. While it is null, onCreate and onViewCreated both call
     * restoreSavedKeys. Once it holds a value, the second call is skipped.
     */
    private String mVersion = null;
    private long mBuild = 0;
    private ImageView mUpdateProgress;
    private View mUpdateProgressContainer;


    /**
     * Sets up the update model and the update manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(DTAG, "onCreate()");
        super.onCreate(savedInstanceState);
        Context context = requireContext();
        FragmentActivity activity = requireActivity();
        BicBleSettings settings = getSettings();

        // Restore from saved state if needed...
        if (mVersion == null && savedInstanceState != null) {
            restoreSavedKeys();
        }

        String macAddress = getMacAddress();
        String updateUrl = getUpdateUrl();
        boolean writeAck = shouldAckWrites();
        // The model is scoped to the activity and keyed by MAC address, so each device gets its
        // own model, and that model outlives this fragment instance.
        mUpdateModel = new ViewModelProvider(activity).get(macAddress, BicDeviceUpdateModel.class);
        // A model that survived recreation already has its info. Setting info only when it is
        // empty keeps an update in progress from being reset.
        if (mUpdateModel.hasNoInfo()) {
            mUpdateModel.setInfo(macAddress, updateUrl, writeAck);
        }

        // The guard stops a second manager and a second lifecycle observer from being added if
        // onCreate runs again on this instance. The manager follows the activity lifecycle, not
        // the fragment's, until onDestroy removes it.
        if (mUpdateManager == null) {
            mUpdateManager = new BicDeviceUpdateManager(context, mUpdateModel, settings);
            activity.getLifecycle().addObserver(mUpdateManager);
        }
    }

    /**
     * The system calls this callback when it's time for the Interface to draw its user interface.
     * i.e. onCreate() -> onCreateView() -> onViewCreated()
     * @param inflater LayoutInflater object that can be used to inflate any views in the Interface
     * @param container If non-null, this is the parent view that the Interface's UI should be attached to.
     *                  The Interface should not add the layout to this container, but can use it to generate
     *                  the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state
     *                           as given here.
     * @return View for the Interface's UI, or null.
     */
    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(DTAG, "onCreateView()");
        // A view that already exists is returned as is, so the widgets bound in onViewCreated stay
        // the same objects.
        if (mView != null) {
            return mView;
        }
        mView = inflater.inflate(R.layout.ble_device_update, container, false);
        offsetStatusBar(mView.findViewById(R.id.device_update_title));
        return mView;
    }

    /**
     * Called immediate after onCreateView() has returned, but before any saved state has been restored into the view.
     * This gives subclasses a change to initialize themselves once they know their view hierarchy has been completely
     * created.
     * @param view The View returned by onCreateView().
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as
     *                           given here.
     */
    @Override
    public void onViewCreated(@Nonnull View view, Bundle savedInstanceState) {
        Log.i(DTAG, "onViewCreated()");
        Context context = view.getContext();
        String name = context.getString(getDeviceNameRes());

        // Allows to restore from saved state if needed...
        if (mVersion == null && savedInstanceState != null) {
            restoreSavedKeys();
        }

        mTitle = view.findViewById(R.id.device_update_title);
        mTitle.setText(R.string.pref_system_update_check);

        mPermissionsController = view.findViewById(R.id.device_update_location_permission);
        mPermissionsController.setDeviceName(name).setFragment(this).offsetStatusBar();

        ImageView image = view.findViewById(R.id.ble_device_update_image);
        image.setImageResource(getDeviceImageRes());
        mHelpText = view.findViewById(R.id.device_update_help);
        mHelpAvatar = view.findViewById(R.id.device_update_help_avatar);
        mUpdateProgressContainer = view.findViewById(R.id.device_update_progress_container);
        mUpdateProgress = view.findViewById(R.id.device_update_progress);

        // Add update observer
        mUpdateModel.observe(this, mUpdateObserver);
    }

    /**
     * Called when the Interface can be visually seen by the user.
     */
    @Override
    public void onResume() {
        Log.i(DTAG, "onResume()");
        super.onResume();
        // Request permission if needed...
        if (!mPermissionsController.request()) {
            Log.i(DTAG, "Location permission not yet granted");
            return;
        }
        keepScreenStateOn();
        NetworkController.registerWifiEventListener(mNetListener);
    }

    /**
     * Called when the Interface is being destroyed.
     */
    @Override
    public void onDestroy() {
        Log.i(DTAG, "onDestroy()");
        // Undoes keepScreenStateOn and the listener registration from onResume.
        releaseScreenStateOn();
        NetworkController.unregisterWifiEventListener(mNetListener);
        if (mUpdateManager != null) {
            requireActivity().getLifecycle().removeObserver(mUpdateManager);
            mUpdateManager.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Saves UI state.
     * @param savedInstanceState Bundle in which to place the saved state.
     */
    @Override
    public void onSaveInstanceState(@Nonnull Bundle savedInstanceState) {
        Log.i(DTAG, "onSaveInstanceState()");
        // Nothing is saved until a version is known and non-empty.
        if (mVersion != null && !mVersion.isEmpty()) {
            Log.i(DTAG, "Saving info for " + getMacAddress());
            putString(SAVE_INSTANCE_VERSION_KEY, mVersion);
            // Build is narrowed to int because restoreSavedKeys reads it back with getInt.
            putInt(SAVE_INSTANCE_BUILD_KEY, (int) mBuild);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    abstract int getDeviceNameRes();

    abstract int getDeviceImageRes();

    @Nonnull
    abstract String getUpdateUrl();

    @Nonnull
    abstract String getMacAddress();

    abstract BicBleSettings getSettings();

    abstract boolean shouldAckWrites();

    /**
     * Called when the device starts updating.
     */
    abstract void onDeviceUpdating();

    /**
     * Called when the device has been updated.
     * @param version Version string
     * @param build Build string
     */
    abstract void onDeviceUpdated(String version, String build);

    abstract void onDeviceUpdateFailed();

    /**
     * Null until onCreateView has run.
     */
    final View getContainer() {
        return mView;
    }

    private void onBTDisabled() {
        Log.i(DTAG, "BTAdapter disabled!");
        bindBTAdapterOffHelp();
    }

    private void onNetworkConnected() {
        Log.i(DTAG, "Network connected...");
    }

    private void onNetworkDisconnected() {
        Log.i(DTAG, "Network disconnected...");
    }

    /// NetEventListener is used to detect network changes.
    private final NetworkController.NetEventListener mNetListener = (source, event) -> {
        if (event == NetworkController.NetEvent.NET_CONNECTED) {
            onNetworkConnected();
            return;
        }
        onNetworkDisconnected();
    };

    /// Will display the action help messages.
    private void showUpdateDownloadingHelp() {
        Context context = mView.getContext();
        String title = context.getString(R.string.CHECKING_DEVIVE_UPDATE_FMT, getDevName());
        mTitle.setText(title);
        mHelpText.setText(R.string.update_checking);
        mHelpAvatar.setImageResource(R.drawable.ic_cloud_outline_animated);

        Drawable cloudAnimation = mHelpAvatar.getDrawable();
        // Assumes the animated cloud resource yields an Animatable. Any other drawable type throws
        // ClassCastException here.
        Animatable animation = ((Animatable) cloudAnimation);
        animation.start();

        mHelpAvatar.setVisibility(View.VISIBLE);
        mUpdateProgressContainer.setVisibility(View.INVISIBLE);
    }

    private void showUpdateDownloadedHelp() {
        Context context = mView.getContext();
        String title = context.getString(R.string.CHECKING_DEVIVE_UPDATE_FMT, getDevName());
        mTitle.setText(title);
        mHelpText.setText(R.string.update_checking);

        // The running cloud animation is stopped before its drawable is replaced.
        Drawable drawable = mHelpAvatar.getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).stop();
        }
        mHelpAvatar.setImageResource(R.drawable.ic_cloud_done_animated);

        drawable = mHelpAvatar.getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }

        mHelpAvatar.setVisibility(View.VISIBLE);
        mUpdateProgressContainer.setVisibility(View.INVISIBLE);
    }

    private void showBleConnectingHelp() {
        Context context = mView.getContext();
        String title = context.getString(R.string.CHECKING_DEVIVE_UPDATE_FMT, getDevName());
        mTitle.setText(title);
        mHelpText.setText(R.string.skype_status_connecting);
        mHelpAvatar.setImageResource(R.drawable.ic_bluetooth_connecting);
        mHelpAvatar.setVisibility(View.VISIBLE);

        // Avatar is in animation-drawable container
        Drawable btAnimation = mHelpAvatar.getDrawable().getCurrent();
        if (btAnimation instanceof Animatable) {
            ((Animatable) btAnimation).start();
        }

        mUpdateProgressContainer.setVisibility(View.INVISIBLE);
    }

    private void showUpdatedHelp() {
        // Version and build may be null. They are passed to onDeviceUpdated unchanged.
        String version = mUpdateModel.getVersion();
        String build = mUpdateModel.getBuild();
        if (version != null) {
            Log.i(DTAG, "Updated to -> " + version);
        }
        Context context = mView.getContext();
        String title = context.getString(R.string.CHECKING_DEVIVE_UPDATE_FMT, getDevName());
        mTitle.setText(title);
        mHelpText.setText(R.string.FIRMWARE_UP_TO_DATE);

        mHelpAvatar.setImageResource(R.drawable.ic_check_accent_24dp);
        mHelpAvatar.setVisibility(View.VISIBLE);
        mUpdateProgressContainer.setVisibility(View.INVISIBLE);

        // Notify subclass of the new version
        onDeviceUpdated(version, build);
    }

    private void showUpdatingHelp() {
        Context context = mTitle.getContext();
        String name = context.getString(getDeviceNameRes());

        String title = context.getString(R.string.BIC_DEVICE_UPDATE_TITLE_FMT, name);
        mTitle.setText(title);

        mHelpText.setText(R.string.BIC_DEVICE_UPDATE_MESSAGE);
        // Only the avatar is hidden. The progress container keeps its visibility so the progress
        // bar can show.
        mHelpAvatar.setVisibility(View.INVISIBLE);

        // Notify subclass that the update is in progress
        onDeviceUpdating();
    }

    /**
     * The title is left as the previous state set it; the avatar shows the error icon.
     */
    private void showUpdateError(int msgResId) {
        mHelpText.setText(msgResId);
        mHelpAvatar.setImageResource(R.drawable.ic_error_accent_24dp);
        mHelpAvatar.setVisibility(View.VISIBLE);
        mUpdateProgressContainer.setVisibility(View.INVISIBLE);

        // Flag  that update failed
        onDeviceUpdateFailed();
    }

    private void showUpdateRebootingHelp() {
        mHelpText.setText(R.string.update_rebooting);
        mHelpAvatar.setVisibility(View.INVISIBLE);
    }

    private void showUpdateProgressHelp() {
        mUpdateProgressContainer.setVisibility(View.VISIBLE);
        float progress = mUpdateModel.getProgress();
        // Progress is expected in 0..1 and is mapped to the Drawable level range 0..10000. For
        // example, 0.4567 becomes 4567.
        int progressInt = Math.round(progress * 10000);
        // Requires the progress image to be a LayerDrawable with a
        // progress_custom_horizontal_level layer. Otherwise this cast or the setLevel call below
        // fails.
        LayerDrawable layerDrawable = (LayerDrawable) mUpdateProgress.getDrawable();
        Drawable backgroundDrawable = layerDrawable.findDrawableByLayerId(R.id.progress_custom_horizontal_level);
        // setLevel returns true only when the level changed, so unchanged progress causes no
        // redraw.
        if (backgroundDrawable.setLevel(progressInt)) {
            backgroundDrawable.invalidateSelf();
        }
    }

    private void bindBTAdapterOffHelp() {
        mHelpText.setText(R.string.BLE_DEACTIVATED_BOTTOM);
        mHelpAvatar.setImageResource(R.drawable.ic_bluetooth_disabled_disabled_24dp);
        mUpdateProgressContainer.setVisibility(View.INVISIBLE);
    }

    private void showNoNetworkHelp() {
        mHelpText.setText(R.string.CLOUD_NO_INTERNET_CONNECTION);
        mHelpAvatar.setImageResource(R.drawable.ic_cloud_off_disabled_24dp);
        mHelpAvatar.setVisibility(View.VISIBLE);
        mUpdateProgressContainer.setVisibility(View.INVISIBLE);
    }

    private String getDevName() {
        return mView.getContext().getString(getDeviceNameRes());
    }

    private void restoreSavedKeys() {
        mBuild = getInt(SAVE_INSTANCE_BUILD_KEY);
        mVersion = getString(SAVE_INSTANCE_VERSION_KEY);
    }

    private final BicDeviceUpdateStateObserver mUpdateObserver = updateState -> {
        // Don't flood log, only track status changes....
        if (updateState != BicDeviceUpdateState.STATE_PROGRESS_CHANGED) {
            Log.i(DTAG, "New update " + updateState);
        }
        switch (updateState) {
            case STATE_NO_NETWORK:
                showNoNetworkHelp();
                break;
            case STATE_UPDATE_FAILED:
                showUpdateError(R.string.update_failure);
                break;
            case STATE_BLUETOOTH_DISABLED:
                onBTDisabled();
                break;
            case STATE_BLUETOOTH_ENABLED:
            // Both states start the update manager instead of changing the UI.
            case STATE_UNKNOWN:
                mUpdateManager.start();
                break;
            case STATE_DOWNLOADING:
                showUpdateDownloadingHelp();
                break;
            case STATE_DOWNLOAD_COMPLETE:
                showUpdateDownloadedHelp();
                break;
            case STATE_CONNECTING:
                showBleConnectingHelp();
                break;
            case STATE_REBOOTING:
                showUpdateRebootingHelp();
                break;
            case STATE_UPDATING:
                showUpdatingHelp();
                break;
            case STATE_PROGRESS_CHANGED:
                showUpdateProgressHelp();
                break;
            case STATE_UPDATED:
                showUpdatedHelp();
                break;
            case STATE_DOWNLOAD_ERROR:
                // A download error shows the network-not-connected message.
                showUpdateError(R.string.pref_system_network_not_connected);
                break;
        }
    };
}
