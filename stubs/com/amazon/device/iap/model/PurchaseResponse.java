/* Stand-in for a class of Amazon's In-App Purchasing SDK, which needs Amazon's Appstore on the device. */
package com.amazon.device.iap.model;

public final class PurchaseResponse extends Response<PurchaseResponse.RequestStatus, Receipt> {
    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

    public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, Receipt receipt) {
        super(requestId, requestStatus, receipt);
    }

    public Receipt getReceipt() { return value; }
}
