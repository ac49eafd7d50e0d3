/*
 * Boots the application as a launcher would, under Robolectric, and prints a summary of its first
 * screen. main runs the single test through JUnitCore and turns the result into the process exit
 * code. The test first starts server.ListServer. It then resolves the launcher activity from the
 * package manager instead of naming it, and builds it through its full setup lifecycle. Finally it
 * prints the application and activity classes, the title, the selected category and the text of
 * each list row.
 */
package de.velrivo.einkaufsliste;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way the launcher does, with Robolectric playing the phone, and prints its first
 * screen. Run it with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        server.ListServer.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first activity in this package that answers MAIN with the launcher
        // category; if there is none, this throws.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();

        System.out.println("App: " + activity.getApplication().getClass().getSimpleName() + ", " + activity.getClass().getSimpleName());
        System.out.println("Titel: \"" + activity.getTitle() + "\"");
        System.out.println("Kategorie: " + ((Spinner) activity.findViewById(R.id.kategorieSpinner)).getSelectedItem());
        ListView list = activity.findViewById(R.id.artikelListe);
        System.out.println("Artikel: " + list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            System.out.println("- " + ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.list_item_small)).getText());
    }
}
