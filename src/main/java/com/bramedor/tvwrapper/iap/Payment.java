/*
 * Public entry point that creates one IAPCustomerImplementation and one IAPImplementation and
 * forwards each call to the implementation. It also declares the interfaces that link them:
 * IAPService for the store side, IAPCustomer for entitlement handling, PurchaseCompletedListener
 * for the customer's verdicts and PaymentResultListener for the caller. update has to complete
 * before purchase or processTransactions handles receipts, because each receipt is passed with the
 * user id that update loads.
 */
package com.bramedor.tvwrapper.iap;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;

public class Payment {
    private static final String TAG = "Payment";
    PaymentResultListener resultListener;
    IAPCustomer customer;
    IAPService implementation;

    String validationServiceUrl;

    public Payment(Context context, PaymentResultListener resultListener) {
        this.resultListener = resultListener;
        // The customer is created first because the implementation's constructor registers its
        // completion listener with it.
        this.customer = new IAPCustomerImplementation();
        this.implementation = new IAPImplementation(context, resultListener, this.customer);
    }

    /**
     * Both requests are asynchronous; their results arrive in the IAPImplementation callbacks, not
     * on return.
     */
    public void update() {
        implementation.updateUser();
        implementation.updatePurchases();
    }

    void setValidationServiceUrl(String url)
    {
        this.validationServiceUrl = url;
    }

    public void setCustomerData(Context context, String customerId)
    {
        customer.setCustomerData(context, customerId);
    }

    public void purchase(String purchaseId) {
        implementation.purchase(purchaseId);
    }

    public void refreshProductData() {
        implementation.refreshProductData();
    }

    /**
     * Turns on processing of restored receipts, which happens now if history has loaded and
     * otherwise when it arrives.
     */
    public void processTransactions(Context context) {
        implementation.beginPurchaseProcessing(context);
    }

    public interface IAPReceipt {
        String getReceiptId();

        String getSku();

        Date getPurchaseDate();

        boolean isCanceled();
    }

    public enum FailReason {
        UNKNOWN,
        CANCELLED,
        USER_PROBLEM,
        INVALID_SKU,
        ALREADY_PURCHASED,
        PREVIOUSLY_REGISTERED,
        PAYMENT_NOT_IMPLEMENTED
    }

    public interface IAPCustomer {
        /**
         * IAPImplementation ignores the boolean result; outcomes reach it only through the
         * PurchaseCompletedListener registered with the customer.
         */
        boolean processSuccessfulPurchase(IAPReceipt receipt, String userId);

        String parsePurchaseIdToAmazonSku(String purchaseId);

        ArrayList<String> getProductList();

        /**
         * When true, purchase rejects any SKU missing from the product data loaded by
         * refreshProductData.
         */
        Boolean shouldQueryAvailableProductList();

        void setCustomerData(Context context, String customerId);

        void addPurchaseCompletedListener(Payment.PurchaseCompletedListener listener);

        void removePurchaseCompletedListener(Payment.PurchaseCompletedListener listener);
    }

    public interface FulfillmentListener {
        void onFulfillment(String purchaseId, Boolean successful);
    }

    public interface IAPService {
        void updateUser();
        void updatePurchases();
        void refreshProductData();
        void purchase(String productId);
        void beginPurchaseProcessing(Context context);
    }


    public interface PurchaseCompletedListener {
        void OnPurchaseCompleted(IAPReceipt receipt);

        /**
         * Each failure variant is forwarded to the matching onFail only after a purchase has been
         * started.
         */
        void OnPurchaseFailed(FailReason reason, IAPReceipt receipt);

        void OnPurchaseFailed(FailReason reason, IAPReceipt receipt, String message);
    }

    public interface PaymentResultListener {
        void onSuccess();

        void onFail(FailReason reason);

        void onFail(FailReason reason, String message);
    }
}
