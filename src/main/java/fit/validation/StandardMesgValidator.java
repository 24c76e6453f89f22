/*
 * Rejects FIT definitions and messages that carry any developer field or any field whose type,
 * masked to its low five bits, exceeds 0xD.
 */
package fit.validation;

import com.garmin.fit.DeveloperField;
import com.garmin.fit.DeveloperFieldDefinition;
import com.garmin.fit.Field;
import com.garmin.fit.FieldDefinition;
import com.garmin.fit.Mesg;
import com.garmin.fit.MesgDefinition;

public class StandardMesgValidator implements MesgValidator {

	@Override
	public boolean isValidDefinition(MesgDefinition definition) {
		//developer fields are not allowed
		for (@SuppressWarnings("unused") DeveloperFieldDefinition dfield : definition.getDeveloperFields()) {
			return false;
		}
		//field definitions must have valid types
		for (FieldDefinition field : definition.getFields()) {
			// Example: type 0x84 masks to 0x04 and passes; 0x8E masks to 0x0E (14) and fails.
			if ((field.getType() & 0x1F) > 0xD) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isValidMesg(Mesg mesg) {
		for (@SuppressWarnings("unused") DeveloperField dfield : mesg.getDeveloperFields()) {
			return false;
		}
		for (Field field : mesg.getFields()) {
			if ((field.getType() & 0x1F) > 0xD) {
				return false;
			}
		}
		return true;
	}

}
