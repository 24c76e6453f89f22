/*
 * Holds one ANT+ weight-scale connection and turns scale results into the shared weight record of
 * the current settings. The service creates its ChannelHolder in onCreate, closes the connection
 * in onDestroy, and hands itself to bound clients through AdhocLocalBinder. handleWeightData is
 * static, takes the service as a parameter and uses its rounding helpers toShort and toCentiShort.
 * It builds a fresh WeightSensorData for each result and copies it into the shared sink while
 * holding that sink's lock.
 */
package com.goebl.myworkouts.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.ant.plugin.AntPluginServiceBase;
import app.ant.plugin.WeightScaleConnectionListener;
import app.data.SensorSet;
import app.data.SensorType;
import app.data.SensorType2;
import app.data.SettingsHolder;
import app.data.Timestamped;
import app.data.WeightSensorData;

import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;

import java.math.BigDecimal;

public class ZalreToPluginAdhocService extends AntPluginServiceBase {

    public final AdhocLocalBinder binder = new AdhocLocalBinder();

    public class AdhocLocalBinder extends Binder {
        public ZalreToPluginAdhocService getService() {
            return ZalreToPluginAdhocService.this;
        }
    }

    public static class ChannelHolder {
        public final DeviceConnection[] channels = new DeviceConnection[1];

        public ChannelHolder(final WeightScaleConnectionListener listener) {
            // The only slot holds a WGT connection, so getChannel can return index 0.
            channels[0] = new DeviceConnection(SensorType.WGT);
        }

        /**
         * Return the channel matching the given type.
         *
         * @param type the type to find
         * @return the channel for the given type
         */
        public DeviceConnection getChannel(final SensorType type) {
            DeviceConnection[] all = channels;
            // Only a type whose ordinal is 6 is accepted; any other type throws
            // IllegalArgumentException rather than returning the single connection.
            if (type.ordinal() != 6) {
                throw new IllegalArgumentException("antChannel " + type);
            }
            return all[0];
        }
    }

    public ChannelHolder channels;

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // No work is done per start command; START_STICKY only keeps the service restartable by
        // the system.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        channels = new ChannelHolder(null);
    }

    @Override
    public void onDestroy() {
        if (channels != null) {
            // Every slot is filled in the ChannelHolder constructor, so each element can be closed
            // without a null check.
            for (DeviceConnection conn : channels.channels) {
                conn.close();
            }
        }
        super.onDestroy();
    }

    public static void handleWeightData(final ZalreToPluginAdhocService me,
                                        final AntPlusWeightScalePcc.WeightScaleRequestStatus result,
                                        final BigDecimal weightKg,
                                        final AntPlusWeightScalePcc.AdvancedMeasurement adv) {
        WeightSensorData wgtData;
        if (result == AntPlusWeightScalePcc.WeightScaleRequestStatus.SUCCESS) {
            // The plain weight wins, and adv.bodyWeight is used only when weightKg is null.
            // Example: 72.35 kg becomes 7235.
            short weightCentiKg = me.toCentiShort(weightKg == null ? adv.bodyWeight : weightKg);
            wgtData = new WeightSensorData(weightCentiKg, System.currentTimeMillis());
            if (adv != null) {
                // Metabolic rates are rounded to whole units and the other advanced values to
                // hundredths; any missing or non-positive value becomes -1.
                wgtData.activeMetabolicRate = me.toShort(adv.activeMetabolicRate);
                wgtData.basalMetabolicRate = me.toShort(adv.basalMetabolicRate);
                wgtData.bodyFatPercentage = me.toCentiShort(adv.bodyFatPercentage);
                wgtData.boneMass = me.toCentiShort(adv.boneMass);
                wgtData.hydrationPercentage = me.toCentiShort(adv.hydrationPercentage);
                wgtData.muscleMass = me.toCentiShort(adv.muscleMass);
            }
        } else {
            // A failed request still produces a record, with weight -1 and the status name as its
            // error, so the sink reflects the failure.
            wgtData = new WeightSensorData((short) -1, System.currentTimeMillis());
            wgtData.error = result.name();
        }
        SettingsHolder holder = SettingsHolder.INSTANCE;
        String message = "handleWgtSensorData " + wgtData;
        SensorSet sensors = holder.settings;
        // If no settings are loaded, or they have no WGT entry, the new record is discarded.
        if (sensors != null) {
            Timestamped sensorData = sensors.sensors.get(SensorType2.WGT);
            if (sensorData != null) {
                WeightSensorData sink = (WeightSensorData) sensorData;
                // Copies into the existing shared object while holding its monitor, so other code
                // synchronizing on the same object sees the whole update at once.
                synchronized (sink) {
                    sink.copyFrom(wgtData);
                }
            }
        }
    }

    public final short toShort(BigDecimal bigD) {
        // signum() != 1 covers zero and negative values as well as null, and all of them map to
        // -1.
        if (bigD == null || bigD.signum() != 1) {
            return -1;
        }
        // Rounds half up to a whole number, e.g. 1650.6 gives 1651; the cast keeps only the low 16
        // bits of the rounded int.
        return (short) Math.round(bigD.floatValue());
    }

    public final short toCentiShort(BigDecimal bigD) {
        if (bigD == null || bigD.signum() != 1) {
            return -1;
        }
        // Scales by 100 before rounding, e.g. 18.456 becomes 1845.6 and then 1846.
        return (short) Math.round(bigD.floatValue() * 100.0F);
    }
}
