/*
 * Stand-in for the joystick library's listener interface (the library is served by no registry;
 * see Joystick).
 */
package com.centralnexus.input;

public interface JoystickListener {
	public void joystickAxisChanged(Joystick j);

	public void joystickButtonChanged(Joystick j);
}
