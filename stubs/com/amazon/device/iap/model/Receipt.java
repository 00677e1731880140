/* Stand-in for a class of Amazon's In-App Purchasing SDK, which needs Amazon's Appstore on the device. */
package com.amazon.device.iap.model;

public final class Receipt {
    private final String sku;
    private final String receiptId;
    private final boolean canceled;

    public Receipt(String sku, String receiptId, boolean canceled) {
        this.sku = sku;
        this.receiptId = receiptId;
        this.canceled = canceled;
    }

    public String getSku() { return sku; }

    public String getReceiptId() { return receiptId; }

    public boolean isCanceled() { return canceled; }
}
