/*
 * Names the LiveData observer type for BicDeviceDataCollectState updates.
 */
package com.lanvalio.bic.lighter.model;

import androidx.lifecycle.Observer;

public interface BicDataCollectObserver extends Observer<BicDeviceDataCollectState> {
}
