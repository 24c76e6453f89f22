/*
 * Holds the user's settings as public fields and serves them through the WorkoutSummary getters.
 * migratePrefs seeds missing defaults from DEFAULT_PREFS into SharedPreferences, and stashPrefs
 * then reads the store into the fields. Numeric settings are stored as strings and parsed by
 * getIntPref and getShortPref, while flags are stored as booleans, so every reader and writer of a
 * key must use the same type. The sensor, GPS, tacho and pressure subset can be swapped with a
 * SensorProfile through copyTo and copyFrom. saveToPrefs writes that subset back to the app-wide
 * preferences.
 */
package app.data;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.util.Log;

import app.tacho.NumberLayout;
import app.tacho.TachoItemType;
import i.v.v;

import com.goebl.myworkouts.MyWorkoutsApp;

import java.util.Date;

/**
 * reads preferences
 *
 */
public class WorkoutPrefs implements WorkoutSummary {

	/**
	 * Key/default pairs. The value's type decides how migratePrefs writes it: Boolean values
	 * become boolean preferences, and every other value is cast to String. A default of any other
	 * type, such as an Integer, would make that cast throw. Numbers are therefore written as
	 * strings here.
	 */
	public static final Object[][] DEFAULT_PREFS = {

		  {"sensorProfileId","1"}

		, {"hrmUseIndividual",false}
		, {"hrmFreqFrom","115"}
		, {"hrmFreqTil","135"}

		,{"lastWoLevel","2"}
		,{"lastWoType","___"}

		,{"geoTachoLayout","NL2"}
		,{"geoTachoItemsDefault","hrm,speed,distance,tour_time,speed_v,slope"}

		,{"gpsEnabled",false}
		,{"gpsSampleInterval","1000"}

		,{"pressureEnabled",false}
		
		,{"mapsforgeTheme","intern:default"}
		,{"mapsforgePersistTiles",false}

		,{"bleHrmEnabled",false}
		,{"bleHrmDevice","---"}
		
		,{"bleCadDevice","---"}

		,{"bleSncDevice","---"}
		,{"bleSpdWheelCF","2095"}
		
		,{"antProximity","0"}
		
		,{"antHrmEnabled",false}
		,{"antHrmDeviceNr","0"}

		,{"antCadEnabled",false}
		,{"antCadDeviceNr","0"}

		,{"antSpdEnabled",false}
		,{"antSpdDeviceNr","0"}
		,{"antSpdWheelCF","2095"}

		,{"antSdmEnabled",false}
		,{"antSdmDeviceNr","0"}

		,{"antSncEnabled",false}
		,{"antSncDeviceNr","0"}

		,{"antEnvEnabled",false}
		,{"antEnvDeviceNr","0"}
		
		,{"antWgtEnabled",false}
		,{"antWgtDeviceNr","0"}

		// biometric and units

		,{"bioGender","m"}
		,{"unitBodyWeight","KG"}				
		,{"bioWeight","70"}

		,{"unitBodyHeight","CM"}
		,{"bioHeight","176"}

		,{"bioVo2maxAutocalc",true}
		,{"bioNetCalories",true}
		
		,{"unitDistance", "M"}
		,{"unitSpeed", "KM_PER_HOUR"}
		,{"unitPace", "MIN_PER_KM"}
		,{"unitAltitude", "M"}
		,{"unitSpeedV","M_PER_HOUR"}
		,{"unitTemperature","GRAD_CELSIUS"}
		,{"unitEnergy","KCAL"}

		, {"goalEnabled", false}

		, {"goalCount","1"}
		, {"goalFactorCount","1"}
		, {"goalEnabledCount",true}

		, {"goalDuration","60"}
		, {"goalFactorDuration","2"}
		, {"goalEnabledDuration",true}

		, {"goalCalories","600"}
		, {"goalFactorCalories","2"}
		, {"goalEnabledCalories",true}

		, {"goalDistance","10"}
		, {"goalUnitDistance","KM"}
		, {"goalFactorDistance","1"}
		, {"goalEnabledDistance",true}

		, {"goalIncline","200"}
		, {"goalUnitIncline","M"}
		, {"goalFactorIncline","1"}
		, {"goalEnabledIncline",false}

		, {"goalNotificationEnabled",true}
		, {"goalNotificationTime","930"}

		, {"sarSmsReceiveEnabled",false}
		, {"sarSmsEnabled",false}
		, {"sarSmsInterval","60"}
		, {"sarSmsMinDistance","100"}
		, {"sarSmsTelNr",""}
		
		};

	/**
	 * current sensor profile settings
	 */
	public byte antProximity;

	/**
	 * Each ANT sensor pairs an enabled flag with a device number, and every device number defaults
	 * to "0" in DEFAULT_PREFS.
	 */
	public boolean antHrmEnabled;
	public int antHrmDeviceNr;
	public boolean antCadEnabled;
	public int antCadDeviceNr;
	public boolean antSdmEnabled;
	public int antSdmDeviceNr;
	public boolean antSpdEnabled;
	public int antSpdDeviceNr;
	public boolean antSncEnabled;
	public int antSncDeviceNr;
	public int antSpdWheelCF;
	public boolean antEnvEnabled;
	public int antEnvDeviceNr;
	public int antWgtDeviceNr;

	/**
	 * BLE sensors are identified by a stored string, which defaults to "---" in DEFAULT_PREFS and
	 * falls back to "" in stashPrefs when the key is absent.
	 */
	public boolean bleHrmEnabled;
	public String bleHrmDevice;
	/**
	 * DEFAULT_PREFS has no bleCadEnabled entry, so migratePrefs never seeds it, and stashPrefs
	 * reads false until saveToPrefs has written it.
	 */
	public boolean bleCadEnabled;
	public String bleCadDevice;
	public boolean bleSncEnabled;
	public String bleSncDevice;
	public int bleSpdWheelCF;

	public boolean gpsEnabled;
	public int gpsSampleInterval;

	public String mapsforgeMapFile;
	public boolean mapsforgePersistTiles;
	public String mapsforgeTheme;

	public String geoTachoLayout;
	public String geoTachoItems;

	public boolean hrmUseIndividual;
	public short hrmFreqFrom;
	public short hrmFreqTil;

	public int lastWoLevel;
	public String lastWoType;

	public int sarSmsInterval;
	public int sarSmsMinDistance;
	public String sarSmsTelNr;

	public boolean pressureEnabled;
	
	/**
	 * Unit names such as "KM_PER_HOUR" are kept as raw strings, with the same fallbacks in
	 * DEFAULT_PREFS and stashPrefs.
	 */
	public String unitBodyWeight,unitDistance,unitSpeed,unitPace,unitAltitude;
    public String unitEnergy, unitSpeedV;
    public String unitTemperature;

	public int sensorProfileId;
	/**
	 * Kept as the stored dotted text and parsed again on each getBioDateOfBirth call.
	 */
	public String bioDateOfBirth;
	public String bioVo2max;
	public String bioGender;

	public boolean bioNetCalories;

	public int bioHeight;
	public boolean bioVo2maxAutocalc;
    public int bioWeight;

	public boolean goalEnabled;
	public int goalCount;
	public int goalFactorCount;
	public boolean goalEnabledCount;
	public int goalDuration;
	public int goalFactorDuration;
	public boolean goalEnabledDuration;
	public int goalCalories;
	public int goalFactorCalories;
	public boolean goalEnabledCalories;
	public int goalDistance;
	public int goalFactorDistance;
	public String goalUnitDistance;
	public boolean goalEnabledDistance;
	public int goalIncline;
	public int goalFactorIncline;
	public String goalUnitIncline;
	public boolean goalEnabledIncline;
	public boolean goalNotificationEnabled;
	public String goalNotificationTime;

	/**
	 * writes the defaults into SharedPreferences when the stored prefs version is older;
	 * boolean defaults are only written on the very first start
	 */
	public static void migratePrefs(SharedPreferences mPrefs) {
		// -1 marks a store in which no version was ever written.
		int prefsVersion = mPrefs.getInt("prefsVersion", -1);
		// First start needs both an absent version and an absent bioGender string. A store that
		// already holds bioGender without a version therefore keeps its boolean settings.
		boolean firstStart = prefsVersion < 0 && mPrefs.getString("bioGender", null) == null;
		// Stores already at 2445 or above skip migration entirely. A store at, say, 2000 gets its
		// missing string keys filled, but its booleans stay untouched.
		if ( prefsVersion < 2445 ) {
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putInt("prefsVersion", 2445);
			// A string default is written only when the key holds no string, so values the user
			// has already set survive. Booleans are written only on first start, because
			// getBoolean cannot tell an absent key from a stored value. Any key with a String
			// default must already be stored as a string, or getString throws ClassCastException.
			for (Object[] pref : DEFAULT_PREFS) {
				String key = (String) pref[0];
				if ( pref[1] instanceof Boolean ) {
					if ( firstStart ) ed.putBoolean(key, (Boolean) pref[1]);
				} else if ( mPrefs.getString(key, null) == null ) {
					ed.putString(key, (String) pref[1]);
				}
			}
			// installDate and installVersion are set only once, so a later migration keeps the
			// original install time.
			if ( mPrefs.getLong("installDate", 0L) == 0L ) {
				ed.putInt("installVersion", 2445);
				ed.putLong("installDate", System.currentTimeMillis());
			}
			// apply updates the in-memory preferences at once and writes to disk in the
			// background, so a stashPrefs call that follows directly already sees the defaults.
			ed.apply();
		}
	}

	/** 
	 * load values from SharedPreferences into fields
	 * 
	 * @param mPrefs
	 */
	public void stashPrefs(SharedPreferences mPrefs) {

		sensorProfileId = getIntPref(mPrefs,"sensorProfileId",1);
		// The stored number is parsed as a short, masked to its low byte and cast. For example,
		// "200" gives 200 & 0xff = 200, which becomes the byte -56. saveToPrefs stores "-56", and
		// reading that back gives -56 & 0xff = 200, so the byte is again -56.
		antProximity = (byte)(getShortPref(mPrefs, "antProximity") & 0xff);

		antHrmEnabled = mPrefs.getBoolean("antHrmEnabled",false);
		antHrmDeviceNr = getIntPref(mPrefs,"antHrmDeviceNr",0);
		antEnvEnabled = mPrefs.getBoolean("antEnvEnabled",false);
		antEnvDeviceNr = getIntPref(mPrefs,"antEnvDeviceNr",0);
		mPrefs.getBoolean("antWgtEnabled", false);
		antWgtDeviceNr = getIntPref(mPrefs,"antWgtDeviceNr",0);

		antCadEnabled = mPrefs.getBoolean("antCadEnabled",false);
		antCadDeviceNr = getIntPref(mPrefs,"antCadDeviceNr",0);
		antSdmEnabled = mPrefs.getBoolean("antSdmEnabled",false);
		antSdmDeviceNr = getIntPref(mPrefs,"antSdmDeviceNr",0);
		antSpdEnabled = mPrefs.getBoolean("antSpdEnabled",false);
		antSpdDeviceNr = getIntPref(mPrefs,"antSpdDeviceNr",0);
		antSncEnabled = mPrefs.getBoolean("antSncEnabled",false);
		antSncDeviceNr = getIntPref(mPrefs,"antSncDeviceNr",0);
		// The fallback 0 applies only when the key is absent, holds "--", or passes v.isEmpty.
		// After migration the stored default is "2095".
		antSpdWheelCF = getIntPref(mPrefs,"antSpdWheelCF",0);

		bleHrmEnabled = mPrefs.getBoolean("bleHrmEnabled", false);
		bleHrmDevice = mPrefs.getString("bleHrmDevice", "");

		bleCadEnabled = mPrefs.getBoolean("bleCadEnabled", false);
		bleCadDevice = mPrefs.getString("bleCadDevice", "");

		bleSncEnabled = mPrefs.getBoolean("bleSncEnabled", false);
		bleSncDevice = mPrefs.getString("bleSncDevice", "");
		bleSpdWheelCF = getIntPref(mPrefs,"bleSpdWheelCF",0);

		hrmUseIndividual = mPrefs.getBoolean("hrmUseIndividual",false);
		hrmFreqFrom = PowerReading.clampPower(getShortPref(mPrefs,"hrmFreqFrom"));
		hrmFreqTil = PowerReading.clampPower(getShortPref(mPrefs,"hrmFreqTil"));

		lastWoLevel = getIntPref(mPrefs,"lastWoLevel",2);
		lastWoType = mPrefs.getString("lastWoType", "___");

		mPrefs.getBoolean("sarSmsReceiveEnabled",false);
		mPrefs.getBoolean("sarSmsEnabled",false);
		sarSmsInterval = getIntPref(mPrefs,"sarSmsInterval",0);
		sarSmsMinDistance = getIntPref(mPrefs,"sarSmsMinDistance",0);
		sarSmsTelNr = mPrefs.getString("sarSmsTelNr","");

		gpsEnabled = mPrefs.getBoolean("gpsEnabled", false);
		gpsSampleInterval = getIntPref(mPrefs,"gpsSampleInterval",0);

		mapsforgeMapFile = mPrefs.getString("mapsforgeMapFile", "");
		getIntPref(mPrefs,"mapsforgeDownloadDestType", 2);
		mPrefs.getBoolean("mapsforgeDownloadMobile",false);
		mPrefs.getBoolean("mapsforgeDownloadRoaming", false);

		mapsforgePersistTiles = mPrefs.getBoolean("mapsforgePersistTiles", false);
		mapsforgeTheme = mPrefs.getString("mapsforgeTheme","intern:default");

		// Absent keys give null here so that fillDefaultGeoTacho can substitute defaults.
		// DEFAULT_PREFS seeds "geoTachoItemsDefault", not "geoTachoItems", so the items come from
		// fillDefaultGeoTacho until saveToPrefs stores them.
		geoTachoLayout = mPrefs.getString("geoTachoLayout", null);
		geoTachoItems = mPrefs.getString("geoTachoItems", null);
		fillDefaultGeoTacho();

		pressureEnabled = mPrefs.getBoolean("pressureEnabled", false);

		// biometric
		bioGender = mPrefs.getString("bioGender", "m");
		// This fallback is parsed by v.parseStoredDate in getBioDateOfBirth, so it has to stay in the
		// same dotted format.
		bioDateOfBirth = mPrefs.getString("bioDateOfBirth", "1985.01.01");
		// The raw number is in the unit named by unitBodyWeight. getBioWeight does the conversion
		// to kilograms.
		bioWeight = getIntPref(mPrefs, "bioWeight", 0);
		bioHeight = getIntPref(mPrefs, "bioHeight", 0);

		bioGender = mPrefs.getString("bioGender", "m");
        bioGender = mPrefs.getString("bioGender", "m");

		bioVo2maxAutocalc = mPrefs.getBoolean("bioVo2maxAutocalc",true);
		bioVo2max = mPrefs.getString("bioVo2max", "");
		bioNetCalories = mPrefs.getBoolean("bioNetCalories", true);

		unitDistance = mPrefs.getString("unitDistance","M");
		unitSpeed = mPrefs.getString("unitSpeed", "KM_PER_HOUR");
		unitSpeedV = mPrefs.getString("unitSpeedV","M_PER_HOUR");
		unitPace = mPrefs.getString("unitPace", "MIN_PER_KM");
		unitAltitude = mPrefs.getString("unitAltitude","M");
        unitTemperature = mPrefs.getString("unitTemperature","GRAD_CELSIUS");
		unitEnergy = mPrefs.getString("unitEnergy","KCAL");

		unitBodyWeight = mPrefs.getString("unitBodyWeight", "KG");
		mPrefs.getString("unitBodyHeight", "CM");

		// The fallback true matters only when the key is absent, since first-start migration
		// writes false.
		goalEnabled = mPrefs.getBoolean("goalEnabled", true);

		// goal
		goalCount = getIntPref(mPrefs,"goalCount", 0);
		goalFactorCount = getIntPref(mPrefs,"goalFactorCount", 0);
		goalEnabledCount = mPrefs.getBoolean("goalEnabledCount",false);
		goalDuration = getIntPref(mPrefs,"goalDuration", 0);
		goalFactorDuration = getIntPref(mPrefs,"goalFactorDuration", 0);
		goalEnabledDuration = mPrefs.getBoolean("goalEnabledDuration",false);
		goalCalories = getIntPref(mPrefs,"goalCalories", 0);
		goalFactorCalories = getIntPref(mPrefs,"goalFactorCalories", 0);
		goalEnabledCalories = mPrefs.getBoolean("goalEnabledCalories",false);

		goalDistance = getIntPref(mPrefs,"goalDistance", 0);
		goalFactorDistance = getIntPref(mPrefs,"goalFactorDistance", 0);
		goalUnitDistance = mPrefs.getString("goalUnitDistance", "KM");
		goalEnabledDistance = mPrefs.getBoolean("goalEnabledDistance",false);

		goalIncline = getIntPref(mPrefs,"goalIncline", 0);
		goalFactorIncline = getIntPref(mPrefs,"goalFactorIncline", 0);
		// This fallback "KM" differs from the "M" default in DEFAULT_PREFS. getGoalIncline
		// converts goalIncline according to v.lengthUnit of this value.
		goalUnitIncline = mPrefs.getString("goalUnitIncline", "KM");
		goalEnabledIncline = mPrefs.getBoolean("goalEnabledIncline",false);

		goalNotificationEnabled = mPrefs.getBoolean("goalNotificationEnabled", true);
		goalNotificationTime = mPrefs.getString("goalNotificationTime", "930");

	}

	/**
	 * Converts a String value from SharedPreferences into int.
	 * <p>
	 * Catch any Exception and log it with "mw-Prf" and return 0.
	 * </p>
	 */
	public static int getIntPref(SharedPreferences mPrefs,String key,int off) {
		// "--" marks an absent key. An absent key, a stored "--" or a value that passes v.isEmpty
		// returns off. A value that fails to parse, such as "12a", or a key stored as a
		// non-string, is caught and logged, and the method returns 0 rather than off.
		try {
			String s = mPrefs.getString(key,"--");
			if ( "--".equals(s) || v.isEmpty(s) ) return off;
			return Integer.parseInt(s);
		} catch (Exception ex) {
			Log.e("mw-Prf","sharedPref Int key="+key+" e="+ex);
		}
		return 0;
	}

	/**
	 * Converts a String value from SharedPreferences into short.
	 * <p>
	 * Catch any Exception and log it with "mw-Prf" and return 0.
	 * </p>
	 */
	public static short getShortPref(SharedPreferences mPrefs,String key) {
		// An absent key reads as "0" and gives 0, while an empty string fails to parse and also
		// gives 0. The short cast wraps values out of range: "70000" becomes 70000 - 65536 = 4464.
		try {
			String s = mPrefs.getString(key,"0");
			return (short)Integer.parseInt(s);
		} catch (Exception ex) {
			Log.e("mw-Prf","sharedPref Short key="+key+" e="+ex);
		}
		return 0;
	}
	/**
	 * set defaults for {@link #geoTachoLayout} and {@link #geoTachoItems}
	 */
	public final void fillDefaultGeoTacho() {
		// stashPrefs, copyFrom and saveToPrefs all call this, so after any of them the layout and
		// item fields hold non-empty defaults.
		if ( v.isEmpty(geoTachoLayout) ) geoTachoLayout = NumberLayout.DEFAULT.name();
		if ( v.isEmpty(geoTachoItems) ) geoTachoItems = TachoItemType.defaultItems;
	}

	/**
	 * switches off all ANT sensors, optionally also in the SharedPreferences
	 */
	public void disableAntSensors(boolean persist) {
		// The weight sensor has no enabled field, so only its persisted flag is switched off.
		// persist writes to the app-wide preferences, not to a store passed in elsewhere.
		antCadEnabled = false;
		antEnvEnabled = false;
		antHrmEnabled = false;
		antSdmEnabled = false;
		antSncEnabled = false;
		antSpdEnabled = false;
		if ( persist ) {
			MyWorkoutsApp.instance.getAppPreferences().edit().putBoolean("antCadEnabled", false).putBoolean("antEnvEnabled", false)
				.putBoolean("antHrmEnabled", false).putBoolean("antSdmEnabled", false)
				.putBoolean("antSncEnabled", false).putBoolean("antSpdEnabled", false)
				.putBoolean("antWgtEnabled", false).apply();
		}
	}

	/**
	 * @return true if any ANT sensor is enabled
	 */
	public boolean hasAnySensorEnabled() {
		// Checks the six ANT sensors that have enabled fields; the weight sensor is not included.
		return antCadEnabled || antEnvEnabled
				|| antHrmEnabled || antSdmEnabled
				|| antSncEnabled || antSpdEnabled;
	}

	@SuppressLint("ObsoleteSdkInt")
	public boolean hasBleSensorEnabled() {
		// Checks the BLE sensors only; ANT sensors are covered by hasAnySensorEnabled.
		return bleHrmEnabled || bleCadEnabled || bleSncEnabled;
	}

	/**
	 * copy the sensor settings to {@link SensorProfile}
	 * @param db
	 */
	public void copyTo(SensorProfile db) {

		// Only the sensor, GPS, tacho and pressure fields are copied. sensorProfileId stays as
		// db's own id, and bio and goal settings are left out.
		db.antProximity = antProximity;
		db.antHrmEnabled = antHrmEnabled;
		db.antHrmDeviceNr = antHrmDeviceNr;
		db.antCadEnabled = antCadEnabled;
		db.antCadDeviceNr = antCadDeviceNr;
		db.antSpdEnabled = antSpdEnabled;
		db.antSpdDeviceNr = antSpdDeviceNr;
		db.antSdmEnabled = antSdmEnabled;
		db.antSdmDeviceNr = antSdmDeviceNr;
		db.antSncEnabled = antSncEnabled;
		db.antSncDeviceNr = antSncDeviceNr;
		db.antSpdWheelCF = antSpdWheelCF;
		db.antEnvEnabled = antEnvEnabled;
		db.antEnvDeviceNr = antEnvDeviceNr;

		db.bleHrmEnabled = bleHrmEnabled;
		db.bleHrmDevice = bleHrmDevice;
		db.bleCadEnabled = bleCadEnabled;
		db.bleCadDevice = bleCadDevice;
		db.bleSncEnabled = bleSncEnabled;
		db.bleSncDevice = bleSncDevice;
		db.bleSpdWheelCF = bleSpdWheelCF;

		db.gpsEnabled = gpsEnabled;
		db.gpsSampleInterval = gpsSampleInterval;

		db.geoTachoLayout = geoTachoLayout;
		db.geoTachoItems = geoTachoItems;

		db.pressureEnabled = pressureEnabled;
		
	}

	/**
	 * take the sensor settings from {@link SensorProfile};
	 * ANT sensors are switched off when ANT is not supported
	 * @param db
	 */
	public void copyFrom(SensorProfile db) {
		// The profile's id becomes the current sensorProfileId, which saveToPrefs later persists.
		sensorProfileId = db.id;
		antProximity = db.antProximity;
		antHrmEnabled = db.antHrmEnabled;
		antHrmDeviceNr = db.antHrmDeviceNr;
		antCadEnabled = db.antCadEnabled;
		antCadDeviceNr = db.antCadDeviceNr;
		antSpdEnabled = db.antSpdEnabled;
		antSpdDeviceNr = db.antSpdDeviceNr;
		antSdmEnabled = db.antSdmEnabled;
		antSdmDeviceNr = db.antSdmDeviceNr;
		antSncEnabled = db.antSncEnabled;
		antSncDeviceNr = db.antSncDeviceNr;
		antSpdWheelCF = db.antSpdWheelCF;
		antEnvEnabled = db.antEnvEnabled;
		antEnvDeviceNr = db.antEnvDeviceNr;

		bleHrmEnabled = db.bleHrmEnabled;
		bleHrmDevice = db.bleHrmDevice;
		bleCadEnabled = db.bleCadEnabled;
		bleCadDevice = db.bleCadDevice;
		bleSncEnabled = db.bleSncEnabled;
		bleSncDevice = db.bleSncDevice;
		bleSpdWheelCF = db.bleSpdWheelCF;

		gpsEnabled = db.gpsEnabled;
		gpsSampleInterval = db.gpsSampleInterval;

		geoTachoLayout = db.geoTachoLayout;
		geoTachoItems = db.geoTachoItems;
		// A profile may hold empty tacho values, and these are replaced by the defaults here.
		fillDefaultGeoTacho();

		pressureEnabled = db.pressureEnabled;

		// When ANT flags are set but v.hasAntRadioService returns false, the flags are cleared in
		// memory only. The stored preferences keep the user's choice for a later start.
		if ( hasAnySensorEnabled() && !v.hasAntRadioService(MyWorkoutsApp.getAppContext()) ) {
			disableAntSensors(false);
		}
	}

	
	/**
	 * Writes the same subset that copyFrom takes. Numbers are written as strings so that
	 * getIntPref and getShortPref can parse them, and fillDefaultGeoTacho runs first so empty
	 * tacho values are never stored.
	 */
	public void saveToPrefs() {

		SharedPreferences.Editor ed = MyWorkoutsApp.instance.getAppPreferences().edit();

		fillDefaultGeoTacho();
		ed.putString("sensorProfileId",String.valueOf(sensorProfileId))
			.putString("antProximity",String.valueOf(antProximity))
			.putBoolean("antHrmEnabled", antHrmEnabled).putString("antHrmDeviceNr",String.valueOf(antHrmDeviceNr))
			.putBoolean("antCadEnabled", antCadEnabled).putString("antCadDeviceNr",String.valueOf(antCadDeviceNr))
			.putBoolean("antSpdEnabled", antSpdEnabled).putString("antSpdDeviceNr",String.valueOf(antSpdDeviceNr))
			.putBoolean("antSdmEnabled", antSdmEnabled).putString("antSdmDeviceNr",String.valueOf(antSdmDeviceNr))
			.putBoolean("antSncEnabled", antSncEnabled).putString("antSncDeviceNr",String.valueOf(antSncDeviceNr))
			.putString("antSpdWheelCF",String.valueOf(antSpdWheelCF))

			.putBoolean("antEnvEnabled", antEnvEnabled).putString("antEnvDeviceNr",String.valueOf(antEnvDeviceNr))

			.putBoolean("bleHrmEnabled",bleHrmEnabled).putString("bleHrmDevice",bleHrmDevice)
			.putBoolean("bleCadEnabled",bleCadEnabled).putString("bleCadDevice",bleCadDevice)
			.putBoolean("bleSncEnabled",bleSncEnabled).putString("bleSncDevice",bleSncDevice)
			.putString("bleSpdWheelCF",String.valueOf(bleSpdWheelCF))

			.putBoolean("gpsEnabled", gpsEnabled)
			.putString("gpsSampleInterval",String.valueOf(gpsSampleInterval))

			.putString("geoTachoLayout", geoTachoLayout).putString("geoTachoItems", geoTachoItems)

			.putBoolean("pressureEnabled", pressureEnabled)
			;
		
		ed.apply();
	}

	@Override
	public double getBioWeight() {
		// Only the exact string "POUNDS" triggers Units.lbToKg. Every other unit, including "KG",
		// returns bioWeight unchanged.
		return "POUNDS".equals(unitBodyWeight)
				? Units.lbToKg(bioWeight)
				: bioWeight ;
	}

	@Override
	public boolean isBioGenderMale() {
		// Only the exact value "m", which is the default, counts as male.
		return "m".equals(bioGender);
	}

	@Override
	public String getBleCadDevice() {
		return bleCadDevice;
	}

	@Override
	public Date getBioDateOfBirth() {
		return v.parseStoredDate(bioDateOfBirth);
	}

	@Override
	public boolean isHrmEnabled() {
		// True when either the ANT or the BLE heart-rate monitor is enabled.
		return antHrmEnabled || bleHrmEnabled;
	}

	@Override
	public boolean isAntSdmEnabled() {
		return antSdmEnabled;
	}

	@Override
	public String getBioVo2max() {
		return bioVo2max;
	}

	/**
	 * Always false for this settings object.
	 */
	@Override
	public boolean isRecording() {
		return false;
	}

	@Override
	public boolean isAntHrmEnabled() {
		return antHrmEnabled;
	}

	@Override
	public boolean isAntEnvEnabled() {
		return antEnvEnabled;
	}

	@Override
	public boolean isBioNetCalories() {
		return bioNetCalories;
	}

	@Override
	public byte getAntProximity() {
		return antProximity;
	}

	@Override
	public boolean isGoalEnabledCount() {
		return goalEnabledCount;
	}

	@Override
	public boolean isFinished() {
		return false;
	}

	@Override
	public int getGoalIncline() {
		// When v.lengthUnit returns ordinal 1, the goal is converted with Units.feetToMeters and
		// truncated to an int. Any other ordinal returns the stored number unchanged.
		return v.lengthUnit(goalUnitIncline).ordinal() != 1 ? goalIncline : (int)Units.feetToMeters(goalIncline);
	}

	@Override
	public int getAntCadDeviceNr() {
		return antCadDeviceNr;
	}

	@Override
	public int getGoalFactorDistance() {
		return goalFactorDistance;
	}

	@Override
	public int getGoalFactorDuration() {
		return goalFactorDuration;
	}

	@Override
	public boolean isGpsEnabled() {
		return gpsEnabled;
	}

	@Override
	public int getGoalFactorCount() {
		return goalFactorCount;
	}

	@Override
	public String getUnitDistance() {
		return unitDistance;
	}

	@Override
	public boolean isGoalEnabledDuration() {
		return goalEnabledDuration;
	}

	@Override
	public int getGoalFactorCalories() {
		return goalFactorCalories;
	}

	@Override
	public int getGoalCalories() {
		return goalCalories;
	}

	@Override
	public int getGoalDistance() {
		// goalDistance goes through milesToMeters when the parsed distance unit has ordinal 2,
		// and through kmToMeters otherwise. The result is truncated to int.
		return v.distanceUnit(goalUnitDistance).ordinal() != 2 ? (int)Units.kmToMeters(goalDistance)
				: (int)Units.milesToMeters(goalDistance) ;
	}

	@Override
	public String getUnitSpeed() {
		return unitSpeed;
	}

	@Override
	public int getGoalCount() {
		return goalCount;
	}

	@Override
	public int getGoalFactorIncline() {
		return goalFactorIncline;
	}

	@Override
	public boolean isBleCadEnabled() {
		return bleCadEnabled;
	}

	@Override
	public int getAntHrmDeviceNr() {
		return antHrmDeviceNr;
	}

	@Override
	public boolean isGoalEnabledCalories() {
		return goalEnabledCalories;
	}

	@Override
	public boolean isGoalEnabled() {
		return goalEnabled;
	}

	@Override
	public boolean isGoalEnabledDistance() {
		return goalEnabledDistance;
	}

	@Override
	public int getBioHeight() {
		return bioHeight;
	}

	@Override
	public boolean isCadenceEnabled() {
		// Cadence counts as enabled when ANT cadence, the ANT combined sensor or BLE cadence is
		// on.
		return antCadEnabled || antSncEnabled || bleCadEnabled;
	}

	@Override
	public boolean isAntSncEnabled() {
		return antSncEnabled;
	}

	@Override
	public int getBleSpdWheelCF() {
		return bleSpdWheelCF;
	}

	@Override
	public boolean isGoalEnabledIncline() {
		return goalEnabledIncline;
	}

	@Override
	public boolean isLocked() {
		return antSpdEnabled;
	}

	@Override
	public boolean isAntSpdEnabled() {
		return antSpdEnabled;
	}

	@Override
	public int getAntSpdWheelCF() {
		return antSpdWheelCF;
	}

	@Override
	public String getUnitBodyWeight() {
		return unitBodyWeight;
	}

	@Override
	public boolean isBleHrmEnabled() {
		return bleHrmEnabled;
	}

	@Override
	public int getAntEnvDeviceNr() {
		return antEnvDeviceNr;
	}

	@Override
	public boolean isPressureEnabled() {
		return pressureEnabled;
	}

	@Override
	public int getGoalDuration() {
		return goalDuration;
	}

	@Override
	public String getUnitEnergy() {
		return unitEnergy;
	}

	@Override
	public String getUnitAltitude() {
		return unitAltitude;
	}

	@Override
	public int getAntSdmDeviceNr() {
		return antSdmDeviceNr;
	}

	@Override
	public boolean isBioVo2maxAutocalc() {
		return bioVo2maxAutocalc;
	}

	@Override
	public String getUnitTemperature() {
		return unitTemperature;
	}

	@Override
	public String getUnitSpeedV() {
		return unitSpeedV;
	}

	@Override
	public int getAntSncDeviceNr() {
		return antSncDeviceNr;
	}

	@Override
	public String getBleHrmDevice() {
		return bleHrmDevice;
	}

	@Override
	public boolean isAntCadEnabled() {
		return antCadEnabled;
	}

	@Override
	public String getUnitPace() {
		return unitPace;
	}

	@Override
	public int getAntSpdDeviceNr() {
		return antSpdDeviceNr;
	}

}
