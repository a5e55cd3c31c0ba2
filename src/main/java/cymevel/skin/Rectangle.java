/*
 * Mutable box with an id, a top-left corner and two sizes, used for skin layout regions and for
 * splash text placement.
 */
package cymevel.skin;

import javax.microedition.lcdui.Graphics;

public class Rectangle
{
	public int id = 0;
	public int x = 0;
	public int y = 0;
	public int length = 0;
	public int width = 0;

	/**
	 * length is the horizontal size and width the vertical one, matching the width and height
	 * arguments of fillRect.
	 */
	public void drawMe( Graphics g )
	{
		g.fillRect( x, y, length, width );
	}

	public Rectangle()
	{
	}
	public Rectangle( int id )
	{
		this.id = id;
	}

	public Rectangle( int id, int x, int y, int l, int w )
	{
		this.id = id;
		this.x = x;
		this.y = y;
			length = l;
		width = w;
	}


	public String toString()
	{
		StringBuffer theString = new StringBuffer (61 );
		theString.append( " Rectangle id= " + id );
		theString.append( " Rectangle X= " + x );
		theString.append( " Rectangle Y= " + y );
		theString.append( " Rectangle length= " + length );
		theString.append( " Rectangle width= " + width );

		return theString.toString();
	}



}
