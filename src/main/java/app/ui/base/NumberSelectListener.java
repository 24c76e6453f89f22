/*
 * Callback that receives the number the user picked.
 */
package app.ui.base;

public interface NumberSelectListener {

    void onNumberSelected(int number);
}
