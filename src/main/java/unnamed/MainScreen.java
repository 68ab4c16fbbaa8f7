package unnamed;

public final class MainScreen extends ArrowButton implements EventListener
{
  public MainScreen()
  {
    super(null, 2);
    setIcon(Widget2.getDefaultStyle().getSoftKeyImage(-14));
    setInputIgnored(true);
  }

  public final OptionMenu getLayer()
  {
    // Returns the parent only when it is an OptionMenu, otherwise null.
    if(parent != null && (parent instanceof OptionMenu))
    {
      return (OptionMenu)parent;
    }
    else
    {
      return null;
    }
  }

  public final int getItemHeight()
  {
    return getStateFor(orDefault(styleKey, -10));
  }

  // The text colour of the button is the one getItemHeight reads from its colour table.
  public final int getStateCode(WidgetFactory factory)
  {
    return getItemHeight();
  }
}
