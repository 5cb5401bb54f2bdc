/*
 * Holds the app-wide constant values: a log tag, preference and intent keys, notification ids and
 * styling, push payload keys and fields, and two prebuilt model objects. Both model objects are
 * built the same way, by passing a field map through JSONEntity.parseSimpleMapEntity into the
 * model's constructor. The interface creates each of them once, and every user of the interface
 * shares that single instance.
 */
package com.miderex.emobility.ekwh;

import android.graphics.Color;

import com.miderex.emobility.ekwh.http.JSONEntity;

import ekwh.model.Co2Savings;
import ekwh.model.Credentials;

public interface Constants {
	
	/**
	 * Log tag used by Eula and LegalAgreement when a localized asset is missing.
	 */
	String TAG = "ekwh";

	// Meta data keys
	String DEBUG_META_KEY = "com.miderex.emobility.ekwh.isDebug";

	// Shared preferences
	String SP_EKWH = "SP_EKWH";
	/**
	 * Each key's value is the same as its name, so two keys clash only if their names do.
	 */
	String EKWH_CREDENTIALS = "EKWH_CREDENTIALS";
	String EKWH_PUSH_NOTIFICATION_SERVICE = "EKWH_PUSH_NOTIFICATION_SERVICE";
	String EKWH_APPLICATION_VERSION = "EKWH_APPLICATION_VERSION";
	String EKWH_AGB_ACCEPTED = "EKWH_AGB_ACCEPTED";
	String EKWH_PAYMENT_TYPE = "EKWH_PAYMENT_TYPE";
	String EKWH_PAY_ONE_REDIRECT = "EKWH_PAY_ONE_REDIRECT";
	String EKWH_PAY_ONE_REDIRECT_CONTENT_TYPE = "EKWH_PAY_ONE_REDIRECT_CONTENT_TYPE";
	String EKWH_CHARGER = "EKWH_CHARGER";
	String EKWH_SESSION = "EKWH_SESSION";
	String EKWH_PUSH_REGISTRATION_ID = "EKWH_PUSH_REGISTRATION_ID";
	String EKWH_CO2_SAVINGS = "EKWH_CO2_SAVINGS";
	String EKWH_PAYMENT_CONFIG = "EKWH_PAYMENT_CONFIG";

	// Notification
	int EKWH_LOCATION_PROVIDER_NOTIFICATION_ID = "EKWH_LOCATION_PROVIDER_NOTIFICATION_ID".hashCode();
	/**
	 * The id comes from String.hashCode, whose result the Java specification defines, so the id
	 * stays the same across runs and devices.
	 */
	int EKWH_RESERVATION_EXPIRED_NOTIFICATION_ID = "EKWH_RESERVATION_EXPIRED_NOTIFICATION_ID".hashCode();
	int EKWH_PUSH_NOTIFICATION_ID = "EKWH_PUSH_NOTIFICATION_ID".hashCode();

	// GCM Parameter
	String SENDER_ID = "YOUR_GCM_SENDER_ID";

	// error report
	String ERROR_REPORT_EMAIL = "crash-reports@mail.example";

	// preferences
	String FILTER_CRITERIA_DEFAULT_AT_START = "FILTER_CRITERIA_DEFAULT_AT_START";
	String FILTER_CRITERIA = "FILTER_CRITERIA";
	String EKWH_CHARGE_POINT_NAME = "EKWH_CHARGE_POINT_NAME";
	String EMPTY_STRING = "";
    String EKWH_CHARGER_ADDRESS = "EKWH_CHARGER_ADDRESS";
    String EKWH_CHARGER_DETAIL = "EKWH_CHARGER_DETAIL";
    String EKWH_LOAD_MANAGED_SETTINGS = "EKWH_LOAD_MANAGED_SETTINGS";
    String EKWH_USE_PRE_AUTHENTICATION = "EKWH_USE_PRE_AUTHENTICATION";
    /**
     * Splitting on commas gives eight fields: false, empty, false, false, empty, FREE_ACCESS,
     * false, false. EMPTY_STRING adds no characters, which is why the fifth field is empty.
     */
    String FILTER_CRITERIA_DEFAULT_AT_START_VALUE = "false,,false,false," + EMPTY_STRING + ",FREE_ACCESS,false,false";
    String EKWH_SHOW_MILEAGE_DIALOG = "EKWH_SHOW_MILEAGE_DIALOG";
    String EKWH_MILEAGE = "EKWH_MILEAGE";
    String EKWH_CURRENT_SESSION = "EKWH_CURRENT_SESSION";

	int SMS_GATEWAY = 86669;
    String EKWH_CONTRACT_ID = "EKWH_CONTRACT_ID";
	String EKWH_FEEDBACK_INFO = "EKWH_FEEDBACK_INFO";

    String EKWH_USE_SAVED_CREDENTIALS = "EKWH_USE_SAVED_CREDENTIALS";

	String EKWH_ACTIVATION_RESPONSE = "EKWH_ACTIVATION_RESPONSE";

	String SMS_SENT = "SMS_SENT";
	String SMS_DELIVERED = "SMS_DELIVERED";

	/**
	 * Has an empty contract id and password, "-" as the encoded logo, and -1 for both charging
	 * current and booking duration.
	 */
	Credentials EMPTY_CREDENTIALS = new Credentials(JSONEntity.parseSimpleMapEntity(
            new Credentials.Builder()
                    .setContractId(EMPTY_STRING)
                    .setPassword(EMPTY_STRING)
                    .setEncodedLogo("-")
					.setChargingCurrent(-1)
					.setBookingDuration(-1)
                    .build()));

    String EKWH_PREPAIDRATES = "EKWH_PREPAIDRATES";
    String EKWH_COUPON_FORMATTED_TIME = "EKWH_COUPON_FORMATTED_TIME";
    /**
     * Same text as the encoded logo in EMPTY_CREDENTIALS.
     */
    String VALUE_NOT_AVAILABLE = "-";
    String EKWH_SESSION_ID = "EKWH_SESSION_ID";
    String EKWH_SESSION_STOPPED = "EKWH_SESSION_STOPPED";
    String EKWH_SESSION_TERMINATED = "EKWH_SESSION_TERMINATED";

	/**
	 * Key names read from a push message; the PUSH_* values below are what the type key can hold.
	 */
	String PUSH_NOTIFICATION_TYPE = "pushNotificationType";
	String PUSH_SESSION_ID = "sessionId";

	String PUSH_CHARGE_SESSION_ENDED = "CHARGE_SESSION_ENDED";
	String PUSH_CHARGE_SESSION_STARTED = "CHARGE_SESSION_STARTED";
	String PUSH_CHARGE_SESSION_START_FAILED = "CHARGE_SESSION_START_FAILED";
    String PUSH_ANNOUNCEMENT = "ANNOUNCEMENT";

	// visual parameters
	int NOTIFICATION_LED_COLOR = Color.argb(255, 0, 0x66, 0xAA);
	/**
	 * Android reads this as alternating off and on times in milliseconds: start at once, vibrate
	 * 100, pause 1000, vibrate 100, pause 1000.
	 */
	long[] NOTIFICATION_VIBRATION_PATTERN = { 0, 100, 1000, 100, 1000 };

    /**
     * Built with Co2Savings.getEntityMap and parseSimpleMapEntity, the same way as
     * EMPTY_CREDENTIALS.
     */
    Co2Savings DEFAULT_CO2_SAVINGS = new Co2Savings(JSONEntity.parseSimpleMapEntity(
                Co2Savings.getEntityMap("PETROL", "7", "17", "2.3", "0.2")));

    String EKWH_VEHICLE_SETTINGS = "EKWH_VEHICLE_SETTINGS";

}
