/*
 * Plain row data: object id, title, unread flag defaulting to 1.
 */
package com.dalvevio.LovePics.PagerAdapter;

public class ListItem {
    public String objectId;
    public String title;
    public int unread = 1;
}
