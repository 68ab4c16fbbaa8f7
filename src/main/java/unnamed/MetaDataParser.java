/*
 * Reads the stream one byte at a time, and each byte becomes one char, so no multi-byte decoding
 * happens. Outside a tag, characters collect into textBuffer. At each '<', the trimmed text is
 * decoded and reported unless it is blank. Inside a tag, whitespace runs collapse to one space,
 * and at '>' the tag body goes to parseTag unless it starts with '?'. tagStack holds the open
 * element names, so closing tags can close unclosed inner elements first; unmatched closing tags
 * are ignored. Depth is always passed as -1. An IOException ends parsing without closing the open
 * elements.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

/**
 * A simple XML parser that reports text, opening and closing elements to a
 * ResponseHandler.
 * It handles three kinds of tags:
 * a, "<tag [attribute]>" opens an element
 * b, "</tag>" closes an element
 * c, "<tag [attribute] />" opens and closes an element
 * It decodes "&amp;" and "&nbsp;".
 */
public final class MetaDataParser {
    private int current = 0;
    /**
     * Counts consecutive whitespace characters inside a tag.
     */
    private int spaceCount = 0;
    private char ch;
    private boolean inTag = false;
    /**
     * Shared by text and tag bodies, and replaced at each '<' and '>'.
     */
    private StringBuffer textBuffer = new StringBuffer();
    public ResponseHandler handler;
    private Stack tagStack = new Stack();

    public final void parse(InputStream is) {
        try {
            do {
                /* Start tag parsing */
                current = is.read();
                ch = (char) current;
                if (current != -1) {
                    if (inTag) {
                        // inside a tag only the first of consecutive whitespace characters is kept
                        if (((ch != '\r') && (ch != '\n') && (current != 32) && (current != 9) && (current != 10)) || (spaceCount >= 1)) {
                            // Non-whitespace resets the run count. Only a whitespace character
                            // that follows another one lands in the else branch, where it is
                            // counted and dropped.
                            if (((ch != '\r') && (ch != '\n') && (current != 32) && (current != 9) && (current != 10)) || (spaceCount < 1)) {
                                if (current == '>') {
                                    inTag = false; // ch = '>' means the tag is
                                    // already over, reset to false

                                    // do not parse xml declarations such as "<?xml [attributes] ?>"
                                    if (!textBuffer.toString().startsWith("?")) {
                                        parseTag(textBuffer.toString().trim());
                                    }
                                    textBuffer = new StringBuffer();
                                } else {
                                    spaceCount = 0;
                                    textBuffer.append(ch);
                                }
                            } else {
                                spaceCount = spaceCount + 1;
                            }
                        } else {
                            // The first whitespace of a run is kept as one space; e.g. the body
                            // a<TAB><TAB>b becomes "a b".
                            spaceCount = spaceCount + 1;
                            textBuffer.append(' ');
                        }
                    } else {
                        // Outside tags every character resets the whitespace run.
                        spaceCount = 0;
                    }

                    if (!inTag) {
                        if (current == '<') {
                            // remove spaces
                            if (textBuffer.toString().trim().length() != 0) {

                                // &nbsp; is decoded before &amp;, so "&amp;nbsp;" comes out as the
                                // literal "&nbsp;".
                                String ttt = decodeNbsp((textBuffer.toString()).trim());
                                ttt = decodeAmpersand(ttt);
                                handler.text(ttt);
                            }
                            textBuffer = new StringBuffer();
                            inTag = true;
                        } else if (current != '>') {
                            textBuffer.append(ch);
                        }
                    }
                }
                /* End tag parsing */
            } while (current != -1);

            /* Close the elements that are still open at the end of input */
            if (tagStack.empty() == false) {
                int csize = tagStack.size();
                for (int i = 0; i < csize; i++) {
                    handler.closeElement(-1, (String) tagStack.elementAt(csize - 1 - i));
                    tagStack.pop();
                }
            }
        } catch (IOException ioe) {
        }
    }

    /**
     * Splits pairs written name="value". The name is everything before =", and the value runs to
     * the next quote. After each value the closing quote and one following space are skipped; e.g.
     * a="1" b="2" yields a=1, then b=2, leaving a lone quote that ends the loop. A trailing "/"
     * also ends the loop. A missing =" or closing quote stops parsing.
     */
    private static EventRelay parseAttributes(String ttt, EventRelay catcher) {
        String tttCopy = ttt;
        while (tttCopy.length() > 1) {
            int attTagStartPos = tttCopy.indexOf("=\"");
            if (attTagStartPos == -1) {
                break;
            }
            String attTag = tttCopy.substring(0, attTagStartPos);
            String tttCopyRight = tttCopy.substring(attTagStartPos + 2);

            attTagStartPos = tttCopyRight.indexOf("\"");
            if (attTagStartPos == -1) {
                break;
            }
            String attValue = tttCopyRight.substring(0, attTagStartPos);
            //skip the closing quote and the blank space
            if (attValue.length() + 1 == tttCopyRight.length()) {
                tttCopy = tttCopyRight.substring(attTagStartPos);
            } else if (attValue.length() + 2 == tttCopyRight.length()) {
                tttCopy = tttCopyRight.substring(attTagStartPos + 1);
            } else {
                tttCopy = tttCopyRight.substring(attTagStartPos + 2);
            }
            catcher.handle(new Attribute(attTag, attValue));
        }
        return catcher;
    }

    private void parseTag(String ttt) {
        String tttCopy = ttt;
        String attTagWhole = null;
        String tagName = null;
        EventRelay catcher = new EventRelay();
        boolean closed = false;

        int size = tttCopy.length();

        // Decoding runs on the whole tag before splitting, so attribute values arrive with &amp;
        // already decoded.
        tttCopy = decodeAmpersand(tttCopy);

        // tag without attributes: <Live>
        if (tttCopy.indexOf(" ") == -1) {
            // <text> only one, other than <text /> or </text>
            if (tttCopy.indexOf("/") == -1) {
                tagName = tttCopy;
                tagStack.push(tagName);
                handler.openElement(-1, tagName, null);
            } // </text>
            else if (tttCopy.indexOf("/") == 0) {
                int stackSize = tagStack.size();
                tagName = tttCopy.substring(1, size);
                // only close a tag that has been opened
                for (int i = 0; i < stackSize; i++) {
                    if (tagStack.elementAt(i).equals(tagName)) {
                        closed = true;
                        break;
                    }
                }
                if (closed) {
                    // Pops and closes every element above the match, innermost first, then removes
                    // the match itself. For stack [a, b, c], "</b>" closes c and then b.
                    while (true) {
                        if (tagStack.elementAt(stackSize - 1).equals(tagName)) {
                            break;
                        } else {
                            handler.closeElement(-1, (String) tagStack.elementAt(tagStack.size() - 1));
                            tagStack.pop();
                            stackSize--;
                        }
                    }
                    tagStack.removeElementAt(stackSize - 1);
                    handler.closeElement(-1, tagName);
                }
            } // special tag: <text/>
            else if (tttCopy.indexOf("/") == (size - 1)) {
                tagName = tttCopy.substring(0, size - 1);
                tagStack.push(tagName);
                handler.openElement(-1, tagName, null);
                tagStack.pop();
                handler.closeElement(-1, tagName);
            }
        }// tag with attributes: <phone value="0xx">
        else {
            // The name runs up to the first space, and the rest holds the attributes. A trailing
            // "/" marks the tag as self-closing, so it is never pushed.
            attTagWhole = tttCopy.substring(tttCopy.indexOf(" ") + 1); //attribute tag name value pairs
            tagName = tttCopy.substring(0, tttCopy.indexOf(" "));
            if (tttCopy.endsWith("/")) {// <table ... /> or <text ... />
                EventRelay paras = parseAttributes(attTagWhole, catcher);
                handler.openElement(-1, tagName, paras.handler);
                handler.closeElement(-1, tagName);
            } // <text ...>
            else {
                EventRelay paras = parseAttributes(attTagWhole, catcher);
                tagStack.push(tagName);
                handler.openElement(-1, tagName, paras.handler);
            }
        }
    }

    /**
     * Each "&amp;" keeps its '&' and drops the four characters after it; e.g. "a&amp;b" becomes
     * "a&b". Other entities stay as they are.
     */
    private static String decodeAmpersand(String ttt) {
        int eFirstPos = 0;
        int nE = 0;
        String tttCopy = ttt;
        int length = tttCopy.length();
        StringBuffer buffer = new StringBuffer();
        eFirstPos = tttCopy.indexOf("&amp;");
        while (eFirstPos != -1) {
            buffer.append(tttCopy.substring(nE, eFirstPos + 1));//keep the '&' and drop the following "amp;"
            nE = eFirstPos + 5;
            eFirstPos = tttCopy.indexOf("&amp;", nE);
        }
        buffer.append(tttCopy.substring(nE, length));
        tttCopy = buffer.toString();
        return tttCopy;
    }

    /**
     * Each "&nbsp;" becomes one space; e.g. "x&nbsp;y" becomes "x y".
     */
    private static String decodeNbsp(String ttt) {
        int nbspFirstPos = 0;
        int nbsp = 0;
        String tttCopy = ttt;
        int length = tttCopy.length();
        StringBuffer buffer = new StringBuffer();
        nbspFirstPos = tttCopy.indexOf("&nbsp;");
        while (nbspFirstPos != -1) {
            buffer.append(tttCopy.substring(nbsp, nbspFirstPos));
            buffer.append(" ");
            nbsp = nbspFirstPos + 6; //for ignore &nbsp; postprocessing
            nbspFirstPos = tttCopy.indexOf("&nbsp;", nbsp);
        }
        buffer.append(tttCopy.substring(nbsp, length));
        tttCopy = buffer.toString();
        return tttCopy;
    }
}
