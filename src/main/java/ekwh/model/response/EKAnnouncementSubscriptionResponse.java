/*
 * Reply with no fields of its own. Success is judged by the inherited "success" flag in the
 * entity.
 */
package ekwh.model.response;

public class EKAnnouncementSubscriptionResponse extends BaseResponse {
	protected EKAnnouncementSubscriptionResponse(Builder b) {
		super(b);
	}

	public static class Builder extends BaseResponse.Builder<Builder> {
		@Override
		protected Builder self() {
			return this;
		}

		public EKAnnouncementSubscriptionResponse build() {
			return new EKAnnouncementSubscriptionResponse(this);
		}
	}
}
