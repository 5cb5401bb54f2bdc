/*
 * Reply carrying a single charger. The nested "charger" entity becomes a Charger on first access
 * and is cached. When the key is absent, the getter returns null and looks again on later calls.
 */
package ekwh.model.response;

import ekwh.model.Charger;

@SuppressWarnings("WeakerAccess")
public class ChargerResponse extends BaseResponse {
	public static final String CHARGER = "charger";
	private Charger charger;

	public ChargerResponse(Builder builder) {
		super(builder);
	}
	
	public Charger getCharger() {
		if (this.charger == null && this.entity.has(CHARGER)) {
			this.charger = new Charger(this.entity.getEntity(CHARGER));
		}
		return this.charger;
	}
	
	public static class Builder extends BaseResponse.Builder<Builder> {
		@Override
		protected Builder self() {
			return this;
		}

		public ChargerResponse build() {
			return new ChargerResponse(this);
		}
	}
}
