/*
 * Plain mutable record of one shopping-list entry: name, amount text, category, unit and bought
 * flag, built directly or from a saved JSON object. Amount is kept as text, so it may be empty or
 * not a number, and formatLabel turns the fields into display text in one of three orders.
 */
package app.shopping;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *
 * ListItem
 * ----------
 *
 * Diese Klasse stellt ein Item in der Einkaufsliste dar.
 * Es bietet einfache Methoden zum Abfragen und Ändern aller enthaltenen Informationen.
 *
 * Implementiert wird das Comparable Interface, um Items nach Alphabet zu sortieren.
 *
 */
public class ListItem implements Comparable {

    private String name;
    /**
     * An empty string makes formatLabel show only the name.
     */
    private String amount;
    private String category;
    /**
     * The three-argument constructor sets it to "x".
     */
    private String unit;

    private boolean bought;

    /**
     * Konstruktor für eines mit nur drei (nicht leeren) Attributen
     * Setzt die restlichen Attribute je nach Default.
     * @param name Name
     * @param amount Anzahl
     * @param category Kategoriename
     */
    public ListItem(String name, String amount, String category) {
        this.name = name;
        this.amount = amount;
        this.category = category;
        unit = "x";
        bought = false;
    }

    /**
     * Konstruktor für ein Item mit allen Attributen.
     *
     * @param itemName (String) Name des Items
     * @param anzahl   (String) Anzahl
     * @param cat  (String) Kategorie
     * @param unitOfMeasurement   (String) Maßeinheit
     * @param alreadyBought  (boolean) Ob das Item schon gekauft wurde
     */
    public ListItem(String itemName, String anzahl, String cat, String unitOfMeasurement, boolean alreadyBought) {
        name = itemName;
        amount = anzahl;
        category = cat;
        unit = unitOfMeasurement;
        bought = alreadyBought;
    }

    /**
     * Konstruktor für Items aus gespeicherten Daten
     * @param json das gespeicherte Item als JSON
     * @param category die Item-Kategorie
     * @throws JSONException wenn Item-Syntax verletzt ist
     */
    public ListItem(JSONObject json, String category) throws JSONException {
        // apply saved parameters
        name = json.getString("artikel");
        // A missing key makes getString or getBoolean throw JSONException, so the caller never
        // gets a partly filled item.
        amount = json.getString("anzahl");
        this.category = category;
        unit = json.getString("einheit");
        bought = json.getBoolean("gekauft");
    }

    /**
     * Gibt die Anzahl des Items als String zurück.
     *
     * @return (String) Anzahl des ListItem als String
     */
    public String getAmountText() {
        // getAmount already returns a String, so this gives the same text, or "null" when amount
        // is null.
        return String.valueOf(getAmount());
    }

    /**
     * Gibt den Anzahl-String zurück.
     *
     * @return (String) Anzahl
     */
    public String getAmount() {
        return amount;
    }

    /**
     * Gibt die Maßeinheit zurück.
     *
     * @return (String) Maßeinheit
     */
    public String getUnit() {
        return unit;
    }

    /**
     * Vergleicht alphabetisch nach dem Namen.
     */
    @Override
    public int compareTo(Object another) {
        // Anything that is not a ListItem causes a ClassCastException; String.compareTo is
        // case-sensitive, so "apple" sorts after "Zucker".
        ListItem listItem = (ListItem)another;
        return this.name.compareTo(listItem.getName());
    }

    /**
     * Gibt zurück, ob das Items bereits gekauft wurde oder nicht.
     *
     * @return (boolean) true gekauft; false noch nicht gekauft
     */
    public boolean isBought() {
        return bought;
    }

    /**
     * Gibt den Namen der Kategorie zurück, der das Items angehört.
     *
     * @return (String) Name der Kategorie
     */
    public String getCategory() {
        return category;
    }

    /**
     * Gibt den Namen des Items zurück.
     *
     * @return (String) Name
     */
    public String getName() {
        return name;
    }

    /**
     * Setzt die Anzahl des Items.
     *
     * @param amount (String) neue Anzahl
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    /**
     * Setzt die Maßeinheit des Items.
     *
     * @param s (String) neue Maßeinheit
     */
    public void setUnit(String s) {
        unit = s;
    }

    /**
     * Setzt, ob das Items bereits gekauft wurde oder nicht.
     *
     * @param bought (boolean) true für durchgestrichen, false für normale Anzeige
     */
    public void setBought(boolean bought) {
        this.bought = bought;
    }

    /**
     * Setzt die String-Kategorie des Items.
     *
     * @param category (String) neue Kategorie
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Setzt den Namen des Items neu.
     *
     * @param name (String)
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Erstellt einen korrekt formatierten String aus Name, Anzahl und Maßeinheit
     * 2 - Name Anzahl Maßeinheit
     * 3 - Name Anzahl
     * sonst - Anzahl Maßeinheit Name
     * Ohne Anzahl wird nur der Name zurückgegeben.
     *
     * @param format (int) Anzeigeformat (siehe oben)
     * @return (String) formatierter Text des Items
     */
    public String formatLabel(int format) {
        // ignore anzahl and maßeinheit when empty
        if(amount.equals(""))
            return name;
        // For name "Milk", amount "2" and unit "l": format 2 gives "Milk 2 l", format 3 gives
        // "Milk 2", and any other value gives "2 l Milk".
        switch(format) {
            case 2: //Name Anzahl Maßeinheit
                return name+" "+amount+" "+unit;
            case 3: //Name Anzahl
                return name+" "+amount;
            default: //Anzahl Maßeinheit Name
                return amount+" "+unit+" "+name;
        }
    }

}
