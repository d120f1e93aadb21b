/*
 * Declares two callbacks that each receive a KeyButton: one named for drawing a key's popup and
 * one for a key event.
 */
package com.quarira.transkey;

public interface IKeypadActionListener
{

	void onDrawPopup( KeyButton aKeypadButton );

	void onKey( KeyButton aKeypadButton );

}
