/*
 * Lists the items a numbers page can show, each holding the string resource of its label, or 0 for
 * none. The enum also turns a comma-separated string of item names into a list.
 */
package app.tacho;

import i.v.v;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.myworkouts.R;

public enum TachoItemType {

	none(0), tour_time(R.string.label_time_from_start), hrm(R.string.wo_view_tab_heart_rate),
		  cad(R.string.wo_view_tab_cadence), speed(R.string.label_speed),
		  speed_v(R.string.label_speed_vertical), slope(R.string.label_slope), env(R.string.wo_view_tab_env),
		  pace(R.string.label_pace), distance(R.string.label_distance),
		  energy_total(R.string.label_total_energy), energy_per_hour(R.string.label_energy_per_hour),
		  gps_speed(R.string.label_gps_speed), gps_height(R.string.label_gps_altitude),
		  gps_distance(R.string.label_gps_distance),;

	public static final String defaultItems = v.join(Arrays.asList("tour_time", "hrm"), ",");

	public final int labelRes;

	TachoItemType(int labelRes) {
		this.labelRes = labelRes;
	}

	/**
	 * Splits on commas and trims each entry. Entries rejected by v.isNotEmpty are dropped. An
	 * unknown name makes valueOf throw, and the catch leaves it as none, so it keeps its place.
	 * Matching is case-sensitive and duplicates stay, e.g. "hrm,foo,hrm" gives hrm, none, hrm.
	 */
	public static List<TachoItemType> parse(String wrapper) {
		String[] strings = wrapper.split(",");
		List<TachoItemType> list1 = new ArrayList<>(strings.length);
		for (String str : strings) {
			str = str.trim();
			if (v.isNotEmpty(str)) {
				TachoItemType item = none;
				if (!v.isEmpty(str)) {
					try {
						item = valueOf(str);
					} catch (Exception ignored) {
					}
				}
				list1.add(item);
			}
		}
		return list1;
	}
}
