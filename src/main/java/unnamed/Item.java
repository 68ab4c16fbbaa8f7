package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Item
{
	public void reset();
	
	// view
	public int getIndex();
	public void process(int i,int j,LayoutContext ctx); 
	public void paint(Graphics g, int x_off, int y_off, int width, boolean selected);
	
	public String getLabel();
	public void setHint(String s);
	public String getHint();
	public Object getTag();
	public String toTagString();
		
	public void setText(String text,int i);
	public String getText(int i);
	
	public void handleKey(int i);
	public void setListener(ViewManager viewManager);

	public boolean onPointerPressed(int x, int y);
	
	public boolean containsPoint(int x, int y);
	
	public boolean isHintAvailable();
	public void updateFocus(boolean focus);

	/** Notifies us of a change in focus status. **/
	public void setSelected(boolean isSelected);	
	
	public void onVisibilityChanged(boolean show);

	public boolean matchesQuery(String query);
	
	public int getCommandPriority(TouchState command);
	
	/** Get an element to further describe our content, or null for none. **/
	public MenuEntry getDetail();	
}
