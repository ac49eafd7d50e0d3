/*
 * Turns speech into a new shopping item. startListening launches the platform recogniser for
 * free-form speech. The hosting activity must then pass the recogniser's answer to handleResult.
 * handleResult capitalizes the best match, trims trailing spaces and adds it with amount "1" under
 * the adapter's current category. It also records the item's name in the item store.
 */
package app.shopping;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

import java.util.ArrayList;

/**
 * Spracheingabe: startet die Spracherkennung und macht aus dem erkannten Text einen neuen Artikel.
 */
public class VoiceInput {

    private final Activity activity;

    public VoiceInput(Activity activity) {
        this.activity = activity;
    }

    public void startListening() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // the result comes back through the activity's onActivityResult with request code 552
        activity.startActivityForResult(intent, 552);
    }

    /**
     * A cancelled recognition or an empty result list adds nothing. results.get(0) is the first
     * candidate, so for [Milch, Mich] only Milch becomes an item.
     */
    public void handleResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null)
            return;
        ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (results == null || results.isEmpty())
            return;

        ShoppingListAdapter listAdapter = ShoppingListAdapter.getInstance(activity);
        ListItem item = new ListItem(StringUtils.trimTrailingSpaces(StringUtils.capitalize(results.get(0))), "1", listAdapter.getCategory());
        listAdapter.addItem(item);
        ItemStore.getInstance(activity).addItemName(item);
    }
}
