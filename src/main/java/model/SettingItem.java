/*
 * Holds one settings row. Its three values are set only in the constructor, and there are no
 * setters.
 */
package model;

/** One settings row: its title, its id (AppConfig.horionIds / legacyIds) and its row type. */
public class SettingItem {
    private String title;
    private int id;
    private int itemType;

    public SettingItem(String title, int id, int itemType) {
        this.title = title;
        this.id = id;
        this.itemType = itemType;
    }

    public String getTitle() {
        return title;
    }

    public int getId() {
        return id;
    }

    public int getItemType() {
        return itemType;
    }
}
