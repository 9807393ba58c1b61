// Stand-in for the Conviva SDK's ClientSettings (not served by any registry here).
package com.conviva.api;

public class ClientSettings {
    public final String customerKey;
    public String gatewayUrl;

    /** A client can't start without a customer key, so an empty one is refused here. */
    public ClientSettings(String customerKey) {
        if (customerKey == null || customerKey.isEmpty()) {
            throw new IllegalArgumentException("ClientSettings: customer key is required");
        }
        this.customerKey = customerKey;
    }
}
