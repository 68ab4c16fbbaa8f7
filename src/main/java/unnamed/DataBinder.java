/*
 * Contract for setting named fields with a transition and binding an element's data.
 */
package unnamed;

public interface DataBinder
{
    void setField(final String name, final Object value, final PageTransition transition);
    
    void bindData(final String elementId, final PageStack pages, final PopupMenu menu, final boolean andHighlight);
}
