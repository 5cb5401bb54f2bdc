/*
 * Local database row for a charging session, keyed by session id. It stores display strings for
 * place, duration, consumption and status, plus a coupon duration and a reserved flag. getSession
 * copies a server ChargingSession into this form. getChargingSession builds a ChargingSession back
 * through a map and splits the stored zip-and-city text apart. Equality and hash use only the id.
 */
package com.miderex.emobility.ekwh.data;

import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.miderex.emobility.ekwh.http.JSONEntity;

import ekwh.model.ChargingSession;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "active_sessions")
public class Session implements Serializable
{
	@DatabaseField
    private String chargePointName;
	
	@DatabaseField
	private String street;
	
	@DatabaseField
	private String zipAndCity;
	
	@DatabaseField(id=true)
	private String id;
	
	@DatabaseField
	private String duration;
	
	@DatabaseField
	private String consumption;
	
	@DatabaseField
	private String status;
	
	/**
	 * A non-null value marks a coupon activation, as isCouponActivation reports.
	 */
	@DatabaseField
	private String couponDuration;
	
	@DatabaseField
	private boolean reserved = false;
	
	public Session(){}
	
	public Session(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getChargePointName()
	{
		return chargePointName;
	}

	public void setChargePointName(String chargePointName)
	{
		this.chargePointName = chargePointName;
	}

	public String getStreet()
	{
		return street;
	}

	public void setStreet(String street)
	{
		this.street = street;
	}

	public String getZipAndCity()
	{
		return zipAndCity;
	}

	public void setZipAndCity(String zipAndCity)
	{
		this.zipAndCity = zipAndCity;
	}

	public String getDuration()
	{
		return duration;
	}

	public void setDuration(String duration)
	{
		this.duration = duration;
	}

	public String getConsumption()
	{
		return consumption;
	}

	public void setConsumption(String consumption)
	{
		this.consumption = consumption;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public String getCouponDuration()
	{
		return couponDuration;
	}

	public void setCouponDuration(String couponDuration)
	{
		this.couponDuration = couponDuration;
	}

	public boolean isCouponActivation()
	{
		return couponDuration != null;
	}

	public boolean isReserved()
	{
		return reserved;
	}

	public void setReserved(boolean reserved)
	{
		this.reserved = reserved;
	}

	/**
	 * Coupon duration and reserved are not copied, so they stay null and false; street and
	 * zip-and-city stay null when the session has no charger.
	 */
	public static Session getSession(ChargingSession chargingSession)
	{
		Session session = new Session();
		session.setId(chargingSession.getId());
		session.setChargePointName(chargingSession.getChargePointName());
		session.setConsumption(chargingSession.getConsumption());
		session.setDuration(chargingSession.getDuration());
		session.setStatus(chargingSession.getStatus());
		
		if(chargingSession.getCharger() != null)
		{
			session.setStreet(chargingSession.getCharger().getStreet());
			session.setZipAndCity(chargingSession.getCharger().getZipCodeAndCity());	
		}
		
		return session;
	}
	
	/**
	 * Builds a map of the stored fields, the terminated flag as the text "true" or "false", and a
	 * nested charger JSON object, then parses it into a ChargingSession.
	 */
	public static ChargingSession getChargingSession(Session session, boolean terminated)
	{
		Map<String, Object> cs = new HashMap<String, Object>();
		cs.put("id", session.getId());
		cs.put("chargePointName", session.getChargePointName());
		cs.put("duration", session.getDuration());
		cs.put("consumption", session.getConsumption());
		cs.put("status", session.getStatus());
		cs.put("terminated", "" + terminated);
		JSONObject c = new JSONObject();
		try
        {
	        // A null street leaves the key out, since JSONObject.put with a null value removes the
	        // entry.
	        c.put("street", session.getStreet());
	        String sessionZipAndCity = session.getZipAndCity();
	        if(sessionZipAndCity != null)
	        {
	        	// Splits at the first space: "12345 Some City" gives zipCode "12345" and city
	        	// "Some City"; text without a space sets neither, and a trailing space sets only
	        	// zipCode.
	        	int space = sessionZipAndCity.indexOf(" ");
	        	if (space >= 0)
	        	{
	        		c.put("zipCode", sessionZipAndCity.substring(0, space));
	        		if (space + 1 < sessionZipAndCity.length()) {
	        			c.put("city", sessionZipAndCity.substring(space + 1));
	        		}
	        	}
	        }
        }
        catch (JSONException e)
        {
        	// A JSON failure is only logged, and the charger object goes in with whatever was put
        	// before it.
        	Log.e("ekwh", "", e);
        }
		cs.put("charger", c);
		
		return new ChargingSession(JSONEntity.parseSimpleMapEntity(cs));
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		// instanceof lets subclasses compare equal, unlike the getClass check in FavouriteCharger.
		if (!(o instanceof Session))
			return false;

		Session session = (Session) o;

		if (id != null ? !id.equals(session.id) : session.id != null)
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		return id != null ? id.hashCode() : 0;
	}

}
