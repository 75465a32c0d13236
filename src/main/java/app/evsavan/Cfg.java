package app.evsavan;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Build-time configuration values. Each value is a hex-encoded, XOR-masked UTF-8 byte
 * stream (key in {@link #KEY}); {@link #unmask} reverses it at runtime.
 */
final class Cfg {

    /** XOR mask for every value. */
    private static final byte[] KEY = "".getBytes(StandardCharsets.UTF_8);

    /** Test-only overrides; null means the accessors read the BuildConfig-baked value. */
    private static String feedT;
    private static String swishT;
    private static String vippsT;
    private static String hostsT;
    private static String starterT;

    /** Swaps in raw (unmasked) values that the accessors return instead of the build values. */
    static void setForTest(String feed, String swish, String vipps, String hosts, String starter) {
        feedT = feed;
        swishT = swish;
        vippsT = vipps;
        hostsT = hosts;
        starterT = starter;
    }

    private Cfg() {
    }

    /** Decodes a hex value produced by {@link #mask}. Empty for a null, malformed-length, or non-hex input. */
    static String unmask(String hex) {
        if (hex == null || hex.length() < 2 || hex.length() % 2 != 0) {
            return "";
        }
        byte[] b = new byte[hex.length() / 2];
        try {
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) (Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16) ^ KEY[i % KEY.length]);
            }
        } catch (NumberFormatException e) {
            return "";
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    /** Encodes a plain value into the form that {@link #unmask} decodes. */
    static String mask(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            sb.append(String.format(Locale.ROOT, "", (b[i] ^ KEY[i % KEY.length]) & 0xff));
        }
        return sb.toString();
    }

    /** The configured feed value; a test override via {@link #setForTest} takes precedence. */
    static String feed() {
        return feedT != null ? feedT : unmask(BuildConfig.CFG_FEED).trim();
    }

    /** The configured Swish value; empty when unconfigured. */
    static String swishRaw() {
        return swishT != null ? swishT : unmask(BuildConfig.CFG_SWISH).trim();
    }

    /** The configured Vipps value; empty when unconfigured. */
    static String vippsRaw() {
        return vippsT != null ? vippsT : unmask(BuildConfig.CFG_VIPPS).trim();
    }

    /** Configured host names, trimmed and lower-cased, blanks skipped. */
    static List<String> ownHosts() {
        String s = (hostsT != null) ? hostsT : unmask(BuildConfig.CFG_HOSTS);
        List<String> out = new ArrayList<>();
        for (String h : s.split("")) {
            h = h.trim().toLowerCase(Locale.ROOT);
            if (!h.isEmpty()) {
                out.add(h);
            }
        }
        return out;
    }

    /** Starter entries with two non-empty leading fields and an optional third; empty when unconfigured. */
    static String[][] starter() {
        String s = (starterT != null) ? starterT : unmask(BuildConfig.CFG_STARTER);
        List<String[]> out = new ArrayList<>();
        for (String entry : s.split("")) {
            String[] p = entry.split("", -1);
            if (p.length >= 2 && !p[0].trim().isEmpty() && !p[1].trim().isEmpty()) {
                out.add(new String[]{p[0].trim(), p[1].trim(), p.length > 2 ? p[2].trim() : ""});
            }
        }
        return out.toArray(new String[0][]);
    }
}
