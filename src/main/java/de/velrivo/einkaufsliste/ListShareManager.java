/*
 * Exports the visible items of the hosting list activity to a server and imports a list back by
 * its numeric ID. export() turns the items into one string in listData and starts ListUploader,
 * which posts that string (or reuses a known listId) and then, by exportMode, downloads a QR image
 * or opens a share chooser. Its onPostExecute shows the ID and keeps its digits in listId.
 * loadList() sets listId and category and starts ListDownloader, which reads JSON items and adds
 * them to the adapter on the UI thread. The context is cast to EinkaufsListeActivity in both
 * directions, and reset() clears listId and the cached image so the next export uploads again.
 */
package de.velrivo.einkaufsliste;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.shopping.ItemStore;
import app.shopping.ListItem;
import app.shopping.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

// Ganze Listen exportieren/importieren
public class ListShareManager {

    /**
     * Must be an EinkaufsListeActivity: export() and both tasks' UI steps cast it to reach
     * listAdapter, views and showMainList().
     */
    Context context;
    /**
     * Serialized export built by export() and read only by ListUploader.doInBackground.
     */
    String listData;
    /**
     * One of "qr", "id" or "share"; read on the background thread for the download or share step
     * and again in onPostExecute for the dialog choice.
     */
    String exportMode;
    /**
     * 0 means the list has no server ID yet; any other value makes ListUploader skip the POST and
     * reuse it, and loadList() uses it as the ID to fetch.
     */
    int listId;
    String category;
    /**
     * Cached QR image: downloaded only while null, so later "qr" exports reuse it until reset()
     * clears it.
     */
    Bitmap qrBitmap = null;

    public ListShareManager(Context context) {
        this.context = context;
    }

    // Liste herunterladen
    public void loadList(int listId, String category) {
        // All downloaded items go into the given category.
        this.listId = listId;
        // The capitalized name is used for every imported item, for the category colour and for
        // the filter, so all three match.
        this.category = StringUtils.capitalize(category);

        new ListDownloader().execute();
    }

    /**
     * After this, the next export posts the list anew and fetches a fresh QR image.
     */
    public void reset() {
        listId = 0;
        qrBitmap = null;
    }

    // Liste exportieren
    public void export(String mode) {

        // Example: amount 2, unit "kg", name "Äpfel", not bought gives "2||kg||Äpfel||false|-|";
        // every item, the last one too, ends with "|-|".
        StringBuilder str = new StringBuilder();

        // Modus: "qr", "id" oder "share"
        exportMode = mode;

        // Exportierte Inhalte: Anzahl, Einheit, Artikel, Erledigt, getrennt durch "||"; Artikel getrennt durch "|-|"

        if (((EinkaufsListeActivity)context).listAdapter.getCount() == 0)
            // Keine Artikel
            Toast.makeText(context, R.string.export_leer, Toast.LENGTH_LONG).show();
        else {

            for (ListItem item : ((EinkaufsListeActivity)context).listAdapter.getVisibleItems()) {
                str.append(item.getAmount());
                str.append("||");
                str.append(item.getUnit());
                str.append("||");
                str.append(item.getName());
                str.append("||");
                str.append(item.isBought() ? "true" : "false");
                str.append("|-|");
            }
            // listData has to be set before the task starts, because doInBackground reads the
            // field.
            listData = str.toString();

            new ListUploader().execute();
        }
    }

    /**
     * Returns the imported items, or null on any network or JSON error; the success flag tells
     * onPostExecute which case happened.
     */
    private class ListDownloader extends AsyncTask<String, Void, ArrayList<ListItem>> {

        ProgressDialog progressDialog;
        boolean success = false;
        /**
         * Lines are appended without separators, so the JSON text is joined into one string.
         */
        StringBuffer response = new StringBuffer();

        protected void onPreExecute() {

            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.import_warten));
            // Not cancelable; it stays until onPostExecute cancels it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected ArrayList<ListItem> doInBackground(String... params) {

            // listId is read from the outer field, so loadList() must set it before execute().
            String httpUrl = "https://lists.example/appsrc/einkaufszettel/appdata/gelis.php?id=" + listId + "&key=YOUR_API_KEY";
            HttpURLConnection urlConnection = null;

            try {
                URL url = new URL(httpUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("User-Agent", System.getProperty("http.agent"));

                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Returning here leaves success false, so onPostExecute shows the failure toast.
                return null;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            success = true;

            // Json-Teile schon am Hintergrundthread zusammenbauen.
            ArrayList<ListItem> list = new ArrayList<>();

            try {
                JSONObject responseObj;
                responseObj = new JSONObject(response.toString());
                JSONObject arrayChild;

                // Keys "1" to length-1 are read as items; for a response with 4 keys, items "1",
                // "2" and "3" are built. A missing key throws and the whole import fails.
                for (int i = 1; i <= responseObj.length() - 1; i++) {
                    arrayChild = responseObj.getJSONObject(i + "");
                    list.add(new ListItem(arrayChild, category));
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any bad item discards the whole list, not just that one entry.
                success = false;
                return null;
            }
            success = true;
            return list;
        }

        // UI-Thread
        protected void onPostExecute(ArrayList<ListItem> list) {

            // Closed first, so the dialog is gone in both the failure and the success path.
            progressDialog.cancel();
            if (!success)
                Toast.makeText(context, R.string.sendenListe_failed1, Toast.LENGTH_LONG).show();
            else {

                // The colour for the category is set before its items are added and the view is
                // filtered to it.
                ItemStore.getInstance(context).setCategoryColor(category, "0");

                // UI-Thread
                for (ListItem item : list) {
                    ((EinkaufsListeActivity)context).listAdapter.addItem(item);
                }

                ((EinkaufsListeActivity)context).listAdapter.filterByCategory(category);
                ((EinkaufsListeActivity)context).showMainList();
            }
        }
    }

    /**
     * Returns the server ID text, or "-1" on failure; onPostExecute decides by that string.
     */
    private class ListUploader extends AsyncTask<String, Void, String> {

        /**
         * Stays null when an existing listId is reused and no POST is made.
         */
        StringBuffer response = null;
        ProgressDialog progressDialog;

        protected void onPreExecute() {

            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.export_warten));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected String doInBackground(String... params) {
            String scriptUrl = "https://lists.example/appsrc/einkaufszettel/appdata/selis.php";
            HttpURLConnection urlConnection = null;
            String urlParams;
            String result;

            try {
                // With a known ID only the QR download or share step runs, so repeat exports don't
                // create new server lists.
                if (listId != 0) {
                    // Liste existiert schon online, vorhandene ID verwenden
                    result = listId + "";
                } else {
                    // Add data to the url
                    // Der String, der übertragen wird
                    urlParams = "list=" + URLEncoder.encode(listData, "UTF-8") + "&key=YOUR_API_KEY";

                    // Create the connection
                    URL url = new URL(scriptUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");
                    // The parameters are URL-encoded and so ASCII, which makes the byte count
                    // equal to the character count that writeBytes sends.
                    urlConnection.setRequestProperty(
                            "Content-Length", urlParams.getBytes().length + "");
                    urlConnection.setRequestProperty(
                            "Content-Language", "en-US");
                    urlConnection.setUseCaches(false);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    //Send request
                    DataOutputStream writer = new DataOutputStream(urlConnection.getOutputStream());
                    // writeBytes writes the low byte of each char, which is enough for the
                    // ASCII-only encoded parameters.
                    writer.writeBytes(urlParams);
                    writer.flush();
                    writer.close();

                    //Get Response
                    InputStream is = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String line;
                    response = new StringBuffer();
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                        // Each line ends with '\r' in the result; later steps keep only the
                        // digits, so this does not matter for the ID.
                        response.append('\r');
                    }
                    reader.close();
                    // Example: a reply "ID 42" becomes "ID 42\r", and the digits give the ID 42.
                    result = response.toString();
                    // An answer without digits (empty, or an error text) holds no ID and fails.
                    if (result.replaceAll("\\D+", "").isEmpty())
                        return "-1";
                }

                // Exportmodus "qr": Bild herunterladen
                if (exportMode.equals("qr")) {
                    // The cached image is reused; after reset() or on the first "qr" export it is
                    // null and is fetched.
                    if (qrBitmap == null) {

                        Log.i("QRDownload", "Start Download");
                        URL fileUrl = null;
                        InputStream imageStream = null;
                        BufferedInputStream bufferedImageStream = null;
                        // Only the digits of the result go into the query, so the trailing '\r'
                        // and any text are removed.
                        String downloadUrl = "https://lists.example/appsrc/einkaufszettel/appdata/get_qr.php?id=" + result.replaceAll("\\D+", "") + "&key=YOUR_API_KEY";

                        // The key parameter is cut from the logged address.
                        Log.i("QRDownload", downloadUrl.replaceAll("&key=[^&]*", ""));
                        try {

                            fileUrl = new URL(downloadUrl);
                            imageStream = fileUrl.openStream();
                            bufferedImageStream = new BufferedInputStream(imageStream);
                            // decodeStream returns null for data it can't decode; then qrBitmap
                            // stays null and no dialog is shown.
                            qrBitmap = BitmapFactory.decodeStream(bufferedImageStream);
                        } catch (Exception e) {
                            Log.e("!!!!!!", String.valueOf(e.getMessage()));
                            e.printStackTrace();
                        } finally {
                            if (imageStream != null) {
                                imageStream.close();
                            }
                            if (bufferedImageStream != null) {
                                bufferedImageStream.close();
                            }
                        }
                    }
                } else if (exportMode.equals("share")) {

                    // "%s" in the string resource is replaced by a link that ends with the list's
                    // digits.
                    String shareText = context.getString(R.string.export_share).replace("%s", "www.lists.example/einkaufsliste/#" + result.replaceAll("\\D+", ""));

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.sharemenu)));
                }

            } catch (Exception e) {

                e.printStackTrace();
                // "-1" is the failure marker that onPostExecute checks for.
                return "-1";

            } finally {
                // A connection exists only when the POST branch ran.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return result;
        }

        // UI-Thread
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            progressDialog.cancel();

            // Any result that contains "-1" counts as a failed export.
            if (result.contains("-1"))
                Toast.makeText(context, R.string.sendenListe_failed, Toast.LENGTH_LONG).show();
            else {
                ((TextView)((EinkaufsListeActivity)context).findViewById(R.id.sendList_id)).setText("ID: " + result);

                // In "qr" mode without an image, only the ID text is updated.
                if (exportMode.equals("qr") && qrBitmap != null) {
                    Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.image_dialog);
                    ImageView image = dialog.findViewById(R.id.dialog_image);
                    image.setImageBitmap(qrBitmap);
                    dialog.show();
                } else if (exportMode.equals("id")) {

                    // In "id" mode the raw result, with its trailing '\r' when it came from the
                    // POST, is shown as the message.
                    new AlertDialog.Builder(context)
                            .setTitle("Share ID")
                            .setMessage(result)
                            .setPositiveButton("Ok", ListUploader::dismissDialog)
                            .show();
                }

                // Keeping the digits makes the next export reuse this ID; "ID 42\r" stores 42.
                listId = Integer.parseInt(result.replaceAll("\\D+", ""));
            }
        }

        private static void dismissDialog(DialogInterface dialog, int which) {

            dialog.dismiss();
        }
    }
}
