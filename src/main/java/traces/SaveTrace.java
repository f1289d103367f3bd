/*
 * Keeps a static waiting flag that buttonPushed returns unchanged. popup shows a Cancel-only
 * dialog and logs the chosen option.
 */
package traces;

import jalnobex.GBL;

import components.ComponentBase;

import javax.swing.JOptionPane;

import parameters.SmithButton;

import utilities.MouseEventContainer;
import utilities.S;

public class SaveTrace
{
	public static boolean waiting = false;
	
	public static boolean buttonPushed(ComponentBase cb, SmithButton btn, MouseEventContainer mec)
		{
		return waiting;
		}
	
	static S myS = new S();
	public void popup()
		{
		Object[] options = {"Cancel"};
		 int n = JOptionPane.showOptionDialog(
				 GBL.theFrame,
				    "Click on plot selectio button\n\nof trace to save",
				    "Select Trace to Save",
				    JOptionPane.YES_NO_CANCEL_OPTION,
				    JOptionPane.QUESTION_MESSAGE,
				    null,     //do not use a custom Icon
				    options,  //the titles of buttons
				    options[0]); //default button title
		 
		 // showOptionDialog returns 0 for Cancel, or -1 if the dialog is closed.
		 myS.p("answer was:"+n);
		}
	
	}
