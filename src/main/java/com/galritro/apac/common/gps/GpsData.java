/*
 * Holds one position fix along with its satellite count, HDOP, a validity flag, an odometer and
 * two source labels. The public constructor decides validity once from the satellite count and
 * HDOP; setIsValid can override it later. The object crosses process boundaries as a Parcelable,
 * where writeToParcel and the private Parcel constructor must handle the fields in the same order.
 * The two toString variants build display text, and createLocationJSON builds a JSON object of
 * rounded values, putting JSON null in place of missing location fields.
 */
package com.galritro.apac.common.gps;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.galritro.apac.common.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to store gps location data.
 */
public class GpsData implements Parcelable {

  public static final String SOURCE_TRACKING = "SOURCE_TRACKING";
  public static final String SOURCE_STANDALONE = "SOURCE_STANDALONE";

  // External source names
  public static final String EXT_SOURCE_UNKNOWN = "UNKNOWN";
  public static final String EXT_SOURCE_IVU_UPR = "IVU_UPR";
  public static final String EXT_SOURCE_IVU_DS = "IVU_DS";
  public static final String EXT_SOURCE_QUBE = "QUBE";

  /**
   * A fix counts as valid only with at least MIN_VALID_SATELLITES satellites and an HDOP no higher
   * than MAX_VALID_HDOP; the two INVALID values (0 satellites, HDOP 99) fail both tests.
   */
  public static final float MAX_VALID_HDOP = 4.0f;
  public static final float HDOP_INVALID = 99;
  public static final int MIN_VALID_SATELLITES = 4;
  public static final int NUM_SATELLITES_INVALID = 0;

  public static String EXTRA_GALRITRO_GPS_DATA = "com.galritro.gpsdata";
  public static String EXTRA_GALRITRO_GPS_NMEA_DATA = "com.galritro.nmeadata";

  private Location location = null;
  private int numSatellites = NUM_SATELLITES_INVALID;
  private float hdop = HDOP_INVALID;
  private boolean isValid = false;
  /**
   * Not set by the public constructor, so it stays 0 until setOdometer is called; it is still
   * carried through the parcel.
   */
  private long odometer;
  /**
   * Starts as null because no constructor assigns it; toString(Context) shows a localized
   * placeholder in that case.
   */
  public String source;
  public String externalSource = EXT_SOURCE_UNKNOWN;

  /**
   * Each pair is reciprocal, e.g. 0.514444 * 1.9438444 is about 1.0, and 3.6 * 0.2777778 is about
   * 1.0.
   */
  public static final float KNOTS_TO_MPS = 0.514444f;
  public static final float MPS_TO_KNOTS = 1.9438444f;

  public static final float MPS_TO_KMH = 3.6f;
  public static final float KMH_TO_MPS = 0.2777778f;

  // Fixed symbols so the formatted text always parses back as a number.
  public static final DecimalFormat oneDecimalDigitFormat =
      new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
  public static final DecimalFormat twoDecimalDigitFormat =
      new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
  public static final DecimalFormat sixDecimalDigitFormat =
      new DecimalFormat("0.000000", DecimalFormatSymbols.getInstance(Locale.US));

  /**
   * Used only by toString(Context) and follows the device's default locale, so the day and month
   * names vary by locale.
   */
  private SimpleDateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z",
      Locale.getDefault());

  /**
   * Creates gps data; it is valid when there are enough satellites and the hdop is low enough.
   */
  public GpsData(Location location, int numSatellites, float hdop) {
    this.location = location;

    // Keep null pointer from happening.
    if (this.location == null) {
      // Without a location the passed values are ignored, and the invalid values ensure that
      // isValid comes out false.
      this.numSatellites = NUM_SATELLITES_INVALID;
      this.hdop = HDOP_INVALID;
    } else {
      // Example: 5 satellites with hdop 1.2 give a valid fix; 3 satellites, or hdop 4.5, give an
      // invalid one; hdop exactly 4.0 still passes because the test is <=.
      this.numSatellites = numSatellites;
      this.hdop = hdop;
    }

    // Is the hdop and number of satellites data we have enough for a valid reading.
    this.isValid = this.numSatellites >= MIN_VALID_SATELLITES && this.hdop <= MAX_VALID_HDOP;
  }

  /**
   * Constructor for parcelable
   */
  private GpsData(Parcel in) {
    // Reads the fields in exactly the order writeToParcel writes them; changing one side without
    // the other shifts every later field.
    location = in.readParcelable(Location.class.getClassLoader());
    numSatellites = in.readInt();
    hdop = in.readFloat();
    // Only the byte 1 reads back as true, matching the 1/0 that writeToParcel writes.
    isValid = in.readByte() == 1;
    odometer = in.readLong();
    source = in.readString();
    externalSource = in.readString();
  }

  /**
   * The location data.
   */
  public Location getLocation() {
    return location;
  }

  /**
   * The number of satellites.
   */
  public int getNumSatellites() {
    return numSatellites;
  }

  /**
   * The horizontal dilution of precision.
   */
  public float getHdop() {
    return hdop;
  }

  /**
   * @return - The odometer for the location
   */
  public long getOdometer() {
    return odometer;
  }

  /**
   * @param odometer - The odometer for the location.
   */
  public void setOdometer(long odometer) {
    this.odometer = odometer;
  }

  /**
   * Utility method to get the speed
   * Returns 0 if location is unavailable
   */
  public float getSpeed() {
    // The value is in metres per second as the Location reports it, and it is 0 when there is no
    // location.
    float speed = 0f;
    if (location != null) {
      speed = location.getSpeed();
    }
    return speed;
  }

  /**
   * Method to set the validity of the location
   */
  public void setIsValid(boolean valid) {
    // Replaces the validity computed in the constructor; the parcel stores this flag as set and
    // does not recompute it.
    this.isValid = valid;
  }

  /**
   * Whether the gps data is valid.
   */
  public boolean isValid() {
    return isValid;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The order here is the contract the Parcel constructor reads against.
    dest.writeParcelable(location, flags);
    dest.writeInt(numSatellites);
    dest.writeFloat(hdop);
    dest.writeByte((byte) (isValid ? 1 : 0));
    dest.writeLong(odometer);
    dest.writeString(source);
    dest.writeString(externalSource);
  }

  /**
   * Android rebuilds Parcelable objects through a public static field named CREATOR, so this name
   * must not change.
   */
  public static final Creator<GpsData> CREATOR = new Creator<GpsData>() {
    @Override
    public GpsData createFromParcel(Parcel in) {
      return new GpsData(in);
    }

    @Override
    public GpsData[] newArray(int size) {
      return new GpsData[size];
    }
  };

  @Override
  public String toString() {
    if (location != null) {
      // This local variable shadows the field, so the field is reached through this.location.
      String location = String
          .format(Locale.getDefault(), "%.5f/%.5f", this.location.getLatitude(),
              this.location.getLongitude());

      // Example: 10 m/s becomes "36.0Km/h"; the default locale may use a comma as the decimal
      // separator.
      String speed = String.format(Locale.getDefault(), "%.1f", this.location.getSpeed() * MPS_TO_KMH) + "Km/h";

      // The time comes from Date.toString here, while toString(Context) uses the formatter field
      // instead.
      return "Gps Position lat/lng: " + location + "\n\nTime: " + new Date(this.location.getTime())
        + "\nSpeed: " + speed + "\nValid: " + numSatellites + "/" + hdop + " (" + isValid + ")\n\n[" + source + "] [EXT: " + externalSource + "]";
    } else {
      return "Gps Location Data : UNAVAILABLE\n\n[" + source + "] [EXT: " + externalSource + "]";
    }
  }

  public String toString(Context context) {
    if (location != null) {
      String location = String
              .format(Locale.getDefault(), "%.5f/%.5f", this.location.getLatitude(),
                      this.location.getLongitude());

      String speed = String.format(Locale.getDefault(), "%.1f", this.location.getSpeed() * MPS_TO_KMH) + "Km/h";

      // A null source and the UNKNOWN external source are replaced by localized strings, so the
      // text never shows "null" or the raw "UNKNOWN" token.
      return context.getString(R.string.gps_position) + " lat/lng: " + location + "\n\n"
              + context.getString(R.string.time) + ": " + formatter.format(this.location.getTime()) + "\n"
              + context.getString(R.string.speed) + ": " + speed + "\n"
              + context.getString(R.string.valid) + ": " + numSatellites + "/" + hdop + " (" + isValid + ")\n\n["
              + (source == null ? context.getString(R.string.null_value) : source) + "] [EXT: "
              + (EXT_SOURCE_UNKNOWN.equals(externalSource) ? context.getString(R.string.unknown) : externalSource) + "]";
    } else {
      return context.getString(R.string.gps_unavailable) + "\n\n[" + (source == null ? context.getString(R.string.null_value) : source)
              + "] [EXT: " + (EXT_SOURCE_UNKNOWN.equals(externalSource) ? context.getString(R.string.unknown) : externalSource) + "]";
    }
  }

  public static JSONObject createLocationJSON(GpsData gpsData) throws JSONException {
    // When gpsData or its location is missing, Lat, Lng, Dir and Alt become null. In the speed
    // conditional, float and int promote to float, so -1 becomes -1.0f and Spd is -1.0. A null
    // gpsData gives 0 satellites and HDOP 99, while a null location uses the object's own values,
    // which the constructor has already forced to 0 and 99.
    return createLocationJSON(
      gpsData != null && gpsData.getLocation() != null ? gpsData.getLocation().getLatitude() : null,
      gpsData != null && gpsData.getLocation() != null ? gpsData.getLocation().getLongitude() : null,
      gpsData != null && gpsData.getLocation() != null ? gpsData.getLocation().getBearing() : null,
      gpsData == null ? GpsData.NUM_SATELLITES_INVALID : gpsData.getNumSatellites(),
      gpsData == null ? GpsData.HDOP_INVALID : gpsData.getHdop(),
      gpsData != null && gpsData.getLocation() != null ? (float) gpsData.getLocation().getAltitude() : null,
      gpsData != null && gpsData.getLocation() != null ? gpsData.getSpeed() * GpsData.MPS_TO_KMH : -1);
  }

  private static JSONObject createLocationJSON(
    Double lat,
    Double lng,
    Float direction,
    int numSatellites,
    float hdop,
    Float altitude,
    Float speed) throws JSONException {
    JSONObject jsonObject = new JSONObject();

    // Formatting and then parsing rounds to six decimals, e.g. 52.1234567 becomes "52.123457" and
    // then 52.123457; the US symbols keep the dot that Double.valueOf expects.
    jsonObject.put("Lat", lat == null ? JSONObject.NULL : Double.valueOf(sixDecimalDigitFormat.format(lat)));
    jsonObject.put("Lng", lng == null ? JSONObject.NULL : Double.valueOf(sixDecimalDigitFormat.format(lng)));
    jsonObject.put("Dir", direction == null ? JSONObject.NULL : direction);
    jsonObject.put("NSat", numSatellites);
    // Rounds to one decimal, e.g. 1.27 becomes 1.3 and the invalid 99 becomes 99.0.
    jsonObject.put("HDOP", Double.valueOf(oneDecimalDigitFormat.format(hdop)));
    jsonObject.put("Alt",  altitude == null ? JSONObject.NULL : Double.valueOf(oneDecimalDigitFormat.format(altitude)));
    // The public overload always passes a non-null speed, so Spd comes from the value rounded to
    // one decimal.
    jsonObject.put("Spd",  speed == null ? -1 : Double.valueOf(oneDecimalDigitFormat.format(speed)));

    return jsonObject;
  }
}
