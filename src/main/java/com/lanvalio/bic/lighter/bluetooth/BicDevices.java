/*
 * Keeps a list of BicDeviceWrapper entries, and add allows only one entry per BleDevice. Each
 * lookup wraps the BleDevice in a temporary wrapper and searches, under mList's lock, for an equal
 * entry. Because equality goes by device, the match is the stored wrapper.
 */
package com.lanvalio.bic.lighter.bluetooth;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.lanvalio.appkit.ManagedList;
import com.lanvalio.ble.core.BleDevice;

public class BicDevices extends ManagedList<BicDeviceWrapper>
{
    private final FluentIterable<BicDeviceWrapper> mFluent = FluentIterable.from(this);

    /**
     * Returns true only when a new wrapper was appended; an existing entry is left unchanged.
     */
    public synchronized boolean add(BleDevice dev)
    {
        BicDeviceWrapper w = new BicDeviceWrapper(dev);
        Optional<BicDeviceWrapper> lookup;
        synchronized (mList)
        {
            lookup = mFluent.firstMatch(Predicates.equalTo(w));
            if(lookup.isPresent() == false)
                super.add(w);
        }
        return lookup.isPresent() == false;
    }

    public int indexOf(BicDeviceWrapper dev)
    {
        synchronized (mList)
        {
            return super.indexOf(dev);
        }
    }

    public int indexOf(BleDevice dev)
    {
        BicDeviceWrapper w = new BicDeviceWrapper(dev);
        synchronized (mList)
        {
            Optional<BicDeviceWrapper> lookup = mFluent.firstMatch(Predicates.equalTo(w));
            // The nested indexOf takes the mList monitor again, which works because Java monitors
            // are reentrant.
            return lookup.isPresent() ? indexOf(lookup.get()) : -1;
        }
    }

    /**
     * Returns the stored wrapper, with its state, rather than the temporary one.
     */
    public Optional<BicDeviceWrapper> get(BleDevice dev)
    {
        BicDeviceWrapper w = new BicDeviceWrapper(dev);
        synchronized (mList)
        {
            return mFluent.firstMatch(Predicates.equalTo(w));
        }
    }
}
