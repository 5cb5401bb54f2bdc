/*
 * Reply with prepaid rates and a VAT value. The rates are parsed once into two collections: a list
 * in entity order and a map sorted by rate id. Calling either getter loads both.
 */
package ekwh.model.response;

import ekwh.model.CurrentRate;
import ekwh.model.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

@SuppressWarnings("WeakerAccess")
public class PrepaidRatesResponse extends BaseResponse{
	private static final String RATES = "rates";
	private static final String VAT = "vat";
	private SortedMap<String,CurrentRate> currentRateMap;
	private List<CurrentRate> currentRateList;
	
	private PrepaidRatesResponse(Builder b) {
		super(b);
	}
	
	public double getVat() {
		return getDouble(VAT);
	}
	
	public SortedMap<String, CurrentRate> getCurrentRateMap() {
		if (currentRateMap == null) {
			loadRates();
		}
		return currentRateMap;
	}
	public List<CurrentRate> getCurrentRateList() {
		if (currentRateList == null) {
			loadRates();
		}
		return currentRateList;
	}

	private void loadRates() {
		currentRateMap = new TreeMap<>();
		currentRateList = new ArrayList<>();
		if (entity.has(RATES)) {
			if (entity.isArray(RATES)) {
				for(Entity e : entity.getArray(RATES)) {
					createCurrentRate(e);
				}
			} else {
				createCurrentRate(entity.getEntity(RATES));
			}
		}
	}

	private void createCurrentRate(Entity e) {
		CurrentRate rate = new CurrentRate(e);
		try {
			// Called only as a check. A rate whose value access throws any exception is left out
			// of both collections.
			rate.getValue();
			currentRateList.add(rate);
			// Keyed by id in sorted order. With a duplicate id, the map keeps the last rate while
			// the list holds both.
			currentRateMap.put(rate.getId(), rate);
		} catch (Exception ignored) { }
	}

	public static class Builder extends BaseResponse.Builder<Builder> {
		@Override
		protected Builder self() {
			return this;
		}

		public PrepaidRatesResponse build() {
			return new PrepaidRatesResponse(this);
		}
	}
}
