/*
 * Database row for a favourite charger, keyed by charger name. It stores the whole charger as JSON
 * and rebuilds a Charger from it on read. Equality and hash use only the name, matching the table
 * id.
 */
package com.miderex.emobility.ekwh.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.miderex.emobility.ekwh.http.JSONEntity;

import ekwh.model.Charger;

import java.io.Serializable;

@DatabaseTable(tableName="fav_chargers")
public class FavouriteCharger implements Serializable
{
	@DatabaseField(id=true)
    private String chargerName;
	
	@DatabaseField
	private String json;

	/**
	 * No-argument constructor that ORMLite uses to build rows when reading.
	 */
	public FavouriteCharger()
	{}
	
	public FavouriteCharger(Charger charger)
	{
		this.chargerName = charger.getName();
		this.json = charger.toJson();
	}
	
	public Charger getCharger()
	{
		// A row with no stored JSON yields null rather than an empty charger.
		return json != null ? new Charger(JSONEntity.parse(json)) : null;
	}
	
	public String getChargerName() {
		return chargerName;
	}

	public void setChargerName(String chargerName) {
		this.chargerName = chargerName;
	}

	public String getJson()
	{
		return json;
	}
	
	public void setJson(String json)
	{
		this.json = json;
	}

	@Override
	public boolean equals(Object o) {
	    if (this == o) return true;
	    if (o == null || getClass() != o.getClass()) return false;

	    FavouriteCharger that = (FavouriteCharger) o;

	    if (chargerName != null ? !chargerName.equals(that.chargerName) : that.chargerName != null) return false;

	    return true;
	}

	@Override
	public int hashCode() {
	    return chargerName != null ? chargerName.hashCode() : 0;
	}

}
