// Stand-in for Fabric Loader's SemanticVersion: "1.2.3[-pre][+build]", compared part by part as numbers (SemVer 2.0 order).
package net.fabricmc.loader.api;

/**
 * A final class here, whereas Fabric Loader's SemanticVersion is an interface, so nothing else can
 * implement it in this stub.
 */
public final class SemanticVersion implements Version {
    private final String text;
    private final int[] parts;
    private final String pre;

    private SemanticVersion(String text, int[] parts, String pre) {
        this.text = text;
        this.parts = parts;
        this.pre = pre;
    }

    public static SemanticVersion parse(String s) throws VersionParsingException {
        String core = s;
        int plus = core.indexOf('+');
        if (plus >= 0) core = core.substring(0, plus);
        int dash = core.indexOf('-');
        String pre = dash >= 0 ? core.substring(dash + 1) : null;
        if (dash >= 0) core = core.substring(0, dash);
        if (pre != null && (pre.isEmpty() || !pre.matches("[0-9A-Za-z-]+(\\.[0-9A-Za-z-]+)*"))) {
            throw new VersionParsingException("Invalid prerelease in version " + s);
        }
        String[] bits = core.split("\\.", -1);
        int[] parts = new int[bits.length];
        for (int i = 0; i < bits.length; i++) {
            if (!bits[i].matches("\\d+")) throw new VersionParsingException("Not a semantic version: " + s);
            try {
                parts[i] = Integer.parseInt(bits[i]);
            } catch (NumberFormatException e) {
                throw new VersionParsingException("Version part too large in " + s);
            }
        }
        return new SemanticVersion(s, parts, pre);
    }

    @Override
    public String getFriendlyString() {
        return text;
    }

    @Override
    public int compareTo(Version o) {
        if (!(o instanceof SemanticVersion v)) return text.compareTo(o.getFriendlyString());
        for (int i = 0; i < Math.max(parts.length, v.parts.length); i++) {
            int c = Integer.compare(i < parts.length ? parts[i] : 0, i < v.parts.length ? v.parts[i] : 0);
            if (c != 0) return c;
        }
        if (pre == null || v.pre == null) return pre == null ? (v.pre == null ? 0 : 1) : -1;
        String[] a = pre.split("\\."), b = v.pre.split("\\.");
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            boolean na = a[i].matches("\\d+"), nb = b[i].matches("\\d+");
            int c = na && nb ? new java.math.BigInteger(a[i]).compareTo(new java.math.BigInteger(b[i]))
                : na != nb ? (na ? -1 : 1) : a[i].compareTo(b[i]);
            if (c != 0) return c;
        }
        return Integer.compare(a.length, b.length);
    }
}
