/*
 * Runs a first-start setup wizard that shows one step fragment at a time in R.id.fragment_host,
 * driven by the previous and next buttons. onCreate builds the ordered step list, adding two
 * optional steps only when the checks on v return true, then calls showNextStep to display the
 * first or restored step. Both step methods share currentIndex, pass each fragment its position
 * and the list size, and swap it in with mirrored slide animations.
 */
package com.goebl.myworkouts.setup;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.setup.SetupActivitiesFragment;
import app.setup.SetupAntSensorsFragment;
import app.setup.SetupBiologicalValuesFragment;
import app.setup.SetupBleSensorsFragment;
import app.setup.SetupFinishedFragment;
import app.setup.SetupHintsIntroFragment;
import app.setup.SetupMapsFragment;
import app.setup.SetupMeasureFragment;
import app.setup.SetupStartFragment;
import app.setup.SetupHeartRateFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import i.v.v;

import java.util.ArrayList;
import java.util.List;

import org.myworkouts.R;

public class SetupWizardActivity extends AppCompatActivity {

	/**
	 * Ordered wizard steps: eight are always added and up to two depend on device checks, so the
	 * size is 8 to 10 and the last index moves with it.
	 */
	public final List<Fragment> fragments = new ArrayList<>(12);

	public FloatingActionButton nextButton;

	/**
	 * Index of the step on screen; -1 means none yet, so the first showNextStep call lands on 0.
	 */
	public int currentIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup);

		FloatingActionButton prev = findViewById(R.id.previous);
		nextButton = findViewById(R.id.next);

		prev.setOnClickListener(this::showPreviousStep);
		nextButton.setOnClickListener((view) -> showNextStep());

		int tmp;

		if (savedInstanceState != null) {
			tmp = savedInstanceState.getInt(SIS_CURRENT);
		}

		// A missing key yields -1, which leaves currentIndex at -1 so the wizard starts over.
		// Example: a saved value of 3 sets currentIndex to 2, and showNextStep below shows step 3
		// again.
		if (savedInstanceState != null) {
			tmp = savedInstanceState.getInt(SIS_CURRENT, -1);

			if (tmp > -1) {
				// one step back, because showNextStep() below advances the index again
				currentIndex = savedInstanceState.getInt(SIS_CURRENT) - 1;
			}
		}

		fragments.add(new SetupStartFragment());
		fragments.add(new SetupMeasureFragment());
		fragments.add(new SetupBiologicalValuesFragment());
		fragments.add(new SetupActivitiesFragment());

		if (v.hasAntRadioService(this)) {
			fragments.add(new SetupAntSensorsFragment());
		}

		if (v.hasBluetoothLe(this)) {
			fragments.add(new SetupBleSensorsFragment());
		}

		fragments.add(new SetupHeartRateFragment());
		fragments.add(new SetupMapsFragment());
		fragments.add(new SetupHintsIntroFragment());
		fragments.add(new SetupFinishedFragment());

		showNextStep();
	}

	/**
	 * Does nothing on the first step. Any move back leaves the last step, so the next button
	 * always gets its arrow icon back in place of the check.
	 */
	public void showPreviousStep(View v) {
		if (currentIndex == 0) {
			return;
		}

		currentIndex -= 1;

		if (currentIndex < fragments.size() - 1) {
			nextButton.setImageResource(R.drawable.ic_keyboard_arrow_right);
		}

		Bundle args = new Bundle();
		args.putInt("ARG_INDEX", currentIndex);
		args.putInt("ARG_LENGTH", fragments.size());

		Fragment fragment = fragments.get(currentIndex);
		fragment.setArguments(args);

		FragmentTransaction tx = getSupportFragmentManager().beginTransaction();

		tx.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right,
				R.anim.slide_in_right, R.anim.slide_out_left);
		tx.replace(R.id.fragment_host, fragment);
		tx.commit();

		// Back on the first step, the alternate host is stretched to full height again, undoing
		// the collapse done in showNextStep.
		if (currentIndex == 0) {
			FrameLayout layout = findViewById(R.id.fragment_host_alt);
			ViewGroup.LayoutParams params = layout.getLayoutParams();
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			layout.setLayoutParams(params);
		}
	}

	/**
	 * On the last step this ends the wizard with RESULT_OK instead of advancing. Example: with
	 * both optional steps there are 10 fragments; from index 8 it moves to 9 and shows the check
	 * icon, and the next press finishes.
	 */
	public void showNextStep() {
		if (currentIndex == fragments.size() - 1) {
			setResult(RESULT_OK);
			finish();
			return;
		}

		currentIndex += 1;

		if (currentIndex == fragments.size() - 1) {
			nextButton.setImageResource(R.drawable.ic_check);
		}

		Bundle args = new Bundle();
		args.putInt("ARG_INDEX", currentIndex);
		args.putInt("ARG_LENGTH", fragments.size());

		Fragment fragment = fragments.get(currentIndex);
		fragment.setArguments(args);

		FragmentTransaction tx = getSupportFragmentManager().beginTransaction();

		tx.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
				R.anim.slide_in_left, R.anim.slide_out_right);
		tx.replace(R.id.fragment_host, fragment);
		tx.commit();

		// Any step after the first collapses the alternate host to zero height.
		if (currentIndex > 0) {
			FrameLayout layout = findViewById(R.id.fragment_host_alt);
			ViewGroup.LayoutParams params = layout.getLayoutParams();
			params.height = 0;
			layout.setLayoutParams(params);
		}
	}

	/**
	 * Saves the index of the step on screen, which onCreate turns back into that same step.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(SIS_CURRENT, currentIndex);
		super.onSaveInstanceState(outState);
	}

	private static final String SIS_CURRENT = "SIS_CURRENT";
}
