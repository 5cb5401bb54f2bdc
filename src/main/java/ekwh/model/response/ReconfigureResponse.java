/*
 * Reply with no fields of its own. Success comes from the inherited "success" entity flag, and
 * only the nested Builder creates it.
 */
package ekwh.model.response;

public class ReconfigureResponse extends BaseResponse {
	private ReconfigureResponse(Builder b) {
		super(b);
	}

	public static class Builder extends BaseResponse.Builder<Builder> {
		@Override
		protected Builder self() {
			return this;
		}

		public ReconfigureResponse build() {
			return new ReconfigureResponse(this);
		}
	}
}
