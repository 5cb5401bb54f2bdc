package com.miderex.emobility.ekwh.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import ekwh.model.request.BaseRequestBuilder;
import ekwh.model.request.LoginRequest;
import ekwh.model.request.SessionGetRequest;
import ekwh.model.response.ErrorResponse;
import ekwh.model.response.LoginResponse;
import ekwh.model.response.SessionResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * RestClient's rules against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    private final String originalBaseUri = BaseRequestBuilder.baseUri;
    private HttpServer server;
    private String receivedBody;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
                receivedBody = scanner.hasNext() ? scanner.next() : "";
                boolean login = exchange.getRequestURI().getPath().endsWith("/contract/authentication");
                byte[] answer = (login ? "{\"success\":true}" : "{\"success\":false,\"message\":\"No such session\"}").getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(login ? 200 : 404, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
        BaseRequestBuilder.baseUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    @After
    public void stopServer() {
        server.stop(0);
        BaseRequestBuilder.baseUri = originalBaseUri;
    }

    @Test
    public void postWithoutBodySendsFormData() {
        LoginResponse response = new LoginRequest.Builder().contractId("C 1").password("p&w").build()
                .execute(RestClient.create(null));

        assertEquals("contractId=C+1&password=p%26w", receivedBody);
        assertEquals(200, response.getStatusCode());
    }

    @Test
    public void errorStatusKeepsStatusAndParsedBody() {
        SessionResponse response = new SessionGetRequest.Builder().sessionId("S1").build()
                .execute(RestClient.create(null));

        assertEquals(404, response.getStatusCode());
        assertFalse(response.isSuccess());
        assertEquals("No such session", response.getErrorResponse().getMessage());
    }

    @Test
    public void refusedConnectionIsCommunicationFault() throws IOException {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        BaseRequestBuilder.baseUri = "http://127.0.0.1:" + closed.getLocalPort() + "/api";

        SessionResponse response = new SessionGetRequest.Builder().sessionId("S1").build()
                .execute(RestClient.create(null));

        ErrorResponse error = response.getErrorResponse();
        assertEquals(0, response.getStatusCode());
        assertEquals("NETWORK_NOT_AVAILABLE", error.getFault());
        assertEquals("CommunicationFault", error.getFaultType());
    }
}
