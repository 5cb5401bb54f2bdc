/*
 * Search reply whose result array becomes a cached, name-keyed map of chargers in entity order.
 * The result size and requested count are read directly from the entity. The method field is not
 * parsed; it holds only what setMethod last stored.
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
public class SearchResponse extends BaseResponse {
	public static final String RESULT_SIZE = "resultSize";
	public static final String RESULT = "result";
	public static final String REQUEST_COUNT = "count";
	private BaseRequest.Method method;
	private Map<String, Charger> chargerMap;

	public SearchResponse(Builder builder) {
		super(builder);
	}

	public BaseRequest.Method getMethod() {
		return method;
	}

	public void setMethod(BaseRequest.Method method) {
		this.method = method;
	}

	public Integer getResultSize() {
		return getInteger(RESULT_SIZE);
	}

	@Override
	public Double getDouble(String attribute) {
		return super.getDouble(attribute);
	}

	public int getRequestedCount() {
		return getInteger(REQUEST_COUNT);
	}

	public Set<Map.Entry<String, Charger>> getChargers() {
		return getChargerMap().entrySet();
	}

	public Map<String, Charger> getChargerMap() {
		if (chargerMap == null) {
			chargerMap = new LinkedHashMap<>();
			// Only an array result is used. Chargers without charge points are dropped, and a
			// later duplicate name replaces an earlier one. A single-object result gives the empty
			// map, unlike the favourites reply.
			if (entity.isArray(RESULT)) {
				for (Entity obj : entity.getArray(RESULT)) {
						Charger c = new Charger(obj);
						if (!c.getChargePointMap().isEmpty()) {
							chargerMap.put(c.getName(), c);
						}
				}
			} else {
				// Collections.emptyMap is immutable, so the returned map cannot be added to in
				// this case.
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

		public SearchResponse build() {
			return new SearchResponse(this);
		}
	}
}
