/*
 * A settings screen that shows the current level, maze and sound option from GameStorage. Pressing
 * Back copies the chosen values into GameStorage, saves them, and returns to the screen it was
 * opened from.
 */
package com.brirenor.games.snakeme;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public class SettingsForm extends Form implements CommandListener {
	
	Displayable previousDisplayable;
	Gauge levelGauge;
	ChoiceGroup mazeChoice;
	ChoiceGroup soundChoice;

	public SettingsForm(Displayable previousDisplayable) {
		super(GameStorage.SETTINGS_LABEL);
		// Interactive gauge from 0 to 9; its starting value is replaced with the stored level in
		// buildUi.
		levelGauge = new Gauge("Level", true, GameStorage.SPEEDS.length - 1, 0);
		mazeChoice = new ChoiceGroup("Maze", ChoiceGroup.EXCLUSIVE);
		soundChoice = new ChoiceGroup("Sound", ChoiceGroup.EXCLUSIVE);
		this.previousDisplayable = previousDisplayable;
		try {
			buildUi();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void buildUi() throws Exception {
		levelGauge.setValue(GameStorage.level);

		mazeChoice.append("No maze", null);
		mazeChoice.append("Maze 1", null);
		// A mazeIndex other than 0 or 1 throws here; the constructor catches and prints the
		// exception, leaving the form without its items and without the Back command.
		mazeChoice.setSelectedIndex(GameStorage.mazeIndex, true);

		soundChoice.append("Yes", null);
		soundChoice.append("No", null);
		if (GameStorage.soundOn) {
			soundChoice.setSelectedIndex(0, true);
		} else {
			soundChoice.setSelectedIndex(1, true);
		}

		append(levelGauge);
		append(mazeChoice);
		append(soundChoice);

		setCommandListener(this);
		addCommand(new Command("Back", Command.BACK, 1));
	}

	/**
	 * Only BACK is handled, and saving happens just on that command.
	 */
	public void commandAction(Command c, Displayable d) {
		switch (c.getCommandType()) {
		case Command.BACK:
			GameStorage.level = levelGauge.getValue();
			GameStorage.mazeIndex = mazeChoice.getSelectedIndex();
			// Index 0 is "Yes", matching the order the choices were appended.
			if (soundChoice.getSelectedIndex() == 0) {
				GameStorage.soundOn = true;
			} else {
				GameStorage.soundOn = false; 
			}
			GameStorage.saveSettings();
			// go back
			Display.getDisplay(SnakeME.getInstance()).setCurrent(previousDisplayable);
			break;
		default:
			break;
		}
	}
}
