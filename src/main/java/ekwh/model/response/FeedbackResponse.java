/*
 * Reply with no fields of its own. Success comes from the inherited "success" flag, and only the
 * nested Builder creates it.
 */
package ekwh.model.response;

public class FeedbackResponse extends BaseResponse {
	private FeedbackResponse(Builder b) {
		super(b);
	}

	public static class Builder extends BaseResponse.Builder<Builder> {
		@Override
		protected Builder self() {
			return this;
		}

		public FeedbackResponse build() {
			return new FeedbackResponse(this);
		}
	}
}
