/*
 * Reply listing favourite chargers. On first access they become a name-keyed map that keeps the
 * entity's order. getChargers and getCharger both read that cached map. The method field is not
 * read from the entity; it holds only what setMethod last stored.
 */
package ekwh.model.response;

import ekwh.model.Charger;
import ekwh.model.Entity;
import ekwh.model.request.BaseRequest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class FavouritesResponse extends BaseResponse {
	public static final String RESULT = "result";
	private BaseRequest.Method method;
	private Map<String, Charger> chargerMap;

	public FavouritesResponse(Builder builder) {
		super(builder);
	}

	public BaseRequest.Method getMethod() {
		return method;
	}

	public void setMethod(BaseRequest.Method method) {
		this.method = method;
	}

	public Set<Map.Entry<String, Charger>> getChargers() {
		return getChargerMap().entrySet();
	}

	public Map<String, Charger> getChargerMap() {
		if (chargerMap == null) {
			chargerMap = new LinkedHashMap<>();
			// An array result keeps only chargers that have charge points, and a later duplicate
			// name replaces an earlier one. A single-object result is kept even with no charge
			// points.
			if (entity.isArray(RESULT)) {
				for (Entity obj : entity.getArray(RESULT)) {
						Charger c = new Charger(obj);
						if (!c.getChargePointMap().isEmpty()) {
							chargerMap.put(c.getName(), c);
						}
				}
			} else if (entity.has(RESULT)) {
				Charger c = new Charger(entity.getEntity(RESULT));
				chargerMap.put(c.getName(), c);
			} else {
				chargerMap = Collections.emptyMap();
			}
		}
		return chargerMap;
	}

	public Charger getCharger(String name) {
		return getChargerMap().get(name);
	}

	public static class Builder extends BaseResponse.Builder<Builder> {
		@Override
		protected Builder self() {
			return this;
		}

		public FavouritesResponse build() {
			return new FavouritesResponse(this);
		}
	}
}
