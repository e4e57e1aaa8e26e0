/*
 * Member image with plain and small paths, a purchase link and flags.
 */
package com.fw.luvline.model;

public class Images {

    public String id;
    public String image_id;
    public String member_id;
    public String status;
    public String view;
    public String image_purchase_id;
    public String path;
    public String small_path;
    public String delted;
    public String is_profile;

    public String member_image_id;
    public String org;

    /**
     * The id goes into member_image_id rather than id, and path and org both receive the same
     * path.
     */
    public Images(String id, String path) {
        this.member_image_id = id;
        this.path = this.org = path;
    }

    public boolean isPurchase() {
        // True whenever a purchase id is present, even if it is empty.
        return image_purchase_id != null;
    }

    @Deprecated
    public String getId() {
        // Returns the text from the last "/" onwards, slash included; for "a/b/c.jpg" this gives
        // "/c.jpg".
        return path.substring(path.lastIndexOf("/"), path.length());
    }

    public String getImagePath(int width, int height, String crop) {
        // A null crop becomes "y". For example, path "p.jpg" with 100, 200 and null gives
        // "p.jpg?width=100&height=200&crop=y".
        crop = crop == null ? "y" : crop;
        return new StringBuilder().append(path)
                .append("?width=").append(width)
                .append("&height=").append(height)
                .append("&crop=").append(crop).toString();
    }
}
