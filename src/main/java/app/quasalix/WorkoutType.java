package app.quasalix;

import java.util.Comparator;
import java.util.List;

/**
 * A workout type with its code and label.
 */
public class WorkoutType {

	/**
	 * Represents the usual situation in which we plan to retrieve a WorkoutType; that's the one
	 * by its code.
	 * 
	 * @param list a list of available workout types
	 * @param defaultCode the workout's code
	 * @return the suitable workout type; falls back to the 'other' workout type
	 * @throws IllegalStateException when the current wo-type list does not contain the 'OTHER'
	 *         workout type
	 */
	public static WorkoutType findByCode(List<WorkoutType> list, String defaultCode) {
		// Returns the first type whose code equals defaultCode, so duplicate codes resolve to the
		// earliest entry in the list.
		for (WorkoutType type : list) {
			if (type.code.equals(defaultCode)) return type;
		}
		// Stops the recursion: if "other" itself is not in the list, the fallback below would
		// otherwise call itself forever.
		if ("other".equals(defaultCode)) {
			throw new IllegalStateException("list w/out OTHER");
		}
		// Recurses at most once, because the call with "other" either finds it or throws.
		return findByCode(list, "other");
	}

	public String label;
	
	public String code;

	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || WorkoutType.class != obj.getClass()) return false;
		
		WorkoutType other = (WorkoutType) obj;
		if (!this.code.equals(other.code)) return false;
		if (!this.label.equals(other.label)) return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal types share a hash. Both fields must
		// be non-null.
		int result = code.hashCode();
		result = 31 * result + label.hashCode();
		return result;
	}
	
	/**
	 * Returns the {@link #label}.
	 */
	@Override
	public String toString() {
		return label;
	}

	//------------------------------------------------------------------------------------------
	/** 
	 * Sorts by label.
	 */
	public static class NameComparator implements Comparator{
		@Override
		public int compare(Object o1, Object o2) {
			WorkoutType d1 = (WorkoutType) o1;
			WorkoutType d2 = (WorkoutType) o2;
			// Uses String's natural order, which is case-sensitive, so "Zumba" sorts before
			// "aerobics".
			return d1.label.compareTo(d2.label);
		}
	}
}
