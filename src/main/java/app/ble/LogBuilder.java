package app.ble;

/**
 * Text of a log header: the title line, then one "key: value" line for each appended entry.
 */
public final class LogBuilder {
    private final StringBuilder text;

    public LogBuilder(String title) {
        this.text = new StringBuilder(title).append('\n');
    }

    public LogBuilder append(String key, String value) {
        text.append(key).append(": ").append(value).append('\n');
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
