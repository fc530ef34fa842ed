/*
 * Cognito developer-authenticated identity provider built on the AWS SDK's abstract provider. It
 * passes the account, identity pool and region to its parent and adds only its provider name.
 */
package com.lanravo.tracking;

import android.content.Context;

import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.amazonaws.regions.Regions;

/**
 * The Cognito identity provider for the game's developer-authenticated identities.
 */
public class LanravoIdentityProvider extends AWSAbstractCognitoDeveloperIdentityProvider {
    private static final String PROVIDER_NAME = "login.lanravo";

    public LanravoIdentityProvider(Context context, String accountId, String identityPoolId, Regions region) {
        super(accountId, identityPoolId, region);
    }

    @Override
    public String getProviderName() {
        // Returns the same constant on every call, so identities are always linked under one login
        // name.
        return PROVIDER_NAME;
    }
}
