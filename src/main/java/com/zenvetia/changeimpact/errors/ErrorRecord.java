package com.zenvetia.changeimpact.errors;

import java.io.Serializable;
import java.util.Objects;

/**
 * One reported problem. Records are equal when type, path and message are, so callers can drop
 * repeats with a HashSet.
 */
public class ErrorRecord implements Serializable {
    public final ErrorType type;
    /** Where the problem was found; null when the reporter gave none. */
    public final String path;
    public final String message;

    public ErrorRecord(ErrorType type, String path, String message) {
        this.type = type;
        this.path = path;
        this.message = message;
    }

    public ErrorRecord(ErrorType type, String message) {
        this(type, null, message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, path, message);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ErrorRecord other = (ErrorRecord) obj;
        return type == other.type && Objects.equals(path, other.path) && Objects.equals(message, other.message);
    }

    @Override
    public String toString() {
        return type + (path != null ? " " + path : "") + ": " + message;
    }
}
