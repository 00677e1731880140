/* Stand-in for a class of Amazon's In-App Purchasing SDK, which needs Amazon's Appstore on the device. */
package com.amazon.device.iap.model;

public final class UserDataResponse extends Response<UserDataResponse.RequestStatus, UserData> {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    public UserDataResponse(RequestId requestId, RequestStatus requestStatus, UserData userData) {
        super(requestId, requestStatus, userData);
    }

    public UserData getUserData() { return value; }
}
