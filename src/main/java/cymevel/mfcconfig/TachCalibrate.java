/*
 * Builds a calibration form with a bold tach value display above gain and resolution gauges, all
 * filled with fixed starting values in NDSInit.
 */
package cymevel.mfcconfig;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public class TachCalibrate extends Form {

	/**
	 * Interactive gauge with a range of 0 to 100; NDSInit sets it to 1.
	 */
	Gauge guageGain =
		new Gauge("Gauge", true, 100, 0);

	StringItem labelTachValue =
		new StringItem("StringItem", "N/A", Item.BUTTON);

	Gauge guageResolution =
		new Gauge("Gauge", true, 100, 0);

	public TachCalibrate() {
		super("");
		// Any exception from building the form is ignored, which can leave it partly filled.
		try {

			NDSInit();
		}
		catch (Exception e) {
		}
	}
	public void NDSInit() throws Exception {
		append(labelTachValue);
		append(guageGain);
		guageGain.setPreferredSize(176,47);
		guageGain.setLayout(Item.LAYOUT_2 | Item.LAYOUT_VSHRINK | Item.LAYOUT_TOP | Item.LAYOUT_LEFT);
		guageGain.setLabel("Gain Adjust");
		guageGain.setValue(1);
		labelTachValue.setPreferredSize(91,26);
		labelTachValue.setLayout(Item.LAYOUT_2 | Item.LAYOUT_VCENTER | Item.LAYOUT_CENTER);
		labelTachValue.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		labelTachValue.setText("1000");

		setTitle("calibrate");

		labelTachValue.setLabel("Tach Value");

		append(guageResolution);
		// The range becomes 0 to 255, and then the value is set to 20.
		guageResolution.setMaxValue(255);
		guageResolution.setValue(20);
		guageResolution.setLabel("Tach Resolution");
	}

}
