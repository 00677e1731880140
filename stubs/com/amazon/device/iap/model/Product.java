/* Stand-in for a class of Amazon's In-App Purchasing SDK, which needs Amazon's Appstore on the device. */
package com.amazon.device.iap.model;

public final class Product {
    private final String sku;
    private final String title;
    private final Price price;

    public Product(String sku, String title, Price price) {
        this.sku = sku;
        this.title = title;
        this.price = price;
    }

    public String getSku() { return sku; }

    public String getTitle() { return title; }

    public Price getPrice() { return price; }
}
