package com.zenvetia.changeimpact.wsdldiffweb.ajax;

import java.util.Objects;

/**
 * One line of a generated payload, as DiffUtils.splitPayload cuts it.
 * <p>
 * Equality rests on elementName alone. DiffUtils.diffPayloads hands the lines to the Myers diff,
 * so this decides which old and new lines are paired: lines of the same element line up even when
 * their values differ, and the EQUAL branch of diffPayloads then shows such a pair as a CHANGE
 * with an inline diff of the text. Line numbers and ids (generated per payload) differ between
 * the two sides, so they would match nothing.
 */
public class PayloadLine {
    public int lineNumber;
    public String id;
    /** Name in the first tag, e.g. "ns:item" or "/ns:item"; "" for a line without a tag. */
    public String elementName;
    public String text;

    @Override
    public int hashCode() {
        return Objects.hash(elementName);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        PayloadLine other = (PayloadLine) obj;
        return Objects.equals(elementName, other.elementName);
    }
}
