/*
 * Drives a home-screen widget that lists shopping items and lets the user tick them off. onUpdate
 * wires each widget instance to ListWidgetService for its rows, a broadcast template for row taps,
 * and left and right button broadcasts. onReceive handles a row tap by flipping that item's bought
 * state, saving, and telling the app and every widget to refresh. It also reacts to update
 * requests and category changes. Item data is shared through the ShoppingListAdapter singleton.
 */
package de.velrivo.einkaufsliste;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import shopping.ListWidgetFactory;
import app.shopping.ShoppingListAdapter;

import java.util.Random;

public class ListWidgetProvider extends AppWidgetProvider
{

    public static String clickAction = "click_action";
    public static String categoryExtra = "kategory_extra";
    public static String extraId = "extra_id";
    public static String widgetId = "widget_id";
    Context context;

    public void updateWidgetCategory(Intent intent, Context context) {
        // A missing widget id falls back to 0.
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.list_widget);
        String category = intent.getStringExtra(categoryExtra);

        view.setTextViewText(R.id.widget_kategory, category);

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        // A partial update changes only the category text and keeps the adapter and click intents
        // set in onUpdate.
        widgetManager.partiallyUpdateAppWidget(widgetId, view);

        int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(context,
                ListWidgetProvider.class));
        // Row data is invalidated for every instance of this widget, so each list reloads through
        // its factory.
        widgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.widget_listView);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals(clickAction))
        {
            // toggle the bought state of the clicked item
            ShoppingListAdapter.getInstance(context).getAllItems().get(intent.getIntExtra(extraId, 0)).setBought(!ShoppingListAdapter.getInstance(context).getAllItems().get(intent.getIntExtra(extraId, 0)).isBought());
            // The toggle is saved immediately, so it is persisted before the refresh broadcasts
            // cause other views to reload.
            ShoppingListAdapter.getInstance(context).saveItems();

            // notify the main ui that the list changed
            Intent refreshIntent = new Intent();
            refreshIntent.setAction(EinkaufsListeActivity.LOAD_DATA_ACTION);
            // Any receiver registered for LOAD_DATA_ACTION is told to reload its copy of the list.
            context.sendBroadcast(refreshIntent);

            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            int[] ids = widgetManager.getAppWidgetIds(new ComponentName(context, ListWidgetProvider.class));
            widgetManager.notifyAppWidgetViewDataChanged(ids, R.id.widget_listView);
            // The notify call refreshes the rows, while onUpdate rebuilds each widget's
            // RemoteViews with fresh button intents.
            this.onUpdate(context, widgetManager, ids);
        }

        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            int[] ids = widgetManager.getAppWidgetIds(new ComponentName(context, ListWidgetProvider.class));
            widgetManager.notifyAppWidgetViewDataChanged(ids, R.id.widget_listView);
            this.onUpdate(context, widgetManager, ids);
        }

        // A category extra is checked regardless of the action, so it can arrive together with
        // either branch above.
        if (intent.hasExtra(categoryExtra)) {
            updateWidgetCategory(intent, context);
        }

        // The superclass still dispatches standard widget broadcasts, so an update broadcast that
        // carries widget ids can run onUpdate a second time after the explicit call above.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        this.context = context;
        final int N = appWidgetIds.length;

        for (int i = 0; i < N; i++)
        {
            int appWidgetId = appWidgetIds[i];

            Intent intent = new Intent(context, ListWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // the Uri is needed to differentiate the intents, otherwise the widgets will all have
            // the same data set
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews myListViews = new RemoteViews(context.getPackageName(), R.layout.list_widget);

            // Binds the list view of this instance to ListWidgetService through the per-widget
            // intent.
            myListViews.setRemoteAdapter(appWidgetId, R.id.widget_listView, intent);
            Intent clickIntent = new Intent(context, ListWidgetProvider.class);
            clickIntent.setAction(ListWidgetProvider.clickAction);
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            // One template serves every row of this widget, and each row's fill-in intent is
            // merged into it. From Android 12 that merge needs a mutable PendingIntent.
            PendingIntent clickPendingIntentTemplate = PendingIntent.getBroadcast(context, 0, clickIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            myListViews.setPendingIntentTemplate(R.id.widget_listView, clickPendingIntentTemplate);

            Random r = new Random();
            // Random request codes, from 0 to 543253 here and 0 to 543199 below, usually differ
            // between updates. The system then treats the button PendingIntents as separate rather
            // than reusing an earlier one.
            int requestCode = r.nextInt(543254);
            Intent leftIntent = new Intent();
            leftIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The broadcast is restricted to this app's package, and the widget id tells the
            // receiver which instance was pressed.
            leftIntent.setAction(ListWidgetFactory.ACTION_LEFT);
            leftIntent.setPackage(context.getPackageName());
            myListViews.setOnClickPendingIntent(R.id.widget_left,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            PendingIntent.getBroadcast(context, requestCode, leftIntent,
                                    PendingIntent.FLAG_IMMUTABLE):
                            PendingIntent.getBroadcast(context, requestCode, leftIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT));

            requestCode = new Random().nextInt(543200);
            Intent rightIntent = new Intent();
            rightIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            rightIntent.setAction(ListWidgetFactory.ACTION_RIGHT);
            rightIntent.setPackage(context.getPackageName());
            myListViews.setOnClickPendingIntent(R.id.widget_right,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            PendingIntent.getBroadcast(context, requestCode, rightIntent,
                                    PendingIntent.FLAG_IMMUTABLE) :
                            PendingIntent.getBroadcast(context, requestCode, rightIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT));

            // A full update replaces the whole RemoteViews, including any category text earlier
            // set by updateWidgetCategory.
            appWidgetManager.updateAppWidget(appWidgetId, myListViews);
        }

    }
}
