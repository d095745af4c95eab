/*
 * Reformats a JSON string into an indented multi-line form by passing it one character at a time
 * through a small state machine. reformatJson trims the input, skips anything that does not start
 * with a brace or bracket, and feeds each character to a PrettyAppendable. If PrettyAppendable
 * reports failure part-way through, the trimmed input is returned instead. The state machine
 * tracks escape and string state so that brackets, commas and whitespace inside strings are copied
 * unchanged. It also converts single-quoted strings to double-quoted ones.
 */
package com.zenvetia.changeimpact.web;

import java.io.IOException;

public class JSONUtils {

    /**
     * Reformat JSON to make it human-readable.
     * <p>
     * Format JSON in WSDL-DIFF's fashion.
     * 
     * @param json JSON text, may be <code>null</code>
     * @return the reformatted JSON, or the input as is if it cannot be reformatted
     * @throws Exception
     */
    public static String reformatJson(String json) throws Exception {
        if (json == null)
            return null;
        
        json = json.trim();
        if (!json.startsWith("{") && !json.startsWith("["))
            return json;

        // Uses a step of two spaces, so "{'a':1}" comes out as an opening brace, a line with two
        // spaces and "a":1, and a closing brace on its own line.
        PrettyAppendable pa = new PrettyAppendable(2);
        for (int n=0; n<json.length(); n++) {
            if (!pa.append(json.charAt(n))) {
                // pretty formatting failed
                return json;
            }
        }
        
        return pa.toString();
    }

    /**
     * Pretty-print JSON.
     */
    public static class PrettyAppendable {
        private StringBuilder sb = new StringBuilder();
        private int indent = 0;
        /**
         * The constructor always overwrites this default.
         */
        private int step = 4;
        private boolean isEscape = false;
        private boolean inString = false;
        /**
         * Only meaningful while inString is true; each opening quote resets it, so the initial
         * value has no effect.
         */
        private boolean singleQuote = true;
        private int depth = 0;

        public PrettyAppendable(int step) {
            this.step = step;
        }
        
        public String toString() {
            return sb.toString();
        }
        
        /**
         * Pretty-print JSON.
         * 
         * @param c the next character
         * @throws IOException
         * @return <code>true</code> if pretty fornatting was successful
         */
        public boolean append(char c) throws IOException {
            {
                // A character after a backslash is copied verbatim and cannot close a string or
                // open a structure.
                if (isEscape) {
                    sb.append(c);
                    isEscape = false;
                    return true;
                }
                
                if (c=='\'') {
                    // Inside a double-quoted string, a single quote is plain text.
                    if (inString && !singleQuote) {
                        sb.append(c);
                        // append as is
                        return true;
                    }                   
                    inString = !inString;
                    if (inString) {
                        singleQuote = true;
                    }
                    // A single quote that opens or closes a string is written as a double quote,
                    // so the output uses double quotes throughout.
                    sb.append('"');
                    return true;
                }
                
                if (c=='"') {
                    if (inString && singleQuote) {
                        // Inside a single-quoted string, a bare double quote would end the
                        // rewritten string early, so it gets a backslash.
                        sb.append("\\");
                        sb.append(c);
                        // append as escaped
                        return true;
                    }                   
                    inString = !inString;
                    if (inString) {
                        singleQuote = false;
                    }
                    sb.append('"');
                    return true;
                }
                
                if (c=='\\') {
                    isEscape = true;
                    sb.append(c);
                    return true;
                }
            }
            
            
            
            // Whitespace outside strings is dropped and replaced by the indentation this method
            // adds itself.
            if (!inString && Character.isWhitespace(c)) {
                return true;
            }
            if (c=='}'&& !inString) {
                // Closers are outdented and moved to a new line before they are appended, so they
                // line up with the line that opened the structure.
                indent -= step;
                indent();
                
                depth--;
            }
            if (c==']'&& !inString) {
                indent -= step;
                indent();
                
                depth--;
            }
            
            sb.append(c);
            
            if (c=='['&& !inString) {
                // After the first character the buffer holds exactly one character, so only a
                // later container that opens at depth 0 fails; for "{}{}" the second brace returns
                // false and reformatJson returns the input unchanged.
                if (depth == 0 && sb.length() > 1) {
                    return false;
                }
                indent += step;
                indent();
                
                depth++;
            }
            if (c=='{' && !inString) {
                if (depth == 0 && sb.length() > 1) {
                    return false;
                }
                indent += step;
                indent();
                
                depth++;
            }
            // Commas and semicolons outside strings end the line; the next item starts at the
            // current indent.
            if (c==',' && !inString)
                indent();
            if (c==';' && !inString)
                indent();
            
            return true;
        }

        private void indent() {
            sb.append("\n");
            
            // If closers outnumber openers, indent goes negative and this loop writes no spaces.
            for (int i=0; i<indent; i++)
                sb.append(" ");
        }
    }

}
