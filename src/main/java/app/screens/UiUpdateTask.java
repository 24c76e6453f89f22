/*
 * Timer task that moves each tick to the UI thread, where it runs the fragment's uiUpdater.
 */
package app.screens;

import java.util.TimerTask;

public class UiUpdateTask extends TimerTask {

    public final WeightScaleFragment fragment;

    public UiUpdateTask(WeightScaleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.getActivity().runOnUiThread(fragment.uiUpdater);
    }
}
