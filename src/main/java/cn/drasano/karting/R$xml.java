package cn.drasano.karting;

/**
 * IDs of XML resources. Parse them with Resources.getXml.
 */
public final class R$xml {
    private R$xml() {}

    public static int config = 2132082688;
    public static int file_paths = 2132082689;
}
