/*
 * Runs recipes on a Controller in simulated mode and records, through the ControllerListener
 * callbacks, the id of each accessory output switched, in order. Each test step switches one
 * distinct output, so the resulting digit string shows which steps ran and in what sequence. run
 * starts a recipe and blocks until recipeStateChange reports STARTSTEPS_ENDED, then joins the
 * recorded ids. A further test checks that replacing the data stream ends the previous poller
 * thread.
 */
package cymevel;

import static cymevel.RunningApp.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cymevel.recipe.AccessoryControl;
import cymevel.recipe.InputControl;
import cymevel.recipe.Recipe;
import cymevel.recipe.RecipeButton;
import cymevel.recipe.RecipeStep;

/**
 * How the Controller runs a recipe's steps: time and tach conditions and
 * their 1-based gotos, -1 for the final step.
 */
public class ControllerTest implements ControllerListener {

	/**
	 * Ids appended by outputChange, which the controller calls while a recipe runs; Vector's
	 * methods are synchronized.
	 */
	private final Vector switched = new Vector();

	/**
	 * Set only by recipeStateChange; run polls it to know the start steps are over.
	 */
	private boolean startStepsEnded;

	private Controller controller;

	@Before
	public void simulatedController() throws Exception {
		start();
		Connect2Car.simulated = true;
		controller = new Controller();
		controller.addListener(this);
	}

	@After
	public void removeListener() {
		controller.removeListener(this);
	}

	/**
	 * Builds a step that switches output on and, after time, jumps to timeGoto.
	 */
	static RecipeStep step(String name, int output, long time, int timeGoto) {
		RecipeStep step = new RecipeStep(name, "");
		step.outputStates.addElement(new AccessoryControl(true, output));
		step.timeInStep = time;
		step.timeOutGoto = timeGoto;
		return step;
	}

	/**
	 * Concatenates the recorded ids, so steps switching outputs 1, 3 and 4 give "134".
	 */
	String run(Recipe recipe) throws Exception {
		controller.startRecipe(new RecipeButton("TEST", recipe));
		waitFor("the start steps", () -> startStepsEnded);
		StringBuffer outputs = new StringBuffer();
		for (int i = 0; i < switched.size(); i++)
			outputs.append(switched.elementAt(i));
		return outputs.toString();
	}

	@Test
	public void timeoutGotoJumpsAndMinusOneRunsTheFinalStep() throws Exception {
		Recipe recipe = Recipe.getBlankRecipe();
		// FIRSTSTEP times out to goto 3, the 1-based THIRD, so SKIPPED never runs; THIRD's -1
		// leads to FINALSTEP, giving "134".
		recipe.startSteps.addElement(step("FIRSTSTEP", 1, 20, 3));
		recipe.startSteps.addElement(step("SKIPPED", 2, 20, -1));
		recipe.startSteps.addElement(step("THIRD", 3, 20, -1));
		recipe.startSteps.addElement(step("FINALSTEP", 4, 20, -1));
		assertEquals("134", run(recipe));
	}

	@Test
	public void tachConditionsGoBeforeTheTimeout() throws Exception {
		// A tach of 2000 already exceeds FIRSTSTEP's 1500, so it jumps to THIRD at once instead of
		// waiting 5000 ms. After 200 ms the thread below drops the tach to 500, under THIRD's
		// 1000, which sends it to SKIPPED; SKIPPED's timeout then reaches FINALSTEP, giving
		// "1324".
		Controller.tachValue = 2000;
		Recipe recipe = Recipe.getBlankRecipe();
		RecipeStep first = step("FIRSTSTEP", 1, 5000, 2);
		first.tachGreaterThan = true;
		first.tachGreaterThanValue = 1500;
		first.tachGreatergoto = 3;
		RecipeStep second = step("SKIPPED", 2, 20, -1);
		RecipeStep third = step("THIRD", 3, 5000, -1);
		third.tachLessThan = true;
		third.tachLessThanValue = 1000;
		third.tachLessgoto = 2;
		recipe.startSteps.addElement(first);
		recipe.startSteps.addElement(second);
		recipe.startSteps.addElement(third);
		recipe.startSteps.addElement(step("FINALSTEP", 4, 20, -1));
		new Thread() {
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException ex) {
				}
				Controller.tachValue = 500;
			}
		}.start();
		long began = System.currentTimeMillis();
		assertEquals("1324", run(recipe));
		// Staying under 5000 ms shows neither 5000 ms timeout was waited out.
		assertTrue(System.currentTimeMillis() - began < 5000);
	}

	@Test
	public void aNewDataStreamStopsTheFormerPoller() throws Exception {
		controller.setDataStream(null, null);
		// Captures the poller started by the first call; it must have ended within 2 s of the
		// second call.
		Thread former = Controller.poller;
		controller.setDataStream(null, null);
		former.join(2000);
		assertFalse(former.isAlive());
		// Stops the poller the second call started.
		controller.stopAll();
	}

	public void outputChange(AccessoryControl control) {
		switched.addElement(String.valueOf(control.id));
	}

	public void recipeStateChange(RecipeButton button, int state) {
		if (state == Controller.STARTSTEPS_ENDED)
			startStepsEnded = true;
	}

	public void inputChange(InputControl control) {
	}

	public void tachChange(int value) {
	}

	public void lostConnection(String message) {
	}

	public void pingUpdate(int latency) {
	}
}
