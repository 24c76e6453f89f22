/*
 * Receives ANT+ environment plugin messages and feeds temperature readings into the workout
 * recorder. For data messages (arg1 201), handleMessage converts the bundle's temperature decimals
 * to floats and copies them into the session's stored environment sample under its lock. It
 * appends the current value to that sensor's history only while the recorder is RUNNING, then
 * hands the estimated timestamp to the listener's service. All other messages go to the base
 * class.
 */
package app.zalreto.environment;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import app.ant.plugin.ChannelCloseListener;
import app.data.SampleHistory;
import app.data.SensorType2;
import app.data.SessionSensors;
import app.data.Stopwatch;
import app.data.TemperatureData;
import app.data.WorkoutRecorder;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.goebl.myworkouts.service.ZalreToPluginService;

import java.math.BigDecimal;

/**
 * Plugin access to the ANT+ environment (temperature) service.
 */
public class EnvironmentPlugin extends AntPlusCommonPcc {

	public EnvironmentListener listener;

	@Override
	public Intent getServiceIntent() {
		// Names the environment service by explicit component, so the intent resolves only to that
		// package and class.
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(
				"com.dsi.ant.plugins.zalreto",
				"com.dsi.ant.plugins.zalreto.environment.EnvironmentService"));
		return intent;
	}

	@Override
	public int getPluginType() {
		return 0;
	}

	@Override
	public String getPluginName() {
		return "ANT+ Plugin: Environment";
	}

	@Override
	public void handleMessage(Message msg) {

		// arg1 201 carries new environment data, everything else goes to the base class
		switch (msg.arg1) {
			case 201:
				if (listener != null) {
					Bundle bundle = msg.getData();

					long estimatedTimestamp = bundle.getLong("long_EstTimestamp");
					EventFlag.getEventFlagsFromLong(bundle.getLong("long_EventFlags"));
					BigDecimal currentTemperature = (BigDecimal) bundle.getSerializable("decimal_currentTemperature");
					long eventCount = bundle.getLong("long_eventCount");
					BigDecimal lowLast24Hours = (BigDecimal) bundle.getSerializable("decimal_lowLast24Hours");
					BigDecimal highLast24Hours = (BigDecimal) bundle.getSerializable("decimal_highLast24Hours");

					// The listener must also implement ChannelCloseListener, because its service
					// field receives the channel timestamp below.
					ChannelCloseListener l = (ChannelCloseListener) listener;
					// lowLast24Hours, highLast24Hours and currentTemperature must all be present
					// in the bundle, since floatValue is called on each.
					TemperatureData data = new TemperatureData(lowLast24Hours.floatValue(),
							highLast24Hours.floatValue(), currentTemperature.floatValue(), System.currentTimeMillis());
					WorkoutRecorder recorder = WorkoutRecorder.instance;
					SessionSensors sensors = recorder.session;
					if (sensors != null) {
						boolean running = recorder.state == Stopwatch.State.RUNNING;
						SampleHistory history = sensors.sensorModules.get(SensorType2.ENV);
						if (history != null) {
							// The ENV history's sink must be a TemperatureData. Locking it means
							// any code synchronizing on that sample sees the timestamp, current,
							// low and high updated together.
							TemperatureData latest = (TemperatureData) history.sink;
							float current;
							// copy the new values into the stored sample
							synchronized (data) {
								synchronized (latest) {
									latest.timestamp = data.getTimestamp();
									current = latest.current = data.current;
									latest.low = data.low;
									latest.high = data.high;
								}
							}
							if (running) {
								// The current value is converted to a short through CELSIUS_RANGE
								// before it is stored. While the recorder is not running, only the
								// latest sample is updated.
								history.addValue(TemperatureData.CELSIUS_RANGE.toShort(current));
							}
						}
					}

					// Runs even when there is no session, so the timestamp is passed on whenever
					// data arrives and a listener is set.
					ZalreToPluginService.setChannelTimestamp(l.service, 1, estimatedTimestamp);
				}
				break;

			default:
				super.handleMessage(msg);
				break;
		}
	}

	public interface EnvironmentListener {
	}
}
