/*
 * Immutable pair holding an int preference's old and new value; toString prints it as
 * SPC{from->to}, for example SPC{3->5}.
 */
package app.settings;

import app.util.StringUtils;

public class SharedPrefChange {
    public final int fromValue;
    public final int toValue;

    public SharedPrefChange(int fromValue, int toValue) {
        this.fromValue = fromValue;
        this.toValue = toValue;
    }

    @Override
    public String toString() {
        return StringUtils.newBuilder("SPC{")
                .append(fromValue).append("->").append(toValue)
                .append('}').toString();
    }
}
