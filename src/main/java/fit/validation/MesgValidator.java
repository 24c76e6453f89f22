/*
 * Checks FIT message definitions and messages, returning true when acceptable.
 */
package fit.validation;

import com.garmin.fit.Mesg;
import com.garmin.fit.MesgDefinition;

public interface MesgValidator {
	
	public boolean isValidDefinition(MesgDefinition defn);
	
	public boolean isValidMesg(Mesg mesg);
	
}
