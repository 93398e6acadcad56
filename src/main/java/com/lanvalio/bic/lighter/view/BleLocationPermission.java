/*
 * A location-permission view that fills in Bluetooth-specific strings formatted with a device
 * name. The pre-rationale is set in the constructor, and the rationale text is set when the
 * location-off or location-denied state is applied.
 */
package com.lanvalio.bic.lighter.view;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvalio.appkit.view.LocationPermission;
import com.lanvalio.bic.lighter.R;

public class BleLocationPermission extends LocationPermission {
  private String mDevName = "Lighter";

  public BleLocationPermission(Context context) {
    this(context, null);
  }

  public BleLocationPermission(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BleLocationPermission(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    setTitle(R.string.APPKIT_EMPTY);
    setUsePreRationale(true);

    // This runs during construction, so it always uses the default name. A later setDeviceName
    // does not reformat this text.
    setPreRationaleHelp(R.string.BLE_LOCATION_EXPLANATION_FMT, mDevName);
    setPreRationaleIcon(R.drawable.ic_location_bluetooth_permission_orange);
  }

  /**
   * This changes only the rationales set afterwards, so call it before setLocationOff or
   * setLocationDenied.
   */
  public BleLocationPermission setDeviceName(String devName) {
    mDevName = devName;
    return this;
  }

  @Override
  public BleLocationPermission setLocationOff() {
    super.setLocationOff();
    // The base state is applied first, and then the rationale formatted with the current name is
    // set.
    setRationale(R.string.BLE_LOCATION_ENABLE_RATIONALE_FMT, mDevName);
    return this;
  }

  @Override
  public BleLocationPermission setLocationDenied() {
    super.setLocationDenied();
    setRationale(R.string.BLE_LOCATION_RATIONALE_FMT, mDevName);
    return this;
  }
}
