/*
 * Bridges the Amazon in-app purchasing service to the wrapper's Payment interfaces: requests go
 * out through PurchasingService and answers arrive later on the PurchasingListener callbacks in
 * this class. Those callbacks cache the user data, the available SKUs and the outstanding receipts
 * in fields that purchase and processTransactions read afterwards. Each receipt goes to the
 * customer through processSuccessfulPurchase. The customer answers through the
 * PurchaseCompletedListener registered in the constructor, which acknowledges fulfillment and,
 * once a purchase has been started, forwards the outcome to the result listener. Stored receipts
 * are processed by whichever comes second: beginPurchaseProcessing, or a successful
 * purchase-updates response that arrives before any purchase was started.
 */
package com.bramedor.tvwrapper.iap;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.bramedor.tvwrapper.iap.Payment.FailReason;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class IAPImplementation implements PurchasingListener, Payment.IAPService {
    private final String TAG = IAPImplementation.class.getSimpleName();
    /**
     * Filled from the keys of every successful product-data response, so a SKU can appear more
     * than once, which does not change the contains check; purchase consults it only when the
     * customer asks for the product list to be queried.
     */
    private List<String> availableSkus = new ArrayList<>();

    /**
     * Holds only the receipts of the most recent successful purchase-updates response, because
     * that callback clears the list before refilling it.
     */
    private List<Receipt> outstandingReceipts;
    /**
     * Set by a successful user-data response; its user id goes with every receipt handed to the
     * customer, so update must have completed before any receipt is processed.
     */
    private UserData currentUserData;
    /**
     * Set by purchase or beginPurchaseProcessing and never reset here; the updates callback
     * processes receipts on its own only while this is true.
     */
    private Boolean canProcessTransactions = false;
    /**
     * Becomes true after the first successful purchase-updates response, which lets
     * beginPurchaseProcessing process the stored receipts at once instead of waiting.
     */
    private Boolean previousTransactionsLoaded = false;
    /**
     * After purchase is called, completion results reach resultListener and the updates callback
     * no longer processes receipts by itself.
     */
    private Boolean userInitiatedPurchases = false;

    private Payment.PaymentResultListener resultListener;
    private Payment.IAPCustomer customer;

    /**
     * Keeps the completion listener from being registered with the customer more than once for
     * this instance.
     */
    private boolean listenersAdded = false;

    public IAPImplementation(Context context, Payment.PaymentResultListener resultListener, Payment.IAPCustomer customer) {
        Log.i(TAG, "IAPImplementation::BEGIN");
        this.resultListener = resultListener;
        this.customer = customer;
        this.outstandingReceipts = new ArrayList<Receipt>();

        // Registration comes before any request so that every response has this object to arrive
        // at.
        PurchasingService.registerListener(context, this);

        addListeners();

        Log.i(TAG, "IAPImplementation::END");
    }

    public void updateUser() {
        PurchasingService.getUserData();
    }

    public void updatePurchases() {
        Log.i(TAG, "updatePurchases");

        // Passing true asks for the full purchase history rather than only changes since the
        // previous call; the receipts arrive in onPurchaseUpdatesResponse.
        PurchasingService.getPurchaseUpdates(true);
    }

    public void refreshProductData() {
        // If the customer does not query the product list, no request is made and availableSkus
        // stays empty, which purchase then ignores; the set drops duplicate ids, and an empty list
        // sends nothing.
        if (customer.shouldQueryAvailableProductList()) {
            Set<String> skus = new HashSet<>(customer.getProductList());
            if (skus.size() > 0) {
                PurchasingService.getProductData(skus);
            }
        }
    }

    public void purchase(String productId) {
        Log.i(TAG, "purchase::BEGIN");

        Log.i(TAG, "purchase::productId is" + productId);
        // Both flags are set before branching, so every later completion result is forwarded to
        // resultListener.
        canProcessTransactions = true;
        userInitiatedPurchases = true;

        //    Is this uninitalised purchase for an outstanding transaction/entitlement
        if (!outstandingReceipts.isEmpty()) {
            for (Receipt r : outstandingReceipts) {
                Log.i(TAG, "processTransactions::processing " + r.getSku());
                Log.i(TAG, "processTransactions::purchased" + r.getPurchaseDate());
                Log.i(TAG, "processTransactions::type" + r.getProductType());

                customer.processSuccessfulPurchase(new IAPReceiptImplementation(r), currentUserData.getUserId());
            }
        } else {
            String sku = customer.parsePurchaseIdToAmazonSku(productId);
            RequestId requestId = null;

            try {
                if (customer.shouldQueryAvailableProductList()) {
                    // For example, if product data listed only "a" and "b" and sku is "c", the
                    // call fails with INVALID_SKU without contacting the store and requestId stays
                    // null in the log.
                    if (availableSkus.contains(sku)) {
                        requestId = PurchasingService.purchase(sku);
                    } else {
                        resultListener.onFail(FailReason.INVALID_SKU);
                    }
                } else {
                    requestId = PurchasingService.purchase(sku);
                }

                Log.i(TAG, "requestId is " + requestId);
            } catch (Exception e) {
                Log.i(TAG, "Exception during purchase");
                resultListener.onFail(FailReason.UNKNOWN);
            }
        }

        Log.i(TAG, "purchase::END");
    }

    @Override
    public void beginPurchaseProcessing(Context context) {
        Log.i(TAG, "beginPurchaseProcessing::BEGIN");
        // This flag lets later updates responses process receipts; if history has already loaded,
        // the stored receipts are handled right away.
        canProcessTransactions = true;

        if (previousTransactionsLoaded) {
            processTransactions();
        }

        Log.i(TAG, "beginPurchaseProcessing::END");
    }

    private void addListeners() {
        if (!listenersAdded) {
            // Receives the customer's verdict on each receipt that was passed to
            // processSuccessfulPurchase.
            Payment.PurchaseCompletedListener transactionListener = new Payment.PurchaseCompletedListener() {
                @Override
                public void OnPurchaseCompleted(Payment.IAPReceipt receipt) {
                    Log.i(TAG, "processTransactions::completed successfully");
                    Log.i(TAG, "processTransactions::notifyFulfillment()");

                    // Fulfillment is acknowledged for every completed receipt, including restored
                    // ones, whether or not the user started a purchase.
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);

                    // Restores that run in the background stay silent; the caller is notified only
                    // after purchase has been called.
                    if (userInitiatedPurchases) {
                        resultListener.onSuccess();
                    }
                }

                @Override
                public void OnPurchaseFailed(Payment.FailReason reason, Payment.IAPReceipt receipt) {
                    Log.i(TAG, "processTransactions::failed to complete: " + reason);

                    if (userInitiatedPurchases) {
                        resultListener.onFail(reason);
                    }
                }

                @Override
                public void OnPurchaseFailed(Payment.FailReason reason, Payment.IAPReceipt receipt, String message)
                {
                    if (userInitiatedPurchases) {
                        resultListener.onFail(reason, message);
                    }
                }
            };

            customer.addPurchaseCompletedListener(transactionListener);

            listenersAdded = true;
        }
    }

    /**
     * Gives every stored receipt to the customer together with the current user id; results come
     * back asynchronously through the listener from addListeners.
     */
    private void processTransactions() {
        Log.i(TAG, "processTransactions::BEGIN");

        for (Receipt r : outstandingReceipts) {
            Log.i(TAG, "processTransactions::processing " + r.getSku());
            Log.i(TAG, "processTransactions::purchased" + r.getPurchaseDate());
            Log.i(TAG, "processTransactions::type" + r.getProductType());

            customer.processSuccessfulPurchase(new IAPReceiptImplementation(r), currentUserData.getUserId());
        }

        Log.i(TAG, "processTransactions::END");
    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
        Log.i(TAG, "onUserDataResponse::BEGIN");

        Log.i(TAG, "onUserDataResponse: " + userDataResponse.toString());
        final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                Log.i(TAG, "onUserDataResponse::SUCCESSFUL");
                // FAILED and NOT_SUPPORTED leave any earlier user data in place and report UNKNOWN
                // or USER_PROBLEM.
                currentUserData = userDataResponse.getUserData();
                break;
            case FAILED:
                Log.i(TAG, "onUserDataResponse::FAILED");
                resultListener.onFail(FailReason.UNKNOWN);
                break;
            case NOT_SUPPORTED:
                Log.i(TAG, "onUserDataResponse::NOT_SUPPORTED");
                resultListener.onFail(FailReason.USER_PROBLEM);
                break;
        }

        Log.i(TAG, "onUserDataResponse::END");
    }

    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {
        Log.i(TAG, "onProductDataResponse::BEGIN");

        Log.i(TAG, "onProductDataResponse: " + productDataResponse.toString());

        final ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                Log.v(TAG, "onProductDataResponse::SUCCESSFUL");
                // The keys of the product-data map are the SKUs the store accepts; failed or
                // unsupported responses leave the list unchanged.
                for (String sku : productDataResponse.getProductData().keySet()) {
                    availableSkus.add(sku);
                }
                break;
            case FAILED:
                Log.v(TAG, "onProductDataResponse::FAILED");
                break;
            case NOT_SUPPORTED:
                Log.v(TAG, "onProductDataResponse::NOT_SUPPORTED");
                break;
        }

        Log.i(TAG, "onProductDataResponse::END");
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        Log.i(TAG, "onPurchaseResponse::BEGIN");

        Log.i(TAG, "onPurchaseResponse: " + purchaseResponse.toString());

        final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                Log.i(TAG, "onPurchaseResponse::SUCCESSFUL::Calling processSuccessfulPurchase for " + purchaseResponse.getReceipt().getProductType());
                // The new receipt goes straight to the customer, and its outcome comes back
                // through the completion listener rather than here.
                customer.processSuccessfulPurchase(new IAPReceiptImplementation(purchaseResponse.getReceipt()), currentUserData.getUserId());
                break;
            case FAILED:
                Log.i(TAG, "onPurchaseResponse::FAILED");
                // The store's FAILED status is reported to the caller as CANCELLED.
                resultListener.onFail(FailReason.CANCELLED);
                break;
            case INVALID_SKU:
                Log.i(TAG, "onPurchaseResponse::INVALID_SKU");
                resultListener.onFail(FailReason.INVALID_SKU);
                break;
            case ALREADY_PURCHASED:
                Log.i(TAG, "onPurchaseResponse::ALREADY_PURCHASED");
                resultListener.onFail(FailReason.ALREADY_PURCHASED);
                break;
            case NOT_SUPPORTED:
                Log.i(TAG, "onPurchaseResponse::NOT_SUPPORTED");
                // NOT_SUPPORTED gives the caller no callback at all.
                break;
        }

        Log.i(TAG, "onPurchaseResponse::END");
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        Log.i(TAG, "onPurchaseUpdatesResponse: " + response.toString());
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                // Because the list is cleared first, a response with more pages is replaced by the
                // next page instead of being added to.
                outstandingReceipts.clear();

                for (Receipt receipt : response.getReceipts()) {
                    Log.i(TAG, "onPurchaseUpdatesResponse::adding " + receipt.getSku());
                    outstandingReceipts.add(receipt);
                }

                if (response.hasMore()) {
                    Log.i(TAG, "onPurchaseUpdatesResponse::getting more");
                    // The next page arrives through this same method.
                    PurchasingService.getPurchaseUpdates(true);
                }

                previousTransactionsLoaded = true;

                // Runs only for background loads: beginPurchaseProcessing has been called and no
                // purchase has been started.
                if (!userInitiatedPurchases && canProcessTransactions) {
                    processTransactions();
                }

                break;
            // Any other status leaves the receipts and flags unchanged.
            default:
                break;
        }
    }
}
