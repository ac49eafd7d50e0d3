/*
 * Hands each widget list binding a ListWidgetFactory built from the application context and the
 * binding intent.
 */
package de.velrivo.einkaufsliste;

import android.content.Intent;
import android.widget.RemoteViewsService;

import shopping.ListWidgetFactory;

public class ListWidgetService extends RemoteViewsService
{

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        return new ListWidgetFactory(this.getApplicationContext(), intent);
    }

}
