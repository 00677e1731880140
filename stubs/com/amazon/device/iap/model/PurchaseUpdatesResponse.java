/* Stand-in for a class of Amazon's In-App Purchasing SDK, which needs Amazon's Appstore on the device. */
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse extends Response<PurchaseUpdatesResponse.RequestStatus, List<Receipt>> {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    public PurchaseUpdatesResponse(RequestId requestId, RequestStatus requestStatus, List<Receipt> receipts) {
        super(requestId, requestStatus, receipts);
    }

    public List<Receipt> getReceipts() { return value; }
}
