/*
 * Fills the public UI strings from the "/str" resource, one line per field. The resource's line
 * order must match the assignment order exactly, because each read takes the next line.
 */
package unnamed;

public final class StringTable
{
    public static String appName;
    public static String pressKeyText;
    public static String menuTitle;
    public static String newGameItem;
    public static String continueItem;
    public static String restartItem;
    public static String searchItem;
    public static String searchTitle;
    public static String levelItem;
    public static String levelTitle;
    public static String level3Label;
    public static String level4Label;
    public static String level5Label;
    public static String helpItem;
    public static String helpText;
    public static String aboutItem;
    public static String aboutText;
    public static String bestResultsItem;
    public static String newRecordText;
    public static String exitItem;
    /**
     * okLabel and cancelLabel name the two commands of Util.promptText.
     */
    public static String okLabel;
    public static String cancelLabel;
    /**
     * These two messages become the exception text thrown by Util.httpGet.
     */
    public static String httpErrorMessage;
    public static String securityErrorMessage;
    public static void loadStrings()
    {
        // readResource goes through Puzzle.instance, so this must run after registerInstance; a
        // missing resource leaves resourceData null and every field below null.
        Util.loadResource("/str");

        // Any field past the end of the resource also gets null from readNextLine.
        appName = Util.readNextLine();
        pressKeyText = Util.readNextLine();
        menuTitle = Util.readNextLine();
        newGameItem = Util.readNextLine();
        continueItem = Util.readNextLine();
        restartItem = Util.readNextLine();
        searchItem = Util.readNextLine();
        searchTitle = Util.readNextLine();
        levelItem = Util.readNextLine();
        levelTitle = Util.readNextLine();
        level3Label = Util.readNextLine();
        level4Label = Util.readNextLine();
        level5Label = Util.readNextLine();
        helpItem = Util.readNextLine();
        helpText = Util.readNextLine();
        aboutItem = Util.readNextLine();
        aboutText = Util.readNextLine();
        bestResultsItem = Util.readNextLine();
        newRecordText = Util.readNextLine();
        exitItem = Util.readNextLine();
        okLabel = Util.readNextLine();
        cancelLabel = Util.readNextLine();
        httpErrorMessage = Util.readNextLine();
        securityErrorMessage = Util.readNextLine();

        // Frees the shared buffer; the next loadResource resets readPosition.
        Util.clearResourceData();
    }
}
