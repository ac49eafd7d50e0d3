/*
 * Exercises the home-screen list widget. A widget is created for the provider, its list factory is
 * made through the service and read row by row, a broadcast steps the widget's category, and a tap
 * broadcast built the way the host builds one flips an item's bought flag. Robolectric's host
 * applies neither partial updates nor fill-in intents, so a shadow and two helpers do that work
 * here.
 */
package de.velrivo.einkaufsliste;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import app.shopping.ItemStore;
import app.shopping.ShoppingListAdapter;
import shopping.ListWidgetFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class WidgetTest extends AppTestBase {

    /** Robolectric's widget host leaves out partial updates: apply them to the widget's view. */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // Reapplies the partial views onto the view the shadow holds for this widget, so the
            // category label read later shows the change.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    /** What the widget host shows for a row: its text and the extras of its fill-in intent. */
    private TextView row(RemoteViewsService.RemoteViewsFactory factory, int position) {
        // The row is applied into a spare FrameLayout parent. The cast holds because the row's
        // root view is a TextView.
        RemoteViews views = factory.getViewAt(position);
        // the host's list marks its rows as collection children, which keeps their fill-in intents
        ReflectionHelpers.callInstanceMethod(views, "addFlags", ReflectionHelpers.ClassParameter.from(int.class,
                ReflectionHelpers.getStaticField(RemoteViews.class, "FLAG_WIDGET_IS_COLLECTION_CHILD")));
        return (TextView) views.apply(context, new FrameLayout(context));
    }

    private Intent fillIn(TextView row) {
        // The fill-in response is stored as a tag under the platform's internal fillInIntent id,
        // which is looked up by name. Its mFillIntent field holds the intent the factory set for
        // the row.
        Object response = row.getTag(Resources.getSystem().getIdentifier("fillInIntent", "id", "android"));
        return ReflectionHelpers.getField(response, "mFillIntent");
    }

    @Test
    @Config(shadows = PartialUpdates.class)
    public void widgetListsCategorySwitchesWithArrowsAndTapFlipsItem() {
        ItemStore.getInstance(context).setCategoryColor("Getränke", "0");
        ItemStore.getInstance(context).setCategoryColor("Backwaren", "0");
        saveItems(new Object[]{"Milch", "2", "Getränke", "l", false}, new Object[]{"Brot", "", "Backwaren", "", true});
        EinkaufsListeActivity activity = start().get();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int widgetId = widgets.createWidget(ListWidgetProvider.class, R.layout.list_widget);

        // setupService creates the service, and the factory is requested for this widget's id.
        // onCreate runs first, as a host would call it, before rows are read.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(ListWidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        factory.onCreate();
        assertEquals(2, factory.getCount());
        assertEquals("2 l Milch", row(factory, 0).getText().toString());

        // "Alle", "Backwaren", "Getränke": right steps to "Backwaren"
        context.sendBroadcast(new Intent(ListWidgetFactory.ACTION_RIGHT).setPackage(context.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // idle runs the queued broadcast, so the provider's update is applied before the label is
        // read.
        idle();
        assertEquals("Backwaren", ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.widget_kategory)).getText().toString());
        // The factory reloads only on onDataSetChanged. After the switch it has one row, the
        // bought Brot, marked with a check.
        factory.onDataSetChanged();
        assertEquals(1, factory.getCount());
        TextView bread = row(factory, 0);
        assertEquals("Brot ✔", bread.getText().toString());

        // a tap on the row: the provider's click template with the row's fill-in extras
        shadowOf(activity).clickMenuItem(R.id.action_einheiten1);
        // The provider's click action combined with the row's fill-in extras, as the host would
        // merge them. After it, item 1 (Brot) is no longer bought.
        Intent click = new Intent(context, ListWidgetProvider.class).setAction(ListWidgetProvider.clickAction)
                .putExtras(fillIn(bread));
        context.sendBroadcast(click);
        idle();
        assertFalse(ShoppingListAdapter.getInstance(context).getAllItems().get(1).isBought());
        assertNotNull(activity.findViewById(R.id.artikelListe));
    }
}
