/* Stand-in for a class of Amazon's In-App Purchasing SDK, which needs Amazon's Appstore on the device. */
package com.amazon.device.iap.model;

import java.util.Map;

public final class ProductDataResponse extends Response<ProductDataResponse.RequestStatus, Map<String, Product>> {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    public ProductDataResponse(RequestId requestId, RequestStatus requestStatus, Map<String, Product> productData) {
        super(requestId, requestStatus, productData);
    }

    public Map<String, Product> getProductData() { return value; }
}
