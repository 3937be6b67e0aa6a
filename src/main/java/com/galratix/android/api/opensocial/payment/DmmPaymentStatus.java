/*
 * Maps the numeric payment status codes 1 to 4 from payment responses onto constants.
 */
package com.galratix.android.api.opensocial.payment;

public enum DmmPaymentStatus {
    Created(1),
    Complete(2),
    Cancel(3),
    Error(4);
    
    private int mStatus;
    
    private DmmPaymentStatus(int status) {
        mStatus = status;
    }
    
    /**
     * Searches the constants in order; a code with no match, such as 7, falls back to Error, the
     * same as 4.
     */
    static DmmPaymentStatus valueOf(int status) {
        DmmPaymentStatus ret = DmmPaymentStatus.Error;
        for (DmmPaymentStatus value : DmmPaymentStatus.values()) {
            if (value.mStatus == status) {
                ret = value;
                break;
            }
        }
        
        return ret;
    }
}
