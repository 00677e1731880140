/* Stand-in for a class of Amazon's In-App Purchasing SDK, which needs Amazon's Appstore on the device. */
package com.amazon.device.iap.model;

/** What each response carries: the request's id, its status and what it answers. */
abstract class Response<S, T> {
    private final RequestId requestId;
    private final S requestStatus;
    final T value;

    Response(RequestId requestId, S requestStatus, T value) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.value = value;
    }

    public RequestId getRequestId() { return requestId; }

    public S getRequestStatus() { return requestStatus; }
}
