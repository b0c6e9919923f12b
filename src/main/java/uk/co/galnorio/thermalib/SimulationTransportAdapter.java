/*
 * Holds the simulators for transport 128 and reports them to the delegate. Each simulator is
 * reported once when added and again on every scan. A scan completes inside startScan() itself,
 * with SUCCESS and a copy of the list.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Transport 128: the simulated devices made by SimulatorFactory. A scan finds them at once.
 */
class SimulationTransportAdapter extends TransportAdapter
{
    /**
     * Copy-on-write, so a scan can iterate the list while a simulator is being added.
     */
    private final List<Device> simulators = new CopyOnWriteArrayList<>();

    SimulationTransportAdapter(Context context, String name, Delegate delegate)
    {
        super(context, 128, name, delegate);
    }

    void addSimulator(Device simulator)
    {
        simulators.add(simulator);
        getDelegate().onDeviceFound(this, simulator);
    }

    @Override
    boolean startScan(int seconds)
    {
        for (Device simulator : simulators)
            getDelegate().onDeviceFound(this, simulator);

        getDelegate().onScanComplete(this, ThermaLib.ScanResult.SUCCESS, new ArrayList<>(simulators));
        return true;
    }

    @Override
    boolean isEnabled()
    {
        return true;
    }
}
