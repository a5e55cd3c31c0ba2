/*
 * Drives a skin-based dashboard on a Canvas by drawing everything into an off-screen image
 * (offlineImage through offlineG) and then asking the canvas to repaint. loadSkin runs a
 * SkinParser whose completion callback reaches onSkinLoaded, which builds sprites, fonts, text
 * anchor points and frame sequences from the parsed settings. setPaintCanvas or setLandScapeCanvas
 * then sizes the buffer, paints the background and buttons, and starts a ConnectionAnimate thread
 * that steps the status sprite. Later calls redraw single regions by copying them from
 * backGroundImage or activateImage, and endThreads stops the animation loop.
 */
package cymevel.skin;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import cymevel.Connect2Car;
import cymevel.Controller;
import cymevel.LogScreen;
import cymevel.recipe.AccessoryControl;
import cymevel.recipe.RecipeButton;

public class GraphicsController implements SkinParserListener
{
	public  Image backGroundImage;
	public  Image statusImage;
	public  Image logoImage;
	public  Image backGroundImage_landScape;
	public  Image statusImage_LandScape;
	public  Image activateImage;
	public  Image activateImage_landScape;
	public  Image mainScreenImage;
	public  Image mainScreenImage_landScape;
	/**
	 * Static, so every instance shares it; onSkinLoaded creates it and the animation thread steps
	 * it.
	 */
	public  static Sprite statusSprite;
	public  static Sprite logoSprite;
	public Graphics offlineG;
	public Image offlineImage;



	boolean skinLoaded = false;
	/**
	 * Volatile because the ConnectionAnimate thread reads it on each pass; when it is true, that
	 * thread's loop exits.
	 */
	volatile boolean endThreads = false;
	boolean landScapeMode = false;

	public Rectangle tachRect;
	public Rectangle tachLiteRect;
	public Rectangle linkStatusRect;
	public Rectangle buttonRectangles[] = new Rectangle[15];
	public Rectangle outputRectangles[] = new Rectangle[8];
	public Rectangle pressRectangles[] = new Rectangle[17];
	public Rectangle buttonRectangles_landScape[] = new Rectangle[15];
	public Rectangle outputRectangles_landScape[] = new Rectangle[8];
	public Rectangle pressRectangles_landScape[] = new Rectangle[17];

	Canvas paintCanvas;
	Canvas landScapeCanvas;
	ConnectionAnimate connectionAnimation;


	/**
	 * Last state applied by pingUpdate; it is static, so all instances share it, and it starts at
	 * 0.
	 */
	static int currentPingState = 0;


	/**
	 * Single-frame placeholders until onSkinLoaded rebuilds each one from its start and end
	 * settings.
	 */
	static int disconnectSequence[] = {1};
	static int connectedSequence[] = {1};
	static int poorSequence[] = {1};
	public  static int logoNormalSequence[] = {1};
	public  static int logoBusySequence[] = {1};
	public  static int logoBluetoothSequence[] = {1};


	int myWidth = 0;
	int myHeight = 0;

	Font recipeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	Font tachFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Taken from the default recipeFont; onSkinLoaded recomputes it from the configured font, and
	 * all vertical text centring uses it.
	 */
	int stringHeight = recipeFont.getHeight();
	int tachTextX;
	int tachTextY;
	int statusSpriteX;
	int statusSpriteY;
	int statusSpriteX_landScape = 0;
	int statusSpriteY_landScape = 0;
	/**
	 * noOfImages and noOfLogoImages split the strip images into equal-width frames, and each
	 * Start/End pair is an inclusive frame range. frameRate is the sleep in milliseconds between
	 * animation frames.
	 */
	public int noOfImages = 1;
	public int goodStart = 1;
	public int goodEnd = 1;
	public int poorStart = 1;
	public int poorEnd = 1;
	public int noneStart = 1;
	public int noneEnd = 1;
	public int frameRate = 300;
	public int logoStart = 1;
	public int logoEnd = 4;
	public int loadingStart = 1;
	public int loadingEnd = 1;
	public int searchingStart = 1;
	public int searchingEnd = 1;
	public int logoRate = 10000;
	public int loadingRate = 10000;
	public int searchingRate = 10000;

	public int logoSpriteX = 0;
	public int logoSpriteY = 0;
	public int logoSpriteX_landScape = 0;
	public int logoSpriteY_landScape = 0;
	public int noOfLogoImages = 1;

	/**
	 * Colours are 0xRRGGBB values for Graphics.setColor. maxTextLength cuts button labels, so with
	 * 6 "Headlights" becomes "Headli".
	 */
	static int tachTextColor = 0xFFFFFF;
	static int startRecipeColor = 0xFFFF00;
	static int endRecipeColor = 0xFFFFFF;
	static int maxTextLength = 6;
	static boolean boldTachText = true;
	static boolean boldRecipeText = false;
	static boolean italicTachText = false;
	static boolean italicRecipeText = true;
	// 1 = small, 2 = medium, 3 = large
	static int tachTextSize = 1;
	static int recipeTextSize = 1;




	/**
	 * Resizes the off-screen buffer to the canvas, which replaces the previous buffer and its
	 * drawing. If the skin has loaded, it paints the background and all labels, repaints, and
	 * starts the status animation; otherwise it only logs. It must come after onSkinLoaded,
	 * because the drawing needs backGroundImage and the fonts built there.
	 */
	public void setPaintCanvas( Canvas inputCanvas )
	{
		paintCanvas = inputCanvas;

		offlineImage = Image.createImage( paintCanvas.getWidth(), paintCanvas.getHeight() );
		offlineG = offlineImage.getGraphics();
		myWidth = paintCanvas.getWidth();
		myHeight = paintCanvas.getHeight();


		if ( skinLoaded )
		{
			// Cleared so the newly started animation loop runs even after an earlier stopAll.
			endThreads = false;
			offlineG.drawImage( backGroundImage, 0, 0, Graphics.LEFT|Graphics.TOP );
			drawAllButtons();
			paintCanvas.repaint();
			animateConnection( true );
		}
		else
		{
			LogScreen.log( LogScreen.TYPE_ERROR, "cannot load the skin" );
		}
	}


	/**
	 * Only type 3 has any effect; other values are ignored. It works like setPaintCanvas, but uses
	 * the landscape canvas size and backGroundImage_landScape.
	 */
	public void setLandScapeCanvas( Canvas inCanvas , int landScape_type )
	{

		switch( landScape_type )
		{
			case 3:
			{

				// Raised while the buffer is swapped and lowered again before the new thread
				// starts; the old loop also ends once start() replaces its thread.
				endThreads = true;



				landScapeCanvas = inCanvas;

				offlineImage = Image.createImage( landScapeCanvas.getWidth(), landScapeCanvas.getHeight() );
				offlineG = offlineImage.getGraphics();
				myWidth = landScapeCanvas.getWidth();
				myHeight = landScapeCanvas.getHeight();


				if ( skinLoaded )
				{
					endThreads = false;
					offlineG.drawImage( backGroundImage_landScape , 0, 0, Graphics.LEFT|Graphics.TOP );
					drawAllButtons();
					landScapeCanvas.repaint();
					animateConnection( true );
				}
				else
				{
					LogScreen.log( LogScreen.TYPE_ERROR, "cannot load the skin" );
				}
				break;

			}

		}

	}

	public void showLoading( String loadMessage )
	{
		LogScreen.log( LogScreen.TYPE_DEBUG, loadMessage );
	}


	/**
	 * Fills every slot of buttonRectangles, pressRectangles and outputRectangles, plus tachRect,
	 * so their fields can be set and read directly. The landscape arrays, tachLiteRect and
	 * linkStatusRect are not filled here and start out null.
	 */
	public GraphicsController()
	{
		tachRect = new Rectangle();

		for ( int i = 0; i < buttonRectangles.length; i++ )
		{
			buttonRectangles[ i ] = new Rectangle();
		}
		for ( int i = 0; i < pressRectangles.length; i++ )
		{
			pressRectangles[ i ] = new Rectangle();
		}


		for ( int i = 0; i < outputRectangles.length; i++ )
		{
			outputRectangles[ i ] = new Rectangle();
		}
	}



	public void drawRegion( Rectangle rect, boolean active )
	{
	}




	/**
	 * Both the optional caller listener and this controller are registered, so a finished parse
	 * reaches skinParserDone and therefore onSkinLoaded. Parse exceptions are ignored by this
	 * class's skinParserException.
	 */
	public void loadSkin( String skinName, SkinParserListener listener ) throws Exception
	{
		SkinParser mySkinParser = new SkinParser( this );

		if ( listener != null )
		{
			mySkinParser.addListener( listener );
		}

		mySkinParser.addListener( this );
		mySkinParser.parseSkin( skinName );

	}


	public void skinParserDone()
	{
		onSkinLoaded();

	}

	public void skinParserException( Exception ex )
	{
		//Do Nothing

	}

	/**
	 * Counts onSkinLoaded calls across all instances.
	 */
	static int instance = 0;
	/**
	 * The start fields are advanced while the sequences are filled, so afterwards each one holds
	 * its end value plus one; a second call would build different sequences.
	 */
	public void onSkinLoaded()
	{
		System.gc();

		LogScreen.log( LogScreen.TYPE_DEBUG, "SKIN FILES LOADED, INITIALIZING GRAPHICS" );
		instance++;

		// Frame width is the strip width divided by the frame count: a 200-pixel statusImage with
		// noOfImages 5 gives 40-pixel frames. The reference pixel stays at the default top-left
		// corner.
		statusSprite = new Sprite( statusImage, statusImage.getWidth() / noOfImages, statusImage.getHeight() );
		statusSprite.setRefPixelPosition( statusSpriteX,statusSpriteY );


		logoSprite = new Sprite( logoImage, logoImage.getWidth() / noOfLogoImages, logoImage.getHeight() );
		logoSprite.setRefPixelPosition( logoSpriteX,logoSpriteY );

		String tachText = "0000";
		int tachTextWidth = recipeFont.stringWidth( tachText );




		// updateTach draws with a BOTTOM|RIGHT anchor, so this is the right edge of a four-digit
		// reading centred in the box; length is the horizontal size. For example, x 10, length 60
		// and text width 24 give 10 + 24 + 18 = 52, so the text spans 28 to 52 within 10 to 70.
		tachTextX = tachRect.x + tachTextWidth +  ( tachRect.length - tachTextWidth )/2;
		// Rectangle.width is the vertical size, so this is the bottom of vertically centred text:
		// y 5, width 20 and stringHeight 12 give 5 + 12 + 4 = 21.
		tachTextY = tachRect.y + stringHeight + ( tachRect.width - stringHeight )/2;


		int tachSize = Font.SIZE_SMALL;
		// Any code other than 1, 2 or 3 keeps SIZE_SMALL.
		switch ( tachTextSize )
		{
			case 1:
			{
				tachSize = Font.SIZE_SMALL;
				break;
			}
			case 2:
			{
				tachSize = Font.SIZE_MEDIUM;
				break;
			}
			case 3:
			{
				tachSize = Font.SIZE_LARGE;
				break;
			}
		}


		// STYLE_PLAIN is 0, so ORing the flags gives plain, bold, italic or bold italic.
		tachFont = Font.getFont( Font.FACE_SYSTEM, ( boldTachText ? Font.STYLE_BOLD : 0 ) | ( italicTachText ? Font.STYLE_ITALIC : 0 )  , tachSize  );

		int recipeSize = Font.SIZE_SMALL;
		switch ( recipeTextSize )
		{
			case 1:
			{
				recipeSize = Font.SIZE_SMALL;
				break;
			}
			case 2:
			{
				recipeSize = Font.SIZE_MEDIUM;
				break;
			}
			case 3:
			{
				recipeSize = Font.SIZE_LARGE;
				break;
			}
		}


		recipeFont = Font.getFont( Font.FACE_SYSTEM, ( boldRecipeText ? Font.STYLE_BOLD : 0 ) | ( italicRecipeText ? Font.STYLE_ITALIC : 0 )  , recipeSize  );
		stringHeight = recipeFont.getHeight();


		//GOOD CONNECTION ANIMATION SEQUENCE
		connectedSequence = new int[goodEnd - goodStart + 1 ];


		// goodStart 2 and goodEnd 4 give {2, 3, 4}, and equal values give one frame. An end more
		// than one below the start makes the size negative and throws NegativeArraySizeException.
		for ( int i = 0; i < connectedSequence.length ; i++ )
		{
			connectedSequence[ i ] = goodStart;
			goodStart++;
		}

		//POOR CONNECTION ANIMATION SEQUENCE
		poorSequence = new int[poorEnd - poorStart + 1 ];

		for ( int i = 0; i < poorSequence.length ; i++ )
		{
			poorSequence[ i ] = poorStart;
			poorStart++;
		}


		//DISCONNECT CONNECTION ANIMATION SEQUENCE
		disconnectSequence= new int[noneEnd - noneStart + 1 ];

		for ( int i = 0; i < disconnectSequence.length ; i++ )
		{
			disconnectSequence[ i ] = noneStart;
			noneStart++;
		}

		// Every index must be below the sprite's frame count, or Sprite.setFrameSequence throws;
		// the sprite starts on the disconnected frames.
		statusSprite.setFrameSequence( disconnectSequence );

		//logo sequence
		logoNormalSequence = new int[logoEnd - logoStart + 1];


		for ( int i = 0; i < logoNormalSequence.length ; i++ )
		{
			logoNormalSequence[ i ] = logoStart;
			logoStart++;
		}

		//loading sequence
		logoBusySequence = new int[loadingEnd - loadingStart + 1];


		for ( int i = 0; i < logoBusySequence.length ; i++ )
		{
			logoBusySequence[ i ] = loadingStart;
			loadingStart++;
		}

		//bluetooth sequence
		logoBluetoothSequence = new int[searchingEnd - searchingStart + 1];


		for ( int i = 0; i < logoBluetoothSequence.length ; i++ )
		{
			logoBluetoothSequence[ i ] = searchingStart;
			searchingStart++;
		}


		// skinLoaded becomes true only when the bluetooth sequence has at least one entry; both
		// canvas setters check it before drawing.
		for ( int i = 0; i < logoBluetoothSequence.length; i++ )
		{
			skinLoaded = true;
		}


		LogScreen.log( LogScreen.TYPE_DEBUG, "SKIN SETTINGS ARE NOW APPLIED AND LOADED" );
		Connect2Car.loadingDone();
	}



	/**
	 * An unchanged state returns at once, because setFrameSequence would restart the animation at
	 * its first frame. An unknown state is still stored but leaves the sprite unchanged.
	 */
	public void pingUpdate( int pState )
	{
		if ( pState == currentPingState )
		{
			return;
		}


		String pMessage = "Connection status changed to: ";

		currentPingState = pState;
		switch ( pState )
		{
			case Controller.PING_DISCONNECT:
			{
				statusSprite.setFrameSequence( disconnectSequence );
				pMessage = pMessage + " disconnect";

				break;
			}
			case Controller.PING_POOR:
			{
				statusSprite.setFrameSequence( poorSequence );
				pMessage = pMessage + " poor";
				break;
			}
			case Controller.PING_GOOD:
			{
				statusSprite.setFrameSequence( connectedSequence );
				pMessage = pMessage + " connected";
				break;
			}
		}

	}






	/**
	 * false does nothing. The one ConnectionAnimate is reused and gets a new thread on each start;
	 * the previous thread sees it is no longer current and ends after its next sleep.
	 */
	public void animateConnection( boolean state )
	{
		if ( state )
		{

			if ( connectionAnimation == null )
			{

				connectionAnimation = new ConnectionAnimate();
			}

			connectionAnimation.start();
		}
	}



	public void flashShiftLite( int state )
	{
	}


	/**
	 * Copies the tach box back from backGroundImage to erase the old reading before drawing the
	 * new one right-aligned. If drawRegion rejects a box outside the image, the
	 * IllegalArgumentException is logged and no repaint happens.
	 */
	public void updateTach( int rpmValue )
	{

		try
		{
			offlineG.setFont( tachFont );
			offlineG.setColor( tachTextColor );
			offlineG.drawRegion( backGroundImage, tachRect.x, tachRect.y, tachRect.length, tachRect.width , Sprite.TRANS_NONE, tachRect.x, tachRect.y, Graphics.LEFT|Graphics.TOP );
			offlineG.drawString( String.valueOf( rpmValue ) , tachTextX ,tachTextY, Graphics.BOTTOM|Graphics.RIGHT );
			paintCanvas.repaint();
		}
		catch ( Exception ex )
		{
			LogScreen.log( LogScreen.TYPE_DEBUG,"ILLEGAL ARGUMENT IN UPDATE TACH: " + ex.getMessage() );

		}
		}



		/**
		 * @param buttonObj clicked
		 */
		public void showButtonState( RecipeButton buttonObj, int rState )
		{

			 offlineG.setFont( recipeFont );
			String recipeName = "";
			int textColor = 0;
			int buttonIndex = buttonObj.id;
			// Only indices 0 to 14, the 15 buttonRectangles, are drawn. A null name gives an empty
			// label here, unlike "Empty" in drawAllButtons.
			if ( (buttonIndex >=0) && (buttonIndex < 15))
			{

				if ( Connect2Car.userPrefs.buttonControls[ buttonIndex ].name != null )
				{
					recipeName  = Connect2Car.userPrefs.buttonControls[ buttonIndex ].name;
				}

				if (recipeName.length() > maxTextLength)
				{
					recipeName = recipeName.substring(0,maxTextLength);
				}

				textColor = endRecipeColor;

				// Any state other than activated or deactivated returns before the colour and text
				// are drawn.
				switch ( rState )
				{

					case Controller.RECIPE_ACTIVATED:
					{
						offlineG.drawRegion( activateImage, buttonRectangles[ buttonIndex ].x, buttonRectangles[ buttonIndex ].y, buttonRectangles[ buttonIndex ].length, buttonRectangles[ buttonIndex ].width , Sprite.TRANS_NONE, buttonRectangles[ buttonIndex ].x, buttonRectangles[ buttonIndex ].y, Graphics.LEFT|Graphics.TOP );


						textColor = startRecipeColor;
						break;

					}
					case Controller.RECIPE_DEACTIVATED:
					{
						offlineG.drawRegion( backGroundImage, buttonRectangles[ buttonIndex ].x, buttonRectangles[ buttonIndex ].y, buttonRectangles[ buttonIndex ].length, buttonRectangles[ buttonIndex ].width , Sprite.TRANS_NONE, buttonRectangles[ buttonIndex ].x, buttonRectangles[ buttonIndex ].y, Graphics.LEFT|Graphics.TOP );

						textColor = endRecipeColor;
						break;
					}

					default:
					{
						return;
					}
				}
					offlineG.setColor( textColor );

					// The HCENTER anchor centres the label on this x; textY is found the same way
					// as the tach's bottom edge.
					int textX = buttonRectangles[ buttonIndex ].x + ( buttonRectangles[ buttonIndex ].length/2 );
					int textY = buttonRectangles[ buttonIndex ].y + stringHeight + ( buttonRectangles[ buttonIndex ].width - stringHeight )/2;

			// Clipping keeps a long label inside its button, and the clip is reset afterwards so
			// later drawing is not cut off.
			offlineG.setClip( buttonRectangles[ buttonIndex ].x, buttonRectangles[ buttonIndex ].y, buttonRectangles[ buttonIndex ].length,buttonRectangles[ buttonIndex ].width );
					offlineG.drawString( recipeName , textX ,textY, Graphics.BOTTOM|Graphics.HCENTER);
			offlineG.setClip( 0 ,0 ,myWidth ,myHeight );

					paintCanvas.repaint();
			}

			}



	/**
	 * This method handles changing the button image onPress
	 * @param buttonIndex which is the index of the button that was clicked
	 */

	public void onPress( int buttonIndex )
	{
		// A bad index into the 17 pressRectangles, or a bad region, is caught and logged, and the
		// canvas still repaints.
		try
		{
			offlineG.drawRegion( activateImage, pressRectangles[ buttonIndex ].x, pressRectangles[ buttonIndex ].y, pressRectangles[ buttonIndex ].length, pressRectangles[ buttonIndex ].width , Sprite.TRANS_NONE, pressRectangles[ buttonIndex ].x, pressRectangles[ buttonIndex ].y, Graphics.LEFT|Graphics.TOP );
		}
		catch ( Exception ex )
		{
			LogScreen.log( LogScreen.TYPE_DEBUG,"ON PRESS EXCEPTION: " + ex.getMessage() );
		}
		paintCanvas.repaint();
	}
	/**
	 * This method handles changing the button image onRelease
	 * @param buttonIndex which is the index of the button that was clicked
	 */

	public void onRelease( int buttonIndex )
	{
		try
		{
			// Undoes onPress by restoring the same box from backGroundImage.
			offlineG.drawRegion( backGroundImage, pressRectangles[ buttonIndex ].x, pressRectangles[ buttonIndex ].y, pressRectangles[ buttonIndex ].length, pressRectangles[ buttonIndex ].width , Sprite.TRANS_NONE, pressRectangles[ buttonIndex ].x, pressRectangles[ buttonIndex ].y, Graphics.LEFT|Graphics.TOP );
		}
		catch ( Exception ex )
		{
			LogScreen.log( LogScreen.TYPE_DEBUG,"ON RELEASE EXCEPTION: " + ex.getMessage() );
		}
		paintCanvas.repaint();
	}



	/**
	 * Paints and labels all the buttons based on user settings
	 */
	public void drawAllButtons()
	{
		offlineG.setFont( recipeFont );
		// Each button has its own try, so a bad rectangle or preference entry logs an error and
		// the other buttons are still drawn.
		for ( int i = 0; i < buttonRectangles.length; i++ )
		{
			try
			{
				String recipeName = "Empty";

				if ( Connect2Car.userPrefs.buttonControls[ i ].name != null )
				{
					recipeName  = Connect2Car.userPrefs.buttonControls[ i ].name;
				}

				if (recipeName.length() > maxTextLength)
				{
					recipeName = recipeName.substring(0,maxTextLength);
				}


				offlineG.drawRegion( backGroundImage, buttonRectangles[ i ].x, buttonRectangles[ i ].y, buttonRectangles[ i ].length, buttonRectangles[ i ].width , Sprite.TRANS_NONE, buttonRectangles[ i ].x, buttonRectangles[ i ].y, Graphics.LEFT|Graphics.TOP );
				offlineG.setColor( endRecipeColor );

				int textX = buttonRectangles[ i ].x + ( buttonRectangles[ i ].length/2 );
				int textY = buttonRectangles[ i ].y + stringHeight + ( buttonRectangles[ i ].width - stringHeight )/2;
				offlineG.setClip( buttonRectangles[ i ].x, buttonRectangles[ i ].y, buttonRectangles[ i ].length,buttonRectangles[ i ].width );
				offlineG.drawString( recipeName , textX ,textY, Graphics.BOTTOM|Graphics.HCENTER );

			}
			catch ( Exception ex )
			{
				LogScreen.log( LogScreen.TYPE_ERROR,"SKIN ERROR: Invalid Button Rectangle numbers, id=" + i );
				LogScreen.log( LogScreen.TYPE_DEBUG, ex.getMessage() );
			}
		}

		// The loop leaves the clip on the last button, so it is reset once to the whole buffer.
		offlineG.setClip( 0 ,0 ,myWidth ,myHeight );
	}



	public void textOnButton( int id, String buttonText )
	{



	}



	public void updateLCD( String lcdText )
	{


	}

	public void stopAll()
	{
			// The animation loop exits once it next checks the flag; setPaintCanvas and
			// setLandScapeCanvas clear it again.
			endThreads = true;

	}


	public void outputChange(AccessoryControl accObj)
	{

		// Output ids are 1-based, so id 1 uses outputRectangles[0]. This lookup is outside the
		// try, so an id outside 1 to 8 throws ArrayIndexOutOfBoundsException to the caller instead
		// of being logged.
		Rectangle locRect = outputRectangles[accObj.id -1];
		try
		{
			if ( accObj.state)
			{
				offlineG.drawRegion( activateImage, locRect.x, locRect.y, locRect.length, locRect.width , Sprite.TRANS_NONE, locRect.x, locRect.y, Graphics.LEFT|Graphics.TOP );
			}
			else
			{
				offlineG.drawRegion( backGroundImage, locRect.x, locRect.y, locRect.length, locRect.width , Sprite.TRANS_NONE, locRect.x, locRect.y, Graphics.LEFT|Graphics.TOP );
			}

			paintCanvas.repaint();
		}
		catch ( Exception ex )
		{
			LogScreen.log( LogScreen.TYPE_WARNING,"SKIN ERROR: Invalid output Rectangle numbers, id=" + ( accObj.id -1) );
		}


	}





	//inner class ConnectionAnimation starts a separate thread for animation of the connection
	class ConnectionAnimate implements Runnable
	{
		/**
		 * Volatile so run sees the thread most recently set by start.
		 */
		volatile Thread thread;

		/**
		 * This method creates a new thread and starts it; the thread started
		 * before it ends.
		 */
		public void start()
		{
			thread = new Thread( this );
			thread.start();
		}


		/**
		 * Advances and paints the status sprite until the threads are ended
		 * or a newer thread is started.
		 */
		public void run()
		{
			// After a restart, only the newest thread keeps looping; an older one exits once it
			// wakes and fails the identity test.
			while ( endThreads == false && thread == Thread.currentThread() )
			{
				try
				{
					// nextFrame wraps to the start of the current sequence. Exceptions are logged
					// so the loop keeps going.
					statusSprite.nextFrame();
					statusSprite.paint( offlineG );
					paintCanvas.repaint();
				}
				catch ( Exception exc )
				{
					LogScreen.log( LogScreen.TYPE_DEBUG,"STATUS SPRITE EXCEPTION: " + exc.getMessage() );
				}
				try
				{
					// An interrupt only cuts the sleep short before the loop condition is checked
					// again.
					Thread.sleep( frameRate );
				}
				catch ( InterruptedException ex )
				{

				}
			}
		}
	}



}
