/*
 * Transport-level failures. ErrorResponse uses the ordinal as its error code, so the order of
 * these constants matters.
 */
package ekwh.model.response;

@SuppressWarnings("WeakerAccess")
public enum CommunicationFault {
	TIMED_OUT,
	SSL_ERROR,
	HTTP_ERROR,
	NETWORK_NOT_AVAILABLE
}
