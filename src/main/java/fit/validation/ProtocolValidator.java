package fit.validation;

import com.garmin.fit.Fit;
import com.garmin.fit.Mesg;
import com.garmin.fit.MesgDefinition;

public class ProtocolValidator implements MesgValidator {
	
	/* ATTRIBUTES */
	public MesgValidator delegate;
	
	/* INITIALIZATION */
	public ProtocolValidator(Fit.ProtocolVersion version) {
		// Any version other than ordinal 0 gets a null delegate, so both checks below accept
		// everything.
		switch (version.ordinal()) {
			case 0: //first protocol version
				this.delegate = new StandardMesgValidator();
				break;
			default: //default, no validation
				this.delegate = null;
		}
	}
	
	/*returns if the given definition is valid with the specified protocol*/
	@Override
	public boolean isValidDefinition(MesgDefinition definition) {
		// A null delegate means no validation: always true.
		return delegate == null || delegate.isValidDefinition(definition);
	}

	/*returns if a given message is valid with respect to the protocol*/
	@Override
	public boolean isValidMesg(Mesg mesg) {
		return (delegate == null || delegate.isValidMesg(mesg));
	}

}
