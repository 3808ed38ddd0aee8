/*
 * Holds the country, city and region taken from a JSON payload's ipCountry, ipCity and ipRegion
 * fields; each starts as an empty string.
 */
package galnofen.android;

import galnofen.android.util.annotations.AsurClass;

import org.json.JSONObject;

/**
 * @exclude
 */
@AsurClass
public class GeoIPLocation {
	private String country = "";
	private String city = "";
	private String region = "";

	/**
	 * A missing key resets its field to empty, so each call overwrites all three values.
	 */
	public void setGeoIPLocation(JSONObject apiLocalePayload){
		country = apiLocalePayload.optString("ipCountry", "");
		city = apiLocalePayload.optString("ipCity", "");
		region = apiLocalePayload.optString("ipRegion","");
	}
	
	public String getCountry(){return country;}
	public String getCity(){return city;}
	public String getRegion(){return region;}
}
