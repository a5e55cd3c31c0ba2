package cymevel.pattern.menu;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import cymevel.HelpScreen;
import cymevel.LogScreen;

/**
 * A node of the menu tree. Its children are the rows of the list, and menuMap maps each row to
 * what selecting it opens: another element or a screen. While shown, the node is also the list's
 * command listener.
 */
public class MenuElement implements CommandListener {
	/**
	 * Defined children MenuElements consisting of the children.
	 */
	public Vector children = new Vector();
	
	/**
	 * A map from each child element to what is shown when it is selected.
	 */
	public Hashtable menuMap = new Hashtable();

	/**
	 * The parent of this element.
	 */
	public MenuElement parent = null;
	
	/**
	 * The text to be represented by this menu element.
	 */
	public String text;

	/**
	 * Creates a new MenuElement with the associated text being passed.
	 * @param txt
	 */
	public MenuElement(String txt) {
		text = txt;
	}
	
	public MenuElement(String txt, MenuElement theParent) {
		text = txt;
		parent = theParent;
	}
	
	/**
	 * A safe method to set a parent.
	 * 
	 * @param p
	 */
	public void setParent(MenuElement p) {
		this.parent = p;
	}
	
	/**
	 * Requires a reference to the nextContainer that will have the properties of its child.
	 * What is specified for the child will become influence the formation of the Menu _AFTER_ the child.
	 * 
	 * @param child
	 * @param nextContainer
	 */
	public void addChild(MenuElement child, MenuElement nextContainer) {
		child.setParent(this);
		// The submenu also gets this element as parent, so Back from it returns here.
		nextContainer.setParent(this);//becomes relative to container nextContainer
		
		children.addElement(child);
		// MenuElement keeps identity equality. Adding the same child twice gives two rows but one
		// mapping, and the last one wins.
		menuMap.put(child,nextContainer);
	}
	
	public MenuElement getParent() {
		return parent;
	}
	
	/**
	 * Specifies the memu Child to be placed into the Menu array list.
	 * 
	 * @param child
	 * @param nextDisplayable
	 */
	public void addChild(MenuElement child, Displayable nextDisplayable) {
		child.setParent(this); //sets the parent property relative to child upon put.
		
		children.addElement(child);
		// Hashtable rejects null, so a null screen throws after the child is already in children.
		menuMap.put(child,nextDisplayable);
	}
	
	/**
	 * Default event handling for the menu relative to implementation.
	 * Will handle the back and init listing of the menu element child commandAction.
	 */
	public void commandAction(Command c, Displayable source) {
        MenuElement theParent = parent;

        if(source instanceof MenuList){
            MenuList theMenuList = (MenuList) source;

           // goBack shows this element's parent, or the list's previous screen at the root.
           if(c.equals(theMenuList.BACK_COMMAND)){
               ((MenuList)source).goBack(this);
           }

           if(c.equals(theMenuList.helpCmd)){
               HelpScreen thisHelp = new HelpScreen();
               thisHelp.showHelpScreen(theMenuList, theMenuList.helpFile);
           }
           if(c.equals(theMenuList.viewLogCmd)){
	       LogScreen.viewLog(theMenuList);
           }
        } 
	
		// Row i of the list is children element i, because MenuList.showMenu appends the rows in
		// that order.
		if (c.equals(List.SELECT_COMMAND) && source instanceof MenuList) {
			MenuList list = (MenuList)source;
			// On an empty list this is -1, and elementAt throws.
			int i = list.getSelectedIndex();
			
			MenuElement item = (MenuElement)children.elementAt(i);
			Object next = menuMap.get(item);

			// An MDisplayable screen gets onDisplay before it becomes current, so it can refresh
			// first. A target that is neither kind is ignored.
			if(next instanceof MenuElement) {
				((MenuList)source).showMenu((MenuElement)next);
			}else if(next instanceof MDisplayable && next instanceof Displayable) {
				((MDisplayable)next).onDisplay(item);
				((MenuList)source).getDisplay().setCurrent((Displayable)next); //set the current display
			} else if(next instanceof Displayable) {
				((MenuList)source).getDisplay().setCurrent((Displayable)next);
			}
		} 
		
	}
}
