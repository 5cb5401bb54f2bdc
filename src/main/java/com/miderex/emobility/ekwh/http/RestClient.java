/*
 * Turns a BaseRequest into one HttpURLConnection exchange and records the outcome in the caller's
 * response builder. create reads an optional override URI for PAY_ONE requests from the default
 * shared preferences, and addAcceptLanguage sets a header for later calls. execute picks the URI,
 * then sets timeouts, method and headers, and writes a form, raw or multipart body. It then copies
 * status, headers and a parsed entity into the builder: JSON first, else XML for PAY_ONE, else raw
 * text. Network exceptions become a CommunicationFault through fault, and the connection is
 * disconnected on every path.
 */
package com.miderex.emobility.ekwh.http;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.util.IOUtils;

import ekwh.model.request.BaseRequest;
import ekwh.model.request.BaseRequestBuilder;
import ekwh.model.request.Executor;
import ekwh.model.request.RequestType;
import ekwh.model.response.BaseResponse;
import ekwh.model.response.CommunicationFault;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONException;

/**
 * The app's transport: sends a {@link BaseRequest} over {@link HttpURLConnection} and fills the
 * response builder. It never throws; a failed connection becomes the response's communication fault.
 */
public class RestClient extends Executor {

	/**
	 * Used for both the connect and the read timeout, so a slow server may hold one call for about
	 * 30 s to connect and again up to 30 s on each read.
	 */
	private static final int TIMEOUT_MILLIS = 30000;
	private static final String ACCEPT_LANGUAGE = "Accept-Language";
	private static final String UTF_8 = "UTF-8";

	/**
	 * Replaces the URI of every PAY_ONE request when set (developer setting pk_payone_uri).
	 */
	private final String payOneUri;
	/**
	 * Null adds no Accept-Language. When set, it is written after the request's own headers, so it
	 * replaces an Accept-Language the request carries.
	 */
	private String acceptLanguage;

	private RestClient(String payOneUri) {
		this.payOneUri = payOneUri;
	}

	/**
	 * @param ctx may be null; then no setting is read.
	 */
	public static RestClient create(Context ctx) {
		String payOneUri = null;
		if (ctx != null) {
			// An empty stored value counts as unset, so clearing the setting restores each
			// request's own URI.
			String value = PreferenceManager.getDefaultSharedPreferences(ctx).getString(ctx.getString(R.string.pk_payone_uri), null);
			if (value != null && value.length() > 0) {
				payOneUri = value;
			}
		}
		return new RestClient(payOneUri);
	}

	public void addAcceptLanguage(String language) {
		this.acceptLanguage = language;
	}

	@Override
	protected <RB extends BaseResponse.Builder> RB execute(RB responseBuilder, BaseRequest request) {
		HttpURLConnection connection = null;
		try {
			URI uri = request.getUri();
			// The override replaces the whole URI, path and query included, and only for PAY_ONE
			// requests; every other request keeps request.getUri().
			if (request.getRequestType() == RequestType.PAY_ONE && payOneUri != null) {
				uri = URI.create(payOneUri);
			}
			// openConnection does not connect yet. Everything set below must come before
			// getOutputStream or getResponseCode, which start the exchange.
			connection = (HttpURLConnection) uri.toURL().openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// MP is a multipart POST.
			connection.setRequestMethod(request.getMethod() == BaseRequest.Method.MP ? "POST" : request.getMethod().name());
			for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			if (acceptLanguage != null) {
				connection.setRequestProperty(ACCEPT_LANGUAGE, acceptLanguage);
			}

			switch (request.getMethod()) {
			case POST:
			case PUT:
				// Builders that never call prepare() leave the body null; their form data is sent.
				String body = request.getBody();
				if (body == null) {
					StringBuilder form = new StringBuilder();
					BaseRequestBuilder.urlEncodeParams(form, request.getFormData());
					body = form.toString();
				}
				// A Content-Type from the request's headers is kept. Only when none was set is
				// URL-encoded UTF-8 assumed.
				if (connection.getRequestProperty(BaseRequestBuilder.CONTENT_TYPE) == null) {
					connection.setRequestProperty(BaseRequestBuilder.CONTENT_TYPE, BaseRequestBuilder.APPLICATION_X_WWW_FORM_URLENCODED_CHARSET_UTF_8);
				}
				// UTF-8 encoding matches the charset named in the default Content-Type.
				byte[] bytes = body.getBytes(UTF_8);
				// Not streamed: a streamed POST loses the body of a 401 answer (wrong password).
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
				break;
			case MP:
				// The MP payload must be an HttpEntity. Any other type fails the cast with a
				// runtime exception, which the catch below turns into HTTP_ERROR.
				HttpEntity entity = (HttpEntity) request.getPayload();
				Header contentType = entity.getContentType();
				if (contentType != null) {
					connection.setRequestProperty(BaseRequestBuilder.CONTENT_TYPE, contentType.getValue());
				}
				connection.setDoOutput(true);
				// A known length lets the body stream with a Content-Length header. A negative
				// length (unknown) switches to chunked transfer, where chunk size 0 picks the
				// default size.
				if (entity.getContentLength() >= 0) {
					connection.setFixedLengthStreamingMode(entity.getContentLength());
				} else {
					connection.setChunkedStreamingMode(0);
				}
				OutputStream mpOut = connection.getOutputStream();
				try {
					entity.writeTo(mpOut);
				} finally {
					mpOut.close();
				}
				break;
			// Any other method sends no body, only the URI and headers.
			default:
				break;
			}

			// A 4xx/5xx answer is a response like any other: its status and body are kept.
			int statusCode = connection.getResponseCode();
			responseBuilder.statusCode(statusCode);
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				// The null key is the status line.
				if (header.getKey() != null) {
					// getHeaderField returns the last value of a repeated header, so only one
					// value per name reaches the builder.
					responseBuilder.header(header.getKey(), connection.getHeaderField(header.getKey()));
				}
			}
			// Read by its exact name, whatever casing the server used.
			if (connection.getContentType() != null) {
				responseBuilder.header(BaseRequestBuilder.CONTENT_TYPE, connection.getContentType());
			}

			// Any code from 400 up reads getErrorStream, since getInputStream throws for error
			// codes. A null stream, as with an answer without a body, is read as empty content.
			InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			String content = in == null ? "" : new String(IOUtils.getBytesFromInputStream(in), UTF_8);
			if (content.length() == 0) {
				responseBuilder.entity(JSONEntity.parse(content));
			} else {
				try {
					responseBuilder.entity(JSONEntity.parseEntityContent(content));
				} catch (JSONException e) {
					// PayOne answers a PayPal request with a page.
					XmlEntity xmlEntity = request.getRequestType() == RequestType.PAY_ONE ? XmlEntity.parse(content) : null;
					if (xmlEntity != null) {
						responseBuilder.entity(xmlEntity);
					} else {
						// Content that is neither JSON nor, for PAY_ONE, a well-formed document is
						// kept as raw text instead of being dropped.
						responseBuilder.unparseableEntity(content);
					}
				}
			}
		} catch (SocketTimeoutException e) {
			// The specific socket and SSL exceptions are subclasses of IOException and must be
			// caught before the general clause; otherwise every failure would become HTTP_ERROR.
			fault(responseBuilder, CommunicationFault.TIMED_OUT, e);
		} catch (SSLException e) {
			fault(responseBuilder, CommunicationFault.SSL_ERROR, e);
		} catch (UnknownHostException | ConnectException | NoRouteToHostException e) {
			fault(responseBuilder, CommunicationFault.NETWORK_NOT_AVAILABLE, e);
		} catch (IOException | RuntimeException e) {
			// RuntimeException is caught too, so a malformed override URI or a wrong payload type
			// also ends as a fault instead of escaping execute.
			fault(responseBuilder, CommunicationFault.HTTP_ERROR, e);
		} finally {
			if (connection != null) {
				// The body has already been read into memory here, so disconnecting leaves nothing
				// in the builder that depends on the connection.
				connection.disconnect();
			}
		}
		return responseBuilder;
	}

	private static void fault(BaseResponse.Builder responseBuilder, CommunicationFault fault, Exception e) {
		// Logs under the tag ekwh with the fault name and stack trace. Status or headers set
		// before the failure stay in the builder.
		Log.e("ekwh", fault.name(), e);
		responseBuilder.communicationFault(fault);
	}
}
