/*
 * Builds the payment request URL as endpoint/payment/guid/selector/@app, reading the inherited
 * mGuid, mSelector and mIds, and appends at most one id.
 */
package com.galratix.android.api.opensocial.payment;

import com.galratix.android.api.opensocial.DmmOpenSocialEndpoint;
import com.galratix.android.api.opensocial.impl.DmmOpenSocialApiImpl;

public final class DmmPaymentApi extends DmmOpenSocialApiImpl {
    private static final String COMMAND = "payment";
   
    protected DmmPaymentApi() {
        super();
    }
   
    @Override
    protected String buildUrl(DmmOpenSocialEndpoint endpoint) {
        StringBuilder builder = new StringBuilder();
        builder.append(endpoint.getEndpoint());
        builder.append('/');
        builder.append(COMMAND);
        builder.append('/');
        builder.append(mGuid);
        builder.append('/');
        builder.append(mSelector);
        builder.append('/');
        builder.append("@app");
        
        // Only the first id is appended: ids [a, b] give .../@app/a, and an empty list ends the
        // path at @app.
        if (!mIds.isEmpty()) {
            builder.append('/');
            builder.append(mIds.get(0));
        }
        
        return builder.toString();
    }

}
