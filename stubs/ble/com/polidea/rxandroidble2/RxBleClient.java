// Stands in for the BLE library's client (com.polidea.rxandroidble2); it talks to the simulated
// voice devices of standin.voicedevice instead of a radio.
package com.polidea.rxandroidble2;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import standin.voicedevice.SimulatedBleDevice;
import standin.voicedevice.SimulatedVoiceDevice;

public class RxBleClient {

    public enum State {
        BLUETOOTH_NOT_AVAILABLE,
        LOCATION_PERMISSION_NOT_GRANTED,
        BLUETOOTH_NOT_ENABLED,
        LOCATION_SERVICES_NOT_ENABLED,
        READY
    }

    private final Context context;

    private RxBleClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static RxBleClient create(Context context) {
        return new RxBleClient(context);
    }

    public RxBleDevice getBleDevice(String macAddress) {
        return new SimulatedBleDevice(context, macAddress);
    }

    public Set<RxBleDevice> getBondedDevices() {
        Set<RxBleDevice> bonded = new HashSet<>();
        for (SimulatedVoiceDevice device : SimulatedVoiceDevice.bondedDevices()) {
            bonded.add(getBleDevice(device.getMac()));
        }
        return bonded;
    }

    /**
     * Every device in range that advertises a filter's service is reported again on each 200 ms
     * sweep, as advertisements repeat; the scan runs until disposed.
     */
    public Observable<ScanResult> scanBleDevices(ScanSettings scanSettings, ScanFilter... scanFilters) {
        return Observable.defer(() -> {
            State state = getState();
            // A scan started while Bluetooth is not READY fails here with IllegalStateException,
            // whereas the library fails it with BleScanException.
            if (state != State.READY) return Observable.<ScanResult>error(new IllegalStateException("Cannot scan: " + state));
            // scanSettings is ignored: in-range devices are polled every 200 ms, whereas the
            // library scans in the mode the settings ask for.
            return Observable.interval(0, 200, TimeUnit.MILLISECONDS, Schedulers.io())
                    .flatMapIterable(tick -> SimulatedVoiceDevice.inRange())
                    .filter(device -> matches(device, scanFilters))
                    .map(device -> new ScanResult(getBleDevice(device.getMac()), device.getRssi()));
        });
    }

    private static boolean matches(SimulatedVoiceDevice device, ScanFilter[] filters) {
        if (filters.length == 0) return true;
        for (ScanFilter filter : filters) {
            if (filter.getServiceUuid() == null || filter.getServiceUuid().equals(SimulatedVoiceDevice.SERVICE)) return true;
        }
        return false;
    }

    /**
     * Emits only changes, polled once a second.
     */
    public Observable<State> observeStateChanges() {
        return Observable.interval(0, 1, TimeUnit.SECONDS, Schedulers.io())
                .map(tick -> getState())
                .distinctUntilChanged()
                .skip(1);
    }

    public State getState() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return State.BLUETOOTH_NOT_AVAILABLE;
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return State.LOCATION_PERMISSION_NOT_GRANTED;
        }
        if (!adapter.isEnabled()) return State.BLUETOOTH_NOT_ENABLED;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null || !locationManager.isLocationEnabled()) return State.LOCATION_SERVICES_NOT_ENABLED;
        return State.READY;
    }
}
