/*
 * Tests Payment's Amazon IAP path by feeding its IAPImplementation the user-data and
 * purchase-history responses built here. It then checks the account-link POST sent to a
 * MockWebServer. Listener results are recorded as strings: "success", a fail-reason name, or a
 * reason followed by a message. setUp delivers the user data before each test. Link details come
 * from the JSON given to setCustomerData, and a purchase waits for the history so it can link the
 * outstanding receipt.
 */
package com.bramedor.tvwrapper.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.bramedor.tvwrapper.Await;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Receipts here are made by the tests with the SDK's own builders; the SDK itself answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Failure messages for a purchase that went through in the store but whose link failed start
     * with this text.
     */
    private static final String WARNING = "IMPORTANT: Your Amazon purchase succeeded";

    @Rule public final MockWebServer server = new MockWebServer();
    private final List<String> results = new ArrayList<>();
    private Payment payment;
    private IAPImplementation amazon;

    @Before
    public void setUp() {
        payment = new Payment(RuntimeEnvironment.getApplication(), new Payment.PaymentResultListener() {
            @Override public void onSuccess() {
                results.add("success");
            }

            @Override public void onFail(Payment.FailReason reason) {
                results.add(reason.name());
            }

            @Override public void onFail(Payment.FailReason reason, String message) {
                results.add(reason + " " + message);
            }
        });
        // The implementation field is cast directly so the tests can push SDK responses into it.
        amazon = (IAPImplementation) payment.implementation;
        UserData user = new UserDataBuilder().setUserId("amzn-user").setMarketplace("GB").build();
        // Delivering user data first gives later link requests the user ID "amzn-user" and the
        // marketplace.
        amazon.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(user).build());
    }

    private void linkTo(String url) {
        // Origin, token and session ID become the Origin, X-tokenId and x-sessionId headers. The
        // currency goes into priceInfo in the body, and the validation URL is where the link is
        // posted.
        payment.setCustomerData(RuntimeEnvironment.getApplication(), "{\"mppOrigin\":\"https://tv.example\","
                + "\"mppToken\":\"tok\",\"mppSessionId\":\"sess\",\"currency\":\"GBP\","
                + "\"mppValidationServiceUrl\":\"" + url + "\"}");
    }

    private void purchaseHistoryArrives() {
        // One SUBSCRIPTION receipt with hasMore false, so the whole history arrives in a single
        // response.
        amazon.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
                .setUserData(new UserDataBuilder().setUserId("amzn-user").setMarketplace("GB").build())
                .setReceipts(Collections.singletonList(new ReceiptBuilder().setReceiptId("receipt-1")
                        .setSku("com.hayu.835732").setProductType(ProductType.SUBSCRIPTION)
                        .setPurchaseDate(new Date()).build()))
                .setHasMore(false).build());
    }

    /** The user buys with an outstanding receipt, whose link the local server answers so. */
    private void purchaseLinkAnswers(String linkResponse) throws Exception {
        linkTo(server.url("/link").toString());
        server.enqueue(new MockResponse().setBody(linkResponse));
        purchaseHistoryArrives();
        payment.purchase("835732");
        // The link call runs off the test thread, so this waits until the listener has reported
        // something.
        Await.until(() -> !results.isEmpty());
    }

    @Test
    public void aReceiptIsLinkedToTheAccount() throws Exception {
        purchaseLinkAnswers("{\"providerProfileDetails\":{\"emailAddress\":\"a@example.com\"}}");
        assertEquals(List.of("success"), results);
        RecordedRequest request = server.takeRequest();
        assertEquals("POST /link HTTP/1.1", request.getRequestLine());
        assertEquals("tok", request.getHeader("X-tokenId"));
        assertEquals("https://tv.example", request.getHeader("Origin"));
        assertEquals("sess", request.getHeader("x-sessionId"));
        // The body names the receipt and the user from the history and the user-data responses.
        JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        assertEquals("receipt-1", body.get("amazonReceiptId").getAsString());
        assertEquals("amzn-user", body.get("amazonUserId").getAsString());
        assertEquals("GBP", body.getAsJsonObject("priceInfo").get("currency").getAsString());
    }

    @Test
    public void aRefusedOrImpossibleLinkFailsThePurchase() throws Exception {
        // A link response carrying errorMessage fails with UNKNOWN. Its message starts with the
        // warning and ends with that error text.
        purchaseLinkAnswers("{\"errorMessage\":\"no such account\"}");
        assertTrue(results.get(0), results.get(0).startsWith("UNKNOWN " + WARNING));
        assertTrue(results.get(0).endsWith("MPP purchase link failed: no such account"));

        results.clear();
        // With only a token the purchase fails at once, so the result is already there without
        // waiting. The request count stays at 1, from the first purchase.
        payment.setCustomerData(RuntimeEnvironment.getApplication(), "{\"mppToken\":\"tok\"}");
        payment.purchase("835732");
        assertEquals(1, results.size());
        assertTrue(results.get(0).endsWith("Required parameters were missing!"));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void processTransactionsReplaysReceiptsWhenTheHistoryIsThere() throws Exception {
        linkTo(server.url("/link").toString());
        server.enqueue(new MockResponse().setBody("{\"providerProfileDetails\":{}}"));
        server.enqueue(new MockResponse().setBody("{\"providerProfileDetails\":{}}"));
        purchaseHistoryArrives();
        // Gives any background link a chance to happen, so the zero count shows that history alone
        // posts nothing.
        Thread.sleep(200);
        assertEquals(0, server.getRequestCount());
        // processTransactions replays the receipt that is already in the history as a single link
        // request.
        payment.processTransactions(RuntimeEnvironment.getApplication());
        Await.until(() -> server.getRequestCount() == 1);

        // A fresh Payment from setUp, this time asked to process before any history exists. The
        // link is sent once the history arrives, and neither replay reports to the listener.
        setUp();
        linkTo(server.url("/link").toString());
        payment.processTransactions(RuntimeEnvironment.getApplication());
        purchaseHistoryArrives();
        Await.until(() -> server.getRequestCount() == 2);
        assertTrue(results.isEmpty());
    }
}
