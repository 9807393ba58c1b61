/*
 * Links a finished store purchase to a back-end account by posting the receipt to a validation
 * service and reporting the result to the registered purchase listener. setCustomerData must run
 * first, since it loads the keys the purchase code reads: endpoint URL, token, session id, origin
 * and currency. processSuccessfulPurchase goes to the MPP path, which checks those keys, builds a
 * Gson body and starts a NewRequester. The server's answer arrives later in onPostExecute on the
 * main thread, which calls OnPurchaseCompleted or OnPurchaseFailed. The boolean result does not
 * carry the linking outcome, which reaches the caller only through the listener.
 */
package com.bramedor.tvwrapper.iap;

import android.content.Context;
import android.util.Log;

import com.bramedor.tvwrapper.helpers.NewRequester;
import com.bramedor.tvwrapper.helpers.Requester;
import com.bramedor.tvwrapper.iap.model.iapRequest.PurchaseInformation;
import com.bramedor.tvwrapper.iap.model.iapResponse.InAppOrderResponseContainer;
import com.bramedor.tvwrapper.iap.model.mppIapRequest.MPPPurchaseInformation;
import com.bramedor.tvwrapper.iap.model.mppIapResponse.MPPPurchaseResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;

public class IAPCustomerImplementation implements Payment.IAPCustomer {
    private static final String TAG = IAPCustomerImplementation.class.getSimpleName();

    /**
     * Only one listener is held. It is read when a response arrives, not when the request starts,
     * so whichever listener is registered at that moment gets the outcome.
     */
    private Payment.PurchaseCompletedListener purchaseCompletedListener;
    /**
     * Prefixed to each failure message on the MPP path, so the user learns that the store charge
     * went through even when linking failed.
     */
    private static final String MPPFAILWARNING = "IMPORTANT: Your Amazon purchase succeeded but we were unable to connect it to your StreamCo account. Please contact us via streamco.example and we will fix it!\n\n";

    /**
     * Starts empty so every doesPropertyExist check answers false until customer data arrives.
     */
    private CustomerData _customerData = new CustomerData();

    @Override
    public Boolean shouldQueryAvailableProductList() {
        return false;
    }

    // Return the list of product id's that this app offers.
    @Override
    public ArrayList<String> getProductList() {
        // A new list is built on each call, so a caller changing it affects no later call.
        ArrayList<String> productIds = new ArrayList<>();
        productIds.add("835732");
        productIds.add("835733");
        productIds.add("835734");
        productIds.add("835735");
        productIds.add("835736");
        productIds.add("835737");
        productIds.add("835738");
        productIds.add("835739");
        productIds.add("855601");
        productIds.add("855602");
        productIds.add("912113");
        productIds.add("912114");
        productIds.add("912115");
        productIds.add("912116");
        productIds.add("912117");
        productIds.add("912118");
        productIds.add("912119");
        productIds.add("912120");
        return productIds;
    }

    @Override
    public void setCustomerData(Context context, String customerData) {
        // A fresh instance means keys from earlier customer data can't survive: if load fails to
        // parse, this object simply stays empty.
        _customerData = new CustomerData();
        Log.i("CustomerData::", "received customer data");
        _customerData.load(customerData);
    }

    @Override
    public boolean processSuccessfulPurchase(Payment.IAPReceipt receipt, String amazonUserId) {
        // The MPX path is kept but disabled; purchases are linked on MPP.
        Boolean mpx = false;

        if (mpx) {
            return processSuccessfulPurchaseOnMPX(receipt, amazonUserId);
        } else {
            return processSuccessfulPurchaseOnMPP(receipt, amazonUserId);
        }
    }


    private boolean processSuccessfulPurchaseOnMPP(Payment.IAPReceipt receipt, String amazonUserId) {
        // All MPP parameters must have arrived with the customer data
        if (!_customerData.doesPropertyExist("mppOrigin") ||
            !_customerData.doesPropertyExist("mppToken") ||
            !_customerData.doesPropertyExist("mppSessionId") ||
            !_customerData.doesPropertyExist("mppValidationServiceUrl")) {
            // Reported before any request is sent; returning false also tells the caller that
            // nothing went out.
            purchaseCompletedListener.OnPurchaseFailed(Payment.FailReason.UNKNOWN, receipt, MPPFAILWARNING + "Required parameters were missing!");
            return false;
        }

        // Presence was checked above, but a present key with an empty value still passes here and
        // is sent as it is.
        String origin = _customerData.getPropertyValue("mppOrigin");
        String token = _customerData.getPropertyValue("mppToken");
        String sessionId = _customerData.getPropertyValue("mppSessionId");
        String url = _customerData.getPropertyValue("mppValidationServiceUrl");

        Log.i(TAG, "processSuccessPurchaseOnMPP::Begin");

        // Strip the SKU prefix
        String skuName = receipt.getSku().replace("com.hayu.","");
        Log.i(TAG, "processSuccessPurchaseOnMPP::SKU is::" + skuName);

        // This request needs the amazon customer id as well as the receipt id so extract them
        String receiptId = receipt.getReceiptId();
        // currency becomes an empty string when the customer data has no currency key, since
        // getPropertyValue returns "" for absent keys.
        String body = generateMPPJson(receiptId, amazonUserId, _customerData.getPropertyValue("currency"));

        Log.i(TAG, "processSuccessPurchaseOnMPP::Json Body is::" + body);

        // buildMPPUrl reads the same mppValidationServiceUrl value that url holds, so this rejects
        // a key that is present but empty; the request below uses url, which is identical.
        String fullUrl = buildMPPUrl();
        if (fullUrl.isEmpty()) {
            purchaseCompletedListener.OnPurchaseFailed(Payment.FailReason.UNKNOWN, receipt, MPPFAILWARNING + "Exception during MPP purchase link: URL is empty");
            return false;
        } else {
            Log.i(TAG, "processSuccessPurchaseOnMPP::URL::" + fullUrl);
            Log.i(TAG, "processSuccessPurchaseOnMPP::BODY::" + body);
        }

        // Headers for the MPP request
        HashMap<String, String> headers = new HashMap<>();
        // NewRequester adds each entry as a header; token, origin and session id come from
        // customer data, while the version and content type are fixed.
        headers.put("X-tokenId", token);
        headers.put("Origin", origin);
        headers.put("x-version", "10.0.0");
        headers.put("content-type", "application/json");
        headers.put("x-sessionId", sessionId);

        Log.i(TAG, "Origin: " + origin);
        // Token and session id are logged only as present or missing, and the header dump below
        // lists names only, which keeps their values out of the log.
        Log.i(TAG, "x-tokenId: " + (token.isEmpty() ? "missing" : "present"));
        Log.i(TAG, "x-sessionId: " + (sessionId.isEmpty() ? "missing" : "present"));
        Log.i(TAG, "AmazonCustomerId: " + amazonUserId);
        Log.i(TAG, "ReceiptId: " + receiptId);
        String headersString = headers.keySet().toString();
        Log.i(TAG, "Headers: " + headersString);

        try {
            // The anonymous subclass captures receipt. Its onPostExecute runs on the main thread
            // after the background call returns, so the outcome is reported after this method has
            // already returned true.
            NewRequester requester = new NewRequester() {
                @Override
                public void onPostExecute(String response) {
                    try {
                        Log.i(TAG, "tp RESULT::" + response);

                        GsonBuilder b = new GsonBuilder();
                        Gson gson = b.create();
                        // A failed request yields an empty string, which Gson parses to null and
                        // which goes to the null branch below; text that isn't a JSON object
                        // throws and ends in the catch.
                        MPPPurchaseResponse tpResponse = gson.fromJson(response, MPPPurchaseResponse.class);
                        // An errorMessage in the response takes precedence and is passed to the
                        // listener after the warning prefix.
                        if (tpResponse != null && tpResponse.errorMessage != null) {
                            Log.i(TAG, "error " + tpResponse.errorMessage + " has been recieved");
                            purchaseCompletedListener.OnPurchaseFailed(Payment.FailReason.UNKNOWN, receipt, MPPFAILWARNING + "MPP purchase link failed: " + tpResponse.errorMessage);
                            return;
                        }

                        // Any non-null response without errorMessage counts as success. It must
                        // carry providerProfileDetails, or the log line throws and the catch
                        // reports a failure instead.
                        if(tpResponse != null) {
                            Log.i(TAG, "Purchase completed for " + tpResponse.providerProfileDetails.emailAddress);
                            purchaseCompletedListener.OnPurchaseCompleted(receipt);
                        } else {
                            Log.i(TAG, "response is null");
                            purchaseCompletedListener.OnPurchaseFailed(Payment.FailReason.UNKNOWN, receipt, MPPFAILWARNING + "MPP purchase link or response parsing failed; response is " + (response == null ? "null" : response));
                        }
                    } catch (Exception e) {
                        Log.i(TAG, "catching exception inside purchase check, message: " + e.getMessage());
                        purchaseCompletedListener.OnPurchaseFailed(Payment.FailReason.UNKNOWN, receipt, MPPFAILWARNING + "Caught an exception parsing MPP response " + e.getMessage() + (response == null ? "null" : response));
                    }
                }
            };

            // Arguments follow NewRequester's order: URL, body, header map. An AsyncTask runs only
            // once, hence a new requester for each purchase.
            requester.execute(url, body, headers);
        } catch (Exception e) {
            // Reached only if creating or starting the task throws; network errors arrive later as
            // an empty response.
            Log.i(TAG, "catching exception outside purchase check, message: " + e.getMessage());
            purchaseCompletedListener.OnPurchaseFailed(Payment.FailReason.UNKNOWN, receipt, MPPFAILWARNING + "Exception during MPP purchase link: " + e.getMessage());
        }
        // Also returned after a start failure, since the listener has already been told.
        return true;
    }


    /**
     * Unlike the MPP path, a missing or empty mpxToken returns false without notifying the
     * listener.
     */
    private boolean processSuccessfulPurchaseOnMPX(Payment.IAPReceipt receipt, String amazonUserId) {
        Log.i(TAG, "processSuccessfulPurchaseOnMPX");
        if (!_customerData.doesPropertyExist("mpxToken")) {
            return false;
        }

        String token = _customerData.getPropertyValue("mpxToken");
        if (token.equals("")) {
            return false;
        }

        // Strip the SKU prefix
        String skuName = receipt.getSku().replace("com.hayu.","");

        // productId is the SKU with its prefix removed, and the receipt id fills both guid and
        // name; paymentConfigurationId and currency become "" when absent.
        String json = generateMPXJson(
                skuName,
                amazonUserId,
                receipt.getReceiptId(),
                _customerData.getPropertyValue("country"),
                _customerData.getPropertyValue("paymentConfigurationId"),
                _customerData.getPropertyValue("currency")
        );

        // validationServiceUrl must already hold a query string, because buildMPXUrl appends
        // parameters that start with '&'.
        String url = buildMPXUrl(token, _customerData.getPropertyValue("mpxAccountId"));
        Log.i(TAG, "tp URL::" + url);
        Log.i(TAG, "tp BODY::" + json);

        try {
            Requester requester = new Requester() {
                @Override
                public void onPostExecute(String result) {
                    try {
                        Log.i(TAG, "tp RESULT::" + result);
                        GsonBuilder b = new GsonBuilder();
                        Gson gson = b.create();
                        // Checked in this order: isException, then status "error", then
                        // "completed"; any other status is also a failure. Status comparisons
                        // ignore case.
                        InAppOrderResponseContainer inApporderResponse = gson.fromJson(result, InAppOrderResponseContainer.class);

                        if(inApporderResponse != null) {
                            if (inApporderResponse.isException) {
                                Log.i(TAG, "isException:true");

                                // Send failed event here
                                if(inApporderResponse.description.toLowerCase().contains("this amazon transaction already exists for this user")) {
                                    // Only this description text, matched case-insensitively, maps
                                    // to PREVIOUSLY_REGISTERED; every other exception is reported
                                    // as UNKNOWN.
                                    Log.i(TAG, "This transaction already exists so failing");
                                    purchaseCompletedListener.OnPurchaseFailed(Payment.FailReason.PREVIOUSLY_REGISTERED, receipt);
                                } else {
                                    if(purchaseCompletedListener != null) {
                                        purchaseCompletedListener.OnPurchaseFailed(Payment.FailReason.UNKNOWN, receipt);
                                    } else {
                                        Log.i(TAG, "purchaseCompletedListener = null");
                                    }
                                }
                            } else if (inApporderResponse.inAppOrderResponse.status.toLowerCase().equals("error")) {
                                Log.i(TAG, "inApporderResponse.status == error");

                                // Send failed event here
                                if(purchaseCompletedListener != null) {
                                    purchaseCompletedListener.OnPurchaseFailed(Payment.FailReason.UNKNOWN, receipt);
                                } else {
                                    Log.i(TAG, "purchaseCompletedListener = null");
                                }
                            } else if (inApporderResponse.inAppOrderResponse.status.toLowerCase().equals("completed")) {
                                Log.i(TAG, "inApporderResponse.status == completed");

                                // Send completed event here
                                purchaseCompletedListener.OnPurchaseCompleted(receipt);
                            } else {
                                // Send failed event here
                                if(purchaseCompletedListener != null) {
                                    purchaseCompletedListener.OnPurchaseFailed(Payment.FailReason.UNKNOWN, receipt);
                                } else {
                                    Log.i(TAG, "purchaseCompletedListener = null");
                                }
                            }
                        } else {
                            Log.i(TAG, "response is null");
                            // Send failed event here
                            purchaseCompletedListener.OnPurchaseFailed(Payment.FailReason.UNKNOWN, receipt);
                        }
                    } catch (Exception e) {
                        // Exceptions here, for example from a null description or status, are only
                        // logged, and the listener gets no outcome.
                        Log.i(TAG, "catching exception inside purchase check, message: " + e.getMessage());
                    }
                }
            };

            // Make the server side check
            requester.execute(url, json);
        } catch (Exception e) {
            Log.i(TAG, "catching exception outside purchase check, message: " + e.getMessage());
            purchaseCompletedListener.OnPurchaseFailed(Payment.FailReason.UNKNOWN, receipt);
        }
        return true;
    }


    @Override
    public void addPurchaseCompletedListener(Payment.PurchaseCompletedListener purchaseCompletedListener) {
        Log.i(TAG, "addPurchaseCompletedListener");
        this.purchaseCompletedListener = purchaseCompletedListener;
    }

    @Override
    public void removePurchaseCompletedListener(Payment.PurchaseCompletedListener purchaseCompletedListener) {
        Log.i(TAG, "removePurchaseCompletedListener");
        // Clears the field whatever listener is passed, since only one is held.
        this.purchaseCompletedListener = null;
    }

    @Override
    public String parsePurchaseIdToAmazonSku(String purchaseId) {
        // Purchase ids are used as SKUs unchanged.
        return purchaseId;
    }

    private String buildMPPUrl() {
        return _customerData.getPropertyValue("mppValidationServiceUrl");
    }

    private String buildMPXUrl(String token, String accountId) {
        // Example: a base of "base?a=1", token t and account 9 give
        // "base?a=1&token=t&account=9&form=json"; the values are appended without URL encoding.
        return _customerData.getPropertyValue("validationServiceUrl") +
                "&token=" + token +
                "&account=" + accountId +
                "&form=json";
    }

    private String generateMPPJson(String amazonReceiptId, String amazonUserId, String currency) {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        MPPPurchaseInformation pi = new MPPPurchaseInformation();

        // Set up the values that we've got
        pi.amazonReceiptId = amazonReceiptId;
        pi.amazonUserId = amazonUserId;
        // Relies on MPPPurchaseInformation creating priceInfo itself; only these three fields are
        // set here.
        pi.priceInfo.currency = currency;
        return gson.toJson(pi);
    }


    private String generateMPXJson(String productId, String userId, String guid, String country, String paymentConfigurationId, String currency) {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        PurchaseInformation pi = new PurchaseInformation();

        // Set up the values that we've got
        pi.inAppOrder.type = "AmazonInApp";
        pi.inAppOrder.userId = userId;
        pi.inAppOrder.purchaseItemInfo.currency = currency;
        pi.inAppOrder.purchaseItemInfo.productId = productId;
        // Each order is for exactly one item.
        pi.inAppOrder.purchaseItemInfo.quantity = 1;
        pi.inAppOrder.paymentInstrumentInfo.guid = guid;
        pi.inAppOrder.paymentInstrumentInfo.name = guid;
        pi.inAppOrder.paymentInstrumentInfo.paymentConfigurationId = paymentConfigurationId;

        // Build up the raw data field from the user id and the receipt id
        pi.inAppOrder.paymentInstrumentInfo.receiptInfo.rawData =
                pi.inAppOrder.paymentInstrumentInfo.receiptInfo.buildRawData(userId, guid);

        // rawData, built above from the user id and receipt id by buildRawData, is serialized
        // along with the rest of the order.
        return gson.toJson(pi);
    }

}
