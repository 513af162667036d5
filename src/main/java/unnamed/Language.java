package unnamed;

/**
 * The language of the text files: "/lib/0" + fileSuffix is the text table.
 */
public final class Language
{
    /**
     * With this value the text table is "/lib/0_en.txt".
     */
    public static String fileSuffix = "_en.txt";
}
