/* Stand-in for a class of Amazon's In-App Purchasing SDK, which needs Amazon's Appstore on the device. */
package com.amazon.device.iap.model;

public enum FulfillmentResult { FULFILLED, UNAVAILABLE }
