/*
 * Builder that collects section and package id filters in two insertion-ordered lists and skips
 * duplicates; each adder returns this, so calls can be chained.
 */
package galnofen.android.virtualstore;

import java.util.ArrayList;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class ProductPackageQuery {

    private final ArrayList<String> sections = new ArrayList<String>();

    private final ArrayList<String> packageIds = new ArrayList<String>();

    /**
     * A linear contains check stores each value once: sections("a", "b", "a") then sections("b")
     * leaves [a, b].
     */
    public ProductPackageQuery sections(String... sections) {

        for (String cat : sections) {
            if (!this.sections.contains(cat)) {
                this.sections.add(cat);
            }
        }

        return this;
    }

    public ProductPackageQuery packageIds(String... packageIds) {

        for (String pid : packageIds) {
            if (!this.packageIds.contains(pid)) {
                this.packageIds.add(pid);
            }
        }

        return this;
    }

    /**
     * Returns the live list, so changes made by a caller alter this query.
     */
    public ArrayList<String> getSections() {
        return sections;
    }

    public ArrayList<String> getPackageIds() {
        return packageIds;
    }
}
