/*
 * String constants for building payment authorization requests: card type codes, clearing types
 * for card and wallet payments, wallet type, currency, response types, return targets for back,
 * success and error, and live or test mode.
 */
package ekwh.model.payone;

public interface PayOneRequestConstants {
    String CARD_TYPE_VISA = "V";
    String CARD_TYPE_MASTER_CARD = "M";

    String REQUEST = "authorization";
    String CLEARING_TYPE_CREDIT_CARD = "cc";
    String CLEARING_TYPE_PAY_PAL = "wlt";
    String WALLET_TYPE = "PPE";
    String CURRENCY = "EUR";
    String RESPONSE_TYPE_JSON = "JSON";
    String RESPONSE_TYPE_REDIRECT = "REDIRECT";
    String BACK_URL = "http://www.charging-service.example/back";
    String SUCCESS_URL = "http://www.charging-service.example/success";
    String ERROR_URL = "http://www.charging-service.example/error";
    String MODE_LIVE = "live";
    String MODE_TEST = "test";
}
