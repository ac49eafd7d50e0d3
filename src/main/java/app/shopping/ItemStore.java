/*
 * Holds one in-memory catalogue of known item names, categories with their colors, and units,
 * loaded from the "speicher" preferences on first use and written back by save(). Each list is
 * stored as numbered keys such as "0name" and "1kategorie", and each category's color is stored
 * under the category name plus "_farbe". Every change to the category list re-sorts it
 * case-insensitively and then moves the localized "all" category to index 0, so that entry always
 * comes first. The constructor also adds default units on first start, fills a fixed palette from
 * color names to hex strings, and reads the stored start counter, which save() writes back.
 */
package app.shopping;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.velrivo.einkaufsliste.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ItemStore {

    /**
     * Category name to color string; "0" stands for no color, matching the "Standard" entry of the
     * palette.
     */
    Map<String, String> categoryColors;
    /**
     * Filled in the constructor and never saved.
     */
    Map<String, String> colorMap;
    Context context;

    /**
     * Written as "versionCode" by every save(); load() never reads it.
     */
    private static final int VERSION = 68;

    ArrayList<String> itemNames, categories, units;
    private static ItemStore instance;

    /**
     * Read in the constructor, raised by incrementStartCount, and stored only on the next save().
     */
    private long startCount;

    private ItemStore(Context context) {
        // categoryColors has to exist before load() runs, because load() writes colors into it.
        this.categoryColors = new HashMap<>();
        this.colorMap = new HashMap<>();
        this.context = context;

        // load data
        load();

        // make sure the "all"-category exists
        if(!categories.contains(context.getString(R.string.alle)))
            categories.add(context.getString(R.string.alle));

        // first start?
        if(context.getSharedPreferences("einkaufsListe_save",Context.MODE_PRIVATE).getBoolean("firstStart", true)) {
            // add default units
            addUnit("l");
            // firstStart is read from the list file that ShoppingListAdapter.saveItems sets to
            // false, so these defaults are added on every start until the first item save; addUnit
            // skips units that are already present.
            addUnit("ml");
            addUnit("Kg");
            addUnit("g");
        }

        // just in case ;)
        addUnit("x");

        // Farb-HashMap
        colorMap.put("Blau", "#64b5f6");
        colorMap.put("Braun", "#bcaaa4");
        colorMap.put("Cyan", "#4dd0e1");
        colorMap.put("Gelb", "#fff176");
        colorMap.put("Grün", "#66bb6a");
        colorMap.put("Grau", "#bdbdbd");
        colorMap.put("Indigo", "#9fa8da");
        colorMap.put("Lila", "#b39ddb");
        colorMap.put("Orange", "#ff8a65");
        colorMap.put("Rot", "#e57373");
        colorMap.put("Türkis", "#4db6ac");
        // Rows whose category maps to "0" get no background in ShoppingListAdapter.getView.
        colorMap.put("Standard", "0");

        // check how often the app Started
        startCount = context.getSharedPreferences("speicher", Context.MODE_PRIVATE).getLong("started", 0);
    }

    public static ItemStore getInstance(Context context) {
        if(instance == null)
            instance = new ItemStore(context);
        return instance;
    }

    /**
     * Each key family is probed for indexes 0 up to the total number of keys in the file, so gaps
     * are tolerated; a value equal to "error" counts as missing. Example: with 10 stored keys,
     * indexes 0 to 9 are tried for name, kategorie and einheit.
     */
    private void load() {
        Log.i("Speicher","laden()");
        itemNames = new ArrayList<>();
        categories = new ArrayList<>();
        units = new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences("speicher",Context.MODE_PRIVATE);
        Map<String, ?> all = prefs.getAll();

        // Namen laden
        for(int i=0;i<all.size();i++) {
            String item = prefs.getString(i+"name","error");
            if(!item.equals("error"))
                itemNames.add(item);
        }
        // Kategorien und Farben laden
        for(int i=0;i<all.size();i++) {
            String cat = prefs.getString(i+"kategorie","error");
            if(!cat.equals("error")) {
                categories.add(cat);
                // A category with no stored color gets "0".
                categoryColors.put(cat,prefs.getString(cat+"_farbe","0"));
            }
        }
        // Maßeinheiten laden
        for(int i=0;i<all.size();i++) {
            String unit = prefs.getString(i+"einheit","error");
            if(!unit.equals("error")) {
                units.add(unit);
            }
        }

        // sort
        Collections.sort(itemNames,String.CASE_INSENSITIVE_ORDER);
        // Units keep their stored order; only names and categories are sorted.
        Collections.sort(categories,String.CASE_INSENSITIVE_ORDER);

        // move the "all"-category to the top, WITHOUT breaking sorting convention
        categories.remove(context.getString(R.string.alle));
        // ... by removing the sorted list item and adding it at the top again
        categories.add(0, context.getString(R.string.alle));
    }

    /**
     * The name is capitalized and trailing spaces are removed before the duplicate check, so "milk
     * " and "Milk" count as one entry; the list is re-sorted even when nothing was added.
     */
    public void addItemName(ListItem item) {
        String s = StringUtils.trimTrailingSpaces(StringUtils.capitalize(item.getName()));
        if(!itemNames.contains(s)) {
            itemNames.add(s);
        }
        Collections.sort(itemNames, String.CASE_INSENSITIVE_ORDER);
    }
    /**
     * Normalizes the name the same way and stores the color even for an empty name; only a new,
     * non-empty name is added to categories and triggers the re-sort that puts "all" first.
     */
    public void setCategoryColor(String cat, String color) {
        cat = StringUtils.trimTrailingSpaces(StringUtils.capitalize(cat));
        categoryColors.put(cat, color);
        if(!categories.contains(cat)&&!cat.equals("")) {
            categories.add(cat);
            Collections.sort(categories, String.CASE_INSENSITIVE_ORDER);

            // move the "all"-category to the top, WITHOUT breaking sorting convention
            categories.remove(context.getString(R.string.alle));
            // ... by removing the sorted list item and adding it at the top again
            categories.add(0, context.getString(R.string.alle));
        }
    }

    /**
     * Only trailing spaces are removed, with no capitalizing, so "kg" and "Kg" stay distinct; new
     * units are appended without sorting.
     */
    public void addUnit(String unit) {
        unit = StringUtils.trimTrailingSpaces(unit);
        if (!units.contains(unit))
            units.add(unit);
    }

    /**
     * Unlike setCategoryColor, the new name is used exactly as given. The old name's color stays
     * in categoryColors, but save() writes colors only for listed categories, so it is gone after
     * the next save.
     */
    public void renameCategory(String oldCategory, String newCategory, String color) {
        categories.remove(oldCategory);
        categories.add(newCategory);
        Collections.sort(categories, String.CASE_INSENSITIVE_ORDER);

        // move the "all"-category to the top, WITHOUT breaking sorting convention
        categories.remove(context.getString(R.string.alle));
        // ... by removing the sorted list item and adding it at the top again
        categories.add(0, context.getString(R.string.alle));

        categoryColors.put(newCategory, color);
    }

    /**
     * Returns the live list, so changes made by callers skip normalization and sorting.
     */
    public ArrayList<String> getItemNames() {
        return itemNames;
    }
    public ArrayList<String> getUnits() {
        return units;
    }
    /**
     * Copies the units into a new array in their current order.
     */
    public String[] getUnitsArray() {
        String[] unitArray = new String[units.size()];
        for(int i = 0; i<units.size(); i++) {
            unitArray[i] = units.get(i);
        }
        return unitArray;
    }
    /**
     * Returns null for a category that was never given a color.
     */
    public String getCategoryColor(String key) {
        return categoryColors.get(key);
    }
    public Map<String, String> getColorMap() {
        return colorMap;
    }
    public String getCategoryAt(int i) {
        return categories.get(i);
    }

    public ArrayList<String> getCategories() {
        return categories;
    }

    public String[] getCategoriesArray() {
        String[] categoryArray = new String[categories.size()];
        for(int i = 0; i<categories.size(); i++) {
            categoryArray[i] = categories.get(i);
        }
        return categoryArray;
    }

    /**
     * The unit "x" is never removed; save() runs in either case.
     */
    public void removeUnitAt(int index) {
        if(!units.get(index).equals("x")) // don't delete x
            units.remove(index);
        save();
    }

    /**
     * The localized "all" category cannot be removed; the list is re-sorted and saved either way.
     */
    public void removeCategoryAt(int index) {
        if(!categories.get(index).equals(context.getString(R.string.alle)))
            categories.remove(index);
        Collections.sort(categories, String.CASE_INSENSITIVE_ORDER);

        // move the "all"-category to the top, WITHOUT breaking sorting convention
        categories.remove(context.getString(R.string.alle));
        // ... by removing the sorted list item and adding it at the top again
        categories.add(0, context.getString(R.string.alle));

        save();
    }

    /**
     * Changes only the in-memory counter.
     */
    public void incrementStartCount() {
        startCount++;
        Log.i("Speicher", "Started: "+startCount);
    }

    /**
     * Clears the whole file first, so indexes are rewritten densely from 0 and removed entries
     * leave no keys behind; apply() writes in the background.
     */
    public void save(){
        Log.i("Speicher","sichern()");
        SharedPreferences.Editor edit = context.getSharedPreferences("speicher",Context.MODE_PRIVATE).edit();
        edit.clear();
        // Namen speichern
        for(int i=0;i<itemNames.size();i++) {
            edit.putString(i+"name",itemNames.get(i));
        }
        // Kategorien speichern
        for(int i=0;i<categories.size();i++) {
            edit.putString(i+"kategorie",categories.get(i));
            // A category without a color passes null, and a null string makes the editor remove
            // the key, so load() later reads that color back as "0".
            edit.putString(categories.get(i)+"_farbe",categoryColors.get(categories.get(i)));
        }
        // Maßeinheiten speichern
        for(int i=0;i<units.size();i++) {
            edit.putString(i+"einheit",units.get(i));
        }
        edit.putInt("versionCode",VERSION);

        edit.putLong("started", startCount);

        edit.apply();
    }
}
