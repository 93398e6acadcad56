/*
 * Shows the entries of a BicDevices list in a RecyclerView. Each row is a BicDeviceHolder inflated
 * from ble_device_entry, and every row shares the one listener. The adapter keeps the passed
 * BicDevices object itself, so callers change that list and then call the device-based notify
 * helpers. These helpers turn a device into a position with indexOf.
 */
package com.lanvalio.bic.lighter.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvalio.bic.lighter.R;
import com.lanvalio.bic.lighter.bluetooth.BicDeviceWrapper;
import com.lanvalio.bic.lighter.bluetooth.BicDevices;
import com.lanvalio.ble.core.BleDevice;

public class BicDeviceAdapter extends RecyclerView.Adapter<BicDeviceHolder> {
  private final BicDevices mDevices;
  private final BicDeviceEntryListener mListener;

  public BicDeviceAdapter(BicDevices devices,
                          BicDeviceEntryListener l) {
    mDevices = devices;
    mListener = l;
  }

  @Override
  public BicDeviceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View v = inflater.inflate(R.layout.ble_device_entry, parent, false);
    return new BicDeviceHolder(v, mListener);
  }

  @Override
  public void onBindViewHolder(@NonNull BicDeviceHolder holder, int position) {
    // The position comes from RecyclerView and is assumed valid for the current size of mDevices.
    holder.bind(mDevices.get(position));
  }

  @Override
  public int getItemCount() {
    return mDevices.size();
  }

  @Override
  public void onViewRecycled(@NonNull BicDeviceHolder holder) {
    // Stops a reused row from carrying over a running blink or connecting animation from the
    // device it showed before.
    holder.stopAnimations();
  }

  /**
   * Looks the device up in the list. A device that is not found, which gives a negative index, is
   * ignored and nothing is notified.
   */
  public void notifyItemInserted(BleDevice d) {
    int position = mDevices.indexOf(d);
    if (position < 0) {
      return;
    }

    notifyItemInserted(position);
  }


  /**
   * Same lookup for a wrapper. A change to a device that is no longer listed is dropped without
   * notifying.
   */
  public void notifyItemChanged(BicDeviceWrapper d) {
    int position = mDevices.indexOf(d);
    if (position < 0) {
      return;
    }

    notifyItemChanged(position);
  }
}
