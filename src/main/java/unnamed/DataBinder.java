package unnamed;

public interface DataBinder
{
    void setField(final String p0, final Object p1, final PageTransition p2);
    
    void bindData(final String p0, final PageStack p1, final PopupMenu p2, final boolean p3);
}
