/*
 * Full-screen loading screen that draws a white background, an optional centred image and a
 * message into an off-screen image. Its own thread repaints it every 100 ms until hideSplash.
 * showSplash makes it the current display and starts that thread. hideSplash stops the thread and
 * moves on to nextScreen, or shows an error alert when there is none. Releasing the right soft key
 * quits the application.
 */
package cymevel.skin;

import com.torlalin.ui.OAbstractScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cymevel.Connect2Car;
import cymevel.LogScreen;


public class SplashScreenCanvas extends Canvas implements Runnable
{

	public String message = "LOADING....";
	public Image backGroundImage;

	private Image offlineImage;
	private Graphics offlineG;
	private Display mDisplay;
	public Displayable nextScreen;

	private Font smallFont = Font.getFont( Font.FACE_SYSTEM,	Font.STYLE_PLAIN, Font.SIZE_SMALL );
	private Font bigFont = Font.getFont( Font.FACE_SYSTEM,	Font.STYLE_BOLD, Font.SIZE_MEDIUM );
	private int stringHeight = bigFont.getHeight();
	/**
	 * Volatile because the repaint thread reads it while hideSplash clears it from another thread.
	 */
	private volatile boolean showSplash = true;
	private Rectangle textRectangle;

		/**
		 * 0x00F200 in 0xRRGGBB form, a green.
		 */
		private int textColor = 0xF200;

	public SplashScreenCanvas()
	{
		// Full-screen mode is set before sizing the buffer because it can change getWidth and
		// getHeight.
		this.setFullScreenMode( true );
		offlineImage = Image.createImage( getWidth(), getHeight() );
		offlineG = offlineImage.getGraphics();

		// The arguments are id 0, x 30, y screen height minus 10, length 10 and width the screen
		// width. On a 240×320 screen the message's bottom centre sits at (30, 310).
		textRectangle = new Rectangle( 0, 30, getHeight() - 10, 10 , getWidth() );
		offlineG.setFont( smallFont );
	}

	public SplashScreenCanvas( Display mainDisplay, Displayable nextScreen )
	{
		this();
		mDisplay = mainDisplay;
		this.nextScreen = nextScreen;
	}


	public void run()
	{
		// Repaints every 100 ms, and stops within about one sleep after hideSplash.
		while ( showSplash )
		{
			repaint();
			try
			{ Thread.sleep( 100 );
			}
			catch ( InterruptedException ex )
			{

			}
		}
	}

	private void refreshImage()
	{
		offlineG.setColor( 0xffffff );
		int screenWidth = getWidth();
		int screenHeight = getHeight();
		offlineG.fillRect( 0,0,getWidth(),getHeight() );
		if ( backGroundImage != null )
		{
			// A 200-wide image on a 240-wide screen starts at x 20; a wider image gets a negative
			// offset and is cropped on both sides.
			offlineG.drawImage( backGroundImage, ( screenWidth - backGroundImage.getWidth()) / 2, ( screenHeight - backGroundImage.getHeight() ) / 2, Graphics.LEFT|Graphics.TOP );
		}

		offlineG.setColor( textColor );
		offlineG.drawString( message, textRectangle.x, textRectangle.y, Graphics.BOTTOM|Graphics.HCENTER );
	}

	public void paint( Graphics g )
	{
		// The buffer is rebuilt on every paint, so a new message or background shows on the next
		// repaint.
		refreshImage();
		g.drawImage( offlineImage, 0, 0, Graphics.LEFT|Graphics.TOP );
	}


	public void start()
	{
		Thread t = new Thread( this );
		t.start();
	}

	public void showSplash()
	{
		this.setFullScreenMode( true );
		Connect2Car.currentDisplay = this;
		Connect2Car.mDisplay.setCurrent( this );
		// Each call starts another repaint thread.
		start();
	}


	public void hideSplash()
	{
		showSplash = false;

		if ( nextScreen != null )
		{
			Connect2Car.setDisplay( nextScreen );
		}
		else
		{
			Connect2Car.showExceptionAlert(  "Softdash skin files have failed to initialize:" + Connect2Car.mainScreenException + " \nPlease contact your support@vendor.example. Please mention the phone/device name.", LogScreen.getLogForm() );
		}
	}


	//Actually close the thread
	public void killSplash()
	{
		hideSplash();
	}

	public void setMessage( String inString )
	{

	}

	protected void keyPressed( int keyCode )
	{

	}

	protected void keyReleased( int keyCode )
	{
		String keyString = "NONE";
		try
		{
			// getKeyName throws IllegalArgumentException for an invalid code, and keyString then
			// stays "NONE".
			keyString = getKeyName( keyCode );
		}
		catch ( Exception ex )
		{
			System.out.println( "INVALID KEYCODE REQUESTED: " );
		}
		// Quits on the right soft key code or on any key the device names "SOFT1".
		if ( ( keyCode == OAbstractScreen.RIGHT_SOFT_KEY ) || ( keyString.equals( "SOFT1" ) ) )
		{
			System.out.println( "EXIT KEY PRESSED" );
		Connect2Car.instance.quitApp();
		}

	}

	protected void keyRepeated( int keyCode )
	{

	}

	protected void pointerDragged( int i, int j )
	{

	}

	protected void pointerPressed( int i, int j )
	{

	}

	protected void pointerReleased( int i, int j )
	{

	}


	
}
