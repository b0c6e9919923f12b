package uk.co.galnorio.thermalib;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

/**
 * Makes simulated devices and hands them to the simulation transport.
 */
class SimulatorFactory
{
    private static int simulatorCount = 0;

    /**
     * @param name the device name, or null for a numbered default
     */
    static Device createSimulator(Context context, String name)
    {
        int number = ++simulatorCount;
        SimulatedDevice simulator = new SimulatedDevice(context,
                name != null ? name : "Simulator " + number,
                String.format(Locale.US, "SIM-%04d", number));

        SimulationTransportAdapter adapter = (SimulationTransportAdapter) ((ThermaLibImpl) ThermaLib.instance(context)).getAdapter(128);
        if (adapter != null)
            adapter.addSimulator(simulator);
        else
            Log.e("ThermaLib", "Simulation transport not supported: simulator not added");

        return simulator;
    }
}
