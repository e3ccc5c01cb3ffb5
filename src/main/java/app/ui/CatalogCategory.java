/*
 * Plain mutable record of a category's id, hash, position and items.
 */
package app.ui;

import java.util.ArrayList;

public final class CatalogCategory {
    public String categoryId;
    public String hash;
    public int position;
    public ArrayList items;
}
