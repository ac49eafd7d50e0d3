/*
 * Shows the stored item names in a list and removes an entry when it is long-pressed. The adapter
 * is built over the name list returned by ItemStore. The long-click handler reads the name at the
 * pressed position from the store's list, removes it from the adapter, and refreshes the view.
 */
package de.velrivo.einkaufsliste;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.shopping.ItemStore;

public class AlteArtikelActivity extends AppCompatActivity {

    private boolean removeOldArticle(ArrayAdapter<String> adapter, AdapterView<?> parent, View view,
                                     int position, long id) {
        String selected = ItemStore.getInstance(this).getItemNames().get(position);

        adapter.remove(selected);
        adapter.notifyDataSetChanged();

        // Returning true consumes the long press, so no ordinary click is delivered afterwards.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alte_artikel_bearbeiten);

        ListView oldArticleList = findViewById(R.id.alteArtikel_listView);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_list_item,
                ItemStore.getInstance(this).getItemNames());
        oldArticleList.setAdapter(adapter);
        oldArticleList.setOnItemLongClickListener(
                (parent, view, position, id) -> removeOldArticle(adapter, parent, view, position, id));
    }
}
