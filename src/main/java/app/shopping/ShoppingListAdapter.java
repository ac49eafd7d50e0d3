/*
 * Feeds the shopping list to a ListView: allItems holds every entry in saved order, and
 * visibleItems is the filtered copy for the current category that the view reads. Every change to
 * allItems goes through filterByCategory, which rebuilds visibleItems and calls
 * notifyDataSetChanged, where the chosen sort mode reorders only visibleItems before the view
 * refreshes. Items are loaded from and saved to the "einkaufsListe_save" preferences as numbered
 * keys, and saveItems also saves the ItemStore and sends a widget update broadcast. Category
 * colors come from ItemStore; text size, label format, strike-through and sort mode are read from
 * default preferences on every use.
 */
package app.shopping;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.velrivo.einkaufsliste.EinkaufsListeActivity;
import de.velrivo.einkaufsliste.ListWidgetProvider;
import de.velrivo.einkaufsliste.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Erzeugt für alle Einträge ein passendes Layout und ordnet Daten an diese Ansicht zu
 *
 */

public class ShoppingListAdapter extends BaseAdapter {

    /**
     * Created by getInstance from loadItems; the public constructor can still create separate
     * instances.
     */
    private static ShoppingListAdapter instance;

    /**
     * Rebuilt by filterByCategory and replaced by the sort helpers; it holds the same item objects
     * as allItems, so editing an item shows in both.
     */
    private Vector<ListItem> visibleItems;
    /**
     * This order is the stored order; moveItem changes it, while the sort modes never do.
     */
    private Vector<ListItem> allItems;
    private String currentCategory;
    /**
     * Null until setActivity is called, and while it is null getView uses black text for items not
     * yet bought.
     */
    private EinkaufsListeActivity activity;
    private final Resources resources;
    private final Context context;
    private final LayoutInflater inflater;
    private final ItemStore store;

    /**
     * When false, getView hides the arrow buttons; when true, it connects them to moveItem.
     */
    private boolean reorderEnabled = false;

    /**
     * Beim Initialisieren der ListAdapter wird der Speicher mit allen aktuellen Items initialisiert.
     */
    public ShoppingListAdapter(Vector<ListItem> allItems, Context context) {
        this.allItems = allItems;
        this.context = context;
        store = ItemStore.getInstance(context);
        resources = context.getResources();
        inflater = LayoutInflater.from(context);
        // store, context and inflater have to be set before this line, because filtering triggers
        // notifyDataSetChanged.
        filterByCategory(context.getString(R.string.alle));
    }

    public static ShoppingListAdapter getInstance(Context context) {
        if(instance == null)
            instance = new ShoppingListAdapter(loadItems(context), context);
        return instance;
    }

    /**
     * Each item uses five keys and the file also holds the firstStart flag, so half the key count
     * limits the indexes read. With 3 items there are 16 keys and indexes 0 to 7 are tried; a
     * missing name reads as "error" and is skipped. If any typed read fails, the catch reads that
     * index again with the amount as an int.
     */
    public static Vector<ListItem> loadItems(Context context) {
        // load all items
        Vector<ListItem> allItems = new Vector<>();
        SharedPreferences prefs = context.getSharedPreferences("einkaufsListe_save", Context.MODE_PRIVATE);

        int i;
        Map<String, ?> all = prefs.getAll();
        for(i=0;i<all.size()/2;i++){
            try {
                String name = prefs.getString(i + "name", "error");
                String anzahl = prefs.getString(i + "anzahl", "");
                String kategorie = prefs.getString(i + "kategorie", "");
                boolean gekauft = prefs.getBoolean(i + "gekauft", false);
                String maßeinheit = prefs.getString(i + "einheit", "x");
                if (!name.equals("error")) {
                    allItems.add(new ListItem(name, anzahl, kategorie, maßeinheit, gekauft));
                }
            } catch(Exception e) {
                // older saves stored the amount as int
                String name = prefs.getString(i + "name", "error");
                // An int amount becomes text, so 3 becomes "3"; a missing value becomes "0".
                int anzahl = prefs.getInt(i + "anzahl", 0);
                String kategorie = prefs.getString(i + "kategorie", "");
                boolean gekauft = prefs.getBoolean(i + "gekauft", false);
                String maßeinheit = prefs.getString(i + "einheit", "x");
                if (!name.equals("error")) {
                    allItems.add(new ListItem(name, ""+anzahl, kategorie, maßeinheit, gekauft));
                }
            }
        }
        return allItems;
    }

    /**
     * Appends to the stored order and filters again; nothing is written until saveItems.
     */
    public void addItem(ListItem item) {
        allItems.add(item);
        filterByCategory(currentCategory);
    }

    /**
     * The index refers to allItems, not to a visible position; getItemId gives that mapping.
     */
    public void removeItemAt(int index) {
        allItems.remove(index);
        filterByCategory(currentCategory);
    }

    /**
     * The clicked view is not used; only the captured position matters.
     */
    private void onSortUp(int position, View v) {
        moveItem(position, true);
    }

    private void onSortDown(int position, View v) {
        moveItem(position, false);
    }

    /**
     * Sorts the list alphabetically ignoring the bought-state.
     */
    private void sortByName() {
        Collections.sort(visibleItems, new ItemComparator());
    }

    /**
     * Moves bought items to the end whilst keeping the previous order.
     */
    private void moveBoughtToEnd() {
        // Works on a copy while looping over the original, so the loop never sees its own changes;
        // each bought item moves to the end in the order met, so [A bought, B, C bought] becomes
        // [B, A, C].
        Vector<ListItem> sorted = new Vector<>(visibleItems);
        for (ListItem item : visibleItems) {
            if(item.isBought()) {
                sorted.remove(item);
                sorted.add(item);
            }
        }
        visibleItems = sorted;
    }

    /**
     * If a renaming occurs we have to rename all items that have the affected category label.
     * @param oldName String
     * @param newName String
     */
    public void renameItemCategory(String oldName, String newName) {
        // visibleItems holds the same objects, so their labels change too, but nothing is filtered
        // again or saved here.
        for (ListItem item : allItems) {
            if(item.getCategory().equals(oldName))
                item.setCategory(newName);
        }
    }

    public void removeCategoryItems(String category) {
        // The iterator's remove allows deletion during the loop without a
        // ConcurrentModificationException; visibleItems is not rebuilt here.
        Iterator<ListItem> iterator = allItems.iterator();
        while(iterator.hasNext()) {
            ListItem item = iterator.next();
            if(item.getCategory().equals(category))
                iterator.remove();
        }
    }

    /**
     * Diese Methode gruppiert nicht gekaufte und gekaufte Items.
     * Nicht gekaufte Items kommen in oberen Teil der Liste, gekaufte unten.
     * Alphabetische Anordnung jeweils innerhalb der Gruppe.
     */
    private void sortByBoughtSection() {
        // Splits the list into two, sorts each by name case-sensitively, then appends the bought
        // items to the not-bought list, which becomes visibleItems; [b bought, c, a] becomes [a,
        // c, b].
        Vector<ListItem> notBought = new Vector<>();
        Vector<ListItem> bought = new Vector<>();
        for(ListItem item : visibleItems) {
            if(item.isBought())
                bought.add(item);
            else
                notBought.add(item);
        }
        Collections.sort(notBought, new ItemComparator());
        Collections.sort(bought, new ItemComparator());
        // rebuild
        visibleItems = notBought;
        notBought.addAll(bought);
    }

    /**
     * Case-sensitive like ListItem.compareTo, so capitalized names sort before lowercase ones.
     */
    static class ItemComparator implements Comparator<ListItem> {
        @Override
        public int compare(ListItem first, ListItem second) {
            return first.getName().compareTo(second.getName());
        }
    }

    public Vector<ListItem> getVisibleItems() {
        return visibleItems;
    }

    /**
     * Gibt die Gesamtzahl des Arrays zurück.
     * @return (int) Anzahl von Items
     */
    @Override
    public int getCount() {
        return visibleItems.size();
    }

    /**
     * Wird benötigt, damit .getItem() funktioniert.
     * @param position (int) gewählte Position im Array
     * @return (Object) gewähltes Objekt im Array
     */
    @Override
    public Object getItem(int position) {
        return visibleItems.get(position);
    }

    /**
     * Wird benötigt, damit .getItemId() funktioniert.
     * @param position (int) gewählte Position im Array (und in der Darstellung)
     * @return (long) Id (hier: Position in der gespeicherten Liste)
     */
    @Override
    public long getItemId(int position) {
        // Returns the item's index in allItems, which is the index removeItemAt expects; indexOf
        // matches by identity because ListItem does not override equals.
        return allItems.indexOf(visibleItems.get(position));
    }

    /**
     * Fügt dem Item an der Position das richtige Farbmuster zu
     * und stellt es damit "bunt" dar.
     * @param position (int) gewählte Position im Array
     * @return (View) entsprechende Ansicht des Items
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup container) {
        // Null when the category has no color entry; both null and "0" leave the row without a
        // background.
        String color = store.getCategoryColor(visibleItems.get(position).getCategory());

        // The preference is stored as a string and parsed for every row; values 0 to 3 pick the
        // layout.
        int textSizeMode = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("schrift", "2"));
        View view;
        switch(textSizeMode) {
            case 0:
                // sehr klein
                view = inflater.inflate(R.layout.list_item_very_small, container, false);
                break;
            case 1:
                // klein
                view = inflater.inflate(R.layout.list_item_small, container, false);
                break;
            case 2:
                // normal
                view = inflater.inflate(R.layout.list_item, container, false);
                break;
            case 3:
                // groß
                view = inflater.inflate(R.layout.list_item_big, container, false);
                break;
            default:
                view = null;
        }
        TextView label = view.findViewById(R.id.list_item_small);
        // "anzeige" picks the formatLabel order; its default of 1 falls into the amount-unit-name
        // case.
        label.setText(visibleItems.get(position).formatLabel(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("anzeige", "1"))));
        // time to paint
        if(!visibleItems.get(position).isBought()) {
            // default text-color
            if(getActivity() != null && getActivity().isDarkMode())
                if(color != null && !color.equals("0") && StringUtils.colorBrightness(color) > 10)
                    label.setTextColor(Color.parseColor("#AAAAAA"));
                else
                    label.setTextColor(Color.parseColor("#EEEEEE"));
            else
                label.setTextColor(Color.BLACK);
        } else {
            // strikethrough or bold green text
            if(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("durchstreichen",false)) {
                // Without the strike-through preference, a bought item gets green text and its
                // label is wrapped in the check-mark string resource.
                label.setTextColor(Color.parseColor("#66CC00"));
                label.setText(String.format(resources.getString(R.string.artikelname_checksymbol),label.getText().toString()));
            } else {
                // strike through list view
                label.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                // setPaintFlags replaces all paint flags with strike-through alone.
                label.setTextColor(Color.parseColor("#CCCCCC"));
            }
        }
        // Runs after the text color is chosen, so every category with a real color gets it as
        // background; in dark mode the text above is dimmer when that color's brightness is over
        // 10 on the 0 to 15 scale.
        if(color != null && !color.equals("0"))
            label.setBackgroundColor(Color.parseColor(color));

        // trigger on sort
        if(reorderEnabled) {
            // The first row gets no up handler and the last row no down handler, but both buttons
            // stay visible; moveItem also ignores moves past either end.
            if(position!=0)
                view.findViewById(R.id.sort_up)
                        .setOnClickListener(v -> onSortUp(position, v));
            if(position!=visibleItems.size()-1)
                view.findViewById(R.id.sort_down)
                        .setOnClickListener(v -> onSortDown(position, v));
        } else {
            // GONE also removes the space the buttons would take up.
            view.findViewById(R.id.sort_up).setVisibility(View.GONE);
            view.findViewById(R.id.sort_down).setVisibility(View.GONE);
        }
        return view;
    }

    public Vector<ListItem> getAllItems() {
        return allItems;
    }

    public EinkaufsListeActivity getActivity() {
        return activity;
    }

    /**
     * Counts only visible items, and the cast cuts off the fraction, so 2 of 3 gives 66. With no
     * visible items the division is 0.0/0, which is NaN, and casting NaN to int gives 0.
     */
    public int getBoughtPercent() {
        int bought = 0;
        for (ListItem i : visibleItems) {
            if(i.isBought())
                bought++;
        }
        return (int)((double)bought/visibleItems.size()*100);
    }

    public String getCategory() {
        return currentCategory;
    }

    /**
     * Wenn sich Items geändert haben wird diese Methode aufgerufen:
     *  - Sortiert gekaufte Items ans Ende der Liste, wenn diese Einstellung gewählt wurde.
     *  - Sortiert Items alphabetisch, wenn diese Einstellung gewählt wurde.
     *  - Teilt die Liste in nicht gekaufte und gekaufte Items, wenn diese Einstellung gewählt wurde.
     */
    @Override
    public void notifyDataSetChanged() {
        // sort
        int mode = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("sortierung","1"));
        // mode 2: put bought items at the bottom
        if(mode == 2)
            moveBoughtToEnd();
        // mode 3: sort strictly alphabetically
        else if(mode == 3)
            sortByName();
        // mode 4: sort into two parts; bought/not bought
        else if(mode == 4)
            sortByBoughtSection();
        // Sort mode 1, the default, and any value other than 2 to 4 leave visibleItems in allItems
        // order; modes 2 to 4 replace visibleItems before the view is told to redraw.
        super.notifyDataSetChanged();
    }

    public void setActivity(EinkaufsListeActivity a) {
        activity = a;
    }

    /**
     * Create the Vector of all actually visible items.
     * @param category String
     */
    public void filterByCategory(String category) {
        // Kept so that addItem, removeItemAt and moveItem's callers filter again with the same
        // category.
        currentCategory = category;
        visibleItems = new Vector<>();

        // if we want everything don't filter just copy
        if(category.equals(context.getString(R.string.alle))) {
            // The localized "all" name shows every item in stored order; any other name must match
            // exactly, including case.
            visibleItems.addAll(allItems);

            notifyDataSetChanged();
            return;
        }

        // filter by category
        for(ListItem i : allItems) {
            if(i.getCategory().equals(category))
                visibleItems.add(i);
        }
        notifyDataSetChanged();
    }

    public void setReorderEnabled(boolean enabled) {
        reorderEnabled = enabled;
    }

    /**
     * Clears the file before writing, so indexes are rewritten from 0 in allItems order and
     * removed items leave no keys. Writing firstStart as false here stops ItemStore from adding
     * default units on later starts.
     */
    public void saveItems() {
        SharedPreferences.Editor edit = context.getSharedPreferences("einkaufsListe_save", Context.MODE_PRIVATE).edit();
        edit.clear();
        // Einträge speichern
        int i;
        for(i=0;i<allItems.size();i++) {
            edit.putString(i+"name",allItems.get(i).getName());
            edit.putString(i+"anzahl",allItems.get(i).getAmount());
            edit.putString(i+"kategorie",allItems.get(i).getCategory());
            edit.putString(i+"einheit",allItems.get(i).getUnit());
            edit.putBoolean(i+"gekauft",allItems.get(i).isBought());
        }
        edit.putBoolean("firstStart",false);
        edit.apply();
        // The catalogue is saved in the same call.
        ItemStore.getInstance(context).save();
        // widget-Update
        Intent intent = new Intent(context, ListWidgetProvider.class);
        // An explicit intent to ListWidgetProvider with the update action, sent after the items
        // are written.
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // senden zum Updaten
        context.sendBroadcast(intent);
    }

    /**
     * Swaps within visibleItems, then puts the item back into allItems next to the neighbor it
     * passed, so the stored order follows even when the filter hides items in between. Example:
     * allItems [A, X, B] with X hidden; moving B up past A removes B and inserts it at indexOf(A)
     * + 0, giving [B, A, X].
     */
    public void moveItem(int position, boolean up) {
        // don't move if we are already at the first/last position
        if((up && position!=0) || (!up && position!=visibleItems.size()-1)) {
            ListItem item = visibleItems.get(position);
            ListItem displace = visibleItems.get(up? position-1 : position+1);
            // change order in filter-list
            visibleItems.remove(position);
            visibleItems.add(up? position-1 : position+1, item);
            // change order in allitems
            allItems.remove(item);
            // With sort mode 3 or 4, the refresh below sorts visibleItems again and undoes the
            // visible move, though the new order in allItems remains.
            allItems.add(allItems.indexOf(displace) +(up? 0 : 1), item);
        }
        // redraw
        notifyDataSetChanged();
    }
}
