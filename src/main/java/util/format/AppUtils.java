package util.format;

import java.text.NumberFormat;

/**
 * Number formats of the value formatter (app.datepicker.ValueFormatter).
 */
public final class AppUtils {

    private AppUtils() {
    }

    /** A locale number format with exactly the given number of decimals, e.g. 2 gives "12.30". */
    public static NumberFormat createDecimalFormat(int decimals) {
        NumberFormat format = NumberFormat.getInstance();
        format.setMinimumFractionDigits(decimals);
        format.setMaximumFractionDigits(decimals);
        return format;
    }
}
