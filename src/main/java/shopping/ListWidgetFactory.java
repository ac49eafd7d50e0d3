/*
 * Supplies the rows of a home-screen list widget, showing the shopping list's items for one
 * category at a time. onCreate registers a receiver for the left and right arrow broadcasts and
 * loads the rows. An arrow aimed at this widget id steps the category cyclically and broadcasts an
 * update to ListWidgetProvider, after which onDataSetChanged rebuilds the rows. Each row's click
 * fill-in carries the item's index in the full list, not its row position. onDestroy unregisters
 * the receiver that onCreate registered.
 */
package shopping;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import app.shopping.ItemStore;
import app.shopping.ListItem;
import app.shopping.ShoppingListAdapter;
import de.velrivo.einkaufsliste.ListWidgetProvider;
import de.velrivo.einkaufsliste.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Liefert die Zeilen des Widgets: die Artikel der gewählten Kategorie. Die Pfeile des Widgets
 * blättern durch die Kategorien.
 */
public class ListWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    public static final String ACTION_LEFT = "de.velrivo.einkaufsliste.WIDGET_LEFT";
    public static final String ACTION_RIGHT = "de.velrivo.einkaufsliste.WIDGET_RIGHT";

    private final Context context;
    private final int widgetId;
    /**
     * Starts as the R.string.alle text, which matches every item; stepCategory replaces it with a
     * name from ItemStore's category list.
     */
    private String category;
    // rows of the widget: the items shown and their index in getAllItems()
    private final List<ListItem> items = new ArrayList<>();
    private final List<Integer> indices = new ArrayList<>();

    private final BroadcastReceiver arrowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every factory's receiver hears the arrow broadcasts, so the widget id in the intent
            // decides which one steps its category.
            if (intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) == widgetId)
                stepCategory(intent.getAction());
        }
    };

    public ListWidgetFactory(Context context, Intent intent) {
        this.context = context;
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        category = context.getString(R.string.alle);
    }

    private void stepCategory(String action) {
        List<String> categories = ItemStore.getInstance(context).getCategories();
        int step = action.equals(ACTION_RIGHT) ? 1 : -1;
        // Adding size before the modulo keeps a left step from going negative. With 4 categories
        // at index 0, left gives (0 - 1 + 4) % 4 = 3, the last one. Right from index 3 gives (3 +
        // 1 + 4) % 4 = 0. A category no longer in the list has index -1, so right lands on 0.
        int index = (categories.indexOf(category) + step + categories.size()) % categories.size();
        category = categories.get(index);

        // the provider sets the title and reloads the rows
        Intent update = new Intent(context, ListWidgetProvider.class);
        update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        update.putExtra(ListWidgetProvider.categoryExtra, category);
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        context.sendBroadcast(update);
    }

    @Override
    public void onCreate() {
        IntentFilter filter = new IntentFilter(ACTION_LEFT);
        filter.addAction(ACTION_RIGHT);
        context.registerReceiver(arrowReceiver, filter);
        onDataSetChanged();
    }

    @Override
    public void onDataSetChanged() {
        // Both lists are cleared and refilled together so that items.get(p) and indices.get(p)
        // always describe the same row.
        items.clear();
        indices.clear();
        List<ListItem> allItems = ShoppingListAdapter.getInstance(context).getAllItems();
        for (int i = 0; i < allItems.size(); i++) {
            // The all-category text keeps every item; otherwise only items whose category equals
            // the current one exactly are kept, in the full list's order.
            if (category.equals(context.getString(R.string.alle)) || allItems.get(i).getCategory().equals(category)) {
                items.add(allItems.get(i));
                indices.add(i);
            }
        }
    }

    @Override
    public void onDestroy() {
        context.unregisterReceiver(arrowReceiver);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        ListItem item = items.get(position);
        // The display preference is stored as a string and parsed to the int that formatLabel
        // takes; with nothing stored it is "1".
        String label = item.formatLabel(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("anzeige", "1")));
        // Bought items get their label wrapped by the check-symbol format string.
        if (item.isBought())
            label = String.format(context.getString(R.string.artikelname_checksymbol), label);

        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.simple_list_item);
        row.setTextViewText(R.id.simple_list_text, label);
        Intent fillIn = new Intent();
        // The index into getAllItems() is passed rather than the position, because with a filter
        // row 0 may be item 5 of the full list.
        fillIn.putExtra(ListWidgetProvider.extraId, indices.get(position));
        row.setOnClickFillInIntent(R.id.simple_list_text, fillIn);
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the widget host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids and hasStableIds is false, since the rows change whenever the
        // category or the list changes.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
