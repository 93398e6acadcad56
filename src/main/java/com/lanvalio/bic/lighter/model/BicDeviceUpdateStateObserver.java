/*
 * Names the LiveData observer type that BicDeviceUpdateModel.observe accepts.
 */
package com.lanvalio.bic.lighter.model;

import androidx.lifecycle.Observer;

public interface BicDeviceUpdateStateObserver extends Observer<BicDeviceUpdateState> {
}
