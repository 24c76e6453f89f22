/*
 * Base for fragments that listen for workout state. findWorkoutItem returns the current recording
 * session's sample history for a sensor type, or null when no session exists.
 */
package app.base;

import androidx.fragment.app.Fragment;

import app.data.SampleHistory;
import app.data.SensorType2;
import app.data.SessionSensors;
import app.data.WorkoutRecorder;
import app.workout.support.WorkoutStateListener;

public abstract class BaseFragment extends Fragment implements WorkoutStateListener {

	public SampleHistory findWorkoutItem(final SensorType2 sensorType) {
		SessionSensors s = WorkoutRecorder.instance.session;
		if (s == null) {
			return null;
		}
		SampleHistory item = s.sensorModules.get(sensorType);
		return item;
	}

}
