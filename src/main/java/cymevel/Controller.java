/*
 * Drives eight switched outputs over a pair of data streams and runs recipes: step sequences that
 * switch outputs and move to the next step on elapsed time or on a tach threshold. setDataStream
 * stores the streams, or enters simulated mode when either is null. It pushes startup settings and
 * starts an MFCPoller thread, which reads and averages the tach, reads an input and publishes both
 * through the static tachValue field and listener callbacks. startRecipe and endRecipe each run on
 * a new thread. They share activeRecipes, the button's isActive flag and endAllRecipes, which
 * together allow one run per recipe and let a run be cancelled.
 */
package cymevel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import cymevel.recipe.AccessoryControl;
import cymevel.recipe.InputControl;
import cymevel.recipe.Recipe;
import cymevel.recipe.RecipeButton;
import cymevel.recipe.RecipeStep;

public class Controller {
	/**
	 * Passed as both delay arguments of processActions by every recipe step; set and clear accept
	 * the delays but do not read them.
	 */
	public static final int TIMEOUT_UNLIMITED = 0xFF;
	public static final int RECIPE_ACTIVATED = 0;
	public static final int RECIPE_DEACTIVATED = 1;
	public static final int STARTSTEPS_STARTED = 2;
	public static final int STARTSTEPS_ENDED = 3;
	public static final int ENDSTEPS_STARTED = 4;
	public static final int ENDSTEPS_ENDED = 5;
	/**
	 * The READ_ codes only select the expected reply length inside readData; any other value makes
	 * readData throw IllegalArgumentException.
	 */
	public static final int READ_TACH = 0;
	private static final int READ_VERSION_MEM = 1;
	private static final int READ_SWITCH_MEM = 2;
	private static final int READ_ACC_INPUT = 3;
	/**
	 * Connection quality values sent through pingUpdate: readData reports POOR while waiting for
	 * bytes, GOOD after a full read and DISCONNECT on a read exception.
	 */
	public static final int PING_DISCONNECT = 0;
	public static final int PING_POOR = 1;
	public static final int PING_GOOD = 2;
	/**
	 * Poll interval in milliseconds for the time condition inside a recipe step's wait loop.
	 */
	public static final long RESOLUTION_TIME = 10;
	public static DataOutputStream outStream;
	public static DataInputStream inStream;
	static Vector listeners = new Vector();
	/**
	 * Outputs are numbered 1 to OUTPUT_COUNT, and set and clear map id n to realSwitches[n - 1].
	 */
	final static int OUTPUT_COUNT = 8;
	/**
	 * Multiplied and divided into the averaged tach; adjustTachGain replaces rpmRatio and restores
	 * cycleRatio to the value read when the class loaded.
	 */
	private static int rpmRatio = UserPrefs.rpmRatio;
	private static int cycleRatio = UserPrefs.cycleRatio;
	private static int currentCycleRatio = cycleRatio;
	static boolean stopPoller = false;
	static MFCPoller poller;
	static int tachGain = 1;
	public static int simulatedPingState = PING_DISCONNECT;
	/**
	 * Latest reported tach, read directly by recipe threads when they check tach conditions; only
	 * setTachValue writes it.
	 */
	static int tachValue;
	/**
	 * Maps each running Recipe to the button that started it; its presence is what blocks a second
	 * start and what lets an end run.
	 */
	static Hashtable activeRecipes = new Hashtable();
	/**
	 * Cleared only by the constructor, so after stopAll every later recipe start exits its step
	 * loop at once until a new Controller is made.
	 */
	public static boolean endAllRecipes = false;
	static Thread readThread;
	static Object readThreadinstance;
	private boolean simulatedCarOn; 

	public Controller() {
		endAllRecipes = false;
	}

	public Controller(DataOutputStream outStream, DataInputStream inStream) {
		this();
		setDataStream(outStream, inStream);
		LogScreen.log(LogScreen.TYPE_DEBUG, "Reloaded Controller");
	}

	/**
	 * Rejects ids outside 1 to 8 before touching hardware. A send failure is reported through
	 * lostConnection but does not stop the method, so the state is still set to true and
	 * outputChange still fires.
	 */
	public void set(AccessoryControl accessoryData, long delaySecs,
			long delayMins) {

		if ((accessoryData.id < 1) || (accessoryData.id >= OUTPUT_COUNT + 1))
			throw new RuntimeException("invalid accessory output"
					+ accessoryData.id);
		if (!Connect2Car.simulated)
			try {
				send(Connect2Car.realSwitches[accessoryData.id - 1].onCommand);
			} catch (Exception ex) {
				fireLostConnection("OUTPUT CONNECTION LOST ");
			}
		LogScreen.log(LogScreen.TYPE_DEBUG, accessoryData.description + " PIN#: "
				+ accessoryData.id + " set.");
		accessoryData.state = true;
		fireOutputChange(accessoryData);
	}

	/**
	 * Mirror of set: sends the switch's offCommand, then marks the output false and notifies
	 * listeners, even when the send failed.
	 */
	public void clear(AccessoryControl accessoryData, long delaySecs,
			long delayMins) {
		if ((accessoryData.id < 1) || (accessoryData.id >= OUTPUT_COUNT + 1))
			throw new RuntimeException("invalid accessory output"
					+ accessoryData.id);
		if (!Connect2Car.simulated)
			try {
				send(Connect2Car.realSwitches[accessoryData.id - 1].offCommand);
			} catch (Exception ex) {
				fireLostConnection("OUTPUT CONNECTION LOST ");
			}
		LogScreen.log(LogScreen.TYPE_DEBUG, accessoryData.description + " PIN#: "
				+ accessoryData.id + " cleared.");
		accessoryData.state = false;
		fireOutputChange(accessoryData);
	}

	/**
	 * Ignores a listener that is already registered, so each one gets a given event once.
	 */
	public void addListener(ControllerListener cl) {
		if (!listeners.contains(cl))
			listeners.addElement(cl);
	}

	public void removeListener(ControllerListener cl) {
		listeners.removeElement(cl);
	}

	void fireOutputChange(AccessoryControl theOutput) {
		Enumeration elements = listeners.elements();
		while (elements.hasMoreElements()) {
			ControllerListener cl = (ControllerListener) elements.nextElement();
			cl.outputChange(theOutput);
		}
	}

	void fireInputChange(InputControl theInput) {
		Enumeration elements = listeners.elements();
		while (elements.hasMoreElements()) {
			ControllerListener cl = (ControllerListener) elements.nextElement();
			cl.inputChange(theInput);
		}
	}

	void fireLostConnection(String reason) {
		Enumeration elements = listeners.elements();
		while (elements.hasMoreElements()) {
			ControllerListener cl = (ControllerListener) elements.nextElement();
			cl.lostConnection(reason);
		}
	}

	void fireTachChange() {
		Enumeration elements = listeners.elements();
		while (elements.hasMoreElements()) {
			ControllerListener cl = (ControllerListener) elements.nextElement();
			cl.tachChange(tachValue);
		}
	}

	void firechangeRecipeState(RecipeButton pushed, int state) {
		Enumeration elements = listeners.elements();
		while (elements.hasMoreElements()) {
			ControllerListener cl = (ControllerListener) elements.nextElement();
			cl.recipeStateChange(pushed, state);
		}
	}

	static void firePingUpdate(int update) {
		Enumeration elements = listeners.elements();
		while (elements.hasMoreElements()) {
			ControllerListener cl = (ControllerListener) elements.nextElement();
			cl.pingUpdate(update);
		}
	}

	/**
	 * Drops every byte already waiting on the input stream so the next reply read starts on fresh
	 * data; any stream error is logged and rethrown as a generic Exception.
	 */
	static synchronized void clearGarbage() throws Exception {
		try {
			int garbage = inStream.available();
			for (int i = 0; i < garbage; i++)
				inStream.read();
		} catch (Exception ex) {
			LogScreen.log(LogScreen.TYPE_ERROR,
					"Input CB: Input Data Connection unavailable");
			LogScreen.log(LogScreen.TYPE_ERROR, ex.getMessage());
			throw new Exception("Incoming Connection Faliure");
		}
	}

	/**
	 * Integer power by repeated multiplication; for example exp(2, 4) starts at 2, reduces power
	 * to 3 and multiplies three times to give 16. A power of 0 returns 1.
	 */
	private int exp(int base, int power) {
		if (power == 0)
			return (1);
		int ans = base;
		power--;
		for (int i = 0; i < power; i++)
			ans *= base;
		return (ans);
	}

	/**
	 * Synchronized on the class, so a write and flush from the poller and one from a recipe thread
	 * cannot interleave their bytes.
	 */
	static synchronized void send(byte[] cmd) throws Exception {
		try {
			outStream.write(cmd, 0, cmd.length);
			outStream.flush();
		} catch (Exception ex) {
			LogScreen.log(LogScreen.TYPE_ERROR,
					"TRANSMIT TO OUTPUT LINK FAILED");
			LogScreen.log(LogScreen.TYPE_ERROR, ex.getMessage());
			throw new Exception("OUTPUT CONNECTION LOST");
		}
	}

	private void initializeReadEngine() {
		readThread = new ReadThread(this);
		readThread.start();
	}

	/**
	 * Wakes a thread waiting on readThread's monitor; when no read thread was created it only logs
	 * and returns.
	 */
	public void notifyReadActivity() {
		if (readThread == null) {
			LogScreen.log(LogScreen.TYPE_DEBUG, "Read thread is dead");
			return;
		}
		LogScreen.log(LogScreen.TYPE_DEBUG, "Thread Alive State is "
				+ readThread.isAlive());
		synchronized (readThread) {
			if (readThread != null) {
				readThread.notify();
				LogScreen.log(LogScreen.TYPE_DEBUG, "ReadThread Notified");
			}
		}
	}

	// gets tach, checks inputs
	static class MFCPoller extends Thread {
		/**
		 * Needed because the poller is a static nested class and reaches the owning controller's
		 * simulated flag, tach setter and fire methods through this reference.
		 */
		private final Controller controller;

		MFCPoller(Controller controller) {
			this.controller = controller;
		}

		public void run() {
			// Resets the flag that setDataStream raised to stop the previous poller, so this
			// poller's own loop can run.
			stopPoller = false;
			int numSamples = 4;
			controller.simulatedCarOn = true;
			// Simulated tach rises or falls by 23 * direction, that is 46, every 300 ms; this
			// local tachValue shadows the static field.
			int direction = 2;
			int tachValue = 0;
			// a newer poller (a new data stream) takes over from this one
			while (!stopPoller && poller == this) {
				if (Connect2Car.simulated) {
					if (controller.simulatedCarOn) {
						try {
							Thread.sleep(300);
						} catch (InterruptedException ex) {
						}
						// After 217 steps the value is 9982, the next step gives 10028, and this
						// check clamps it to 9999 and reverses, so the simulated sweep runs
						// between 0 and 9999.
						if (tachValue >= 9995) {
							direction = -2;
							tachValue = 9999;
						}
						if (tachValue <= 0) {
							direction = 2;
							tachValue = 0;
						}
						controller.setTachValue(tachGain * tachValue);
						tachValue += 23 * direction;
					} else {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException ex) {
						}
						controller.setTachValue(0);
					}
					firePingUpdate(simulatedPingState);
				} else {
					// Averages four tach reads with integer division, applies tachGain, then
					// multiplies by rpmRatio before dividing by cycleRatio so the ratio keeps its
					// precision; for example reads totalling 2112 with gain 1, rpmRatio 3 and
					// cycleRatio 2 give 3 * 528 / 2 = 792.
					int total = 0;
					for (int i = 0; i < numSamples; i++)
						total += pollTach();
					int ans = tachGain * (total / numSamples);
					int adjustedValue = rpmRatio * ans / cycleRatio;
					controller.setTachValue(adjustedValue);
					pollInputs();
				}
				if (stopPoller)
					firePingUpdate(PING_DISCONNECT);
			}
		}

		private void pollInputs() {
			if (Connect2Car.simulated)
				throw new RuntimeException("SIMULATION MODE");
			// Controllers below version 2 have no input read here, so the method returns without
			// sending anything.
			if (UserPrefs.mfcVersion < 2)
				return;
			byte[] switchStateCmd = { 'A', (byte) 2, 'M', (byte) 1 };
			byte[] acc07_State_Cmd = { 'A', (byte) 2, 'M', (byte) 7 };
			try {
				// Stale bytes are dropped first, so the reply checked below belongs to this
				// command.
				clearGarbage();
				send(acc07_State_Cmd);
				Thread.sleep(150);
				byte[] reply = readData(READ_ACC_INPUT);
				// Accepts only a 5-byte reply echoing 'M' and 7; its fifth byte being positive
				// means the input is on, and the new InputControl is stored globally and
				// broadcast.
				if ((reply.length == 5) && (reply[2] == 'M') && (reply[3] == 7)) {
					InputControl temp = new InputControl(reply[4] > 0,
							(byte) 0);
					Connect2Car.switchInput = temp;
					controller.fireInputChange(temp);
				}
			} catch (Exception ex) {
				LogScreen
						.log(
								LogScreen.TYPE_ERROR,
								"MFC POLLER INPUT CONNECTION COULD NOT READ SWITCH INPUTS"
										+ ex.getMessage());
			}
		}

		private int pollTach() {
			
			if (Connect2Car.simulated)
				throw new RuntimeException("Simulated mode");
			byte[] tachCmd;
			if (UserPrefs.mfcVersion == 2) {
				tachCmd = new byte[3];
				tachCmd[0] = 'A';
				tachCmd[1] = (byte) 1;
				tachCmd[2] = (byte) '1';
			} else {
				tachCmd = new byte[3];
				tachCmd[0] = 'A';
				tachCmd[1] = (byte) 1;
				tachCmd[2] = (byte) '1';
			}

			try {
				send(tachCmd);
				Thread.sleep(150);
				byte[] reply = readData(READ_TACH);
				// the last two reply bytes are the unsigned high and low byte
				int tach = ((reply[reply.length - 1] & 0xFF) * 256);
				tach += reply[reply.length - 2] & 0xFF;
				return tach;
			
			}

			catch (Exception ex) {
				LogScreen.log(LogScreen.TYPE_ERROR, ex.getMessage());
				controller.fireLostConnection("poll tach INPUT CONNECTION LOST (CB) "
						+ ex.getMessage());
				return 0;
			}
		}

		private synchronized void sendCommand(int type) {

			new SendCommandThread(this);
			return;
		}
		private synchronized void packetReader() throws Exception {
		}
		/**
		 * Waits for the expected number of bytes and then reads them. Tach replies are 5 bytes on
		 * version 2 and 2 bytes otherwise; the other types expect 5 bytes on version 2 and none
		 * otherwise.
		 */
		private synchronized byte[] readData(int type) throws Exception {
			try {
				int replyLength = 0;
				String readType = "NONE";
				switch (type) {
				case READ_TACH:
					replyLength = (UserPrefs.mfcVersion == 2) ? 5 : 2;
					readType = "READ_TACH";
					break;
				case READ_VERSION_MEM:
					replyLength = (UserPrefs.mfcVersion == 2) ? 5 : 0;
					readType = "READ_VERSION_MEM";
					break;

				case READ_SWITCH_MEM:
					replyLength = (UserPrefs.mfcVersion == 2) ? 5 : 0;
					readType = "READ_SWITCH_MEM";
					break;

				case READ_ACC_INPUT:
					replyLength = (UserPrefs.mfcVersion == 2) ? 5 : 0;
					readType = "READ_ACC_INPUT";
					break;

				default:
					throw new IllegalArgumentException("Invalid read type");
				}
				byte reply[] = new byte[replyLength];

				int count = 0;
				// Because count is pre-incremented, this waits at most four times 150 ms,
				// reporting a poor ping on each wait.
				while (inStream.available() < reply.length && ++count < 5) {
					firePingUpdate(PING_POOR);
					Thread.sleep(150);
				}
				// On timeout the caller gets a zeroed array of the expected length instead of an
				// exception, so the poller keeps running.
				if (inStream.available() < reply.length) {
					for (int i = 0; i < reply.length; i++)
						reply[i] = 0;
					firePingUpdate(PING_POOR);
					return reply;
				}
				inStream.read(reply);
				firePingUpdate(PING_GOOD);
				return reply;
			}

			catch (Exception ex) {
				firePingUpdate(PING_DISCONNECT);
				LogScreen.log(LogScreen.TYPE_ERROR, "Connection Read Faliure");
				LogScreen.log(LogScreen.TYPE_ERROR, ex.getMessage());
				throw new Exception("Incoming Connection Faliure");
			}
		}

	}

	public void setDataStream(DataOutputStream outStream,
			DataInputStream inStream) {
		// Raising stopPoller ends the running poller. The new poller clears the flag again when it
		// starts, so the old one also leaves its loop because poller no longer refers to it.
		this.stopPoller = true;
		this.outStream = outStream;
		this.inStream = inStream;
		// A null stream on either side switches the whole program to simulated mode, where set and
		// clear skip sending and the poller generates tach values itself.
		if ((outStream == null) || (inStream == null)) {
			Connect2Car.simulated = true;
			simulatedPingState = PING_GOOD;
			LogScreen.log(LogScreen.TYPE_DEBUG, "CONNECTION SIMULATED");
		} else {
			simulatedPingState = PING_GOOD;
			Connect2Car.simulated = false;
			if (Connect2Car.simulated)
				LogScreen.log(LogScreen.TYPE_DEBUG,
						"CONNECTION SIMULATED, DATA STREAMS ALIVE");
			else {
				LogScreen.log(LogScreen.TYPE_DEBUG, "CONNECTION ALIVE");
				byte[] safe_Time_Cmd = { 'A', (byte) 2, (byte) 28, (byte) 4 };
				byte state = 0;
				int start = 4;
				// Builds a bit mask from switches not marked disableOnDisconnect: switches 0 to 3
				// map to bits 4 to 7 and switches 4 to 7 map to bits 0 to 3. For example, if only
				// switches 0 and 5 qualify, state is 16 | 2 = 18.
				for (int i = 0; i < 4; i++) {
					if (!Connect2Car.realSwitches[i].disableOnDisconnect)
						state |= (exp(2, start));
					start++;
				}
				start = 0;
				for (int i = 4; i < 8; i++) {
					if (!Connect2Car.realSwitches[i].disableOnDisconnect)
						state |= (exp(2, start));
					start++;
				}
				byte[] safe_State_Cmd = { 'A', (byte) 2, (byte) 27,
						(byte) state };
				byte[] lbs_Reset_Cmd = { 'A', (byte) 2, (byte) 8, (byte) 255 };
				// resend settings

				try {
					// Pauses of 150 ms come before each command; a failure here is only logged,
					// and the poller is still started afterwards.
					Thread.sleep(150);
					send(safe_Time_Cmd);
					Thread.sleep(150);
					send(safe_State_Cmd);
				} catch (Exception ex) {
					LogScreen.log(LogScreen.TYPE_ERROR,
							"COULD NOT RESEND SAFETIME ADJUST TO MFC: "
									+ ex.getMessage());
				}
			}

		}
		// Replacing the static poller reference is what makes any older poller exit its loop.
		poller = new MFCPoller(this);
		poller.start();
		LogScreen.log(LogScreen.TYPE_DEBUG, "poller started again....");
	}

	public int getTachValue() {
		return tachValue;
	}

	private void setTachValue(int newValue) {
		tachValue = newValue;
		fireTachChange();
	}

	public void adjustTachGain(int newRpmRatio) {
		rpmRatio = newRpmRatio;
		cycleRatio = currentCycleRatio;
	}

	/**
	 * Stops the poller and makes every recipe loop finish at its next check; the outputs keep
	 * their current states.
	 */
	public void stopAll() {
		stopPoller = true;
		endAllRecipes = true;
		LogScreen.log(LogScreen.TYPE_DEBUG, "Stoppoller is " + stopPoller);
	}

	public void setTachGain(int tachGain) {
		this.tachGain = tachGain;
		LogScreen.log(LogScreen.TYPE_DEBUG, "Setting tach gain to "
				+ this.tachGain);
	}

	public boolean isRecipeActive(Recipe recipe) {
		return activeRecipes.containsKey(recipe);
	}

	/**
	 * Switches each listed output on or off according to its stored state, in list order.
	 */
	private void processActions(Vector theAccessorySwitches, long delaySecs,
			long delayMins) {
		for (int i = 0; i < theAccessorySwitches.size(); i++) {
			AccessoryControl theSwitch = (AccessoryControl) theAccessorySwitches
					.elementAt(i);
			if (theSwitch.state)
				set(theSwitch, delaySecs, delayMins);
			else if (!theSwitch.state)
				clear(theSwitch, delaySecs, delayMins);
		}

	}

	/**
	 * Each call runs on its own thread, so the caller returns before any step runs.
	 */
	public void startRecipe(RecipeButton pushed) {
		Runnable sr = new StartRecipe(pushed);
		Thread thread = new Thread(sr);
		thread.start();
	}

	public void endRecipe(RecipeButton pushed) {
		Runnable sr = new EndRecipe(pushed);
		Thread thread = new Thread(sr);
		thread.start();
	}

	/**
	 * Runs a recipe's start steps. After it finishes the recipe stays in activeRecipes until an
	 * EndRecipe run, unless endAllRecipes was raised.
	 */
	class StartRecipe implements Runnable {
		Recipe recipe;
		RecipeButton pushed;

		public StartRecipe(RecipeButton pushed) {
			this.recipe = pushed.recipe;
			this.pushed = pushed;
		}

		public void run() {
			try {
				// A recipe already in the table is not started twice, even from a different
				// button.
				if (activeRecipes.containsKey(recipe)) {
					LogScreen.log(LogScreen.TYPE_DEBUG,
							"Not starting active recipe  " + recipe.name);
					return;
				}
				LogScreen.log(LogScreen.TYPE_DEBUG, "STARTING  recipe "
						+ recipe.name);
				pushed.isActive = true;
				activeRecipes.put(recipe, pushed); // globally add here

				LogScreen.log(LogScreen.TYPE_INFO, "Starting recipe "
						+ recipe.name);

				firechangeRecipeState(pushed, RECIPE_ACTIVATED);
				firechangeRecipeState(pushed, STARTSTEPS_STARTED);

				int currentStep = 0;
				long firstFrameTime = 0;
				long currentTime = 0;
				// Check for ending conditions (in end startsteps we have no
				// unique end condition to step))
				while ((currentStep < recipe.startSteps.size())
						&& (pushed.isActive) && (!endAllRecipes)) {
					// check for current step bound condition

					int size = recipe.startSteps.size();
					// After a goto, currentStep is the target minus one. A target of 0 gives -1
					// and lands here, which runs the last step's outputs and stops. A target past
					// the end leaves the loop through its condition without running the last step.
					if (currentStep < size && currentStep >= 0) {
						// process current step
						RecipeStep aStep = (RecipeStep) recipe.startSteps
								.elementAt(currentStep);
						if (currentStep == 0
								&& !aStep.name.equals(RecipeStep.START_STEP_NAME))
							LogScreen.log(LogScreen.TYPE_WARNING,
									"Warning: This Recipe does not define a fixed STARTSTEP; in StartStep Tree");
						processActions(aStep.outputStates, TIMEOUT_UNLIMITED,
								TIMEOUT_UNLIMITED);
						firstFrameTime = System.currentTimeMillis();
						boolean meetStepRequirements = false;
						long totalSleepTime = 0;
						// Waits until the step's time passes or a tach condition holds. When
						// timeInStep is negative only the tach conditions and cancellation apply,
						// and the loop checks them without sleeping.
						while (!meetStepRequirements) {
							if (aStep.timeInStep >= 0) {
								try {
									Thread.sleep(RESOLUTION_TIME);
									currentTime = System.currentTimeMillis();
								} catch (Exception ex) {
									LogScreen.log(LogScreen.TYPE_FATAL, ex
											.getMessage());
								}
								if (totalSleepTime > aStep.timeInStep
										|| (currentTime - firstFrameTime) >= (aStep.timeInStep)) {
									currentStep = aStep.timeOutGoto;
									meetStepRequirements = true;
									LogScreen.log(LogScreen.TYPE_DEBUG, "Step: "
											+ aStep.name
											+ " passed time requirement. TotalSleepTime: "
											+ totalSleepTime + " vmTime Diff: "
											+ (currentTime - firstFrameTime));
								}
							}
							// Cancellation ends the wait without changing currentStep; the outer
							// loop then exits because its condition checks the same flags.
							if (!pushed.isActive || (endAllRecipes)) {
								meetStepRequirements = true;
							}
							// Checks run in order, so when several conditions hold in one pass the
							// last matching goto wins, with tachLess over tachGreater over
							// timeout.
							if (aStep.tachGreaterThan) {
								if (tachValue > aStep.tachGreaterThanValue) {
									currentStep = aStep.tachGreatergoto;
									meetStepRequirements = true;
									LogScreen.log(LogScreen.TYPE_DEBUG, "Step: "
											+ aStep.name
											+ " passed tachGreater requirement. Currently: "
											+ tachValue);
								}
							}
							if (aStep.tachLessThan) {
								if (tachValue < aStep.tachLessThanValue) {
									currentStep = aStep.tachLessgoto;
									meetStepRequirements = true;
									LogScreen.log(LogScreen.TYPE_DEBUG, "Step: "
											+ aStep.name
											+ " passed tachLess requirement. Currently: "
											+ tachValue);
								}
							}

						}// while
						// Goto targets are one-based: for example a timeOutGoto of 3 makes index 2
						// the next step.
						currentStep--;
					} else {// out of step bounds case
						RecipeStep aStep = (RecipeStep) recipe.startSteps
								.elementAt(size - 1);
						if (!aStep.name.equals(RecipeStep.END_STEP_NAME)) {
							LogScreen
									.log(
											LogScreen.TYPE_WARNING,
											"Warning: This Recipe does not define a fixed ENDSTEP; in StartSteps Tree");
						}
						processActions(aStep.outputStates, TIMEOUT_UNLIMITED,
								TIMEOUT_UNLIMITED);
						break;// get out of loop at the end
					}// outofstep bounds else
				}// while
				LogScreen
						.log(LogScreen.TYPE_DEBUG, "RECIPE: " + recipe.name
								+ " done with STARTSTEPS");
				firechangeRecipeState(pushed, STARTSTEPS_ENDED);
				// Only a global stop removes the recipe here and reports it as ended, since no
				// EndRecipe run will follow.
				if (endAllRecipes) {
					LogScreen.log(LogScreen.TYPE_DEBUG,
							"end all recipes in startsteps called");
					activeRecipes.remove(recipe);

					firechangeRecipeState(pushed, ENDSTEPS_ENDED);
					firechangeRecipeState(pushed, RECIPE_DEACTIVATED);
				}
			} catch (Exception e) {
				LogScreen.log(LogScreen.TYPE_DEBUG,
						"Error in StartRecipeThread: " + e.getMessage());
				activeRecipes.remove(recipe);
				firechangeRecipeState(pushed, STARTSTEPS_ENDED);
				firechangeRecipeState(pushed, ENDSTEPS_ENDED);
				firechangeRecipeState(pushed, RECIPE_DEACTIVATED);

			}
		}// run
	}// class

	/**
	 * Runs a recipe's end steps with the same step and goto rules as StartRecipe, then removes the
	 * recipe from activeRecipes.
	 */
	class EndRecipe implements Runnable {
		Recipe recipe;
		RecipeButton pushed;

		public EndRecipe(RecipeButton pushed) {
			this.recipe = pushed.recipe;
			this.pushed = pushed;
		}

		public void run() {
			try {
				// Clearing the flag before anything else also makes a StartRecipe running for this
				// button leave its step loop.
				pushed.isActive = false;
				// A recipe that is not running still gets both end events so listeners can reset
				// the button.
				if (!activeRecipes.containsKey(recipe)) {
					LogScreen.log(LogScreen.TYPE_DEBUG,
							"Not ending inactive recipe " + recipe.name);
					firechangeRecipeState(pushed, ENDSTEPS_ENDED);
					firechangeRecipeState(pushed, RECIPE_DEACTIVATED);
					return;
				}

				LogScreen.log(LogScreen.TYPE_INFO, "Ending recipe "
						+ recipe.name);

				firechangeRecipeState(pushed, ENDSTEPS_STARTED);

				int currentStep = 0;
				long firstFrameTime = 0;
				long currentTime = 0;
				// Check for ending conditions (in end startsteps we have no
				// unique end condition to step))
				while ((currentStep < recipe.endSteps.size())
						&& (!pushed.isActive) && (!endAllRecipes)) {
					// check for current step bound condition
					int size = recipe.endSteps.size();
					if (currentStep < size && currentStep >= 0) {
						// process current step
						RecipeStep aStep = (RecipeStep) recipe.endSteps
								.elementAt(currentStep);
						if (currentStep == 0
								&& !aStep.name.equals(RecipeStep.START_STEP_NAME))
							LogScreen
									.log(
											LogScreen.TYPE_WARNING,
											"Warning: This Recipe does not define a fixed StartStep; In ENDSTEPS Tree");
						processActions(aStep.outputStates, TIMEOUT_UNLIMITED,
								TIMEOUT_UNLIMITED);
						firstFrameTime = System.currentTimeMillis();
						boolean meetStepRequirements = false;
						long totalSleepTime = 0;
						while (!meetStepRequirements) {
							if (aStep.timeInStep >= 0) {
								try {
									Thread.sleep(RESOLUTION_TIME);
									currentTime = System.currentTimeMillis();
								} catch (Exception ex) {
									LogScreen.log(LogScreen.TYPE_FATAL, ex
											.getMessage());
								}
								if (totalSleepTime > aStep.timeInStep
										|| (currentTime - firstFrameTime) >= (aStep.timeInStep)) {
									currentStep = aStep.timeOutGoto;
									meetStepRequirements = true;
									LogScreen.log(LogScreen.TYPE_DEBUG, "Step: "
											+ aStep.name
											+ " passed time requirement. TotalSleepTime: "
											+ totalSleepTime + " vmTime Diff: "
											+ (currentTime - firstFrameTime));
								}
							}
							// The end sequence is cancelled when the button becomes active again
							// or when all recipes are stopped.
							if (pushed.isActive || (endAllRecipes))
								meetStepRequirements = true;

							if (aStep.tachGreaterThan) {
								if (tachValue > aStep.tachGreaterThanValue) {
									currentStep = aStep.tachGreatergoto;
									meetStepRequirements = true;
								}
							}
							if (aStep.tachLessThan) {
								if (tachValue < aStep.tachLessThanValue) {
									currentStep = aStep.tachLessgoto;
									meetStepRequirements = true;
								}
							}
						}// while
						currentStep--;
					} else {// out of step bounds case
						RecipeStep aStep = (RecipeStep) recipe.endSteps
								.elementAt(size - 1);
						if (!aStep.name.equals(RecipeStep.END_STEP_NAME)) {
							LogScreen
									.log(
											LogScreen.TYPE_WARNING,
											"Warning: This Recipe does not define a fixed ENDSTEP; in ENDSTEPS Tree");
						}
						processActions(aStep.outputStates, TIMEOUT_UNLIMITED,
								TIMEOUT_UNLIMITED);
						break;// get out of loop at the end
					}
				}
				LogScreen.log(LogScreen.TYPE_DEBUG, "Exit Recipe Time 1 is: "
						+ System.currentTimeMillis());
				LogScreen.log(LogScreen.TYPE_DEBUG, "RECIPE NAME " + recipe.name
						+ " HAS ENDED AND BEEN REMOVED");
				// Removal comes before the final events, so a listener reacting to
				// RECIPE_DEACTIVATED can start the recipe again.
				activeRecipes.remove(recipe);
				LogScreen.log(LogScreen.TYPE_DEBUG, "Exit Recipe Time 2 is: "
						+ System.currentTimeMillis());
				firechangeRecipeState(pushed, ENDSTEPS_ENDED);
				firechangeRecipeState(pushed, RECIPE_DEACTIVATED);
			} catch (Exception ex) {
				LogScreen.log(LogScreen.TYPE_WARNING, "ERROR IN ENDRECIPE: "
						+ ex.getMessage());
				LogScreen.log(LogScreen.TYPE_WARNING, "RECIPE NAME " + recipe.name
						+ "HAS ENDED with problems AND has been REMOVED");
				activeRecipes.remove(recipe);
				firechangeRecipeState(pushed, ENDSTEPS_ENDED);
				firechangeRecipeState(pushed, RECIPE_DEACTIVATED);

			}
		}// run
	}// class

}
