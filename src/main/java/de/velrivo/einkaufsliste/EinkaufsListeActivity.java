/*
 * Runs every screen of a shopping-list app inside one activity by swapping layouts with
 * setContentView: the main list, the new-item and edit-item forms, category and unit management,
 * and the list-transfer screen. Items live in the ShoppingListAdapter instance, which keeps a full
 * list and a subset filtered by category. Categories, units, colors and known item names come from
 * the ItemStore instance. viewState records where the back key leads from the current screen.
 * Features gated by isPro fall back to checkPurchase, which may ask a web endpoint before offering
 * the purchase. Items are saved in onPause, onStop and onDestroy and after a single delete, and a
 * LOAD_DATA_ACTION broadcast rebuilds the main list.
 */
package de.velrivo.einkaufsliste;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import app.volley.StringRequest;
import app.volley.Volley;

import app.shopping.ListItem;
import app.shopping.BillingManager;
import app.shopping.VoiceInput;
import app.shopping.ShoppingListAdapter;
import app.shopping.ItemStore;
import app.shopping.StringUtils;

import java.util.Locale;
import java.util.Objects;

/**
 * Several fields are set by one screen and read later by that screen's callbacks. selectedColor
 * belongs to the category dialogs, selectedItem to the edit form and doubleClickPosition to the
 * main list, so each is only meaningful while its screen is showing.
 */
public class EinkaufsListeActivity extends AppCompatActivity {

    /**
     * Obtained through ShoppingListAdapter.getInstance. The main list, the print and share texts,
     * and the delete and toggle actions all read items through it.
     */
    protected ShoppingListAdapter listAdapter;
    private ItemStore itemStore;
    /**
     * Mirrors the "kategorie" preference. It is updated whenever the main spinner selection
     * changes and is shown in the title of the share chooser.
     */
    private String selectedCategory;
    /**
     * Read from the "darkmode" preference in onCreate. onResume compares it with the preference
     * again and recreates the activity when they differ.
     */
    private boolean darkMode;
    /**
     * Names where the back key leads, not the screen being shown; see onKeyDown.
     */
    private ViewState viewState;
    /**
     * Color chosen in a category dialog, where "0" means no color. Opening a category dialog or
     * the new-category screen resets it to "0". The color pickers overwrite it, and saveCategory
     * or saveNewCategory hand it to the ItemStore.
     */
    private String selectedColor;
    /**
     * Starts false on every activity creation, and the sort menu entry flips it. Its value is
     * pushed into the adapter each time it changes.
     */
    private boolean reorderEnabled = false;
    /**
     * Set by showItemEdit and read by saveItemChanges and deleteItem, which run from that form's
     * buttons.
     */
    private ListItem selectedItem;
    private EinkaufszettelApplication app;
    private ListShareManager shareHelper;
    private BroadcastReceiver syncReceiver;
    /**
     * The same string is used by the receiver's IntentFilter and by its onReceive check.
     */
    public static String LOAD_DATA_ACTION = "de.velrivo.einkaufsliste.LOAD_DATA";
    private VoiceInput voiceInput;
    private ActivityResultLauncher<Intent> settingsLauncher;
    private ActivityResultLauncher<Intent> scanLauncher;
    /**
     * The scan launcher's callback passes this value as the request code. onActivityResult
     * compares against the same field, so a scan result is recognised whatever value the field
     * holds.
     */
    public static int SCAN_REQUEST_CODE;
    /**
     * Holds -1 when no first tap is pending. With the "doppelklick" preference on, it stores the
     * row of the first tap so that a second tap on that same row toggles the item.
     */
    private int doubleClickPosition = -1;

    /**
     * SCHLIESSEN is set by the main list, and back there finishes the activity. LISTE_ANSICHT is
     * set by the secondary screens, and back returns to the main list. KATEGORIE_ANSICHT is set by
     * the new-category screen, and back returns to the category list. EINHEIT_ANSICHT is set by
     * the new-unit screen, and back returns to the unit list.
     */
    private enum ViewState {
        SCHLIESSEN,LISTE_ANSICHT,KATEGORIE_ANSICHT, EINHEIT_ANSICHT
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Wires the shared objects, registers the sync receiver, handles an incoming link, applies the
     * theme and registers both result launchers. It ends by building the main list. The launchers
     * are registered here because registerForActivityResult must be called before the activity
     * reaches the started state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (EinkaufszettelApplication) getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        shareHelper = new ListShareManager(this);

        itemStore = ItemStore.getInstance(this);
        // Runs on every creation of the activity, including the recreate that onResume triggers
        // after a dark-mode change.
        itemStore.incrementStartCount();
        // With no stored category, the localized "alle" string is used, which the code treats as
        // the pseudo-category for all items.
        selectedCategory = prefs.getString("kategorie",getString(R.string.alle));
        listAdapter = ShoppingListAdapter.getInstance(getApplicationContext());

        // Gives the adapter a reference back to this activity. The initial reorder flag is applied
        // before any list is shown.
        listAdapter.setActivity(this);
        listAdapter.setReorderEnabled(reorderEnabled);


        // A broadcast refreshes the adapter and rebuilds the main screen, replacing whatever
        // screen was open.
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context appContext, Intent intent) {
                if (intent.getAction().equals(LOAD_DATA_ACTION)) {
                    listAdapter.notifyDataSetChanged();
                    showMainList();
                }
            }
        };

        // Paired with unregisterReceiver in onDestroy, so the receiver lives for exactly one
        // activity instance.
        registerReceiver(syncReceiver, new IntentFilter(LOAD_DATA_ACTION));


        listAdapter = ShoppingListAdapter.getInstance(this);

        // A launch with a data URI carries a shared list id after the first '#'. When there is no
        // '#', indexOf returns -1, so substring(0) takes the whole URI text.
        Uri uri = getIntent().getData();
        if(uri != null){
            String text = uri.toString();
            String id = text.substring(text.indexOf("#")+1);

            Log.i("!!!!!",id);

            // Builds the transfer screen before the import dialog is created on top of it.
            showShareView();

            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.id_dialog);
            dialog.setTitle(getString(R.string.sendenListe_empfangen));

            // The id from the link is pre-filled and then hidden, so the user only types a
            // category name. onIdImportConfirm shows the field again if the id does not parse.
            final EditText idField = dialog.findViewById(R.id.et_id_id);
            idField.setText(id);

            dialog.findViewById(R.id.et_id_id).setVisibility(View.GONE);

            Button confirmButton = dialog.findViewById(R.id.btn_id_ok);
            // On confirm, the dialog and the pressed button go to onIdImportConfirm.
            confirmButton.setOnClickListener(button -> onIdImportConfirm(dialog,button));

            dialog.show();

        }

        voiceInput = new VoiceInput(this);

        // Sets the theme before any layout is inflated by showMainList below, so the views built
        // there use the chosen style.
        setDarkMode(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("darkmode",false));
        setTheme(isDarkMode() ? R.style.Custom_Dark : R.style.Theme_Standart);

        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onSettingsResult);
        // The scan result is routed into onActivityResult with SCAN_REQUEST_CODE, so QR results
        // share the older result-handling path.
        scanLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onActivityResult(SCAN_REQUEST_CODE, result.getResultCode(), result.getData()));

        // Runs in every case. After a link launch, the transfer screen set above is replaced by
        // the main list while the import dialog stays open over it.
        showMainList();
    }

    private void onSpeechResult(ActivityResult result) {
        voiceInput.handleResult(result.getResultCode(),result.getData());
    }

    /**
     * Rebuilding the main list re-reads preferences changed in settings, such as keep-screen-on,
     * the progress bar and the category. A dark-mode change is caught by onResume instead.
     */
    private void onSettingsResult(ActivityResult result) {
        showMainList();
    }

    private void onIdImportConfirm(Dialog dialog, View view) {
        final EditText idField = dialog.findViewById(R.id.et_id_id);
        final EditText categoryField = dialog.findViewById(R.id.et_id_kat);

        // Both fields must be filled in. An id that is no decimal number fitting in an int (say
        // from a link) is refused, and its field is shown so that it can be put right.
        if(categoryField.getText().toString().equals("") || idField.getText().toString().equals("")){
            showToast(getString(R.string.import_notext_nokat));
        } else {
            try {
                // The dialog closes only after a successful parse and loadList call. For example,
                // "00123" is passed as 123, while "12a" or "3000000000" throws
                // NumberFormatException and the dialog stays open.
                shareHelper.loadList(Integer.parseInt(idField.getText().toString()),categoryField.getText().toString());
                dialog.dismiss();
            } catch (NumberFormatException e) {
                idField.setVisibility(View.VISIBLE);
                showToast(getString(R.string.import_notext_nokat));
            }
        }
    }

    /**
     * Uses the same checks as the link import, but the QR dialog's id field is always visible. A
     * bad id only produces a toast, and the dialog stays open for correction.
     */
    private void onQrImportConfirm(EditText categoryField, EditText idField, Dialog dialog, View view) {
        if(categoryField.getText().toString().equals("") || idField.getText().toString().equals("")){
            showToast(getString(R.string.import_notext_nokat));
        } else {
            try {
                shareHelper.loadList(Integer.parseInt(idField.getText().toString()),categoryField.getText().toString());
                dialog.dismiss();
            } catch (NumberFormatException e) {
                showToast(getString(R.string.import_notext_nokat));
            }
        }
    }

    /**
     * The "alle" pseudo-category cannot be deleted, and a long press on it does nothing. The
     * positive button removes only the category and keeps its items, while the negative button
     * also removes its items. Returning true consumes the long press so the row's normal click
     * does not follow.
     */
    private boolean onCategoryLongClick(AdapterView<?> adapterView, View v, int i, long l) {

        if (!itemStore.getCategoryAt(i).equals(getString(R.string.alle))) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.kat_loeschen_title))
                    .setMessage(getString(R.string.kat_loeschen_msg))

                    .setPositiveButton(R.string.kat_loeschen_mov,(dialog, which) -> deleteCategoryKeepItems(i, dialog, which))

                    .setNegativeButton(R.string.kat_loeschen_del,(dialog, which) -> deleteCategory(i, dialog, which))
                    .show();
        }
        return true;
    }

    /**
     * The category name is read by position and its items are removed before removeCategoryAt
     * runs, while pos still refers to that category. The category list is then rebuilt.
     */
    private void deleteCategory(int pos, DialogInterface dialog, int which) {
        listAdapter.removeCategoryItems(itemStore.getCategoryAt(pos));
        itemStore.removeCategoryAt(pos);

        showCategoryList();
    }

    /**
     * Only the category entry is removed, so its items keep the old category name. showItemEdit
     * later falls back to "Alle" for such a name.
     */
    private void deleteCategoryKeepItems(int i, DialogInterface dialog, int which) {
        itemStore.removeCategoryAt(i);

        showCategoryList();

    }


    /**
     * Builds the edit dialog in code: a name field pre-filled with the category, then a color
     * button and a swatch. The dialog is not offered for the "alle" entry. The original name is
     * captured by the OK handler so that the rename knows the old key.
     */
    private void onCategoryClick(AdapterView<?> adapterView, View v, int i, long l) {
        if (!itemStore.getCategoryAt(i).equals(getString(R.string.alle))) {

            final String category = itemStore.getCategoryAt(i);

            // Reset on every opening, so saving without choosing a color passes "0" to
            // renameCategory.
            selectedColor = "0";

            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            LinearLayout linear = new LinearLayout(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            linear.setLayoutParams(params);
            linear.setOrientation(LinearLayout.VERTICAL);

            final EditText input = new EditText(this);
            input.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
            input.setText(category);

            linear.addView(input);

            final View swatch = new View(this);
            swatch.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));

            float density = getResources().getDisplayMetrics().density;
            // Converts 42 density-independent pixels to pixels, rounding by adding 0.5 before the
            // cast. At density 2.0 this gives 84.5, which becomes 84. At density 2.625 it gives
            // 110.25 + 0.5 = 110.75, which becomes 110.
            int swatchHeight = (int) (42 * density + 0.5f);

            swatch.getLayoutParams().height = swatchHeight;

            String color = itemStore.getCategoryColor(category);

            // A stored color of null or "0" means no color, and the swatch then keeps no
            // background. Any other value goes to Color.parseColor, which throws
            // IllegalArgumentException for text it cannot read.
            if(color != null && !color.equals("0")){
                swatch.setBackgroundColor(Color.parseColor(color));
            }

            Button colorButton = new Button(this);
            colorButton.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
            colorButton.setText(R.string.choose_color);
            colorButton.setOnClickListener(button -> pickCategoryColor(swatch,button));

            // The color controls are added only for pro users or when the device language is
            // German. Otherwise the dialog holds just the name field.
            if(isPro() || Locale.getDefault().getLanguage().equals("de")) {
                linear.addView(colorButton);
                linear.addView(swatch);
            }

            alert.setTitle(getString(R.string.kategorie));
            alert.setView(linear);

            // Setting OK Button
            alert.setPositiveButton("Ok", (dialog, which) -> saveCategory(input,category,dialog,which));

            alert.show();
        }
    }

    /**
     * Pro users get a list of the color map's names. Everyone else is sent to checkPurchase. The
     * names array is built once and captured by the click lambda, so the index the dialog returns
     * maps back to the same key.
     */
    private void pickCategoryColor(View swatch, View button) {
        if(isPro()) {
            final String[] colors = itemStore.getColorMap().keySet().toArray(new String[0]);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Farbe wählen..");
            builder.setItems(colors,(dialog, colorIndex) -> applyColorChoice(colors, swatch, dialog, colorIndex));
            builder.show();
        } else {
            checkPurchase();
        }
    }

    /**
     * Renames the category in the store together with the current selectedColor, then moves every
     * item carrying the old name to the new one. The category list is rebuilt afterwards.
     */
    private void saveCategory(EditText input, String category, DialogInterface dialog, int which) {
        final String value = input.getText().toString();

        itemStore.renameCategory(category,value,selectedColor);
        listAdapter.renameItemCategory(category,value);

        showCategoryList();
    }

    /**
     * The map value "0" hides the swatch and clears the choice. Any other value is shown on the
     * swatch and kept in selectedColor for saveCategory. The value is fetched from the map again
     * rather than reused.
     */
    private void applyColorChoice(String[] colors, View swatch, DialogInterface dialog, int colorIndex) {
        if (!Objects.equals(itemStore.getColorMap().get(colors[colorIndex]), "0")) {
            swatch.setVisibility(View.VISIBLE);
            selectedColor = itemStore.getColorMap().get(colors[colorIndex]);
            swatch.setBackgroundColor(Color.parseColor(selectedColor));
        } else {
            swatch.setVisibility(View.INVISIBLE);
            selectedColor = "0";
        }
    }

    /**
     * Unlike categories, a unit is removed at once with no confirmation dialog. Returning true
     * keeps a click from following the long press.
     */
    private boolean onUnitLongClick(AdapterView<?> adapterView, View v, int i, long l) {
        itemStore.removeUnitAt(i);

        showUnitList();

        return true;
    }

    /**
     * Applies the same rule as applyColorChoice, but to the swatch on the new-category layout
     * found by id. It is therefore only valid while that layout is the content view.
     */
    private void onCategoryColorChosen(String[] colors, DialogInterface dialog, int colorIndex) {
        if (!Objects.equals(itemStore.getColorMap().get(colors[colorIndex]), "0")) {
            findViewById(R.id.kategorie_neu_farbe).setVisibility(View.VISIBLE);
            selectedColor = itemStore.getColorMap().get(colors[colorIndex]);
            findViewById(R.id.kategorie_neu_farbe).setBackgroundColor(Color.parseColor(selectedColor));
        } else {
            findViewById(R.id.kategorie_neu_farbe).setVisibility(View.INVISIBLE);
            selectedColor = "0";
        }
    }

    private void shareQr(View view){
        // Each transfer button hands ListShareManager.export its own mode string: "qr", "id" or
        // "share".
        shareHelper.export("qr");
    }

    private void shareId(View view){
        shareHelper.export("id");
    }

    private void shareText(View view){
        shareHelper.export("share");
    }

    public void closeActivity(){
        finish();
    }

    /**
     * Builds the new-item form. Back returns to the main list. Name suggestions come from the
     * stored item names. The category spinner preselects the given category and the unit spinner
     * preselects "x". The keyboard opens on the name field.
     */
    public void showNewItemView(String category){

        setContentView(R.layout.neuerartikel_v2);
        viewState = ViewState.LISTE_ANSICHT;
        setTitle(getString(R.string.neuButton));

        // Initialize Auto Complete Text
        ArrayAdapter<String> nameAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, itemStore.getItemNames());

        final AutoCompleteTextView autoCompleteTextView = findViewById(R.id.autoCompleteTextView);
        autoCompleteTextView.setAdapter(nameAdapter);

        // Tapping the field opens the full suggestion list even before anything is typed.
        autoCompleteTextView.setOnClickListener(view -> showDropDown(autoCompleteTextView,view));

        autoCompleteTextView.setOnKeyListener((view, i, keyEvent) -> onNewItemKey(view,i,keyEvent));

        // Spinner Drop down elements
        final Spinner auswahlSp = findViewById(R.id.neuerArtikel_kategorieSpinner);

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, itemStore.getCategories());

        // Dropdown layout style
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        auswahlSp.setAdapter(dataAdapter);

        // A category that is not in the store, for example one already deleted, falls back to the
        // literal "Alle". If that is missing as well, getPosition returns -1.
        int pos = dataAdapter.getPosition(!itemStore.getCategories().contains(category) ? "Alle" : category);

        // Show default category
        auswahlSp.setSelection(pos);

        final Spinner einheitSp = findViewById(R.id.neuerArtikel_einheitenSpinner);

        // Creating adapter for spinner
        dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, itemStore.getUnits());

        // Dropdown layout style
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        einheitSp.setAdapter(dataAdapter);

        // Show default unit
        einheitSp.setSelection(dataAdapter.getPosition("x"));

        final View button = findViewById(R.id.neuerArtikel_button);
        // The plain add button returns to the main list. The continue button rebuilds this form
        // for the next item.
        button.setOnClickListener(this::onAddItemClick);
        findViewById(R.id.neuerArtikel_weiter).setOnClickListener(this::onAddAndContinueClick);

        ((EditText)findViewById(R.id.neuerArtikel_anzahl)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.toString().equals("")){
                    einheitSp.setVisibility(View.GONE);
                    findViewById(R.id.neuer_artikel_optional).setVisibility(View.VISIBLE);
                } else {
                    einheitSp.setVisibility(View.VISIBLE);
                    findViewById(R.id.neuer_artikel_optional).setVisibility(View.GONE);
                }
            }
        });

        // Focuses the name field and asks the input method to show the keyboard, so typing can
        // start immediately.
        autoCompleteTextView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(autoCompleteTextView, 0);
    }

    private void onAddAndContinueClick(View v) {
        createItem(true);
        Toast.makeText(this,getString(R.string.artikelErstellt),Toast.LENGTH_SHORT).show();
    }

    private void onAddItemClick(View v) {
        createItem(false);
    }   

    /**
     * Enter or D-pad center on key-down adds the item and keeps the form open, like the continue
     * button. Returning true consumes the key so the text field does not also act on it. Key-up
     * events and other keys return false.
     */
    private boolean onNewItemKey(View view, int keyCode, KeyEvent event) {
        // If the event is a key-down event on the "enter" button
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
            createItem(true);
            Toast.makeText(this,getString(R.string.artikelErstellt),Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    /**
     * Builds an HTML page of the visible items that are not yet bought, loads it into an
     * off-screen WebView, and starts printing from onPageFinished. The print adapter needs the
     * finished page.
     */
    public void printList(){
        WebView webView = new WebView(this);

        String html = "<html><body>" +
                "<h1>Einkaufszettel</h1>" +
                "<br><br>" +
                "<h3>";

        for(ListItem item : listAdapter.getVisibleItems()){
            if(!item.isBought()){
                // The display mode handed to formatLabel comes from the string preference
                // "anzeige", parsed as an int, with a default of "1". It is read again for every
                // item.
                html += "- "+item.formatLabel(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("anzeige","1")))+"<br>";
            }

        }

        html+="</h3></body></html>";

        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        webView.setWebViewClient(new WebViewClient(){
            // Returning false lets the WebView load any link itself instead of handing it to
            // another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                createWebPrintJob(view);
            }
        });
    }

    /**
     * Creates the print job from the loaded WebView with the app name plus " Document" as the job
     * name and default print attributes. The system print dialog takes over from here.
     */
    private void createWebPrintJob(WebView webView) {

        //  Get a PrintManager instance
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

        // Get a print adapter instance
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

        // Create a print job with name and adapter instance
        String jobName = getString(R.string.app_name) + " Document";
        printManager.print( jobName, printAdapter, new PrintAttributes.Builder().build());
    }


    /**
     * Nothing is shared when the adapter reports zero items. Otherwise the text lists every
     * visible item, bought ones included, unlike printList. The chooser title carries the selected
     * category in parentheses.
     */
    public void shareList(){
        if(listAdapter.getCount() == 0){
            Toast.makeText(this,getString(R.string.error_share_keineArtikel),Toast.LENGTH_LONG).show();
        } else {
            StringBuilder text = new StringBuilder("Einkaufszettel:\n\n");

            for(ListItem i : listAdapter.getVisibleItems())
                text.append("- ").append(i.formatLabel(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("anzeige", "1")))).append("\n");


            text.append("\n").append(getString(R.string.playstore)).append(" (Android App)");

            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_TEXT, text.toString());
            i.setType("text/plain");

            startActivity(Intent.createChooser(i, "(" + selectedCategory + ") " + getResources().getText(R.string.sharemenu)));
        }
    }

    /**
     * When BillingManager.isUnlocked() returns true, a dialog offers buy, cancel and more
     * information, and shows the price from getPrice. Otherwise it shows the same apology as
     * showPurchaseError.
     */
    public void showProDialog(){

        final BillingManager billing = BillingManager.getInstance(this);

        final String ben = billing.getPrice();

        if(billing.isUnlocked()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    //set positive button
                    .setPositiveButton(R.string.Buy, (dialog, which) -> onBuyClick(dialog, which)
                    )
                    //set negative button
                    .setNegativeButton(R.string.alert_cancel, (dialog, which) -> ignoreClick(dialog, which)
                    )
                    .setNeutralButton("Mehr Infos", (dialog, which) -> onMoreInfoClick(dialog, which)
                    )
                    .setTitle("Pro-Version")
                    .setMessage("Diese Funktion gibt es nur in der Pro-Version. Mit dem Kauf der Pro-Version unterstützt du mich bei der Weiterentwicklung der App und wirst alle kommenden Funktionen nutzen können. Wenn du mich in der Vergangenheit bereits unterstützt hast schicke mir einfach eine Mail an mail@devsite.example!\n\nPreis: "+ben)
                    .show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.spend_no_connection).setTitle("Sorry");
            AlertDialog  dialog = builder.create();
            dialog.setButton(AlertDialog.BUTTON_POSITIVE,"OK" ,(dialog1, which) -> dismissDialog(dialog1, which));

            // Show the AlertDialog using .show()
            dialog.show();

        }
    }

    /**
     * Opens the pro information page in whatever app handles ACTION_VIEW for web links.
     */
    private void onMoreInfoClick(DialogInterface dialog, int which) {
        Intent i1 = new Intent(Intent.ACTION_VIEW);
        i1.setData(Uri.parse("https://appmaker.example/app/pro/"));
        startActivity(i1);
    }

    /**
     * AlertDialog buttons dismiss their dialog by themselves, so cancel needs no further action.
     */
    private static void ignoreClick(DialogInterface dialog, int which) {
        // ignore
    }

    /**
     * Starts the purchase flow, passing this activity to the billing helper.
     */
    private void onBuyClick(DialogInterface dialog, int which) {
        BillingManager.getInstance(this).launchPurchase(this);
    }

    /**
     * Shown when the purchase check fails or the server refuses the purchase, with a single OK
     * button that closes it.
     */
    public void showPurchaseError(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.spend_no_connection).setTitle("Sorry");

        AlertDialog  dialog = builder.create();
        dialog.setButton(AlertDialog.BUTTON_POSITIVE,"OK" ,(dialog1, which) -> dismissErrorDialog(dialog1, which));

        // Show the AlertDialog using .show()
        dialog.show();
    }


    private static void dismissErrorDialog(DialogInterface dialog1, int which) {
        dialog1.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog1, int which) {
        dialog1.dismiss();
    }

    /**
     * Opens the new-category form. Back from here returns to the category list. selectedColor is
     * reset so an untouched form saves "0".
     */
    private void showNewCategoryView(View v){
        EditText input;
        setContentView(R.layout.kategorieansicht_neu);
        viewState = ViewState.KATEGORIE_ANSICHT;

        selectedColor = "0";
        
        input = findViewById(R.id.kategorieNeu_name);
        
        input.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, 0);

        findViewById(R.id.kategorie_neu_farbe_btn).setOnClickListener(this::pickNewCategoryColor);

        findViewById(R.id.kategorieNeu_button).setOnClickListener(view -> saveNewCategory(input,view));
    }

    /**
     * Works like pickCategoryColor, but the choice lands on the new-category layout's swatch
     * through onCategoryColorChosen. Non-pro users go to checkPurchase.
     */
    private void pickNewCategoryColor(View view) {
        if(isPro()) {
            final String[] colors = itemStore.getColorMap().keySet().toArray(new String[0]);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Farbe wählen..");
            builder.setItems(colors, (dialog, colorIndex) -> onCategoryColorChosen(colors, dialog, colorIndex));
            builder.show();
        } else {
            checkPurchase();
        }
    }

    /**
     * The category is created by setCategoryColor with the typed name and the current
     * selectedColor. The category list is rebuilt, and the keyboard opened by showNewCategoryView
     * is then hidden.
     */
    private void saveNewCategory(EditText input, View v) {

        itemStore.setCategoryColor(input.getText().toString(),selectedColor);

        showCategoryList();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

    }

    /**
     * Lists the categories with each row tinted by its stored color. Back returns to the main
     * list. A tap edits a category and a long press deletes one.
     */
    public void showCategoryList(){
        setContentView(R.layout.kategorieansicht);
        viewState = ViewState.LISTE_ANSICHT;
        
        setTitle(getString(R.string.kategorie_verwalten));
        
        ListView listView = findViewById(R.id.kategorie_liste);
        
        // This local name hides the listAdapter field for the rest of the method. The click
        // handlers it installs still work on the field.
        ListAdapter listAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item, itemStore.getCategoriesArray()) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view;

                // The color is looked up by the row's text, so rows are matched to categories by
                // name.
                String color = itemStore.getCategoryColor(textView.getText().toString());

                if(color != null && !color.equals("0")){
                    int colorCode = Color.parseColor(color);

                    view.setBackgroundColor(colorCode);


                } else {
                    // Rows are recycled through convertView, so an uncolored row must be reset to
                    // the theme's window background. Otherwise it would keep the color of the
                    // category it last showed.
                    TypedValue typedValue = new TypedValue();

                    Resources.Theme theme = getTheme();
                    if (theme.resolveAttribute(android.R.attr.windowBackground, typedValue, true)) {
                        int colorCode = typedValue.data;
                        view.setBackgroundColor(colorCode);
                    }

                }
                if(isDarkMode()){

                    // In dark mode, light text (#eeeeee) is used on uncolored rows and on colors
                    // whose StringUtils.colorBrightness is 10 or less. Grey text (#aaaaaa) is used
                    // on every other color.
                    if(color == null || color.equals("0") || StringUtils.colorBrightness(color) <= 10){
                        ((TextView)view.findViewById(R.id.simple_list_text)).setTextColor(Color.parseColor("#eeeeee"));

                    } else {
                        ((TextView)view.findViewById(R.id.simple_list_text)).setTextColor(Color.parseColor("#aaaaaa"));
                    }
                }


                return view;
            }
        };

        listView.setAdapter(listAdapter);

        listView.setTextFilterEnabled(true);

        listView.setOnItemClickListener((adapterView, v, i, l) -> onCategoryClick(adapterView,v,i,l));

        listView.setOnItemLongClickListener((adapterView, v, i, l) -> onCategoryLongClick(adapterView,v,i,l));

        findViewById(R.id.kategorie_neu).setOnClickListener(this::showNewCategoryView);

    }

    /**
     * Lists the units, with light text in dark mode only. Back returns to the main list. A long
     * press deletes a unit, and the add button opens the new-unit form.
     */
    public void showUnitList(){
        setContentView(R.layout.einheitansicht);
        viewState = ViewState.LISTE_ANSICHT;

        setTitle(getString(R.string.einheit_verwalten));
        
        ListView listView = findViewById(R.id.einheit_liste);
        
        ListAdapter listAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item, itemStore.getUnitsArray()) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                if(isDarkMode()){
                    ((TextView)view.findViewById(R.id.simple_list_text)).setTextColor(Color.parseColor("#eeeeee"));
                }
                
                return view;
            }
        };

        listView.setAdapter(listAdapter);

        listView.setTextFilterEnabled(true);

        listView.setOnItemLongClickListener((adapterView, v, i, l) -> onUnitLongClick(adapterView,v,i,l));

        findViewById(R.id.einheit_neu).setOnClickListener(this::showNewUnitView);

    }

    /**
     * Opens the new-unit form. Back from here returns to the unit list.
     */
    private void showNewUnitView(View v){
        setContentView(R.layout.einheitansicht_neu);
        viewState = ViewState.EINHEIT_ANSICHT;

        final EditText input = findViewById(R.id.einheitNeu_name);

        input.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, 0);

        findViewById(R.id.einheitNeu_button).setOnClickListener(view -> addUnit(input,view));
    }

    /**
     * The typed text is stored as a unit as it is. The unit list is then rebuilt and the keyboard
     * hidden.
     */
    private void addUnit(EditText input, View view) {

        itemStore.addUnit(input.getText().toString());

        showUnitList();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

    }

    /**
     * Builds the main screen. Back here finishes the activity. The adapter is filtered to the
     * stored category before the list is attached. The spinner's color-tinted dropdown selects
     * which category is shown.
     */
    public void showMainList(){
        setContentView(R.layout.main);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Keep-screen-on follows the "bildschirm_anlassen" preference on every rebuild of this
        // screen.
        findViewById(R.id.artikelListe).setKeepScreenOn(prefs.getBoolean("bildschirm_anlassen", false));
        
        viewState = ViewState.SCHLIESSEN;
        setTitle("");
        
        listAdapter.filterByCategory(PreferenceManager.getDefaultSharedPreferences(this).getString("kategorie", getString(R.string.alle)));
        
        Spinner categorySP = findViewById(R.id.kategorieSpinner);
        
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, itemStore.getCategories()){

            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);

                // Tints each dropdown row by its category's stored color, as the category list
                // does. Dark mode text colors are adjusted only for tinted rows here.
                String col = itemStore.getCategoryColor(((TextView) view).getText().toString());

                if(col != null && !col.equals("0")){
                    int colorInt = Color.parseColor(col);

                    view.setBackgroundColor(colorInt);

                    if(isDarkMode()){
                        if(StringUtils.colorBrightness(col) <= 10){
                            ((TextView)view).setTextColor(Color.parseColor("#eeeeee"));

                        } else {
                            ((TextView)view).setTextColor(Color.parseColor("#aaaaaa"));
                        }
                    }
                } else {
                    // Resets recycled dropdown rows to the theme background, so a former tint does
                    // not carry over.
                    TypedValue typedValue = new TypedValue();

                    Resources.Theme theme = getTheme();
                    if (theme.resolveAttribute(android.R.attr.windowBackground, typedValue, true)) {
                        int colorCode = typedValue.data;
                        view.setBackgroundColor(colorCode);
                    }

                }

                return view;
            }

        };

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySP.setAdapter(dataAdapter);
        
        categorySP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                 @Override
                                                 public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                                     // A new selection re-filters the list, records the
                                                     // category in the field and in the "kategorie"
                                                     // preference, and recomputes the progress bar from
                                                     // the bought percentage.
                                                     listAdapter.filterByCategory(adapterView.getItemAtPosition(i).toString());
                                                     selectedCategory = adapterView.getItemAtPosition(i).toString();

                                                     SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(EinkaufsListeActivity.this).edit();
                                                     editor.putString("kategorie",adapterView.getItemAtPosition(i).toString());
                                                     editor.apply();

                                                     ((ProgressBar)findViewById(R.id.fortschritt)).setProgress(listAdapter.getBoughtPercent());
                                                 }

                                                 @Override
                                                 public void onNothingSelected(AdapterView<?> adapterView) {

                                                 }
                                             }
        );
        
        // show default category
        categorySP.setSelection(dataAdapter.getPosition(listAdapter.getCategory()));
        
        ListView listView = findViewById(R.id.artikelListe);
        
        listView.setAdapter(listAdapter);
        
        listView.setTextFilterEnabled(true);
        
        // A tap toggles bought, subject to the double-tap rule, and a long press opens the edit
        // form.
        listView.setOnItemClickListener((adapterView, v, i, l) -> onItemClick(adapterView,v,i,l));

        listView.setOnItemLongClickListener((adapterView, v, i, l) -> showItemDetail(adapterView, v, i, l));
        // The progress bar is made visible only when "zeige_fortschritt" is set. This method never
        // hides it.
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("zeige_fortschritt",false)){
            findViewById(R.id.fortschritt).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the edit form for the item at the tapped row's position. Returning true stops a click
     * from following.
     */
    private boolean showItemDetail(AdapterView<?> adapterView, View v, int i, long l) {
        showItemEdit((ListItem)listAdapter.getItem(i));
        return true;
    }

    /**
     * With "doppelklick" off, every tap toggles. With it on, a first tap on row 3 sets
     * doubleClickPosition to 3 and toggles nothing. A second tap on row 3 toggles and resets it to
     * -1. A tap on row 5 instead just moves the pending row to 5.
     */
    private void onItemClick(AdapterView<?> parent, View v, int i, long l) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if(doubleClickPosition != i && prefs.getBoolean("doppelklick", false)){
            doubleClickPosition = i;
        } else {
            ListItem item = (ListItem) listAdapter.getItem(i);
            // The tapped item is looked up in the full list by indexOf and changed there.
            // Re-filtering then rebuilds the visible list from the full list.
            listAdapter.getAllItems().get(listAdapter.getAllItems().indexOf(item)).setBought(!item.isBought());
            listAdapter.filterByCategory(listAdapter.getCategory());
            listAdapter.notifyDataSetChanged();

            ((ProgressBar) findViewById(R.id.fortschritt)).setProgress(listAdapter.getBoughtPercent());
            doubleClickPosition = -1;
        }
    }


    /**
     * Fills the edit form from the item and remembers it in selectedItem. A category or unit no
     * longer in the store falls back to "Alle" or "x". Back returns to the main list.
     */
    public void showItemEdit(ListItem item){
        selectedItem = item;
        
        setContentView(R.layout.artikelansicht);
        viewState = ViewState.LISTE_ANSICHT;

        setTitle(item.getName());
        
        final EditText nameET = findViewById(R.id.artikelAnsicht_name);
        final EditText anzahlET = findViewById(R.id.artikelAnsicht_anzahl);

        // Spinner element
        final Spinner auswahlSp = findViewById(R.id.artikelAnsicht_kategorieSpinner);
        
        nameET.setText(item.getName());
        anzahlET.setText(item.getAmountText());
        
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, itemStore.getCategories());
        
        // Dropdown layout style
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        // attaching data adapter to spinner
        auswahlSp.setAdapter(dataAdapter);
        
        // Show default category
        auswahlSp.setSelection(dataAdapter.getPosition(itemStore.getCategories().contains(item.getCategory()) ? item.getCategory() : "Alle"));

        final Spinner einheitSp = findViewById(R.id.artikelAnsicht_einheitenSpinner);
        
        // Creating adapter for spinner
        dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, itemStore.getUnits());
        
        // Dropdown layout style
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        // attaching data adapter to spinner
        einheitSp.setAdapter(dataAdapter);
        
        // Show default unit
        einheitSp.setSelection(dataAdapter.getPosition(itemStore.getUnits().contains(item.getUnit()) ? item.getUnit() : "x"));
        
        final View andernButton = findViewById(R.id.artikelAnsicht_andern);
        andernButton.setOnClickListener(v -> saveItemChanges(nameET,anzahlET,auswahlSp,einheitSp, v));

        final View loeschenButton = findViewById(R.id.artikelAnsicht_loschen);

        loeschenButton.setOnClickListener(this::deleteItem);
    }

    /**
     * Writes the form values straight onto the selectedItem object. No item is added or removed,
     * and the change reaches storage at the next saveItems. Both the catch path and the normal
     * path end on the main list.
     */
    private void saveItemChanges(EditText nameET, EditText anzahlET, Spinner auswahlSp, Spinner einheitSp, View v) {
        try {
            String name = nameET.getText().toString();
            String anzahl = anzahlET.getText().toString();
            String category = (String) auswahlSp.getSelectedItem();
            String unit = (String)einheitSp.getSelectedItem();

            // hide keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(nameET.getWindowToken(), 0);

            // save item values
            selectedItem.setName(name);
            selectedItem.setAmount(anzahl);
            selectedItem.setCategory(category);
            selectedItem.setUnit(unit);

        } catch(Exception e){
            showMainList();
        }
        showMainList();
    }

    /**
     * Removes the first item whose name, bought flag, category and amount match the edited item;
     * the unit is not compared. The loop stops after that one match, so at most one entry is
     * removed. Items are saved at once.
     */
    private void deleteItem(View v) {
        // remove from list
        for(ListItem i : listAdapter.getAllItems()){
            if(i.getName().equals(selectedItem.getName()) && i.isBought() == selectedItem.isBought() && i.getCategory().equals(selectedItem.getCategory())  && i.getAmount().equals(selectedItem.getAmount())) {
                listAdapter.removeItemAt(listAdapter.getAllItems().lastIndexOf(i));
                break;
            }
        }

        listAdapter.notifyDataSetChanged();
        listAdapter.saveItems();
        showMainList();
    }

    /**
     * Only bought items in the current category's visible list are removed from the full list;
     * bought items in other categories stay. Re-filtering then updates the visible list.
     */
    public void deleteMarkedItems(){
        // remove checked items
        for(ListItem i : listAdapter.getVisibleItems())
            if(i.isBought())
                listAdapter.getAllItems().remove(i);

        listAdapter.filterByCategory(listAdapter.getCategory());
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Unregisters the receiver registered in onCreate and saves the items one last time.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();

        unregisterReceiver(syncReceiver);

        listAdapter.saveItems();
    }

    /**
     * An empty name only produces a toast and leaves the form as it is. Otherwise the name is
     * capitalized and trailing spaces trimmed. An empty amount also blanks the unit, and the item
     * is added as not bought. Its name is kept in ItemStore for later suggestions. The continuing
     * flag decides between a fresh form with the same category and the main list.
     */
    public void createItem(boolean continuing){
        final AutoCompleteTextView nameET = findViewById(R.id.autoCompleteTextView);
        String name = nameET.getText().toString();

        final EditText anzahlET = findViewById(R.id.neuerArtikel_anzahl);
        String anzahl = anzahlET.getText().toString();

        if(name.equals("")) {
            Toast.makeText(this,getString(R.string.error_noname),Toast.LENGTH_SHORT).show();
        } else {
            String category = (String) ((Spinner) findViewById(R.id.neuerArtikel_kategorieSpinner)).getSelectedItem();
            String unit = (String) ((Spinner) findViewById(R.id.neuerArtikel_einheitenSpinner)).getSelectedItem();

            name = StringUtils.capitalize(name);
            name = StringUtils.trimTrailingSpaces(name);
            
            if(anzahl.equals(""))
                unit = "";

            ListItem item = new ListItem(name,  anzahl, category, unit, false);
            
            listAdapter.addItem(item);
            itemStore.addItemName(item);
            
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(anzahlET.getWindowToken(), 0);

            if(continuing){
                showNewItemView(category);
            } else {
                showMainList();
            }
        }
    }
    
    /**
     * Fills the action bar menu from R.menu.settings before the superclass adds its own entries.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    
    public boolean onPrepareOptionsMenu (Menu menu){
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Opens the suggestion list; the view argument from the click listener is not needed.
     */
    private static void showDropDown(AutoCompleteTextView autoCompleteTextView, View view){
        autoCompleteTextView.showDropDown();
    }

    public void setDarkMode(boolean b){
        darkMode = b;
    }

    /**
     * Pro status comes from the application object each time it is asked.
     */
    public boolean isPro(){
        return app.getProUnlocked();
    }

    public boolean isDarkMode() {
        return darkMode;
    }

    /**
     * Applies the "bildschirmsperren" preference: "0" leaves the orientation to the system, "1"
     * locks portrait and "2" locks landscape, and any other value leaves it unchanged. If
     * "darkmode" no longer matches the theme in use, recreate runs onCreate again with the new
     * theme.
     */
    protected void onResume() {
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String orientationFromPref = prefs.getString("bildschirmsperren", "0");
        switch (orientationFromPref) {
            case "0":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            case "1":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case "2":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                break;
        }

        if(prefs.getBoolean("darkmode",false) != isDarkMode()){
            recreate();
        }
    }



    /**
     * Saves in onStop as well as in onPause, so items are persisted even if the process is later
     * killed without onDestroy.
     */
    public void onStop() {
        super.onStop();
        listAdapter.saveItems();
    }

    public void showToast(String text){
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Shows the transfer screen and resets the share helper each time. Back returns to the main
     * list. Links in the help text become clickable, and the buttons lead to export in three
     * forms, a QR scan or a manual id entry.
     */
    public void showShareView(){
        setContentView(R.layout.uebertragen);
        setTitle(getString(R.string.sendeListe));
        viewState = ViewState.LISTE_ANSICHT;
        shareHelper.reset();

        TextView textview = findViewById(R.id.textView6);
        Linkify.addLinks(textview, Linkify.ALL);

        findViewById(R.id.btn_share_qr).setOnClickListener(this::shareQr);

        findViewById(R.id.btn_share).setOnClickListener(this::shareText);

        findViewById(R.id.btn_share_id).setOnClickListener(this::shareId);

        View qrScanButton = findViewById(R.id.btn_scanqr);

        qrScanButton.setOnClickListener(this::scanQrCode);

        findViewById(R.id.btn_id).setOnClickListener(this::showIdDialog);
    }

    /**
     * Asks an external barcode scanner app to read a QR code. If no app handles the intent, launch
     * throws ActivityNotFoundException, and the store page for the scanner is opened instead.
     */
    private void scanQrCode(View view) {
        try {
            Intent i = new Intent("com.google.zxing.client.android.SCAN");
            i.putExtra("SCAN_MODE", "QR_CODE_MODE");
            scanLauncher.launch(i);

        } catch (Exception e) {
            Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
            Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
            startActivity(marketIntent);

        }
    }

    /**
     * Manual import: unlike the link import, the id field stays visible for the user to type in.
     */
    private void showIdDialog(View view) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.id_dialog);

        final Button confirmButton = dialog.findViewById(R.id.btn_id_ok);
        confirmButton.setOnClickListener(button -> onIdDialogOk(dialog, button));

        dialog.show();
    }

    /**
     * Uses the same checks as the other import dialogs. Both fields must be filled and the id must
     * parse as an int before loadList runs and the dialog closes.
     */
    private void onIdDialogOk(Dialog dialog, View button) {
        final EditText idField = dialog.findViewById(R.id.et_id_id);
        final EditText categoryField = dialog.findViewById(R.id.et_id_kat);

        if(categoryField.getText().toString().equals("") || idField.getText().toString().equals("")){
            showToast(getString(R.string.import_notext_nokat));
        } else {
            try {
                shareHelper.loadList(Integer.parseInt(idField.getText().toString()),categoryField.getText().toString());
                dialog.dismiss();
            } catch (NumberFormatException e) {
                showToast(getString(R.string.import_notext_nokat));
            }
        }
    }

    /**
     * A previously stored "isPurchaseAllowed" flag skips the network call. Otherwise a GET request
     * asks the server, with Volley delivering the reply or error on the main thread to
     * onPurchaseCheckResult or onPurchaseCheckError.
     */
    public void checkPurchase () {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if(prefs.getBoolean("isPurchaseAllowed",false)){
            showProDialog();
        } else {

            RequestQueue queue = Volley.newRequestQueue(this);
            String url ="https://devsite.example/api/tools/is_purchase_allowed.php";

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    response -> onPurchaseCheckResult(prefs, response), error -> onPurchaseCheckError(error));

            queue.add(stringRequest);
        }
    }

    private void onPurchaseCheckError(VolleyError error) {
        showPurchaseError();
    }

    /**
     * Only the first character of the reply counts. "1" or "1\n" stores the flag, so later checks
     * skip the request, and opens the pro dialog. A reply such as "0" shows the error dialog.
     */
    private void onPurchaseCheckResult(SharedPreferences prefs, String response) {
        char res = response.charAt(0);

        if(res == '1'){
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("isPurchaseAllowed",true);
            editor.apply();

            showProDialog();
        } else {
            showPurchaseError();
        }
    }

    /**
     * Dispatches results from both launchers. A successful scan opens a dialog with the id taken
     * after the first '#': "prefix#42" yields "42". Text without '#' throws on index 1 and ends in
     * a toast. A cancelled scan does nothing. Any request code that is not SCAN_REQUEST_CODE ends
     * by rebuilding the main list, after the voice handling above if it applied.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if(requestCode == 552){
            voiceInput.handleResult(resultCode, intent);
        }
        if (requestCode == SCAN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                try {
                    final Dialog dialog = new Dialog(this);
                    dialog.setContentView(R.layout.qr_scan_dialog);

                    final EditText idField = dialog.findViewById(R.id.et_qr_id);
                    final EditText categoryField = dialog.findViewById(R.id.et_qr_kat);

                    String id = contents.split("#")[1];

                    idField.setText(id);

                    final Button confirmButton = dialog.findViewById(R.id.btn_qr_ok);
                    confirmButton.setOnClickListener(view -> onQrImportConfirm(categoryField,idField,dialog,view));

                    dialog.show();

                }
                catch (Exception e){
                    showToast(getString(R.string.qr_scan_error));
                    e.printStackTrace();
                }
            }
        } else {
            showMainList();
        }
    }

    /**
     * A held back key is ignored by checking repeat count 0. Each branch sets a state that is
     * tested earlier in the chain, never later, so exactly one branch acts per press. For example,
     * KATEGORIE_ANSICHT shows the category list and sets LISTE_ANSICHT, and the check for
     * EINHEIT_ANSICHT that follows no longer matches.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if(viewState == ViewState.SCHLIESSEN){
                closeActivity();
            }
            if(viewState == ViewState.LISTE_ANSICHT){
                showMainList();
            }
            if(viewState == ViewState.KATEGORIE_ANSICHT){
                showCategoryList();
            }
            if(viewState == ViewState.EINHEIT_ANSICHT){
                showUnitList();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();


    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps stored items current whenever the activity leaves the
        // foreground.
        listAdapter.saveItems();
    }

    /**
     * Dispatches the menu entries. Add uses the current category, settings passes the pro flag and
     * rebuilds the main list on return, and sort and speech input are pro-only. Returns true for
     * every id, unknown ones included.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_add1) {
            showNewItemView(listAdapter.getCategory());
        } else if(id == R.id.action_kategorien1) {
            showCategoryList();
        } else if (id == R.id.action_settings1) {
            // The isPro extra carries the application's pro flag to the settings screen.
            final Intent i = new Intent(this, SettingsActivity.class);
            i.putExtra("isPro", app.getProUnlocked());
            settingsLauncher.launch(i);
        } else if (id == R.id.action_einheiten1) {
            showUnitList();
        } else if (id == R.id.action_del_makierte1) {
            deleteMarkedItems();

        }  else if (id == R.id.action_share1) {
            shareList();
        }  else if (id == R.id.action_print1) {
            printList();
        } else if (id == R.id.action_weitergeben) {
            showShareView();
        } else if (id == R.id.action_rate1) {
            // Tries the store app through a market URI. If no app takes it, startActivity throws,
            // and the web page is tried. If that fails too, only a toast is shown.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=de.velrivo.einkaufsliste"));
            try {
                startActivity(i);
            } catch (Exception e) {
                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=de.velrivo.einkaufsliste"));
                try {
                    startActivity(i);
                } catch (Exception e2) {
                    Toast.makeText(this, "Der PlayStore konnte nicht geöffnet werden!", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (id == R.id.action_sort1) {
            if (isPro()) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                // "sortierung" is set to "1" on every press. Only reorderEnabled changes from one
                // press to the next.
                editor.putString("sortierung", "1");
                editor.apply();

                // Each press flips reordering on or off in the adapter, which is then redrawn.
                reorderEnabled = !reorderEnabled;


                listAdapter.setReorderEnabled(reorderEnabled);
                listAdapter.notifyDataSetChanged();
            } else {
                checkPurchase();
            }
        } else if (id == R.id.action_speech1) {
            if (isPro()) {
                // Voice input is started only for pro users; its results come back through
                // onActivityResult.
                voiceInput.startListening();
            } else {
                checkPurchase();
            }
        } else if (id == R.id.privacy) {
            // Opens the German or English privacy policy page in an app that handles web links.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://www.iubenda.com/privacy-policy/YOUR_POLICY_ID_DE"));
            startActivity(i);
        }else if (id == R.id.privacy_en) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://www.iubenda.com/privacy-policy/YOUR_POLICY_ID_EN"));
            startActivity(i);
        }
        return true;
    }


}
