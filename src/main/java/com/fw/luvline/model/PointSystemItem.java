/*
 * Purchasable points package with a title, fee, points, icon resource, SKU, store product ids and
 * price. The only constructor sets the icon, points and SKU.
 */
package com.fw.luvline.model;

import com.fw.luvline.R;

public class PointSystemItem {

    public String title;
    public String fee;
    public String point;
    public int img = R.drawable.ic_launcher;
    public String mSKU;

    public String android_product_id;
    public String ios_product_id;

    public String price;

    public PointSystemItem(String title, String point, int img, String mSKU) {
        this.img = img;
        this.point = point;
        this.mSKU = mSKU;
    }

}
