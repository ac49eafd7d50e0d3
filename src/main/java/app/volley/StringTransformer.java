/*
 * Single-method contract for turning one string into another.
 */
package app.volley;

public interface StringTransformer
{
    /**
     * converts the input to output string
     * 
     * @param input the string to convert
     *
     * @return output string
     */
    String convert(String input);
}
