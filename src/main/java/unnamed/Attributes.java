package unnamed;

public interface Attributes
{
    void setProperty(final String p0, final Object p1);
    
    void clearProperty(final String p0, final Object p1);
}
