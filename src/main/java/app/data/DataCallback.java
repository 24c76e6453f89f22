/*
 * Callback that receives histogram selection parameters together with the filled sample buffer.
 */
package app.data;

public interface DataCallback {
    void onDataReady(HistogramParams params, SampleBuffer buffer);
}
