/*
 * Serializes a list of named widgets as a flat UTF-8 XML document: a root element holding one
 * child per widget, whose text is the widget's display string wrapped in CDATA. Names and widgets
 * are kept in two parallel vectors that addElement fills together, so entry i of each belongs
 * together.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class XmlDocument {
    private String rootTag;
    
    public String name;
    
    public Vector elements;
    private Vector elementNames;
    
    
    public XmlDocument(String rootTag, String name) {
        this.elements = new Vector();
        this.elementNames = new Vector();
        
        this.rootTag = rootTag;
        this.name = name;
    }
    
    public final void addElement(Widget widget, String name) {
        elements.addElement(widget);
        elementNames.addElement(name);
    }
    
    /**
     * Splits each "]]>" across two CDATA sections so that it cannot end the section early. For
     * example, "a]]>b" becomes "a]]]]><![CDATA[>b", which still reads back as "a]]>b".
     */
    private static String escapeCdata(String text) {
        StringBuffer out = new StringBuffer();
        int start = 0;
        int idx;
        while ((idx = text.indexOf("]]>", start)) != -1) {
            out.append(text.substring(start, idx + 2)).append("]]><![CDATA[>");
            start = idx + 3;
        }
        out.append(text.substring(start));
        return out.toString();
    }
    
    public final byte[] toBytes() {
        StringBuffer buffer = new StringBuffer();
        
        int len = elements.size();
        
        buffer.append('<').append(rootTag).append('>').append('\n');
        
        for (int i = 0; i < len; i++) {
            Widget widget = (Widget) elements.elementAt(i);
            String nodeName = (String) elementNames.elementAt(i);
            String displayText = widget.toDisplayString();
            
            buffer.append('<').append(nodeName).append('>');
            buffer.append("<![CDATA[");
            // String.valueOf turns a null display string into the text "null".
            buffer.append(escapeCdata(String.valueOf(displayText)));
            buffer.append("]]>");
            buffer.append("</").append(nodeName).append('>').append('\n');
        }
        
        buffer.append("</").append(rootTag).append('>').append('\n');
        
        try {
            return buffer.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return buffer.toString().getBytes();
        }
    }
}
