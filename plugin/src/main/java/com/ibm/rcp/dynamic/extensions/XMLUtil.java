package com.ibm.rcp.dynamic.extensions;

/**
 * Utility methods to handle XML
 *    
 */
public class XMLUtil {
    
    public static String encodeXML(String input) {
        return XMLEscape(input, true);        
    }
    
    /**
     * This method escapes the reserved xml characters and, when encodeRange
     * is set, encodes characters above 126 as character references.
     * 
     * @param input the input string to sanitize
     * @return returns the sanitized output, or null if the input is null or
     *         contains a control character while encodeRange is set
     */
    private static String XMLEscape(String input, boolean encodeRange) {
        // A null input gives null rather than an empty string.
        String output = null;
        boolean invalidChar = false;
        if (input == null) return output;
        char[] inputArray = input.toCharArray();
        StringBuffer outputBuf = new StringBuffer();
        int length = inputArray.length;
        // The loop stops at the first control character, because any one of them makes the whole
        // result null.
        for (int i = 0; i < length && !invalidChar; i++) {
            switch (inputArray[i]) {
                // Escape the reserved XML characters
                case '"': outputBuf.append("&quot;"); break;
                case '&': outputBuf.append("&amp;"); break;
                case '\'': outputBuf.append("&apos;"); break;
                case '<': outputBuf.append("&lt;"); break;
                case '>': outputBuf.append("&gt;"); break;                    
                // Characters 32 to 126 other than the five reserved ones are copied unchanged.
                default:
                    if (encodeRange) {
                        // Check valid range, control chars are below 32, unicode chars are above 126
                        if (inputArray[i] < 32) {
                            invalidChar = true;
                        } else if (inputArray[i] > 126) {
                            // Decimal reference per code point, so "é" becomes "&#233;" and a
                            // surrogate pair becomes one reference.
                            int codePoint = Character.codePointAt(inputArray, i);
                            outputBuf.append("&#" + codePoint + ";");
                            i += Character.charCount(codePoint) - 1;
                            break;
                        }
                    }
                    outputBuf.append(inputArray[i]);
            }
        }
        if (invalidChar) { 
            output = null; 
        } else {
            output = outputBuf.toString();
        }
        return output;
    }
    

}
