package app.device;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * No-op TextWatcher for subclasses that only need some callbacks.
 */
public class EmptyTextWatcher implements TextWatcher {
    /**
     * Every callback is empty, so a subclass overrides only the ones it needs.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

}
