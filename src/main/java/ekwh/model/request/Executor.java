/*
 * Pairs each request type with its response type and runs requests through a single transport
 * method. A request's execute(Executor) calls executor.execute(this), and Java picks the overload
 * from the request's static type. Each overload creates the matching response builder, seeds it
 * with the request, passes both to the abstract generic execute, and builds the result. The
 * overloads are final, so subclasses cannot change these pairings; they only supply the generic
 * method. Protected access still lets request classes in this package call the overloads.
 */
package ekwh.model.request;

import ekwh.model.response.ActivationResponse;
import ekwh.model.response.BaseResponse;
import ekwh.model.response.BookingResponse;
import ekwh.model.response.ChargerResponse;
import ekwh.model.response.CreditCardPaymentResponse;
import ekwh.model.response.EKAnnouncementSubscriptionResponse;
import ekwh.model.response.FavouritesResponse;
import ekwh.model.response.FeedbackResponse;
import ekwh.model.response.LoginResponse;
import ekwh.model.response.PayPalPaymentResponse;
import ekwh.model.response.PrepaidRatesResponse;
import ekwh.model.response.ReconfigureResponse;
import ekwh.model.response.SearchResponse;
import ekwh.model.response.SessionResponse;

public abstract class Executor
{
    /**
     * Each overload follows the same three steps: create the response builder, attach the request,
     * then run and build. A new request type needs one more overload of this shape.
     */
    protected final SearchResponse execute(ChargerSearchRequest request)
    {
        SearchResponse.Builder responseBuilder = new SearchResponse.Builder().request(request);
        return execute(responseBuilder, request).build();
    }

    /**
     * Contract, coupon and prepaid activations all produce an ActivationResponse, so they share
     * one response builder type.
     */
    protected final ActivationResponse execute(ContractActivationRequest request)
    {
        ActivationResponse.Builder responseBuilder = new ActivationResponse.Builder().request(request);
        return execute(responseBuilder, request).build();
    }

    protected final ActivationResponse execute(CouponActivationRequest request)
    {
        ActivationResponse.Builder responseBuilder = new ActivationResponse.Builder().request(request);
        return execute(responseBuilder, request).build();
    }

    protected final ChargerResponse execute(ChargePointGetRequest request)
    {
        ChargerResponse.Builder responseBuilder = new ChargerResponse.Builder().request(request);
        return execute(responseBuilder, request).build();
    }

    protected final LoginResponse execute(LoginRequest request)
    {
        LoginResponse.Builder responseBuilder = new LoginResponse.Builder().request(request);
        return execute(responseBuilder, request).build();
    }

    protected final SessionResponse execute(SessionGetRequest request)
    {
        SessionResponse.Builder responseBuilder = new SessionResponse.Builder().request(request);
        return execute(responseBuilder, request).build();
    }

    /**
     * Stopping a charge yields a SessionResponse, the same type that SessionGetRequest returns.
     */
    protected final SessionResponse execute(StopChargingRequest request)
    {
        SessionResponse.Builder responseBuilder = new SessionResponse.Builder().request(request);
        return execute(responseBuilder, request).build();
    }

    protected final FavouritesResponse execute(ChargersByIdRequest request)
    {
        FavouritesResponse.Builder responseBuilder = new FavouritesResponse.Builder().request(request);
        return execute(responseBuilder, request).build();
    }

    protected final FeedbackResponse execute(ChargePointFeedbackRequest request)
    {
        FeedbackResponse.Builder responseBuilder = new FeedbackResponse.Builder().request(request);
        return execute(responseBuilder, request).build();
    }

    /**
     * A lookup by EVSE id yields the same ChargerResponse type as ChargePointGetRequest.
     */
    protected final ChargerResponse execute(ChargePointByEvseIdRequest request)
    {
        ChargerResponse.Builder responseBuilder = new ChargerResponse.Builder().request(request);
        return execute(responseBuilder, request).build();
    }

    protected final BookingResponse execute(BookingRequest request)
    {
        BookingResponse.Builder responseBuilder = new BookingResponse.Builder().request(request);
        return execute(responseBuilder, request).build();
    }

    protected final ReconfigureResponse execute(ReconfigureRequest request)
    {
        ReconfigureResponse.Builder responseBuilder = new ReconfigureResponse.Builder().request(request);
        return execute(responseBuilder, request).build();
    }
    protected final PrepaidRatesResponse execute(PrepaidRatesGetRequest request)
    {
        PrepaidRatesResponse.Builder responseBuilder = new PrepaidRatesResponse.Builder().request(request);
        return execute(responseBuilder, request).build();
    }

    protected final CreditCardPaymentResponse execute(CreditcardPaymentRequest request)
    {
        CreditCardPaymentResponse.Builder responseBuilder = new CreditCardPaymentResponse.Builder().request(request);
        return execute(responseBuilder, request).build();
    }

    protected final PayPalPaymentResponse execute(PayPalPaymentRequest request)
    {
        PayPalPaymentResponse.Builder responseBuilder = new PayPalPaymentResponse.Builder().request(request);
        return execute(responseBuilder, request).build();
    }

    protected final ActivationResponse execute(PrePaidActivationRequest request)
    {
        ActivationResponse.Builder responseBuilder = new ActivationResponse.Builder().request(request);
        return execute(responseBuilder, request).build();
    }

    /**
     * The builder is seeded with the request before the transport method runs, in the same way as
     * the other overloads.
     */
    protected final EKAnnouncementSubscriptionResponse execute(EKAnnouncementSubscriptionRequest request)
    {
        EKAnnouncementSubscriptionResponse.Builder responseBuilder = new EKAnnouncementSubscriptionResponse.Builder().request(request);
        return execute(responseBuilder, request).build();
    }

    /**
     * Subclasses implement the transport here. It receives the seeded response builder and the
     * request, and it must return a builder of the same type RB so the calling overload can call
     * build on it.
     */
    protected abstract <RB extends BaseResponse.Builder> RB execute(RB responseBuilder, BaseRequest request);
}
