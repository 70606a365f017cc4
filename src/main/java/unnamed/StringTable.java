package unnamed;

public final class StringTable
{
    public static String text01;
    public static String text02;
    public static String text03;
    public static String text04;
    public static String text05;
    public static String text06;
    public static String text07;
    public static String text08;
    public static String text09;
    public static String text10;
    public static String text11;
    public static String text12;
    public static String text13;
    public static String text14;
    public static String text15;
    public static String text16;
    public static String text17;
    public static String text18;
    public static String text19;
    public static String text20;
    public static String okLabel;
    public static String cancelLabel;
    public static String httpErrorMessage;
    public static String securityErrorMessage;
    public static void loadStrings()
    {
        Util.loadResource("/str");

        text01 = Util.readNextLine();
        text02 = Util.readNextLine();
        text03 = Util.readNextLine();
        text04 = Util.readNextLine();
        text05 = Util.readNextLine();
        text06 = Util.readNextLine();
        text07 = Util.readNextLine();
        text08 = Util.readNextLine();
        text09 = Util.readNextLine();
        text10 = Util.readNextLine();
        text11 = Util.readNextLine();
        text12 = Util.readNextLine();
        text13 = Util.readNextLine();
        text14 = Util.readNextLine();
        text15 = Util.readNextLine();
        text16 = Util.readNextLine();
        text17 = Util.readNextLine();
        text18 = Util.readNextLine();
        text19 = Util.readNextLine();
        text20 = Util.readNextLine();
        okLabel = Util.readNextLine();
        cancelLabel = Util.readNextLine();
        httpErrorMessage = Util.readNextLine();
        securityErrorMessage = Util.readNextLine();

        Util.clearResourceData();
    }
}
