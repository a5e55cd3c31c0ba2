/*
 * Animates a screen's title while the caller waits. showWait pads the message with dots on both
 * sides and starts an AnimateWaiting thread. Every 400 ms, while the screen is shown, that thread
 * slides a fixed-width window back and forth across the padded text. The thread runs until
 * doneWaiting clears the shared animateDisplay flag; both then restore the saved title.
 */
package cymevel;

import javax.microedition.lcdui.Displayable;

/*
 * Animates the screen title while the user waits
 */
public class WaitingThread {
  private static final long SLEEP_TIME = 400;
  Displayable theScreen;
  String message = "Please Wait";
  String movingString = "";
  String previousLabel = "";
  String dots = "........";

  boolean animateDisplay = false;

  public WaitingThread(Displayable scr) {
    theScreen = scr;
    previousLabel = scr.getTitle();
  }

  static class AnimateWaiting extends Thread {
    private final WaitingThread owner;
    int i, step;

    AnimateWaiting(WaitingThread owner) {
      this.owner = owner;
      i = 0;
      step = 1;

    }

    public void run() {
      while (owner.animateDisplay) {
        if(owner.theScreen.isShown()){
        // Example: the message "Load" is padded to 20 chars, giving a 12-char window; i=0 shows
        // "........Load" and i=8 shows "Load........", then step reverses.
        owner.movingString = owner.message.substring(i, owner.message.length() - owner.dots.length() + i);
        owner.theScreen.setTitle(owner.movingString);
        if (i >= owner.dots.length())
          step = -1;
        if (i <= 0)
          step = 1;

        i += step;
        }

        // Avoid eating 100% of the CPU time
        try {
          Thread.sleep(SLEEP_TIME);
        } catch (Exception e) {
          LogScreen.log(LogScreen.TYPE_ERROR, "Thread.sleep problem" + e.getMessage());
        }
      }
      owner.theScreen.setTitle(owner.previousLabel);
    }
  }

  public void showWait(String s) {
    message = dots+s+dots;
    theScreen.setTitle(s);
    animateDisplay = true;
    AnimateWaiting keepBusy = new AnimateWaiting(this);
    keepBusy.start();
  }

  public void doneWaiting() {
    animateDisplay = false;
    theScreen.setTitle(previousLabel);
  }

  public void setMessage(String newText) {
  }
}
