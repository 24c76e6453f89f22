/*
 * Drives the BLE service's heart-rate and cycling speed/cadence handlers with hand-built GATT
 * characteristics, then checks what lands in the running session's sensor sinks and counters.
 * Setup builds a session with both sensor kinds enabled and starts it. It publishes the session
 * with a RUNNING state on the shared recorder before the service is created, and teardown clears
 * that shared state again. Each test creates a handler as an inner instance of the service, feeds
 * it measurement bytes and reads back the sink of the matching sensor module.
 */
package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import app.bluetooth.BleDeviceTypes;
import app.data.CadenceSample;
import app.data.Counter;
import app.data.PowerReading;
import app.data.SensorType;
import app.data.SensorType2;
import app.data.SessionSensors;
import app.data.SpeedSample;
import app.data.Stopwatch;
import app.data.WorkoutInit;
import app.data.WorkoutPrefs;
import app.data.WorkoutRecorder;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.bluetooth.BleService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** How the BLE service reads heart-rate and cycling speed/cadence measurements. */
@RunWith(RobolectricTestRunner.class)
public class BleSensorsRulesTest {

    private BleService service;
    private SessionSensors session;

    @Before
    public void recording() {
        WorkoutPrefs settings = MyWorkoutsApp.instance.createSettings();
        settings.bleHrmEnabled = true;
        settings.bleCadEnabled = true;
        // Both flags are set before the session is built, so the session has the heart-rate and
        // cadence modules that the tests read back.
        session = new SessionSensors(settings, new WorkoutInit());
        session.startSession(System.currentTimeMillis());
        WorkoutRecorder.instance.session = session;
        WorkoutRecorder.instance.state = Stopwatch.State.RUNNING;
        service = Robolectric.buildService(BleService.class).create().get();
        // Runs whatever the service posted to the main looper while it was created, so each test
        // starts with that work done.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void endSession() {
        // The recorder is a shared singleton; resetting it keeps this session out of later tests.
        WorkoutRecorder.instance.session = null;
        WorkoutRecorder.instance.state = Stopwatch.State.NOT_STARTED;
    }

    /**
     * Takes ints so callers can write unsigned byte literals such as 0xfe; the cast keeps the low
     * eight bits of each.
     */
    private static BluetoothGattCharacteristic measurement(java.util.UUID uuid, int... bytes) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        c.setValue(value);
        return c;
    }

    @Test
    public void heartRateIn8And16BitAndUnrealisticValuesDropped() {
        // The handler is an inner class of the service, so it needs the service instance built in
        // setup.
        BleService.HeartRateSensor sensor = service.new HeartRateSensor();
        PowerReading heartRate = (PowerReading) session.sensorModules.get(SensorType2.HRM).sink;

        sensor.onDataArrived(measurement(BleDeviceTypes.HRM_MEASUREMENT_UUID, 0x00, 150));        // flags bit 0 off: 8 bit
        assertEquals(150, heartRate.power);
        sensor.onDataArrived(measurement(BleDeviceTypes.HRM_MEASUREMENT_UUID, 0x01, 0x8c, 0x00)); // 16 bit: 140
        assertEquals(140, heartRate.power);
        sensor.onDataArrived(measurement(BleDeviceTypes.HRM_MEASUREMENT_UUID, 0x01, 0x2c, 0x01)); // 16 bit: 300
        // The sink keeps the last accepted value, 140, instead of taking 300 or being reset.
        assertEquals(140, heartRate.power);                                   // not a heart rate: dropped
    }

    @Test
    public void speedCadenceFromWheelAndCrankRevolutionsAcrossTheirWrapAround() {
        // Set before the first message so the distance below is computed with 2100 mm per
        // revolution.
        service.wheelCircumference = 2100;                                      // mm
        BleService.CyclingSpeedCadenceSensor sensor = service.new CyclingSpeedCadenceSensor(SensorType.S_C);
        // flags 3: wheel (uint32 revolutions, uint16 time in 1/1024 s) and crank (uint16, uint16)
        sensor.onDataArrived(measurement(BleDeviceTypes.CSC_MEASUREMENT_UUID,
                0x03, 0xfe, 0xff, 0xff, 0xff, 0xe8, 0xfd, 0xff, 0xff, 0xe8, 0xfd));
        // 5 wheel revolutions (0xfffffffe -> 3) in 1536 ticks (65000 -> 1000), 2 crank revolutions
        // (65535 -> 1) in 1365 ticks (65000 -> 829)
        sensor.onDataArrived(measurement(BleDeviceTypes.CSC_MEASUREMENT_UUID,
                0x03, 0x03, 0x00, 0x00, 0x00, 0xe8, 0x03, 0x01, 0x00, 0x3d, 0x03));

        // The first message only sets the baseline: the count is the 5 revolutions since it, not
        // the raw 3, and the difference wraps at 2^32 (3 + 2^32 - 0xfffffffe = 5).
        assertEquals(5, sensor.wheelRevs);
        // 5 revolutions times the 2100 mm circumference.
        assertEquals(10500, sensor.totalDistance);                              // mm
        SpeedSample speed = (SpeedSample) session.sensorModules.get(SensorType2.BIKE_SPEED).sink;
        assertEquals(7.0f, speed.speed, 0.001f);                                // 10.5 m in 1.5 s
        assertEquals(2, sensor.crankRevs);
        CadenceSample cadence = (CadenceSample) session.sensorModules.get(SensorType2.CAD).sink;
        // 1365 ticks of 1/1024 s are about 1.333 s; 2 revolutions in that time, times 60, give 90
        // per minute.
        assertEquals(90.0f, cadence.value, 0.1f);                               // 2 turns in 1.33 s
        // The 10500 mm covered shows up in the session's distance counter as 1050.
        assertEquals(1050, session.counters.get(Counter.CounterType.DISTANCE).getValue());  // cm since the start
    }
}
