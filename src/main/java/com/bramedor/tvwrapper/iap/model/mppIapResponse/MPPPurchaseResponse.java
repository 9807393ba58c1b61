/*
 * Purchase reply holding an error message, a session token and the provider's profile details.
 */
package com.bramedor.tvwrapper.iap.model.mppIapResponse;

public class MPPPurchaseResponse {
    public String errorMessage;
    public String sessionToken;
    public ProviderProfileDetails providerProfileDetails;

    /**
     * Inner, non-static class, so each instance belongs to an enclosing MPPPurchaseResponse.
     */
    public class ProviderProfileDetails {
        public String accountId;
        public String firstName;
        public String surname;
        public String emailAddress;
        public String resourceReference;
    }
}
