// Stand-in for Firebase Authentication's ProviderQueryResult: in-memory, for running the app and tests without the service.
package com.google.firebase.auth;

import java.util.List;

public class ProviderQueryResult {
    private final List<String> providers;

    ProviderQueryResult(List<String> providers) {
        this.providers = providers;
    }

    /** ["password"] for a registered email, empty otherwise. */
    public List<String> getProviders() {
        return providers;
    }
}
